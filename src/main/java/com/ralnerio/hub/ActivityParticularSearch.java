/*
 * Shows paged search results for either people or projects. The "searchType" extra picks which: 0
 * for people, any other value for projects. The query comes from the "sQuery" extra. Filter
 * selections are read from static lists on ActivityMain, joined with "~" and sent with a running
 * item count through Tools.getApi(this).search. Each response is parsed into User or Project
 * objects and appended to the list behind the active adapter. A scroll listener asks for the next
 * page at the bottom of the list, with isLoading and currentSize shared across requests to gate
 * and position paging, and a local "refreshItemUser" broadcast makes matching user rows rebind.
 */
package com.ralnerio.hub;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralnerio.hub.adapters.AdapterProject;
import com.ralnerio.hub.adapters.AdapterUsers;
import com.ralnerio.hub.data.DatabaseHelper;
import com.ralnerio.hub.data.SharedPreference;
import com.ralnerio.hub.models.Project;
import com.ralnerio.hub.models.User;
import com.ralnerio.hub.utils.Tools;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ActivityParticularSearch extends AppCompatActivity {
    /**
     * 0 selects the people search and any other value the project search; init, the scroll
     * listener and the first fetch all branch only on type == 0.
     */
    private int type;
    private DatabaseHelper db;
    private SharedPreference sharedPreference;

    /**
     * Passed unchanged as the first search argument on every page request; null if the extra is
     * absent.
     */
    private String sQuery;
    private ProgressBar pbLoading;
    /**
     * Both lists and both adapters are built in init whatever the type, but only the pair matching
     * type is attached to the RecyclerView and filled.
     */
    private ArrayList<User> userList;
    private AdapterUsers adapterUsers;

    private ArrayList<Project> projectList;
    private AdapterProject adapterProject;

    private BroadcastReceiver broadcastReceiver;

    /**
     * Counts real users or projects received so far, not appended marker items, and is sent with
     * each request as the position to continue from. With 21 users on the first page, the next
     * request sends 21.
     */
    private int currentSize = 0;
    /**
     * True while a request is in flight. It is also left true after a page that does not pass the
     * page threshold, which stops the scroll listener from requesting more.
     */
    private boolean isLoading = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        type = getIntent().getIntExtra("searchType", 0);
        sQuery = getIntent().getStringExtra("sQuery");
        db = new DatabaseHelper(this);
        sharedPreference = new SharedPreference(this);
        // init starts the first fetch before the receiver object exists; the receiver is
        // registered only in onResume, which runs after onCreate.
        init();
        initBroadcastReceiver();
    }

    private void init() {
        // The shared recycler layout carries search, spinner, sort and count controls, which this
        // screen hides, leaving only the title and a back button.
        setContentView(R.layout.activity_recycler_view);
        ((TextView) findViewById(R.id.tvTitle)).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.tvTitle)).setText(type == 0 ? "People Search" : "Project Search");
        findViewById(R.id.tvCount).setVisibility(View.GONE);
        findViewById(R.id.rlSearch).setVisibility(View.GONE);
        findViewById(R.id.rlSpinner).setVisibility(View.GONE);
        findViewById(R.id.tvSortBy).setVisibility(View.GONE);
        findViewById(R.id.ibBack).setVisibility(View.VISIBLE);
        findViewById(R.id.ibBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        RecyclerView recyclerView = findViewById(R.id.recyclerView);

        pbLoading = findViewById(R.id.pbLoading);
        userList = new ArrayList<>();
        adapterUsers = new AdapterUsers(this, userList, 3);

        projectList = new ArrayList<>();
        adapterProject = new AdapterProject(null, this, projectList);

        // Users get a three-column grid and projects a two-column grid. In each, a position whose
        // adapter view type is 1 spans the whole row, so with three columns it gets span 3.
        if (type == 0) {
            GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 3);
            gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    return (adapterUsers.getItemViewType(position) == 1 ? 3 : 1);
                }
            });
            recyclerView.setLayoutManager(gridLayoutManager);
            recyclerView.setItemAnimator(new DefaultItemAnimator());
            recyclerView.setAdapter(adapterUsers);
        } else {
            GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 2);
            gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    return (adapterProject.getItemViewType(position) == 1 ? 2 : 1);
                }
            });
            recyclerView.setLayoutManager(gridLayoutManager);
            recyclerView.setItemAnimator(new DefaultItemAnimator());
            recyclerView.setAdapter(adapterProject);
        }
        // canScrollVertically(1) is false once the list cannot scroll further down. isLoading
        // blocks a second request while one is pending or after paging has stopped.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (!recyclerView.canScrollVertically(1) && !isLoading) {
                    if (type == 0) {
                        fetchUsers();
                    } else {
                        fetchProjects();
                    }
                }
            }
        });

        // Loads the first page; currentSize is still 0, so the progress bar is shown.
        if (type == 0) {
            fetchUsers();
        } else {
            fetchProjects();
        }
    }

    private void initBroadcastReceiver() {
        // Only intents with the "refreshItemUser" action are handled, and their "uid" extra is
        // passed to refreshData. The null check covers intents that carry no action.
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action != null) {
                    if (action.equals("refreshItemUser")) {
                        String uid = intent.getStringExtra("uid");
                        refreshData(uid);
                    }
                }
            }
        };
    }

    /**
     * Builds the people-filter strings and requests the next page of users. When offline it shows
     * a toast and returns without touching isLoading, so a later scroll to the bottom tries again.
     */
    public void fetchUsers() {
        if (!Tools.isOnline(this)) {
            Toast.makeText(this, "No internet connection", Toast.LENGTH_SHORT).show();
            return;
        }
        String myId = "";
        // myId stays empty unless the f0MyConnection flag is set; then the stored profile's id is
        // sent.
        if (ActivityMain.f0MyConnection)
            myId = db.getProfile().getSqlId();

        String f0CollegeList = "";
        // Each filter list is joined with "~" and no trailing separator, and an empty list sends
        // an empty string. For example, college ids 3 and 7 become "3~7".
        if (!ActivityMain.f0CollegeIdList.isEmpty()) {
            StringBuilder tempData = new StringBuilder().append(ActivityMain.f0CollegeIdList.get(0));
            for (int i = 1; i < ActivityMain.f0CollegeIdList.size(); i++) {
                tempData.append("~").append(ActivityMain.f0CollegeIdList.get(i));
            }
            f0CollegeList = tempData.toString();
        }

        String f0BranchList = "";
        if (!ActivityMain.f0BranchList.isEmpty()) {
            // Selected branch names are turned into keys by position. branches and branchKeys are
            // parallel "~"-separated strings from shared preferences, so the name at index i maps
            // to the key at index i. Each selected name must appear in the stored branches,
            // because indexOf returning -1 would make get throw.
            List<String> branches = Arrays.asList(sharedPreference.getBranches().split("~"));
            List<String> branchKeys = Arrays.asList(sharedPreference.getBranchKeys().split("~"));
            StringBuilder tempData = new StringBuilder(branchKeys.get(branches.indexOf(ActivityMain.f0BranchList.get(0))));
            for (int i = 1; i < ActivityMain.f0BranchList.size(); i++) {
                tempData.append("~").append(branchKeys.get(branches.indexOf(ActivityMain.f0BranchList.get(i))));
            }
            f0BranchList = tempData.toString();
        }

        String f0YearList = "";
        if (!ActivityMain.f0YearList.isEmpty()) {
            // Each year string is parsed and reduced by 2004 before sending, so "2010" is sent as
            // 6. A non-numeric entry throws NumberFormatException.
            StringBuilder tempData = new StringBuilder().append(Integer.parseInt(ActivityMain.f0YearList.get(0)) - 2004);
            for (int i = 1; i < ActivityMain.f0YearList.size(); i++) {
                tempData.append("~").append(Integer.parseInt(ActivityMain.f0YearList.get(i)) - 2004);
            }
            f0YearList = tempData.toString();
        }

        String f0SkillList = "";
        if (!ActivityMain.f0SkillList.isEmpty()) {
            StringBuilder tempData = new StringBuilder().append(ActivityMain.f0SkillList.get(0));
            for (int i = 1; i < ActivityMain.f0SkillList.size(); i++) {
                tempData.append("~").append(ActivityMain.f0SkillList.get(i));
            }
            f0SkillList = tempData.toString();
        }

        String f0LocationList = "";
        if (!ActivityMain.f0LocationList.isEmpty()) {
            StringBuilder tempData = new StringBuilder().append(ActivityMain.f0LocationList.get(0));
            for (int i = 1; i < ActivityMain.f0LocationList.size(); i++) {
                tempData.append("~").append(ActivityMain.f0LocationList.get(i));
            }
            f0LocationList = tempData.toString();
        }

        // Set before the request is queued so a scroll event during the call cannot start a
        // duplicate. The spinner shows only for the first page; later pages load beneath the
        // existing list.
        isLoading = true;
        if (currentSize == 0)
            pbLoading.setVisibility(View.VISIBLE);

        Tools.getApi(this).search(
                sQuery,
                myId,
                f0CollegeList,
                f0BranchList,
                f0YearList,
                f0SkillList,
                f0LocationList,
                "",
                currentSize,
                0
        ).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // A null body, which Retrofit gives for non-success status codes, clears isLoading
                // so scrolling can retry.
                JsonObject body = response.body();
                if (body != null) {
                    JsonArray userArray = body.get("users").getAsJsonArray();
                    // Removes the trailing marker user from the previous page, recognised by
                    // privacies equal to "1". New results then follow the real items directly, and
                    // a fresh marker can go at the end.
                    if (userList.size() > 0 && userList.get(userList.size() - 1).getPrivacies() != null && userList.get(userList.size() - 1).getPrivacies().equals("1")) {
                        userList.remove(userList.size() - 1);
                    }

                    for (int i = 0; i < userArray.size(); i++) {
                        // Each field is read with getAsString or getAsInt, so every object must
                        // carry all of these keys with non-null values or the callback throws.
                        JsonObject userObj = userArray.get(i).getAsJsonObject();
                        User user = new User();
                        user.setSqlId(userObj.get("uid").getAsString());
                        user.setFirstName(userObj.get("first_name").getAsString());
                        user.setLastName(userObj.get("last_name").getAsString());
                        user.setEmail(userObj.get("email").getAsString());
                        user.setDp(userObj.get("dp").getAsString());
                        user.setType(userObj.get("type").getAsInt());
                        user.setCollege(userObj.get("cid").getAsInt());
                        user.setCollegeName(userObj.get("college_name").getAsString());
                        user.setHeadline(userObj.get("headline").getAsString());
                        user.setFcmToken(userObj.get("fcm_token").getAsString());

                        userList.add(user);
                        currentSize++;
                    }
                    // Only a page of more than 20 users counts as possibly followed by more, so a
                    // marker user is appended and isLoading cleared. A page of 20 or fewer leaves
                    // isLoading true, and the scroll listener makes no further user requests on
                    // this screen.
                    if (userArray.size() > 20) {
                        User ad = new User();
                        ad.setPrivacies("1");
                        userList.add(ad);
                        isLoading = false;
                    }
                    adapterUsers.notifyDataSetChanged();
                } else {
                    isLoading = false;
                }
                pbLoading.setVisibility(View.GONE);
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // On failure the pending marker is removed and isLoading cleared, so reaching the
                // bottom again retries with the unchanged currentSize.
                isLoading = false;
                pbLoading.setVisibility(View.GONE);
                if (userList.size() > 0 && userList.get(userList.size() - 1).getPrivacies() != null && userList.get(userList.size() - 1).getPrivacies().equals("1"))
                    userList.remove(userList.size() - 1);
                adapterUsers.notifyDataSetChanged();
            }
        });
    }

    /**
     * Mirrors fetchUsers for projects. It uses the f1 filters from ActivityMain, the "projects"
     * array of the response, and a page threshold of 9 instead of 20.
     */
    private void fetchProjects() {
        if (!Tools.isOnline(this)) {
            Toast.makeText(this, "No internet connection", Toast.LENGTH_SHORT).show();
            return;
        }
        String myId = "";
        if (ActivityMain.f1MyConnection)
            myId = db.getProfile().getSqlId();

        String f1CollegeList = "";
        if (!ActivityMain.f1CollegeIdList.isEmpty()) {
            StringBuilder tempData = new StringBuilder().append(ActivityMain.f1CollegeIdList.get(0));
            for (int i = 1; i < ActivityMain.f1CollegeIdList.size(); i++)
                tempData.append("~").append(ActivityMain.f1CollegeIdList.get(i));
            f1CollegeList = tempData.toString();
        }

        String f1CategoryList = "";
        if (!ActivityMain.f1CategoryList.isEmpty()) {
            StringBuilder tempData = new StringBuilder().append(ActivityMain.f1CategoryList.get(0));
            for (int i = 1; i < ActivityMain.f1CategoryList.size(); i++) {
                tempData.append("~").append(ActivityMain.f1CategoryList.get(i));
            }
            f1CategoryList = tempData.toString();
        }

        String f1SubCategoryList = "";
        if (!ActivityMain.f1SubCategoryList.isEmpty()) {
            StringBuilder tempData = new StringBuilder().append(ActivityMain.f1SubCategoryList.get(0));
            for (int i = 1; i < ActivityMain.f1SubCategoryList.size(); i++) {
                tempData.append("~").append(ActivityMain.f1SubCategoryList.get(i));
            }
            f1SubCategoryList = tempData.toString();
        }

        String f1ProjectStageList = "";
        if (!ActivityMain.f1ProjectStageList.isEmpty()) {
            // Project stages are translated through FragmentSearch.hmProjectStages before joining,
            // so the values sent are that map's values for the selected stage entries, not the
            // entries themselves.
            StringBuilder tempData = new StringBuilder().append(FragmentSearch.hmProjectStages.get(ActivityMain.f1ProjectStageList.get(0)));
            for (int i = 1; i < ActivityMain.f1ProjectStageList.size(); i++) {
                tempData.append("~").append(FragmentSearch.hmProjectStages.get(ActivityMain.f1ProjectStageList.get(i)));
            }
            f1ProjectStageList = tempData.toString();
        }

        String f1TagList = "";
        if (!ActivityMain.f1TagList.isEmpty()) {
            StringBuilder tempData = new StringBuilder().append(ActivityMain.f1TagList.get(0));
            for (int i = 1; i < ActivityMain.f1TagList.size(); i++) {
                tempData.append("~").append(ActivityMain.f1TagList.get(i));
            }
            f1TagList = tempData.toString();
        }

        String f1LocationList = "";
        if (!ActivityMain.f1LocationList.isEmpty()) {
            StringBuilder tempData = new StringBuilder().append(ActivityMain.f1LocationList.get(0));
            for (int i = 1; i < ActivityMain.f1LocationList.size(); i++) {
                tempData.append("~").append(ActivityMain.f1LocationList.get(i));
            }
            f1LocationList = tempData.toString();
        }

        isLoading = true;
        if (currentSize == 0)
            pbLoading.setVisibility(View.VISIBLE);

        // Arguments are positional. Where the user call sends branch, year and skill, this call
        // sends category, sub-category and stage. It puts tags in the slot the user call leaves
        // empty and ends with 6 instead of 0.
        Tools.getApi(this).search(
                sQuery,
                myId,
                f1CollegeList,
                f1CategoryList,
                f1SubCategoryList,
                f1ProjectStageList,
                f1LocationList,
                f1TagList,
                currentSize,
                6
        ).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                JsonObject body = response.body();
                if (body != null) {
                    JsonArray projectArray = body.get("projects").getAsJsonArray();
                    // A trailing marker project is recognised by description equal to "1" and
                    // removed before new items are added.
                    if (projectList.size() > 0 && projectList.get(projectList.size() - 1).getDescription() != null && projectList.get(projectList.size() - 1).getDescription().equals("1"))
                        projectList.remove(projectList.size() - 1);

                    for (int i = 0; i < projectArray.size(); i++) {
                        JsonObject projectObj = projectArray.get(i).getAsJsonObject();
                        Project project = new Project();
                        project.setPid(projectObj.get("pid").getAsString());
                        project.setUid(projectObj.get("uid").getAsString());
                        project.setTitle(projectObj.get("title").getAsString());
                        project.setCoverLink(projectObj.get("cover_link").getAsString());
                        project.setLikes(projectObj.get("like_count").getAsInt());
                        project.setViews(projectObj.get("view_count").getAsInt());
                        // Every parsed project gets status "P". description is not set on parsed
                        // projects in this loop, so only the marker added below carries "1" there.
                        project.setStatus("P");
                        projectList.add(project);
                        currentSize++;
                    }
                    // A page of more than 9 projects appends a marker and allows another request.
                    // A page of 9 or fewer leaves isLoading true and ends paging; for example, a
                    // page of 7 stops further loads.
                    if (projectArray.size() > 9) {
                        Project ad = new Project();
                        ad.setDescription("1");
                        projectList.add(ad);
                        isLoading = false;
                    }
                    adapterProject.notifyDataSetChanged();
                } else {
                    isLoading = false;
                }
                pbLoading.setVisibility(View.GONE);
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                isLoading = false;
                pbLoading.setVisibility(View.GONE);
                if (projectList.size() > 0 && projectList.get(projectList.size() - 1).getDescription() != null && projectList.get(projectList.size() - 1).getDescription().equals("1"))
                    projectList.remove(projectList.size() - 1);
                adapterProject.notifyDataSetChanged();
            }
        });
    }

    /**
     * Finds every loaded user whose id equals uid and asks the adapter to rebind that row; neither
     * the list nor the User objects change here. The loop walks a copy of userList, and indexOf
     * returns the position of the first equal element.
     */
    private void refreshData(String uid) {
        ArrayList<User> temp = new ArrayList<>(userList);
        for (User user : temp) {
            if (user.getSqlId() != null && user.getSqlId().equals(uid)) {
                int position = userList.indexOf(user);
                adapterUsers.notifyItemChanged(position);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Unregistering first keeps repeated onResume calls from adding the same receiver twice.
        // LocalBroadcastManager ignores unregistering a receiver it does not hold.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, new IntentFilter("refreshItemUser"));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Registration is undone only here and not in onPause, so broadcasts are still handled
        // while the activity is paused or stopped but not yet destroyed.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
    }
}
