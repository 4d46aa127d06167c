/*
 * Shows one section for each entry in filterList: 0 makes a People section and 1 makes a Projects
 * section, each with a horizontal nested RecyclerView filled from ActivityMain's static lists.
 * Each bind rebuilds the nested list from a fresh copy of gsUserList or gsProjectList. A Projects
 * section also attaches a touch listener that opens ActivityExplore for the tapped project, and
 * the holder keeps that listener so the next bind can detach it. "See more" starts
 * ActivityParticularSearch with the section type and the query text.
 */
package com.ralnerio.hub.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralnerio.hub.ActivityExplore;
import com.ralnerio.hub.ActivityMain;
import com.ralnerio.hub.ActivityParticularSearch;
import com.ralnerio.hub.R;
import com.ralnerio.hub.models.Project;
import com.ralnerio.hub.utils.RecyclerTouchListener;

import java.util.ArrayList;

public class AdapterSearch extends RecyclerView.Adapter<AdapterSearch.MyViewHolder> {

    private String sQuery;
    private ArrayList<Integer> filterList;
    private Context context;

    public AdapterSearch(Context context, ArrayList<Integer> filterList, String sQuery) {
        this.context = context;
        this.filterList = filterList;
        this.sQuery = sQuery;
    }

    static class MyViewHolder extends RecyclerView.ViewHolder {
        TextView tvTitle, tvSeeMore;
        RecyclerView recyclerView;
        /**
         * Holds the touch listener added during the last Projects bind so that a rebind can remove
         * it before adding another.
         */
        RecyclerTouchListener touchListener;

        MyViewHolder(View view) {
            super(view);
            tvTitle = view.findViewById(R.id.tvTitle);
            tvSeeMore = view.findViewById(R.id.tvSeeMore);
            recyclerView = view.findViewById(R.id.recyclerView);
        }
    }

    @NonNull
    @Override
    public AdapterSearch.MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_search, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull AdapterSearch.MyViewHolder holder, int position) {
        final int searchType = filterList.get(position);

        // A new horizontal layout manager and animator are set on every bind of the nested list.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false);
        holder.recyclerView.setLayoutManager(linearLayoutManager);
        holder.recyclerView.setItemAnimator(new DefaultItemAnimator());
        // Without this removal, a reused holder would stack listeners, and a People section could
        // still react to project taps.
        if (holder.touchListener != null)
            holder.recyclerView.removeOnItemTouchListener(holder.touchListener);

        // People - 0, Projects - 1
        if (searchType == 0) {
            holder.tvTitle.setText("People");
            // The static list is copied at bind time, so later changes to gsUserList show only
            // after a rebind.
            final ArrayList userList = new ArrayList<>(ActivityMain.gsUserList);
            AdapterUsers adapterUsers = new AdapterUsers(context, userList, 7);
            holder.recyclerView.setAdapter(adapterUsers);
        } else if(searchType == 1) {
            holder.tvTitle.setText("Projects");
            final ArrayList<Project> projectList = new ArrayList<>(ActivityMain.gsProjectList);

            AdapterProject adapterProject = new AdapterProject(null, context, projectList);
            holder.recyclerView.setAdapter(adapterProject);

            holder.recyclerView.addOnItemTouchListener(holder.touchListener = new RecyclerTouchListener(context, holder.recyclerView, new RecyclerTouchListener.ClickListener() {
                @Override
                public void onClick(View view, final int position) {
                    // This position belongs to the nested list and shadows the outer one. It
                    // indexes the same copied list that was given to AdapterProject, so the tap
                    // opens the project the user sees.
                    Project project = projectList.get(position);
                    Intent intent = new Intent(context, ActivityExplore.class);
                    intent.putExtra("Pid", project.getPid());
                    intent.putExtra("Uid", project.getUid());
                    context.startActivity(intent);
                }

                @Override
                public void onLongClick(View view, int position) {}
            }));
        }

        // searchType is captured as final, so each row's "See more" opens the search for its own
        // section.
        holder.tvSeeMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, ActivityParticularSearch.class);
                intent.putExtra("searchType", searchType);
                intent.putExtra("sQuery", sQuery);
                context.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return filterList.size();
    }
}
