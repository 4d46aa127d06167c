/*
 * Shows one of two paged grid lists on a single screen, chosen by the "Sid" extra: when it is
 * nonzero, the users behind an endorse count are fetched a page at a time; when it is zero, the
 * saved projects are fetched and can be opened or removed from a tap menu. onCreate reads the
 * extras, init builds the views and adapters and starts the first fetch, and the scroll listener
 * asks for more once the list reaches its bottom. The shared isLoading flag keeps requests from
 * overlapping, and currentSize counts the items loaded so far. Local broadcasts, registered in
 * onResume, patch the saved list or redraw one user row.
 */
package com.ralnerio.hub;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralnerio.hub.adapters.AdapterProject;
import com.ralnerio.hub.adapters.AdapterUsers;
import com.ralnerio.hub.data.DatabaseHelper;
import com.ralnerio.hub.models.Project;
import com.ralnerio.hub.models.User;
import com.ralnerio.hub.utils.RecyclerTouchListener;
import com.ralnerio.hub.utils.Tools;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ActivityEndorses extends AppCompatActivity {

    /**
     * Total users expected from the "E Count" extra; fetchUsers stops asking for pages once
     * currentSize reaches it.
     */
    private int endorseCount;
    private ArrayList<User> userList;
    private ArrayList<Project> projectList;
    private AdapterUsers adapterUsers;
    private AdapterProject adapterProject;
    private RecyclerView recyclerView;
    private ProgressBar pbLoading;
    /**
     * Zero selects saved-projects mode; any other value selects endorsing-users mode and is sent
     * to the server as a string.
     */
    private int sid;
    /**
     * True while a request is in flight, so the scroll listener does not start a second one.
     */
    private boolean isLoading;
    /**
     * Number of real items appended by fetches, not counting the user placeholder row; it is 0
     * only before the first item arrives, which is when the full-screen spinner is shown.
     */
    private int currentSize = 0;

    private BroadcastReceiver broadcastReceiver;
    private DatabaseHelper db;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        db = new DatabaseHelper(this);
        sid = getIntent().getIntExtra("Sid", 0);
        endorseCount = getIntent().getIntExtra("E Count", 0);

        init();

        initBroadcastReceiver();
    }

    private void init() {
        setContentView(R.layout.activity_recycler_view);

        TextView tvTitle = findViewById(R.id.tvTitle);
        TextView tvCount = findViewById(R.id.tvCount);

        tvTitle.setVisibility(View.VISIBLE);
        // The title, the count line and, further down, the layout, adapter and first fetch all
        // branch on the same sid test, so the two modes never share an adapter.
        if (sid != 0) {
            tvTitle.setText("Endorses");
            tvCount.setVisibility(View.VISIBLE);
        } else {
            tvTitle.setText("Saved Projects");
            tvCount.setVisibility(View.GONE);
        }

        findViewById(R.id.ibBack).setVisibility(View.VISIBLE);
        findViewById(R.id.ibBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        recyclerView = findViewById(R.id.recyclerView);
        pbLoading = findViewById(R.id.pbLoading);
        findViewById(R.id.rlSearch).setVisibility(View.GONE);
        findViewById(R.id.rlSpinner).setVisibility(View.GONE);
        findViewById(R.id.tvSortBy).setVisibility(View.GONE);

        String name = endorseCount + " Endorses";
        SpannableString spannableString = new SpannableString(name);
        ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.rgb(17, 17, 17));
        // The span covers the last 9 characters, which is exactly " Endorses"; for a count of 12
        // the text "12 Endorses" has length 11, so characters 2 to 11 are coloured and the number
        // keeps the default colour.
        spannableString.setSpan(colorSpan, name.length() - 9, name.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvCount.setText(spannableString);

        userList = new ArrayList<>();
        adapterUsers = new AdapterUsers(this, userList, 1);
        projectList = new ArrayList<>();
        // Both adapters are built in either mode, because the span lookups and the tap and
        // broadcast handlers refer to them by field.
        adapterProject = new AdapterProject(null, this, projectList);

        if (sid != 0) {
            GridLayoutManager lLayout = new GridLayoutManager(this, 3);
            // In a 3-column grid, items of view type 1 fill the whole row and every other type
            // takes one cell.
            lLayout.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    switch (adapterUsers.getItemViewType(position)) {
                        case 0:
                            return 1;
                        case 1:
                            return 3;
                        default:
                            return 1;
                    }
                }
            });
            recyclerView.setLayoutManager(lLayout);
            recyclerView.setItemAnimator(new DefaultItemAnimator());
            recyclerView.setAdapter(adapterUsers);
        } else {
            GridLayoutManager lLayout = new GridLayoutManager(this, 2);
            // Same idea for the 2-column project grid: view type 1 spans both columns.
            lLayout.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    switch (adapterProject.getItemViewType(position)) {
                        case 0:
                            return 1;
                        case 1:
                            return 2;
                        default:
                            return 1;
                    }
                }
            });
            recyclerView.setLayoutManager(lLayout);
            recyclerView.setItemAnimator(new DefaultItemAnimator());
            recyclerView.setAdapter(adapterProject);
        }

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView rv, int newState) {
                super.onScrollStateChanged(rv, newState);
                // Fires once scrolling stops and the list cannot move further down. The isLoading
                // check drops the event while a page is still loading.
                if (!rv.canScrollVertically(1) && !isLoading) {
                    if (sid != 0) {
                        fetchUsers();
                    } else {
                        fetchSavedProjects();
                    }
                }
            }
        });

        recyclerView.addOnItemTouchListener(new RecyclerTouchListener(this, recyclerView, new RecyclerTouchListener.ClickListener() {
            @Override
            public void onClick(View view, final int position) {

                // Taps only do something in saved-projects mode; user cells get no action here.
                if (sid == 0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(ActivityEndorses.this);
                    final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(ActivityEndorses.this, android.R.layout.simple_list_item_1);
                    arrayAdapter.add("View Project");
                    arrayAdapter.add("Remove from Saved");
                    builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == 0) {
                                Project project = projectList.get(position);
                                Intent intent = new Intent(ActivityEndorses.this, ActivityExplore.class);
                                intent.putExtra("Pid", project.getPid());
                                intent.putExtra("Uid", project.getUid());
                                // The index is passed along so a later "saveProjectInSaved"
                                // broadcast can name the row to drop by its "Position" extra.
                                intent.putExtra("Position in Saved", position);
                                startActivity(intent);

                            } else if (which == 1) {

                                // The server call is not awaited: the row is removed locally at
                                // once, whatever the request later returns.
                                removeFromSaved(projectList.get(position).getPid());
                                projectList.remove(position);
                                adapterProject.notifyDataSetChanged();

                                if (projectList.isEmpty()) {
                                    findViewById(R.id.tvComingSoon).setVisibility(View.VISIBLE);
                                    ((TextView) findViewById(R.id.tvComingSoon)).setText("No saved projects");
                                }
                            }
                        }
                    });
                    builder.show();
                }
            }

            @Override
            public void onLongClick(View view, int position) {

            }
        }));

        // Loads the first page; later pages come from the scroll listener.
        if (sid != 0) {
            fetchUsers();
        } else {
            fetchSavedProjects();
        }
    }

    private void initBroadcastReceiver() {

        // The receiver object is created here but registered only in onResume.
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                if (intent.getAction() != null) {
                    if (intent.getAction().equals("saveProjectInSaved")) {
                        int position = intent.getIntExtra("Position", -1);
                        // With "Remove" true and a real position, only that row is dropped. Any
                        // other "saveProjectInSaved" broadcast, including one without a position,
                        // clears the list and reloads it from the server.
                        if (intent.getBooleanExtra("Remove", false)) {
                            if (position != -1) {
                                projectList.remove(position);
                                adapterProject.notifyDataSetChanged();
                            }
                        } else {
                            projectList.clear();
                            adapterProject.notifyDataSetChanged();
                            fetchSavedProjects();
                        }

                    } else if (intent.getAction().equals("refreshItemUser")) {
                        // A null or unknown uid matches no row, so nothing is redrawn.
                        String uid = intent.getStringExtra("uid");
                        refreshData(uid);
                    }
                }
            }
        };
    }

    public void fetchUsers() {

        // Pagination ends when every expected user is loaded; with an endorse count of 0, no
        // request is made at all.
        if (currentSize >= endorseCount)
            return;

        isLoading = true;

        if (currentSize == 0)
            pbLoading.setVisibility(View.VISIBLE);

        // The request carries currentSize, the number of users already loaded, and the sid as a
        // string. The other arguments are fixed.
        Tools.getApi(this).getUsers(0, currentSize, 9, String.valueOf(sid), 0)
                .enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(@NonNull Call<JsonObject> call, @NonNull Response<JsonObject> response) {

                        JsonObject result = response.body();
                        if (result != null) {
                            // Drops the placeholder row left at the end by the previous page, so
                            // new users follow the real ones. This only happens when the list
                            // holds at least one item.
                            if (userList.size() > 0)
                                userList.remove(userList.size() - 1);

                            // A body without a "users" array throws here, inside the callback. The
                            // spinner and isLoading are then left as they were.
                            JsonArray userArray = result.get("users").getAsJsonArray();
                            for (int i = 0; i < userArray.size(); i++) {
                                JsonObject jObj = userArray.get(i).getAsJsonObject();
                                User user = new User();
                                user.setSqlId(jObj.get("uid").getAsString());
                                user.setFirstName(jObj.get("first_name").getAsString());
                                user.setLastName(jObj.get("last_name").getAsString());
                                user.setEmail(jObj.get("email").getAsString());
                                user.setDp(jObj.get("dp").getAsString());
                                user.setType(jObj.get("type").getAsInt());
                                user.setCollege(jObj.get("college").getAsInt());
                                user.setCollegeName(jObj.get("college_name").getAsString());
                                user.setHeadline(jObj.get("headline").getAsString());
                                user.setFcmToken(jObj.get("fcm_token").getAsString());

                                userList.add(user);
                                // Only real users are counted, so the placeholder row never shifts
                                // the value sent with the next request.
                                currentSize++;
                            }
                            // Placeholder item marking that more users can be loaded
                            if (endorseCount > currentSize) {
                                User user = new User();
                                user.setPrivacies("1");
                                userList.add(user);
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
                    public void onFailure(@NonNull retrofit2.Call<JsonObject> call, @NonNull Throwable t) {
                        pbLoading.setVisibility(View.GONE);
                        isLoading = false;
                    }
                });
    }

    public void fetchSavedProjects() {

        isLoading = true;

        if (currentSize == 0)
            pbLoading.setVisibility(View.VISIBLE);

        // The request carries no project id, only a fixed code. Every saved project comes back in
        // one response, so this method has no paging of its own.
        Tools.getApi(this).getProject(null, 32)
                .enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(@NonNull Call<JsonObject> call, @NonNull Response<JsonObject> response) {

                        JsonObject result = response.body();
                        if (result != null) {
                            // A trailing entry whose description is "1" is treated as a marker and
                            // dropped before new projects are appended. A last project with a null
                            // description is kept.
                            if (projectList.size() > 0 && projectList.get(projectList.size() - 1).getDescription() != null && projectList.get(projectList.size() - 1).getDescription().equals("1"))
                                projectList.remove(projectList.size() - 1);

                            JsonArray jsonArray = result.get("projects").getAsJsonArray();

                            for (int i = 0; i < jsonArray.size(); i++) {
                                JsonObject jObj = jsonArray.get(i).getAsJsonObject();
                                Project project = new Project();
                                project.setPid(jObj.get("pid").getAsString());
                                project.setUid(jObj.get("uid").getAsString());
                                project.setTitle(jObj.get("title").getAsString());
                                project.setCoverLink(jObj.get("cover_link").getAsString());
                                project.setLikes(jObj.get("like_count").getAsInt());
                                project.setViews(jObj.get("view_count").getAsInt());
                                // Every loaded project gets status "P"; no other status is set
                                // here.
                                project.setStatus("P");

                                projectList.add(project);
                                currentSize++;
                            }

                            adapterProject.notifyDataSetChanged();

                            // The empty-state label is shown or hidden after each response, so
                            // removing rows and reloading keeps it in step with the list.
                            if (projectList.isEmpty()) {
                                findViewById(R.id.tvComingSoon).setVisibility(View.VISIBLE);
                                ((TextView) findViewById(R.id.tvComingSoon)).setText("No saved projects");
                            } else {
                                findViewById(R.id.tvComingSoon).setVisibility(View.GONE);
                            }
                        }

                        pbLoading.setVisibility(View.GONE);
                    }

                    @Override
                    public void onFailure(@NonNull Call<JsonObject> call, @NonNull Throwable t) {
                        pbLoading.setVisibility(View.GONE);
                        isLoading = false;
                        if (projectList.isEmpty()) {
                            findViewById(R.id.tvComingSoon).setVisibility(View.VISIBLE);
                            ((TextView) findViewById(R.id.tvComingSoon)).setText("No saved projects");
                        } else {
                            findViewById(R.id.tvComingSoon).setVisibility(View.GONE);
                        }
                    }
                });
    }

    /**
     * The result is ignored in both callbacks, so a failed removal is neither reported nor undone
     * on screen.
     */
    private void removeFromSaved(String pid) {
        Tools.getApi(this).postCredits(pid, null, null, null,
                0, null, 33).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {}
            
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {}
        });
    }

    private void refreshData(String uid) {

        // Iterates over a copy of the list, so the loop walks a stable snapshot. Each row whose
        // sql id equals uid is redrawn at the index indexOf finds for it in userList.
        List<User> userFilteredList = new ArrayList<>(userList);
        for (User user : userFilteredList) {
            if (user.getSqlId() != null && user.getSqlId().equals(uid))
                adapterUsers.notifyItemChanged(userList.indexOf(user));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Unregistering first means a second onResume does not register the same receiver twice.
        // Because it is only unregistered in onDestroy, it keeps receiving broadcasts while
        // another activity, such as the explore screen, is in front.
        LocalBroadcastManager.getInstance(ActivityEndorses.this).unregisterReceiver(broadcastReceiver);
        LocalBroadcastManager.getInstance(ActivityEndorses.this).registerReceiver((broadcastReceiver), new IntentFilter("saveProjectInSaved"));
        LocalBroadcastManager.getInstance(ActivityEndorses.this).registerReceiver((broadcastReceiver), new IntentFilter("refreshItemUser"));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(ActivityEndorses.this).unregisterReceiver(broadcastReceiver);
    }
}
