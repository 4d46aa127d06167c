/*
 * Shows and edits the signed-in user's own profile screen, reading the user object and the shared
 * lists held statically on ActivityMain together with counts and skills from the local database.
 * After the view is created, init binds every widget, attaches adapters to the shared lists and
 * ends by calling setData, which fills the header, computes a profile-strength rating from missing
 * details and refreshes the project and achievement sections. The host activity calls the
 * package-level and public methods (setData, resetConnections, checkEmpty, checkAchievements,
 * setOfferLetterStatus) when its fetches finish, so those lists and this screen must be kept in
 * step. Project removal, privacy changes and the open-for-opportunities switch send requests
 * through Tools.getApi and update the shared lists only after the server replies.
 */
package com.ralnerio.hub;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.ralnerio.hub.adapters.AdapterBadge;
import com.ralnerio.hub.adapters.AdapterOffer;
import com.ralnerio.hub.adapters.AdapterProject;
import com.ralnerio.hub.adapters.AdapterSkills;
import com.ralnerio.hub.adapters.AdapterSuggestion;
import com.ralnerio.hub.data.DatabaseHelper;
import com.ralnerio.hub.data.SharedPreference;
import com.ralnerio.hub.models.Offer;
import com.ralnerio.hub.models.Project;
import com.ralnerio.hub.models.Skill;
import com.ralnerio.hub.models.User;
import com.ralnerio.hub.utils.RecyclerTouchListener;
import com.ralnerio.hub.utils.Tools;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Fragment for the user's own profile that also acts as the click handler for the header buttons,
 * routing them by view id in onClick. The adapters are built over ActivityMain's static lists, not
 * over copies, so any code that edits those lists must call notifyDataSetChanged on the matching
 * adapter here.
 */
public class FragmentProfile extends Fragment implements View.OnClickListener {
    /**
     * Local store used for skills, profile rows, project drafts and the view and connection
     * counts; set in onViewCreated before init runs, so every later method can rely on it.
     */
    private DatabaseHelper db;
    private SharedPreference sharedPreference;
    private ImageView ivDp, ivDropDown, ivContact, ivVideoClose;
    /**
     * Container for the page-indicator dots under the suggestion pager; addBottomDots rebuilds its
     * children each time the page or list changes.
     */
    private LinearLayout llDots;
    private TextView tvName, tvHeadline, tvBranchYear, tvOrganization, tvCurrentLocation, tvViews, tvConnections,
            tvNewView, tvNewConnection, tvShowContact, tvEmail, tvSecEmail, tvStrength, tvContact, tvAddVideo,
            tvBadgesTitle, tvReceived, tvPrevious, tvCertificates, tvPublishedTitle, tvUnpublishedTitle, tvFullResume;
    /**
     * Six segments of the profile-strength bar; setData colours a number of them equal to six
     * minus the count of missing profile details.
     */
    private View view1, view2, view3, view4, view5, view6;
    TextView tvNoSkill, tvNoProjects;
    ProgressBar pbLoading, pbAchievements;
    AdapterSkills adapterSkills;
    AdapterBadge adapterBadge;
    AdapterOffer adapterReceived, adapterPrevious;
    AdapterProject adapterProject, adapterUnpublished;
    private RecyclerView rvBadges, rvReceived, rvPrevious, rvCertificates, rvProjects;
    private ConstraintLayout clContact;
    ConstraintLayout clAchievements;
    private ViewPager viewPager;
    /**
     * requirementList holds the keys of missing details ("dp", "headline", "skills", "contact",
     * "cv") and is rebuilt on each setData. tempRequirementList backs the suggestion pager and is
     * copied from requirementList only when the drop-down opens, so the pager keeps showing that
     * snapshot until the next time it opens.
     */
    private ArrayList<String> requirementList = new ArrayList<>(), tempRequirementList = new ArrayList<>();
    private CardView cvVideo;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ScrollView scrollView;

    public FragmentProfile() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates without attaching to the container; the fragment manager attaches the returned
        // view itself.
        return inflater.inflate(R.layout.activity_profile, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The database helper and preference wrapper need a context; the activity is tried as a
        // second source when getContext gives null. Both must be set before init, because init
        // reads the preference for the switch and setData reads the database.
        if (getContext() != null) {
            db = new DatabaseHelper(getContext());
            sharedPreference = new SharedPreference(getContext());
        } else if (getActivity() != null) {
            db = new DatabaseHelper(getActivity());
            sharedPreference = new SharedPreference(getActivity());
        }

        // init binds every widget and ends with setData, so the screen is filled as soon as the
        // view exists.
        init(view);
    }

    /**
     * Binds widgets, wires adapters to the shared lists on ActivityMain, installs the listeners
     * and starts a project fetch when no projects are cached. The order matters: the adapters and
     * views must exist before setData at the end, which reads and writes all of them.
     */
    private void init(View view) {
        View bottomSheet = view.findViewById(R.id.bottomSheet);
        final BottomSheetBehavior bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet);
        // The bottom sheet in the shared layout starts hidden, as nothing in this screen opens it.
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);

        scrollView = view.findViewById(R.id.scrollView);
        ivDp = view.findViewById(R.id.ivDp);
        tvName = view.findViewById(R.id.tvName);
        tvHeadline = view.findViewById(R.id.tvHeadline);
        tvBranchYear = view.findViewById(R.id.tvBranchYear);
        tvOrganization = view.findViewById(R.id.tvOrganization);
        tvCurrentLocation = view.findViewById(R.id.tvCurrentLocation);
        tvViews = view.findViewById(R.id.tvViews);
        tvConnections = view.findViewById(R.id.tvConnections);
        tvNewView = view.findViewById(R.id.tvNewView);
        tvNewConnection = view.findViewById(R.id.tvNewConnection);
        tvShowContact = view.findViewById(R.id.tvShowContact);
        clContact = view.findViewById(R.id.clContact);
        tvEmail = view.findViewById(R.id.tvEmail);
        tvSecEmail = view.findViewById(R.id.tvSecEmail);
        tvContact = view.findViewById(R.id.tvContact);
        ivContact = view.findViewById(R.id.ivContact);
        tvStrength = view.findViewById(R.id.tvStrength);
        ivDropDown = view.findViewById(R.id.ivDropDown);
        view1 = view.findViewById(R.id.view1);
        view2 = view.findViewById(R.id.view2);
        view3 = view.findViewById(R.id.view3);
        view4 = view.findViewById(R.id.view4);
        view5 = view.findViewById(R.id.view5);
        view6 = view.findViewById(R.id.view6);
        viewPager = view.findViewById(R.id.viewPager);
        llDots = view.findViewById(R.id.llDots);
        ivVideoClose = view.findViewById(R.id.ivVideoClose);
        tvAddVideo = view.findViewById(R.id.tvAddVideo);
        cvVideo = view.findViewById(R.id.cvVideo);
        tvNoSkill = view.findViewById(R.id.tvNoSkill);
        tvNoProjects = view.findViewById(R.id.tvNoProjects);
        pbLoading = view.findViewById(R.id.pbLoading);
        pbAchievements = view.findViewById(R.id.pbAchievements);
        clAchievements = view.findViewById(R.id.clAchievements);
        tvBadgesTitle = view.findViewById(R.id.tvBadgesTitle);
        rvBadges = view.findViewById(R.id.rvBadges);
        tvReceived = view.findViewById(R.id.tvReceived);
        rvReceived = view.findViewById(R.id.rvReceived);
        tvPrevious = view.findViewById(R.id.tvPrevious);
        rvPrevious = view.findViewById(R.id.rvPrevious);
        tvCertificates = view.findViewById(R.id.tvCertificates);
        rvCertificates = view.findViewById(R.id.rvCertificates);
        tvPublishedTitle = view.findViewById(R.id.tvPublishedTitle);
        tvUnpublishedTitle = view.findViewById(R.id.tvUnpublishedTitle);
        tvFullResume = view.findViewById(R.id.tvFullResume);

        View viewStrength = view.findViewById(R.id.cvStrength);
        // The strength card is forced visible here, as the layout may hide it.
        viewStrength.setVisibility(View.VISIBLE);

        // The skills adapter shares ActivityMain.skillList; setData later trims that list to the
        // first three skills from the database and refreshes this adapter.
        adapterSkills = new AdapterSkills(getContext(), ActivityMain.skillList, 0);
        RecyclerView rvSkills = view.findViewById(R.id.recyclerView);
        rvSkills.setLayoutManager(new LinearLayoutManager(getContext()));
        rvSkills.setItemAnimator(new DefaultItemAnimator());
        rvSkills.setAdapter(adapterSkills);

        Switch swOpen = view.findViewById(R.id.swOpen);
        // The switch starts from the locally saved preference, not from a server value.
        swOpen.setChecked(sharedPreference.isOpenForOpportunities());
        swOpen.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The preference is saved locally before the request. updateOfo restores it and
                // tells the user if the request fails.
                sharedPreference.setOpenForOpportunities(isChecked);
                updateOfo(isChecked);
            }
        });

        adapterBadge = new AdapterBadge(getContext(), ActivityMain.badgeList);
        LinearLayoutManager layoutManagerBadge = new LinearLayoutManager(getContext());
        rvBadges.setLayoutManager(layoutManagerBadge);
        rvBadges.setItemAnimator(new DefaultItemAnimator());
        rvBadges.setAdapter(adapterBadge);

        // The received, previous and certificate lists each get their own offer adapter; passing
        // this fragment lets an adapter call back, for example into setOfferLetterStatus.
        adapterReceived = new AdapterOffer(this, getContext(), ActivityMain.receivedList);
        LinearLayoutManager layoutManagerReceived = new LinearLayoutManager(getContext());
        rvReceived.setLayoutManager(layoutManagerReceived);
        rvReceived.setItemAnimator(new DefaultItemAnimator());
        rvReceived.setAdapter(adapterReceived);

        adapterPrevious = new AdapterOffer(this, getContext(), ActivityMain.previousList);
        LinearLayoutManager layoutManagerPrevious = new LinearLayoutManager(getContext());
        rvPrevious.setLayoutManager(layoutManagerPrevious);
        rvPrevious.setItemAnimator(new DefaultItemAnimator());
        rvPrevious.setAdapter(adapterPrevious);

        AdapterOffer adapterCertificate = new AdapterOffer(this, getContext(), ActivityMain.certificateList);
        LinearLayoutManager layoutManagerCertificate = new LinearLayoutManager(getContext());
        rvCertificates.setLayoutManager(layoutManagerCertificate);
        rvCertificates.setItemAnimator(new DefaultItemAnimator());
        rvCertificates.setAdapter(adapterCertificate);

        View viewButton = view.findViewById(R.id.linearLayout);
        // The button row is hidden here and again below together with the saved button, so it
        // never shows on this screen.
        viewButton.setVisibility(View.GONE);

        adapterProject = new AdapterProject(this, getContext(), ActivityMain.publishedProjectList);
        adapterUnpublished = new AdapterProject(this, getContext(), ActivityMain.unpublishedProjectList);
        rvProjects = view.findViewById(R.id.rvPublished);
        GridLayoutManager gridLayoutManagerProjects = new GridLayoutManager(getContext(), 2);
        // Projects use a two-column grid; items whose adapter view type is 1 take both columns and
        // all others one. With types [1, 0, 0] the first item fills a row and the next two share
        // the row below it.
        gridLayoutManagerProjects.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int i) {
                // Both lookups ask their own adapter for the view type, so each grid follows the
                // rows of the list it shows.
                if (adapterProject.getItemViewType(i) == 1) {
                    return 2;
                } else {
                    return 1;
                }
            }
        });
        rvProjects.setLayoutManager(gridLayoutManagerProjects);
        rvProjects.setItemAnimator(new DefaultItemAnimator());
        rvProjects.setAdapter(adapterProject);

        RecyclerView rvUnpublished = view.findViewById(R.id.rvUnPublished);
        GridLayoutManager gridLayoutManagerUnpublished = new GridLayoutManager(getContext(), 2);
        // Same two-column rule as the published grid, read from the unpublished adapter.
        gridLayoutManagerUnpublished.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int i) {
                if (adapterUnpublished.getItemViewType(i) == 1) {
                    return 2;
                } else {
                    return 1;
                }
            }
        });
        rvUnpublished.setLayoutManager(gridLayoutManagerUnpublished);
        rvUnpublished.setItemAnimator(new DefaultItemAnimator());
        rvUnpublished.setAdapter(adapterUnpublished);

        view.findViewById(R.id.linearLayout).setVisibility(View.GONE);
        // The saved button is hidden, so its click case in onClick is not reached from this layout
        // while it stays hidden.
        view.findViewById(R.id.ibSaved).setVisibility(View.GONE);

        // All these views share this fragment's onClick, which tells them apart by view id.
        ivDp.setOnClickListener(this);
        view.findViewById(R.id.ivEdit).setOnClickListener(this);
        tvConnections.setOnClickListener(this);
        tvViews.setOnClickListener(this);
        tvShowContact.setOnClickListener(this);
        view.findViewById(R.id.ivAddProject).setOnClickListener(this);
        view.findViewById(R.id.ibSettings).setOnClickListener(this);
        view.findViewById(R.id.ibSaved).setOnClickListener(this);
        tvFullResume.setOnClickListener(this);

        //Swipe Refresh
        swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);
        // A pull to refresh asks the activity to fetch everything again; each fetch is expected to
        // come back through setData or the other callbacks here, which turn the refresh indicator
        // off.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Without a host activity no fetch can be started, so the gesture does nothing and
                // the indicator stays until the next setData.
                if (getActivity() != null) {
                    ((ActivityMain)getActivity()).fetchProfile();

                    ((ActivityMain)getActivity()).fetchConnections();
                    ((ActivityMain)getActivity()).fetchInvites();
                    ((ActivityMain)getActivity()).fetchViews();

                    ((ActivityMain)getActivity()).fetchSentInvites();

                    ((ActivityMain)getActivity()).fetchSkills();

                    // Projects and achievements are cleared before refetching so old rows are not
                    // mixed with new ones; the adapters are told at once so the grids do not keep
                    // rows for removed items.
                    ActivityMain.publishedProjectList.clear();
                    ActivityMain.unpublishedProjectList.clear();
                    adapterProject.notifyDataSetChanged();
                    adapterUnpublished.notifyDataSetChanged();
                    tvPublishedTitle.setVisibility(View.GONE);
                    // The unpublished title is left invisible rather than gone, so it still takes
                    // up its space while the lists are empty and the fetch runs.
                    tvUnpublishedTitle.setVisibility(View.INVISIBLE);
                    tvNoProjects.setVisibility(View.GONE);
                    ((ActivityMain)getActivity()).fetchMyProjects();

                    // The achievements block is hidden and its spinner shown until
                    // fetchAchievements returns and checkAchievements decides what to show. The
                    // certificate list is not cleared here.
                    clAchievements.setVisibility(View.GONE);
                    pbAchievements.setVisibility(View.VISIBLE);
                    ActivityMain.badgeList.clear();
                    ActivityMain.previousList.clear();
                    ActivityMain.receivedList.clear();
                    adapterBadge.notifyDataSetChanged();
                    adapterReceived.notifyDataSetChanged();
                    adapterPrevious.notifyDataSetChanged();
                    ((ActivityMain)getActivity()).fetchAchievements();
                }
            }
        });

        //Recycler View Item Click
        rvSkills.addOnItemTouchListener(new RecyclerTouchListener(getContext(), rvSkills, new RecyclerTouchListener.ClickListener() {
            @Override
            public void onClick(View view, final int position) {
                // The position indexes the shared skill list, which holds at most three skills
                // after setData, matching the rows on screen.
                Skill skill = ActivityMain.skillList.get(position);

                Intent intent = new Intent(getContext(), ActivityEndorses.class);
                intent.putExtra("Sid", skill.getSid());
                // The skill id and its endorsement count are passed under these exact extra keys,
                // which the endorsement screen must read under the same keys.
                intent.putExtra("E Count", skill.geteCount());
                startActivity(intent);
            }

            @Override
            public void onLongClick(View view, int position) {

            }
        }));

        // A fetch is only started when both project lists are empty; otherwise the cached lists
        // are shown and checkEmpty sets the titles for them.
        if (getActivity() != null && ActivityMain.publishedProjectList.isEmpty() && ActivityMain.unpublishedProjectList.isEmpty()) {
            ((ActivityMain)getActivity()).fetchMyProjects();
        } else {
            checkEmpty();
        }

        setData();
    }

    /**
     * Fills the whole profile from ActivityMain.me and the local database and recomputes profile
     * strength. It may run many times, from init and from the host activity after fetches, so
     * every listener it sets replaces the previous one instead of adding another.
     */
    public void setData() {
        // The refresh layout is assigned in init; while it is null the views are not bound yet, so
        // the call returns without touching anything.
        if (swipeRefreshLayout == null) {
            return;
        }
        swipeRefreshLayout.setRefreshing(false);

        if (getContext() != null) {
            // An empty picture link loads the bundled placeholder instead, so the image view is
            // never left empty. The override uses the view's current size, which is 0 by 0 before
            // its first layout.
            if (!ActivityMain.me.getDp().equals("")) {
                Glide.with(getContext())
                        .load(ActivityMain.me.getDp())
                        .apply(new RequestOptions().override(ivDp.getWidth(), ivDp.getHeight()).circleCrop()).placeholder(R.drawable.ic_user_2)
                        .into(ivDp);
            } else {
                Glide.with(getContext())
                        .load(R.drawable.ic_user_2)
                        .apply(new RequestOptions().override(ivDp.getWidth(), ivDp.getHeight()).circleCrop())
                        .into(ivDp);
            }
        }

        if (getContext() != null) {
            // The picture's ring differs by whether an intro video exists, which hints that
            // tapping the picture can also open a video.
            if (ActivityMain.me.getIntroVideo().equals("")) {
                ivDp.setBackground(getContext().getResources().getDrawable(R.drawable.bg_oval_white_no_padding));
            } else {
                ivDp.setBackground(getContext().getResources().getDrawable(R.drawable.bg_oval_gradient));
            }
        }

        String name = ActivityMain.me.getFirstName();
        // The last name is appended only when present, so a user with only a first name shows no
        // trailing space.
        if(!ActivityMain.me.getLastName().equals("")){
            name = name.concat(" ").concat(ActivityMain.me.getLastName());
        }
        tvName.setText(name);

        if (!ActivityMain.me.getHeadline().equals("")) {
            tvHeadline.setVisibility(View.VISIBLE);
            tvHeadline.setText(ActivityMain.me.getHeadline());
        } else {
            tvHeadline.setVisibility(View.GONE);
        }

        // Type 1 gets a fixed label and skips the college branch; other types show college details
        // only when the college id is not -1.
        if (ActivityMain.me.getType() == 1) {
            tvBranchYear.setText("GrowVation User");
        } else if (ActivityMain.me.getCollege() != -1) {
            tvOrganization.setText(ActivityMain.me.getCollegeName());

            if (ActivityMain.me.getType() == 0) {
                // The start year is stored as a two-digit value, so 2000 is taken off as well. In
                // 2024 with a start year of 20: 2024 - 20 - 2000 = 4.
                int year = Calendar.getInstance().get(Calendar.YEAR) - ActivityMain.me.getStartYear() - 2000;
                int month = Calendar.getInstance().get(Calendar.MONTH) + 1;

                // A stored value of "Passed Out" always shows the graduate label, whatever the
                // computed year.
                if (ActivityMain.me.getBranchSem().equals("Passed Out")) {
                    tvBranchYear.setText("Engineer");
                } else if (year == 4) {
                    // In the fourth year the graduate label is used from July on; Calendar.MONTH
                    // is zero-based, hence the +1, so July becomes 7 and passes month > 6.
                    if (month > 6) {
                        tvBranchYear.setText("Engineer");
                    } else {
                        if (ActivityMain.me.getBranchSem() != null && !ActivityMain.me.getBranchSem().equals("")) {
                            // The stored value is read as three letters for the branch code
                            // followed by a number: "ABC5" gives code "ABC" and number 5. A
                            // shorter value makes substring throw, and a non-numeric tail makes
                            // parseInt throw.
                            String str = Tools.getBranchFromAbbreviation(getContext(), ActivityMain.me.getBranchSem().substring(0, 3)) +
                                    " | " + Tools.getYearFromInt(Integer.parseInt(ActivityMain.me.getBranchSem().substring(3)));
                            tvBranchYear.setText(str);
                        }
                    }
                } else {
                    if (ActivityMain.me.getBranchSem() != null && !ActivityMain.me.getBranchSem().equals("")) {
                        String str = Tools.getBranchFromAbbreviation(getContext(), ActivityMain.me.getBranchSem().substring(0, 3)) +
                                " | " + Tools.getYearFromInt(Integer.parseInt(ActivityMain.me.getBranchSem().substring(3)));
                        tvBranchYear.setText(str);
                    }
                }
            } else if (ActivityMain.me.getType() == 2) {
                // Staff profiles take the college name from the local database rather than from
                // the user object.
                String str = "Faculty at " + db.getCollegeName();
                tvBranchYear.setText(str);
            }
        } else {
            // Without a college the branch line is removed and the organisation field is used,
            // falling back to the stored college name when the organisation is empty.
            tvBranchYear.setVisibility(View.GONE);
            if (!ActivityMain.me.getOrganization().equals("")) {
                tvOrganization.setVisibility(View.VISIBLE);
                tvOrganization.setText(ActivityMain.me.getOrganization());
            } else {
                tvOrganization.setText(ActivityMain.me.getCollegeName());
            }
        }

        if (!ActivityMain.me.getCurrentLocation().equals("")) {
            tvCurrentLocation.setVisibility(View.VISIBLE);
            tvCurrentLocation.setText(ActivityMain.me.getCurrentLocation());
        } else {
            tvCurrentLocation.setVisibility(View.GONE);
        }

        // Each missing detail adds one key; the list size drives both the strength label and the
        // bar. The skills test counts every skill in the database, not just the three shown.
        requirementList.clear();
        if (ActivityMain.me.getDp().equals("")) {
            requirementList.add("dp");
        }
        if (ActivityMain.me.getHeadline().trim().equals("")) {
            requirementList.add("headline");
        }
        if (db.getAllSkills().size() < 3) {
            requirementList.add("skills");
        }
        if (ActivityMain.me.getContact().trim().equals("")) {
            requirementList.add("contact");
        }
        if (ActivityMain.me.getCvCount() == 0) {
            requirementList.add("cv");
        }

        // No missing details gives the top rating, one or two the middle one, three or more the
        // lowest. With only the contact and CV missing the size is 2, so the label is the middle
        // rating.
        if (requirementList.isEmpty()) {
            tvStrength.setText("Advanced");
        } else if (requirementList.size() < 3) {
            tvStrength.setText("Intermediate");
        } else {
            tvStrength.setText("Beginner");
        }

        // The suggestion pager always starts collapsed after a refresh; the drop-down arrow
        // reopens it.
        llDots.setVisibility(View.GONE);
        viewPager.setVisibility(View.GONE);
        if (requirementList.isEmpty()) {
            ivDropDown.setVisibility(View.INVISIBLE);

            // Value 1 means the video card was closed while details were still missing. Once every
            // detail is filled it goes back to 0, so the card can show again; value 2 is left as
            // it is.
            if (sharedPreference.getHideVideo() == 1) {
                sharedPreference.setHideVideo(0);
            }
        } else {
            ivDropDown.setVisibility(View.VISIBLE);
            ivDropDown.setRotation(0);
        }
        ivDropDown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dots container's visibility is used as the open or closed state of the
                // suggestions panel.
                if (llDots.getVisibility() == View.VISIBLE) {
                    viewPager.setVisibility(View.GONE);
                    llDots.setVisibility(View.GONE);
                    ivDropDown.setRotation(0);
                } else {
                    tempRequirementList.clear();
                    // The pager's list is refreshed only at the moment of opening, so it shows the
                    // details missing at that time.
                    tempRequirementList.addAll(requirementList);

                    viewPager.setVisibility(View.VISIBLE);
                    llDots.setVisibility(View.VISIBLE);
                    ivDropDown.setRotation(180);

                    if (viewPager.getAdapter() != null) {
                        viewPager.getAdapter().notifyDataSetChanged();
                    }

                    if (!tempRequirementList.isEmpty()) {
                        // The dots are drawn for the first page; an empty list draws none because
                        // addBottomDots would then have no dot at index 0.
                        addBottomDots(0, tempRequirementList.size());
                    }
                }
            }
        });

        GradientDrawable gradient1 = new GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{Color.rgb(23, 122, 204), Color.rgb(20, 136, 178)});
        gradient1.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        // The first segment is always coloured, so even five missing details show some progress.
        view1.setBackground(gradient1);
        // Each further segment is coloured only when fewer details are missing than its threshold.
        // With 2 missing, view2 to view4 are coloured (2 < 5, 2 < 4, 2 < 3) while view5 and view6
        // stay grey.
        if (requirementList.size() < 5) {
            GradientDrawable gradient2 = new GradientDrawable(
                    GradientDrawable.Orientation.LEFT_RIGHT,
                    new int[]{Color.rgb(20, 136, 178), Color.rgb(17, 151, 152)});
            gradient2.setGradientType(GradientDrawable.LINEAR_GRADIENT);
            view2.setBackground(gradient2);
        } else {
            view2.setBackgroundColor(getResources().getColor(R.color.colorUltraLightGrey));
        }
        if (requirementList.size() < 4) {
            GradientDrawable gradient3 = new GradientDrawable(
                    GradientDrawable.Orientation.LEFT_RIGHT,
                    new int[]{Color.rgb(17, 151, 152), Color.rgb(14, 165, 126)});
            gradient3.setGradientType(GradientDrawable.LINEAR_GRADIENT);
            view3.setBackground(gradient3);
        } else {
            view3.setBackgroundColor(getResources().getColor(R.color.colorUltraLightGrey));
        }
        if (requirementList.size() < 3) {
            GradientDrawable gradient3 = new GradientDrawable(
                    GradientDrawable.Orientation.LEFT_RIGHT,
                    new int[]{Color.rgb(14, 165, 126), Color.rgb(11, 180, 100)});
            gradient3.setGradientType(GradientDrawable.LINEAR_GRADIENT);
            view4.setBackground(gradient3);
        } else {
            view4.setBackgroundColor(getResources().getColor(R.color.colorUltraLightGrey));
        }
        if (requirementList.size() < 2) {
            GradientDrawable gradient3 = new GradientDrawable(
                    GradientDrawable.Orientation.LEFT_RIGHT,
                    new int[]{Color.rgb(11, 180, 100), Color.rgb(8, 194, 74)});
            gradient3.setGradientType(GradientDrawable.LINEAR_GRADIENT);
            view5.setBackground(gradient3);
        } else {
            view5.setBackgroundColor(getResources().getColor(R.color.colorUltraLightGrey));
        }
        if (requirementList.size() == 0) {
            GradientDrawable gradient3 = new GradientDrawable(
                    GradientDrawable.Orientation.LEFT_RIGHT,
                    new int[]{Color.rgb(8, 194, 74), Color.rgb(5, 209, 48)});
            gradient3.setGradientType(GradientDrawable.LINEAR_GRADIENT);
            view6.setBackground(gradient3);
        } else {
            view6.setBackgroundColor(getResources().getColor(R.color.colorUltraLightGrey));
        }

        // A new adapter is set on each call so the pager always refers to the current
        // tempRequirementList.
        viewPager.setAdapter(new AdapterSuggestion(getContext(), tempRequirementList));
        // Earlier listeners are removed first, because setData runs again on every refresh and
        // listeners would otherwise pile up and draw the dots several times.
        viewPager.clearOnPageChangeListeners();
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                try {
                    // Exceptions from redrawing the dots are caught and ignored, so a page change
                    // never crashes the screen.
                    addBottomDots(position, tempRequirementList.size());
                } catch (Exception e) {
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // The prompt to add a video shows only when there is no intro video and the user has not
        // closed it (stored value 0).
        if (ActivityMain.me.getIntroVideo().equals("") && sharedPreference.getHideVideo() == 0) {
            cvVideo.setVisibility(View.VISIBLE);
        } else {
            cvVideo.setVisibility(View.GONE);
        }
        ivVideoClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cvVideo.setVisibility(View.GONE);

                // Closing with nothing missing stores 2, which setData never resets; closing with
                // details missing stores 1, which is cleared once all details are filled.
                if (requirementList.isEmpty()) {
                    sharedPreference.setHideVideo(2);
                } else {
                    sharedPreference.setHideVideo(1);
                }
            }
        });
        tvAddVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getContext(), ActivityEditProfile.class));
            }
        });

        // The count and its label are joined by a newline, and only the label part is recoloured.
        // With 12 views the text is "12\nProfile Views" of length 16, so the span covers 3 to 16.
        String views = db.getRowCount("views") + "\nProfile Views";
        Spannable viewsSpan = new SpannableString(views);
        viewsSpan.setSpan(new ForegroundColorSpan(Color.rgb(17, 17, 17)),
                views.length() - "Profile Views".length(),
                views.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvViews.setText(viewsSpan);
        String connections = db.getRowCount("connections") + "\nConnections";
        Spannable connectionsSpan = new SpannableString(connections);
        connectionsSpan.setSpan(new ForegroundColorSpan(Color.rgb(17, 17, 17)),
                connections.length() - "Connections".length(),
                connections.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvConnections.setText(connectionsSpan);

        // The shared skill list is cleared and refilled with at most the first three skills in
        // database order; the adapter is notified both times so it never shows removed rows.
        ActivityMain.skillList.clear();
        adapterSkills.notifyDataSetChanged();
        for (Skill model : db.getAllSkills()) {
            if (ActivityMain.skillList.size() < 3) {
                ActivityMain.skillList.add(model);
            }
        }
        adapterSkills.notifyDataSetChanged();

        tvEmail.setText(ActivityMain.me.getEmail());
        if (ActivityMain.me.getsEmail().equals("")) {
            tvSecEmail.setVisibility(View.GONE);
        } else {
            tvSecEmail.setVisibility(View.VISIBLE);
            tvSecEmail.setText(ActivityMain.me.getsEmail());
        }
        if (!ActivityMain.me.getContact().equals("")) {
            ivContact.setVisibility(View.VISIBLE);
            tvContact.setVisibility(View.VISIBLE);
            tvContact.setText(ActivityMain.me.getContact());
        } else {
            ivContact.setVisibility(View.GONE);
            tvContact.setVisibility(View.GONE);
        }

        // The "new" badges are only ever turned on here; they are turned off by tapping the counts
        // in onClick or through hideViewBadge and hideConnectionBadge.
        if (sharedPreference.showViewBadge()) {
            tvNewView.setVisibility(View.VISIBLE);
        }
        if (sharedPreference.showConnectionBadge()) {
            tvNewConnection.setVisibility(View.VISIBLE);
        }

        if (ActivityMain.skillList.isEmpty()) {
            tvNoSkill.setVisibility(View.VISIBLE);
        } else {
            tvNoSkill.setVisibility(View.GONE);
        }

        // Only the zero case sets the label here; resumeAdded sets the other label once a CV
        // exists.
        if (ActivityMain.me.getCvCount() == 0) {
            tvFullResume.setText("Add CV");
        }

        // The project titles and achievement sections are rechecked last, after all shared data
        // has been bound.
        checkEmpty();
        checkAchievements();
    }

    @Override
    public void onClick(View v) {
        // Dispatches by view id; ids without a case are ignored.
        switch (v.getId()) {
            case R.id.ibSettings:
                Intent intentSetting = new Intent(getContext(), ActivitySettings.class);
                startActivity(intentSetting);
                break;
            case R.id.ibSaved:
                Intent intentSaved = new Intent(getContext(), ActivityEndorses.class);
                startActivity(intentSaved);
                break;
            case R.id.tvViews:
                // Opening the views or connections screen clears its "new" badge both in the
                // preference and on screen before the screen starts.
                sharedPreference.setViewBadge(false);
                tvNewView.setVisibility(View.GONE);
                startActivity(new Intent(getContext(), ActivityPopularity.class));
                break;
            case R.id.tvConnections:
                sharedPreference.setConnectionBadge(false);
                tvNewConnection.setVisibility(View.GONE);
                startActivity(new Intent(getContext(), ActivityNetwork.class));
                break;
            case R.id.tvShowContact:
                // The contact block starts from its layout visibility; each tap flips it and the
                // link text together.
                if (clContact.getVisibility() == View.GONE) {
                    tvShowContact.setText("Hide contact info");
                    clContact.setVisibility(View.VISIBLE);
                } else {
                    tvShowContact.setText("Show contact info");
                    clContact.setVisibility(View.GONE);
                }
                break;
            case R.id.ivEdit:
                startActivity(new Intent(getContext(), ActivityEditProfile.class));
                break;
            case R.id.ivDp:
                // With no intro video value only the picture can open, and only when a picture
                // link exists.
                if (ActivityMain.me.getIntroVideo() == null) {
                    if (!ActivityMain.me.getDp().equals("")) {
                        Intent intentGallery = new Intent(getContext(), ActivityFullscreenImage.class);
                        intentGallery.putExtra("Link", ActivityMain.me.getDp());
                        intentGallery.putExtra("Image Name", "My Dp.jpg");
                        intentGallery.putExtra("Item", "Gallery");
                        startActivity(intentGallery);
                    }
                } else if (!ActivityMain.me.getDp().equals("") && ActivityMain.me.getIntroVideo().equals("")) {
                    Intent intentGallery = new Intent(getContext(), ActivityFullscreenImage.class);
                    intentGallery.putExtra("Link", ActivityMain.me.getDp());
                    intentGallery.putExtra("Image Name", "My Dp.jpg");
                    intentGallery.putExtra("Item", "Gallery");
                    startActivity(intentGallery);
                } else if (ActivityMain.me.getDp().equals("") && !ActivityMain.me.getIntroVideo().equals("")) {
                    Intent intentVideo = new Intent(getContext(), ActivityVideo.class);
                    String videoId;
                    if (ActivityMain.me.getIntroVideo().contains("https://www.youtube.com/watch?v=")) {
                        videoId = ActivityMain.me.getIntroVideo().replace("https://www.youtube.com/watch?v=", "").split("&")[0];
                    } else if (ActivityMain.me.getIntroVideo().contains("https://www.youtube.com/embed/")) {
                        videoId = ActivityMain.me.getIntroVideo().replace("https://www.youtube.com/embed/", "");
                    } else {
                        videoId = ActivityMain.me.getIntroVideo().replace("https://youtu.be/", "");
                    }
                    intentVideo.putExtra("Video Id", videoId);
                    // The user object and the shown skills go with the video, so those types must
                    // be passable as intent extras.
                    intentVideo.putExtra("User", ActivityMain.me);
                    intentVideo.putExtra("Skill List", ActivityMain.skillList);
                    startActivity(intentVideo);
                } else if (!ActivityMain.me.getDp().equals("") && !ActivityMain.me.getIntroVideo().equals("") && getContext() != null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1);
                    arrayAdapter.add("View Profile Picture");
                    arrayAdapter.add("View Intro Video");

                    builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Index 0 is the first item added above, the picture; index 1 is the
                            // video.
                            if (which == 0) {
                                Intent intentGallery = new Intent(getContext(), ActivityFullscreenImage.class);
                                intentGallery.putExtra("Link", ActivityMain.me.getDp());
                                intentGallery.putExtra("Image Name", "My Dp.jpg");
                                intentGallery.putExtra("Item", "Gallery");
                                startActivity(intentGallery);
                            } else if (which == 1) {
                                Intent intentVideo = new Intent(getContext(), ActivityVideo.class);
                                String videoId;
                                if (ActivityMain.me.getIntroVideo().contains("https://www.youtube.com/watch?v=")) {
                                    videoId = ActivityMain.me.getIntroVideo().replace("https://www.youtube.com/watch?v=", "").split("&")[0];
                                } else if (ActivityMain.me.getIntroVideo().contains("https://www.youtube.com/embed/")) {
                                    videoId = ActivityMain.me.getIntroVideo().replace("https://www.youtube.com/embed/", "");
                                } else {
                                    videoId = ActivityMain.me.getIntroVideo().replace("https://youtu.be/", "");
                                }
                                intentVideo.putExtra("Video Id", videoId);
                                intentVideo.putExtra("User", ActivityMain.me);
                                intentVideo.putExtra("Skill List", ActivityMain.skillList);
                                startActivity(intentVideo);
                            }
                        }
                    });
                    builder.show();
                }
                break;
            case R.id.tvFullResume:
                Intent intentResume = new Intent(getContext(), ActivityCV.class);
                if (ActivityMain.me.getCvCount() == 0) {
                    // The CV screen is told when no CV exists yet, so it can start in its
                    // first-edit mode.
                    intentResume.putExtra("firstEdit", true);
                }
                intentResume.putExtra("username", ActivityMain.me.getUsername());
                startActivity(intentResume);
                break;
            case R.id.ivAddProject:
                Intent intentAddProject = new Intent(getContext(), ActivityAddProject.class);
                // A new project starts with status "U", the same status that deleteProject treats
                // as unpublished, and the current user's id as owner.
                intentAddProject.putExtra("Status", "U");
                intentAddProject.putExtra("Owner", ActivityMain.me.getSqlId());
                startActivity(intentAddProject);
                break;
        }
    }

    /**
     * Rebuilds the pager indicator: one inactive dot per page, then marks the dot at the given
     * position as active. The position must be below the size, or the array access throws.
     */
    private void addBottomDots(int position, int size) {
        ImageView[] dots = new ImageView[size];

        llDots.removeAllViews();
        // Dots are created only while the fragment has an activity; without one no dot is built,
        // and the later active-dot step is skipped for the same reason.
        for (int i = 0; i < dots.length; i++) {
            if (getActivity() != null) {
                dots[i] = new ImageView(getActivity());
                dots[i].setImageDrawable(getActivity().getResources().getDrawable(R.drawable.bg_inactive_dot_2));
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                int dp = getActivity().getResources().getDimensionPixelOffset(R.dimen.margin_2_dp);
                // Margins are one unit on the sides and bottom and two units on top, where one
                // unit is the margin_2_dp dimension in pixels.
                params.setMargins(dp, 2 * dp, dp, dp);
                dots[i].setLayoutParams(params);
                llDots.addView(dots[i]);
            }
        }

        if (getActivity() != null) {
            dots[position].setImageDrawable(getActivity().getResources().getDrawable(R.drawable.bg_active_dot_2));
        }
    }

    /**
     * Refreshes a single counter after the host receives new data: type 2 redraws the view count,
     * type 0 the connection count, and any other type changes nothing. isVisible only ever
     * switches the matching "new" badge on, never off.
     */
    void resetConnections(int type, boolean isVisible) {
        if (type == 2 && getActivity() != null) {
            String views = db.getRowCount("views") + "\nProfile Views";
            Spannable viewsSpan = new SpannableString(views);
            viewsSpan.setSpan(new ForegroundColorSpan(Color.rgb(17, 17, 17)),
                    views.length() - "Profile Views".length(),
                    views.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            tvViews.setText(viewsSpan);
            if (isVisible) {
                tvNewView.setVisibility(View.VISIBLE);
            }
        } else if (type == 0 && getActivity() != null) {
            String connections = db.getRowCount("connections") + "\nConnections";
            Spannable connectionsSpan = new SpannableString(connections);
            connectionsSpan.setSpan(new ForegroundColorSpan(Color.rgb(17, 17, 17)),
                    connections.length() - "Connections".length(),
                    connections.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            tvConnections.setText(connectionsSpan);
            if (isVisible) {
                tvNewConnection.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Records that a CV now exists, both in memory and in the stored profile row, so later runs of
     * setData read a non-zero count and do not offer the add label again.
     */
    void resumeAdded() {
        ActivityMain.me.setCvCount(1);
        User user = db.getProfile();
        user.setCvCount(1);
        db.updateProfile(user);

        tvFullResume.setText("Full CV");
    }

    /**
     * Moves the offer at index i from the received list to the top of the previous list with its
     * new status, then refreshes both adapters and the achievement sections. The index must be
     * valid in the received list, or get throws.
     */
    public void setOfferLetterStatus(String status, final int i) {
        Offer offer = ActivityMain.receivedList.get(i);
        ActivityMain.receivedList.remove(i);
        offer.setStatus(status);
        // Inserting at index 0 puts the latest decision first in the previous list.
        ActivityMain.previousList.add(0, offer);
        adapterReceived.notifyDataSetChanged();
        adapterPrevious.notifyDataSetChanged();
        checkAchievements();
    }

    /**
     * Sends the switch state to the server in the background; on success nothing more happens, as
     * the preference was already saved by the switch listener.
     */
    private void updateOfo(final boolean isOpen) {
        // Sends 1 or 0 for the switch state. No retry. On failure the saved preference is restored.
        Tools.getApi(getContext()).updateToken(String.valueOf(isOpen ? 1 : 0), 34).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (!response.isSuccessful()) {
                    ofoFailed(isOpen);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                ofoFailed(isOpen);
            }
        });
    }

    private void ofoFailed(boolean isOpen) {
        // Writes back the opposite of the value sent, which was the value before the switch was
        // toggled. The switch widget itself is not changed here.
        sharedPreference.setOpenForOpportunities(!isOpen);
        // The toast is shown only while the fragment is attached, since a detached fragment has no
        // context.
        if (getContext() != null) {
            Toast.makeText(getContext(), "Something went wrong", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Confirms removal and then picks one of three paths by the project id and its owner. The
     * position must index the list the chosen path removes from.
     */
    public void removeProject(final String pid, final String uid, final String status, final int position) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext())
                .setTitle("Remove Project")
                .setMessage("Are you sure you want to remove this project?")
                .setPositiveButton("Proceed", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // "New" identifies the local draft kept in the database. It is removed
                        // from the view, its uploaded files are sent for removal, and the local
                        // record is deleted, all without a delete request.
                        if (pid.equals("New")) {
                            removeFromView(false, position);

                            Project project = db.getProject("New");
                            if (project != null && project.getUploadList() != null) {
                                Gson gson = new Gson();
                                ArrayList<String> unlinkList = gson.fromJson(project.getUploadList(), new TypeToken<List<String>>() {}.getType());
                                unlinkFiles(unlinkList);
                            }

                            // The draft row is deleted only after its uploads were handed to
                            // unlinkFiles, because the upload list is read from that row.
                            db.deleteProject("New");
                        } else {
                            // The owner deletes the whole project; any other user only removes
                            // their own contribution from it.
                            if (uid.equals(ActivityMain.me.getSqlId())) {
                                deleteProject(pid, uid, status, position);
                            } else {
                                removeMyContribution(pid, position);
                            }
                        }
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        alertDialog.show();
    }

    /**
     * Deletes a project the user owns. A non-cancellable progress dialog blocks input until the
     * reply arrives, and every outcome dismisses it.
     */
    private void deleteProject(final String pid, final String uid, final String status, final int position) {
        final ProgressDialog progressDialog = new ProgressDialog(getContext(), R.style.MyAlertDialogStyle);
        progressDialog.setMessage("Please wait...");
        progressDialog.setCancelable(false);
        progressDialog.show();

        // Action code 19 is sent through the shared credits endpoint with the project and owner
        // ids; the unused fields go as null or 0.
        Tools.getApi(getContext()).postCredits(pid, uid, null, null, 0, null, 19).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    // Status "U" marks the project as unpublished, so the unpublished list is
                    // edited; any other status edits the published list.
                    if (status.equals("U")) {
                        removeFromView(false, position);
                    } else {
                        removeFromView(true, position);
                    }

                    if (getContext() != null) {
                        // A local broadcast tells other registered components in the app that a
                        // project was deleted, so they can update their own data.
                        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("projectDeleted"));
                    }
                } else {
                    Toast.makeText(getContext(), "Something went wrong", Toast.LENGTH_SHORT).show();
                }

                progressDialog.dismiss();
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Toast.makeText(getContext(), "Something went wrong", Toast.LENGTH_SHORT).show();

                progressDialog.dismiss();
            }
        });
    }

    /**
     * Removes one row from the chosen shared list and refreshes its adapter. A bad position is
     * caught and ignored, but the success toast and the title check still run.
     */
    private void removeFromView(boolean isPublished, int position) {
        try {
            if (isPublished) {
                ActivityMain.publishedProjectList.remove(position);
                adapterProject.notifyDataSetChanged();
            } else {
                ActivityMain.unpublishedProjectList.remove(position);
                adapterUnpublished.notifyDataSetChanged();
            }
        } catch (Exception e) {
        }

        Toast.makeText(getContext(), "Project deleted", Toast.LENGTH_SHORT).show();
        checkEmpty();
    }

    /**
     * Removes the user's contribution to another owner's project with action code 37; on success
     * the row is taken from the published list, the only list this path edits.
     */
    private void removeMyContribution(String pid, final int position) {
        final ProgressDialog progressDialog = new ProgressDialog(getContext(), R.style.MyAlertDialogStyle);
        progressDialog.setMessage("Please wait...");
        progressDialog.setCancelable(false);
        progressDialog.show();

        Tools.getApi(getContext()).postCredits(pid, null, null, null, 0, null, 37).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    removeFromView(true, position);
                } else {
                    Toast.makeText(getContext(), "Something went wrong", Toast.LENGTH_SHORT).show();
                }

                progressDialog.dismiss();
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Toast.makeText(getContext(), "Something went wrong", Toast.LENGTH_SHORT).show();

                progressDialog.dismiss();
            }
        });
    }

    /**
     * Called from outside; the null check covers calls made before init has bound the badge view.
     */
    void hideConnectionBadge() {
        if (tvNewConnection != null) {
            tvNewConnection.setVisibility(View.GONE);
        }
    }

    void hideViewBadge() {
        if (tvNewView != null) {
            tvNewView.setVisibility(View.GONE);
        }
    }

    /**
     * Sets the project titles from the two shared lists: both empty shows the empty message and
     * keeps the published title's space; otherwise each title shows only when its list has items.
     */
    void checkEmpty() {
        if (ActivityMain.publishedProjectList.isEmpty() && ActivityMain.unpublishedProjectList.isEmpty()) {
            tvPublishedTitle.setVisibility(View.INVISIBLE);
            tvUnpublishedTitle.setVisibility(View.GONE);
            tvNoProjects.setVisibility(View.VISIBLE);
        } else {
            tvNoProjects.setVisibility(View.GONE);

            if (ActivityMain.publishedProjectList.isEmpty()) {
                tvPublishedTitle.setVisibility(View.GONE);
                tvUnpublishedTitle.setVisibility(View.VISIBLE);
            } else if(ActivityMain.unpublishedProjectList.isEmpty()) {
                tvPublishedTitle.setVisibility(View.VISIBLE);
                tvUnpublishedTitle.setVisibility(View.GONE);
            } else {
                tvPublishedTitle.setVisibility(View.VISIBLE);
                tvUnpublishedTitle.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The badge section is hidden while the badge list is empty and shown again once it is not.
     */
    void checkAchievements() {
        // The whole achievements block is hidden only when all four lists are empty; otherwise
        // each of the four sub-sections shows or hides on its own list.
        if (ActivityMain.badgeList.isEmpty() && ActivityMain.receivedList.isEmpty() && ActivityMain.previousList.isEmpty() && ActivityMain.certificateList.isEmpty()) {
            // Hiding the whole block leaves each sub-section's own visibility as it was from the
            // last check.
            clAchievements.setVisibility(View.GONE);
        } else {
            if (ActivityMain.badgeList.isEmpty()) {
                tvBadgesTitle.setVisibility(View.GONE);
                rvBadges.setVisibility(View.GONE);
            } else {
                tvBadgesTitle.setVisibility(View.VISIBLE);
                rvBadges.setVisibility(View.VISIBLE);
            }
            if (ActivityMain.receivedList.isEmpty()) {
                tvReceived.setVisibility(View.GONE);
                rvReceived.setVisibility(View.GONE);
            } else {
                tvReceived.setVisibility(View.VISIBLE);
                rvReceived.setVisibility(View.VISIBLE);
            }
            if (ActivityMain.previousList.isEmpty()) {
                tvPrevious.setVisibility(View.GONE);
                rvPrevious.setVisibility(View.GONE);
            } else {
                tvPrevious.setVisibility(View.VISIBLE);
                rvPrevious.setVisibility(View.VISIBLE);
            }
            if (ActivityMain.certificateList.isEmpty()) {
                tvCertificates.setVisibility(View.GONE);
                rvCertificates.setVisibility(View.GONE);
            } else {
                tvCertificates.setVisibility(View.VISIBLE);
                rvCertificates.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Asks the server to remove uploaded files. An empty list sends nothing; otherwise the paths
     * go as one JSON array string, for example ["a.jpg","b.jpg"].
     */
    private void unlinkFiles(final ArrayList<String> unlinkList) {
        if (unlinkList.isEmpty()) {
            return;
        }

        Gson gson = new Gson();
        String list = gson.toJson(unlinkList);
        Tools.getApi(getContext()).unlinkFile(list, 1).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // The list is cleared on any server reply, including error codes; a network
                // failure leaves it unchanged and is not reported.
                unlinkList.clear();
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {

            }
        });
    }

    /**
     * Opens a dialog to change the privacy of one published project and saves the chosen level
     * through the server. A pid not found in the published list leaves both privacy and index at
     * 0, so the dialog starts on the public option.
     */
    public void showDialogProjectPrivacy(final String pid) {
        if (getContext() == null) {
            return;
        }

        int privacy = 0, index = 0;
        for (Project project : ActivityMain.publishedProjectList) {
            if (project.getPid().equals(pid)) {
                privacy = project.getPrivacy();
                // indexOf returns the first equal element, which is this same project unless an
                // earlier item compares equal to it.
                index = ActivityMain.publishedProjectList.indexOf(project);
                break;
            }
        }
        final int finalIndex = index;

        // Posted so the scroll runs after the grid has laid out its children; the scroll target is
        // the grid's top plus the chosen child's top inside it.
        rvProjects.post(new Runnable() {
            @Override
            public void run() {
                float y = rvProjects.getY() + rvProjects.getChildAt(finalIndex).getY();
                scrollView.smoothScrollTo(0, (int) y);
            }
        });

        final int finalPrivacy = privacy;

        final Dialog dialog = new Dialog(getContext());
        dialog.setContentView(R.layout.dialog_privacy);

        TextView tvSave = dialog.findViewById(R.id.tvSave);
        TextView tvCancel = dialog.findViewById(R.id.tvCancel);

        final RadioGroup radioGroup = dialog.findViewById(R.id.radioGroup);

        // Stored levels map to buttons as 0 public, 1 companies and any other value contributors.
        if (finalPrivacy == 0) {
            ((RadioButton)dialog.findViewById(R.id.rbPublic)).setChecked(true);
        } else if (finalPrivacy == 1) {
            ((RadioButton)dialog.findViewById(R.id.rbCompanies)).setChecked(true);
        } else {
            ((RadioButton)dialog.findViewById(R.id.rbContributors)).setChecked(true);
        }

        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        tvSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int privacy;
                int checkedId = radioGroup.getCheckedRadioButtonId();
                // The checked button maps back to the stored level; with none checked the id is -1
                // and the level falls back to 0.
                if (checkedId == R.id.rbContributors) {
                    privacy = 2;
                } else if (checkedId == R.id.rbCompanies) {
                    privacy = 1;
                } else {
                    privacy = 0;
                }

                // An offline check runs before anything is shown, so no progress dialog or request
                // is started without a connection.
                if (getContext() != null && !Tools.isOnline(getContext())) {
                    Toast.makeText(getContext(), "No internet connection", Toast.LENGTH_SHORT).show();
                    return;
                }

                final ProgressDialog progressDialog = new ProgressDialog(getContext(), R.style.MyAlertDialogStyle);
                progressDialog.setMessage("Please wait...");
                progressDialog.setCancelable(false);
                progressDialog.show();

                final int newPrivacy = privacy;
                // Action code 36 sends the new level as text; the dialog closes only on success,
                // so the user can retry after an error.
                Tools.getApi(getContext()).postCredits(pid, null, String.valueOf(privacy), null, 0, null, 36).enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        progressDialog.dismiss();
                        if (response.isSuccessful()) {
                            Toast.makeText(getContext(), "Saved", Toast.LENGTH_SHORT).show();

                            dialog.dismiss();

                            // The local copy is updated only after the server accepts the change,
                            // and only that item's row is redrawn.
                            for (Project project : ActivityMain.publishedProjectList) {
                                if (project.getPid().equals(pid)) {
                                    project.setPrivacy(newPrivacy);
                                    adapterProject.notifyItemChanged(ActivityMain.publishedProjectList.indexOf(project));
                                }
                            }
                        } else {
                            Toast.makeText(getContext(), "Something went wrong", Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        progressDialog.dismiss();
                        Toast.makeText(getContext(), "Something went wrong", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });

        //Params
        final WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        // Without a window no size can be set, so the dialog is not shown at all.
        if (dialog.getWindow() == null) {
            return;
        }

        params.copyFrom(dialog.getWindow().getAttributes());
        // The width is nine tenths of the screen, divided first in integers: 1080 px gives (1080 /
        // 10) * 9 = 972 px.
        params.width = (getResources().getDisplayMetrics().widthPixels / 10) * 9;

        dialog.show();
        // The attributes are applied after show, since setting them before the dialog is shown may
        // not take effect.
        dialog.getWindow().setAttributes(params);
    }
}
