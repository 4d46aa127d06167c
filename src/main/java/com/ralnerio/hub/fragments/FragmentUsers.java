/*
 * Shows another user's connections, or the connections shared with that user, as a three-column
 * grid that loads more pages as the list is scrolled. onViewCreated reads the arguments, hides
 * header controls this screen does not use, wires the adapter and grid, and starts the first
 * fetch. fetchUsers sends a request at offset currentSize, and its callback appends the parsed
 * users and decides whether another page is expected. userList, currentSize, connectionCount and
 * isLoading are shared between the scroll listener and the callbacks, all on the main thread.
 */
package com.ralnerio.hub.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralnerio.hub.R;
import com.ralnerio.hub.adapters.AdapterUsers;
import com.ralnerio.hub.models.User;
import com.ralnerio.hub.utils.Tools;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Connections of another user ("Is Mutual" false) or the connections that user shares with me
 * (true), paged until "Connection Count" users are loaded. A trailing User whose privacies is "1"
 * is the load-more row.
 */
public class FragmentUsers extends Fragment {

    /**
     * The adapter keeps this exact list, so it is changed in place and followed by
     * notifyDataSetChanged; assigning a new list would leave the grid showing the old one.
     */
    private ArrayList<User> userList = new ArrayList<>();
    private AdapterUsers adapterUsers;
    private ProgressBar pbLoading;
    private TextView tvEmpty;
    private String userId;
    /**
     * isLoading is set before each request and cleared in both callbacks, so scroll events during
     * a request do not start a second one.
     */
    private boolean isMutual, isLoading;
    /**
     * currentSize counts only real users and doubles as the request offset; connectionCount is the
     * target and is lowered to currentSize once paging ends.
     */
    private int connectionCount, currentSize = 0;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_recycler_view, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Without arguments connectionCount stays 0, so fetchUsers only shows the empty message
        // and sends no request.
        if (getArguments() != null) {
            isMutual = getArguments().getBoolean("Is Mutual");
            userId = getArguments().getString("User Id");
            connectionCount = getArguments().getInt("Connection Count");
        }

        view.findViewById(R.id.tvCount).setVisibility(View.GONE);
        view.findViewById(R.id.rlSearch).setVisibility(View.GONE);
        view.findViewById(R.id.rlSpinner).setVisibility(View.GONE);
        view.findViewById(R.id.tvSortBy).setVisibility(View.GONE);
        pbLoading = view.findViewById(R.id.pbLoading);
        // The tvComingSoon view from the shared layout serves as this screen's empty-state text.
        tvEmpty = view.findViewById(R.id.tvComingSoon);
        tvEmpty.setText(isMutual ? "No mutual connections" : "No connections to show");

        // Fields outlive the view when the fragment's view is rebuilt, so the list and offset are
        // reset here to avoid appending a second copy.
        userList.clear();
        currentSize = 0;
        adapterUsers = new AdapterUsers(getContext(), userList, 0);
        GridLayoutManager glm = new GridLayoutManager(getContext(), 3);
        // Cells of view type 1 take all 3 spans, which puts that row on a line of its own; every
        // other item takes 1 span, so users fill rows of three.
        glm.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // The load-more row spans the full width
                return adapterUsers.getItemViewType(position) == 1 ? 3 : 1;
            }
        });
        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(glm);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapterUsers);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // canScrollVertically(1) is false once the bottom is reached, and the check runs
                // only when the scroll state changes.
                if (!recyclerView.canScrollVertically(1) && !isLoading)
                    fetchUsers();
            }
        });

        fetchUsers();
    }

    /**
     * List 6 = the user's connections, list 8 = our mutual connections (pages of 21).
     */
    private void fetchUsers() {
        // A count of zero shows the empty message at once and skips the network call.
        if (connectionCount == 0) {
            tvEmpty.setVisibility(View.VISIBLE);
            return;
        }
        // This stops paging once the target is reached, including after an empty or final page has
        // set connectionCount to currentSize.
        if (currentSize >= connectionCount)
            return;

        isLoading = true;
        // The spinner appears only for the first page; later pages show the load-more row instead.
        if (currentSize == 0)
            pbLoading.setVisibility(View.VISIBLE);

        // Requests 21 users starting at offset currentSize, for example offset 42 after two full
        // pages.
        Tools.getApi(getContext()).getUsers(21, currentSize, isMutual ? 8 : 6, userId, 0).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(@NonNull Call<JsonObject> call, @NonNull Response<JsonObject> response) {
                JsonObject body = response.body();
                if (body != null) {
                    // The load-more row is taken off before new users are appended, so that when
                    // one is added again it ends up last.
                    if (!userList.isEmpty() && "1".equals(userList.get(userList.size() - 1).getPrivacies()))
                        userList.remove(userList.size() - 1);

                    JsonArray users = body.get("users").getAsJsonArray();
                    for (int i = 0; i < users.size(); i++) {
                        JsonObject obj = users.get(i).getAsJsonObject();
                        User user = new User();
                        user.setSqlId(obj.get("uid").getAsString());
                        user.setFirstName(obj.get("first_name").getAsString());
                        user.setLastName(obj.get("last_name").getAsString());
                        user.setEmail(obj.get("email").getAsString());
                        user.setDp(obj.get("dp").getAsString());
                        user.setType(obj.get("type").getAsInt());
                        user.setCollege(obj.get("college").getAsInt());
                        user.setCollegeName(obj.get("college_name").getAsString());
                        user.setHeadline(obj.get("headline").getAsString());
                        user.setFcmToken(obj.get("fcm_token").getAsString());
                        // mutual_count may be absent from an entry; every other key is read
                        // without a check.
                        if (obj.get("mutual_count") != null)
                            user.setMutualConnections(obj.get("mutual_count").getAsInt());
                        userList.add(user);
                        currentSize++;
                    }

                    // An empty page also ends the paging, whatever the count said.
                    if (users.size() > 0 && connectionCount > currentSize) {
                        User loader = new User();
                        loader.setPrivacies("1");
                        userList.add(loader);
                    } else {
                        connectionCount = currentSize;
                    }
                    adapterUsers.notifyDataSetChanged();
                    tvEmpty.setVisibility(userList.isEmpty() ? View.VISIBLE : View.GONE);
                }
                // If the body is null nothing is added, but the spinner and isLoading are still
                // reset, so the next scroll to the bottom retries the same offset.
                pbLoading.setVisibility(View.GONE);
                isLoading = false;
            }

            @Override
            public void onFailure(@NonNull Call<JsonObject> call, @NonNull Throwable t) {
                // A failed request leaves currentSize unchanged, so the next scroll to the bottom
                // asks for the same page again.
                pbLoading.setVisibility(View.GONE);
                isLoading = false;
            }
        });
    }
}
