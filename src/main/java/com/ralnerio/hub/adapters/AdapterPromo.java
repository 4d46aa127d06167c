/*
 * Shows promo transactions as rows of title and details in a RecyclerView, using a single layout
 * and holder type. A transaction whose id is 0 gets the tab-unselected background color, and every
 * other row gets a transparent background.
 */
package com.ralnerio.hub.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.ralnerio.hub.R;
import com.ralnerio.hub.models.Transaction;

import java.util.ArrayList;

public class AdapterPromo extends RecyclerView.Adapter<AdapterPromo.MyViewHolder> {
    /**
     * Held by reference, so the caller must notify the adapter after changing it.
     */
    private ArrayList<Transaction> transactionList;
    private Context context;

    public AdapterPromo(Context context, ArrayList<Transaction> transactionList) {
        this.context = context;
        this.transactionList = transactionList;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_promo, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
        Transaction transaction = transactionList.get(position);

        holder.tvTitle.setText(transaction.getPromo());
        holder.tvDetails.setText(transaction.getDetails());

        // Both branches set a color, so a recycled holder never keeps the background of a row it
        // showed before.
        if (transaction.getId() == 0) {
            holder.clMain.setBackgroundColor(context.getResources().getColor(R.color.colorTabUnselected));
        } else {
            holder.clMain.setBackgroundColor(context.getResources().getColor(android.R.color.transparent));
        }
    }

    @Override
    public int getItemCount() {
        return transactionList.size();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        private TextView tvTitle, tvDetails;
        private ConstraintLayout clMain;

        public MyViewHolder(View view) {
            super(view);
            clMain = view.findViewById(R.id.clMain);
            tvTitle = view.findViewById(R.id.tvTitle);
            tvDetails = view.findViewById(R.id.tvDetails);
        }
    }
}
