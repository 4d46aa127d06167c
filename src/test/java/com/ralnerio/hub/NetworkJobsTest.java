/*
 * Drives the My network screen, with its connections, invitations and suggestions tabs, and the
 * connect button on user cards, end to end against the server. Accounts are made through
 * createUser; the client keeps the last login, so the order of account and as calls decides who
 * invites whom. Helpers open ActivityNetwork from the profile tab, locate each tab's fragment and
 * rows by text, and count rows in local tables so each action is checked on screen, in the
 * database and on the server.
 */
package com.ralnerio.hub;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.ralnerio.hub.data.DatabaseHelper;
import com.ralnerio.hub.fragments.FragmentConnections;
import com.ralnerio.hub.fragments.FragmentInvitations;
import com.ralnerio.hub.fragments.FragmentSuggestions;
import com.ralnerio.hub.utils.Api;
import com.ralnerio.hub.utils.Tools;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** My network (connections, invitations, suggestions) and inviting from a user card. */
public class NetworkJobsTest extends AppTest {

    private static Api api() {
        return Tools.getApi(RuntimeEnvironment.getApplication());
    }

    private static String email(String name) {
        // The nanoTime suffix makes each address unique, so repeated runs never collide with an
        // existing account.
        return name + System.nanoTime() + "@example.com";
    }

    /** A new account made through the API; requests then go out as it. Returns its uid. */
    private static String account(String first, String last, String email) throws Exception {
        // Returns the new uid, sent back as body text.
        return api().createUser(first, last, email, "", Session.PASSWORD, 0, 7).execute().body().string();
    }

    private static void as(String email) throws Exception {
        // The response is ignored; the call only switches which account later requests act for.
        api().login(email, Session.PASSWORD, 1).execute();
    }

    private static String network(String uid, int op) throws Exception {
        // Returns the body text, which tests compare with "Success".
        return api().updateNetworkStats(uid, op).execute().body().string();
    }

    private static String firstNames(int list) throws Exception {
        StringBuilder sb = new StringBuilder();
        // Lists the first names in list `list` for the current login, each followed by a space, so
        // contains("Nv ") matches a whole first name.
        for (JsonElement u : api().getUsers(100, 0, list, null, 0).execute().body().getAsJsonArray("users"))
            sb.append(u.getAsJsonObject().get("first_name").getAsString()).append(' ');
        return sb.toString();
    }

    private static void toast(String text) throws Exception {
        Run.until("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private static ActivityMain main(String email) throws Exception {
        ActivityMain main = Session.main(email).get();
        // Two idle seconds let the startup requests run before a test goes on.
        Run.idle(2000);
        return main;
    }

    private static ActivityMain searchTab(String email) throws Exception {
        ActivityMain main = main(email);
        main.findViewById(R.id.rlSearch).performClick();
        Run.until("search tab", () -> main.findViewById(R.id.etSearch) != null);
        return main;
    }

    /** Signs in, waits for the start-up sync of the network tables, and opens My network from the profile tab. */
    private static ActivityNetwork openNetwork(String email, Callable<Boolean> synced) throws Exception {
        ActivityMain main = main(email);
        Run.until("network tables", synced);
        main.findViewById(R.id.rlProfile).performClick();
        Run.until("profile tab", () -> main.findViewById(R.id.tvConnections) != null);
        main.findViewById(R.id.tvConnections).performClick();
        // Takes the next started intent directly and checks that it opens ActivityNetwork.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityNetwork.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(ActivityNetwork.class, intent).setup().get();
    }

    private static int rows(String table) {
        // A fresh helper each call reads the current count of that table.
        return new DatabaseHelper(RuntimeEnvironment.getApplication()).getRowCount(table);
    }

    private static View tab(ActivityNetwork network, Class<? extends Fragment> type) {
        // Throws an AssertionError naming the class when no such tab fragment exists.
        for (Fragment f : network.getSupportFragmentManager().getFragments()) if (type.isInstance(f)) return f.getView();
        throw new AssertionError(type.getSimpleName());
    }

    private static RecyclerView list(View tab) {
        return tab.findViewById(R.id.recyclerView);
    }

    private static View row(RecyclerView rv, String text) {
        // Returns the first row whose texts contain the given text, or throws.
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++)
            if (Run.texts(Run.item(rv, i)).contains(text)) return Run.item(rv, i);
        throw new AssertionError("no row " + text);
    }

    private static String name(RecyclerView rv, int pos) {
        return ((TextView) Run.item(rv, pos).findViewById(R.id.tvName)).getText().toString();
    }

    /** A swipe up on a list that shows its end. */
    private static void swipeUp(RecyclerView rv) {
        // Binding row 0 first makes the list laid out before touches reach it.
        Run.item(rv, 0);
        long t = SystemClock.uptimeMillis();
        // Down at y 900, move to 400, up: a 500-pixel upward drag within 20 ms, so the list
        // scrolls toward its end.
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 500, 900, 0));
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 500, 400, 0));
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 500, 400, 0));
    }

    @Test
    public void connectionsSortPageAndRemove() throws Exception {
        String me = email("owner");
        String meId = account("Hub", "Owner", me);
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < 22; i++) {
            // Names run from "Na Mz" for i 0 to "Nv Me" for i 21, so each sort order puts a
            // different name first.
            ids.add(account("N" + (char) ('a' + i), "M" + (char) ('z' - i), email("c" + i)));
            // Each new account calls op 4 on the owner before the next is made.
            network(meId, 4);
        }
        as(me);
        // The owner calls op 1 on every account but index 10, each answered "Success".
        for (String id : ids) if (id != ids.get(10)) assertEquals("Success", network(id, 1));
        // Waiting over a second gives index 10 a later time, so its row "Nk Mp" ('a'+10, 'z'-10)
        // heads the default order.
        Thread.sleep(1100);
        assertEquals("Success", network(ids.get(10), 1));

        ActivityNetwork network = openNetwork(me, () -> rows("connections") == 22);
        View tab = tab(network, FragmentConnections.class);
        RecyclerView rv = list(tab);
        // The first page is 22 items whose last, at 21, has view type 3, which the wait calls the
        // loader.
        Run.until("first page and loader", () -> rv.getAdapter().getItemCount() == 22 && rv.getAdapter().getItemViewType(21) == 3);
        assertTrue(Run.texts(tab).contains("22 Connections"));
        assertEquals("Nk Mp", name(rv, 0));
        swipeUp(rv);
        // After the swipe all 22 connections are loaded and the last row is type 0, with no
        // loader.
        Run.until("second page", () -> rv.getAdapter().getItemCount() == 22 && rv.getAdapter().getItemViewType(21) == 0);

        Spinner sort = tab.findViewById(R.id.spSortBy);
        // requestsLanded before each sort change keeps an earlier list reply from landing after
        // the sorted one.
        requestsLanded();
        sort.setSelection(1);
        // By first name "Na Mz" leads; by last name "Nv Me" leads, since 'e' is the smallest last
        // initial.
        Run.until("by first name", () -> rv.getAdapter().getItemCount() > 0 && name(rv, 0).equals("Na Mz"));
        requestsLanded();
        sort.setSelection(2);
        Run.until("by last name", () -> rv.getAdapter().getItemCount() > 0 && name(rv, 0).equals("Nv Me"));

        Run.item(rv, 0).findViewById(R.id.ivOverflow).performClick();
        ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // Picks the first overflow menu entry, then confirms the dialog that follows.
        menu.performItemClick(null, 0, 0);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        toast("Connection removed");
        assertFalse(name(rv, 0).equals("Nv Me"));
        // The header count, the local table and the server list each drop to 21 or lose the
        // removed name.
        assertTrue(Run.texts(tab).contains("21 Connections"));
        assertEquals(21, rows("connections"));
        assertFalse(firstNames(0).contains("Nv "));
    }

    @Test
    public void acceptedInvitationMovesToConnectionsAndIgnoredOneGoes() throws Exception {
        String me = email("guest");
        String meId = account("Hub", "Guest", me);
        account("Ivy", "Stone", email("ivy"));
        // Each new account calls op 4 on the guest, so two invitations are expected.
        network(meId, 4);
        account("Jay", "Reed", email("jay"));
        network(meId, 4);

        ActivityNetwork network = openNetwork(me, () -> rows("invites") == 2);
        View invitations = tab(network, FragmentInvitations.class), connections = tab(network, FragmentConnections.class);
        RecyclerView rv = list(invitations);
        Run.until("invitations", () -> rv.getAdapter().getItemCount() == 2);
        assertTrue(Run.texts(connections).contains("No connections to show"));

        row(rv, "Ivy Stone").findViewById(R.id.tvAccept).performClick();
        toast("You are connected with Ivy now");
        // Accepting moves the row from invitations to connections, both on screen and in the
        // tables.
        assertEquals(1, rv.getAdapter().getItemCount());
        assertEquals("Ivy Stone", name(list(connections), 0));
        assertFalse(Run.texts(connections).contains("No connections to show"));
        assertEquals(1, rows("connections"));

        row(rv, "Jay Reed").findViewById(R.id.tvIgnore).performClick();
        Run.until("ignored", () -> rv.getAdapter().getItemCount() == 0);
        assertEquals(0, rows("invites"));
        // On the server, list 0 holds only the accepted account and list 3 is empty.
        assertEquals("Ivy ", firstNames(0));
        assertEquals("", firstNames(3));
    }

    @Test
    public void suggestionConnectAndDismiss() throws Exception {
        String me = Session.register("Suggested");
        ActivityNetwork network = openNetwork(me, () -> true);
        RecyclerView rv = list(tab(network, FragmentSuggestions.class));
        Run.until("suggestions", () -> rv.getAdapter().getItemCount() > 2);
        int shown = rv.getAdapter().getItemCount();
        String first = name(rv, 0), second = name(rv, 1);
        // Reads the uid of the second suggestion before dismissing; the test takes on-screen row 1
        // to be this same user.
        String dismissed = api().getUsers(100, 0, 18, null, 0).execute().body().getAsJsonArray("users").get(1).getAsJsonObject().get("uid").getAsString();

        Run.item(rv, 0).findViewById(R.id.tvConnect).performClick();
        toast("Request sent");
        assertEquals("Request Sent", ((TextView) Run.item(rv, 0).findViewById(R.id.tvMessage)).getText().toString());
        assertEquals(1, rows("sent_invites"));
        Run.item(rv, 1).findViewById(R.id.ivClose).performClick();
        // Dismissing removes one row: row 0 stays and a different user fills row 1.
        Run.until("dismissed", () -> rv.getAdapter().getItemCount() == shown - 1);
        assertEquals(first, name(rv, 0));
        assertFalse(name(rv, 1).equals(second));

        JsonObject sent = api().getUsers(100, 0, 18, null, 0).execute().body();
        // The server no longer suggests the dismissed user and marks the invited one with is_sent
        // 1.
        for (JsonElement u : sent.getAsJsonArray("users")) {
            assertNotEquals(dismissed, u.getAsJsonObject().get("uid").getAsString());
            if ((u.getAsJsonObject().get("first_name").getAsString() + " " + u.getAsJsonObject().get("last_name").getAsString()).equals(first))
                assertEquals(1, u.getAsJsonObject().get("is_sent").getAsInt());
        }
    }

    @Test
    public void userCardSendsAndProfileCancelsInvitation() throws Exception {
        ActivityMain main = searchTab(Session.register("Carder"));
        RecyclerView rv = main.findViewById(R.id.recyclerView);
        Run.until("recommended people", () -> rv.getAdapter() != null && rv.getAdapter().getItemCount() > 1);
        // The uid comes from the static userList behind the card list.
        String uid = ActivityMain.userList.get(0).getSqlId();

        Run.item(rv, 0).findViewById(R.id.tvConnect).performClick();
        toast("Request sent");
        assertEquals("Request Sent", ((TextView) Run.item(rv, 0).findViewById(R.id.tvMessage)).getText().toString());
        // The trailing comma keeps this uid from matching a longer id in op 20's reply.
        assertTrue(api().getNetworkStats(null, 20).execute().body().toString().contains("\"user\":" + uid + ","));

        Run.item(rv, 0).findViewById(R.id.llInfo).performClick();
        ActivityProfile profile = Robolectric.buildActivity(ActivityProfile.class, shadowOf(main).getNextStartedActivity()).setup().get();
        TextView connect = profile.findViewById(R.id.tvConnect);
        // The profile fetches its state in the background; the button reads "Cancel Request" once
        // loaded.
        Run.until("profile loaded", () -> connect.getText().toString().equals("Cancel Request"));
        connect.performClick();
        toast("Request cancelled");
        // Cancelling on the profile must restore Connect on the search card.
        Run.until("card shows Connect again", () -> Run.item(rv, 0).findViewById(R.id.tvConnect).getVisibility() == View.VISIBLE);
        assertEquals(0, rows("sent_invites"));
        assertFalse(api().getNetworkStats(null, 20).execute().body().toString().contains("\"user\":" + uid + ","));
    }

    @Test
    public void connectOnAnInvitersCardConnectsAtOnce() throws Exception {
        String me = email("invited");
        String meId = account("Hub", "Invited", me);
        // A nanoTime remainder makes the last name distinct from earlier runs.
        account("Quinn", "Ohara" + System.nanoTime() % 100000, email("quinn"));
        network(meId, 4);
        ActivityMain main = searchTab(me);
        // Switches search to people and submits "quinn" as a search action.
        main.findViewById(R.id.tvPeople).performClick();
        ((TextView) main.findViewById(R.id.etSearch)).setText("quinn");
        ((TextView) main.findViewById(R.id.etSearch)).onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
        RecyclerView rv = main.findViewById(R.id.recyclerView);
        Run.until("inviter found", () -> ActivityMain.userList.size() > 0 && ActivityMain.userList.get(0).getFirstName().equals("Quinn"));
        Run.item(rv, 0).findViewById(R.id.tvConnect).performClick();
        // This account already holds an invitation from the user found, so Connect links them at
        // once.
        toast("You are connected now");
        assertEquals(View.VISIBLE, Run.item(rv, 0).findViewById(R.id.tvMessage).getVisibility());
        assertTrue(firstNames(0).contains("Quinn "));
    }

    @Test
    public void revokedInvitationEmptyListsAndOffline() throws Exception {
        String me = email("late");
        String meId = account("Hub", "Late", me);
        String zoe = email("zoe");
        account("Zoe", "Park", zoe);
        network(meId, 4);
        ActivityNetwork network = openNetwork(me, () -> rows("invites") == 1);
        View invitations = tab(network, FragmentInvitations.class);
        RecyclerView rv = list(invitations);
        Run.until("invitation", () -> rv.getAdapter().getItemCount() == 1);
        assertTrue(Run.texts(tab(network, FragmentConnections.class)).contains("No connections to show"));

        // The inviter calls op 6 on meId, then the test signs back in as the invited account
        // before tapping accept on the stale row.
        as(zoe);
        assertEquals("Success", network(meId, 6));
        as(me);
        row(rv, "Zoe Park").findViewById(R.id.tvAccept).performClick();
        toast("User has cancelled the request");
        // The stale invitation leaves the list after the toast.
        assertEquals(0, rv.getAdapter().getItemCount());

        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no network, changing the sort only shows the offline toast.
        shadowOf(cm).setActiveNetworkInfo(null);
        ((Spinner) invitations.findViewById(R.id.spSortBy)).setSelection(2);
        toast("No internet connection");
    }
}
