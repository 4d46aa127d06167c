/*
 * Shows the notification list that ActivityMain owns and pages in. onAttach stores the host as a
 * static listener and builds the adapter over the shared list, and onViewCreated binds it to a
 * RecyclerView. Reaching the bottom of the list, or finding it empty, asks
 * ActivityMain.fetchNotifications() for more, guarded by ActivityMain.isNotificationLoading. Taps
 * on GN rows open ActivityNoticeDetails and mark the notice seen. ignoreContribution posts to the
 * API and, on success, sets the row's isSeen to 2 through setInviteStatus, so the adapter hides
 * that row's buttons.
 */
package com.ralnerio.hub;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralnerio.hub.adapters.AdapterNotifications;
import com.ralnerio.hub.models.Notification;
import com.ralnerio.hub.utils.RecyclerTouchListener;
import com.ralnerio.hub.utils.Tools;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Notifications tab: ActivityMain.notificationList, paged through ActivityMain.fetchNotifications().
 */
public class FragmentNotifications extends Fragment {

    /**
     * Callbacks the host activity must implement; AdapterNotifications reaches them through
     * callbackNotification.
     */
    public interface OnFragmentNotificationListener {
        void ignoreContribution(String pid, int adapterPosition);

        void hideConnectionBadge();

        void hideViewBadge();

        void hideUploadBadge();

        void setInviteStatus(int status);

        void showFragmentProfile();
    }

    /**
     * The host, set in onAttach; AdapterNotifications reports row actions through it.
     */
    public static OnFragmentNotificationListener callbackNotification;

    /**
     * Package-private and built in onAttach, so one adapter outlives view recreation and is set on
     * each new RecyclerView in onViewCreated.
     */
    AdapterNotifications adapterNotifications;
    TextView tvEmpty;
    ProgressBar pbLoading;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The cast fails with ClassCastException if the hosting activity does not implement
        // OnFragmentNotificationListener.
        callbackNotification = (OnFragmentNotificationListener) context;
        // Created here, not with the view, because ActivityMain refreshes it as soon as this tab
        // is the current one.
        adapterNotifications = new AdapterNotifications(context, ActivityMain.notificationList);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.activity_recycler_view, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The generic list layout has count, search, spinner and sort controls that this tab does
        // not use, so they are hidden and only the title is shown.
        TextView tvTitle = view.findViewById(R.id.tvTitle);
        tvTitle.setVisibility(View.VISIBLE);
        tvTitle.setText("Notifications");
        view.findViewById(R.id.tvCount).setVisibility(View.GONE);
        view.findViewById(R.id.rlSearch).setVisibility(View.GONE);
        view.findViewById(R.id.rlSpinner).setVisibility(View.GONE);
        view.findViewById(R.id.tvSortBy).setVisibility(View.GONE);

        pbLoading = view.findViewById(R.id.pbLoading);
        tvEmpty = view.findViewById(R.id.tvComingSoon);
        tvEmpty.setText("No notifications yet");
        // ActivityMain drives both while this tab is shown; isNotificationLoading also stays set
        // after the last page, so it cannot tell whether a request is pending.
        pbLoading.setVisibility(View.GONE);
        tvEmpty.setVisibility(ActivityMain.notificationList.isEmpty() ? View.VISIBLE : View.GONE);

        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapterNotifications);
        // GN rows have no listener of their own in the adapter: a tap opens the notice and marks it seen.
        recyclerView.addOnItemTouchListener(new RecyclerTouchListener(getContext(), recyclerView, new RecyclerTouchListener.ClickListener() {
            @Override
            public void onClick(View view, int position) {
                // The touch position indexes the shared list directly, so the list and the adapter
                // must stay in step for the right notification to open.
                Notification notification = ActivityMain.notificationList.get(position);
                if (!"GN".equals(notification.getType()))
                    return;
                Intent intent = new Intent(getContext(), ActivityNoticeDetails.class);
                intent.putExtra("Notification", notification);
                startActivity(intent);
                // Only an unseen notice (isSeen 0) is written; reopening one already at 1 or 2
                // changes nothing. The stored flag, the model and then the row are updated, so the
                // rebind shows the new state.
                if (notification.getIsSeen() == 0) {
                    Tools.setNoticeSeen(getContext(), notification.getNid(), 1);
                    notification.setIsSeen(1);
                    adapterNotifications.notifyItemChanged(position);
                }
            }

            @Override
            public void onLongClick(View view, int position) {
            }
        }));
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // isNotificationLoading stays set after the last page, which stops the paging.
                if (!recyclerView.canScrollVertically(1) && !ActivityMain.isNotificationLoading)
                    ((ActivityMain) getActivity()).fetchNotifications();
            }
        });

        // Retries after a failed first page; an empty list cannot be scrolled.
        if (ActivityMain.notificationList.isEmpty() && !ActivityMain.isNotificationLoading)
            ((ActivityMain) getActivity()).fetchNotifications();
    }

    /**
     * Marks the row as acted upon (accepted or ignored), which hides its buttons.
     */
    void setInviteStatus(int position) {
        // The position was captured when the request was sent, and the shared list may have
        // changed size since, so an out-of-range index is ignored.
        if (position < 0 || position >= ActivityMain.notificationList.size())
            return;
        // isSeen holds 0 for unseen, 1 for seen (set on tap) and 2 for acted upon.
        ActivityMain.notificationList.get(position).setIsSeen(2);
        adapterNotifications.notifyItemChanged(position);
    }

    /**
     * Declines being a contributor of the project: my credit on it is removed (postCredits 37).
     */
    void ignoreContribution(String pid, final int position) {
        // Offline, the user gets a toast and no request or dialog is created.
        if (!Tools.isOnline(getContext())) {
            Toast.makeText(getContext(), "No internet connection", Toast.LENGTH_SHORT).show();
            return;
        }
        // The dialog cannot be cancelled, so the user waits for the reply; both callbacks dismiss
        // it.
        final ProgressDialog progressDialog = new ProgressDialog(getContext(), R.style.MyAlertDialogStyle);
        progressDialog.setMessage("Please wait...");
        progressDialog.setCancelable(false);
        progressDialog.show();

        // Only pid and the final code carry values; the other arguments are passed as null or 0.
        Tools.getApi(getContext()).postCredits(pid, null, null, null, 0, null, 37).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                progressDialog.dismiss();
                // Only success updates the row; an error response, like a network failure, just
                // shows a toast, and only while the fragment still has a context.
                if (response.isSuccessful())
                    setInviteStatus(position);
                else if (getContext() != null)
                    Toast.makeText(getContext(), "Something went wrong", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                progressDialog.dismiss();
                if (getContext() != null)
                    Toast.makeText(getContext(), "Something went wrong", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
