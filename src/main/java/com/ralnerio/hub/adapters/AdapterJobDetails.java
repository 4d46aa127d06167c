/*
 * Shows a list of Job entries as RecyclerView rows, one row per entry, each inflated from
 * item_job_detail. Each holder finds its two text views once, when it is created, and each bind
 * copies the entry at that position into them. The adapter keeps the caller's list object rather
 * than a copy, so changes to it appear on the next count or bind after the adapter is notified.
 */
package com.ralnerio.hub.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ralnerio.hub.R;
import com.ralnerio.hub.models.Job;

import java.util.ArrayList;

/**
 * Extra job details: the Job title holds the heading and the company holds the description.
 */
public class AdapterJobDetails extends RecyclerView.Adapter<AdapterJobDetails.MyViewHolder> {

    /**
     * Must be non-null, since getItemCount and onBindViewHolder both read it directly.
     */
    private ArrayList<Job> detailList;

    public AdapterJobDetails(ArrayList<Job> detailList) {
        this.detailList = detailList;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Passing the parent with attachToRoot false lets the row's layout params resolve against
        // the RecyclerView, while the RecyclerView does the attaching itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_job_detail, parent, false);
        return new MyViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
        Job detail = detailList.get(position);
        holder.tvTitle.setText(detail.getTitle());
        holder.tvDescription.setText(detail.getCompany());
    }

    @Override
    public int getItemCount() {
        return detailList.size();
    }

    static class MyViewHolder extends RecyclerView.ViewHolder {

        TextView tvTitle, tvDescription;

        MyViewHolder(View v) {
            super(v);
            tvTitle = v.findViewById(R.id.tvTitle);
            tvDescription = v.findViewById(R.id.tvDescription);
        }
    }
}
