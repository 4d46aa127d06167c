/*
 * Drives ActivityMain and the screens it opens end to end under Robolectric, against the server
 * the app's API client talks to. Each test first signs accounts in through the helpers below and
 * seeds projects, credits or notices, then clicks through real views and polls with Run.until
 * until both the static lists on ActivityMain and the server show the expected state. Because the
 * client carries the token of the last login, the order of as, Session.register and Session.main
 * calls decides who each request acts for. Other helpers find rows in the shared feed and
 * notification lists and run the scrolling and drawer frames that a device would draw.
 */
package com.ralnerio.hub;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.ralnerio.hub.data.DatabaseHelper;
import com.ralnerio.hub.data.SharedPreference;
import com.ralnerio.hub.models.Notification;
import com.ralnerio.hub.models.Project;
import com.ralnerio.hub.models.User;
import com.ralnerio.hub.utils.Api;
import com.ralnerio.hub.utils.Tools;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Calendar;
import java.util.concurrent.Callable;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Home jobs: the main shell, the feed, notifications and notice details, against the stand-in server. */
public class HomeJobsTest extends AppTest {

    private static Api api() {
        // A client is built on each call from the Robolectric application; requests act for
        // whichever account last signed in through the client.
        return Tools.getApi(RuntimeEnvironment.getApplication());
    }

    /** Acts as that user on the server (the app's client carries the JWT); returns the uid. */
    private static String as(String email) throws Exception {
        // Logs in with the shared test password and reads the uid from the first entry of the
        // "user" array; a failed login leaves body() null and the test stops with a
        // NullPointerException.
        return api().login(email, Session.PASSWORD, 1).execute().body().getAsJsonArray("user").get(0).getAsJsonObject().get("uid").getAsString();
    }

    private static String project(String title, String status) throws Exception {
        // Posts a project for the current login and returns the raw body text, which the tests use
        // as the project id; the status string passes through unchanged.
        return api().postProject(null, title, "About " + title, "", "Software", "Web", "I", "Web", "", status, null, 8).execute().body().string();
    }

    private static RequestBody text(String s) {
        // Wraps a string as a text/plain part for the multipart insertNotice call.
        return RequestBody.create(MediaType.parse("text/plain"), s);
    }

    private static Fragment shown(ActivityMain main) {
        // The fragment held in frameLayout is the tab on screen, so tests identify the open tab by
        // its class.
        return main.getSupportFragmentManager().findFragmentById(R.id.frameLayout);
    }

    private static Intent next(Activity activity) {
        Intent last = null;
        // Drains the whole queue of started activities and keeps only the last; called with its
        // result ignored, it clears older intents so the next check reads only those from the
        // following click.
        for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) last = i;
        return last;
    }

    /** Scrolls a list to its end as a user does, which makes the screens page. */
    private static void scrollToEnd(RecyclerView rv) {
        // Needs at least one item, since an empty adapter would give position -1.
        rv.scrollToPosition(rv.getAdapter().getItemCount() - 1);
        // Robolectric does not lay views out by itself, so measuring and laying out at 1080 by
        // 1920 gives the list a size before it can scroll.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 1920);
        // A short scroll after reaching the end fires the list's scroll listeners, which is what
        // makes the screens request their next page; stopScroll ends it so the next call starts
        // from rest.
        rv.smoothScrollBy(0, 100);
        rv.stopScroll();
    }

    private static int feedRow(String pid) {
        // Linear search of ActivityMain's static feed list by project id; -1 when the project is
        // not loaded yet.
        for (int i = 0; i < ActivityMain.feedList.size(); i++) if (pid.equals(ActivityMain.feedList.get(i).getPid())) return i;
        return -1;
    }

    /** The row of the first notification of that type (and sender or project), paging on while it is not loaded. */
    private static int noticeRow(ActivityMain main, String type, String key) throws Exception {
        // A one-element array lets the lambda pass the found index out to the caller.
        final int[] at = {-1};
        Run.until(type + " notification", () -> {
            for (int i = 0; i < ActivityMain.notificationList.size(); i++) {
                Notification n = ActivityMain.notificationList.get(i);
                // The key may match the sender or the project id, so one helper finds invitations
                // by user and contributor notices by project; a null key takes the first row of
                // that type. The assignment yields i, which is never negative, so the wait ends
                // true.
                if (n.getType().equals(type) && (key == null || key.equals(n.getFromUser()) || key.equals(n.getPid()))) return (at[0] = i) >= 0;
            }
            // The next page is only asked for while isNotificationLoading is false, and the wait
            // keeps polling until the row appears.
            if (!ActivityMain.isNotificationLoading) scrollToEnd(main.findViewById(R.id.recyclerView));
            return false;
        });
        return at[0];
    }

    /** Signs in, waits for the startup sync a tab needs, and opens the Notifications tab. */
    private static ActivityMain notifications(String email, Callable<Boolean> synced) throws Exception {
        // Session.main signs the account in and gives the controller of a started ActivityMain.
        final ActivityMain main = Session.main(email).get();
        // The caller's condition lets a test also wait for rows it needs in the database before
        // the tab opens.
        Run.until("notifications and network stats", () -> !ActivityMain.notificationList.isEmpty() && synced.call());
        main.findViewById(R.id.rlNotification).performClick();
        // The recycler view is awaited too, because a fragment can be in place before its view is
        // created.
        Run.until("notifications tab", () -> shown(main) instanceof FragmentNotifications && main.findViewById(R.id.recyclerView) != null);
        return main;
    }

    /** Runs the frames of the drawer's slide (drawing moves it on a device). */
    private static void slide(DrawerLayout drawer) {
        // Fifty frames of 16 ms, about 800 ms, are enough to finish opening or closing the drawer.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            // computeScroll moves the drawer's slide one step per frame, which drawing does on a
            // device.
            drawer.computeScroll();
        }
    }

    private static View row(ActivityMain main, int position) {
        // Run.item yields the view bound at that position, read afresh so a rebound row is seen.
        return Run.item(main.findViewById(R.id.recyclerView), position);
    }

    @Test
    public void mainShellSyncsAtStartAndSwitchesTabs() throws Exception {
        // Session.signIn gives the launch intent without starting the activity, so local data can
        // be made stale first.
        Intent start = Session.signIn("asha@example.com");
        final DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
        // The profile headline is made stale and all skills deleted, so the wait below proves that
        // startup rewrites both from the server.
        User stale = db.getProfile();
        stale.setHeadline("stale");
        db.updateProfile(stale);
        db.deleteAllSkills();
        final ActivityMain main = Robolectric.buildActivity(ActivityMain.class, start).setup().get();
        final SharedPreference pref = new SharedPreference(main);
        // One wait covers every startup fetch: profile, skills and branch keys in preferences,
        // connections and views tables, the static notification, badge, project, trending, tag and
        // feed lists, at least eight recommended users, the beta-user flag and a visible chats
        // tab.
        Run.until("startup sync", () -> db.getProfile().getHeadline().equals("Student at North Valley") && pref.getSkills() != null
                && pref.getBranchKeys() != null && !db.getAllSkills().isEmpty() && db.getRowCount("connections") > 0
                && db.getRowCount("views") > 0 && !ActivityMain.notificationList.isEmpty() && !ActivityMain.badgeList.isEmpty()
                && !ActivityMain.publishedProjectList.isEmpty() && !ActivityMain.trendingProjects.isEmpty()
                && ActivityMain.recommendedUsers.size() >= 8 && ActivityMain.allTagList != null && !ActivityMain.feedList.isEmpty()
                && pref.isBetaUser() && main.findViewById(R.id.rlChats).getVisibility() == View.VISIBLE);
        // The first badge entry's uid is expected to read "Gold".
        assertEquals("Gold", ActivityMain.badgeList.get(0).getUid());
        // This account gets no college tab, unlike the accounts in the next test.
        assertEquals(View.GONE, main.findViewById(R.id.rlCollege).getVisibility());
        assertTrue(shown(main) instanceof FragmentHome);
        assertEquals("Asha", ((TextView) main.findViewById(R.id.tvUsername)).getText().toString());

        main.findViewById(R.id.rlSearch).performClick();
        Run.until("search tab", () -> shown(main) instanceof FragmentSearch);
        main.findViewById(R.id.rlNotification).performClick();
        Run.until("notifications tab", () -> shown(main) instanceof FragmentNotifications);
        main.findViewById(R.id.rlProfile).performClick();
        Run.until("profile tab", () -> shown(main) instanceof FragmentProfile);
        main.findViewById(R.id.rlHome).performClick();
        // ivDrawer is awaited as well, because it is only findable once the feed's view is back in
        // place.
        Run.until("feed tab", () -> shown(main) instanceof FragmentHome && main.findViewById(R.id.ivDrawer) != null);

        main.findViewById(R.id.ivDrawer).performClick();
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        // Without running the slide frames the drawer would still report closed after the click.
        slide(drawer);
        assertTrue(drawer.isDrawerOpen(Gravity.START));
        main.findViewById(R.id.llSettings).performClick();
        // Settings opens as a new activity; next reads the last intent started.
        assertEquals(ActivitySettings.class.getName(), next(main).getComponent().getClassName());
        // With the drawer open, the first back press only closes the drawer.
        main.onBackPressed();
        slide(drawer);
        assertFalse(drawer.isDrawerOpen(Gravity.START));
        // With the drawer closed, one back press only shows the exit hint, and a second one within
        // the hint's window finishes the activity.
        main.onBackPressed();
        assertEquals("Press again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void collegeTabFollowsTheUsersCollege() throws Exception {
        // This account starts on the college page with the college tab visible.
        final ActivityMain faculty = Session.main("meera@example.com").get();
        assertEquals(View.VISIBLE, faculty.findViewById(R.id.rlCollege).getVisibility());
        assertTrue(shown(faculty) instanceof FragmentCollegePage);
        // Waits until the banner pager's adapter holds two pages.
        Run.until("college banners", () -> {
            ViewPager vp = faculty.findViewById(R.id.vpBanner);
            return vp.getAdapter() != null && vp.getAdapter().getCount() == 2;
        });
        ViewPager vp = faculty.findViewById(R.id.vpBanner);
        // The pager must be measured and laid out before getChildAt(0) returns a page.
        vp.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        vp.layout(0, 0, 1080, 400);
        // Clears earlier intents so only the banner click's intent is read next.
        next(faculty);
        vp.getChildAt(0).findViewById(R.id.ivBanner).performClick();
        Intent open = next(faculty);
        // A banner tap opens its link with a VIEW intent.
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("https://projecthub.example/", open.getDataString());

        String student = Session.register("Fresher");
        // Gives a fresh account college details through updateAuthExtra; the year is the current
        // year minus 2000, its two-digit form, less two.
        api().updateAuthExtra(as(student), 0, 2, "CSE", Calendar.getInstance().get(Calendar.YEAR) - 2000, "", 11).execute();
        ActivityMain current = Session.main(student).get();
        // After the update, the college tab shows and is the first screen.
        assertEquals(View.VISIBLE, current.findViewById(R.id.rlCollege).getVisibility());
        assertTrue(shown(current) instanceof FragmentCollegePage);

        final ActivityMain newcomer = Session.main(Session.register("Newbie")).get();
        // A newly registered account with no college details still sees the tab, but tapping it
        // opens the FragmentGetInfo form instead.
        assertEquals(View.VISIBLE, newcomer.findViewById(R.id.rlCollege).getVisibility());
        newcomer.findViewById(R.id.rlCollege).performClick();
        Run.until("college details form", () -> shown(newcomer) instanceof FragmentGetInfo);
    }

    @Test
    public void feedLikesSavesAndOpensAProject() throws Exception {
        String author = Session.register("Kiran");
        final String authorId = as(author);
        // The project is posted by the author, since as(author) was the last login.
        final String pid = project("Water Meter", "P");
        final ActivityMain main = Session.main(Session.register("Reader")).get();
        main.findViewById(R.id.rlHome).performClick();
        // Waits for an index above 0 because row 0 of the feed is the add-project entry of type 1,
        // asserted below.
        Run.until("feed", () -> feedRow(pid) > 0 && main.findViewById(R.id.recyclerView) != null);
        RecyclerView rv = main.findViewById(R.id.recyclerView);
        assertEquals(1, ActivityMain.feedList.get(0).getType());
        View row = Run.item(rv, feedRow(pid));
        // Run.texts joins the row's texts, each ending in a newline.
        assertTrue(Run.texts(row).contains("Kiran Test\n"));
        assertTrue(Run.texts(row).contains("Water Meter\n"));

        row.findViewById(R.id.ivLike).performClick();
        row.findViewById(R.id.ivSave).performClick();
        // Like and save are sent in the background, so the test polls the server instead of
        // trusting the view.
        Run.until("like and save on the server", () -> {
            JsonObject p = api().getProject(pid, 13).execute().body().getAsJsonObject("project");
            return p.get("is_liked").getAsInt() == 1 && p.get("like_count").getAsInt() == 1 && p.get("is_saved").getAsInt() == 1;
        });
        // The count view shows the one like.
        assertEquals("1", ((TextView) row.findViewById(R.id.tvLikes)).getText().toString());
        // Tapping both icons again toggles them back; with zero likes the count view hides.
        row.findViewById(R.id.ivLike).performClick();
        row.findViewById(R.id.ivSave).performClick();
        Run.until("unlike and unsave on the server", () -> {
            JsonObject p = api().getProject(pid, 13).execute().body().getAsJsonObject("project");
            return p.get("like_count").getAsInt() == 0 && p.get("is_saved").getAsInt() == 0;
        });
        assertEquals(View.GONE, row.findViewById(R.id.tvLikes).getVisibility());

        // Clears earlier intents before the title and user taps.
        next(main);
        row.findViewById(R.id.tvTitle).performClick();
        Intent explore = next(main);
        assertEquals(ActivityExplore.class.getName(), explore.getComponent().getClassName());
        assertEquals(pid, explore.getStringExtra("Pid"));
        row.findViewById(R.id.rlUser).performClick();
        Intent profile = next(main);
        assertEquals(ActivityProfile.class.getName(), profile.getComponent().getClassName());
        assertEquals(authorId, profile.getStringExtra("User Id"));
        // Row 0 holds the add-project entry, whose clAddProject view opens ActivityAddProject.
        Run.item(rv, 0).findViewById(R.id.clAddProject).performClick();
        assertEquals(ActivityAddProject.class.getName(), next(main).getComponent().getClassName());
    }

    @Test
    public void connectionInvitesAreAcceptedOrIgnoredFromNotifications() throws Exception {
        String me = Session.register("Nora");
        final String myId = as(me);
        final String friendId = as(Session.register("Ishan"));
        // After signing in, the new account calls updateNetworkStats with op 4 on myId; the wait
        // below expects a network-state row for each such account.
        api().updateNetworkStats(myId, 4).execute();
        final String otherId = as(Session.register("Omar"));
        api().updateNetworkStats(myId, 4).execute();
        final DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
        // The tab opens only once userExistInNS finds both accounts with 1 in the local database.
        final ActivityMain main = notifications(me, () -> db.userExistInNS(friendId, 1) && db.userExistInNS(otherId, 1));

        int at = noticeRow(main, "NI", friendId);
        View row = row(main, at);
        // The row shows the sender's name and the invitation sentence.
        assertTrue(Run.texts(row).contains("Ishan Test\nsent you an invitation to connect.\n"));
        row.findViewById(R.id.tvAccept).performClick();
        Run.until("accepted", () -> "You are connected with Ishan Test now".equals(ShadowToast.getTextOfLatestToast()));
        // The row is read again, since the list may have rebound it after the accept.
        assertEquals(View.GONE, row(main, at).findViewById(R.id.tvAccept).getVisibility());

        int other = noticeRow(main, "NI", otherId);
        row(main, other).findViewById(R.id.tvIgnore).performClick();
        Run.until("ignored", () -> row(main, other).findViewById(R.id.tvIgnore).getVisibility() == View.GONE);

        // Op 17 must now list the accepted account, and op 18's "invites" array must be empty.
        String connections = api().getNetworkStats(myId, 17).execute().body().toString();
        assertTrue(connections.contains("\"user\":" + friendId));
        assertEquals(0, api().getNetworkStats(myId, 18).execute().body().getAsJsonArray("invites").size());
        // Both NI notices must reach is_seen 2 on the server; the update lands in the background,
        // so this polls.
        Run.until("both notices marked acted on", () -> {
            int done = 0;
            for (JsonElement e : api().getNotifications(-1, 0, 1).execute().body().getAsJsonArray("notifications"))
                if (e.getAsJsonObject().get("type").getAsString().equals("NI") && e.getAsJsonObject().get("is_seen").getAsInt() == 2) done++;
            return done == 2;
        });
    }

    @Test
    public void contributorInvitesAreAcceptedOrIgnoredFromNotifications() throws Exception {
        String me = Session.register("Tara");
        final String myId = as(me);
        // The second account logs in last, so both projects and both credit posts come from it and
        // name myId.
        as(Session.register("Yash"));
        final String kept = project("Rover", "P"), dropped = project("Drone", "P");
        api().postCredits(kept, myId, "", "Wiring", 2, null, 9).execute();
        api().postCredits(dropped, myId, "", "Testing", 2, null, 9).execute();
        // Waits for at least the two contributor notices.
        final ActivityMain main = notifications(me, () -> ActivityMain.notificationList.size() >= 2);

        int at = noticeRow(main, "NP", kept);
        View row = row(main, at);
        assertTrue(Run.texts(row).contains("Yash Test\nadded you as a contributor to their project.\n"));
        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo online = cm.getActiveNetworkInfo();
        // With no active network, accept only shows the offline toast; the saved network info is
        // put back afterwards.
        shadowOf(cm).setActiveNetworkInfo(null);
        row.findViewById(R.id.tvAccept).performClick();
        assertEquals("No internet connection", ShadowToast.getTextOfLatestToast());
        shadowOf(cm).setActiveNetworkInfo(online);
        row.findViewById(R.id.tvAccept).performClick();
        Run.until("added to portfolio", () -> "Added to Portfolio".equals(ShadowToast.getTextOfLatestToast()));
        // Accepting puts the kept project in the user's own list, read with getProject on myId and
        // 12; the trailing comma keeps the id from matching a longer one.
        assertTrue(api().getProject(myId, 12).execute().body().toString().contains("\"pid\":" + kept + ","));

        int other = noticeRow(main, "NP", dropped);
        row(main, other).findViewById(R.id.tvIgnore).performClick();
        Run.until("ignored", () -> row(main, other).findViewById(R.id.tvIgnore).getVisibility() == View.GONE);
        // The ignored project must not list this user.
        assertFalse(api().getProject(dropped, 14).execute().body().toString().contains("\"uid\":\"" + myId + "\""));
    }

    @Test
    public void juryInviteIsAcceptedFromNotifications() throws Exception {
        final ActivityMain main = notifications("asha@example.com", () -> true);
        // The key "3" is matched against the sender and the project id of JI rows.
        int at = noticeRow(main, "JI", "3");
        View row = row(main, at);
        assertTrue(Run.texts(row).contains("Campus Build\nYou have been invited as jury.\n"));
        // A jury invitation offers no ignore.
        assertEquals(View.GONE, row.findViewById(R.id.tvIgnore).getVisibility());
        row.findViewById(R.id.tvAccept).performClick();
        Run.until("jury accepted", () -> "You have approved to be a jury at Campus Build hackathon".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, row(main, at).findViewById(R.id.tvAccept).getVisibility());
        // Switches the client to the other seeded account to read its notifications.
        as("meera@example.com");
        boolean told = false;
        for (JsonElement e : api().getNotifications(-1, 0, 1).execute().body().getAsJsonArray("notifications"))
            told |= e.getAsJsonObject().get("type").getAsString().equals("JA") && e.getAsJsonObject().get("from_user").getAsString().equals("1");
        assertTrue(told);
    }

    @Test
    public void feedAndNotificationsLoadTheNextPageAtTheirEnd() throws Exception {
        String me = Session.register("Popular");
        as(me);
        // Eleven projects with status "P" and twenty-two with "U" give enough rows for several
        // pages.
        for (int i = 0; i < 11; i++) project("Batch " + i, "P");
        String[] pids = new String[22];
        for (int i = 0; i < pids.length; i++) pids[i] = project("Draft " + i, "U");
        as(Session.register("Fan"));
        // The second account posts op 21 credits on each of the 22 projects, which the check below
        // expects as 22 LP notices.
        for (String pid : pids) api().postCredits(pid, null, null, null, 0, null, 21).execute();
        final ActivityMain main = Session.main(me).get();
        main.findViewById(R.id.rlHome).performClick();
        // The first page must hold more than seven rows and end in a row of type 2, which the wait
        // calls the loader row.
        Run.until("first feed page with the loader row", () -> main.findViewById(R.id.recyclerView) != null && ActivityMain.feedList.size() > 7
                && ActivityMain.feedList.get(ActivityMain.feedList.size() - 1).getType() == 2);
        // Scrolls on while the last row is still type 2; after the last page no loader row is
        // added, which ends the wait.
        Run.until("every feed page, without a loader row after the last", () -> {
            if (ActivityMain.feedList.get(ActivityMain.feedList.size() - 1).getType() != 2) return true;
            if (!ActivityMain.isFeedLoading) scrollToEnd(main.findViewById(R.id.recyclerView));
            return false;
        });
        boolean oldest = false;
        // The title "Line Follower" is expected among the oldest entries, proving paging reached
        // them.
        for (Project p : ActivityMain.feedList) oldest |= "Line Follower".equals(p.getTitle());
        assertTrue(oldest);

        main.findViewById(R.id.rlNotification).performClick();
        // The first notifications page holds 22 entries, the 22nd being a "Loading" row.
        Run.until("first notifications page with the loader row", () -> shown(main) instanceof FragmentNotifications
                && ActivityMain.notificationList.size() == 22 && ActivityMain.notificationList.get(21).getType().equals("Loading"));
        // Paging on until a GN row loads forces pages beyond the first.
        noticeRow(main, "GN", null);
        int likes = 0;
        for (Notification n : ActivityMain.notificationList) if (n.getType().equals("LP")) likes++;
        assertEquals(22, likes);
        // The newest notice, a like, heads the list.
        assertTrue(Run.texts(row(main, 0)).contains("Fan Test\nliked your project.\n"));
    }

    @Test
    public void noticeFromMyUploadsShowsItsDetailsAndPicture() throws Exception {
        as("meera@example.com");
        // nanoTime keeps the title unique so the search below finds this notice, not an older one.
        String title = "Lab closed " + System.nanoTime();
        api().insertNotice(0, 1, text(title), text("3"), null, text("https://uploads.example/lab.jpg"), null, text(""),
                text("The lab is closed on Friday."), 0, 5).execute();
        ActivityMain main = Session.main("meera@example.com").get();
        // Clears the queue so the uploads click's intent is read next.
        next(main);
        main.findViewById(R.id.llUploads).performClick();
        ActivityUploads uploads = Robolectric.buildActivity(ActivityUploads.class, next(main)).setup().get();
        RecyclerView rv = uploads.findViewById(R.id.recyclerView);
        Run.until("my uploads", () -> rv.getAdapter().getItemCount() > 0);
        int at = 0;
        while (!Run.texts(Run.item(rv, at)).contains(title)) at++;
        Run.item(rv, at).findViewById(R.id.cvMain).performClick();
        ActivityNoticeDetails screen = Robolectric.buildActivity(ActivityNoticeDetails.class, next(uploads)).setup().get();
        assertEquals(title, ((TextView) screen.findViewById(R.id.tvTitle)).getText().toString());
        assertEquals("The lab is closed on Friday.", ((TextView) screen.findViewById(R.id.tvDetails)).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ivThumbnail).getVisibility());
        screen.findViewById(R.id.ivThumbnail).performClick();
        Intent picture = next(screen);
        assertEquals(ActivityFullscreenImage.class.getName(), picture.getComponent().getClassName());
        // The image name passed on is the last path segment of the notice's picture link.
        assertEquals("lab.jpg", picture.getStringExtra("Image Name"));
        assertEquals("Notice", picture.getStringExtra("Item"));
    }

    @Test
    public void noticeBadgeStaysUntilTheNotificationsTabIsOpened() throws Exception {
        final ActivityMain main = Session.main(Session.register("Badge")).get();
        final SharedPreference pref = new SharedPreference(main);
        View badge = main.findViewById(R.id.tvBadgeNotification);
        assertEquals(View.GONE, badge.getVisibility());
        // A "generalNotification" broadcast shows the badge.
        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent("generalNotification"));
        Run.until("badge for a general notice", () -> badge.getVisibility() == View.VISIBLE);
        main.findViewById(R.id.rlNotification).performClick();
        // Opening the tab hides the badge at once.
        assertEquals(View.GONE, badge.getVisibility());
        main.findViewById(R.id.rlHome).performClick();
        // A "fetchNotifications" broadcast must show the badge and set the preference that keeps
        // it shown.
        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent("fetchNotifications"));
        Run.until("badge kept for new notifications", () -> badge.getVisibility() == View.VISIBLE && pref.showNoticeBadge());
        main.findViewById(R.id.rlNotification).performClick();
        assertEquals(View.GONE, badge.getVisibility());
        // Opening the tab also clears the stored flag.
        assertFalse(pref.showNoticeBadge());
    }

    @Test
    public void noticeThatOpenedTheAppShowsItsDetails() throws Exception {
        // Type 0 and Title extras on the launch intent make main open on notifications and start
        // the notice details.
        Intent start = Session.signIn(Session.register("Reader")).putExtra("Type", 0).putExtra("Title", "Welcome");
        final ActivityMain main = Robolectric.buildActivity(ActivityMain.class, start).setup().get();
        assertTrue(shown(main) instanceof FragmentNotifications);
        final Intent[] details = new Intent[1];
        // Drains intents each poll until one targets ActivityNoticeDetails.
        Run.until("notice details", () -> (details[0] = next(main)) != null
                && details[0].getComponent().getClassName().equals(ActivityNoticeDetails.class.getName()));
        ActivityNoticeDetails screen = Robolectric.buildActivity(ActivityNoticeDetails.class, details[0]).setup().get();
        assertEquals("Welcome", ((TextView) screen.findViewById(R.id.tvTitle)).getText().toString());
        assertEquals("Welcome to the hub", ((TextView) screen.findViewById(R.id.tvDetails)).getText().toString());
        // The welcome notice has no picture, so the thumbnail hides.
        assertEquals(View.GONE, screen.findViewById(R.id.ivThumbnail).getVisibility());
        screen.findViewById(R.id.ibBack).performClick();
        // The back button finishes the details screen.
        assertTrue(screen.isFinishing());

        int at = noticeRow(main, "GN", null);
        Run.tap(main.findViewById(R.id.recyclerView), at);
        Intent tapped = next(main);
        assertEquals(ActivityNoticeDetails.class.getName(), tapped.getComponent().getClassName());
        assertEquals("Welcome", ((Notification) tapped.getSerializableExtra("Notification")).getTitle());
        // The tapped row's background turns transparent.
        assertEquals(Color.TRANSPARENT, ((ColorDrawable) row(main, at).findViewById(R.id.rlMain).getBackground()).getColor());
        // Waits for outstanding requests before reading the server's seen state.
        requestsLanded();
        for (JsonElement e : api().getNotifications(0, 0, 1).execute().body().getAsJsonArray("notifications"))
            if (e.getAsJsonObject().get("type").getAsString().equals("GN")) assertEquals(1, e.getAsJsonObject().get("is_seen").getAsInt());
    }

    @Test
    public void offlineStartSaysSo() throws Exception {
        Intent start = Session.signIn(Session.register("Offline"));
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The network is removed before the activity is built, so startup sees no connection and
        // shows the message in the window's views.
        shadowOf(cm).setActiveNetworkInfo(null);
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class, start).setup().get();
        Run.until("snackbar", () -> Run.texts(main.getWindow().getDecorView()).contains("No internet connection"));
    }
}
