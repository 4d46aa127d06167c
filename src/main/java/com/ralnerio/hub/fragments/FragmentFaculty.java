/*
 * Lists the college's faculty, filtered by the branch chosen in a spinner, from a local table that
 * is refreshed from the server when a version number changes. Picking a branch calls checkVersion
 * when online. It compares the "Faculty" entry of FragmentCollegePage.hmVersions with the stored
 * version and either calls fetchFaculty or reads the cache through getFaculty. fetchFaculty
 * rewrites the table row by row, reloads the list and saves the version. getFaculty and search
 * both refill facultyList in place, because the adapter holds that same list. spSelectedBranch is
 * set by the spinner before any load reads it.
 */
package com.ralnerio.hub.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralnerio.hub.FragmentCollegePage;
import com.ralnerio.hub.R;
import com.ralnerio.hub.adapters.AdapterFaculty;
import com.ralnerio.hub.adapters.AdapterSpinner;
import com.ralnerio.hub.data.DatabaseHelper;
import com.ralnerio.hub.data.SharedPreference;
import com.ralnerio.hub.models.Faculty;
import com.ralnerio.hub.utils.Tools;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FragmentFaculty extends Fragment {

    private RecyclerView recyclerView;
    private AdapterFaculty adapterFaculty;
    /**
     * Replaced in init before the adapter is built; after that it must only be cleared and
     * refilled, never reassigned, or the adapter would show a stale list.
     */
    private ArrayList<Faculty> facultyList = new ArrayList<>();
    private ProgressBar pbLoading;
    private SharedPreference sharedPreference;
    private DatabaseHelper db;
    private TextView tvEmpty;
    /**
     * spSelectedBranch holds the spinner's display name; "All" means no filter, and any other name
     * is turned into an abbreviation for queries.
     */
    private String mySqlId, spSelectedBranch;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NotNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_cp_rv, container, false);
    }

    @Override
    public void onViewCreated(@NotNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        init(view);
    }

    private void init(View view) {
        db = new DatabaseHelper(getContext());
        sharedPreference = new SharedPreference(getContext());
        mySqlId = db.getProfile().getSqlId();

        final Spinner spinner = view.findViewById(R.id.spFacultyBranch);
        recyclerView = view.findViewById(R.id.recyclerView);
        pbLoading = view.findViewById(R.id.pbLoading);
        tvEmpty = view.findViewById(R.id.tvEmpty);

        // Setting visibilities
        view.findViewById(R.id.rlFacultyBranch).setVisibility(View.VISIBLE);
        view.findViewById(R.id.ibBack).setVisibility(View.GONE);
        view.findViewById(R.id.tvTitle).setVisibility(View.GONE);

        facultyList = new ArrayList<>();
        // Profiles of type 2 pass true to the adapter and all others pass false.
        if (db.getProfile().getType() == 2)
            adapterFaculty = new AdapterFaculty(getContext(), facultyList, true);
        else
            adapterFaculty = new AdapterFaculty(getContext(), facultyList, false);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapterFaculty);

        final ArrayList<String> list = new ArrayList<>();
        list.add("All");
        // Branch names are stored as one "~"-separated string; "All" is put at position 0 so
        // spinner indexes match this list.
        list.addAll(Arrays.asList(db.getBranches("Faculty Branches").split("~")));
        spinner.setAdapter(new AdapterSpinner(getContext(), null, list));
        spinner.setSelection(0);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                spSelectedBranch = list.get(i);
                if (Tools.isOnline(getContext()))
                    checkVersion();
                else {
                    // Offline, the cached table is shown along with a toast.
                    getFaculty();
                    Toast.makeText(getContext(), "No internet connection", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    private void checkVersion() {
        int currentVersion;
        // If the college page has no version map, the cached data is used. If the map lacks a
        // "Faculty" key, the data is fetched with version 0.
        if (FragmentCollegePage.hmVersions != null) {
            if (FragmentCollegePage.hmVersions.containsKey("Faculty")) {
                currentVersion = FragmentCollegePage.hmVersions.get("Faculty");
                // Example: server version 3 and stored version 2 leads to a fetch and then saves
                // 3; equal versions read the cache.
                if (currentVersion != sharedPreference.getFacultyVersion()) {
                    // Version is different than what is stored so fetch new version details
                    fetchFaculty(currentVersion);
                } else { // Version is same than what is stored
                    getFaculty();
                }
            } else { // No Faculty version known
                fetchFaculty(0);
            }
        } else
            getFaculty();
    }

    private void fetchFaculty(final int currentVersion) {
        // Connectivity is checked again here because the request needs the network.
        if (!Tools.isOnline(getContext())) {
            Toast.makeText(getContext(), "No internet connection", Toast.LENGTH_SHORT).show();
            return;
        }

        pbLoading.setVisibility(View.VISIBLE);
        Call<JsonObject> call = Tools.getApi(getContext()).getFaculty(db.getProfile().getCollege(), 1, 3);
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(@NotNull Call<JsonObject> call, @NotNull Response<JsonObject> response) {
                JsonObject body = response.body();
                if (body != null) {
                    JsonArray jsonDetails = body.get("faculties").getAsJsonArray();
                    // The table is passed to deleteTable and then created if missing, and each row
                    // from the response is then written through update-or-insert.
                    db.deleteTable("faculty");
                    db.getWritableDatabase().execSQL("CREATE TABLE IF NOT EXISTS faculty(" +
                            "faculty_id INTEGER," +
                            "faculty_sql_id CHARACTER(36)," +
                            "faculty_name TEXT," +
                            "faculty_branch TEXT," +
                            "faculty_designation TEXT," +
                            "faculty_email TEXT," +
                            "faculty_contact TEXT," +
                            "faculty_link TEXT)");

                    for (int i = 0; i < jsonDetails.size(); i++) {
                        JsonObject temp = jsonDetails.get(i).getAsJsonObject();
                        Faculty f = new Faculty();
                        f.setId(temp.get("id").getAsInt());
                        f.setSqlId(temp.get("sql_id").getAsString());
                        f.setBranch(temp.get("branch").getAsString());
                        f.setName(temp.get("name").getAsString());
                        f.setDesignation(temp.get("designation").getAsString());
                        f.setEmail(temp.get("email").getAsString());
                        f.setContact(temp.get("contact").getAsString());
                        f.setLink(temp.get("link").getAsString());

                        // An update count of 0 is taken to mean the row is absent, so it is
                        // inserted instead.
                        if (db.updateFaculty(f) == 0) // If update query fails that means the row does not exist in the db
                            db.insertFaculty(f);
                    }

                    // Faculty stored, now load them from the database
                    getFaculty();
                    // Version 0 is never saved, so the next check fetches again once a real
                    // version is known.
                    if (currentVersion != 0)
                        sharedPreference.setFacultyVersion(currentVersion);
                } else {
                    if (getContext() != null)
                        Toast.makeText(getContext(), "Something went wrong", Toast.LENGTH_SHORT).show();
                }
                pbLoading.setVisibility(View.GONE);
            }

            @Override
            public void onFailure(@NotNull Call<JsonObject> call, @NotNull Throwable t) {
                pbLoading.setVisibility(View.GONE);
                // A failure message containing "end of input", as from parsing an empty body, is
                // shown as "not available" rather than as an error.
                if (t.getMessage() != null && t.getMessage().toLowerCase().contains("end of input")) {
                    tvEmpty.setVisibility(View.VISIBLE);
                    tvEmpty.setText("Faculty details are not available. These will be uploaded soon.");
                } else {
                    if (getContext() != null)
                        Toast.makeText(getContext(), "Something went wrong", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    public void getFaculty() {
        // Guards calls made before init has built the adapter.
        if (adapterFaculty == null)
            return;
        facultyList.clear();
        adapterFaculty.notifyDataSetChanged();

        // The rows load 100 ms later through a Handler on the calling thread's looper; until then
        // the list shows empty.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                List<Faculty> list = new ArrayList<>();
                // spSelectedBranch must be set before this runs; in this fragment the spinner sets
                // it before any call that reaches here.
                if (spSelectedBranch.equals("All"))
                    list.addAll(db.getAllFaculty());
                else
                    list.addAll(db.getBranchFaculty(db.getBranchAbbreviation(spSelectedBranch, "Faculty Branches")));

                facultyList.addAll(list);
                adapterFaculty.notifyDataSetChanged();
                if (facultyList.isEmpty()) {
                    tvEmpty.setVisibility(View.VISIBLE);
                    tvEmpty.setText("Faculty details are not available. These will be uploaded soon.");
                } else
                    tvEmpty.setVisibility(View.GONE);
            }
        }, 100);
    }

    /**
     * Filters by query within the selected branch. Any exception, such as from a call made before
     * init, is caught and ignored, so the list may be left cleared or unchanged.
     */
    public void search(String query) {
        try {
            facultyList.clear();
            adapterFaculty.notifyDataSetChanged();

            if (spSelectedBranch.equals("All"))
                facultyList.addAll(db.searchFaculty(query, "All"));
            else
                facultyList.addAll(db.searchFaculty(query, db.getBranchAbbreviation(spSelectedBranch, "Faculty Branches")));
            adapterFaculty.notifyDataSetChanged();
            checkEmpty();
        } catch (Exception e) {
        }
    }

    /**
     * The "No results found" message is used only for search; an empty branch listing uses the
     * "not available" text in getFaculty.
     */
    private void checkEmpty() {
        if (facultyList.isEmpty()) {
            tvEmpty.setVisibility(View.VISIBLE);
            tvEmpty.setText("No results found");
        } else
            tvEmpty.setVisibility(View.GONE);
    }
}
