/*
 * Lists a user's job applications in a RecyclerView, with a progress-bar row in place of any Job
 * whose timestamp is the string "1". getItemViewType returns type 1 for that marker and 0
 * otherwise, and onCreateViewHolder inflates the matching layout. onBindViewHolder then casts the
 * holder using the same timestamp test, so the two checks must stay in agreement or the cast
 * fails. For real rows the Job fields carry application data: timestamp is the applied date,
 * location holds the hire or rejection code and deadline holds the shortlist or decline code.
 */
package com.ralnerio.hub.adapters;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ralnerio.hub.R;
import com.ralnerio.hub.models.Job;
import com.ralnerio.hub.utils.Tools;

import java.util.ArrayList;

public class AdapterApplication extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Held by reference, so rows reflect whatever the caller's list holds when they are bound.
     */
    private ArrayList<Job> applicationList;

    public AdapterApplication(ArrayList<Job> applicationList) {
        this.applicationList = applicationList;
    }

    public static class ApplicationViewHolder extends RecyclerView.ViewHolder {
        LinearLayout llMain;
        TextView tvCompany;
        TextView tvTitle;
        TextView tvApplied;
        TextView tvStatus;

        ApplicationViewHolder(View itemView) {
            super(itemView);
            llMain = itemView.findViewById(R.id.llMain);
            tvCompany = itemView.findViewById(R.id.tvCompany);
            tvTitle = itemView.findViewById(R.id.tvTitle);
            tvApplied = itemView.findViewById(R.id.tvApplied);
            tvStatus = itemView.findViewById(R.id.tvStatus);
        }
    }

    public static class OthersViewHolder extends RecyclerView.ViewHolder {
        ProgressBar pbLoading;

        OthersViewHolder(View itemView) {
            super(itemView);
            pbLoading = itemView.findViewById(R.id.pbLoading);
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;

        // Types 0 and 2 share the application layout; type 1 and any unknown value fall through to
        // the progress bar layout.
        switch (viewType) {
            case 0:
            case 2:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_application, parent, false);
                return new ApplicationViewHolder(view);
            case 1:
            default:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_progress_bar, parent, false);
                return new OthersViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        // Status is chosen in a fixed order: location "H" gives Hired and "D" gives Rejected, then
        // deadline "A" gives Shortlisted and "R" gives Declined. After that, a timestamp that
        // sorts before Tools.getSqlDate() as a string gives Expired, and anything else gives
        // Pending. For example, location "P", deadline "" and an earlier date yield Expired. The
        // applied text appends " 00:00:00" before formatting and keeps only the part before " at
        // ".
        final Job job = applicationList.get(position);

        // A timestamp of "1" marks the loading row; every other row is treated as a real
        // application.
        if (job.getTimestamp().equals("1"))
            ((OthersViewHolder) holder).pbLoading.setVisibility(View.VISIBLE);
        else {
            // Even rows get light grey and odd rows transparent; both branches set the colour
            // because a recycled holder keeps whatever colour its previous row gave it.
            if (position % 2 == 0)
                ((ApplicationViewHolder) holder).llMain.setBackgroundColor(Color.rgb(240, 240, 240));
            else
                ((ApplicationViewHolder) holder).llMain.setBackgroundColor(Color.TRANSPARENT);

            ((ApplicationViewHolder) holder).tvCompany.setText(job.getCompany());
            ((ApplicationViewHolder) holder).tvTitle.setText(job.getTitle());
            ((ApplicationViewHolder) holder).tvApplied.setText(Tools.getFormattedTimestamp(job.getTimestamp() + " 00:00:00").split(" at ")[0]);
            ((ApplicationViewHolder) holder).tvStatus.setText(job.getLocation().equals("H") ? "Hired" : job.getLocation().equals("D") ? "Rejected" : job.getDeadline().equals("A") ? "Shortlisted" : job.getDeadline().equals("R") ? "Declined" : job.getTimestamp().compareTo(Tools.getSqlDate()) < 0 ? "Expired" : "Pending");
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Must match the "1" test in onBindViewHolder, since that method casts the holder by the
        // same rule.
        return applicationList.get(position).getTimestamp().equals("1") ? 1 : 0;
    }

    @Override
    public int getItemCount() {
        return applicationList.size();
    }
}
