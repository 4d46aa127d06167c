/*
 * Lets the user pick more values of one filter kind, chosen by the "type" intent extra, and
 * reports the picks back over a local broadcast. init builds the candidate list from a source that
 * depends on the type: a tilde-separated string from SharedPreference, a generated year range, a
 * fixed stage list, ActivityMain.allTagList, or a college list fetched over the network. Values
 * already held in the matching ActivityFilters static list for the current
 * ActivityFilters.searchType are left out. Typing in the search box rebuilds that list from its
 * source. Done turns selectedFilterList into a broadcast, then closes the screen.
 */
package com.ralnerio.hub;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralnerio.hub.adapters.AdapterFilter;
import com.ralnerio.hub.data.SharedPreference;
import com.ralnerio.hub.models.Gallery;
import com.ralnerio.hub.utils.Tools;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ActivityAddFilter extends AppCompatActivity{

    /**
     * Created in init over filterList. Later code changes that same list in place and calls
     * notifyDataSetChanged, so the adapter must never be given a copy.
     */
    private AdapterFilter adapterFilter;
    /**
     * Read in onCreate before init because every branch keys on it. It must be present and be one
     * of the nine labels; if it is missing, type.equals throws, and if it is any other label,
     * adapterFilter stays null.
     */
    private String type;

    /**
     * Static so it can be reached without a reference to this activity. This class only creates it
     * and reads it on Done; for every type except Institute it is sent exactly as held.
     */
    public static ArrayList<String> selectedFilterList;
    /**
     * Filled by fetchCollegeList and only appended to, never cleared. It is the source that
     * Institute searches match against.
     */
    private ArrayList<String> allCollegeNameList = new ArrayList<>();
    /**
     * Holds the same colleges as allCollegeNameList, kept with their ids so Done can map a chosen
     * name back to a cid. onResponse replaces it with a new list.
     */
    private ArrayList<Gallery> allCollegeList = new ArrayList<>();
    /**
     * The list the adapter shows. init fills it once, and each text change clears and refills it.
     */
    private ArrayList<String> filterList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        type = getIntent().getStringExtra("type");
        // Reset on each launch so picks from an earlier visit are not sent again.
        selectedFilterList = new ArrayList<>();
        init();
    }

    private void init() {

        setContentView(R.layout.activity_add_filter);
        TextView tvTitle = findViewById(R.id.tvTitle);
        EditText etFilter = findViewById(R.id.etFilter);
        RecyclerView recyclerView = findViewById(R.id.recyclerView);

        if (type.equals("Institute")) {
            tvTitle.setText("Add Institute");
            // For Institute the adapter starts over an empty list; fetchCollegeList fills it when
            // the response arrives.
            adapterFilter = new AdapterFilter(this, filterList, "showCheckbox");
            fetchCollegeList();
        } else if (type.equals("Branch")) {
            tvTitle.setText("Add Branch");
            // Splitting on "~" turns a stored "A~B" into two entries. Branches already in
            // f0BranchList are then removed.
            filterList.addAll(Arrays.asList(new SharedPreference(this).getBranches().split("~")));
            filterList.removeAll(ActivityFilters.f0BranchList);
            adapterFilter = new AdapterFilter(this, filterList, "showCheckbox");
        } else if (type.equals("Year")) {
            tvTitle.setText("Add Year");

            ArrayList<String> allYearList = new ArrayList<>();
            // With current year Y, the loop lists Y+4 down to 2001, newest first, giving Y+4-2000
            // entries.
            int year = Calendar.getInstance().get(Calendar.YEAR) + 4;
            while (year > 2000) {
                allYearList.add(String.valueOf(year));
                year--;
            }
            filterList.addAll(allYearList);
            filterList.removeAll(ActivityFilters.f0YearList);
            adapterFilter = new AdapterFilter(this, filterList, "showCheckbox");
        } else if (type.equals("Skill")) {
            tvTitle.setText("Add Skill");
            filterList.addAll(Arrays.asList(new SharedPreference(this).getSkills().split("~")));
            // searchType 0 excludes f0SkillList; any other value excludes f2SkillList.
            if (ActivityFilters.searchType == 0) {
                filterList.removeAll(ActivityFilters.f0SkillList);
            } else {
                filterList.removeAll(ActivityFilters.f2SkillList);
            }
            adapterFilter = new AdapterFilter(this, filterList, "showCheckbox");
        } else if (type.equals("Location")) {
            tvTitle.setText("Add Location");
            // "Work from Home" is placed first, and only for searchType 2. It is then dropped if
            // f2LocationList already holds it. A searchType outside -1 to 3 excludes nothing.
            if (ActivityFilters.searchType == 2) {
                filterList.add("Work from Home");
            }
            filterList.addAll(Arrays.asList(new SharedPreference(this).getLocations().split("~")));
            if (ActivityFilters.searchType == -1) {
                filterList.removeAll(ActivityFilters.fLocationList);
            } else if (ActivityFilters.searchType == 0) {
                filterList.removeAll(ActivityFilters.f0LocationList);
            } else if (ActivityFilters.searchType == 1) {
                filterList.removeAll(ActivityFilters.f1LocationList);
            } else if (ActivityFilters.searchType == 2) {
                filterList.removeAll(ActivityFilters.f2LocationList);
            } else if (ActivityFilters.searchType == 3) {
                filterList.removeAll(ActivityFilters.f3LocationList);
            }
            adapterFilter = new AdapterFilter(this, filterList, "showCheckbox");
        } else if (type.equals("Category")) {
            tvTitle.setText("Add Category");
            filterList.addAll(Arrays.asList(new SharedPreference(this).getProjectCategories().split("~")));
            // searchType 1 excludes f1CategoryList; any other value excludes f2CategoryList.
            if (ActivityFilters.searchType == 1) {
                filterList.removeAll(ActivityFilters.f1CategoryList);
            } else {
                filterList.removeAll(ActivityFilters.f2CategoryList);
            }
            adapterFilter = new AdapterFilter(this, filterList, "showCheckbox");
        } else if (type.equals("Sub Category")) {
            tvTitle.setText("Add Sub Category");
            // Each entry keeps only the text after its last underscore, so "X_Y_Z" becomes "Z".
            // With no underscore, lastIndexOf gives -1 and the whole entry is kept.
            for (String item : new SharedPreference(this).getProjectSubCategories().split("~")) {
                filterList.add(item.substring(item.lastIndexOf("_") + 1));
            }
            if (ActivityFilters.searchType == 1) {
                filterList.removeAll(ActivityFilters.f1SubCategoryList);
            } else {
                filterList.removeAll(ActivityFilters.f2SubCategoryList);
            }
            // Sorted after the exclusion, so the list shows alphabetically.
            Collections.sort(filterList);
            adapterFilter = new AdapterFilter(this, filterList, "showCheckbox");
        } else if (type.equals("Project Stage")) {
            tvTitle.setText("Add Project Stage");
            // The same five labels are repeated in the text watcher; both lists must change
            // together, or searching would show different stages from the first view.
            filterList.add("Ideation");
            filterList.add("Development 25%");
            filterList.add("Development 50%");
            filterList.add("Development 75%");
            filterList.add("Completed");
            filterList.removeAll(ActivityFilters.f1ProjectStageList);
            adapterFilter = new AdapterFilter(this, filterList, "showCheckbox");
        } else if (type.equals("Tag")) {
            tvTitle.setText("Add Tag");
            filterList.addAll(ActivityMain.allTagList);
            // List.remove drops only the first empty string, whereas the text watcher skips every
            // empty tag.
            filterList.remove("");
            filterList.removeAll(ActivityFilters.f1TagList);
            adapterFilter = new AdapterFilter(this, filterList, "showCheckbox");
        }

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // With no item animator, the frequent full refreshes while typing redraw at once instead
        // of animating.
        recyclerView.setItemAnimator(null);
        recyclerView.setAdapter(adapterFilter);

        findViewById(R.id.tvDone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = null;
                switch (type) {
                    case "Institute":
                        ArrayList<String> collegeNameList = new ArrayList<>();
                        ArrayList<String> collegeIdList = new ArrayList<>();
                        // Each chosen name is matched to the first Gallery whose getCredits equals
                        // it. The name was passed as the second constructor argument in
                        // fetchCollegeList.
                        for (String selectedCollegeName : selectedFilterList) {
                            int id = -1;
                            for (Gallery college : allCollegeList) {
                                if (college.getCredits().equals(selectedCollegeName)) {
                                    id = college.getId();
                                    break;
                                }
                            }
                            // A name with no match keeps id -1 and is dropped from both lists.
                            // That keeps collegeNameList and collegeIdList the same length and
                            // aligned by index.
                            if (id != -1) {
                                collegeNameList.add(selectedCollegeName);
                                collegeIdList.add(String.valueOf(id));
                            }
                        }
                        // LocalBroadcastManager delivers this only to receivers registered
                        // in-process for the action name. The extra keys used here are what those
                        // receivers read.
                        intent = new Intent("instituteAdded");
                        intent.putStringArrayListExtra("collegeNameList", collegeNameList);
                        intent.putStringArrayListExtra("collegeIdList", collegeIdList);
                        break;
                    case "Branch":
                        intent = new Intent("branchAdded");
                        intent.putStringArrayListExtra("branchList", selectedFilterList);
                        break;
                    case "Year":
                        intent = new Intent("yearAdded");
                        intent.putStringArrayListExtra("yearList", selectedFilterList);
                        break;
                    case "Skill":
                        intent = new Intent("skillAdded");
                        intent.putStringArrayListExtra("skillList", selectedFilterList);
                        break;
                    case "Location":
                        intent = new Intent("locationAdded");
                        intent.putStringArrayListExtra("locationList", selectedFilterList);
                        break;
                    case "Category":
                        intent = new Intent("categoryAdded");
                        intent.putStringArrayListExtra("categoryList", selectedFilterList);
                        break;
                    case "Sub Category":
                        intent = new Intent("subCategoryAdded");
                        intent.putStringArrayListExtra("subCategoryList", selectedFilterList);
                        break;
                    case "Project Stage":
                        intent = new Intent("projectStageAdded");
                        intent.putStringArrayListExtra("projectStageList", selectedFilterList);
                        break;
                    case "Tag":
                        intent = new Intent("tagAdded");
                        intent.putStringArrayListExtra("tagList", selectedFilterList);
                        break;
                }
                // intent is non-null only when type matched one of the nine cases. The broadcast
                // is sent before finish so the picks go out before the screen closes.
                LocalBroadcastManager.getInstance(ActivityAddFilter.this).sendBroadcast(intent);
                finish();
            }
        });

        findViewById(R.id.ibBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        etFilter.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each change rebuilds from the full source rather than narrowing the current
                // list, so deleting characters widens the results again. Matching is a
                // case-insensitive substring test, so empty text matches every candidate not
                // already chosen.
                filterList.clear();

                switch (type) {
                    case "Institute":
                        for (String college : allCollegeNameList) {
                            if (college.toLowerCase().contains(s.toString().toLowerCase())) {
                                // Only searchType 0 or 1 adds a college here; any other value
                                // leaves the list empty. init, by contrast, uses f1CollegeList for
                                // any value other than 0.
                                if (ActivityFilters.searchType == 0 && !ActivityFilters.f0CollegeList.contains(college)) {
                                    filterList.add(college);
                                } else if (ActivityFilters.searchType == 1 && !ActivityFilters.f1CollegeList.contains(college)) {
                                    filterList.add(college);
                                }
                            }
                        }
                        break;
                    case "Branch":
                        // The stored branches are read and split again on every keystroke.
                        ArrayList<String> allBranchList = new ArrayList<>(Arrays.asList(new SharedPreference(ActivityAddFilter.this).getBranches().split("~")));
                        for (String branch : allBranchList) {
                            if (branch.toLowerCase().contains(s.toString().toLowerCase()) && !ActivityFilters.f0BranchList.contains(branch)) {
                                filterList.add(branch);
                            }
                        }
                        break;
                    case "Year":
                        ArrayList<String> allYearList = new ArrayList<>();
                        // Produces the same year range as init, so the search covers exactly the
                        // years first shown.
                        int year = Calendar.getInstance().get(Calendar.YEAR) + 4;
                        while (year > 2000) {
                            allYearList.add(String.valueOf(year));
                            year--;
                        }
                        for (String y : allYearList) {
                            if (y.toLowerCase().contains(s.toString().toLowerCase()) && !ActivityFilters.f0YearList.contains(y)) {
                                filterList.add(y);
                            }
                        }
                        break;
                    case "Skill":
                        ArrayList<String> allSkillList = new ArrayList<>(Arrays.asList(new SharedPreference(ActivityAddFilter.this).getSkills().split("~")));
                        for (String skill : allSkillList) {
                            if (skill.toLowerCase().contains(s.toString().toLowerCase())) {
                                // Only searchType 0 or 2 adds a skill; other values show nothing
                                // while searching.
                                if (ActivityFilters.searchType == 0 && !ActivityFilters.f0SkillList.contains(skill)) {
                                    filterList.add(skill);
                                } else if (ActivityFilters.searchType == 2 && !ActivityFilters.f2SkillList.contains(skill)) {
                                    filterList.add(skill);
                                }
                            }
                        }
                        break;
                    case "Location":
                        // "Work from Home" is not in this source, so it drops out once the text
                        // changes. A searchType outside -1 to 3 adds nothing.
                        ArrayList<String> allLocationList = new ArrayList<>(Arrays.asList(new SharedPreference(ActivityAddFilter.this).getLocations().split("~")));
                        for (String location : allLocationList) {
                            if (location.toLowerCase().contains(s.toString().toLowerCase())) {
                                if (ActivityFilters.searchType == -1 && !ActivityFilters.fLocationList.contains(location)) {
                                    filterList.add(location);
                                } else if (ActivityFilters.searchType == 0 && !ActivityFilters.f0LocationList.contains(location)) {
                                    filterList.add(location);
                                } else if (ActivityFilters.searchType == 1 && !ActivityFilters.f1LocationList.contains(location)) {
                                    filterList.add(location);
                                } else if (ActivityFilters.searchType == 2 && !ActivityFilters.f2LocationList.contains(location)) {
                                    filterList.add(location);
                                } else if (ActivityFilters.searchType == 3 && !ActivityFilters.f3LocationList.contains(location)) {
                                    filterList.add(location);
                                }
                            }
                        }
                        break;
                    case "Category":
                        ArrayList<String> allCategoryList = new ArrayList<>(Arrays.asList(new SharedPreference(ActivityAddFilter.this).getProjectCategories().split("~")));
                        for (String category : allCategoryList) {
                            if (category.toLowerCase().contains(s.toString().toLowerCase())) {
                                // Only searchType 1 or 2 adds a category here, unlike init, which
                                // uses f2CategoryList for any value other than 1.
                                if (ActivityFilters.searchType == 1 && !ActivityFilters.f1CategoryList.contains(category)) {
                                    filterList.add(category);
                                } else if (ActivityFilters.searchType == 2 && !ActivityFilters.f2CategoryList.contains(category)) {
                                    filterList.add(category);
                                }
                            }
                        }
                        break;
                    case "Sub Category":
                        ArrayList<String> allSubCategoryList = new ArrayList<>();
                        for (String category : new SharedPreference(ActivityAddFilter.this).getProjectSubCategories().split("~")) {
                            allSubCategoryList.add(category.substring(category.lastIndexOf("_") + 1));
                        }
                        // Sorting before the filter loop keeps results in alphabetical order,
                        // matching init.
                        Collections.sort(allSubCategoryList);
                        for (String subCategory : allSubCategoryList) {
                            if (subCategory.toLowerCase().contains(s.toString().toLowerCase())) {
                                if (ActivityFilters.searchType == 1 && !ActivityFilters.f1SubCategoryList.contains(subCategory)) {
                                    filterList.add(subCategory);
                                } else if (ActivityFilters.searchType == 2 && !ActivityFilters.f2SubCategoryList.contains(subCategory)) {
                                    filterList.add(subCategory);
                                }
                            }
                        }
                        break;
                    case "Project Stage":
                        ArrayList<String> allProjectStageList = new ArrayList<>();
                        allProjectStageList.add("Ideation");
                        allProjectStageList.add("Development 25%");
                        allProjectStageList.add("Development 50%");
                        allProjectStageList.add("Development 75%");
                        allProjectStageList.add("Completed");
                        for (String projectStage : allProjectStageList) {
                            if (projectStage.toLowerCase().contains(s.toString().toLowerCase()) && !ActivityFilters.f1ProjectStageList.contains(projectStage)) {
                                filterList.add(projectStage);
                            }
                        }
                        break;
                    case "Tag":
                        // Copied so the loop does not iterate the shared static list directly.
                        // Empty tags are skipped in the condition below.
                        ArrayList<String> allTagList = new ArrayList<>(ActivityMain.allTagList);
                        for (String tag : allTagList) {
                            if (!tag.equals("") && tag.toLowerCase().contains(s.toString().toLowerCase()) && !ActivityFilters.f1TagList.contains(tag)) {
                                filterList.add(tag);
                            }
                        }
                        break;
                }

                // Needed because filterList was changed in place; without it the RecyclerView
                // keeps showing the old rows.
                adapterFilter.notifyDataSetChanged();
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });
    }

    /**
     * Shows a modal, non-cancelable wait dialog, then starts an asynchronous Retrofit call. On
     * Android, Retrofit runs the callbacks on the main thread, so they can touch the views and
     * adapter directly.
     */
    private void fetchCollegeList() {
        final ProgressDialog progressDialog = new ProgressDialog(this, R.style.MyAlertDialogStyle);
        progressDialog.setMessage("Please wait...");
        progressDialog.setCancelable(false);
        progressDialog.show();

        Tools.getApi(this).getColleges(15).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // body() is null for a non-successful HTTP response; that path only dismisses the
                // dialog, leaving the list empty.
                JsonObject object = response.body();
                if (object != null) {
                    allCollegeList = new ArrayList<>();
                    // Expects a "colleges" array whose objects each carry an integer "cid" and a
                    // string "name". A missing field makes the get call return null and the
                    // chained conversion throw.
                    JsonArray collegeArray = object.get("colleges").getAsJsonArray();
                    for (int j = 0; j < collegeArray.size(); j++) {
                        JsonObject collegeObject = collegeArray.get(j).getAsJsonObject();
                        allCollegeNameList.add(collegeObject.get("name").getAsString());
                        allCollegeList.add(new Gallery(collegeObject.get("cid").getAsInt(), collegeObject.get("name").getAsString(), null, null));
                    }
                    // The candidates are shown only while the dialog is still up. The dialog
                    // cannot be cancelled, so this is normally the case when the response arrives.
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                        filterList.addAll(allCollegeNameList);
                        // Same exclusion rule as init's other branches: searchType 0 drops
                        // f0CollegeList, and any other value drops f1CollegeList.
                        if (ActivityFilters.searchType == 0) {
                            filterList.removeAll(ActivityFilters.f0CollegeList);
                        } else {
                            filterList.removeAll(ActivityFilters.f1CollegeList);
                        }
                        adapterFilter.notifyDataSetChanged();
                    }
                } else if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // On failure nothing is retried, and filterList stays empty until the screen is
                // opened again.
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        });
    }
}
