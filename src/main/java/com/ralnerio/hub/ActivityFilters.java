/*
 * Lets the user edit one set of search filters on working copies and then commit them. onCreate
 * clears the static working lists and refills them from the filters held by ActivityMain, or for
 * the mode-2 values from ActivityOpportunities when opened from there. init then binds each list
 * to an AdapterFilter and shapes the screen according to searchType. Additions arrive through
 * local broadcasts handled by the receiver built in initBroadcastReceiver, and removals arrive
 * through removeFilter; both edit the same static lists the adapters display. Done copies the
 * current mode's working set back to its source and requests a refresh before finishing, while the
 * back button finishes without writing anything.
 */
package com.ralnerio.hub;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralnerio.hub.adapters.AdapterFilter;
import com.ralnerio.hub.adapters.AdapterSpinner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * All working filter state is held in static fields, so the adapters, the broadcast receiver and
 * removeFilter all read and write the same lists. Because static values outlive any one instance,
 * every new instance clears them in onCreate before refilling them.
 */
public class ActivityFilters extends AppCompatActivity {

    /**
     * One adapter per section. Which list each adapter displays is chosen in init from searchType,
     * so the same field can show branches, categories or sub categories depending on the mode.
     */
    private AdapterFilter adapterInstitutes, adapterBranches, adapterYear, adapterSkill, adapterLocation, adapterTag;
    /**
     * Mode read from the "searchType" extra: -1 shows only locations, 0, 1 and 2 each have their
     * own filter set, and any other value falls to the f3 location set. Every listener, the
     * receiver and removeFilter branch on it, so it must be set before init runs.
     */
    static int searchType;
    /**
     * Location list for mode -1. On Done in that mode, this list and the four per-mode location
     * lists are each copied to their ActivityMain counterparts.
     */
    static ArrayList<String> fLocationList = new ArrayList<>();
    /**
     * fromOpportunities decides where the mode-2 values are loaded from and which refresh runs on
     * Done. Each is*Visible flag records whether a collapsible section is open; all start false,
     * so the first tap on a header takes the expand branch.
     */
    private boolean fromOpportunities, isInstituteVisible = false, isBranchVisible = false, isYearVisible = false,
            isSkillVisible = false, isLocationVisible = false, isTagVisible = false, isStipendVisible = false;
    /**
     * Built in initBroadcastReceiver and registered in onResume. It is kept in a field so the same
     * instance can be unregistered in onResume and onDestroy.
     */
    private BroadcastReceiver broadcastReceiver;

    /**
     * Mode-0 working set. f0CollegeList and f0CollegeIdList are parallel: the name at index i
     * belongs to the id at index i, and every add, remove and clear in this class touches both
     * together.
     */
    static boolean f0MyConnection = false;
    static ArrayList<String> f0CollegeList = new ArrayList<>(), f0CollegeIdList = new ArrayList<>(),
            f0BranchList = new ArrayList<>(), f0YearList = new ArrayList<>(), f0SkillList = new ArrayList<>(),
            f0LocationList = new ArrayList<>();
    /**
     * Mode-1 working set, with the same index pairing between college names and ids. f1TagList is
     * also the list the tag adapter shows in every mode.
     */
    static boolean f1MyConnection = false;
    static ArrayList<String> f1CollegeList = new ArrayList<>(), f1CollegeIdList = new ArrayList<>(),
            f1CategoryList = new ArrayList<>(),
            f1SubCategoryList = new ArrayList<>(), f1ProjectStageList = new ArrayList<>(),
            f1LocationList = new ArrayList<>(), f1TagList = new ArrayList<>();
    /**
     * Mode-2 working set. f2CurrentlyActive starts as true, and both stipend bounds start as
     * "Select", the first spinner entry and the value Clear restores.
     */
    static boolean f2CurrentlyActive = true;
    static String fromStipend = "Select", toStipend = "Select";
    static ArrayList<String> f2CategoryList = new ArrayList<>(), f2SubCategoryList = new ArrayList<>(),
            f2SkillList = new ArrayList<>(), f2LocationList = new ArrayList<>();
    /**
     * Location list for mode 3 and for any searchType value not handled elsewhere.
     */
    static ArrayList<String> f3LocationList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Falls back to -1 when the extra is missing, which selects the location-only layout.
        searchType = getIntent().getIntExtra("searchType", -1);
        fromOpportunities = getIntent().getBooleanExtra("fromOpportunities", false);
        // The lists are static and still hold the previous visit's values. Without this reset, the
        // addAll calls below would append a second copy of every entry.
        fLocationList.clear();
        f0MyConnection = false;
        f0CollegeList.clear();
        f0CollegeIdList.clear();
        f0BranchList.clear();
        f0YearList.clear();
        f0SkillList.clear();
        f0LocationList.clear();
        f1MyConnection = false;
        f1CollegeList.clear();
        f1CollegeIdList.clear();
        f1CategoryList.clear();
        f1SubCategoryList.clear();
        f1ProjectStageList.clear();
        f1LocationList.clear();
        f1TagList.clear();
        f2CurrentlyActive = true;
        f2CategoryList.clear();
        f2SubCategoryList.clear();
        f2SkillList.clear();
        f2LocationList.clear();
        fromStipend = "Select";
        toStipend = "Select";
        f3LocationList.clear();

        // Entries are copied into this class's own list objects rather than sharing ActivityMain's
        // lists. Edits made here therefore do not reach ActivityMain until Done copies them back.
        fLocationList.addAll(ActivityMain.fLocationList);
        f0MyConnection = ActivityMain.f0MyConnection;
        f0CollegeList.addAll(ActivityMain.f0CollegeList);
        f0CollegeIdList.addAll(ActivityMain.f0CollegeIdList);
        f0BranchList.addAll(ActivityMain.f0BranchList);
        f0YearList.addAll(ActivityMain.f0YearList);
        f0SkillList.addAll(ActivityMain.f0SkillList);
        f0LocationList.addAll(ActivityMain.f0LocationList);
        f1MyConnection = ActivityMain.f1MyConnection;
        f1CollegeList.addAll(ActivityMain.f1CollegeList);
        f1CollegeIdList.addAll(ActivityMain.f1CollegeIdList);
        f1CategoryList.addAll(ActivityMain.f1CategoryList);
        f1SubCategoryList.addAll(ActivityMain.f1SubCategoryList);
        f1ProjectStageList.addAll(ActivityMain.f1ProjectStageList);
        f1LocationList.addAll(ActivityMain.f1LocationList);
        f1TagList.addAll(ActivityMain.f1TagList);
        // ActivityOpportunities supplies only the active flag, stipend bounds and locations. In
        // that case the mode-2 category, sub category and skill lists stay empty after the reset
        // above.
        if (fromOpportunities) {
            f2CurrentlyActive = ActivityOpportunities.isCurrentlyActive;
            fromStipend = ActivityOpportunities.fromStipend;
            toStipend = ActivityOpportunities.toStipend;
            f2LocationList.addAll(ActivityOpportunities.locationList);
        } else {
            f2CurrentlyActive = ActivityMain.f2CurrentlyActive;
            fromStipend = ActivityMain.fromStipend;
            toStipend = ActivityMain.toStipend;
            f2CategoryList.addAll(ActivityMain.f2CategoryList);
            f2SubCategoryList.addAll(ActivityMain.f2SubCategoryList);
            f2SkillList.addAll(ActivityMain.f2SkillList);
            f2LocationList.addAll(ActivityMain.f2LocationList);
        }
        f3LocationList.addAll(ActivityMain.f3LocationList);
        // The receiver is only built here; it is registered in onResume, which runs after
        // onCreate. No broadcast can therefore reach it before init has created the adapters it
        // notifies.
        init();
        initBroadcastReceiver();
    }

    private void init() {
        // setContentView has to come before the findViewById calls below, which can only find
        // views once the layout is set.
        setContentView(R.layout.activity_filters);

        final ImageView ivInstitute = findViewById(R.id.ivInstitute), ivBranch = findViewById(R.id.ivBranch),
                ivYear = findViewById(R.id.ivYear), ivSkill = findViewById(R.id.ivSkill),
                ivLocation = findViewById(R.id.ivLocation), ivTags = findViewById(R.id.ivTags),
                ivStipend = findViewById(R.id.ivStipend);

        final RecyclerView rvInstitutes = findViewById(R.id.rvInstitutes), rvBranches = findViewById(R.id.rvBranches),
                rvYear = findViewById(R.id.rvYear), rvSkills = findViewById(R.id.rvSkills),
                rvLocations = findViewById(R.id.rvLocations), rvTags = findViewById(R.id.rvTags);

        final TextView tvAddInstitute = findViewById(R.id.tvAddInstitute), tvAddBranch = findViewById(R.id.tvAddBranch),
                tvAddYear = findViewById(R.id.tvAddYear), tvAddSkill = findViewById(R.id.tvAddSkill),
                tvAddLocation = findViewById(R.id.tvAddLocation), tvAddTag = findViewById(R.id.tvAddTag);

        final Spinner spFrom = findViewById(R.id.spFrom), spTo = findViewById(R.id.spTo);

        // Institutes come from f0CollegeList in mode 0 and from f1CollegeList in every other mode.
        // The institute section itself stays visible only in modes 0 and 1.
        if (searchType == 0)
            adapterInstitutes = new AdapterFilter(this, f0CollegeList, "Institute");
        else
            adapterInstitutes = new AdapterFilter(this, f1CollegeList, "Institute");

        rvInstitutes.setLayoutManager(new LinearLayoutManager(this));
        rvInstitutes.setItemAnimator(null);
        rvInstitutes.setAdapter(adapterInstitutes);

        // Second section: branches in mode 0 and categories otherwise. The label given to the
        // adapter ("Branch" or "Category") matches a case in removeFilter, which picks the list
        // from that label together with searchType.
        if (searchType == 0)
            adapterBranches = new AdapterFilter(this, f0BranchList, "Branch");
        else if (searchType == 1)
            adapterBranches = new AdapterFilter(this, f1CategoryList, "Category");
        else
            adapterBranches = new AdapterFilter(this, f2CategoryList, "Category");

        rvBranches.setLayoutManager(new LinearLayoutManager(this));
        rvBranches.setItemAnimator(null);
        rvBranches.setAdapter(adapterBranches);

        // Third section: years in mode 0, mode-1 sub categories in mode 1, and f2SubCategoryList
        // in every other mode.
        if (searchType == 0)
            adapterYear = new AdapterFilter(this, f0YearList, "Year");
        else if (searchType == 1)
            adapterYear = new AdapterFilter(this, f1SubCategoryList, "Sub Category");
        else
            adapterYear = new AdapterFilter(this, f2SubCategoryList, "Sub Category");
        rvYear.setLayoutManager(new LinearLayoutManager(this));
        rvYear.setItemAnimator(null);
        rvYear.setAdapter(adapterYear);

        // Fourth section: skills in mode 0, project stages in mode 1, and f2SkillList in all other
        // modes. This matches the "Skill" case of removeFilter, which uses f0SkillList only in
        // mode 0.
        if (searchType == 0)
            adapterSkill = new AdapterFilter(this, f0SkillList, "Skill");
        else if (searchType == 1)
            adapterSkill = new AdapterFilter(this, f1ProjectStageList, "Project Stage");
        else
            adapterSkill = new AdapterFilter(this, f2SkillList, "Skill");
        rvSkills.setLayoutManager(new LinearLayoutManager(this));
        rvSkills.setItemAnimator(null);
        rvSkills.setAdapter(adapterSkill);

        // Location is the one section with a list for every mode. For example, searchType 3, or
        // any value not listed here, falls through to f3LocationList.
        if (searchType == -1)
            adapterLocation = new AdapterFilter(this, fLocationList, "Location");
        else if (searchType == 0)
            adapterLocation = new AdapterFilter(this, f0LocationList, "Location");
        else if (searchType == 1)
            adapterLocation = new AdapterFilter(this, f1LocationList, "Location");
        else if (searchType == 2)
            adapterLocation = new AdapterFilter(this, f2LocationList, "Location");
        else
            adapterLocation = new AdapterFilter(this, f3LocationList, "Location");
        rvLocations.setLayoutManager(new LinearLayoutManager(this));
        rvLocations.setItemAnimator(null);
        rvLocations.setAdapter(adapterLocation);

        // The tag adapter is bound in every mode, although the tags section is visible only in
        // mode 1. Clear and the receiver still call notifyDataSetChanged on it.
        adapterTag = new AdapterFilter(this, f1TagList, "Tag");
        rvTags.setLayoutManager(new LinearLayoutManager(this));
        rvTags.setItemAnimator(null);
        rvTags.setAdapter(adapterTag);

        // Stipend choices are stored as their label strings, not their indexes. Index 0, "Select",
        // is the reset value that Clear restores with setSelection(0).
        final String[] sorting = {"Select", "Rs. 1000", "Rs. 5000", "Rs. 10000", "Rs. 20000", "Rs. 50000", "Rs. 100000"};
        spFrom.setAdapter(new AdapterSpinner(this, sorting, null));
        spTo.setAdapter(new AdapterSpinner(this, sorting, null));
        spFrom.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Stores the chosen label; for example, position 2 sets fromStipend to "Rs. 5000".
                fromStipend = sorting[i];
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        spTo.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Same mapping for the upper bound; for example, position 6 gives "Rs. 100000".
                toStipend = sorting[i];
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // Mode -1, like every unlisted mode in the final branch, keeps only the location section.
        // Mode 0 hides only tags. Mode 1 relabels the second to fourth sections as Category, Sub
        // Category and Project Stage. Mode 2 reuses the connections switch as "Currently Active"
        // and shows the stipend section.
        if (searchType == -1) {
            findViewById(R.id.tvConnections).setVisibility(View.GONE);
            findViewById(R.id.swConnections).setVisibility(View.GONE);
            findViewById(R.id.clInstitute).setVisibility(View.GONE);
            findViewById(R.id.clBranch).setVisibility(View.GONE);
            findViewById(R.id.clYear).setVisibility(View.GONE);
            findViewById(R.id.clSkills).setVisibility(View.GONE);
            findViewById(R.id.clTags).setVisibility(View.GONE);
        } else if (searchType == 0) {
            findViewById(R.id.clTags).setVisibility(View.GONE);
        } else if (searchType == 1) {
            tvAddBranch.setText("+ Add More Categories");
            ((TextView) findViewById(R.id.tvBranch)).setText("Category");
            tvAddYear.setText("+ Add More Sub Categories");
            ((TextView) findViewById(R.id.tvYear)).setText("Sub Category");
            tvAddSkill.setText("+ Add More Stages");
            ((TextView) findViewById(R.id.tvSkill)).setText("Project Stage");
        } else if (searchType == 2) {
            ((TextView) findViewById(R.id.tvConnections)).setText("Currently Active");
            findViewById(R.id.clInstitute).setVisibility(View.GONE);
            // The stipend section is shown only in mode 2, which is also the only mode whose Done
            // writes fromStipend and toStipend back.
            findViewById(R.id.clStipend).setVisibility(View.VISIBLE);
            findViewById(R.id.clBranch).setVisibility(View.GONE);
            findViewById(R.id.clYear).setVisibility(View.GONE);
            findViewById(R.id.clSkills).setVisibility(View.GONE);
            findViewById(R.id.clTags).setVisibility(View.GONE);
            tvAddBranch.setText("+ Add More Categories");
            ((TextView) findViewById(R.id.tvBranch)).setText("Category");
            tvAddYear.setText("+ Add More Sub Categories");
            ((TextView) findViewById(R.id.tvYear)).setText("Sub Category");
            findViewById(R.id.clTags).setVisibility(View.GONE);
        } else {
            findViewById(R.id.tvConnections).setVisibility(View.GONE);
            findViewById(R.id.swConnections).setVisibility(View.GONE);
            findViewById(R.id.clInstitute).setVisibility(View.GONE);
            findViewById(R.id.clBranch).setVisibility(View.GONE);
            findViewById(R.id.clYear).setVisibility(View.GONE);
            findViewById(R.id.clSkills).setVisibility(View.GONE);
            findViewById(R.id.clTags).setVisibility(View.GONE);
        }

        // Finishing here copies nothing to ActivityMain or ActivityOpportunities, so the edits are
        // dropped. The static working lists keep them only until the next onCreate resets them.
        findViewById(R.id.ibBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // The switch is set from saved state before its change listener is attached below. This
        // initial setChecked therefore does not run the listener.
        if (searchType == 0) {
            if (f0MyConnection)
                ((Switch) findViewById(R.id.swConnections)).setChecked(true);
            else
                ((Switch) findViewById(R.id.swConnections)).setChecked(false);
        } else if (searchType == 1) {
            if (f1MyConnection)
                ((Switch) findViewById(R.id.swConnections)).setChecked(true);
            else
                ((Switch) findViewById(R.id.swConnections)).setChecked(false);
        } else if (searchType == 2) {
            if (f2CurrentlyActive)
                ((Switch) findViewById(R.id.swConnections)).setChecked(true);
            else
                ((Switch) findViewById(R.id.swConnections)).setChecked(false);

            // Maps each saved label back to its spinner position; for example, a saved fromStipend
            // of "Rs. 10000" gives indexOf 3.
            List<String> list = Arrays.asList(sorting);
            spFrom.setSelection(list.indexOf(fromStipend));
            spTo.setSelection(list.indexOf(toStipend));
        }

        ((Switch) findViewById(R.id.swConnections)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isOn) {
                // Only modes 0, 1 and 2 store the switch state. In other modes the switch is
                // hidden, and changes, including Clear's setChecked(true) in mode 3, are ignored.
                if (searchType == 0)
                    f0MyConnection = isOn;
                else if (searchType == 1)
                    f1MyConnection = isOn;
                else if (searchType == 2)
                    f2CurrentlyActive = isOn;
            }
        });

        findViewById(R.id.tvDone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each branch clears its targets before addAll, so the copy replaces the source
                // lists instead of appending to them. Mode -1 writes all five location lists
                // because the location broadcast and removeFilter edit all five in that mode.
                if (searchType == -1) {
                    ActivityMain.fLocationList.clear();
                    ActivityMain.fLocationList.addAll(fLocationList);
                    ActivityMain.f0LocationList.clear();
                    ActivityMain.f0LocationList.addAll(f0LocationList);
                    ActivityMain.f1LocationList.clear();
                    ActivityMain.f1LocationList.addAll(f1LocationList);
                    ActivityMain.f2LocationList.clear();
                    ActivityMain.f2LocationList.addAll(f2LocationList);
                    ActivityMain.f3LocationList.clear();
                    ActivityMain.f3LocationList.addAll(f3LocationList);
                } else if (searchType == 0) {
                    ActivityMain.f0CollegeList.clear();
                    ActivityMain.f0CollegeIdList.clear();
                    ActivityMain.f0BranchList.clear();
                    ActivityMain.f0YearList.clear();
                    ActivityMain.f0SkillList.clear();
                    ActivityMain.f0LocationList.clear();
                    ActivityMain.f0MyConnection = f0MyConnection;
                    ActivityMain.f0CollegeList.addAll(f0CollegeList);
                    ActivityMain.f0CollegeIdList.addAll(f0CollegeIdList);
                    ActivityMain.f0BranchList.addAll(f0BranchList);
                    ActivityMain.f0YearList.addAll(f0YearList);
                    ActivityMain.f0SkillList.addAll(f0SkillList);
                    ActivityMain.f0LocationList.addAll(f0LocationList);
                } else if (searchType == 1) {
                    ActivityMain.f1CollegeList.clear();
                    ActivityMain.f1CollegeIdList.clear();
                    ActivityMain.f1CategoryList.clear();
                    ActivityMain.f1SubCategoryList.clear();
                    ActivityMain.f1ProjectStageList.clear();
                    ActivityMain.f1LocationList.clear();
                    ActivityMain.f1TagList.clear();
                    ActivityMain.f1MyConnection = f1MyConnection;
                    ActivityMain.f1CollegeList.addAll(f1CollegeList);
                    ActivityMain.f1CollegeIdList.addAll(f1CollegeIdList);
                    ActivityMain.f1CategoryList.addAll(f1CategoryList);
                    ActivityMain.f1SubCategoryList.addAll(f1SubCategoryList);
                    ActivityMain.f1ProjectStageList.addAll(f1ProjectStageList);
                    ActivityMain.f1LocationList.addAll(f1LocationList);
                    ActivityMain.f1TagList.addAll(f1TagList);
                } else if (searchType == 2) {
                    // Only the location list, active flag and stipend bounds go back to
                    // ActivityOpportunities; the mode-2 category, sub category and skill lists
                    // have no target there.
                    if (fromOpportunities) {
                        ActivityOpportunities.locationList.clear();
                        ActivityOpportunities.isCurrentlyActive = f2CurrentlyActive;
                        ActivityOpportunities.fromStipend = fromStipend;
                        ActivityOpportunities.toStipend = toStipend;
                        ActivityOpportunities.locationList.addAll(f2LocationList);
                    } else {
                        ActivityMain.f2CategoryList.clear();
                        ActivityMain.f2SubCategoryList.clear();
                        ActivityMain.f2SkillList.clear();
                        ActivityMain.f2LocationList.clear();
                        ActivityMain.f2CurrentlyActive = f2CurrentlyActive;
                        ActivityMain.fromStipend = fromStipend;
                        ActivityMain.toStipend = toStipend;
                        ActivityMain.f2CategoryList.addAll(f2CategoryList);
                        ActivityMain.f2SubCategoryList.addAll(f2SubCategoryList);
                        ActivityMain.f2SkillList.addAll(f2SkillList);
                        ActivityMain.f2LocationList.addAll(f2LocationList);
                    }
                } else {
                    ActivityMain.f3LocationList.clear();
                    ActivityMain.f3LocationList.addAll(f3LocationList);
                }
                // Refresh path: a local "refreshJobs" broadcast when opened from
                // ActivityOpportunities, otherwise the static FragmentSearch.callbackSearch clears
                // its list and searches again. That callback must be non-null whenever Done is
                // pressed outside the opportunities path.
                if (fromOpportunities)
                    LocalBroadcastManager.getInstance(getApplicationContext())
                            .sendBroadcast(new Intent("refreshJobs"));
                else {
                    FragmentSearch.callbackSearch.clearList();
                    FragmentSearch.callbackSearch.search();
                }
                // finish runs only after the refresh has been requested.
                finish();
            }
        });

        findViewById(R.id.tvClear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clear resets only the current mode's working copies to the same defaults
                // onCreate starts from. Nothing reaches ActivityMain or ActivityOpportunities
                // until Done. In mode 2 the active flag returns to true and the switch to checked,
                // so the two agree.
                if (searchType == -1) {
                    fLocationList.clear();
                } else if (searchType == 0) {
                    f0MyConnection = false;
                    f0CollegeList.clear();
                    f0CollegeIdList.clear();
                    f0BranchList.clear();
                    f0YearList.clear();
                    f0SkillList.clear();
                    f0LocationList.clear();
                    ((Switch) findViewById(R.id.swConnections)).setChecked(false);
                } else if (searchType == 1) {
                    f1MyConnection = false;
                    f1CollegeList.clear();
                    f1CollegeIdList.clear();
                    f1CategoryList.clear();
                    f1SubCategoryList.clear();
                    f1ProjectStageList.clear();
                    f1LocationList.clear();
                    f1TagList.clear();
                    ((Switch) findViewById(R.id.swConnections)).setChecked(false);
                } else if (searchType == 2) {
                    f2CurrentlyActive = true;
                    fromStipend = "Select";
                    toStipend = "Select";
                    f2CategoryList.clear();
                    f2SubCategoryList.clear();
                    f2SkillList.clear();
                    f2LocationList.clear();
                    ((Switch) findViewById(R.id.swConnections)).setChecked(true);
                } else if (searchType == 3) {
                    f3LocationList.clear();
                    ((Switch) findViewById(R.id.swConnections)).setChecked(true);
                }

                // Every adapter is refreshed, since any of them may be bound to a list that was
                // just cleared.
                adapterInstitutes.notifyDataSetChanged();
                adapterBranches.notifyDataSetChanged();
                adapterYear.notifyDataSetChanged();
                adapterSkill.notifyDataSetChanged();
                adapterLocation.notifyDataSetChanged();
                adapterTag.notifyDataSetChanged();
                // Moving the spinners back to index 0 also writes "Select" into fromStipend and
                // toStipend through their listeners whenever the selection changes.
                spFrom.setSelection(0);
                spTo.setSelection(0);
                Toast.makeText(ActivityFilters.this, "Filters cleared", Toast.LENGTH_SHORT).show();
            }
        });

        findViewById(R.id.clInstitute).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each header toggles its section: the arrow is rotated to 90 when open and 270
                // when closed, and the list and its add link are shown or hidden together.
                // Flipping the flag makes the next tap do the opposite.
                if (isInstituteVisible) {
                    isInstituteVisible = false;
                    ivInstitute.setRotation(270);
                    rvInstitutes.setVisibility(View.GONE);
                    tvAddInstitute.setVisibility(View.GONE);
                } else {
                    isInstituteVisible = true;
                    ivInstitute.setRotation(90);
                    rvInstitutes.setVisibility(View.VISIBLE);
                    tvAddInstitute.setVisibility(View.VISIBLE);
                }
            }
        });

        findViewById(R.id.clStipend).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same toggle for the stipend section, which shows or hides the two spinner rows
                // and the "to" label instead of a list.
                if (isStipendVisible) {
                    isStipendVisible = false;
                    ivStipend.setRotation(270);
                    findViewById(R.id.rlFrom).setVisibility(View.GONE);
                    findViewById(R.id.tvTo).setVisibility(View.GONE);
                    findViewById(R.id.rlTo).setVisibility(View.GONE);
                } else {
                    isStipendVisible = true;
                    ivStipend.setRotation(90);
                    findViewById(R.id.rlFrom).setVisibility(View.VISIBLE);
                    findViewById(R.id.tvTo).setVisibility(View.VISIBLE);
                    findViewById(R.id.rlTo).setVisibility(View.VISIBLE);
                }
            }
        });

        findViewById(R.id.clBranch).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same toggle for the second section, whatever it is labelled in the current mode.
                if (isBranchVisible) {
                    isBranchVisible = false;
                    ivBranch.setRotation(270);
                    rvBranches.setVisibility(View.GONE);
                    tvAddBranch.setVisibility(View.GONE);
                } else {
                    isBranchVisible = true;
                    ivBranch.setRotation(90);
                    rvBranches.setVisibility(View.VISIBLE);
                    tvAddBranch.setVisibility(View.VISIBLE);
                }
            }
        });

        findViewById(R.id.clYear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same toggle for the third section.
                if (isYearVisible) {
                    isYearVisible = false;
                    ivYear.setRotation(270);
                    rvYear.setVisibility(View.GONE);
                    tvAddYear.setVisibility(View.GONE);
                } else {
                    isYearVisible = true;
                    ivYear.setRotation(90);
                    rvYear.setVisibility(View.VISIBLE);
                    tvAddYear.setVisibility(View.VISIBLE);
                }
            }
        });

        findViewById(R.id.clSkills).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same toggle for the fourth section.
                if (isSkillVisible) {
                    isSkillVisible = false;
                    ivSkill.setRotation(270);
                    rvSkills.setVisibility(View.GONE);
                    tvAddSkill.setVisibility(View.GONE);
                } else {
                    isSkillVisible = true;
                    ivSkill.setRotation(90);
                    rvSkills.setVisibility(View.VISIBLE);
                    tvAddSkill.setVisibility(View.VISIBLE);
                }
            }
        });

        findViewById(R.id.clLocation).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same toggle for locations, the only section left visible in every mode.
                if (isLocationVisible) {
                    isLocationVisible = false;
                    ivLocation.setRotation(270);
                    rvLocations.setVisibility(View.GONE);
                    tvAddLocation.setVisibility(View.GONE);
                } else {
                    isLocationVisible = true;
                    ivLocation.setRotation(90);
                    rvLocations.setVisibility(View.VISIBLE);
                    tvAddLocation.setVisibility(View.VISIBLE);
                }
            }
        });

        findViewById(R.id.clTags).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same toggle for tags, which is reachable only in mode 1 because the header is
                // hidden in every other mode.
                if (isTagVisible) {
                    isTagVisible = false;
                    ivTags.setRotation(270);
                    rvTags.setVisibility(View.GONE);
                    tvAddTag.setVisibility(View.GONE);
                } else {
                    isTagVisible = true;
                    ivTags.setRotation(90);
                    rvTags.setVisibility(View.VISIBLE);
                    tvAddTag.setVisibility(View.VISIBLE);
                }
            }
        });

        tvAddInstitute.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each add link opens ActivityAddFilter with a "type" extra. This screen reads no
                // result from it; additions are picked up only through the local broadcasts
                // registered in onResume.
                Intent intent = new Intent(ActivityFilters.this, ActivityAddFilter.class);
                intent.putExtra("type", "Institute");
                startActivity(intent);
            }
        });

        tvAddBranch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ActivityFilters.this, ActivityAddFilter.class);
                // Sends "Branch" only in mode 0 and "Category" in any other mode, the same label
                // adapterBranches carries.
                if (searchType == 0)
                    intent.putExtra("type", "Branch");
                else
                    intent.putExtra("type", "Category");
                startActivity(intent);
            }
        });

        tvAddYear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ActivityFilters.this, ActivityAddFilter.class);
                // Sends "Year" only in mode 0 and "Sub Category" otherwise, the same label
                // adapterYear carries.
                if (searchType == 0)
                    intent.putExtra("type", "Year");
                else
                    intent.putExtra("type", "Sub Category");
                startActivity(intent);
            }
        });

        tvAddSkill.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ActivityFilters.this, ActivityAddFilter.class);
                // Sends "Skill" in modes 0 and 2 and "Project Stage" otherwise; for modes 0, 1 and
                // 2 this matches the label of adapterSkill.
                if (searchType == 0 || searchType == 2)
                    intent.putExtra("type", "Skill");
                else
                    intent.putExtra("type", "Project Stage");
                startActivity(intent);
            }
        });

        tvAddLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ActivityFilters.this, ActivityAddFilter.class);
                intent.putExtra("type", "Location");
                startActivity(intent);
            }
        });

        tvAddTag.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ActivityFilters.this, ActivityAddFilter.class);
                intent.putExtra("type", "Tag");
                startActivity(intent);
            }
        });
    }

    private void initBroadcastReceiver() {
        // Each action appends the received strings to the list the current mode displays and then
        // notifies that list's adapter. Entries already present are appended again. A missing
        // extra skips the update without any message.
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Actions are matched by exact string against the same names registered in
                // onResume.
                if (intent.getAction() != null) {
                    if (intent.getAction().equals("instituteAdded")) {
                        ArrayList<String> instituteList = intent.getStringArrayListExtra("collegeNameList");
                        ArrayList<String> instituteIdList = intent.getStringArrayListExtra("collegeIdList");
                        // Both extras are required so that names and ids are added together and
                        // stay index-aligned. In modes other than 0 and 1 nothing is added,
                        // although the adapter is still notified.
                        if (instituteList != null && instituteIdList != null) {
                            if (searchType == 0) {
                                f0CollegeList.addAll(instituteList);
                                f0CollegeIdList.addAll(instituteIdList);
                            } else if (searchType == 1) {
                                f1CollegeList.addAll(instituteList);
                                f1CollegeIdList.addAll(instituteIdList);
                            }
                            adapterInstitutes.notifyDataSetChanged();
                        }
                    } else if (intent.getAction().equals("branchAdded")) {
                        ArrayList<String> branchList = intent.getStringArrayListExtra("branchList");
                        if (branchList != null) {
                            // Always goes to f0BranchList, whatever the mode.
                            f0BranchList.addAll(branchList);
                            adapterBranches.notifyDataSetChanged();
                        }
                    } else if (intent.getAction().equals("yearAdded")) {
                        ArrayList<String> yearList = intent.getStringArrayListExtra("yearList");
                        if (yearList != null) {
                            f0YearList.addAll(yearList);
                            adapterYear.notifyDataSetChanged();
                        }
                    } else if (intent.getAction().equals("skillAdded")) {
                        ArrayList<String> skillList = intent.getStringArrayListExtra("skillList");
                        if (skillList != null) {
                            // Mode 0 goes to f0SkillList and any other mode goes to f2SkillList,
                            // the same split as the "Skill" case in removeFilter.
                            if (searchType == 0)
                                f0SkillList.addAll(skillList);
                            else
                                f2SkillList.addAll(skillList);
                            adapterSkill.notifyDataSetChanged();
                        }
                    } else if (intent.getAction().equals("locationAdded")) {
                        ArrayList<String> locationList = intent.getStringArrayListExtra("locationList");
                        if (locationList != null) {
                            // In mode -1 the received list replaces every location list instead of
                            // being appended. For example, receiving [A, B] while fLocationList
                            // holds [C] leaves all five lists as [A, B]. Other modes append to
                            // their own list only.
                            if (searchType == -1) {
                                fLocationList.clear();
                                f0LocationList.clear();
                                f1LocationList.clear();
                                f2LocationList.clear();
                                f3LocationList.clear();
                                fLocationList.addAll(locationList);
                                f0LocationList.addAll(locationList);
                                f1LocationList.addAll(locationList);
                                f2LocationList.addAll(locationList);
                                f3LocationList.addAll(locationList);
                            } else if (searchType == 0)
                                f0LocationList.addAll(locationList);
                            else if (searchType == 1)
                                f1LocationList.addAll(locationList);
                            else if (searchType == 2)
                                f2LocationList.addAll(locationList);
                            else
                                f3LocationList.addAll(locationList);
                            adapterLocation.notifyDataSetChanged();
                        }
                    } else if (intent.getAction().equals("categoryAdded")) {
                        ArrayList<String> categoryList = intent.getStringArrayListExtra("categoryList");
                        if (categoryList != null) {
                            // Mode 1 goes to f1CategoryList and any other mode goes to
                            // f2CategoryList, matching the lists adapterBranches shows in modes 1
                            // and 2.
                            if (searchType == 1)
                                f1CategoryList.addAll(categoryList);
                            else
                                f2CategoryList.addAll(categoryList);
                            adapterBranches.notifyDataSetChanged();
                        }
                    } else if (intent.getAction().equals("subCategoryAdded")) {
                        ArrayList<String> subCategoryList = intent.getStringArrayListExtra("subCategoryList");
                        if (subCategoryList != null) {
                            // Same mode split for sub categories, matching the lists adapterYear
                            // shows in modes 1 and 2.
                            if (searchType == 1)
                                f1SubCategoryList.addAll(subCategoryList);
                            else
                                f2SubCategoryList.addAll(subCategoryList);
                            adapterYear.notifyDataSetChanged();
                        }
                    } else if (intent.getAction().equals("projectStageAdded")) {
                        ArrayList<String> projectStageList = intent.getStringArrayListExtra("projectStageList");
                        if (projectStageList != null) {
                            // Project stages and tags exist only in the mode-1 set, so they always
                            // go to the f1 lists.
                            f1ProjectStageList.addAll(projectStageList);
                            adapterSkill.notifyDataSetChanged();
                        }
                    } else if (intent.getAction().equals("tagAdded")) {
                        ArrayList<String> tagList = intent.getStringArrayListExtra("tagList");
                        if (tagList != null) {
                            f1TagList.addAll(tagList);
                            adapterTag.notifyDataSetChanged();
                        }
                    }
                }
            }
        };
    }

    /**
     * Deletes the entry at position from the list chosen by type and the current mode, then
     * notifies that list's adapter. The type strings equal the labels given to the AdapterFilter
     * instances in init, and an unknown type does nothing. position must be a valid index of the
     * chosen list; otherwise ArrayList.remove throws IndexOutOfBoundsException.
     */
    public void removeFilter(int position, String type) {
        switch (type) {
            case "Institute":
                // Name and id are removed at the same index to keep the two parallel lists
                // aligned.
                if (searchType == 0) {
                    f0CollegeList.remove(position);
                    f0CollegeIdList.remove(position);
                } else {
                    f1CollegeList.remove(position);
                    f1CollegeIdList.remove(position);
                }
                adapterInstitutes.notifyDataSetChanged();
                break;
            case "Branch":
                f0BranchList.remove(position);
                adapterBranches.notifyDataSetChanged();
                break;
            case "Year":
                f0YearList.remove(position);
                adapterYear.notifyDataSetChanged();
                break;
            case "Skill":
                if (searchType == 0)
                    f0SkillList.remove(position);
                else
                    f2SkillList.remove(position);
                adapterSkill.notifyDataSetChanged();
                break;
            case "Location":
                // In location-only mode the item is removed from fLocationList by index and from
                // the per-type location lists by value, so Done does not copy it back.
                if (searchType == -1) {
                    String location = fLocationList.remove(position);
                    // remove(Object) drops only the first equal entry in each list and does
                    // nothing where the value is absent.
                    f0LocationList.remove(location);
                    f1LocationList.remove(location);
                    f2LocationList.remove(location);
                    f3LocationList.remove(location);
                } else if (searchType == 0)
                    f0LocationList.remove(position);
                else if (searchType == 1)
                    f1LocationList.remove(position);
                else if (searchType == 2)
                    f2LocationList.remove(position);
                else
                    f3LocationList.remove(position);
                adapterLocation.notifyDataSetChanged();
                break;
            case "Category":
                // Mode 1 removes from f1CategoryList and any other mode from f2CategoryList, the
                // same split the receiver uses when adding.
                if (searchType == 1)
                    f1CategoryList.remove(position);
                else
                    f2CategoryList.remove(position);
                adapterBranches.notifyDataSetChanged();
                break;
            case "Sub Category":
                if (searchType == 1)
                    f1SubCategoryList.remove(position);
                else
                    f2SubCategoryList.remove(position);
                adapterYear.notifyDataSetChanged();
                break;
            case "Project Stage":
                f1ProjectStageList.remove(position);
                adapterSkill.notifyDataSetChanged();
                break;
            case "Tag":
                f1TagList.remove(position);
                adapterTag.notifyDataSetChanged();
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Unregistering first drops any earlier registrations of this receiver. Repeated resumes
        // therefore do not register it twice and deliver each broadcast more than once; on the
        // first resume it has nothing to remove. Registration is not undone on pause, so
        // broadcasts sent while another activity is in front still reach this screen.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
        // One filter per action, all routed to the same receiver, which dispatches on the action
        // string.
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, new IntentFilter("instituteAdded"));
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, new IntentFilter("branchAdded"));
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, new IntentFilter("yearAdded"));
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, new IntentFilter("skillAdded"));
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, new IntentFilter("locationAdded"));
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, new IntentFilter("categoryAdded"));
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, new IntentFilter("subCategoryAdded"));
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, new IntentFilter("projectStageAdded"));
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, new IntentFilter("tagAdded"));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes every registration made in onResume, so no broadcast reaches this receiver after
        // the activity is destroyed.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
    }
}
