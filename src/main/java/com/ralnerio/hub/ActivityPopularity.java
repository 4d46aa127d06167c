/*
 * Lists, in a three-column grid, either the users who viewed the profile or the users who liked
 * the item with the "Pid" extra, depending on whether a "Like Count" extra was passed. It pages
 * through the server with currentSize as the offset and stops once it reaches the expected total,
 * which is the like count or the local "views" row count. A placeholder user is appended as a
 * full-width load-more row while more remain. Scrolling to the bottom loads the next page, and a
 * local "refreshItemUser" broadcast redraws the rows of one user.
 */
package com.ralnerio.hub;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralnerio.hub.adapters.AdapterUsers;
import com.ralnerio.hub.data.DatabaseHelper;
import com.ralnerio.hub.models.User;
import com.ralnerio.hub.utils.Tools;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ActivityPopularity extends AppCompatActivity {

    private ProgressBar pbLoading;
    private RecyclerView recyclerView;
    private ArrayList<User> userList;
    private AdapterUsers adapterUsers;

    /**
     * likeCount -1 means viewer mode; otherwise it is both the total shown in the header and the
     * stop point for paging.
     */
    private int likeCount, viewCount;
    private String pid;
    /**
     * Counts only real users received so far, not the placeholder, and is sent as the offset of
     * the next page.
     */
    private int currentSize = 0;
    /**
     * Set while a request is in flight so the scroll listener does not start a second overlapping
     * fetch.
     */
    private boolean isLoading;
    private BroadcastReceiver broadcastReceiver;
    private DatabaseHelper db;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        likeCount = getIntent().getIntExtra("Like Count", -1);
        pid = getIntent().getStringExtra("Pid");
        db = new DatabaseHelper(this);
        // The number of rows in the local "views" table is the total the viewer list pages toward.
        viewCount = db.getRowCount("views");
        init();
        initBroadcastReceiver();
    }

    private void init() {
        setContentView(R.layout.activity_recycler_view);
        TextView tvTitle = findViewById(R.id.tvTitle);
        tvTitle.setVisibility(View.VISIBLE);
        if (likeCount == -1)
            tvTitle.setText("Profile Viewers");
        else
            tvTitle.setText("Likes");
        findViewById(R.id.ibBack).setVisibility(View.VISIBLE);
        findViewById(R.id.ibBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        recyclerView = findViewById(R.id.recyclerView);
        pbLoading = findViewById(R.id.pbLoading);
        TextView tvCount = findViewById(R.id.tvCount);
        tvCount.setVisibility(View.VISIBLE);
        findViewById(R.id.rlSearch).setVisibility(View.GONE);
        findViewById(R.id.rlSpinner).setVisibility(View.GONE);
        findViewById(R.id.tvSortBy).setVisibility(View.GONE);
        if (likeCount == -1) {
            String text = getString(R.string.view_count, db.getRowCount("views"));
            SpannableString ss = new SpannableString(text);
            // The colour span covers the last 13 characters of the formatted string; for a
            // 30-character text that is indices 17 to 30.
            ss.setSpan(new ForegroundColorSpan(Color.rgb(17, 17, 17)), text.length() - 13,
                    text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            tvCount.setText(ss);
        } else {
            String text = getString(R.string.like_count, likeCount);
            SpannableString ss = new SpannableString(text);
            // Here the span covers the last 5 characters, so a 14-character text is coloured from
            // index 9 to 14.
            ss.setSpan(new ForegroundColorSpan(Color.rgb(17, 17, 17)), text.length() - 5,
                    text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            tvCount.setText(ss);
        }
        userList = new ArrayList<>();
        adapterUsers = new AdapterUsers(this, userList, 1);
        GridLayoutManager layoutManager = new GridLayoutManager(this, 3);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                int viewType = adapterUsers.getItemViewType(position);
                // The "load more" item spans the full row
                if (viewType == 1) {
                    return 3;
                }
                return 1;
            }
        });
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapterUsers);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Fires when scrolling stops, or changes state, with the list unable to scroll
                // further down, and only if no request is running.
                if (!recyclerView.canScrollVertically(1) && !isLoading)
                    fetchUsers();
            }
        });
        fetchUsers();
    }

    private void initBroadcastReceiver() {
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction() != null) {
                    if (intent.getAction().equals("refreshItemUser")) {
                        String uid = intent.getStringExtra("uid");
                        refreshData(uid);
                    }
                }
            }
        };
    }

    /**
     * Returns without any request once currentSize reaches the total, so scrolling at the end of
     * the list makes no call.
     */
    public void fetchUsers() {
        if (likeCount == -1) {
            if (currentSize >= viewCount)
                return;
        } else {
            if (currentSize >= likeCount)
                return;
        }
        isLoading = true;
        // The full-screen spinner shows only for the first page; later pages rely on the load-more
        // row.
        if (currentSize == 0) pbLoading.setVisibility(View.VISIBLE);
        Call<JsonObject> call;
        if (likeCount == -1) {
            call = Tools.getApi(this).getUsers(0, currentSize, 7, null, 0);
        } else {
            // Viewer mode passes 7 with no pid, and like mode passes 10 with the pid, both at
            // offset currentSize.
            call = Tools.getApi(this).getUsers(0, currentSize, 10, pid, 0);
        }
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                JsonObject jsonObject = response.body();
                if (jsonObject != null) {
                    // Drops the load-more placeholder added by the previous page. Because a fetch
                    // runs only while currentSize is below the total, a non-empty list always ends
                    // with that placeholder here.
                    if (userList.size() > 0) userList.remove(userList.size() - 1);
                    JsonArray jsonArray = jsonObject.get("users").getAsJsonArray();
                    for (int i = 0; i < jsonArray.size(); i++) {
                        JsonObject object = jsonArray.get(i).getAsJsonObject();
                        User user = new User();
                        user.setSqlId(object.get("uid").getAsString());
                        user.setFirstName(object.get("first_name").getAsString());
                        user.setEmail(object.get("email").getAsString());
                        user.setDp(object.get("dp").getAsString());
                        user.setType(object.get("type").getAsInt());
                        // Users of type 3 carry a username instead of a last name and college, and
                        // reading those fields for them would fail.
                        if (user.getType() != 3) {
                            user.setLastName(object.get("last_name").getAsString());
                            user.setCollege(object.get("college").getAsInt());
                            user.setCollegeName(object.get("college_name").getAsString());
                        } else {
                            user.setUsername(object.get("username").getAsString());
                        }
                        user.setHeadline(object.get("headline").getAsString());
                        user.setFcmToken(object.get("fcm_token").getAsString());
                        user.setReferralCode(object.get("timestamp").getAsString());
                        userList.add(user);
                        currentSize++;
                    }
                    if (likeCount == -1) {
                        // Example: with 25 likes and a first page of 10 users, currentSize becomes
                        // 10 and a placeholder is added, making 11 items; after the third page
                        // brings 5 more, currentSize is 25 and no placeholder follows.
                        if (viewCount > currentSize) {
                            User user = new User();
                            // The placeholder has only privacies set to "1", and no SQL id, which
                            // refreshData relies on to skip it.
                            user.setPrivacies("1");
                            userList.add(user);
                        }
                    } else {
                        if (likeCount > currentSize) {
                            User user = new User();
                            user.setPrivacies("1");
                            userList.add(user);
                        }
                    }
                    pbLoading.setVisibility(View.GONE);
                    adapterUsers.notifyDataSetChanged();
                    isLoading = false;
                } else {
                    pbLoading.setVisibility(View.GONE);
                    isLoading = false;
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                pbLoading.setVisibility(View.GONE);
                isLoading = false;
            }
        });
    }

    /**
     * Iterates over a copy of the list and notifies each position whose SQL id matches, so the
     * adapter redraws only that user's cells; placeholder rows have no id and are skipped.
     */
    private void refreshData(String uid) {
        ArrayList<User> tmpUserList = new ArrayList<>(userList);
        for (User u : tmpUserList) {
            if (u.getSqlId() != null) {
                if (u.getSqlId().equals(uid))
                    adapterUsers.notifyItemChanged(userList.indexOf(u));
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Unregistering before registering prevents duplicate registration over repeated resumes;
        // the receiver stays registered while paused and is removed in onDestroy.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, new IntentFilter("refreshItemUser"));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
    }
}
