/*
 * Lists transactions in a RecyclerView and picks each row's title and amount color from its type.
 * Promo and details are shown only when they are non-empty. Pending redeem requests get an
 * ellipsis button, which leads to a popup, then a confirm dialog; choosing Yes sends a
 * redeem-request call through the API from Tools while a modal progress dialog blocks input. On a
 * successful response the owning FragmentTransactions removes the row; any other response or a
 * network failure shows a toast instead.
 */
package com.ralnerio.hub.adapters;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import com.ralnerio.hub.R;
import com.ralnerio.hub.fragments.FragmentTransactions;
import com.ralnerio.hub.models.Transaction;
import com.ralnerio.hub.utils.Tools;

import java.util.ArrayList;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AdapterTransaction extends RecyclerView.Adapter<AdapterTransaction.MyViewHolder> {

    private Context context;
    private ArrayList<Transaction> transactionList;
    /**
     * The owning fragment, called back to drop a row once a cancel succeeds.
     */
    private FragmentTransactions fragmentTransactions;

    public AdapterTransaction(FragmentTransactions fragmentTransactions, Context context, ArrayList<Transaction> transactionList) {
        this.fragmentTransactions = fragmentTransactions;
        this.context = context;
        this.transactionList = transactionList;
    }

    public static class MyViewHolder extends RecyclerView.ViewHolder{

        private TextView tvTitle, tvAmount, tvDetails, tvPromo, tvTimestamp;
        private ImageView ivEllipsis;

        public MyViewHolder(View view) {
            super(view);

            tvTitle = view.findViewById(R.id.tvTitle);
            ivEllipsis = view.findViewById(R.id.ivEllipsis);
            tvAmount = view.findViewById(R.id.tvAmount);
            tvDetails = view.findViewById(R.id.tvDetails);
            tvPromo = view.findViewById(R.id.tvPromo);
            tvTimestamp = view.findViewById(R.id.tvTimestamp);
        }
    }

    @NonNull
    @Override
    public AdapterTransaction.MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_transaction, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final AdapterTransaction.MyViewHolder holder, final int position) {

        final Transaction transaction = transactionList.get(position);
        String title = "";
        // The color is reset to black first because holders are recycled. Without this, a
        // default-type row could keep the green left by an earlier Earned row.
        holder.tvAmount.setTextColor(context.getResources().getColor(R.color.colorBlack));
        // Example: "Earned" gives "Earned Credits" in green. Any type not among the three named
        // cases gets the subscription-purchase title.
        switch (transaction.getType()){
            case "Earned":
                title = "Earned Credits";
                holder.tvAmount.setTextColor(context.getResources().getColor(R.color.colorGreen));
                break;

            case "Request":
                holder.tvAmount.setTextColor(context.getResources().getColor(R.color.colorBlack));
                title = "Redeem Request";
                break;

            case "Redeem":
                holder.tvAmount.setTextColor(context.getResources().getColor(R.color.colorBlack));
                title = "Redeemed";
                break;

            default:
                title = "Purchased New Subscription";
                break;
        }

        holder.tvTitle.setText(title);
        // The amount is formatted through the rupee_sign string resource, which takes the amount
        // as its format argument.
        holder.tvAmount.setText(context.getString(R.string.rupee_sign, transaction.getAmount()));
        // An empty promo hides the field. The else branch sets VISIBLE again because a recycled
        // row may have left it GONE. The promo must not be null.
        if(transaction.getPromo().equals("")){
            holder.tvPromo.setVisibility(View.GONE);
        }else {
            holder.tvPromo.setVisibility(View.VISIBLE);
            holder.tvPromo.setText(transaction.getPromo());
        }

        // Only a Request whose promo text is exactly "Pending" can be cancelled, so only such a
        // row shows the ellipsis.
        if(transaction.getType().equals("Request") && transaction.getPromo().equals("Pending"))
            holder.ivEllipsis.setVisibility(View.VISIBLE);
        else
            holder.ivEllipsis.setVisibility(View.GONE);

        if(transaction.getDetails().equals(""))
            holder.tvDetails.setVisibility(View.GONE);
        else {
            holder.tvDetails.setVisibility(View.VISIBLE);
            holder.tvDetails.setText(transaction.getDetails());
        }
        holder.tvTimestamp.setText(Tools.getFormattedTimestampTransaction(transaction.getTimestamp()));

        holder.ivEllipsis.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes the position as it was at bind time; it reaches removeTransaction after
                // the server answers.
                showPopupWindow(holder.ivEllipsis, transaction.getId(), transaction.getAmount(), transaction.getTimestamp(), position);
            }
        });
    }

    @Override
    public int getItemCount() {
        return transactionList.size();
    }

    /**
     * Reuses the shared options menu for a single action: whichever visible item is tapped leads
     * to the cancel confirmation.
     */
    private void showPopupWindow(ImageView view, final int id, final int amount, final String timestamp, final int position){

        final PopupMenu popup = new PopupMenu(context, view);
        //Inflating the Popup using xml file
        popup.getMenuInflater().inflate(R.menu.options, popup.getMenu());
        // Hides the items at index 0 and 2 and shows index 3, so the menu resource must hold at
        // least four items.
        popup.getMenu().getItem(0).setVisible(false);
        popup.getMenu().getItem(2).setVisible(false);
        popup.getMenu().getItem(3).setVisible(true);

        //registering popup with OnMenuItemClickListener
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                popup.dismiss();

                final AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.MyAlertDialogStyle);
                builder.setMessage("Are you sure you want to cancel this request?");
                builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        cancelRequest(id, amount, timestamp, position);
                    }
                });
                // No only closes the dialog; nothing is sent.
                builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                });
                builder.show();
                return true;
            }
        });

        popup.show();//showing popup menu
    }

    private void cancelRequest(int id, final int amount, final String timestamp, final int position){

        final ProgressDialog progressDialog = new ProgressDialog(context, R.style.MyAlertDialogStyle);
        progressDialog.setMessage("Please wait...");
        // The dialog is not cancelable, so the user cannot close it before a callback dismisses
        // it.
        progressDialog.setCancelable(false);
        progressDialog.show();

        // Sends the amount, the id as a string, the original timestamp and the fixed value 43.
        Tools.getApi(context).postRedeemRequest(amount, String.valueOf(id), timestamp, 43).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // Only a successful HTTP status removes the row through the fragment. The progress
                // dialog is dismissed afterwards in both branches.
                if(response.isSuccessful())
                    fragmentTransactions.removeTransaction(amount, position);
                else
                    Toast.makeText(context, "Something went wrong", Toast.LENGTH_SHORT).show();

                progressDialog.dismiss();
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                progressDialog.dismiss();
                Toast.makeText(context, "Something went wrong", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
