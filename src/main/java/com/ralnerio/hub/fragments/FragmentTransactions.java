/*
 * Shows the user's credit balance and transaction list, with actions to redeem the balance and to
 * share a referral code. The balance exists only as text in tvAvailableCredits. It starts at zero,
 * setCredits writes it from outside, and the redeem button and removeTransaction read it back by
 * dropping the first character and parsing the rest as an integer. fetchTransactions replaces the
 * whole list with the server's reply. removeTransaction drops one row and adds its amount to the
 * shown balance. The adapter is given this fragment when it is built.
 */
package com.ralnerio.hub.fragments;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralnerio.hub.ActivityRedeem;
import com.ralnerio.hub.R;
import com.ralnerio.hub.adapters.AdapterTransaction;
import com.ralnerio.hub.data.DatabaseHelper;
import com.ralnerio.hub.models.Transaction;
import com.ralnerio.hub.utils.Tools;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FragmentTransactions extends Fragment {

    private ArrayList<Transaction> transactionList;
    private AdapterTransaction adapterTransaction;
    /**
     * Created in onViewCreated before init. The earn dialog reads the stored profile through it,
     * so that dialog can only open after onViewCreated.
     */
    private DatabaseHelper db;
    private TextView tvAvailableCredits;
    private ProgressBar pbLoading;
    private TextView tvEmpty;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_transactions, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        db = new DatabaseHelper(getContext());
        init(view);
    }

    private void init(View view) {
        tvAvailableCredits = view.findViewById(R.id.tvAvailableCredits);
        TextView tvRedeem = view.findViewById(R.id.tvRedeem);
        TextView tvEarn = view.findViewById(R.id.tvEarnCredits);
        pbLoading = view.findViewById(R.id.pbLoading);
        tvEmpty = view.findViewById(R.id.tvEmpty);
        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);

        // The balance reads zero until setCredits is called. Later parses assume this rupee_sign
        // text is a single leading character followed by the number.
        tvAvailableCredits.setText(getString(R.string.rupee_sign, 0));
        transactionList = new ArrayList<>();
        adapterTransaction = new AdapterTransaction(this, getContext(), transactionList);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        if (getContext() != null)
            recyclerView.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));
        recyclerView.setAdapter(adapterTransaction);

        fetchTransactions();

        tvRedeem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Parses the balance from the text after its first character, and Integer.parseInt
                // throws NumberFormatException unless the rest is a plain integer. A balance below
                // 200 only shows a message; 200 or more opens the redeem screen.
                if (Integer.parseInt(tvAvailableCredits.getText().toString().substring(1)) < 200)
                    Toast.makeText(getContext(), "You can redeem the credits after you reached a minimum of " + getString(R.string.rupee_sign, 200) + ".", Toast.LENGTH_LONG).show();
                else {
                    // The amount is passed as the same digit string, not as an int.
                    startActivity(new Intent(getContext(), ActivityRedeem.class).putExtra("Amount", tvAvailableCredits.getText().toString().substring(1)));
                }
            }
        });

        tvEarn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialogEarn();
            }
        });
    }

    public void fetchTransactions() {
        pbLoading.setVisibility(View.VISIBLE);
        Tools.getApi(getContext())
                .getSubscription(null, 3)
                .enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        JsonObject body = response.body();
                        // A reply without a body leaves the list and the empty label as they were;
                        // only the progress bar is hidden.
                        if (body != null) {
                            // Clearing first makes each successful reply a full replacement, so
                            // calling fetchTransactions again does not duplicate rows.
                            transactionList.clear();
                            // Each transaction must carry all six keys read below with non-null
                            // values, or parsing throws inside the callback.
                            JsonArray transactions = body.get("transactions").getAsJsonArray();
                            for (int i = 0; i < transactions.size(); i++) {
                                JsonObject transactionObject = transactions.get(i).getAsJsonObject();
                                Transaction transaction = new Transaction();
                                transaction.setId(transactionObject.get("id").getAsInt());
                                transaction.setAmount(transactionObject.get("amount").getAsInt());
                                transaction.setPromo(transactionObject.get("promo").getAsString());
                                transaction.setType(transactionObject.get("type").getAsString());
                                transaction.setDetails(transactionObject.get("details").getAsString());
                                transaction.setTimestamp(transactionObject.get("timestamp").getAsString());
                                transactionList.add(transaction);
                            }
                            adapterTransaction.notifyDataSetChanged();
                            if (transactionList.isEmpty())
                                tvEmpty.setVisibility(View.VISIBLE);
                            else
                                tvEmpty.setVisibility(View.GONE);
                        }
                        pbLoading.setVisibility(View.GONE);
                    }

                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        pbLoading.setVisibility(View.GONE);
                        if (getContext() != null)
                            Toast.makeText(getContext(), "Unable to connect to the server", Toast.LENGTH_SHORT).show();
                        // On failure the rows already loaded stay, and the empty label reflects
                        // only those rows.
                        if (transactionList.isEmpty())
                            tvEmpty.setVisibility(View.VISIBLE);
                        else
                            tvEmpty.setVisibility(View.GONE);
                    }
                });
    }

    /**
     * Does nothing until init has bound tvAvailableCredits. Without an attached activity it writes
     * a plain "Rs. " text instead of the rupee_sign resource.
     */
    public void setCredits(int credits) {
        if (tvAvailableCredits != null) {
            if (getActivity() != null)
                tvAvailableCredits.setText(getActivity().getString(R.string.rupee_sign, credits));
            else
                tvAvailableCredits.setText("Rs. " + credits);
        }
    }

    private void showDialogEarn() {
        if (getContext() == null)
            return;
        final Dialog dialog = new Dialog(getContext());
        dialog.setContentView(R.layout.dialog_referral);
        TextView tvPromo = dialog.findViewById(R.id.tvPromo);
        ImageView ivCopy = dialog.findViewById(R.id.ivCopy);
        ImageView ivShare = dialog.findViewById(R.id.ivShare);

        tvPromo.setText(db.getProfile().getReferralCode());

        ivCopy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() == null)
                    return;
                // Copies the code read fresh from the stored profile. The toast appears even when
                // no clipboard service was returned.
                ClipboardManager clipboardManager = (ClipboardManager) getActivity().getSystemService(getContext().CLIPBOARD_SERVICE);
                ClipData clipData = ClipData.newPlainText("simple text", db.getProfile().getReferralCode());
                if (clipboardManager != null)
                    clipboardManager.setPrimaryClip(clipData);
                Toast.makeText(getContext(), "Promo code copied", Toast.LENGTH_SHORT).show();
            }
        });

        ivShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Plain-text ACTION_SEND that puts the current referral code inside a fixed
                // invitation message.
                Intent share_intent = new Intent();
                share_intent.setAction(Intent.ACTION_SEND);
                share_intent.putExtra(Intent.EXTRA_TEXT, "Hey! Download the GrowVation app and use my promo code " + db.getProfile().getReferralCode() + ", to get 20% off on your first subscription.\n\nhttps://play.google.com/store/apps/details?id=com.ralnerio.hub");
                share_intent.setType("text/plain");
                startActivity(share_intent);
            }
        });

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        if (dialog.getWindow() != null) {
            lp.copyFrom(dialog.getWindow().getAttributes());
            // The integer division runs first, so the width is nine times the width in whole
            // tenths. A width of 1080 px gives 108 × 9 = 972, and 1085 px also gives 972.
            lp.width = getResources().getDisplayMetrics().widthPixels / 10 * 9;
            // The width is applied after show(). If the dialog has no window, it is never shown.
            dialog.show();
            dialog.getWindow().setAttributes(lp);
        }
    }

    /**
     * Adds amount to the shown balance, parsed the same way as for redeem, then removes the row at
     * position and redraws the whole list. position must be a valid index into transactionList, or
     * remove throws IndexOutOfBoundsException.
     */
    public void removeTransaction(int amount, int position) {
        tvAvailableCredits.setText(getString(R.string.rupee_sign, Integer.parseInt(tvAvailableCredits.getText().toString().substring(1)) + amount));
        transactionList.remove(position);
        adapterTransaction.notifyDataSetChanged();
    }

}
