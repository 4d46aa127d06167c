/*
 * Shows a three-column grid of users from the stored college, filtered by a branch spinner and an
 * admission-year spinner and loaded page by page from the search API. The spinner listeners only
 * store the filter values in branch and year. Nothing is fetched for a new choice until Go is
 * tapped, which empties the list, resets currentSize and calls fetchUsers. A fetch also starts
 * when the list is scrolled to the bottom while isLoading is false. fetchUsers keeps its Retrofit
 * call in currentCall so replies to older calls are dropped. It appends the parsed users and keeps
 * a trailing placeholder User, marked by a privacies value of "1", whenever a page brings more
 * than 20 users.
 */
package com.ralnerio.hub.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralnerio.hub.R;
import com.ralnerio.hub.adapters.AdapterSpinner;
import com.ralnerio.hub.adapters.AdapterUsers;
import com.ralnerio.hub.data.DatabaseHelper;
import com.ralnerio.hub.models.User;
import com.ralnerio.hub.utils.Tools;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FragmentStudents extends Fragment {
    /**
     * Backing list shared with AdapterUsers. It holds the parsed users plus at most one
     * placeholder User, whose privacies is "1", and the placeholder is always the last entry.
     */
    private ArrayList<User> userList;
    private AdapterUsers adapterUsers;
    private DatabaseHelper db;
    private ProgressBar pbLoading;
    private TextView tvEmpty;
    /**
     * Filters sent with each search. An empty string means no filter, and that is what the
     * placeholder entry at spinner position 0 selects.
     */
    private String branch = "", year = "";
    /**
     * Number of real users appended since the last reset; the placeholder is not counted. It is
     * sent with each search, and it is 0 only for the first page, which is the only time the full
     * progress bar is shown.
     */
    private int currentSize = 0;
    /**
     * Set when a fetch starts. It is cleared only on failure, on a reply without a body, or when a
     * page brings more than 20 users. While it is set, reaching the bottom does not fetch again,
     * so a page of 20 or fewer users ends scroll loading until Go starts a new search.
     */
    private boolean isLoading;
    /**
     * The latest search. Callbacks for any other call are ignored, so a slow reply to an earlier
     * filter cannot land in the list after Go was tapped again.
     */
    private Call<JsonObject> currentCall;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.activity_cp_rv, container, false);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        init(view);
    }

    private void init(View view) {
        db = new DatabaseHelper(getContext());
        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
        pbLoading = view.findViewById(R.id.pbLoading);
        tvEmpty = view.findViewById(R.id.tvEmpty);
        Spinner spBranch = view.findViewById(R.id.spBranch);
        Spinner spYear = view.findViewById(R.id.spYear);
        view.findViewById(R.id.ibBack).setVisibility(View.GONE);
        view.findViewById(R.id.tvTitle).setVisibility(View.GONE);
        view.findViewById(R.id.rlBranch).setVisibility(View.VISIBLE);
        view.findViewById(R.id.rlYear).setVisibility(View.VISIBLE);
        view.findViewById(R.id.tvGo).setVisibility(View.VISIBLE);

        userList = new ArrayList<>();
        adapterUsers = new AdapterUsers(getContext(), userList, 6);

        ArrayList<String> branches = new ArrayList<>();
        branches.add("Branch");
        // The stored branch list is one string split on "~". "Branch" is prepended as the
        // no-filter entry, so spinner position i matches branches.get(i) directly.
        branches.addAll(Arrays.asList(db.getBranches("Branches").split("~")));
        spBranch.setAdapter(new AdapterSpinner(getContext(), null, branches));
        branch = "";
        spBranch.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Position 0 clears the filter. Any other position is replaced by the abbreviation
                // the database returns for that branch name, and that abbreviation is what gets
                // sent.
                if (i == 0)
                    branch = "";
                else
                    branch = db.getBranchAbbreviation(branches.get(i), "Branches");
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        ArrayList<String> years = new ArrayList<>();
        years.add("Year");
        years.add("1st");
        years.add("2nd");
        years.add("3rd");
        years.add("4th");
        spYear.setAdapter(new AdapterSpinner(getContext(), null, years));
        year = "";
        spYear.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                if (i == 0)
                    year = "";
                else {
                    // Map the year of study to the two-digit admission year; a new batch starts in July
                    String finalYear;
                    // Calendar.MONTH is zero-based, so this holds from January through June, and
                    // every choice then goes back one extra year. For example, "2nd" maps to the
                    // current year minus 2 before July and minus 1 from July. Any label that is
                    // not "1st", "2nd" or "3rd" falls to the default and gets the oldest year.
                    if (Calendar.getInstance().get(Calendar.MONTH) < Calendar.JULY)
                        switch (years.get(i)) {
                            case "1st":
                                finalYear = String.valueOf(Calendar.getInstance().get(Calendar.YEAR) - 1);
                                break;
                            case "2nd":
                                finalYear = String.valueOf(Calendar.getInstance().get(Calendar.YEAR) - 2);
                                break;
                            case "3rd":
                                finalYear = String.valueOf(Calendar.getInstance().get(Calendar.YEAR) - 3);
                                break;
                            default:
                                finalYear = String.valueOf(Calendar.getInstance().get(Calendar.YEAR) - 4);
                                break;
                        }
                    else
                        switch (years.get(i)) {
                            case "1st":
                                finalYear = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
                                break;
                            case "2nd":
                                finalYear = String.valueOf(Calendar.getInstance().get(Calendar.YEAR) - 1);
                                break;
                            case "3rd":
                                finalYear = String.valueOf(Calendar.getInstance().get(Calendar.YEAR) - 2);
                                break;
                            default:
                                finalYear = String.valueOf(Calendar.getInstance().get(Calendar.YEAR) - 3);
                                break;
                        }

                    // Keeps only the last two digits of the four-digit year, so a year ending in
                    // 21 is sent as "21".
                    year = finalYear.substring(2);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        view.findViewById(R.id.tvGo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Go starts a fresh search: the list is emptied and the adapter told before
                // currentSize returns to 0, so the new first page gets the full progress bar.
                userList.clear();
                adapterUsers.notifyDataSetChanged();
                currentSize = 0;
                fetchUsers();
            }
        });

        GridLayoutManager glm = new GridLayoutManager(getContext(), 3);
        glm.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // The load-more row spans the full width
                if (adapterUsers.getItemViewType(position) == 1)
                    return 3;
                return 1;
            }
        });
        recyclerView.setLayoutManager(glm);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapterUsers);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // canScrollVertically(1) is false once the last row is visible. The check runs on
                // every scroll-state change, and isLoading stops a second request while one is
                // pending.
                if (!recyclerView.canScrollVertically(1) && !isLoading)
                    fetchUsers();
            }
        });
        // The first load runs with both filters empty, before any spinner choice is made.
        fetchUsers();
    }

    private void fetchUsers() {
        isLoading = true;
        if (currentSize == 0)
            pbLoading.setVisibility(View.VISIBLE);
        tvEmpty.setVisibility(View.GONE);
        // The filters and currentSize are read when the call is built, so a spinner change made
        // afterwards only affects the next fetch.
        currentCall = Tools.getApi(getContext())
                .search(null, branch, String.valueOf(db.getCollegeId()), null, year, null, null, null, currentSize, 2);
        currentCall.enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        if (call != currentCall)
                            return;
                        JsonObject body = response.body();
                        if (body != null) {
                            // Drops the placeholder left by the previous page before appending, so
                            // the placeholder never ends up between real users.
                            if (userList.size() > 0 && userList.get(userList.size() - 1).getPrivacies() != null && userList.get(userList.size() - 1).getPrivacies().equals("1"))
                                userList.remove(userList.size() - 1);
                            // Every user object must contain all the keys read below with non-null
                            // values. Gson's get returns null for a missing key, and getAsString
                            // fails on a JSON null; either case throws out of the callback.
                            JsonArray users = body.get("users").getAsJsonArray();
                            for (int i = 0; i < users.size(); i++) {
                                JsonObject userObject = users.get(i).getAsJsonObject();
                                User user = new User();
                                user.setSqlId(userObject.get("uid").getAsString());
                                user.setFirstName(userObject.get("first_name").getAsString());
                                user.setLastName(userObject.get("last_name").getAsString());
                                user.setEmail(userObject.get("email").getAsString());
                                user.setDp(userObject.get("dp").getAsString());
                                user.setType(userObject.get("type").getAsInt());
                                user.setCollege(userObject.get("cid").getAsInt());
                                user.setCollegeName(userObject.get("college_name").getAsString());
                                user.setHeadline(userObject.get("headline").getAsString());
                                user.setFcmToken(userObject.get("fcm_token").getAsString());

                                userList.add(user);
                                currentSize += 1;
                            }
                            // Only a page of more than 20 users adds the placeholder and allows
                            // scroll loading again. For example, 21 users add it, while exactly 20
                            // leave isLoading set.
                            if (users.size() > 20) {
                                User user = new User();
                                user.setPrivacies("1");
                                userList.add(user);
                                isLoading = false;
                            }
                            adapterUsers.notifyDataSetChanged();
                        } else {
                            // A reply without a body leaves the list as it is, but the next scroll
                            // to the bottom can retry.
                            isLoading = false;
                        }
                        // Runs even when the body is null.
                        pbLoading.setVisibility(View.GONE);
                    }

                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        if (call != currentCall)
                            return;
                        isLoading = false;
                        pbLoading.setVisibility(View.GONE);
                        // Removes the placeholder. After the removal userList.size() equals its
                        // old index: with 22 entries, the placeholder at index 21 is removed and
                        // position 21 is notified.
                        if (userList.size() > 0 && userList.get(userList.size() - 1).getPrivacies() != null && userList.get(userList.size() - 1).getPrivacies().equals("1")) {
                            userList.remove(userList.size() - 1);
                            adapterUsers.notifyItemRemoved(userList.size());
                        }
                    }
                });

    }

    /**
     * Redraws the row of every loaded user whose sql id equals userSqlID. The loop runs over a
     * copy, while indexOf finds each position in the live list. Entries with a null sql id are
     * skipped.
     */
    public void refreshData(String userSqlID) {
        ArrayList<User> userList1 = new ArrayList<>(userList);
        for (User user : userList1) {
            if (user.getSqlId() != null && user.getSqlId().equals(userSqlID))
                adapterUsers.notifyItemChanged(userList.indexOf(user));
        }
    }

}
