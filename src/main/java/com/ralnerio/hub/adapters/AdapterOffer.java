/*
 * Shows a list of offers in a RecyclerView, each row with a company line, a date, a letter link
 * and, when a FragmentProfile is supplied, accept and reject controls. onBindViewHolder picks the
 * texts and controls from the offer's id and status code, and an id of 0 marks an internship
 * certificate rather than an offer. Tapping accept or reject sends the id with "A" or "R" through
 * Tools.getApi. On a successful response, the new status and row position go back to
 * fragmentProfile.setOfferLetterStatus; any other outcome only shows a toast.
 */
package com.ralnerio.hub.adapters;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ralnerio.hub.ActivityPdfViewer;
import com.ralnerio.hub.FragmentProfile;
import com.ralnerio.hub.R;
import com.ralnerio.hub.models.Offer;
import com.ralnerio.hub.utils.Tools;

import java.util.ArrayList;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AdapterOffer extends RecyclerView.Adapter<AdapterOffer.MyViewHolder> {

    private Context context;
    private ArrayList<Offer> offerList;
    /**
     * May be null. In that case both action buttons are hidden in every row, so acceptReject,
     * which dereferences this field, is never reached from this adapter.
     */
    private FragmentProfile fragmentProfile;

    public AdapterOffer(FragmentProfile fragmentProfile, Context context, ArrayList<Offer> offerList) {
        this.fragmentProfile = fragmentProfile;
        this.context = context;
        this.offerList = offerList;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_offer, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {

        // Copied into a final local so the click listeners below can capture it.
        final int itemPosition = position;
        final Offer offer = offerList.get(position);

        // Any status other than "H" reads as shortlisted.
        String str = offer.getName() + " company " + ("H".equals(offer.getStatus()) ? "hired" : "shortlisted") + " you";
        // An id of 0 replaces the company sentence with a certificate line. Every other id gets
        // its letter label further down, so a recycled holder always receives a fresh label.
        if (offer.getId() == 0) {
            str = "Internship certificate from " + offer.getName();
            holder.tvViewLetter.setText("View Certificate");
        }
        holder.tvCompany.setText(str);

        // Certificate entries get " 00:00:00" appended before formatting. The split keeps only the
        // text before " at ", so a formatted "X at Y" is shown as ".  X".
        str = ".  " + Tools.getFormattedTimestamp(offer.getTimestamp() + (offer.getId() == 0 ? " 00:00:00" : "")).split(" at ")[0];
        holder.tvTimestamp.setText(str);

        // Rows without a fragment, certificate rows and "H" rows show no actions. Only "P" shows
        // both buttons. Every other status reuses tvReject as a non-clickable status badge with a
        // different background.
        if (fragmentProfile == null || offer.getId() == 0 || offer.getStatus().equals("H")) {
            holder.tvAccept.setVisibility(View.GONE);
            holder.tvReject.setVisibility(View.GONE);
        } else if (offer.getStatus().equals("P")) {
            holder.tvAccept.setVisibility(View.VISIBLE);
            holder.tvReject.setVisibility(View.VISIBLE);
            holder.tvReject.setBackgroundResource(R.drawable.bg_stroke_white);
            holder.tvReject.setText("Reject");
        } else {
            holder.tvAccept.setVisibility(View.GONE);
            holder.tvReject.setVisibility(View.VISIBLE);
            holder.tvReject.setBackgroundResource(R.drawable.bg_rounded_image);
            // Any status other than "A" or "R" reaching this branch is labelled "Expired".
            if (offer.getStatus().equals("A"))
                holder.tvReject.setText("Accepted");
            else if (offer.getStatus().equals("R"))
                holder.tvReject.setText("Rejected");
            else holder.tvReject.setText("Expired");
        }

        if (offer.getId() != 0) {
            if (offer.getStatus().equals("H"))
                holder.tvViewLetter.setText("View Offer Letter");
            else holder.tvViewLetter.setText("View Shortlisting Letter");
        }

        holder.tvViewLetter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Certificates open inside the app's PDF viewer, and offers open their letter URL
                // in an external viewer via ACTION_VIEW. The link is appended to the query as it
                // is.
                if (offer.getId() == 0) {
                    Intent i = new Intent(context, ActivityPdfViewer.class);
                    i.putExtra("Paper Name", "Certificate (" + offer.getName() + ")");
                    i.putExtra("Item", "File");
                    i.putExtra("Link", offer.getLink());
                    context.startActivity(i);
                } else {
                    context.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://letters.example/opportunities/letter?data=" + offer.getLink())));
                }
            }
        });

        holder.tvAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                acceptReject(offer.getId(), "A", itemPosition);
            }
        });

        // tvReject is also the status badge in non-"P" rows, so a tap only sends a rejection while
        // the status is "P".
        holder.tvReject.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (offer.getStatus().equals("P"))
                    acceptReject(offer.getId(), "R", itemPosition);
            }
        });
    }

    @Override
    public int getItemCount() {
        return offerList.size();
    }

    /**
     * The server is called asynchronously, and the local status change is applied only after a
     * successful HTTP response.
     */
    private void acceptReject(int id, String what, int itemPosition) {

        // The dialog cannot be cancelled by the user. Both callbacks dismiss it, so it stays up
        // until the call finishes one way or the other.
        ProgressDialog pd = getProgressDialog();
        pd.show();

        Call<ResponseBody> call = Tools.getApi(context).updateLocation(String.valueOf(id), what, 33);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                pd.dismiss();

                if (response.isSuccessful()) {
                    // fragmentProfile is non-null here, because the buttons that lead to this call
                    // are only visible when it was supplied.
                    fragmentProfile.setOfferLetterStatus(what, itemPosition);
                } else
                    Toast.makeText(context, "Something went wrong", Toast.LENGTH_SHORT).show();

            }

            @Override
            public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                pd.dismiss();
                // Network errors and non-2xx responses produce the same message.
                Toast.makeText(context, "Something went wrong", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * A new dialog is built for each request, so concurrent requests do not share one.
     */
    private ProgressDialog getProgressDialog() {
        ProgressDialog pd = new ProgressDialog(context, R.style.MyAlertDialogStyle);
        pd.setMessage("Please wait...");
        pd.setCancelable(false);
        return pd;
    }

    public static class MyViewHolder extends RecyclerView.ViewHolder {

        TextView tvCompany;
        TextView tvViewLetter;
        TextView tvTimestamp;
        TextView tvAccept;
        TextView tvReject;

        MyViewHolder(View view) {
            super(view);
            tvCompany = view.findViewById(R.id.tvCompany);
            tvViewLetter = view.findViewById(R.id.tvViewLetter);
            tvTimestamp = view.findViewById(R.id.tvTimestamp);
            tvAccept = view.findViewById(R.id.tvAccept);
            tvReject = view.findViewById(R.id.tvReject);
        }
    }
}
