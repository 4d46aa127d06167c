/*
 * Feed tab of the main screen. It binds AdapterFeed to the static ActivityMain.feedList and asks
 * ActivityMain for the next page when the list reaches its bottom. A chats button with a badge is
 * shown only to beta users. toggleLike, toggleSave, addView and incrementReviewCount change one
 * feed row in place; each first checks that the position still holds a project row and then
 * redraws only that item.
 */
package com.ralnerio.hub;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralnerio.hub.adapters.AdapterFeed;
import com.ralnerio.hub.data.SharedPreference;
import com.ralnerio.hub.models.Project;

/**
 * Feed tab: ActivityMain.feedList, paged through ActivityMain.fetchFeed(), with the drawer button
 * and, for beta users, the chats button with its badge.
 */
public class FragmentHome extends Fragment {

    /**
     * Null until the view is created; refresh checks it, so row updates made before then change
     * only the data.
     */
    AdapterFeed adapterFeed;
    private View tvChatBadge;
    /**
     * Kept here because ActivityMain may raise the badge before this view exists.
     */
    private boolean showChatBadge;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_home, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        tvChatBadge = view.findViewById(R.id.tvChatBadge);
        // Shows a badge that was raised before this view existed.
        tvChatBadge.setVisibility(showChatBadge ? View.VISIBLE : View.GONE);

        View rlChats = view.findViewById(R.id.rlChats);
        rlChats.setVisibility(new SharedPreference(getContext()).isBetaUser() ? View.VISIBLE : View.GONE);
        rlChats.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cleared on the tap, so a rebuilt view does not show the badge again.
                showChatBadge = false;
                tvChatBadge.setVisibility(View.GONE);
                startActivity(new Intent(getContext(), ActivityChats.class));
            }
        });

        view.findViewById(R.id.ivDrawer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ActivityMain) getActivity()).openDrawer();
            }
        });

        adapterFeed = new AdapterFeed(getContext(), ActivityMain.feedList);
        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapterFeed);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // isFeedLoading stays set after a short (last) page, which stops the paging.
                if (!recyclerView.canScrollVertically(1) && !ActivityMain.isFeedLoading)
                    ((ActivityMain) getActivity()).fetchFeed();
            }
        });

        // ActivityMain loads the first page only when it opens on the college page.
        if (ActivityMain.feedList.isEmpty() && !ActivityMain.isFeedLoading)
            ((ActivityMain) getActivity()).fetchFeed();
    }

    void setChatBadge() {
        showChatBadge = true;
        // Before the view is built only the flag is set, and onViewCreated then shows the badge.
        if (tvChatBadge != null)
            tvChatBadge.setVisibility(View.VISIBLE);
    }

    /**
     * Returns the project row at position, or null when the feed has changed since the position
     * was taken.
     */
    private Project getProject(int position) {
        // With 10 rows, position 10 or -1 returns null, and so does a row whose type is not 0.
        if (position < 0 || position >= ActivityMain.feedList.size() || ActivityMain.feedList.get(position).getType() != 0)
            return null;
        return ActivityMain.feedList.get(position);
    }

    private void refresh(int position) {
        if (adapterFeed != null)
            adapterFeed.notifyItemChanged(position);
    }

    void toggleLike(int position, boolean changeInFeed) {
        Project project = getProject(position);
        if (project == null)
            return;
        // With changeInFeed false the data is left unchanged and the row is only redrawn.
        if (changeInFeed) {
            project.setIsLiked(project.getIsLiked() == 0 ? 1 : 0);
            // The count follows the new flag: liking takes 12 likes to 13, and unliking takes them
            // back to 12.
            project.setLikes(project.getLikes() + (project.getIsLiked() == 1 ? 1 : -1));
        }
        refresh(position);
    }

    void toggleSave(int position, boolean changeInFeed) {
        Project project = getProject(position);
        if (project == null)
            return;
        if (changeInFeed)
            project.setIsSaved(project.getIsSaved() == 0 ? 1 : 0);
        refresh(position);
    }

    void addView(int position) {
        Project project = getProject(position);
        if (project == null)
            return;
        project.setViews(project.getViews() + 1);
        refresh(position);
    }

    void incrementReviewCount(int position) {
        Project project = getProject(position);
        if (project == null)
            return;
        // The review count is kept in the project's comments field.
        project.setComments(project.getComments() + 1);
        refresh(position);
    }
}
