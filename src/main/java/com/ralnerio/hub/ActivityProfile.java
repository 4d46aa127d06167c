/*
 * Renders a member's profile screen, which may be the viewer's own, from a remote API. It also
 * lets the viewer connect, accept, cancel or remove a connection, send a message, endorse skills,
 * and open the picture, intro video, résumé or connection lists. onCreate calls init, which builds
 * the views and adapters and then enqueues fetchProfile and fetchProjects without waiting on
 * either. fetchProfile fills the shared user, the counts and skillList, then chains
 * fetchAchievements and setData, both of which need user to be set first. Connection state is kept
 * in local database records keyed by user id and a numeric code. The tvConnect label mirrors those
 * records, and the click handler dispatches on that label.
 */
package com.ralnerio.hub;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.util.Linkify;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.ralnerio.hub.adapters.AdapterBadge;
import com.ralnerio.hub.adapters.AdapterOffer;
import com.ralnerio.hub.adapters.AdapterProject;
import com.ralnerio.hub.adapters.AdapterSkills;
import com.ralnerio.hub.adapters.AdapterViewPager;
import com.ralnerio.hub.data.DatabaseHelper;
import com.ralnerio.hub.data.SharedPreference;
import com.ralnerio.hub.fragments.FragmentUsers;
import com.ralnerio.hub.models.Chat;
import com.ralnerio.hub.models.Credits;
import com.ralnerio.hub.models.Offer;
import com.ralnerio.hub.models.Project;
import com.ralnerio.hub.models.Skill;
import com.ralnerio.hub.models.User;
import com.ralnerio.hub.utils.RecyclerTouchListener;
import com.ralnerio.hub.utils.Tools;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Every clickable view registered in init routes to the single onClick below, which switches on
 * the view id.
 */
public class ActivityProfile extends AppCompatActivity implements View.OnClickListener {

    //Views
    private ImageView ivDp;
    private TextView tvName, tvHeadline, tvBranchYear, tvOrganization, tvCurrentLocation, tvConnect, tvViews, tvConnections, tvShowContact, tvEmail,
            tvSecEmail, tvContact, tvNoSkill, tvBadgesTitle, tvReceived, tvCertificates, tvNoProjects, tvFullResume;
    /**
     * These lists are bound to adapters in init, except rvReceived, which gets no adapter in this
     * class and is only shown or hidden by checkAchievements.
     */
    private RecyclerView rvBadges, rvReceived, rvCertificates, rvProjects;
    private ProgressBar pbLoading, pbAchievements;
    private ConstraintLayout clContact, clAchievements;
    private ProgressDialog progressDialog;

    //Dialogs
    private BottomSheetBehavior<View> bottomSheetBehavior;

    //Lists
    private ArrayList<Skill> skillList = new ArrayList<>();
    /**
     * Holds merged badge entries rather than raw rows: uid keeps the badge key, id counts how many
     * times it was earned, and name accumulates one line of text per earning.
     */
    public ArrayList<Credits> badgeList = new ArrayList<>();
    /**
     * Both lists feed the emptiness checks in checkAchievements; certificateList is appended from
     * the certificates array of the achievements response and backs adapterCertificates.
     */
    public ArrayList<Offer> receivedList = new ArrayList<>(), certificateList = new ArrayList<>();
    /**
     * init replaces this list before building adapterProject, and fetchProjects clears and refills
     * that same instance, so the adapter and the click listener keep pointing at the data shown.
     */
    private ArrayList<Project> projectList = new ArrayList<>();

    //Adapters
    private AdapterSkills adapterSkills;
    AdapterBadge adapterBadge;
    AdapterOffer adapterCertificates;
    private AdapterProject adapterProject;

    //Helpers
    private SharedPreference sharedPreference;
    /**
     * While true, the bottom-sheet callback forces the sheet back to expanded on any other state;
     * onBackPressed clears it so the sheet can actually hide.
     */
    public boolean prevent = true;
    private DatabaseHelper db;

    //Data variables
    private String[] privacies;
    /**
     * myId comes from the locally stored profile and userId from the "User Id" intent extra; when
     * they are equal, the viewer is looking at their own profile.
     */
    private String myId, userId;
    /**
     * Stays null until fetchProfile gets a body, which is why the connect, connections and picture
     * click cases return early when it is null.
     */
    private User user;
    /**
     * Read from the profile response; they feed the spanned labels in setData and the tab
     * arguments in setupViewPager.
     */
    private int connectionCount, viewCount, mutualCount;

    /**
     * When offline, the activity finishes before any layout is inflated, so init and every view
     * lookup are skipped entirely.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Get intent data
        userId = getIntent().getStringExtra("User Id");

        //Initialize helpers
        db = new DatabaseHelper(this);
        sharedPreference = new SharedPreference(this);

        //Setting my id
        myId = db.getProfile().getSqlId();

        if (Tools.isOnline(this)) {
            init();
        } else {
            Toast.makeText(this, "No internet connection", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * Inflates the layout, wires the recycler views to their adapters, and then starts both
     * network loads; the views must exist before any callback tries to fill them.
     */
    private void init() {
        setContentView(R.layout.activity_profile);

        //Initialize dialogs
        bottomSheetBehavior = BottomSheetBehavior.from(findViewById(R.id.bottomSheet));
        // Starts hidden so the sheet appears only when initBottomSheet expands it from the
        // connections label.
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);

        //Initialize views
        ivDp = findViewById(R.id.ivDp);
        tvName = findViewById(R.id.tvName);
        tvHeadline = findViewById(R.id.tvHeadline);
        tvBranchYear = findViewById(R.id.tvBranchYear);
        tvOrganization = findViewById(R.id.tvOrganization);
        tvCurrentLocation = findViewById(R.id.tvCurrentLocation);
        TextView tvMessage = findViewById(R.id.tvMessage);
        tvConnect = findViewById(R.id.tvConnect);
        tvViews = findViewById(R.id.tvViews);
        tvConnections = findViewById(R.id.tvConnections);
        tvShowContact = findViewById(R.id.tvShowContact);
        clContact = findViewById(R.id.clContact);
        tvEmail = findViewById(R.id.tvEmail);
        tvSecEmail = findViewById(R.id.tvSecEmail);
        tvContact = findViewById(R.id.tvContact);
        tvNoSkill = findViewById(R.id.tvNoSkill);
        pbAchievements = findViewById(R.id.pbAchievements);
        clAchievements = findViewById(R.id.clAchievements);
        tvBadgesTitle = findViewById(R.id.tvBadgesTitle);
        rvBadges = findViewById(R.id.rvBadges);
        tvReceived = findViewById(R.id.tvReceived);
        rvReceived = findViewById(R.id.rvReceived);
        tvCertificates = findViewById(R.id.tvCertificates);
        rvCertificates = findViewById(R.id.rvCertificates);
        rvProjects = findViewById(R.id.rvPublished);
        tvNoProjects = findViewById(R.id.tvNoProjects);
        pbLoading = findViewById(R.id.pbLoading);
        tvFullResume = findViewById(R.id.tvFullResume);

        //Skill list
        skillList = new ArrayList<>();
        adapterSkills = new AdapterSkills(this, skillList, 2);

        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        RecyclerView.LayoutManager layoutManagerSkills = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManagerSkills);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapterSkills);

        //Initialize recycler views
        adapterBadge = new AdapterBadge(this, badgeList);
        RecyclerView.LayoutManager layoutManagerBadges = new LinearLayoutManager(this);
        rvBadges.setLayoutManager(layoutManagerBadges);
        rvBadges.setItemAnimator(new DefaultItemAnimator());
        rvBadges.setAdapter(adapterBadge);

        adapterCertificates = new AdapterOffer(null, this, certificateList);
        RecyclerView.LayoutManager layoutManagerCertificates = new LinearLayoutManager(this);
        rvCertificates.setLayoutManager(layoutManagerCertificates);
        rvCertificates.setItemAnimator(new DefaultItemAnimator());
        rvCertificates.setAdapter(adapterCertificates);

        projectList = new ArrayList<>();
        adapterProject = new AdapterProject(null, this, projectList);
        // Two-column grid in which most projects take one cell each.
        GridLayoutManager layoutManagerProject = new GridLayoutManager(this, 2);
        layoutManagerProject.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            // Items whose adapter view type is 1 take both columns. For example, a type-1 item at
            // position 0 fills the first row on its own, while the type-0 items at positions 1 and
            // 2 share the next row.
            @Override
            public int getSpanSize(int position) {
                //View type 1 spans the full width
                if (adapterProject.getItemViewType(position) == 1) {
                    return 2;
                }
                return 1;
            }
        });
        rvProjects.setLayoutManager(layoutManagerProject);
        rvProjects.setItemAnimator(new DefaultItemAnimator());
        rvProjects.setAdapter(adapterProject);

        //Views
        findViewById(R.id.swipeRefreshLayout).setEnabled(false);

        ((TextView) findViewById(R.id.tvProfile)).setText("Profile");
        findViewById(R.id.ivEdit).setVisibility(View.GONE);

        // Second connectivity check. If it fails here, the views stay inflated but nothing is
        // fetched and no click listeners are attached, the back button included.
        if (!Tools.isOnline(ActivityProfile.this)) {
            Toast.makeText(ActivityProfile.this, "No internet connection", Toast.LENGTH_SHORT).show();
            return;
        }

        //Fetch data
        fetchProfile(userId);
        fetchProjects();

        //Click listeners
        ivDp.setOnClickListener(this);
        tvConnections.setOnClickListener(this);
        tvViews.setOnClickListener(ActivityProfile.this);
        tvShowContact.setOnClickListener(this);
        tvMessage.setOnClickListener(this);
        tvConnect.setOnClickListener(this);
        tvContact.setOnClickListener(this);
        findViewById(R.id.ibBack).setOnClickListener(this);
        tvFullResume.setOnClickListener(this);

        // These controls are set for every profile viewed here: back is shown, while project
        // adding, settings and the open toggle are removed.
        findViewById(R.id.ibBack).setVisibility(View.VISIBLE);
        findViewById(R.id.ivAddProject).setVisibility(View.GONE);
        findViewById(R.id.tvPublishedTitle).setVisibility(View.GONE);
        findViewById(R.id.tvUnpublishedTitle).setVisibility(View.INVISIBLE);
        findViewById(R.id.ibSettings).setVisibility(View.GONE);
        findViewById(R.id.tvOpen).setVisibility(View.GONE);
        findViewById(R.id.swOpen).setVisibility(View.GONE);
    }

    /**
     * Fills every profile view from user, so it must run only after fetchProfile has assigned
     * user. It is called from that success path.
     */
    private void setData() {
        //Getting privacy settings in string array
        privacies = user.getPrivacies().split("~");

        //If it's my profile
        if (myId.equals(userId)) {
            findViewById(R.id.linearLayout).setVisibility(View.GONE);
        }

        //Loading user picture if available
        if (!user.getDp().equals("")) {
            Glide.with(getApplicationContext()).load(user.getDp()).apply(new RequestOptions().override(ivDp.getWidth(), ivDp.getHeight()).circleCrop())
                    .placeholder(R.drawable.ic_user_2).into(ivDp);
        } else {
            Glide.with(getApplicationContext()).load(R.drawable.ic_user_2).apply(new RequestOptions().override(ivDp.getWidth(), ivDp.getHeight()).circleCrop()).into(ivDp);
        }

        //Add gradient on item if intro video is available
        if (!user.getIntroVideo().equals("") && !privacies[5].equals("2")) {
            if (privacies[5].equals("0") || (privacies[5].equals("1") && db.userExistInNS(String.valueOf(user.getSqlId()), 0))) {
                ivDp.setBackground(getResources().getDrawable(R.drawable.bg_oval_gradient));
            } else {
                ivDp.setBackground(getResources().getDrawable(R.drawable.bg_oval_white_no_padding));
            }
        } else {
            ivDp.setBackground(getResources().getDrawable(R.drawable.bg_oval_white_no_padding));
        }

        //Setting name of user
        String fullName = user.getFirstName();
        if (!user.getLastName().equals(""))
            fullName += " " + user.getLastName();
        tvName.setText(fullName);

        //Show headline if not empty
        if (!user.getHeadline().equals("")) {
            tvHeadline.setVisibility(View.VISIBLE);
            tvHeadline.setText(user.getHeadline());
        }

        //Setting branch and year
        if (user.getType() == 1) {
            tvBranchYear.setText("GrowVation User");
        } else {
            if (user.getCollege() != -1) {
                //Show college
                tvOrganization.setText(user.getCollegeName());

                if (user.getType() == 0) {
                    // Uses the same arithmetic as fetchProfile: calendar year minus 2000 minus the
                    // stored start year. A start year of 21 read three calendar years later gives
                    // 3.
                    int year = Calendar.getInstance().get(Calendar.YEAR) - user.getStartYear() - 2000;
                    int month = Calendar.getInstance().get(Calendar.MONTH) + 1;
                    if (user.getBranchSem().equals("Passed Out")) {
                        tvBranchYear.setText("Engineer");
                    } else {
                        // In year 4 after June the label becomes "Engineer". fetchProfile marks
                        // that same case "Passed Out", so both branches agree.
                        if (year == 4) {
                            if (month > 6) {
                                tvBranchYear.setText("Engineer");
                            } else {
                                // branchSem is expected to be a three-character branch
                                // abbreviation followed by a semester number. For example, "ABC5"
                                // gives the branch from "ABC" and the year text from the integer
                                // 5.
                                tvBranchYear.setText(Tools.getBranchFromAbbreviation(this, user.getBranchSem().substring(0, 3)) + " | " + Tools.getYearFromInt(Integer.parseInt(user.getBranchSem().substring(3))));
                            }
                        } else {
                            tvBranchYear.setText(Tools.getBranchFromAbbreviation(this, user.getBranchSem().substring(0, 3)) + " | " + Tools.getYearFromInt(Integer.parseInt(user.getBranchSem().substring(3))));
                        }
                    }
                } else if (user.getType() == 2) {
                    tvBranchYear.setText("Faculty at " + user.getCollegeName());
                }
            } else {
                //Hide branch and year and show organization
                tvBranchYear.setVisibility(View.GONE);
                if (!user.getOrganization().equals(""))
                    tvOrganization.setText(user.getOrganization());
                else
                    tvOrganization.setText(user.getCollegeName());
            }
        }

        //Show current location
        if (!user.getCurrentLocation().equals("")) {
            tvCurrentLocation.setVisibility(View.VISIBLE);
            tvCurrentLocation.setText(user.getCurrentLocation());
        }

        //If already connected
        if (db.userExistInNS(user.getSqlId(), 0)) {
            tvConnect.setText("Remove Connection");
            tvConnect.setBackgroundResource(R.drawable.bg_rounded_image);
            tvConnect.setTextColor(Color.BLACK);
        }

        //If invitation sent
        if (db.userExistInNS(user.getSqlId(), 3)) {
            tvConnect.setText("Cancel Request");
            tvConnect.setBackgroundResource(R.drawable.bg_rounded_image);
            tvConnect.setTextColor(Color.BLACK);
        }

        //If invitation received
        if (db.userExistInNS(user.getSqlId(), 1)) {
            tvConnect.setText("Accept");
            tvConnect.setBackgroundResource(R.drawable.bg_rounded_button);
            tvConnect.setTextColor(Color.WHITE);
        }

        //Setting up views
        String viewParts = viewCount + "\nProfile Views";
        SpannableString spannableString1 = new SpannableString(viewParts);
        ForegroundColorSpan foregroundColorSpan1 = new ForegroundColorSpan(Color.rgb(17, 17, 17));
        spannableString1.setSpan(foregroundColorSpan1, viewParts.length() - 13, viewParts.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvViews.setText(spannableString1);

        //Setting up connections
        String connectionParts = connectionCount + "\nConnections";
        SpannableString spannableString = new SpannableString(connectionParts);
        ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(Color.rgb(17, 17, 17));
        spannableString.setSpan(foregroundColorSpan, connectionParts.length() - 11, connectionParts.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvConnections.setText(spannableString);

        //Setup email id
        tvEmail.setText(user.getEmail());
        if (user.getsEmail().equals(""))
            tvSecEmail.setVisibility(View.GONE);
        else {
            tvSecEmail.setVisibility(View.VISIBLE);
            tvSecEmail.setText(user.getsEmail());
        }

        //Setup contact
        if (!user.getContact().equals("") && !privacies[3].equals("2")) {
            if (privacies[3].equals("0") || (privacies[3].equals("1") && db.userExistInNS(String.valueOf(user.getSqlId()), 0))) {
                findViewById(R.id.ivContact).setVisibility(View.VISIBLE);
                tvContact.setVisibility(View.VISIBLE);
                tvContact.setText(user.getContact());
            }
        }

        //Email privacy
        if (privacies[0].equals("2")) {
            if (tvContact.getVisibility() == View.GONE)
                tvShowContact.setVisibility(View.GONE);
            else {
                tvEmail.setVisibility(View.GONE);
                findViewById(R.id.ibEmail).setVisibility(View.GONE);
            }
        }

        //Resume button
        if (privacies[4].equals("0") || (privacies[4].equals("1") && db.userExistInNS(String.valueOf(user.getSqlId()), 0))) {
            tvFullResume.setVisibility(View.VISIBLE);
        } else {
            tvFullResume.setVisibility(View.GONE);
        }

        // Email limited to connections. A connected viewer sees the email. An unconnected viewer
        // loses the whole toggle when there is no contact, or just the email row when a contact is
        // shown.
        if (privacies[0].equals("1")) {
            if (tvContact.getVisibility() == View.GONE) {
                if (db.userExistInNS(String.valueOf(user.getSqlId()), 0)) {
                    tvEmail.setVisibility(View.VISIBLE);
                    findViewById(R.id.ibEmail).setVisibility(View.VISIBLE);
                } else
                    tvShowContact.setVisibility(View.GONE);
            } else {
                if (db.userExistInNS(String.valueOf(user.getSqlId()), 0)) {
                    tvEmail.setVisibility(View.VISIBLE);
                    findViewById(R.id.ibEmail).setVisibility(View.VISIBLE);
                } else {
                    tvEmail.setVisibility(View.GONE);
                    findViewById(R.id.ibEmail).setVisibility(View.GONE);
                }
            }
        }

        //Converting text to links
        Linkify.addLinks(tvEmail, Linkify.ALL);
        Linkify.addLinks(tvSecEmail, Linkify.ALL);
        Linkify.addLinks(tvContact, Linkify.ALL);

        //Hide full resume button
        if (user.getCvCount() == 0)
            tvFullResume.setVisibility(View.GONE);

        //If profile id is my id
        if (userId.equals(myId)) {
            tvEmail.setVisibility(View.VISIBLE);
            findViewById(R.id.ibEmail).setVisibility(View.VISIBLE);
            tvContact.setVisibility(View.VISIBLE);
            findViewById(R.id.ivContact).setVisibility(View.VISIBLE);
            tvFullResume.setVisibility(View.VISIBLE);
        }

        //********************************************Project Click Listener Code*************************************************************
        rvProjects.addOnItemTouchListener(new RecyclerTouchListener(this, rvProjects, new RecyclerTouchListener.ClickListener() {
            @Override
            public void onClick(View view, int position) {
                Project item = projectList.get(position);
                Intent intent = new Intent(ActivityProfile.this, ActivityExplore.class);
                intent.putExtra("Pid", item.getPid());
                intent.putExtra("Uid", userId);
                startActivity(intent);

                //Setting views
                item.setViews(item.getViews() + 1);
                adapterProject.notifyItemChanged(position);
            }

            @Override
            public void onLongClick(View view, int position) {

            }
        }));
        //********************************************Project Click Listener Code*************************************************************
    }

    @Override
    public void onClick(View v) {
        // Each case that needs profile data either guards against a null user or can only be
        // reached after setData has run.
        switch (v.getId()) {
            // Toggles the contact block, and the label text tracks its current visibility.
            case R.id.tvShowContact:
                if (clContact.getVisibility() == View.GONE) {
                    tvShowContact.setText("Hide contact info");
                    clContact.setVisibility(View.VISIBLE);
                } else {
                    tvShowContact.setText("Show contact info");
                    clContact.setVisibility(View.GONE);
                }
                break;
            case R.id.ibBack:
                finish();
                break;
            // ActivityCV is opened by username rather than by id.
            case R.id.tvFullResume: {
                Intent intent = new Intent(this, ActivityCV.class);
                intent.putExtra("username", user.getUsername());
                startActivity(intent);
                break;
            }
            case R.id.tvMessage:
                // Messaging is gated by a locally stored beta flag; other users only get a toast.
                if (sharedPreference.isBetaUser()) {
                    //Open chat
                    if (db.getChat(userId, "Invite") == null) {
                        //Create chat
                        Intent messageIntent = new Intent(this, ActivityChat.class);
                        messageIntent.putExtra("uid", userId);
                        messageIntent.putExtra("isConnection", db.userExistInNS(userId, 0));
                        Chat chat;
                        if (!user.getLastName().equals(""))
                            chat = new Chat(userId, user.getFirstName() + " " + user.getLastName(), user.getDp(), 0, 0, user.getHeadline(), "0000-00-00 00:00:00", "Chat", 0, 0, 0, 0);
                        else
                            chat = new Chat(userId, user.getFirstName(), user.getDp(), 0, 0, user.getHeadline(), "0000-00-00 00:00:00", "Chat", 0, 0, 0, 0);
                        messageIntent.putExtra("chat", chat);
                        startActivity(messageIntent);
                    } else if (db.getChat(userId, "Invite").getStatus() == 0) {
                        startActivity(new Intent(this, ActivityChats.class));
                    } else {
                        Intent messageIntent = new Intent(this, ActivityInvites.class);
                        messageIntent.putExtra("type", "Ignored Invites");
                        startActivity(messageIntent);
                    }
                } else
                    //Show disabled message
                    Toast.makeText(this, "Messaging feature has been disabled for now", Toast.LENGTH_SHORT).show();
                break;
            case R.id.tvConnect:
                // Connection actions need user, because their requests and local records use its
                // id and name.
                if (user == null) break;
                if (!Tools.isOnline(this)) {
                    Toast.makeText(this, "No internet connection", Toast.LENGTH_SHORT).show();
                } else {

                    // The label doubles as the state machine. "Accept" accepts, "Connect" sends an
                    // invite, and "Remove Connection" asks for confirmation first. Any other
                    // label, "Cancel Request" included, cancels a sent request.
                    if (tvConnect.getText().equals("Accept")) {
                        acceptInvitation(user.getSqlId(), user.getFirstName());
                    } else if (tvConnect.getText().equals("Connect")) {
                        //Send connection request
                        sendInvite(user.getSqlId());
                    } else if (tvConnect.getText().equals("Remove Connection")) {
                        //Remove connection
                        new AlertDialog.Builder(ActivityProfile.this)
                                .setTitle("Remove connection")
                                .setMessage("Are you sure you want to remove this connection?")
                                .setPositiveButton("Proceed", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        removeConnection(user);
                                    }
                                })
                                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                })
                                .show();
                    } else {
                        //Cancel sent request
                        cancelRequest(userId);
                    }
                }
                break;
            case R.id.tvConnections:
                if (user == null) break;
                // Own profile opens the full network screen. Another user's lists open only when
                // the count is non-zero and privacy index 1 allows the viewer; otherwise the tap
                // does nothing.
                if (myId.equals(userId)) {
                    startActivity(new Intent(this, ActivityNetwork.class));
                } else {
                    if (connectionCount != 0 && !privacies[1].equals("2")) {
                        if (privacies[1].equals("0") || (privacies[1].equals("1") && db.userExistInNS(userId, 0))) {
                            initBottomSheet();
                        }
                    }
                }
                break;
            case R.id.ivDp:
                if (user == null) break;
                // Picks the action from what exists. A picture alone opens it full-screen. A video
                // alone plays only if privacy index 5 allows. Both together offer a chooser when
                // the video is allowed, and fall back to the picture otherwise. Neither does
                // nothing.
                if (!user.getDp().equals("") && user.getIntroVideo().equals("")) {
                    Intent intent = new Intent(this, ActivityFullscreenImage.class);
                    intent.putExtra("Link", user.getDp());
                    intent.putExtra("Image Name", user.getFirstName() + user.getSqlId() + "_dp.jpg");
                    intent.putExtra("Item", "Gallery");
                    startActivity(intent);
                } else if (user.getDp().equals("") && !user.getIntroVideo().equals("")) {
                    if (!privacies[5].equals("2")) {
                        if (privacies[5].equals("0") || (privacies[5].equals("1") && db.userExistInNS(String.valueOf(user.getSqlId()), 0))) {
                            Intent videoIntent = new Intent(this, ActivityVideo.class);
                            // Reduces the stored link to a bare video id. A watch-page link loses
                            // its prefix and everything from the first '&', so extra query
                            // parameters are dropped. An embed link loses its prefix. Anything
                            // else is treated as a short link, and only that prefix is removed.
                            videoIntent.putExtra("Video Id", user.getIntroVideo().contains("https://www.youtube.com/watch?v=") ?
                                    user.getIntroVideo().replace("https://www.youtube.com/watch?v=", "").split("&")[0] :
                                    user.getIntroVideo().contains("https://www.youtube.com/embed/") ?
                                            user.getIntroVideo().replace("https://www.youtube.com/embed/", "") :
                                            user.getIntroVideo().replace("https://youtu.be/", ""));
                            videoIntent.putExtra("User", user);
                            // The user and the loaded skills travel with the video, so the player
                            // screen does not refetch them.
                            videoIntent.putExtra("Skill List", skillList);
                            startActivity(videoIntent);
                        }
                    }
                } else if (!user.getDp().equals("") && !user.getIntroVideo().equals("")) {
                    if (!privacies[5].equals("2") && (privacies[5].equals("0") || (privacies[5].equals("1") && db.userExistInNS(String.valueOf(user.getSqlId()), 0)))) {
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
                        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(
                                this,
                                android.R.layout.simple_list_item_1);
                        arrayAdapter.add("View Profile Picture");
                        arrayAdapter.add("View Intro Video");
                        alertDialog.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Index 0 and 1 follow the order the two entries were added to the
                                // adapter above.
                                if (which == 0) {
                                    Intent intent = new Intent(ActivityProfile.this, ActivityFullscreenImage.class);
                                    intent.putExtra("Link", user.getDp());
                                    intent.putExtra("Image Name", user.getFirstName() + user.getSqlId() + "_dp.jpg");
                                    intent.putExtra("Item", "Gallery");
                                    startActivity(intent);
                                } else if (which == 1) {
                                    Intent videoIntent = new Intent(ActivityProfile.this, ActivityVideo.class);
                                    videoIntent.putExtra("Video Id", user.getIntroVideo().contains("https://www.youtube.com/watch?v=") ?
                                            user.getIntroVideo().replace("https://www.youtube.com/watch?v=", "").split("&")[0] :
                                            user.getIntroVideo().contains("https://www.youtube.com/embed/") ?
                                                    user.getIntroVideo().replace("https://www.youtube.com/embed/", "") :
                                                    user.getIntroVideo().replace("https://youtu.be/", ""));
                                    videoIntent.putExtra("User", user);
                                    videoIntent.putExtra("Skill List", skillList);
                                    startActivity(videoIntent);
                                }
                            }
                        });
                        alertDialog.show();
                    } else {
                        Intent intent = new Intent(this, ActivityFullscreenImage.class);
                        intent.putExtra("Link", user.getDp());
                        intent.putExtra("Image Name", user.getFirstName() + user.getSqlId() + "_dp.jpg");
                        intent.putExtra("Item", "Gallery");
                        startActivity(intent);
                    }
                }
                break;
        }
    }

    /**
     * Sets up the two tabs and expands the sheet. The nested back and title views belong to the
     * sheet and are removed here, so only the system back closes it.
     */
    private void initBottomSheet() {
        ViewPager viewPager = findViewById(R.id.viewpager);
        setupViewPager(viewPager);
        TabLayout tabLayout = findViewById(R.id.tabLayout);
        tabLayout.setupWithViewPager(viewPager);

        //Hide back button
        findViewById(R.id.ibNBack).setVisibility(View.GONE);
        findViewById(R.id.tvNTitle).setVisibility(View.GONE);

        // Expanding first and then setting prevent keeps drags and swipes from collapsing the
        // sheet, because the callback below snaps it back; onBackPressed is the only path that
        // clears prevent and hides it.
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        prevent = true;
        bottomSheetBehavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                if (prevent && newState != BottomSheetBehavior.STATE_EXPANDED) {
                    bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                }
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {

            }
        });
    }

    /**
     * Two FragmentUsers instances share the profile id and differ only in the "Is Mutual" flag and
     * the count passed along, giving an "All" tab and a "Mutual" tab.
     */
    private void setupViewPager(ViewPager viewPager) {
        AdapterViewPager adapter = new AdapterViewPager(getSupportFragmentManager());

        Bundle bundle1 = new Bundle();
        bundle1.putBoolean("Is Mutual", false);
        bundle1.putString("User Id", userId);
        bundle1.putInt("Connection Count", connectionCount);
        FragmentUsers allFragment = new FragmentUsers();
        allFragment.setArguments(bundle1);
        adapter.addFragment(allFragment, "All");

        Bundle bundle2 = new Bundle();
        bundle2.putBoolean("Is Mutual", true);
        bundle2.putString("User Id", userId);
        bundle2.putInt("Connection Count", mutualCount);
        FragmentUsers mutualFragment = new FragmentUsers();
        mutualFragment.setArguments(bundle2);
        adapter.addFragment(mutualFragment, "Mutual");

        viewPager.setAdapter(adapter);
    }

    /**
     * Shows a blocking dialog, requests the profile and skills, builds user, and then chains the
     * follow-up work. The dialog is dismissed on every outcome so the screen never stays locked.
     */
    private void fetchProfile(String uid) {
        progressDialog = getProgressDialog();
        progressDialog.show();
        Tools.getApi(getApplicationContext()).getProfile(uid, null, null, 5).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // A null body, for example on a non-success HTTP status, just closes the dialog;
                // user stays null and the views keep their layout defaults.
                JsonObject result = response.body();
                if (result != null) {
                    //User info
                    JsonObject userInfo = result.get("user").getAsJsonArray().get(0).getAsJsonObject();

                    //Setting user
                    user = new User();
                    user.setSqlId(userInfo.get("uid").getAsString());
                    user.setFirstName(userInfo.get("first_name").getAsString());
                    user.setLastName(userInfo.get("last_name").getAsString());
                    user.setEmail(userInfo.get("email").getAsString());
                    user.setsEmail(userInfo.get("s_email").getAsString());
                    user.setDp(userInfo.get("dp").getAsString());
                    user.setUsername(userInfo.get("username").getAsString());
                    user.setIntroVideo(userInfo.get("intro_video").getAsString());
                    user.setContact(userInfo.get("contact").getAsString());
                    user.setCollege(userInfo.get("cid").getAsInt());
                    user.setType(userInfo.get("type").getAsInt());
                    user.setCollegeName(userInfo.get("college_name").getAsString());
                    user.setStartYear(userInfo.get("start_year").getAsInt());
                    user.setHeadline(userInfo.get("headline").getAsString());
                    user.setOrganization(userInfo.get("organization").getAsString());
                    user.setCurrentLocation(userInfo.get("current_location").getAsString());
                    user.setReferralCode(userInfo.get("referral_code").getAsString());
                    user.setFcmToken(userInfo.get("fcm_token").getAsString());
                    user.setPrivacies(userInfo.get("privacies").getAsString());
                    user.setCvCount(userInfo.get("cv_count").getAsInt());
                    String branch = userInfo.get("branch").getAsString();
                    // Derives the current semester from the start year and month. For example,
                    // year 1 in August gives branch + "3", year 4 in March gives branch + "8", and
                    // year 5 or later gives "Passed Out".
                    int year = Calendar.getInstance().get(Calendar.YEAR) - user.getStartYear() - 2000;
                    int month = Calendar.getInstance().get(Calendar.MONTH) + 1;
                    String branchSem;
                    // A stored start year of exactly 1 skips the calculation and is always treated
                    // as "Passed Out".
                    if (user.getStartYear() == 1) {
                        branchSem = "Passed Out";
                    } else {
                        switch (year) {
                            case 0:
                                branchSem = branch + "1";
                                break;
                            case 1:
                                branchSem = month > 6 ? branch + "3" : branch + "2";
                                break;
                            case 2:
                                branchSem = month > 6 ? branch + "5" : branch + "4";
                                break;
                            case 3:
                                branchSem = month > 6 ? branch + "7" : branch + "6";
                                break;
                            case 4:
                                if (month <= 6) {
                                    branchSem = branch + "8";
                                } else {
                                    branchSem = "Passed Out";
                                }
                                break;
                            default:
                                branchSem = "Passed Out";
                                break;
                        }
                    }
                    user.setBranchSem(branchSem);

                    //Fetching profile info
                    connectionCount = userInfo.get("connection_count").getAsInt();
                    viewCount = userInfo.get("view_count").getAsInt();
                    mutualCount = userInfo.get("mutual_count").getAsInt();

                    //Getting skills if any
                    JsonArray skills = result.get("skills").getAsJsonArray();
                    // At most the first three skills are shown; the loop stops early when fewer
                    // come back.
                    for (int i = 0; i < 3; i++) {
                        if (skills.size() > i) {
                            JsonObject skillObject = skills.get(i).getAsJsonObject();

                            //Setting skill data
                            Skill skill = new Skill(skillObject.get("sid").getAsInt(), skillObject.get("title").getAsString(), skillObject.get("e_count").getAsInt(), skillObject.get("is_endorsed").getAsInt());

                            //Adding skill to list
                            skillList.add(skill);
                        } else {
                            break;
                        }
                    }

                    //Notify adapter of data change
                    adapterSkills.notifyDataSetChanged();

                    //Check data
                    if (skillList.isEmpty()) {
                        tvNoSkill.setVisibility(View.VISIBLE);
                    } else {
                        tvNoSkill.setVisibility(View.GONE);
                    }

                    //Adding profile view
                    if (!myId.equals(userId))
                        addProfileView(user.getSqlId());

                    //Dismiss dialog
                    progressDialog.dismiss();

                    //Fetch achievements
                    fetchAchievements(userId);

                    //Set data
                    setData();
                } else {
                    progressDialog.dismiss();
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                progressDialog.dismiss();
                Toast.makeText(ActivityProfile.this, "Something went wrong", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Loads the projects and keeps only entries flagged "show" whose status is "P". The progress
     * bar and the empty message are settled on both success and failure.
     */
    public void fetchProjects() {
        pbLoading.setVisibility(View.VISIBLE);
        tvNoProjects.setVisibility(View.GONE);

        Tools.getApi(this).getProject(userId, 12).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

                JsonObject result = response.body();
                if (result != null) {

                    //Clearing previous data
                    projectList.clear();

                    JsonArray projects = result.get("projects").getAsJsonArray();
                    for (int i = 0; i < projects.size(); i++) {
                        JsonObject projectObject = projects.get(i).getAsJsonObject();
                        boolean shouldShow = projectObject.get("show").getAsBoolean();
                        if (shouldShow) {
                            Project project = new Project();
                            project.setPid(projectObject.get("pid").getAsString());
                            project.setUid(projectObject.get("uid").getAsString());
                            project.setTitle(projectObject.get("title").getAsString());
                            project.setCoverLink(projectObject.get("cover_link").getAsString());
                            project.setLikes(projectObject.get("like_count").getAsInt());
                            project.setViews(projectObject.get("view_count").getAsInt());
                            project.setStatus(projectObject.get("status").getAsString());
                            if (project.getStatus().equals("P")) projectList.add(project);
                        }
                    }
                }

                // Runs even when the body is null, so the loading bar always clears and checkEmpty
                // decides between the list and the empty message.
                adapterProject.notifyDataSetChanged();
                pbLoading.setVisibility(View.GONE);
                checkEmpty();
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                pbLoading.setVisibility(View.GONE);
                checkEmpty();
            }
        });
    }

    /**
     * The second request argument is the display name, first name plus the last name when present.
     * The achievements section stays hidden behind a spinner until the response arrives.
     */
    void fetchAchievements(String uid) {
        pbAchievements.setVisibility(View.VISIBLE);
        clAchievements.setVisibility(View.GONE);

        Tools.getApi(this).getProfile(uid, user.getFirstName() + (user.getLastName().equals("") ? "" : " " + user.getLastName()), null, 32).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                JsonObject result = response.body();
                if (result != null) {
                    // Raw badge rows are gathered first, then merged into badgeList, so that
                    // repeated earnings of the same badge collapse into one item.
                    ArrayList<Credits> temp = new ArrayList<>();
                    JsonArray credits = result.get("badges").getAsJsonArray();
                    for (int i = 0; i < credits.size(); i++) {
                        JsonObject creditsObject = credits.get(i).getAsJsonObject();

                        Credits credits_item = new Credits();
                        credits_item.setUid(creditsObject.get("badge").getAsString());
                        credits_item.setName(creditsObject.get("title").getAsString());
                        credits_item.setHeadline(creditsObject.get("result").getAsString());
                        temp.add(credits_item);
                    }
                    //Merging entries of the same badge
                    for (Credits credits_item : temp) {
                        if (badgeExists(credits_item.getUid()) != -1) {
                            // badgeExists runs twice per match, once for the test and once for the
                            // index; both scans return the same index.
                            Credits credits_item_2 = badgeList.get(badgeExists(credits_item.getUid()));
                            credits_item_2.setId(credits_item_2.getId() + 1);
                            credits_item_2.setName(credits_item_2.getName() + "\nEarned for securing " + credits_item.getHeadline() + " title in " + credits_item.getName() + " hackathon");
                        } else {
                            Credits credits_item_2 = new Credits(1, credits_item.getUid(), "Earned for securing " + credits_item.getHeadline() + " title in " + credits_item.getName() + " hackathon", null, null, null, 0, 0);
                            badgeList.add(credits_item_2);
                        }
                    }
                    adapterBadge.notifyDataSetChanged();

                    //Certificates
                    JsonArray certificates = result.get("certificates").getAsJsonArray();
                    for (int i = 0; i < certificates.size(); i++) {
                        JsonObject certificateObject = certificates.get(i).getAsJsonObject();

                        // Certificates reuse the Offer model with id 0: name, issuer, link and
                        // modified time come from the response, and the other fields are null.
                        Offer offer_item = new Offer(0, null, certificateObject.get("name").getAsString(), certificateObject.get("c_name").getAsString(), certificateObject.get("link").getAsString(), certificateObject.get("modified").getAsString(), null);
                        certificateList.add(offer_item);
                    }
                    adapterCertificates.notifyDataSetChanged();
                }
                // The section is revealed on any response, even an empty body. checkAchievements
                // then hides it again if every list is empty. On failure the section stays hidden
                // from the start of the call.
                clAchievements.setVisibility(View.VISIBLE);
                pbAchievements.setVisibility(View.GONE);

                checkAchievements();
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                pbAchievements.setVisibility(View.GONE);

                checkAchievements();
            }
        });
    }

    /**
     * Linear scan that returns the index of the last entry whose uid matches, or -1 when none
     * does. Because merging keeps keys unique, the last match is also the only one.
     */
    private int badgeExists(String uid) {
        int tracker = -1;
        for (int i = 0; i < badgeList.size(); i++) {
            if (badgeList.get(i).getUid().equals(uid)) tracker = i;
        }
        return tracker;
    }

    /**
     * On the owner's profile, a tap on a skill opens the list of endorsers. On another profile, it
     * sends an endorse or un-endorse request chosen by the skill's current flag.
     */
    public void toggleEndorse(Skill skill, int position) {
        if (myId.equals(userId)) {
            Intent intent = new Intent(this, ActivityEndorses.class);
            intent.putExtra("Sid", skill.getSid());
            intent.putExtra("E Count", skill.geteCount());
            startActivity(intent);
        } else {
            Call<ResponseBody> call;
            if (skill.getIsEndorsed() == 0)
                call = Tools.getApi(this).updateNetworkStats(String.valueOf(skill.getSid()), 8);
            else
                call = Tools.getApi(this).updateNetworkStats(String.valueOf(skill.getSid()), 9);
            // The server's answer is ignored. The flag and count flip locally right away, so a
            // count of 4 shows 5 after endorsing, whether or not the request succeeds.
            call.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {

                }
            });
            if (skill.getIsEndorsed() == 0) {
                skill.setIsEndorsed(1);
                skill.seteCount(skill.geteCount() + 1);
            } else {
                skill.setIsEndorsed(0);
                skill.seteCount(skill.geteCount() - 1);
            }
            adapterSkills.notifyItemChanged(position);
        }
    }

    /**
     * Fire-and-forget: neither the response nor a failure changes anything on screen.
     */
    private void addProfileView(String uid) {
        Tools.getApi(this).updateNetworkStats(uid, 5).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {

            }
        });
    }

    /**
     * Uses a local dialog rather than the field, so this dialog is the one its callbacks dismiss
     * even if another call replaces progressDialog.
     */
    private void acceptInvitation(String sqlId, String firstName) {
        ProgressDialog progressDialog = getProgressDialog();
        progressDialog.setTitle("Accepting request");
        progressDialog.show();

        Tools.getApi(this).updateNetworkStats(sqlId, 1).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                progressDialog.dismiss();
                if (response.body() != null) {
                    try {
                        // The body string is read exactly once, because an OkHttp response body
                        // can be consumed only one time.
                        switch (response.body().string()) {
                            case "Success":
                                //Removing from all other lists other than connections
                                db.deleteUserFromNS(sqlId, 1);
                                db.deleteUserFromNS(sqlId, 3);

                                //Adding to network state table
                                SimpleDateFormat dateFormat = new SimpleDateFormat(getString(R.string.date_format), Locale.getDefault());
                                String sqlTimestamp = dateFormat.format(new Date());
                                db.insertNSUser(sqlId, sqlTimestamp, 0);

                                tvConnect.setText("Remove Connection");
                                tvConnect.setBackgroundResource(R.drawable.bg_rounded_image);
                                tvConnect.setTextColor(Color.BLACK);

                                //Send local broadcast
                                LocalBroadcastManager.getInstance(ActivityProfile.this).sendBroadcast(new Intent("refreshNetworkData"));
                                LocalBroadcastManager.getInstance(ActivityProfile.this).sendBroadcast(new Intent("refreshNotifications"));
                                LocalBroadcastManager.getInstance(ActivityProfile.this).sendBroadcast(new Intent("fetchChats"));
                                LocalBroadcastManager.getInstance(ActivityProfile.this).sendBroadcast(new Intent("fetchMessages"));

                                Toast.makeText(ActivityProfile.this, "You are connected with " + firstName + " now", Toast.LENGTH_SHORT).show();
                                break;
                            // The other user withdrew the invite: both pending records are
                            // dropped, and the button falls back to "Connect".
                            case "Revoked":
                                db.deleteUserFromNS(sqlId, 1);
                                db.deleteUserFromNS(sqlId, 3);

                                tvConnect.setText("Connect");
                                tvConnect.setBackgroundResource(R.drawable.bg_rounded_button);
                                tvConnect.setTextColor(Color.WHITE);

                                //Send local broadcast
                                LocalBroadcastManager.getInstance(ActivityProfile.this).sendBroadcast(new Intent("refreshNetworkData"));
                                LocalBroadcastManager.getInstance(ActivityProfile.this).sendBroadcast(new Intent("refreshNotifications"));

                                Toast.makeText(ActivityProfile.this, "User has cancelled the request", Toast.LENGTH_SHORT).show();
                                break;
                            case "Failed":
                                //Show error message
                                Toast.makeText(ActivityProfile.this, "Something went wrong", Toast.LENGTH_SHORT).show();
                                break;
                            default:
                                break;
                        }
                    } catch (
                            IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                progressDialog.dismiss();
            }
        });
    }

    /**
     * Sends a connect request and sets the button and the local records from the server's text
     * reply. Any reply outside the handled cases shows an error toast.
     */
    private void sendInvite(String sqlId) {
        progressDialog = getProgressDialog();
        progressDialog.setTitle("Sending connect request");
        progressDialog.show();

        Tools.getApi(this).updateNetworkStats(sqlId, 4).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                progressDialog.dismiss();
                if (response.body() != null) {
                    try {
                        switch (response.body().string()) {
                            case "Already connected":
                                tvConnect.setText("Remove Connection");
                                tvConnect.setBackgroundResource(R.drawable.bg_rounded_image);
                                tvConnect.setTextColor(Color.BLACK);
                                break;
                            // An existing or newly sent invite both store a code-3 record, so the
                            // "Cancel Request" label survives a reload of this screen.
                            case "Already sent":
                            case "Invitation Sent":
                                db.insertNSUser(user.getSqlId(), new SimpleDateFormat(getString(R.string.date_format), Locale.getDefault()).format(new Date()), 3);
                                tvConnect.setText("Cancel Request");
                                tvConnect.setBackgroundResource(R.drawable.bg_rounded_image);
                                tvConnect.setTextColor(Color.BLACK);
                                break;
                            // The reply can be an immediate connection; the received record is
                            // removed and a code-0 record is added, just like accepting.
                            case "Success":
                                tvConnect.setText("Remove Connection");
                                tvConnect.setBackgroundResource(R.drawable.bg_rounded_image);
                                tvConnect.setTextColor(Color.BLACK);

                                db.deleteUserFromNS(sqlId, 1);
                                db.insertNSUser(sqlId, new SimpleDateFormat(getString(R.string.date_format), Locale.getDefault()).format(new Date()), 0);
                                Toast.makeText(ActivityProfile.this, "You are connected with " + user.getFirstName() + " now.", Toast.LENGTH_SHORT).show();
                                break;
                            default:
                                Toast.makeText(ActivityProfile.this, "Something went wrong", Toast.LENGTH_SHORT).show();
                                break;
                        }

                        //Broadcast changes
                        Intent intent1 = new Intent("refreshItemUser");
                        intent1.putExtra("uid", userId);
                        LocalBroadcastManager.getInstance(ActivityProfile.this).sendBroadcast(intent1);
                        LocalBroadcastManager.getInstance(ActivityProfile.this).sendBroadcast(new Intent("connectionReset"));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                progressDialog.dismiss();
                Toast.makeText(ActivityProfile.this, "Something went wrong", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * The parameter shadows the field; the callbacks below use this copy, captured when the dialog
     * confirmed.
     */
    private void removeConnection(User user) {
        ProgressDialog progressDialog = getProgressDialog();
        progressDialog.show();

        Tools.getApi(this).updateNetworkStats(user.getSqlId(), 3).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                progressDialog.dismiss();
                if (response.body() != null) {
                    try {
                        switch (response.body().string()) {
                            case "Success":
                                db.deleteUserFromNS(user.getSqlId(), 0);

                                tvConnect.setText("Connect");
                                tvConnect.setBackgroundResource(R.drawable.bg_rounded_button);
                                tvConnect.setTextColor(Color.WHITE);

                                Toast.makeText(ActivityProfile.this, "Connection removed", Toast.LENGTH_SHORT).show();
                                break;
                            // "Revoked" still removes the local connection record and resets the
                            // button, but shows the generic error text.
                            case "Revoked":
                                db.deleteUserFromNS(user.getSqlId(), 0);

                                tvConnect.setText("Connect");
                                tvConnect.setBackgroundResource(R.drawable.bg_rounded_button);
                                tvConnect.setTextColor(Color.WHITE);

                                Toast.makeText(ActivityProfile.this, "Something went wrong", Toast.LENGTH_SHORT).show();
                                break;
                            default:
                                Toast.makeText(ActivityProfile.this, "Something went wrong", Toast.LENGTH_SHORT).show();
                                break;
                        }

                        //Broadcast changes
                        Intent intent1 = new Intent("refreshItemUser");
                        intent1.putExtra("uid", userId);
                        LocalBroadcastManager.getInstance(ActivityProfile.this).sendBroadcast(intent1);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                progressDialog.dismiss();
            }
        });
    }

    /**
     * "Already cancelled" is treated as success, so the local sent record is removed either way
     * and the button returns to "Connect".
     */
    private void cancelRequest(String userID) {
        progressDialog = getProgressDialog();
        progressDialog.setTitle("Canceling connect request");
        progressDialog.show();

        Tools.getApi(this).updateNetworkStats(userID, 6).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                progressDialog.dismiss();
                if (response.body() != null) {
                    try {
                        switch (response.body().string()) {
                            case "Already cancelled":
                            case "Success":
                                db.deleteUserFromNS(userID, 3);

                                tvConnect.setText("Connect");
                                tvConnect.setBackgroundResource(R.drawable.bg_rounded_button);
                                tvConnect.setTextColor(Color.WHITE);

                                Toast.makeText(ActivityProfile.this, "Request cancelled", Toast.LENGTH_SHORT).show();
                                break;
                            default:
                                Toast.makeText(ActivityProfile.this, "Something went wrong", Toast.LENGTH_SHORT).show();
                                break;
                        }

                        //Broadcast changes
                        Intent intent1 = new Intent("refreshItemUser");
                        intent1.putExtra("uid", userID);
                        LocalBroadcastManager.getInstance(ActivityProfile.this).sendBroadcast(intent1);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                progressDialog.dismiss();
                Toast.makeText(ActivityProfile.this, "Something went wrong", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * The unpublished title is removed once any project is listed; init had left it invisible but
     * still taking up space.
     */
    private void checkEmpty() {
        if (projectList.isEmpty()) {
            tvNoProjects.setVisibility(View.VISIBLE);
        } else {
            tvNoProjects.setVisibility(View.GONE);
            findViewById(R.id.tvUnpublishedTitle).setVisibility(View.GONE);
        }
    }

    /**
     * Back first closes an expanded connections sheet, clearing prevent so the callback lets it
     * hide; only a second back finishes the activity.
     */
    @Override
    public void onBackPressed() {
        if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            prevent = false;
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        } else
            finish();
    }

    /**
     * Each call builds a fresh dialog that cannot be cancelled, so the user cannot dismiss it
     * while a request runs and only the callbacks close it.
     */
    private ProgressDialog getProgressDialog() {
        ProgressDialog progressDialog = new ProgressDialog(ActivityProfile.this, R.style.MyAlertDialogStyle);
        progressDialog.setTitle("Loading");
        progressDialog.setMessage("Please wait...");
        progressDialog.setCancelable(false);
        return progressDialog;
    }

    /**
     * The whole section is hidden when badges, received items and certificates are all empty.
     * Otherwise each empty group's title and list are hidden on their own; the badge group is only
     * ever hidden here, never re-shown.
     */
    void checkAchievements() {
        if (!(badgeList.isEmpty() && receivedList.isEmpty() && certificateList.isEmpty())) {
            if (badgeList.isEmpty()) {
                tvBadgesTitle.setVisibility(View.GONE);
                rvBadges.setVisibility(View.GONE);
            }
            if (receivedList.isEmpty()) {
                tvReceived.setVisibility(View.GONE);
                rvReceived.setVisibility(View.GONE);
            } else {
                tvReceived.setVisibility(View.VISIBLE);
                rvReceived.setVisibility(View.VISIBLE);
            }
            if (certificateList.isEmpty()) {
                tvCertificates.setVisibility(View.GONE);
                rvCertificates.setVisibility(View.GONE);
            } else {
                tvCertificates.setVisibility(View.VISIBLE);
                rvCertificates.setVisibility(View.VISIBLE);
            }
        } else
            clAchievements.setVisibility(View.GONE);
    }
}
