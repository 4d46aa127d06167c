/*
 * Main screen of the app: a bottom bar of up to five tabs over one frame, a side drawer, and the
 * place that fetches and caches most of the signed-in user's data. onCreate checks for a stored
 * token and then runs init, which wires the views, starts a batch of asynchronous Retrofit
 * requests and picks the first tab. Each callback fills public static lists or the local database
 * and then refreshes a fragment's views only if those views exist and, often, only if
 * currentFragment says that tab is showing. For beta users a socket.io connection carries chat
 * events, which are stored and passed on as local broadcasts. A single local broadcast receiver,
 * registered in onResume, lets other screens ask for refetches and badge changes.
 */
package com.ralnerio.hub;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.ralnerio.hub.data.DatabaseHelper;
import com.ralnerio.hub.data.SharedPreference;
import com.ralnerio.hub.models.Chat;
import com.ralnerio.hub.models.Credits;
import com.ralnerio.hub.models.Gallery;
import com.ralnerio.hub.models.Job;
import com.ralnerio.hub.models.Message;
import com.ralnerio.hub.models.Notification;
import com.ralnerio.hub.models.Offer;
import com.ralnerio.hub.models.Project;
import com.ralnerio.hub.models.Skill;
import com.ralnerio.hub.models.User;
import com.ralnerio.hub.utils.Tools;
import com.github.nkzawa.emitter.Emitter;
import com.github.nkzawa.socketio.client.Socket;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Serves as the listener for both the search and the notifications fragment; most of the interface
 * callbacks below just pass the call on to the fragment that owns the affected views.
 */
public class ActivityMain extends AppCompatActivity implements View.OnClickListener
        , FragmentSearch.OnFragmentSearchListener
        , FragmentNotifications.OnFragmentNotificationListener {

    /**
     * Set by the first back press on the home tab while the drawer is closed and cleared again
     * 2000 ms later, so only a second press inside that window reaches super.onBackPressed().
     */
    private boolean doubleBackToExitPressedOnce = false;
    private DrawerLayout drawer;
    /**
     * The five tab containers; onClick tells tab taps apart by comparing the clicked view's id
     * with these views' ids.
     */
    private RelativeLayout rlHome, rlSearch, rlCollegePage, rlNotification, rlProfile;
    private ImageView ivDp;

    /**
     * Filled by fetchBanner; when the server returns no banners or the device is offline, it holds
     * a single default entry instead.
     */
    public static ArrayList<Gallery> bannerList = new ArrayList<>();

    /**
     * Index of the visible tab: 0 home, 1 search, 2 college page, 3 notifications, 4 profile, as
     * assigned in the tab handlers. Callbacks read it before touching a fragment's views. It is
     * static, so when init shows the college page without assigning it, the value left over from
     * earlier (2 in a fresh process) stands.
     */
    public static int currentFragment = 2; // F/S/CP/N/P
    private FragmentHome fragmentHome;
    private FragmentSearch fragmentSearch;
    /**
     * Shown in the college slot instead of fragmentCollegePage when the profile's college is -1;
     * onBackPressed steps back through its screens by way of its screenCount.
     */
    private FragmentGetInfo fragmentGetInfo;
    private FragmentCollegePage fragmentCollegePage;
    private FragmentNotifications fragmentNotifications;
    private FragmentProfile fragmentProfile;
    /**
     * Created in initBroadcastReceiver, registered for each action in onResume, and unregistered
     * in onDestroy and after logout succeeds.
     */
    private BroadcastReceiver broadcastReceiver;

    /**
     * Feed rows for the home tab. After a full reload, index 0 is a type-1 Project; while another
     * page can be requested, the last entry is a type-2 Project; real projects sit in between.
     */
    public static ArrayList<Project> feedList = new ArrayList<>();
    /**
     * Paging counters for fetchFeed: currentFeedSize counts every project appended, while
     * activeFeedSize and deadFeedSize count those whose "from" field was "A" or "D". All are
     * zeroed when a deleted project forces a full reload.
     */
    public static int searchType, currentFeedSize = 0, activeFeedSize = 0, deadFeedSize = 0;
    /**
     * Set true when fetchFeed starts. It is cleared on failure, on an empty body, or when a page
     * of more than six projects adds the type-2 trailing row; after an "Ok" page of six or fewer
     * it stays true.
     */
    public static boolean isFeedLoading;

    public static ArrayList<User> gsUserList = new ArrayList<>();
    public static ArrayList<Project> gsProjectList = new ArrayList<>();
    public static ArrayList<Integer> searchList;
    /**
     * Search paging counters, zeroed in every onCreate together with searchType.
     */
    public static int currentUserSize, currentProjectSize, currentJobSize, currentCompanySize;
    public static boolean isUserLoading, isProjectLoading, isJobLoading, isCompanyLoading;
    /**
     * userList holds the recommendation results from insertUserRecommendations and projectList the
     * trending results from insertTrendingProjects; each is cleared and refilled whenever its
     * fetch succeeds.
     */
    public static ArrayList<User> userList = new ArrayList<>();
    public static ArrayList<Project> projectList = new ArrayList<>();
    public static ArrayList<Job> jobList = new ArrayList<>();
    public static ArrayList<User> companiesList = new ArrayList<>();

    /**
     * The filter lists in this group are static, and nothing in this class resets them, so a
     * selection persists across instances of this activity for as long as the process lives.
     */
    static ArrayList<String> fLocationList = new ArrayList<>();
    public static ArrayList<User> recommendedUsers = new ArrayList<>();
    public static ArrayList<Project> trendingProjects = new ArrayList<>();
    public static ArrayList<String> allTagList;

    //FILTERS
    static boolean f0MyConnection = false;
    /**
     * Filter selections for the f0 group: a connections toggle plus string lists, with college
     * names and their ids kept in parallel lists.
     */
    static ArrayList<String> f0CollegeList = new ArrayList<>(), f0CollegeIdList = new ArrayList<>(), f0BranchList = new ArrayList<>()
            , f0YearList = new ArrayList<>(), f0SkillList = new ArrayList<>(), f0LocationList = new ArrayList<>();

    static boolean f1MyConnection = false;
    /**
     * Filter selections for the f1 group, stored in the same way as the f0 group.
     */
    static ArrayList<String> f1CollegeList = new ArrayList<>(), f1CollegeIdList = new ArrayList<>(), f1CategoryList = new ArrayList<>()
            , f1SubCategoryList = new ArrayList<>(), f1ProjectStageList = new ArrayList<>(), f1LocationList = new ArrayList<>(), f1TagList = new ArrayList<>();

    /**
     * The f2 group starts with its currently-active toggle set to true.
     */
    static boolean f2CurrentlyActive = true;
    /**
     * "Select" is the initial value of both stipend bounds.
     */
    static String fromStipend = "Select", toStipend = "Select";
    static ArrayList<String> f2CategoryList = new ArrayList<>(), f2SubCategoryList = new ArrayList<>()
            , f2SkillList = new ArrayList<>(), f2LocationList = new ArrayList<>();

    static ArrayList<String> f3LocationList = new ArrayList<>();


    /**
     * Notification rows. While another page can be requested, the last entry is a Notification
     * whose type is "Loading". currentNotificationSize counts only real rows and is sent as the
     * paging offset.
     */
    public static ArrayList<Notification> notificationList = new ArrayList<>();
    /**
     * Reset to 0 together with notificationList by the "fetchNotifications" broadcast, so the next
     * request starts from the first page.
     */
    public static int currentNotificationSize = 0;
    private DatabaseHelper db;

    /**
     * Holds at most the first three skills returned by db.getAllSkills after each successful
     * fetchSkills.
     */
    public static ArrayList<Skill> skillList = new ArrayList<>();

    /**
     * The signed-in user, loaded from the database in onCreate and reloaded on "profileUpdated".
     * Socket handlers, fetches and tab setup all dereference it.
     */
    public static User me;
    /**
     * Filled by fetchMyProjects: status "P" goes to publishedProjectList; every other status, plus
     * a locally stored "New" project placed first, goes to unpublishedProjectList.
     */
    public static ArrayList<Project> publishedProjectList = new ArrayList<>();
    public static ArrayList<Project> unpublishedProjectList = new ArrayList<>();

    /**
     * At most one Credits per badge kind, always ordered Gold, Silver, Bronze, Blue. It is built
     * by fetchAchievements through getBadges.
     */
    public static ArrayList<Credits> badgeList = new ArrayList<>();
    /**
     * receivedList takes offers whose status is "P", previousList takes offers with any other
     * status, and certificateList takes certificates wrapped as Offer objects.
     */
    public static ArrayList<Offer> receivedList = new ArrayList<>(), previousList = new ArrayList<>(), certificateList = new ArrayList<>();

    /**
     * Set true in every onCreate; nothing in this class clears it.
     */
    public static boolean firstCreated;
    /**
     * Uid of the conversation currently open, or "" for none. An incoming message or status from
     * that user skips the delivery report and the local status update here.
     */
    public static String activeChat = "";

    /**
     * Assigned only in initSocket, for beta users. onDestroy detaches this activity's listeners
     * and disconnects, but leaves the static reference set.
     */
    public static Socket socket;
    /**
     * When true, incoming messages do not raise the stored unread count or the chat badge here.
     */
    public static boolean isActivityChats = false;


    /**
     * socket.io invokes listeners on its own thread, so every handler in this class posts its work
     * to the UI thread before it touches views, the database helper or shared state.
     */
    private Emitter.Listener onConnect = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (socket != null) {
                        // Announces this user's id to the server as soon as the connection opens.
                        socket.emit("connected", me.getSqlId());
                    }

                    // After each (re)connect, reports as seen the chats the database lists as
                    // having unseen messages.
                    syncMessageStatus();
                }
            });
        }
    };

    /**
     * Stores the gap between server time and SystemClock.uptimeMillis() so server time can later
     * be estimated as uptime plus offset. For example, server time 1,000,000 and uptime 400,000
     * give an offset of 600,000; at uptime 410,000 the estimate is 1,010,000.
     */
    private Emitter.Listener onSyncTime = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The first argument is cast to JSONObject. Only JSONException is caught, so a
                    // payload without "time" is dropped without changing the stored offset.
                    JSONObject data = (JSONObject) args[0];

                    try {
                        long ts = data.getLong("time");

                        sharedPreference.setRealtimeOffset(ts - SystemClock.uptimeMillis());
                    } catch (JSONException e) {
                        return;
                    }
                }
            });
        }
    };

    /**
     * Relays a presence change as a local "userStatus" broadcast carrying the uid and the int
     * status; nothing is stored here.
     */
    private Emitter.Listener onUserStatus = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    JSONObject data = (JSONObject) args[0];
                    String from_user;
                    int status;
                    try {
                        from_user = data.getString("uid");
                        status = data.getInt("status");
                    } catch (JSONException e) {
                        return;
                    }

                    Intent broadcastIntent = new Intent("userStatus");
                    broadcastIntent.putExtra("uid", from_user);
                    broadcastIntent.putExtra("status", status);
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(broadcastIntent);
                }
            });
        }
    };

    /**
     * Handles an incoming chat message. It clears the sender's D and A chat flags, stores the
     * message, broadcasts it, reports delivery unless the conversation is open, raises unread
     * state unless the chats screen is showing, and finally alerts the user.
     */
    private Emitter.Listener onMessage = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A payload missing any of the five string fields ends the handler before
                    // anything is stored or broadcast.
                    JSONObject data = (JSONObject) args[0];
                    String mid, from_user, data_message, link, ts;
                    try {
                        mid = data.getString("mid");
                        from_user = data.getString("from_user");
                        data_message = data.getString("data");
                        link = data.getString("link");
                        ts = data.getString("timestamp");
                    } catch (JSONException e) {
                        return;
                    }

                    // If the sender's chat carries the D or the A flag, both flags are reset to 0
                    // and the chat list is told to refresh.
                    if (db.getFlaggedChats("D").contains(from_user) || db.getFlaggedChats("A").contains(from_user)) {
                        db.updateChatFlag(from_user, "D", 0);
                        db.updateChatFlag(from_user, "A", 0);

                        LocalBroadcastManager.getInstance(ActivityMain.this).sendBroadcast(new Intent("refreshChats"));
                    }

                    // Stored as addressed to this user, with an empty status and the type
                    // "Message".
                    Message m = new Message(mid, from_user, me.getSqlId(), data_message, link, ts, "", "Message");
                    db.insertMessage(m);

                    // Only messages with an empty link are also written through insertVMessage.
                    if (link.equals("")) {
                        db.insertVMessage(m.getMid(), m.getFromUser(), m.getToUser(), m.getData(), m.getTimestamp());
                    }

                    // Listeners receive only the ids of the message and of both parties, so they
                    // must read the message itself from the database, which is why the insert
                    // comes first.
                    Intent broadcastIntent = new Intent("newMessage");
                    broadcastIntent.putExtra("mid", mid);
                    broadcastIntent.putExtra("fromUser", from_user);
                    broadcastIntent.putExtra("toUser", me.getSqlId());
                    LocalBroadcastManager.getInstance(ActivityMain.this).sendBroadcast(broadcastIntent);

                    // When the conversation is not open, the "D" status goes out over the socket
                    // at once and again through Tools.sendMessageStatus 2500 ms later.
                    if (!activeChat.equals(from_user)) {
                        if (socket != null) {
                            socket.emit("message status", mid, from_user, "D");
                        }

                        // The Handler is created on the UI thread, inside runOnUiThread, so the
                        // delayed report also runs on the main looper.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Tools.sendMessageStatus(ActivityMain.this, mid, from_user, "D");
                            }
                        }, 2500);
                    }

                    // Unless the chats screen is showing, the sender's stored chat gains one
                    // unread message and takes this message as its last message and timestamp; the
                    // persisted chat badge is then set and the home fragment is told to show it.
                    if (!isActivityChats) {
                        Chat c = db.getChat(from_user, "Chat");
                        c.setCount(c.getCount() + 1);
                        c.setLastMessage(data_message);
                        c.setTimestamp(ts);

                        db.updateChat(c);

                        sharedPreference.setChatBadge(true);
                        fragmentHome.setChatBadge();
                    }

                    // When the app is in the background or the device is asleep, a system
                    // notification is posted; otherwise only the received-message sound plays.
                    if (Tools.isAppIsInBackground() || Tools.isDeviceSleep(ActivityMain.this)) {
                        Tools.showNotification(getApplicationContext(), "You have a new message", 8);
                    } else {
                        Tools.playSound(ActivityMain.this, R.raw.message_received);
                    }
                }
            });
        }
    };

    /**
     * Relays a status change for one message. The database row is updated only when that
     * conversation is not the open one, but the "messageStatus" broadcast is always sent.
     */
    private Emitter.Listener onMessageStatus = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    JSONObject data = (JSONObject) args[0];
                    String mid, from_user, status;
                    try {
                        mid = data.getString("mid");
                        from_user = data.getString("from_user");
                        status = data.getString("status");
                    } catch (JSONException e) {
                        return;
                    }

                    // The stored message is keyed by the message id, this user's id and the
                    // sender.
                    if (!activeChat.equals(from_user)) {
                        db.updateMessageStatus(mid, me.getSqlId(), from_user, status);
                    }

                    Intent broadcastIntent = new Intent("messageStatus");
                    broadcastIntent.putExtra("mid", mid);
                    broadcastIntent.putExtra("fromUser", from_user);
                    broadcastIntent.putExtra("status", status);
                    LocalBroadcastManager.getInstance(ActivityMain.this).sendBroadcast(broadcastIntent);
                }
            });
        }
    };

    /**
     * Writes a block status change onto the sender's stored chat. It then sends both "block", for
     * an open conversation, and "refreshChats", for the chat list.
     */
    private Emitter.Listener onBlock = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    JSONObject data = (JSONObject) args[0];
                    String from_user;
                    int status;
                    try {
                        from_user = data.getString("uid");
                        status = data.getInt("status");
                    } catch (JSONException e) {
                        return;
                    }

                    // The Chat returned by getChat is modified and written back whole with
                    // updateChat.
                    Chat c = db.getChat(from_user, "Chat");
                    c.setIsBlocked(status);
                    db.updateChat(c);

                    Intent broadcastIntent = new Intent("block");
                    broadcastIntent.putExtra("uid", from_user);
                    broadcastIntent.putExtra("status", status);
                    LocalBroadcastManager.getInstance(ActivityMain.this).sendBroadcast(broadcastIntent);
                    LocalBroadcastManager.getInstance(ActivityMain.this).sendBroadcast(new Intent("refreshChats"));
                }
            });
        }
    };
    /**
     * Created in onCreate before initSocket registers the listeners that use it.
     */
    private SharedPreference sharedPreference;

    /**
     * The "Type" extra of the launching intent; -1 means none. Any value other than -1, 5, 6, 8,
     * 12, 13 and 14 opens the notifications tab; 5 opens payments and 8, 12, 13 and 14 open chats.
     * A 0 together with a title opens the matching notice once notifications have loaded.
     */
    public static int noticeType = -1;
    /**
     * Title from the launching intent; fetchNotifications compares it with each notification's
     * title when noticeType is 0.
     */
    public static String noticeTitle;


    /**
     * Resets per-launch shared state, loads the stored profile and, when a token exists, builds
     * the screen, opens the socket, prepares the receiver, counts the run and loads tags. db and
     * sharedPreference must be created before the token check, and me must be loaded before init,
     * because init and the handlers dereference it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // These statics outlive the activity, so search paging and chat state are reset on every
        // creation so a new instance starts from zero.
        searchType = -1;
        currentUserSize = 0;
        currentProjectSize = 0;
        currentJobSize = 0;
        currentCompanySize = 0;
        firstCreated = true;
        isActivityChats = false;
        activeChat = "";

        // Read before init, which uses noticeType to choose the first tab and the screen to open
        // next.
        noticeType = getIntent().getIntExtra("Type", -1);
        noticeTitle = getIntent().getStringExtra("Title");

        db = new DatabaseHelper(this);
        sharedPreference = new SharedPreference(this);
        // Loaded before the token check, so me is set even when the login screen is started
        // instead.
        me = db.getProfile();

        // Subscribes to a fixed messaging topic on every launch, whether or not a token is stored.
        FirebaseMessaging.getInstance().subscribeToTopic("GrowVation");

        // Without a stored token the login screen is started with "Auto Login" set. This activity
        // is not finished; it gets no content view, and init, the socket and the receiver are
        // skipped.
        if (sharedPreference.getJWT() == null) {
            Intent intent = new Intent(ActivityMain.this, ActivityLogin.class);
            intent.putExtra("Auto Login", true);
            startActivity(intent);
        } else {
            setContentView(R.layout.activity_main);
            init();

            initSocket();
            initBroadcastReceiver();

            // The welcome dialog appears only while the run count is 0. The count goes up right
            // after, and logout sets it back to 0, so the dialog shows once per sign-in.
            if (sharedPreference.getRunCount() == 0) {
                showWelcomeDialog();
            }

            // Incremented after init has run, so fetchMessages called from init reads the count
            // from before this launch.
            sharedPreference.setRunCount(sharedPreference.getRunCount() + 1);

            // Copies the profile's id into preferences on every launch.
            sharedPreference.setSqlId(db.getProfile().getSqlId());

            // Both values are reset on every launch.
            sharedPreference.setWifiStatus("");
            sharedPreference.setDoNotConnect(false);

            fetchAllTags();
        }

        // Runs outside the token check, so a saved watch session is posted even when the login
        // screen was started.
        if (sharedPreference.getWatchTime() != null) {
            postLastWatchSession();
        }
    }

    /**
     * Builds the main screen: it binds the tab views, creates all six fragments, links the drawer
     * to the content, and starts every startup fetch when online. It then decides whether the
     * college tab exists and which tab and follow-up screen come first.
     */
    private void init() {
        rlHome = findViewById(R.id.rlHome);
        rlSearch = findViewById(R.id.rlSearch);
        rlCollegePage = findViewById(R.id.rlCollege);
        rlNotification = findViewById(R.id.rlNotification);
        rlProfile = findViewById(R.id.rlProfile);

        final View includedContentMain = findViewById(R.id.includedContentMain);

        // The drawer listener below needs this DrawerLayout, and the lock mode set for each tab is
        // applied through it.
        drawer = findViewById(R.id.drawer_layout);

        // Each fragment is created once per activity and reused by every tab switch, so callbacks
        // elsewhere can refer to them through these fields.
        fragmentHome = new FragmentHome();
        fragmentSearch = new FragmentSearch();
        fragmentGetInfo = new FragmentGetInfo();
        fragmentCollegePage = new FragmentCollegePage();
        fragmentNotifications = new FragmentNotifications();
        fragmentProfile = new FragmentProfile();

        // Only the slide callback does work: it moves the main content by the same distance the
        // drawer has opened.
        drawer.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(@NonNull View drawerView, float slideOffset) {
                // slideOffset runs from 0 (closed) to 1 (open); a 300 px drawer at offset 0.5
                // shifts the content 150 px.
                float diffScaledOffset = slideOffset * drawerView.getWidth();
                includedContentMain.setTranslationX(diffScaledOffset);
            }

            @Override
            public void onDrawerOpened(@NonNull View drawerView) {

            }

            @Override
            public void onDrawerClosed(@NonNull View drawerView) {

            }

            @Override
            public void onDrawerStateChanged(int newState) {

            }
        });

        // Every tab shares this activity's onClick, which tells them apart by view id.
        rlHome.setOnClickListener(this);
        rlSearch.setOnClickListener(this);
        rlCollegePage.setOnClickListener(this);
        rlNotification.setOnClickListener(this);
        rlProfile.setOnClickListener(this);

        initDrawer();

        // All startup fetches run only when online. Offline, a snackbar is shown and nothing here
        // retries later; the drawer and tabs still come up from stored data.
        if (Tools.isOnline(this)) {
            fetchAppVersion();
            fetchProfile();
            fetchConstants();
            fetchBranches();
            fetchNotifications();
            fetchConnections();
            fetchInvites();
            fetchViews();
            fetchSentInvites();
            fetchSkills();
            fetchMyProjects();
            fetchAchievements();
            insertTrendingProjects();
            insertUserRecommendations();
            isBetaUser();
            fetchChats();
            fetchMessages();
        } else {
            showSnackBar();
        }

        // Decides both whether the college tab is visible and whether the college page, rather
        // than home, is the first screen.
        boolean college_page = false;

        // A type-1 user with college 0 never gets the college tab; the only follow-up is a welcome
        // dialog when the intent asks for "showCPMessage".
        if (me.getType() == 1 && me.getCollege() == 0) {
            if (getIntent().getBooleanExtra("showCPMessage", false)) {
                new AlertDialog.Builder(this)
                        .setTitle("Welcome")
                        .setMessage("Thank you for the information.\nExplore and contribute towards innovation.")
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .show();
            }
        } else {
            // Applies only when the stored college is flagged as added.
            if (db.getIsAddedFlag() == 1) {

                // Calendar years since 2000 + startYear; for example, startYear 21 three calendar
                // years after 2021 gives 3.
                int year = (Calendar.getInstance().get(Calendar.YEAR) - db.getProfile().getStartYear()) - 2000;
                int month = Calendar.getInstance().get(Calendar.MONTH) + 1;

                // Calendar.MONTH counts from 0, so month runs 1..12. The college page is hidden
                // once year is above 4, or year is 4 and month is past June: year 4 in month 6
                // still shows it, year 4 in month 7 does not.
                if (!((year == 4 && month > 6) || year > 4)) {
                    college_page = true;
                } else if (getIntent().getBooleanExtra("showCPMessage", false) && me.getType() == 0) {
                    new AlertDialog.Builder(this)
                            .setTitle("Welcome")
                            .setMessage("Thank you for the information.\nExplore and contribute towards innovation.")
                            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .show();
                }

                // Type 2 always gets the college page when the college is flagged as added,
                // whatever the year.
                if (me.getType() == 2) {
                    college_page = true;
                }
            } else {
                // The college is not flagged as added, so the college page stays off; a message
                // dialog is shown only when the intent asks for "showCPMessage".
                if (getIntent().getBooleanExtra("showCPMessage", false)) {
                    new AlertDialog.Builder(this)
                            .setTitle("Welcome")
                            .setMessage("Sorry, your college page is not yet deployed on HubApp. \nPlease contact your Entrepreneurship and Development cell to get your page Live.")
                            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .show();
                }
            }

            // College 0 forces the page off, but the -1 check comes after and wins, so a -1
            // profile always gets the college slot, later filled by fragmentGetInfo.
            if (me.getCollege() == 0) {
                college_page = false;
            }

            if (me.getCollege() == -1)
                college_page = true;
        }

        // Topic subscription and banners need a real college id, so the -1 case shows the tab
        // without either.
        if (college_page) {
            if (me.getCollege() > 0) {
                FirebaseMessaging.getInstance().subscribeToTopic(String.valueOf(me.getCollege()));
                fetchBanner();
            }

            LinearLayout llBottomNavigation = findViewById(R.id.llBottomNavigation);
            // Weight sums of 5 and 4 let the remaining tabs fill the bar evenly whether or not the
            // college tab is visible.
            llBottomNavigation.setWeightSum(5f);
            findViewById(R.id.rlCollege).setVisibility(View.VISIBLE);
        } else {
            if (me.getCollege() > 0) {
                FirebaseMessaging.getInstance().unsubscribeFromTopic(String.valueOf(me.getCollege()));
            }

            LinearLayout llBottomNavigation = findViewById(R.id.llBottomNavigation);
            llBottomNavigation.setWeightSum(4f);
            findViewById(R.id.rlCollege).setVisibility(View.GONE);
        }

        // Runs on every init, whether online or offline.
        Tools.getFCMToken(this);

        // Badges persisted in preferences are shown again on a new instance; they are hidden when
        // the user visits the matching tab or entry.
        if (sharedPreference.showUploadBadge()) {
            findViewById(R.id.tvUploadCount).setVisibility(View.VISIBLE);
        }

        if (sharedPreference.showProfileBadge()) {
            findViewById(R.id.tvBadgeProfile).setVisibility(View.VISIBLE);
        }

        if (sharedPreference.showNoticeBadge()) {
            findViewById(R.id.tvBadgeNotification).setVisibility(View.VISIBLE);
        }

        // Any notice type outside this list opens the notifications tab, clears its badge and
        // locks the drawer. noticeType is not reset on this path, so the fetchNotifications
        // callback can still use a type of 0 to open the matching notice.
        if (noticeType != -1 && noticeType != 6 && noticeType != 5 && noticeType != 8 && noticeType != 12 && noticeType != 13 && noticeType != 14) {
            ((ImageView) findViewById(R.id.ivHome)).setImageResource(R.drawable.ic_feed);
            ((TextView) findViewById(R.id.tvHome)).setTextColor(Color.rgb(115, 115, 115));

            ((ImageView) findViewById(R.id.ivSearch)).setImageResource(R.drawable.ic_search);
            ((TextView) findViewById(R.id.tvSearch)).setTextColor(Color.rgb(115, 115, 115));

            ((ImageView) findViewById(R.id.ivCollege)).setImageResource(R.drawable.ic_college);
            ((TextView) findViewById(R.id.tvCollege)).setTextColor(Color.rgb(115, 115, 115));

            ((ImageView) findViewById(R.id.ivNotification)).setImageResource(R.drawable.ic_notification_blue);
            ((TextView) findViewById(R.id.tvNotification)).setTextColor(getResources().getColor(R.color.colorPrimary));

            ((ImageView) findViewById(R.id.ivProfile)).setImageResource(R.drawable.ic_profile);
            ((TextView) findViewById(R.id.tvProfile)).setTextColor(Color.rgb(115, 115, 115));

            // Assigned before the fragment transaction so callbacks that check the tab index treat
            // notifications as showing.
            currentFragment = 3;

            sharedPreference.setNoticeBadge(false);
            findViewById(R.id.tvBadgeNotification).setVisibility(View.GONE);

            // The drawer is unlocked only on the home tab; every other tab locks it closed.
            drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

            getSupportFragmentManager().beginTransaction().replace(R.id.frameLayout, fragmentNotifications).commit();

            // The feed is still loaded so the home tab has rows when the user switches to it.
            fetchFeed();
        } else {
            // The college page is shown without changing currentFragment and without updating tab
            // icons, and the feed is loaded in the background.
            if (college_page) {
                fetchFeed();
                // A college id of -1 gets fragmentGetInfo in the college slot; any other id gets
                // the college page.
                getSupportFragmentManager().beginTransaction().replace(R.id.frameLayout, me.getCollege() == -1 ? fragmentGetInfo : fragmentCollegePage).commit();
            } else {
                ((ImageView) findViewById(R.id.ivHome)).setImageResource(R.drawable.ic_feed_blue);
                ((TextView) findViewById(R.id.tvHome)).setTextColor(getResources().getColor(R.color.colorPrimary));

                currentFragment = 0;

                drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

                getSupportFragmentManager().beginTransaction().replace(R.id.frameLayout, fragmentHome).commit();
            }

            // Notice types 5, 8, 12, 13 and 14 open a further screen on top of the chosen first
            // tab.
            if (noticeType == 5) {
                Intent intent = new Intent(this, ActivityPayments.class);
                intent.putExtra("showTransactions", true);
                startActivity(intent);
            } else if (noticeType == 8 || noticeType == 12 || noticeType == 13 || noticeType == 14) {
                startActivity(new Intent(this, ActivityChats.class));
            }

            // Cleared here, so the notifications callback finds -1 on these paths.
            noticeType = -1;
        }
    }

    /**
     * Opens the chat socket only for beta users. The flag comes from preferences written by an
     * earlier isBetaUser reply: Retrofit delivers callbacks on the main thread, so the request
     * made in init cannot answer before onCreate returns.
     */
    private void initSocket() {
        if (sharedPreference.isBetaUser()) {
            // Listeners are attached before connect() so that the "connect" event itself is
            // caught.
            socket = Tools.getSocket();
            socket.on("connect", onConnect);
            socket.on("sync time", onSyncTime);
            socket.on("user status", onUserStatus);
            socket.on("message", onMessage);
            socket.on("message status", onMessageStatus);
            socket.on("block", onBlock);
            // connect() returns at once; the onConnect handler runs when the connection opens.
            socket.connect();
        }
    }

    /**
     * Fills the drawer header with the avatar and first name, opens the profile tab when the
     * avatar is tapped, decides whether the uploads entry is visible, and routes every drawer
     * entry to onClick.
     */
    private void initDrawer() {
        ivDp = findViewById(R.id.ivDp);
        TextView tvUsername = findViewById(R.id.tvUsername);

        // An empty dp string means no picture, so the drawer icon is loaded into the same circle
        // crop instead.
        if (!me.getDp().equals("")) {
            Glide.with(getApplicationContext()).load(me.getDp())
                    .apply(new RequestOptions().override(ivDp.getWidth(), ivDp.getHeight()).circleCrop())
                    .placeholder(R.drawable.ic_drawer)
                    .into(ivDp);
        } else {
            Glide.with(getApplicationContext())
                    .load(R.drawable.ic_drawer)
                    .apply(new RequestOptions().override(ivDp.getWidth(), ivDp.getHeight()).circleCrop())
                    .into(ivDp);
        }

        // Tapping the avatar opens the profile tab exactly like the bottom profile tab, including
        // clearing the persisted profile badge.
        ivDp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getSupportFragmentManager().beginTransaction().replace(R.id.frameLayout, fragmentProfile).commit();

                ((ImageView) findViewById(R.id.ivHome)).setImageResource(R.drawable.ic_feed);
                ((TextView) findViewById(R.id.tvHome)).setTextColor(Color.rgb(115, 115, 115));

                ((ImageView) findViewById(R.id.ivSearch)).setImageResource(R.drawable.ic_search);
                ((TextView) findViewById(R.id.tvSearch)).setTextColor(Color.rgb(115, 115, 115));

                ((ImageView) findViewById(R.id.ivCollege)).setImageResource(R.drawable.ic_college);
                ((TextView) findViewById(R.id.tvCollege)).setTextColor(Color.rgb(115, 115, 115));

                ((ImageView) findViewById(R.id.ivNotification)).setImageResource(R.drawable.ic_notification);
                ((TextView) findViewById(R.id.tvNotification)).setTextColor(Color.rgb(115, 115, 115));

                ((ImageView) findViewById(R.id.ivProfile)).setImageResource(R.drawable.ic_profile_blue);
                ((TextView) findViewById(R.id.tvProfile)).setTextColor(getResources().getColor(R.color.colorPrimary));

                // Assigned so callbacks that check for tab 4 refresh the profile views.
                currentFragment = 4;

                sharedPreference.setProfileBadge(false);
                findViewById(R.id.tvBadgeProfile).setVisibility(View.GONE);

                drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            }
        });

        // Only the first name appears in the header.
        tvUsername.setText(me.getFirstName());

        // The uploads entry follows the same year rule as the college page: visible while year is
        // below 4, or 4 up to June, or always for type 2, and only when the college is flagged as
        // added.
        boolean showUploads = false;

        // year and month are computed as in init, with month in 1..12 from the zero-based
        // Calendar.MONTH.
        if (db.getIsAddedFlag() == 1) {
            int year = (Calendar.getInstance().get(Calendar.YEAR) - db.getProfile().getStartYear()) - 2000;
            int month = Calendar.getInstance().get(Calendar.MONTH) + 1;

            if (!((year == 4 && month > 6) || year > 4)) {
                showUploads = true;
            }

            if (me.getType() == 2) {
                showUploads = true;
            }

            if (showUploads)
                findViewById(R.id.llUploads).setVisibility(View.VISIBLE);
            else
                findViewById(R.id.llUploads).setVisibility(View.GONE);
        } else
            findViewById(R.id.llUploads).setVisibility(View.GONE);

        // Drawer entries share the activity's onClick with the tabs.
        findViewById(R.id.llOpportunities).setOnClickListener(this);
        findViewById(R.id.llUploads).setOnClickListener(this);
        findViewById(R.id.llPayments).setOnClickListener(this);
        findViewById(R.id.llSavedProjects).setOnClickListener(this);
        findViewById(R.id.llShare).setOnClickListener(this);
        findViewById(R.id.llPrivacyPolicy).setOnClickListener(this);
        findViewById(R.id.llTermsOfUse).setOnClickListener(this);
        findViewById(R.id.llSettings).setOnClickListener(this);
        findViewById(R.id.llLogout).setOnClickListener(this);
    }

    /**
     * Builds one receiver that dispatches on the action string. Each action handled here must also
     * be registered in onResume, or its broadcasts never arrive.
     */
    private void initBroadcastReceiver() {
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Broadcasts without an action are ignored.
                if (intent.getAction() != null) {
                    if (intent.getAction().equals("generalNotification")) {
                        // The notification badge is shown only when that tab is not showing; this
                        // path does not persist it in preferences.
                        if (currentFragment != 3)
                            findViewById(R.id.tvBadgeNotification).setVisibility(View.VISIBLE);
                    } else if (intent.getAction().equals("newInvite")) {
                        // A new invite persists the profile badge when the profile tab is not
                        // showing, always sets the invite badge, and reloads connection list 0 in
                        // the profile fragment.
                        if (currentFragment != 4) {
                            sharedPreference.setProfileBadge(true);
                            findViewById(R.id.tvBadgeProfile).setVisibility(View.VISIBLE);
                        }
                        sharedPreference.setInviteBadge(true);
                        fragmentProfile.resetConnections(0, true);
                    } else if (intent.getAction().equals("connectionAccept")) {
                        if (currentFragment != 4) {
                            findViewById(R.id.tvBadgeProfile).setVisibility(View.VISIBLE);
                        }
                        fragmentProfile.resetConnections(0, true);
                    } else if (intent.getAction().equals("newView")) {
                        if (currentFragment != 4) {
                            findViewById(R.id.tvBadgeProfile).setVisibility(View.VISIBLE);
                        }
                        fragmentProfile.resetConnections(2, true);
                    } else if (intent.getAction().equals("uploadApproved")) {
                        findViewById(R.id.tvUploadCount).setVisibility(View.VISIBLE);
                    } else if (intent.getAction().equals("connectionReset")) {
                        fetchConnections();
                        fetchInvites();
                        fetchSentInvites();
                    } else if (intent.getAction().equals("profileUpdated")) {
                        me = db.getProfile();
                        if (!me.getDp().equals("")) {
                            // The background is cleared so that only the circle-cropped picture
                            // shows.
                            ivDp.setBackgroundResource(android.R.color.transparent);
                            Glide.with(getApplicationContext()).load(me.getDp())
                                    .apply(new RequestOptions().override(ivDp.getWidth(), ivDp.getHeight()).circleCrop())
                                    .into(ivDp);
                        }

                        // The profile views are refreshed only when the profile tab is showing.
                        if (currentFragment == 4)
                            fragmentProfile.setData();
                    } else if (intent.getAction().equals("skillEndorsed")) {
                        fetchSkills();
                        sharedPreference.setProfileBadge(true);
                        findViewById(R.id.tvBadgeProfile).setVisibility(View.VISIBLE);
                    } else if (intent.getAction().equals("fetchNotifications")) {
                        isNotificationLoading = false;
                        currentNotificationSize = 0;
                        notificationList.clear();

                        // Off the notifications tab the badge is persisted and shown; on it, the
                        // adapter is told at once that the list is now empty.
                        if (currentFragment != 3) {
                            sharedPreference.setNoticeBadge(true);
                            findViewById(R.id.tvBadgeNotification).setVisibility(View.VISIBLE);
                        } else
                            fragmentNotifications.adapterNotifications.notifyDataSetChanged();

                        fetchNotifications();
                    } else if (intent.getAction().equals("fetchMyProjects")) {
                        fetchMyProjects();
                    } else if (intent.getAction().equals("projectLiked")) {
                        fetchMyProjects();
                    } else if (intent.getAction().equals("likeProject")) {
                        int pos = intent.getIntExtra("Position", -1);
                        boolean inFeed = intent.getBooleanExtra("Change in Feed", false);
                        if (pos != -1)
                            fragmentHome.toggleLike(pos, inFeed);
                    } else if (intent.getAction().equals("saveProject")) {
                        int pos = intent.getIntExtra("Position", -1);
                        boolean inFeed = intent.getBooleanExtra("Change in Feed", false);
                        if (pos != -1)
                            fragmentHome.toggleSave(pos, inFeed);
                    } else if (intent.getAction().equals("projectViewed")) {
                        int pos = intent.getIntExtra("Position", -1);
                        if (pos != -1)
                            fragmentHome.addView(pos);
                    } else if (intent.getAction().equals("incrementReviewCount")) {
                        int pos = intent.getIntExtra("Position", -1);
                        if (pos != -1)
                            fragmentHome.incrementReviewCount(pos);
                    } else if (intent.getAction().equals("refreshItemUser")) {
                        String uid = intent.getStringExtra("uid");
                        if (uid != null && fragmentSearch.adapterUsers != null)
                            fragmentSearch.refreshData(uid);
                    } else if (intent.getAction().equals("resumeAdded")) {
                        fragmentProfile.resumeAdded();
                    } else if (intent.getAction().equals("refreshNotifications")) {
                        if (fragmentNotifications.adapterNotifications != null)
                            fragmentNotifications.adapterNotifications.notifyDataSetChanged();
                    } else if (intent.getAction().equals("projectDeleted")) {
                        feedList.clear();
                        Project project = new Project();
                        project.setType(1);
                        feedList.add(project);

                        if (fragmentHome != null && fragmentHome.adapterFeed != null)
                            fragmentHome.adapterFeed.notifyDataSetChanged();

                        isFeedLoading = false;
                        currentFeedSize = 0;
                        activeFeedSize = 0;
                        deadFeedSize = 0;
                        // isFeedLoading is cleared just before, but fetchFeed sets it again right
                        // away.
                        fetchFeed();
                    } else if (intent.getAction().equals("completeProfile")) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                ((ImageView) findViewById(R.id.ivHome)).setImageResource(R.drawable.ic_feed);
                                ((TextView) findViewById(R.id.tvHome)).setTextColor(Color.rgb(115, 115, 115));

                                ((ImageView) findViewById(R.id.ivSearch)).setImageResource(R.drawable.ic_search);
                                ((TextView) findViewById(R.id.tvSearch)).setTextColor(Color.rgb(115, 115, 115));

                                ((ImageView) findViewById(R.id.ivCollege)).setImageResource(R.drawable.ic_college);
                                ((TextView) findViewById(R.id.tvCollege)).setTextColor(Color.rgb(115, 115, 115));

                                ((ImageView) findViewById(R.id.ivNotification)).setImageResource(R.drawable.ic_notification);
                                ((TextView) findViewById(R.id.tvNotification)).setTextColor(Color.rgb(115, 115, 115));

                                ((ImageView) findViewById(R.id.ivProfile)).setImageResource(R.drawable.ic_profile_blue);
                                ((TextView) findViewById(R.id.tvProfile)).setTextColor(getResources().getColor(R.color.colorPrimary));

                                currentFragment = 4;

                                drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

                                getSupportFragmentManager().beginTransaction().replace(R.id.frameLayout, fragmentProfile).commit();

                                sharedPreference.setProfileBadge(false);
                                findViewById(R.id.tvBadgeProfile).setVisibility(View.GONE);
                            }
                        }, 1000);
                    } else if (intent.getAction().equals("refreshSkills")) {
                        fetchSkills();
                    } else if (intent.getAction().equals("newChatInvite")) {
                        if (!isActivityChats && activeChat.equals("")) {
                            sharedPreference.setChatBadge(true);
                            fragmentHome.setChatBadge();
                        }
                    }else if (intent.getAction().equals("fetchChats")) {
                        fetchChats();
                    }else if (intent.getAction().equals("fetchMessages")) {
                        fetchMessages();
                    }
                }
            }
        };
    }

    /**
     * Logs in again with the stored email and password, mode 1, to refresh the stored profile. An
     * "Error" status or a uid of "-1" sends the user to the login screen with the task cleared.
     * Otherwise a User is built, its branch-semester label derived, and the profile row updated or
     * inserted; me itself is not reassigned here.
     */
    void fetchProfile() {
        Tools.getApi(getApplicationContext()).login(me.getEmail(), sharedPreference.getPassword(), 1).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                JsonObject jsonObject = response.body();
                if (jsonObject != null) {
                    // An "Error" status clears the whole task and starts login with "Auto Login"
                    // set.
                    String status = jsonObject.get("status").getAsString();

                    if (status.equals("Error")) {
                        Intent intent = new Intent(ActivityMain.this, ActivityLogin.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        intent.putExtra("Auto Login", true);
                        startActivity(intent);
                    } else {
                        // Only the first element of "user" is read.
                        JsonArray user = jsonObject.get("user").getAsJsonArray();

                        JsonObject u = user.get(0).getAsJsonObject();

                        String uid = u.get("uid").getAsString();
                        if (uid.equals("-1")) {
                            Intent intent = new Intent(ActivityMain.this, ActivityLogin.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            intent.putExtra("Auto Login", true);
                            startActivity(intent);
                        } else {
                            // Every field listed must be present in the reply; getAsString on a
                            // missing key throws inside the callback.
                            User user1 = new User();

                            user1.setSqlId(u.get("uid").getAsString());
                            user1.setFirstName(u.get("first_name").getAsString());
                            user1.setLastName(u.get("last_name").getAsString());
                            user1.setEmail(u.get("email").getAsString());
                            user1.setsEmail(u.get("s_email").getAsString());
                            user1.setDp(u.get("dp").getAsString());
                            user1.setUsername(u.get("username").getAsString());
                            user1.setIntroVideo(u.get("intro_video").getAsString());
                            user1.setContact(u.get("contact").getAsString());
                            user1.setCollege(u.get("cid").getAsInt());
                            user1.setCollegeName(u.get("college_name").getAsString());
                            user1.setType(u.get("type").getAsInt());
                            user1.setStartYear(u.get("start_year").getAsInt());
                            user1.setHeadline(u.get("headline").getAsString());
                            user1.setOrganization(u.get("organization").getAsString());
                            user1.setCurrentLocation(u.get("current_location").getAsString());
                            user1.setReferralCode(u.get("referral_code").getAsString());
                            user1.setPrivacies(u.get("privacies").getAsString());
                            user1.setCvCount(u.get("cv_count").getAsInt());
                            // This flag goes straight to preferences rather than onto the User.
                            sharedPreference.setOpenForOpportunities(u.get("ofo").getAsInt() != 0);

                            // The college record is refreshed for every user type except 1.
                            if (user1.getType() != 1)
                                fetchCollege(user1.getCollege());

                            // The branch string is the prefix of the semester label built below.
                            String branch = u.get("branch").getAsString();

                            // A college of 0 or -1 is always labelled "Passed Out".
                            if (user1.getCollege() == 0 || user1.getCollege() == -1)
                                user1.setBranchSem("Passed Out");
                            else {
                                // year and month as in init, with month in 1..12.
                                int year = (Calendar.getInstance().get(Calendar.YEAR) - user1.getStartYear()) - 2000;
                                int month = Calendar.getInstance().get(Calendar.MONTH) + 1;

                                // A start year of 1 is labelled "Passed Out" without the year
                                // table.
                                if (user1.getStartYear() == 1)
                                    user1.setBranchSem("Passed Out");
                                else {
                                    // Year n from 1 to 3 maps to semester 2n+1 after June and 2n
                                    // up to June, and year 0 is semester 1 in any month. For
                                    // example, branch "CS" with year 2 in month 9 gives "CS5".
                                    // Negative years fall to the default case.
                                    switch (year) {
                                        case 0:
                                            user1.setBranchSem(branch + "1");
                                            break;
                                        case 1:
                                            if (month > 6)
                                                user1.setBranchSem(branch + "3");
                                            else
                                                user1.setBranchSem(branch + "2");
                                            break;
                                        case 2:
                                            if (month > 6)
                                                user1.setBranchSem(branch + "5");
                                            else
                                                user1.setBranchSem(branch + "4");
                                            break;
                                        case 3:
                                            if (month > 6)
                                                user1.setBranchSem(branch + "7");
                                            else
                                                user1.setBranchSem(branch + "6");
                                            break;
                                        // Year 4 gives semester 8 up to June and "Passed Out"
                                        // after; any year above 4 is "Passed Out".
                                        case 4:
                                            if (month <= 6)
                                                user1.setBranchSem(branch + "8");
                                            else
                                                user1.setBranchSem("Passed Out");
                                            break;
                                        default:
                                            user1.setBranchSem("Passed Out");
                                            break;
                                    }
                                }

                                // Type 2 overrides the table: the label is always the branch
                                // followed by "1".
                                if (user1.getType() == 2)
                                    user1.setBranchSem(branch + "1");
                            }

                            // Verification flags are stored in preferences, not on the profile
                            // row.
                            sharedPreference.setEmailVerified(u.get("email_verified").getAsInt());
                            sharedPreference.setContactVerified(u.get("contact_verified").getAsInt());

                            // updateProfile returning 0 means no existing row was changed, so the
                            // profile is inserted instead.
                            if (db.updateProfile(user1) == 0)
                                db.insertProfile(user1);

                            if (currentFragment == 4 && fragmentProfile != null)
                                fragmentProfile.setData();
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {

            }
        });
    }

    /**
     * Reads the plain-text body with request code 0 and hands it to checkAppVersion; a failed read
     * or a failed request shows nothing.
     */
    public void fetchAppVersion() {
        Tools.getApi(getApplicationContext()).getAppVersion(null, 0).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.body() != null) {
                    try {
                        // ResponseBody.string() reads the body once; it is read only here.
                        String version = response.body().string();
                        checkAppVersion(version);
                    } catch (IOException e) {
                        return;
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {

            }
        });
    }

    /**
     * Stores the branch names and their keys from the first element of "branches", request code
     * 24, as raw strings in preferences.
     */
    public void fetchBranches() {
        Tools.getApi(getApplicationContext()).getProfile(null, null, null, 24).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                JsonObject jsonObject = response.body();
                if (jsonObject != null) {
                    // Only element 0 is read; an empty array would throw inside the callback.
                    JsonArray constants = jsonObject.get("branches").getAsJsonArray();

                    JsonObject object = constants.get(0).getAsJsonObject();

                    sharedPreference.setBranches(object.get("branches").getAsString());
                    sharedPreference.setBranchKeys(object.get("branch_keys").getAsString());
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {

            }
        });
    }

    /**
     * Fetches one college's record (request code 9) and updates its database row, or inserts it
     * when no row was changed.
     */
    private void fetchCollege(final int cid) {
        Tools.getApi(getApplicationContext()).getProfile(String.valueOf(cid), null, null, 9).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                JsonObject jsonObject = response.body();

                if (jsonObject != null) {
                    JsonArray college = jsonObject.get("college").getAsJsonArray();
                    JsonObject c = college.get(0).getAsJsonObject();
                    // updateCollege returning 0 means no row matched cid, so the same values are
                    // inserted.
                    if (db.updateCollege(cid, c.get("name").getAsString(), c.get("c_versions").getAsString(), c.get("c_versions_values").getAsString()
                            , c.get("branches").getAsString(), c.get("branch_keys").getAsString(), c.get("f_branches").getAsString()
                            , c.get("f_branch_keys").getAsString(), c.get("manager").getAsString(), c.get("result").getAsString()
                            , c.get("features").getAsString(), c.get("is_added").getAsInt()) == 0)
                        db.insertCollege(cid, c.get("name").getAsString(), c.get("c_versions").getAsString(), c.get("c_versions_values").getAsString()
                                , c.get("branches").getAsString(), c.get("branch_keys").getAsString(), c.get("f_branches").getAsString()
                                , c.get("f_branch_keys").getAsString(), c.get("manager").getAsString(), c.get("result").getAsString()
                                , c.get("features").getAsString(), c.get("is_added").getAsInt());

                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {

            }
        });
    }

    /**
     * Request code 16 returns "map" entries, each with a type and a param string; four known types
     * are copied into preferences and any other type is skipped.
     */
    public void fetchConstants() {
        Tools.getApi(getApplicationContext()).getProfile(null, null, null, 16).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                JsonObject jsonObject = response.body();
                if (jsonObject != null) {
                    JsonArray constants = jsonObject.get("map").getAsJsonArray();

                    for (int i = 0; i < constants.size(); i++) {
                        JsonObject object = constants.get(i).getAsJsonObject();
                        String type = object.get("type").getAsString();

                        // A later entry of the same type overwrites an earlier one.
                        switch (type) {
                            case "Categories":
                                sharedPreference.setProjectCategories(object.get("param").getAsString());
                                break;
                            case "Sub Categories":
                                sharedPreference.setProjectSubCategories(object.get("param").getAsString());
                                break;
                            case "Locations":
                                sharedPreference.setLocations(object.get("param").getAsString());
                                break;
                            case "Skills":
                                sharedPreference.setSkills(object.get("param").getAsString());
                                break;
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {

            }
        });
    }

    /**
     * Shows an update dialog that cannot be cancelled when the server's version is all digits and
     * greater than the installed one. For example, "42" against installed 41 shows it, while "4.2"
     * fails the pattern and shows nothing.
     */
    private void checkAppVersion(String version) {
        // The pattern check comes first so parseLong is only given digit strings.
        if (version.matches("[0-9]+") && Tools.getAppVersion(getApplicationContext()) < Long.parseLong(version)) {
            // The positive button is given no listener here, and its click handler is attached in
            // onShow, so tapping "Update now" opens the store page while the dialog stays open;
            // only "Exit", which finishes the activity, closes it.
            final AlertDialog alertDialog = new AlertDialog.Builder(this)
                    .setTitle("New version available")
                    .setMessage("Please update your app to stay up to date.")
                    .setCancelable(false)
                    .setPositiveButton("Update now", null)
                    .setNegativeButton("Exit", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            finish();
                        }
                    })
                    .create();

            // getButton returns the button only once the dialog is showing, hence the
            // OnShowListener.
            alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(final DialogInterface dialog) {
                    Button button = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.ralnerio.hub"));
                            startActivity(intent);
                        }
                    });
                }
            });

            // Nothing else closes this dialog apart from the negative button.
            alertDialog.show();
        }
    }

    // FEED
    public void fetchFeed() {
        // Asks for the next page of the home feed, or rebuilds it from scratch when nothing is
        // loaded yet. Callers look at isFeedLoading to avoid overlapping requests.
        isFeedLoading = true;

        int offset;
        boolean removeAll;

        // With items already loaded, the next page is appended and offset 0 is sent; with none,
        // the feed is rebuilt with offset 1 and the cached copy is replaced.
        if (currentFeedSize > 0) {
            removeAll = false;
            offset = 0;
        } else {
            removeAll = true;
            offset = 1;
        }

        // Once any "D" project has been received, filterStatus becomes 1 and the "D" count is
        // sent; before that the "A" count is sent. For example, 10 "A" and 0 "D" give (0, 10),
        // while 10 "A" and 3 "D" give (1, 3).
        int filterStatus = (deadFeedSize > 0) ? 1 : 0;
        int lastDeadProjectId = deadFeedSize > 0 ? deadFeedSize : activeFeedSize;

        // The cache is deleted before the request, so a failed full reload leaves no cached feed.
        if (removeAll)
            db.deleteCachedFeed();

        // A final copy is needed so the anonymous callback can read the flag.
        final boolean finalRemoveAll = removeAll;
        // Request code 23, with the offset, status and count computed above.
        Tools.getApi(this).getFeed(offset, filterStatus, lastDeadProjectId, 23).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                JsonObject jsonObject = response.body();
                if (jsonObject != null) {
                    String status = jsonObject.get("status").getAsString();

                    if (status.equals("Ok")) {
                        JsonArray projects = jsonObject.get("projects").getAsJsonArray();

                        // The trailing type-2 row is dropped before appending; it is added again
                        // only if this page is large enough.
                        if (feedList.size() > 0 && feedList.get(feedList.size() - 1).getType() == 2)
                            feedList.remove(feedList.size() - 1);

                        // A full reload starts the list over with the type-1 row at index 0.
                        if (finalRemoveAll) {
                            feedList.clear();
                            Project filter = new Project();
                            filter.setType(1);
                            feedList.add(filter);
                        }

                        // Collects the received project ids for the impressions call.
                        StringBuilder builder = new StringBuilder();

                        for (int i = 0; i < projects.size(); i++) {
                            JsonObject project = projects.get(i).getAsJsonObject();

                            Project p = new Project();

                            p.setPid(project.get("pid").getAsString());
                            p.setUid(project.get("uid").getAsString());
                            p.setTitle(project.get("title").getAsString());
                            p.setDescription(project.get("description").getAsString());
                            p.setCoverLink(project.get("cover_link").getAsString());
                            p.setStage(project.get("stage").getAsString());
                            p.setTags(project.get("tags").getAsString());
                            p.setTimestamp(project.get("timestamp").getAsString());
                            p.setLikes(project.get("like_count").getAsInt());
                            p.setViews(project.get("view_count").getAsInt());
                            p.setComments(project.get("review_count").getAsInt());
                            p.setIsLiked(project.get("is_liked").getAsInt());
                            p.setIsSaved(project.get("is_saved").getAsInt());
                            // The display name gets a space and the last name only when the last
                            // name is non-empty.
                            String name = project.get("first_name").getAsString();
                            if (!project.get("last_name").getAsString().equals("")) {
                                name += (" " + project.get("last_name").getAsString());
                            }
                            p.setName(name);
                            p.setHeadline(project.get("headline").getAsString());
                            p.setDp(project.get("dp").getAsString());

                            // Only the first page of a full reload is cached; appended pages are
                            // not.
                            if (finalRemoveAll)
                                db.insertCache(p);

                            feedList.add(p);
                            currentFeedSize++;

                            // "A" and "D" feed the paging counters; any other value counts only
                            // toward currentFeedSize.
                            switch (project.get("from").getAsString()) {
                                case "A":
                                    activeFeedSize++;
                                    break;
                                case "D":
                                    deadFeedSize++;
                                    break;
                            }

                            // Ids are joined with "~": 12 and 15 build "12~15~", and the last
                            // character is cut below to give "12~15".
                            builder.append(p.getPid()).append("~");
                        }

                        // More than six projects adds the type-2 trailing row and clears the
                        // loading flag so another page can be asked for. Six or fewer, or a status
                        // other than "Ok", leaves isFeedLoading true.
                        if (projects.size() > 6) {
                            Project p = new Project();
                            p.setType(2);
                            feedList.add(p);

                            isFeedLoading = false;
                        }

                        // The adapter is notified only if the home fragment has built it.
                        if (fragmentHome != null && fragmentHome.adapterFeed != null)
                            fragmentHome.adapterFeed.notifyDataSetChanged();

                        // Nothing is posted for an empty page.
                        if (builder.length() > 0)
                            postImpressions(builder.toString().substring(0, builder.toString().length() - 1));
                    }
                } else {
                    // A reply without a parseable body clears the flag but leaves the list as it
                    // is.
                    isFeedLoading = false;
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // On failure the trailing row is removed, so no further page is requested until
                // fetchFeed is called again.
                isFeedLoading = false;

                if (feedList.size() > 0 && feedList.get(feedList.size() - 1).getType() == 2)
                    feedList.remove(feedList.size() - 1);

                // The toast is the only sign of failure; a full reload has already deleted the
                // cache.
                Toast.makeText(ActivityMain.this, "Something went wrong", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Sends the "~"-joined project ids with request code 38; the reply and any failure are
     * ignored.
     */
    private void postImpressions(String pids) {
        Tools.getApi(this).unlinkFile(pids, 38).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {

            }
        });
    }

    /**
     * Loads recommended users with search mode 5 into userList, reorders the first eight, and
     * keeps a copy in recommendedUsers. When the search tab is showing, its title is set to
     * "Recommended" before the request.
     */
    private void insertUserRecommendations() {
        if (currentFragment == 1 && fragmentSearch != null && fragmentSearch.tvRecommendedTitle != null) {
            fragmentSearch.tvRecommendedTitle.setVisibility(View.VISIBLE);
            fragmentSearch.tvRecommendedTitle.setText("Recommended");
        }

        // Every filter argument is null; only the paging value 0 and mode 5 are sent.
        Tools.getApi(this).search(null, null, null, null,
                null, null, null, null,
                0, 5).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                JsonObject obj = response.body();
                if (obj != null) {
                    // The list is cleared and the adapter notified before refilling, so the
                    // adapter never reads stale positions while the new rows are added.
                    userList.clear();

                    if (currentFragment == 1 && fragmentSearch != null && fragmentSearch.adapterUsers != null) {
                        fragmentSearch.adapterUsers.notifyDataSetChanged();
                    }

                    JsonArray users = obj.get("users").getAsJsonArray();
                    for (int i = 0; i < users.size(); i++) {
                        JsonObject jsonObject = users.get(i).getAsJsonObject();

                        User user = new User();
                        user.setSqlId(jsonObject.get("uid").getAsString());
                        user.setFirstName(jsonObject.get("first_name").getAsString());
                        user.setLastName(jsonObject.get("last_name").getAsString());
                        user.setEmail(jsonObject.get("email").getAsString());
                        user.setDp(jsonObject.get("dp").getAsString());
                        user.setType(jsonObject.get("type").getAsInt());
                        user.setCollege(jsonObject.get("cid").getAsInt());
                        user.setCollegeName(jsonObject.get("college_name").getAsString());
                        user.setHeadline(jsonObject.get("headline").getAsString());
                        user.setFcmToken(jsonObject.get("fcm_token").getAsString());

                        userList.add(user);
                    }

                    // With eight or more users the first eight are shuffled by fixed swaps: a0..a7
                    // become a0, a5, a3, a2, a6, a7, a4, a1, and positions 8 and beyond stay put.
                    if (userList.size() >= 8) {
                        Collections.swap(userList, 5, 1);
                        Collections.swap(userList, 2, 3);
                        Collections.swap(userList, 4, 6);
                        Collections.swap(userList, 5, 7);
                    }

                    // The adapter and empty label are updated whenever the search fragment's views
                    // exist, whichever tab is showing.
                    if (fragmentSearch != null && fragmentSearch.adapterUsers != null && fragmentSearch.tvEmpty != null) {
                        fragmentSearch.adapterUsers.notifyDataSetChanged();
                        fragmentSearch.tvEmpty.setVisibility(View.GONE);
                    }

                    // recommendedUsers gets its own list of the same User objects, so later
                    // clearing of userList leaves it intact.
                    recommendedUsers.clear();
                    recommendedUsers.addAll(userList);
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {

            }
        });
    }

    /**
     * Loads trending projects with search mode 7 into projectList and keeps a copy in
     * trendingProjects. When the search tab is showing, its title is set to "Trending" before the
     * request.
     */
    private void insertTrendingProjects() {
        if (currentFragment == 1 && fragmentSearch != null && fragmentSearch.tvRecommendedTitle != null) {
            fragmentSearch.tvRecommendedTitle.setVisibility(View.VISIBLE);
            fragmentSearch.tvRecommendedTitle.setText("Trending");
        }

        Tools.getApi(this).search(null, null, null, null,
                null, null, null, null,
                0, 7).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                JsonObject obj = response.body();
                if (obj != null) {
                    // As with users, the list is emptied and the adapter notified before
                    // refilling.
                    projectList.clear();

                    if (fragmentSearch != null && fragmentSearch.adapterProject != null) {
                        fragmentSearch.adapterProject.notifyDataSetChanged();
                    }

                    JsonArray projects = obj.get("projects").getAsJsonArray();
                    for (int i = 0; i < projects.size(); i++) {
                        JsonObject object = projects.get(i).getAsJsonObject();

                        Project project = new Project();
                        project.setPid(object.get("pid").getAsString());
                        project.setUid(object.get("uid").getAsString());
                        project.setTitle(object.get("title").getAsString());
                        project.setCoverLink(object.get("cover_link").getAsString());
                        project.setLikes(object.get("like_count").getAsInt());
                        project.setViews(object.get("view_count").getAsInt());
                        // Every trending project is marked with status "P".
                        project.setStatus("P");

                        projectList.add(project);
                    }

                    // When the search tab is showing, its adapter and empty label are dereferenced
                    // without null checks.
                    if (currentFragment == 1) {
                        fragmentSearch.adapterProject.notifyDataSetChanged();
                        fragmentSearch.tvEmpty.setVisibility(View.GONE);
                    }

                    // A separate list of the same Project objects, kept apart from later changes
                    // to projectList.
                    trendingProjects.clear();
                    trendingProjects.addAll(projectList);
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {

            }
        });
    }

    /**
     * Loads the college's banners (request code 8) into bannerList, falling back to one default
     * banner when none come back or the device is offline. It then makes the college page rebuild
     * its banner view.
     */
    private void fetchBanner() {
        if (Tools.isOnline(this)) {
            // The college id is read from the database, not from me.
            Tools.getApi(this).getProfile(String.valueOf(db.getCollegeId()), null, null, 8).enqueue(new Callback<JsonObject>() {
                @Override
                public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                    JsonObject object = response.body();
                    if (object != null) {
                        JsonArray jsonArray = object.get("banners").getAsJsonArray();

                        bannerList.clear();

                        for (int i = 0; i < jsonArray.size(); i++) {
                            JsonObject json = jsonArray.get(i).getAsJsonObject();

                            Gallery g = new Gallery(json.get("bid").getAsInt(), json.get("image").getAsString(), json.get("link").getAsString(), json.get("title").getAsString());
                            bannerList.add(g);
                        }

                        // An empty reply still leaves exactly one banner, so the banner view
                        // always has something to show.
                        if (bannerList.isEmpty())
                            bannerList.add(new Gallery(0, "https://hub-app.example/college_data/default.png", "https://play.google.com/store/apps/details?id=com.ralnerio.hub", ""));

                        // The fragment's methods are called directly, whether or not it is
                        // attached; a failed request leaves bannerList unchanged and calls
                        // neither.
                        fragmentCollegePage.initBanner();
                        fragmentCollegePage.onResume();
                    }
                }

                @Override
                public void onFailure(Call<JsonObject> call, Throwable t) {

                }
            });
        } else {
            // Offline gives the same single default banner as an empty reply.
            bannerList.clear();
            bannerList.add(new Gallery(0, "https://hub-app.example/college_data/default.png", "https://play.google.com/store/apps/details?id=com.ralnerio.hub", ""));

            fragmentCollegePage.initBanner();
            fragmentCollegePage.onResume();
        }
    }

    /**
     * Set true by fetchNotifications. It is cleared on failure, on an empty body, or when a page
     * of more than 20 adds the "Loading" row.
     */
    public static boolean isNotificationLoading;


    /**
     * Requests the next page of notifications from offset currentNotificationSize, by college when
     * the user qualifies. The page is appended to notificationList, the notifications tab is
     * refreshed if showing, and a pending noticeType 0 is resolved against the loaded titles.
     */
    public void fetchNotifications() {
        isNotificationLoading = true;

        if (currentFragment == 3 && fragmentNotifications != null && fragmentNotifications.tvEmpty != null) {
            fragmentNotifications.tvEmpty.setVisibility(View.GONE);
            // The spinner appears only for the first page; later pages rely on the trailing
            // "Loading" row.
            if (currentNotificationSize == 0 && fragmentNotifications.pbLoading != null) {
                fragmentNotifications.pbLoading.setVisibility(View.VISIBLE);
            }
        }

        // Notifications are filtered by college only for users whose type is not 1, whose college
        // is flagged as added, and who fall inside the same year window as the college page;
        // otherwise -1 is sent.
        boolean filterByCollege = false;

        if (db.getProfile().getType() != 1 && db.getIsAddedFlag() == 1) {
            int year = (Calendar.getInstance().get(Calendar.YEAR) - db.getProfile().getStartYear()) - 2000;
            int month = Calendar.getInstance().get(Calendar.MONTH) + 1;

            if (!((year == 4 && month > 6) || year > 4)) {
                filterByCollege = true;
            }
        }

        // The profile is read from the database again rather than from me.
        int cid = db.getProfile().getCollege();

        if (!filterByCollege) {
            cid = -1;
        }

        // The trailing 1 is passed unchanged on every call.
        Tools.getApi(this).getNotifications(cid, currentNotificationSize, 1).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                JsonObject jsonObject = response.body();
                if (jsonObject != null) {
                    // The previous trailing "Loading" row is removed before the new rows are
                    // appended after the real ones.
                    if (notificationList.size() > 0 && notificationList.get(notificationList.size() - 1).getType().equals("Loading")) {
                        notificationList.remove(notificationList.size() - 1);
                    }

                    JsonArray notifications = jsonObject.get("notifications").getAsJsonArray();

                    for (int i = 0; i < notifications.size(); i++) {
                        JsonObject notification = notifications.get(i).getAsJsonObject();

                        Notification n = new Notification();

                        n.setNid(notification.get("nid").getAsInt());
                        n.setFromUser(notification.get("from_user").getAsString());
                        n.setType(notification.get("type").getAsString());
                        n.setPid(notification.get("pid").getAsString());
                        n.setCommentId(notification.get("cid").getAsString());
                        n.setReplyId(notification.get("rid").getAsString());
                        // Notifications of type "UA" get empty title and link instead of reading
                        // those fields.
                        if (n.getType().equals("UA")) {
                            n.setTitle("");
                            n.setLink("");
                        } else {
                            n.setTitle(notification.get("title").getAsString());
                            n.setLink(notification.get("link").getAsString());
                        }
                        n.setDetails(notification.get("details").getAsString());
                        n.setTimestamp(notification.get("timestamp").getAsString());
                        n.setIsSeen(notification.get("is_seen").getAsInt());

                        notificationList.add(n);
                        currentNotificationSize++;
                    }

                    // More than 20 rows adds a "Loading" row and allows the next page; 20 or fewer
                    // leaves isNotificationLoading true.
                    if (notifications.size() > 20) {
                        Notification n = new Notification();
                        n.setType("Loading");
                        notificationList.add(n);

                        isNotificationLoading = false;
                    }

                    // The adapter, the empty label and the spinner are dereferenced only while the
                    // notifications tab is showing.
                    if (currentFragment == 3) {
                        fragmentNotifications.adapterNotifications.notifyDataSetChanged();

                        if (notificationList.isEmpty())
                            fragmentNotifications.tvEmpty.setVisibility(View.VISIBLE);
                        else
                            fragmentNotifications.tvEmpty.setVisibility(View.GONE);
                    }
                } else {
                    isNotificationLoading = false;
                }

                if (currentFragment == 3)
                    fragmentNotifications.pbLoading.setVisibility(View.GONE);

                // When launched for a notice of type 0 with a title, the first loaded notification
                // with an equal title opens in the details screen. Only the page just loaded and
                // those before it are searched.
                if (noticeType == 0 && noticeTitle != null) {
                    for (Notification n : notificationList) {
                        if (n.getTitle() != null && n.getTitle().equals(noticeTitle)) {
                            Intent intent = new Intent(ActivityMain.this, ActivityNoticeDetails.class);
                            intent.putExtra("Notification", n);
                            startActivity(intent);
                            break;
                        }
                    }

                    noticeType = -1;
                }

                // Cleared after every reply, so a pending notice is checked against the first
                // response only.
                noticeType = -1;
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // The "Loading" row is removed on failure so no further page is requested until
                // something calls fetchNotifications again.
                isNotificationLoading = false;

                if (currentFragment == 3)
                    fragmentNotifications.pbLoading.setVisibility(View.GONE);

                // The trailing row must be a "Loading" marker; real rows stay.
                if (notificationList.size() > 0 && notificationList.get(notificationList.size() - 1).getType().equals("Loading"))
                    notificationList.remove(notificationList.size() - 1);

                // A failure whose message contains "End of input", the text a parse of an empty
                // body reports, counts as no notifications, so the empty label is shown.
                if (t.getMessage() != null && t.getMessage().contains("End of input")) {
                    if (currentFragment == 3)
                        fragmentNotifications.tvEmpty.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Passes the request on to the notifications fragment, which owns the list and adapter.
     */
    @Override
    public void ignoreContribution(String pid, int adapterPosition) {
        fragmentNotifications.ignoreContribution(pid, adapterPosition);
    }

    /**
     * Replaces stored network rows of kind 0 with the "connections" reply (request code 17).
     * fetchInvites, fetchViews and fetchSentInvites do the same for kinds 1, 2 and 3 with codes
     * 18, 19 and 20.
     */
    void fetchConnections() {
        Tools.getApi(this).getNetworkStats(me.getSqlId(), 17).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                JsonObject object = response.body();
                if (object != null) {
                    // Deletion happens only after a body arrives, so a failed request keeps the
                    // previous rows.
                    db.deleteAllNSStats(0);

                    JsonArray connections = object.get("connections").getAsJsonArray();
                    for (int i = 0; i < connections.size(); i++) {
                        JsonObject connection = connections.get(i).getAsJsonObject();

                        db.insertNSUser(connection.get("user").getAsString(), connection.get("timestamp").getAsString()
                                , 0);
                    }

                    // The profile tab's connection list is reloaded only while it is showing.
                    if (currentFragment == 4 && fragmentProfile != null)
                        fragmentProfile.resetConnections(0, false);
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {

            }
        });
    }

    /**
     * Received invites are stored as kind 1; the profile views are not refreshed here.
     */
    void fetchInvites() {
        Tools.getApi(this).getNetworkStats(me.getSqlId(), 18).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                JsonObject object = response.body();
                if (object != null) {
                    db.deleteAllNSStats(1);

                    JsonArray invites = object.get("invites").getAsJsonArray();
                    for (int i = 0; i < invites.size(); i++) {
                        JsonObject invite = invites.get(i).getAsJsonObject();

                        db.insertNSUser(invite.get("user").getAsString(), invite.get("timestamp").getAsString()
                                , 1);
                    }
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {

            }
        });
    }

    /**
     * Profile views are stored as kind 2, and the profile tab reloads list 2 when showing.
     */
    public void fetchViews() {
        Tools.getApi(this).getNetworkStats(me.getSqlId(), 19).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                JsonObject object = response.body();
                if (object != null) {
                    db.deleteAllNSStats(2);

                    JsonArray views = object.get("views").getAsJsonArray();
                    for (int i = 0; i < views.size(); i++) {
                        JsonObject view = views.get(i).getAsJsonObject();

                        db.insertNSUser(view.get("user").getAsString(), view.get("timestamp").getAsString()
                                , 2);
                    }

                    if (currentFragment == 4 && fragmentProfile != null)
                        fragmentProfile.resetConnections(2, false);
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {

            }
        });
    }

    /**
     * Sent invites are stored as kind 3.
     */
    void fetchSentInvites() {
        Tools.getApi(this).getNetworkStats(me.getSqlId(), 20).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                JsonObject object = response.body();
                if (object != null) {
                    db.deleteAllNSStats(3);

                    JsonArray sentInvites = object.get("sent_invites").getAsJsonArray();
                    for (int i = 0; i < sentInvites.size(); i++) {
                        JsonObject sInvite = sentInvites.get(i).getAsJsonObject();

                        db.insertNSUser(sInvite.get("user").getAsString(), sInvite.get("timestamp").getAsString()
                                , 3);
                    }
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {

            }
        });
    }

    /**
     * Replaces all stored skills with the "skills" reply (request code 23, via the network stats
     * endpoint) and rebuilds skillList from the first three rows in the database.
     */
    void fetchSkills() {
        Tools.getApi(this).getNetworkStats(me.getSqlId(), 23).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                JsonObject object = response.body();
                if (object != null) {
                    // All skills are deleted only once a body has arrived.
                    db.deleteAllSkills();

                    JsonArray skills = object.get("skills").getAsJsonArray();

                    for (int i = 0; i < skills.size(); i++) {
                        JsonObject object1 = skills.get(i).getAsJsonObject();

                        Skill skill = new Skill(object1.get("sid").getAsInt(), object1.get("title").getAsString()
                                , object1.get("e_count").getAsInt(), object1.get("rank").getAsInt());

                        db.insertSkills(skill);
                    }

                    if (currentFragment == 4 && fragmentProfile != null && fragmentProfile.adapterSkills != null) {
                        fragmentProfile.adapterSkills.notifyDataSetChanged();
                    }

                    // skillList is rebuilt from the database, not from the reply, in the order
                    // getAllSkills returns.
                    skillList.clear();

                    // The loop visits every row but keeps only the first three.
                    for (Skill s : db.getAllSkills()) {
                        if (skillList.size() < 3)
                            skillList.add(s);
                    }
                }

                // Runs even with an empty body, so the no-skills label follows whatever skillList
                // holds.
                if (currentFragment == 4 && fragmentProfile != null && fragmentProfile.tvNoSkill != null) {
                    if (skillList.isEmpty())
                        fragmentProfile.tvNoSkill.setVisibility(View.VISIBLE);
                    else
                        fragmentProfile.tvNoSkill.setVisibility(View.GONE);
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {

            }
        });
    }

    /**
     * Rebuilds the user's published and unpublished project lists (request code 12), with a
     * locally stored "New" project first among the unpublished. The profile spinner and empty
     * label are updated when those views exist.
     */
    void fetchMyProjects() {
        if (fragmentProfile != null && fragmentProfile.pbLoading != null && fragmentProfile.tvNoProjects != null) {
            fragmentProfile.pbLoading.setVisibility(View.VISIBLE);
            fragmentProfile.tvNoProjects.setVisibility(View.GONE);
        }

        Tools.getApi(this).getProject(me.getSqlId(), 12).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                JsonObject object = response.body();
                if (object != null) {
                    publishedProjectList.clear();
                    unpublishedProjectList.clear();

                    // A local project stored under "New" leads the unpublished list, ahead of any
                    // server project.
                    if (db.getProject("New") != null) {
                        unpublishedProjectList.add(db.getProject("New"));
                    }

                    JsonArray projects = object.get("projects").getAsJsonArray();
                    for (int i = 0; i < projects.size(); i++) {
                        JsonObject jsonObject = projects.get(i).getAsJsonObject();

                        Project project = new Project();
                        project.setPid(jsonObject.get("pid").getAsString());
                        project.setUid(jsonObject.get("uid").getAsString());
                        project.setTitle(jsonObject.get("title").getAsString());
                        project.setCoverLink(jsonObject.get("cover_link").getAsString());
                        project.setLikes(jsonObject.get("like_count").getAsInt());
                        project.setViews(jsonObject.get("view_count").getAsInt());
                        project.setStatus(jsonObject.get("status").getAsString());
                        // The "permission" value is stored through setType.
                        project.setType(jsonObject.get("permission").getAsInt());
                        project.setPrivacy(jsonObject.get("privacy").getAsInt());

                        // Only status "P" counts as published; every other status goes to the
                        // unpublished list.
                        if (project.getStatus().equals("P"))
                            publishedProjectList.add(project);
                        else
                            unpublishedProjectList.add(project);
                    }
                }

                // With an empty body the lists keep their old contents, but the adapters are still
                // notified and the empty state rechecked.
                if (fragmentProfile != null && fragmentProfile.pbLoading != null && fragmentProfile.tvNoProjects != null) {
                    fragmentProfile.adapterProject.notifyDataSetChanged();
                    fragmentProfile.adapterUnpublished.notifyDataSetChanged();
                    fragmentProfile.pbLoading.setVisibility(View.GONE);
                    fragmentProfile.checkEmpty();
                }
            }

            // On failure only the spinner and empty state are updated; the lists keep their
            // previous contents.
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (fragmentProfile != null && fragmentProfile.pbLoading != null && fragmentProfile.tvNoProjects != null) {
                    fragmentProfile.pbLoading.setVisibility(View.GONE);
                    fragmentProfile.checkEmpty();
                }
            }
        });
    }

    /**
     * Rebuilds badges, offers and certificates from one request (code 32), sending the user's id
     * and full name, then refreshes the profile's achievement views when their adapters exist.
     */
    void fetchAchievements() {
        if (fragmentProfile != null && fragmentProfile.pbAchievements != null) {
            fragmentProfile.pbAchievements.setVisibility(View.VISIBLE);
        }

        // The name gets a space and the last name only when the last name is non-empty: "Ann" with
        // "" sends "Ann", while "Ann" with "Lee" sends "Ann Lee".
        Tools.getApi(this).getProfile(db.getProfile().getSqlId(), me.getFirstName() + (!me.getLastName().equals("") ? " " + me.getLastName() : ""), null, 32).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                JsonObject object = response.body();
                if (object != null) {
                    // All four lists are cleared only after a body arrives.
                    badgeList.clear();
                    receivedList.clear();
                    previousList.clear();
                    certificateList.clear();

                    ArrayList<Credits> creditsList = new ArrayList<>();

                    JsonArray badges = object.get("badges").getAsJsonArray();
                    for (int i = 0; i < badges.size(); i++) {
                        JsonObject jsonObject = badges.get(i).getAsJsonObject();
                        Credits credits = new Credits();
                        credits.setUid(jsonObject.get("badge").getAsString());
                        credits.setName(jsonObject.get("title").getAsString());
                        credits.setHeadline(jsonObject.get("result").getAsString());
                        creditsList.add(credits);
                    }

                    // One combined entry per kind in the fixed order Gold, Silver, Bronze, Blue;
                    // entries of any other kind are dropped. getBadges runs twice for each kind
                    // that matches.
                    if (getBadges(creditsList, "Gold") != null)
                        badgeList.add(getBadges(creditsList, "Gold"));
                    if (getBadges(creditsList, "Silver") != null)
                        badgeList.add(getBadges(creditsList, "Silver"));
                    if (getBadges(creditsList, "Bronze") != null)
                        badgeList.add(getBadges(creditsList, "Bronze"));
                    if (getBadges(creditsList, "Blue") != null)
                        badgeList.add(getBadges(creditsList, "Blue"));

                    JsonArray offers = object.get("offer_letters").getAsJsonArray();
                    for (int i = 0; i < offers.size(); i++) {
                        JsonObject jsonObject = offers.get(i).getAsJsonObject();

                        // Status "P" goes to receivedList with "P" stored; any other status goes
                        // to previousList with that status.
                        if (jsonObject.get("status").getAsString().equals("P")) {
                            receivedList.add(new Offer(jsonObject.get("id").getAsInt(), jsonObject.get("cid").getAsString()
                                    , jsonObject.get("name").getAsString(), jsonObject.get("c_name").getAsString()
                                    , jsonObject.get("link").getAsString(), jsonObject.get("timestamp").getAsString()
                                    , "P"));
                        } else {
                            previousList.add(new Offer(jsonObject.get("id").getAsInt(), jsonObject.get("cid").getAsString()
                                    , jsonObject.get("name").getAsString(), jsonObject.get("c_name").getAsString()
                                    , jsonObject.get("link").getAsString(), jsonObject.get("timestamp").getAsString()
                                    , jsonObject.get("status").getAsString()));
                        }
                    }

                    // Certificates are wrapped as Offer objects with id 0, null in the two
                    // status-related slots, and "modified" in the timestamp slot.
                    JsonArray certificates = object.get("certificates").getAsJsonArray();
                    for (int i = 0; i < certificates.size(); i++) {
                        JsonObject jsonObject = certificates.get(i).getAsJsonObject();
                        certificateList.add(new Offer(0, null, jsonObject.get("name").getAsString()
                                , jsonObject.get("c_name").getAsString(), jsonObject.get("link").getAsString()
                                , jsonObject.get("modified").getAsString(), null));
                    }
                }

                // The views are updated only when all three adapters exist, and the achievements
                // block is revealed only when its layout and spinner exist too.
                if (fragmentProfile != null && fragmentProfile.adapterBadge != null && fragmentProfile.adapterReceived != null && fragmentProfile.adapterPrevious != null) {
                    fragmentProfile.adapterBadge.notifyDataSetChanged();
                    fragmentProfile.adapterReceived.notifyDataSetChanged();
                    fragmentProfile.adapterPrevious.notifyDataSetChanged();

                    if (fragmentProfile.clAchievements != null && fragmentProfile.pbAchievements != null) {
                        fragmentProfile.clAchievements.setVisibility(View.VISIBLE);
                        fragmentProfile.pbAchievements.setVisibility(View.GONE);
                        fragmentProfile.checkAchievements();
                    }
                }
            }

            // On failure the spinner is hidden and the existing lists are rechecked.
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (fragmentProfile != null && fragmentProfile.pbAchievements != null) {
                    fragmentProfile.pbAchievements.setVisibility(View.GONE);
                    fragmentProfile.checkAchievements();
                }
            }
        });
    }

    /**
     * Merges every Credits entry whose uid equals the badge name into one Credits, passing the
     * match count and badge name along with the joined description. Returns null when none match.
     */
    private Credits getBadges(ArrayList<Credits> creditsList, String badge) {
        ArrayList<Credits> temp = new ArrayList<>();

        for (int i = 0; i < creditsList.size(); i++) {
            if (creditsList.get(i).getUid().equals(badge))
                temp.add(creditsList.get(i));
        }

        // Each match adds an "Earned for securing ... hackathon" sentence followed by a blank
        // line.
        if (!temp.isEmpty()) {
            StringBuilder builder = new StringBuilder();

            for (int i = 0; i < temp.size(); i++) {
                Credits credits = temp.get(i);
                // The headline supplies the placing and the name supplies the hackathon.
                builder.append("Earned for securing ").append(credits.getHeadline()).append(" title in ").append(credits.getName()).append(" hackathon").append("\n\n");
            }

            // The last two characters, the final "\n\n", are cut: two Gold matches give two
            // sentences separated by one blank line.
            return new Credits(temp.size(), badge, builder.toString().substring(0, builder.toString().length() - 2), null, null, null, 0, 0);
        }

        return null;
    }

    /**
     * Passes the request on to the profile fragment.
     */
    @Override
    public void hideConnectionBadge() {
        fragmentProfile.hideConnectionBadge();
    }

    @Override
    public void hideViewBadge() {
        fragmentProfile.hideViewBadge();
    }

    /**
     * Hides the uploads badge view only; the persisted flag is cleared when the uploads entry is
     * opened.
     */
    @Override
    public void hideUploadBadge() {
        findViewById(R.id.tvUploadCount).setVisibility(View.GONE);
    }

    /**
     * Passes the invite status on to the notifications fragment.
     */
    @Override
    public void setInviteStatus(int status) {
        fragmentNotifications.setInviteStatus(status);
    }

    /**
     * The drawer is opened from the start edge.
     */
    public void openDrawer() {
        drawer.openDrawer(Gravity.START);
    }

    /**
     * Switches to the profile tab like the profile tab tap, except that the persisted profile
     * badge is left as it is.
     */
    @Override
    public void showFragmentProfile() {
        ((ImageView) findViewById(R.id.ivHome)).setImageResource(R.drawable.ic_feed);
        ((TextView) findViewById(R.id.tvHome)).setTextColor(Color.rgb(115, 115, 115));

        ((ImageView) findViewById(R.id.ivSearch)).setImageResource(R.drawable.ic_search);
        ((TextView) findViewById(R.id.tvSearch)).setTextColor(Color.rgb(115, 115, 115));

        ((ImageView) findViewById(R.id.ivCollege)).setImageResource(R.drawable.ic_college);
        ((TextView) findViewById(R.id.tvCollege)).setTextColor(Color.rgb(115, 115, 115));

        ((ImageView) findViewById(R.id.ivNotification)).setImageResource(R.drawable.ic_notification);
        ((TextView) findViewById(R.id.tvNotification)).setTextColor(Color.rgb(115, 115, 115));

        ((ImageView) findViewById(R.id.ivProfile)).setImageResource(R.drawable.ic_profile_blue);
        ((TextView) findViewById(R.id.tvProfile)).setTextColor(getResources().getColor(R.color.colorPrimary));

        // Set before the transaction so callbacks refresh the profile views.
        currentFragment = 4;

        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        getSupportFragmentManager().beginTransaction().replace(R.id.frameLayout, fragmentProfile).commit();
    }

    /**
     * search and clearList pass the call straight to the search fragment.
     */
    @Override
    public void search() {
        fragmentSearch.search();
    }

    @Override
    public void clearList() {
        fragmentSearch.clearList();
    }

    /**
     * Drawer entries open their screens or links. Logout asks for confirmation first. Each tab
     * branch recolours all five tabs, sets currentFragment, locks or unlocks the drawer, and swaps
     * the fragment.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.llOpportunities) {
            Intent intent = new Intent(this, ActivityOpportunities.class);
            startActivity(intent);
        } else if (v.getId() == R.id.llUploads) {
            sharedPreference.setUploadBadge(false);
            findViewById(R.id.tvUploadCount).setVisibility(View.GONE);

            Intent intent = new Intent(this, ActivityUploads.class);
            startActivity(intent);
        } else if (v.getId() == R.id.llPayments) {
            Intent intent = new Intent(this, ActivityPayments.class);
            startActivity(intent);
        } else if (v.getId() == R.id.llSavedProjects) {
            Intent intent = new Intent(this, ActivityEndorses.class);
            startActivity(intent);
        } else if (v.getId() == R.id.llShare) {
            Intent intent = new Intent(this, ActivityShare.class);
            startActivity(intent);
        } else if (v.getId() == R.id.llPrivacyPolicy) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://hub-app.example/privacypolicy"));
            startActivity(intent);
        } else if (v.getId() == R.id.llTermsOfUse) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://hub-app.example/termsofservice"));
            startActivity(intent);
        } else if (v.getId() == R.id.llSettings) {
            Intent intent = new Intent(this, ActivitySettings.class);
            startActivity(intent);
        } else if (v.getId() == R.id.llLogout) {
            // Logout is confirmed in a dialog that cannot be cancelled; "No" only closes it.
            new android.app.AlertDialog.Builder(this)
                    .setTitle("Logout")
                    .setMessage("Are you sure you want to logout?")
                    .setCancelable(false)
                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    })
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // A blocking progress dialog stays up until the server answers.
                            final ProgressDialog progressDialog = new ProgressDialog(ActivityMain.this, R.style.MyAlertDialogStyle);
                            progressDialog.setMessage("Please wait...");
                            progressDialog.setCancelable(false);
                            progressDialog.show();

                            // Sends an empty token with request code 3; the local session is
                            // removed only once the server has answered.
                            Tools.getApi(ActivityMain.this).updateToken("", 3).enqueue(new Callback<ResponseBody>() {
                                @Override
                                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                                    sharedPreference.setConnectionBadge(false);
                                    sharedPreference.setNoticeCount(0);
                                    sharedPreference.setUploadBadge(false);
                                    sharedPreference.setProfileBadge(false);
                                    sharedPreference.setImpBadge(false);
                                    sharedPreference.setRunCount(0);
                                    sharedPreference.setJWT(null);

                                    db.deleteProfile();

                                    // The receiver is unregistered before leaving so no broadcast
                                    // reaches this screen after logout.
                                    LocalBroadcastManager.getInstance(ActivityMain.this).unregisterReceiver(broadcastReceiver);

                                    progressDialog.dismiss();

                                    Intent intent = new Intent(ActivityMain.this, ActivityLanding.class);
                                    // Clearing the task removes this activity and anything beneath
                                    // it, so back cannot return to the signed-out main screen.
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(intent);
                                }

                                // On failure the user stays signed in and sees a toast.
                                @Override
                                public void onFailure(Call<ResponseBody> call, Throwable t) {
                                    progressDialog.dismiss();
                                    Toast.makeText(ActivityMain.this, "Something went wrong", Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    })
                    .show();
        } else if (v.getId() == rlHome.getId()) {
            ((ImageView) findViewById(R.id.ivHome)).setImageResource(R.drawable.ic_feed_blue);
            ((TextView) findViewById(R.id.tvHome)).setTextColor(getResources().getColor(R.color.colorPrimary));

            ((ImageView) findViewById(R.id.ivSearch)).setImageResource(R.drawable.ic_search);
            ((TextView) findViewById(R.id.tvSearch)).setTextColor(Color.rgb(115, 115, 115));

            ((ImageView) findViewById(R.id.ivCollege)).setImageResource(R.drawable.ic_college);
            ((TextView) findViewById(R.id.tvCollege)).setTextColor(Color.rgb(115, 115, 115));

            ((ImageView) findViewById(R.id.ivNotification)).setImageResource(R.drawable.ic_notification);
            ((TextView) findViewById(R.id.tvNotification)).setTextColor(Color.rgb(115, 115, 115));

            ((ImageView) findViewById(R.id.ivProfile)).setImageResource(R.drawable.ic_profile);
            ((TextView) findViewById(R.id.tvProfile)).setTextColor(Color.rgb(115, 115, 115));

            // Home is the only tab that unlocks the drawer.
            currentFragment = 0;

            // Unlocked here so the drawer can be swiped open again.
            drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

            getSupportFragmentManager().beginTransaction().replace(R.id.frameLayout, fragmentHome).commit();
        } else if (v.getId() == rlSearch.getId()) {
            ((ImageView) findViewById(R.id.ivHome)).setImageResource(R.drawable.ic_feed);
            ((TextView) findViewById(R.id.tvHome)).setTextColor(Color.rgb(115, 115, 115));

            ((ImageView) findViewById(R.id.ivSearch)).setImageResource(R.drawable.ic_search_blue);
            ((TextView) findViewById(R.id.tvSearch)).setTextColor(getResources().getColor(R.color.colorPrimary));

            ((ImageView) findViewById(R.id.ivCollege)).setImageResource(R.drawable.ic_college);
            ((TextView) findViewById(R.id.tvCollege)).setTextColor(Color.rgb(115, 115, 115));

            ((ImageView) findViewById(R.id.ivNotification)).setImageResource(R.drawable.ic_notification);
            ((TextView) findViewById(R.id.tvNotification)).setTextColor(Color.rgb(115, 115, 115));

            ((ImageView) findViewById(R.id.ivProfile)).setImageResource(R.drawable.ic_profile);
            ((TextView) findViewById(R.id.tvProfile)).setTextColor(Color.rgb(115, 115, 115));

            // Search locks the drawer closed like every other non-home tab.
            currentFragment = 1;

            drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

            getSupportFragmentManager().beginTransaction().replace(R.id.frameLayout, fragmentSearch).commit();
        } else if (v.getId() == rlCollegePage.getId()) {
            ((ImageView) findViewById(R.id.ivHome)).setImageResource(R.drawable.ic_feed);
            ((TextView) findViewById(R.id.tvHome)).setTextColor(Color.rgb(115, 115, 115));

            ((ImageView) findViewById(R.id.ivSearch)).setImageResource(R.drawable.ic_search);
            ((TextView) findViewById(R.id.tvSearch)).setTextColor(Color.rgb(115, 115, 115));

            ((ImageView) findViewById(R.id.ivCollege)).setImageResource(R.drawable.ic_college_blue);
            ((TextView) findViewById(R.id.tvCollege)).setTextColor(getResources().getColor(R.color.colorPrimary));

            ((ImageView) findViewById(R.id.ivNotification)).setImageResource(R.drawable.ic_notification);
            ((TextView) findViewById(R.id.tvNotification)).setTextColor(Color.rgb(115, 115, 115));

            ((ImageView) findViewById(R.id.ivProfile)).setImageResource(R.drawable.ic_profile);
            ((TextView) findViewById(R.id.tvProfile)).setTextColor(Color.rgb(115, 115, 115));

            currentFragment = 2;

            drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

            // A college id of -1 shows fragmentGetInfo instead of the college page.
            if (me.getCollege() == -1)
                getSupportFragmentManager().beginTransaction().replace(R.id.frameLayout, fragmentGetInfo).commit();
            else
                getSupportFragmentManager().beginTransaction().replace(R.id.frameLayout, fragmentCollegePage).commit();
        } else if (v.getId() == rlNotification.getId()) {
            ((ImageView) findViewById(R.id.ivHome)).setImageResource(R.drawable.ic_feed);
            ((TextView) findViewById(R.id.tvHome)).setTextColor(Color.rgb(115, 115, 115));

            ((ImageView) findViewById(R.id.ivSearch)).setImageResource(R.drawable.ic_search);
            ((TextView) findViewById(R.id.tvSearch)).setTextColor(Color.rgb(115, 115, 115));

            ((ImageView) findViewById(R.id.ivCollege)).setImageResource(R.drawable.ic_college);
            ((TextView) findViewById(R.id.tvCollege)).setTextColor(Color.rgb(115, 115, 115));

            ((ImageView) findViewById(R.id.ivNotification)).setImageResource(R.drawable.ic_notification_blue);
            ((TextView) findViewById(R.id.tvNotification)).setTextColor(getResources().getColor(R.color.colorPrimary));

            ((ImageView) findViewById(R.id.ivProfile)).setImageResource(R.drawable.ic_profile);
            ((TextView) findViewById(R.id.tvProfile)).setTextColor(Color.rgb(115, 115, 115));

            // Opening notifications clears its persisted badge and hides the badge view.
            currentFragment = 3;

            drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

            getSupportFragmentManager().beginTransaction().replace(R.id.frameLayout, fragmentNotifications).commit();

            // The badge is cleared after the fragment swap; both happen in the same click.
            sharedPreference.setNoticeBadge(false);
            findViewById(R.id.tvBadgeNotification).setVisibility(View.GONE);
        } else if (v.getId() == rlProfile.getId()) {
            ((ImageView) findViewById(R.id.ivHome)).setImageResource(R.drawable.ic_feed);
            ((TextView) findViewById(R.id.tvHome)).setTextColor(Color.rgb(115, 115, 115));

            ((ImageView) findViewById(R.id.ivSearch)).setImageResource(R.drawable.ic_search);
            ((TextView) findViewById(R.id.tvSearch)).setTextColor(Color.rgb(115, 115, 115));

            ((ImageView) findViewById(R.id.ivCollege)).setImageResource(R.drawable.ic_college);
            ((TextView) findViewById(R.id.tvCollege)).setTextColor(Color.rgb(115, 115, 115));

            ((ImageView) findViewById(R.id.ivNotification)).setImageResource(R.drawable.ic_notification);
            ((TextView) findViewById(R.id.tvNotification)).setTextColor(Color.rgb(115, 115, 115));

            ((ImageView) findViewById(R.id.ivProfile)).setImageResource(R.drawable.ic_profile_blue);
            ((TextView) findViewById(R.id.tvProfile)).setTextColor(getResources().getColor(R.color.colorPrimary));

            // Opening the profile tab clears its persisted badge.
            currentFragment = 4;

            drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

            getSupportFragmentManager().beginTransaction().replace(R.id.frameLayout, fragmentProfile).commit();

            sharedPreference.setProfileBadge(false);
            findViewById(R.id.tvBadgeProfile).setVisibility(View.GONE);
        }
    }

    /**
     * Registers the receiver for each action handled in initBroadcastReceiver, then clears shown
     * system notifications.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Unregistering first keeps repeated resumes from registering the same receiver twice for
        // an action.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, new IntentFilter("generalNotification"));
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, new IntentFilter("newInvite"));
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, new IntentFilter("connectionAccept"));
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, new IntentFilter("newView"));
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, new IntentFilter("uploadApproved"));
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, new IntentFilter("connectionReset"));
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, new IntentFilter("profileUpdated"));
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, new IntentFilter("skillEndorsed"));
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, new IntentFilter("fetchNotifications"));
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, new IntentFilter("fetchMyProjects"));
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, new IntentFilter("projectLiked"));
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, new IntentFilter("likeProject"));
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, new IntentFilter("saveProject"));
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, new IntentFilter("projectViewed"));
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, new IntentFilter("incrementReviewCount"));
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, new IntentFilter("refreshItemUser"));
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, new IntentFilter("resumeAdded"));
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, new IntentFilter("refreshNotifications"));
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, new IntentFilter("projectDeleted"));
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, new IntentFilter("completeProfile"));
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, new IntentFilter("refreshSkills"));
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, new IntentFilter("newChatInvite"));
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, new IntentFilter("fetchChats"));
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, new IntentFilter("fetchMessages"));

        // Runs on every resume, so system notifications are cleared whenever this screen returns
        // to the front.
        Tools.clearNotifications(getApplicationContext());
    }

    /**
     * Removes the broadcast receiver and, if a socket exists, the listeners added in initSocket,
     * then disconnects.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        // Also runs when logout has already unregistered the receiver.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);

        // off() is given the same listener objects passed to on(), so only this activity's
        // handlers are removed.
        if (socket != null) {
            socket.off("connect", onConnect);
            socket.off("sync time", onSyncTime);
            socket.off("user status", onUserStatus);
            socket.off("message", onMessage);
            socket.off("message status", onMessageStatus);
            socket.off("block", onBlock);
            socket.disconnect();
        }
    }

    /**
     * Back steps through fragmentGetInfo's screens while it is in use. Otherwise it goes to home
     * from any other tab, then closes the drawer, and finally needs two presses within 2000 ms to
     * exit.
     */
    @Override
    public void onBackPressed() {
        // Applies only while the college slot shows fragmentGetInfo with a positive screenCount;
        // every such press is consumed here.
        if (currentFragment == 2 && fragmentGetInfo != null && fragmentGetInfo.screenCount > 0) {
            // Screen 1 clears every choice and returns to the first step; screen 2 clears year and
            // branch; screen 3 clears only the year.
            if (fragmentGetInfo.screenCount == 1) {
                fragmentGetInfo.groupId = "";
                fragmentGetInfo.institute = -1;
                fragmentGetInfo.instituteName = "";
                fragmentGetInfo.startYear = -1;
                fragmentGetInfo.branch = "Branch";

                fragmentGetInfo.initLoginAs();
            } else if (fragmentGetInfo.screenCount == 2) {
                fragmentGetInfo.startYear = -1;
                fragmentGetInfo.branch = "Branch";

                fragmentGetInfo.initCollegeInfo();
            } else if (fragmentGetInfo.screenCount == 3) {
                fragmentGetInfo.startYear = -1;
                fragmentGetInfo.initBranchInfo();
            }

            // A screenCount above 3 is also consumed without any change.
            return;
        }

        // From any other tab, back returns to home with the drawer unlocked.
        if (currentFragment != 0) {
            ((ImageView) findViewById(R.id.ivHome)).setImageResource(R.drawable.ic_feed_blue);
            ((TextView) findViewById(R.id.tvHome)).setTextColor(getResources().getColor(R.color.colorPrimary));

            ((ImageView) findViewById(R.id.ivSearch)).setImageResource(R.drawable.ic_search);
            ((TextView) findViewById(R.id.tvSearch)).setTextColor(Color.rgb(115, 115, 115));

            ((ImageView) findViewById(R.id.ivCollege)).setImageResource(R.drawable.ic_college);
            ((TextView) findViewById(R.id.tvCollege)).setTextColor(Color.rgb(115, 115, 115));

            ((ImageView) findViewById(R.id.ivNotification)).setImageResource(R.drawable.ic_notification);
            ((TextView) findViewById(R.id.tvNotification)).setTextColor(Color.rgb(115, 115, 115));

            ((ImageView) findViewById(R.id.ivProfile)).setImageResource(R.drawable.ic_profile);
            ((TextView) findViewById(R.id.tvProfile)).setTextColor(Color.rgb(115, 115, 115));

            currentFragment = 0;

            drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

            getSupportFragmentManager().beginTransaction().replace(R.id.frameLayout, fragmentHome).commit();

            // The bottom navigation is made visible again on the way back to home.
            findViewById(R.id.llBottomNavigation).setVisibility(View.VISIBLE);
        } else {
            // On home, an open drawer is closed before the exit logic applies.
            if (drawer != null && drawer.isDrawerOpen(Gravity.START)) {
                drawer.closeDrawer(Gravity.START);
            } else {
                // A second press inside the window calls the default back handling and leaves.
                if (doubleBackToExitPressedOnce) {
                    super.onBackPressed();
                    return;
                }

                this.doubleBackToExitPressedOnce = true;
                Toast.makeText(this, "Press again to exit", Toast.LENGTH_SHORT).show();
                // The flag is cleared after 2000 ms, so a later press starts the sequence over.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        doubleBackToExitPressedOnce = false;
                    }
                }, 2000);
            }
        }
    }

    /**
     * Used by init when the device is offline.
     */
    private void showSnackBar() {
        Snackbar.make(findViewById(android.R.id.content), "No internet connection", Snackbar.LENGTH_SHORT).show();
    }

    /**
     * Shows the welcome layout at nine tenths of the screen width, plays a sound, and dismisses
     * the dialog after 3000 ms.
     */
    private void showWelcomeDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_welcome);

        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();

        if (dialog.getWindow() != null) {
            layoutParams.copyFrom(dialog.getWindow().getAttributes());
            // Integer division comes first: 1080 px gives 108 × 9 = 972, and so does 1085 px.
            layoutParams.width = (getResources().getDisplayMetrics().widthPixels / 10) * 9;

            dialog.show();

            dialog.getWindow().setAttributes(layoutParams);
        }

        Tools.playSound(this, R.raw.welcome);

        // Posted even when the dialog had no window and was never shown.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                dialog.dismiss();
            }
        }, 3000);
    }

    /**
     * Loads every tag (request code 20) into a new allTagList. The list stays null until the first
     * success, and each success replaces it.
     */
    private void fetchAllTags() {
        Tools.getApi(this).getProject(null, 20).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                JsonObject object = response.body();
                if (object != null) {
                    // A new list is assigned rather than cleared, so a list obtained earlier keeps
                    // its old contents.
                    allTagList = new ArrayList<>();

                    JsonArray jsonArray = object.get("tags").getAsJsonArray();

                    for (int i = 0; i < jsonArray.size(); i++) {
                        allTagList.add(jsonArray.get(i).getAsString());
                    }
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {

            }
        });
    }

    /**
     * Posts the saved watch session (request code 41) and clears it right away, whatever the
     * result.
     */
    private void postLastWatchSession() {
        // The stored value must contain "~": the part before it is sent first and the part after
        // it as the second value, so "abc~120" sends "abc" and "120".
        String[] watch = sharedPreference.getWatchTime().split("~");

        // The reply is ignored; the value is not kept for a retry.
        Tools.getApi(this).postCredits(watch[0], null, "", "", 0, watch[1], 41).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {

            }
        });

        // Cleared before the request finishes, so a session is posted only once.
        sharedPreference.setWatchTime(null);
    }

    /**
     * Asks the server (request code 35) whether this user is a beta user, stores the answer and
     * shows or hides the chats entry if that view exists. initSocket reads the stored value on the
     * next creation.
     */
    public void isBetaUser() {
        Tools.getApi(getApplicationContext()).getAppVersion(null, 35).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.body() != null) {
                    try {
                        String val = response.body().string();
                        // Only a body of exactly "1" counts as beta; any other body stores false.
                        if (val.equals("1")) {
                            sharedPreference.setBetaUser(true);

                            // The chats entry may not be in the current layout, hence the null
                            // checks.
                            if (findViewById(R.id.rlChats) != null) {
                                findViewById(R.id.rlChats).setVisibility(View.VISIBLE);
                            }
                        } else {
                            sharedPreference.setBetaUser(false);

                            if (findViewById(R.id.rlChats) != null) {
                                findViewById(R.id.rlChats).setVisibility(View.GONE);
                            }
                        }
                    } catch (IOException e) {
                        return;
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {

            }
        });
    }

    /**
     * Upserts every chat and invite from the server into the database and updates the blocked-user
     * table. It raises the chat badge for chats with unread messages and finally broadcasts
     * "refreshChats".
     */
    private void fetchChats() {
        Tools.getApi(getApplicationContext()).getChats(0).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                JsonObject object = response.body();
                if (object != null) {
                    JsonArray chats = object.get("chats").getAsJsonArray();
                    for (int i = 0; i < chats.size(); i++) {
                        JsonObject object1 = chats.get(i).getAsJsonObject();

                        Chat chat = new Chat();
                        chat.setUid(object1.get("uid").getAsString());
                        chat.setName(object1.get("name").getAsString());
                        chat.setDp(object1.get("dp").getAsString());
                        chat.setStatus(object1.get("status").getAsInt());
                        chat.setCount(object1.get("count").getAsInt());
                        chat.setLastMessage(object1.get("last_message").getAsString());
                        chat.setTimestamp(object1.get("timestamp").getAsString());
                        // "is_blocked" is read as a string. Its first character becomes the chat's
                        // blocked value, and the rest decides the blocked-user row: "10" gives
                        // blocked 1 and removes the row, while "01" gives blocked 0 and inserts
                        // it.
                        chat.setIsBlocked(Integer.parseInt(object1.get("is_blocked").getAsString().substring(0, 1)));
                        chat.setType("Chat");

                        // A one-character value leaves "" after the first character, which is not
                        // "0", so the user is inserted as blocked.
                        if (object1.get("is_blocked").getAsString().substring(1).equals("0"))
                            db.deleteBlockedUser(chat.getUid());
                        else
                            db.insertBlockedUser(chat.getUid());

                        // updateChat returning 0 means no row matched, so the chat is inserted.
                        if (db.updateChat(chat) == 0)
                            db.insertChat(chat);

                        // The badge is raised only when no chat screen or conversation is open.
                        if (chat.getCount() > 0 && !isActivityChats && activeChat.equals("")) {
                            sharedPreference.setChatBadge(true);
                            fragmentHome.setChatBadge();
                        }
                    }

                    JsonArray invites = object.get("invites").getAsJsonArray();
                    for (int i = 0; i < invites.size(); i++) {
                        JsonObject object1 = invites.get(i).getAsJsonObject();

                        Chat chat = new Chat();

                        // An invite with status "I" deletes that user's chat row; any other
                        // status, read as an int, is stored as an "Invite" chat.
                        if (object1.get("status").getAsString().equals("I")) {
                            db.deleteChat(object1.get("uid").getAsString());
                        } else {
                            chat.setUid(object1.get("uid").getAsString());
                            chat.setName(object1.get("name").getAsString());
                            chat.setDp(object1.get("dp").getAsString());
                            chat.setStatus(object1.get("status").getAsInt());
                            chat.setTimestamp(object1.get("timestamp").getAsString());
                            chat.setType("Invite");

                            if (db.updateChat(chat) == 0)
                                db.insertChat(chat);
                        }
                    }

                    // Sent once after all rows are written so the chat list reloads a single time.
                    LocalBroadcastManager.getInstance(ActivityMain.this).sendBroadcast(new Intent("refreshChats"));
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {

            }
        });
    }

    /**
     * Downloads pending messages, stores each, reports each as delivered over the socket, and then
     * marks them delivered through the API.
     */
    private void fetchMessages() {
        int cat;

        // The run count is read before onCreate increments it, so the first two launches after
        // sign-in send 6 and later ones 0.
        if (sharedPreference.getRunCount() < 2)
            cat = 6;
        else
            cat = 0;

        // The category chosen above is the only argument.
        Tools.getApi(getApplicationContext()).getMessages(cat).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                JsonObject object = response.body();
                if (object != null) {
                    JsonArray messages = object.get("messages").getAsJsonArray();

                    for (int i = 0; i < messages.size(); i++) {
                        JsonObject object1 = messages.get(i).getAsJsonObject();

                        Message message = new Message();
                        message.setMid(object1.get("mid").getAsString());
                        message.setFromUser(object1.get("from_user").getAsString());
                        message.setToUser(object1.get("to_user").getAsString());
                        message.setData(object1.get("data").getAsString());
                        message.setLink(object1.get("link").getAsString());
                        message.setTimestamp(object1.get("timestamp").getAsString());
                        message.setStatus(object1.get("status").getAsString());

                        // Every message is stored twice, by insertMessage and insertVMessage,
                        // whether or not it has a link.
                        db.insertMessage(message);

                        // Unlike the socket handler, insertVMessage is called here for messages
                        // with links too.
                        db.insertVMessage(message.getMid(), message.getFromUser(), message.getToUser(), message.getData(), message.getTimestamp());

                        // Without a socket the per-message reports are skipped and only the single
                        // API call below is made.
                        if (socket != null)
                            socket.emit("message status", message.getMid(), message.getFromUser(), "D");
                    }

                    // One call with "%%" and "D" after the loop; it runs whenever a body arrived,
                    // even when it held no messages.
                    Tools.getApi(getApplicationContext()).updateMessageStatus(null, "%%", "D", 3).enqueue(new Callback<ResponseBody>() {
                        @Override
                        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                        }

                        @Override
                        public void onFailure(Call<ResponseBody> call, Throwable t) {

                        }
                    });
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {

            }
        });
    }

    /**
     * Reports as seen each chat that the database lists as having unseen messages, through the API
     * and, when a socket exists, over the socket.
     */
    private void syncMessageStatus() {
        // The list comes straight from the database on each call; onConnect calls this after every
        // connection.
        List<String> chats = db.getChatsWithUnseenMessages();

        for (String chat : chats) {
            // One request per chat, with no waiting between them; replies are ignored.
            Tools.getApi(getApplicationContext()).updateMessageStatus(null, chat, "S", 3).enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {

                }
            });

            // The socket report uses the same "%%" value and the chat id with status "S".
            if (socket != null)
                socket.emit("message status", "%%", chat, "S");
        }
    }
}
