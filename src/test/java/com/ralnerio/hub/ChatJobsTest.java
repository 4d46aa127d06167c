/*
 * Drives the chat and push features end to end: real screens run under Robolectric while extra
 * accounts, each a Peer, act from outside through plain HTTP posts and their own socket. Screens
 * are opened through open, next, home and online, which record their controllers so close can tear
 * them down in reverse order; peers record themselves so their sockets get disconnected. Waiting
 * goes through until, which advances the main looper's clock between polls. Broadcasts the app
 * sends are captured by listen into thread-safe lists. Push cases call FCMMessagingService
 * directly with a built RemoteMessage.
 */
package com.ralnerio.hub;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.nkzawa.socketio.client.IO;
import com.github.nkzawa.socketio.client.Socket;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ralnerio.hub.data.DatabaseHelper;
import com.ralnerio.hub.data.SharedPreference;
import com.ralnerio.hub.models.Message;
import com.ralnerio.hub.services.FCMMessagingService;
import com.ralnerio.hub.utils.Tools;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Chat and push jobs: chats list and message requests, a conversation between two accounts, push messages. */
public class ChatJobsTest extends AppTest {

    /**
     * Controllers of every screen the current test opened, in opening order. close destroys them
     * last-first, so a screen goes before the one that started it.
     */
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    /**
     * Every Peer made in the current test, added by its constructor, so close can disconnect any
     * socket a peer opened.
     */
    private final List<Peer> peers = new ArrayList<>();
    /**
     * Active network saved by offline(true) and put back by offline(false); null until the first
     * offline(true).
     */
    private NetworkInfo network;
    /**
     * refreshChats broadcasts heard since freshSocket registered the listener. home and chats wait
     * for this list to grow to know that a chats fetch finished.
     */
    private List<String> refreshed;

    /** An account used from outside this app: its own JWT over plain HTTP and, once online, its own socket (the other phone). */
    private final class Peer {
        /**
         * uid comes from the first user object in the login response, and token from its Token
         * response header.
         */
        final String email, name, uid, token;
        /**
         * Socket events stored as "name payload" strings. Socket callback threads write them while
         * polling reads them, hence a copy-on-write list.
         */
        final List<String> events = new CopyOnWriteArrayList<>();
        /**
         * Null until online() connects; each later online() replaces it with a new socket.
         */
        Socket socket;

        /**
         * Registers through Session, then logs in with a raw post so the Token response header can
         * be read.
         */
        Peer(String firstName) throws Exception {
            email = Session.register(firstName);
            name = firstName + " Test";
            HttpURLConnection c = post(null, "login", "a1", email, "a2", Session.PASSWORD, "op", "1");
            uid = user(read(c)).get("uid").getAsString();
            token = c.getHeaderField("Token");
            // Self-registration comes last, so a peer whose login threw is not tracked.
            peers.add(this);
        }

        /**
         * Authenticated post that returns the raw body. An error status still yields the error
         * stream's text, because read picks the stream by status.
         */
        String call(String method, String... fields) throws Exception {
            return read(post(token, method, fields));
        }

        JsonObject profile() throws Exception {
            // Logs in again instead of using data kept from construction, so fields changed since
            // then, such as fcm_token, are read fresh.
            return user(read(post(null, "login", "a1", email, "a2", Session.PASSWORD, "op", "1")));
        }

        String request(Peer to, String text) throws Exception {
            // The mid is made here, not by the server, so the caller can find the message by it
            // later. The text is encrypted with the app's own Tools call, and any answer but
            // "Success" fails the test.
            String mid = UUID.randomUUID().toString();
            assertEquals("Success", call("insertMessageRequest", "a1", mid, "a2", to.uid, "a3", Tools.encryptText(text), "op", "1"));
            return mid;
        }

        String write(Peer to, String mid, String text) throws Exception {
            // Returns the server's answer instead of asserting, because the block case expects
            // "Failed".
            return call("insertMessage", "a1", mid, "a2", to.uid, "a3", Tools.encryptText(text), "a4", "0", "op", "5");
        }

        JsonObject message(String mid) throws Exception {
            // Scans all of this account's messages and returns null when the mid is absent.
            for (JsonElement e : new JsonParser().parse(call("getMessages", "op", "6")).getAsJsonObject().getAsJsonArray("messages"))
                if (e.getAsJsonObject().get("mid").getAsString().equals(mid)) return e.getAsJsonObject();
            return null;
        }

        void online() throws Exception {
            IO.Options options = new IO.Options();
            // forceNew gives each online() call its own connection manager, so reconnecting after
            // disconnect starts a fresh connection.
            options.forceNew = true;
            options.transports = new String[]{"websocket"};
            socket = IO.socket(RuntimeEnvironment.getApplication().getString(R.string.socket_url), options);
            // Each event is logged as its name, a space and the first argument. event() and
            // received() later split this string by prefix.
            for (final String e : new String[]{"user status", "message", "message status", "block"})
                socket.on(e, args -> events.add(e + " " + args[0]));
            final CountDownLatch joined = new CountDownLatch(1);
            // The uid is announced with "connected" only after the transport connects. The latch
            // waits for the server's acknowledgement, so the join is registered before online()
            // returns.
            socket.on(Socket.EVENT_CONNECT, args -> socket.emit("connected", new Object[]{uid}, ack -> joined.countDown()));
            socket.connect();
            // Fails if no acknowledgement arrives within 20 seconds.
            assertTrue("socket stand-in", joined.await(20, TimeUnit.SECONDS));
        }

        boolean received(String text) throws Exception {
            // substring(8) drops the eight characters "message " and leaves the JSON payload. Its
            // data field is decrypted before it is compared with the plain text.
            for (String e : events)
                if (e.startsWith("message {") && Tools.decryptText(new JSONObject(e.substring(8)).getString("data")).equals(text)) return true;
            return false;
        }

        JSONObject event(String name, String part) throws Exception {
            // Returns the first logged event with this name whose text contains part, parsed from
            // just after "name "; for "block" the cut is at index 6. Returns null when none
            // matches.
            for (String e : events)
                if (e.startsWith(name + " {") && e.contains(part)) return new JSONObject(e.substring(name.length() + 1));
            return null;
        }
    }

    /** Run.until while the clock moves on, so steps the app posts with a delay run as they do for a user. */
    private static void until(String what, Callable<Boolean> condition) throws Exception {
        // Each poll first moves the looper's clock 50 ms forward, so work the app posts with a
        // delay runs while the test waits.
        Run.until(what, () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return condition.call();
        });
    }

    private static JsonObject user(String login) {
        // Takes the first element of the login response's user array.
        return new JsonParser().parse(login).getAsJsonObject().getAsJsonArray("user").get(0).getAsJsonObject();
    }

    private static HttpURLConnection post(String token, String method, String... fields) throws Exception {
        // The method name is appended to the server_url resource to form the endpoint.
        HttpURLConnection c = (HttpURLConnection) new URL(RuntimeEnvironment.getApplication().getString(R.string.server_url) + method).openConnection();
        c.setDoOutput(true);
        // Only authenticated calls carry the Token header; login passes null.
        if (token != null) c.setRequestProperty("Token", token);
        StringBuilder body = new StringBuilder();
        // fields must hold name and value pairs. Values are URL-encoded but names are not, so
        // ("a1","x y","op","1") gives a1=x+y&op=1.
        for (int i = 0; i < fields.length; i += 2)
            body.append(i == 0 ? "" : "&").append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], "UTF-8"));
        // Writing the body opens the connection; the response is read later by read().
        c.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        return c;
    }

    private static String read(HttpURLConnection c) throws Exception {
        // A status of 400 or above is read from the error stream, so a failure returns its body
        // instead of throwing.
        try (Scanner s = new Scanner(c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream(), "UTF-8")) {
            // The \A delimiter makes next() return the whole stream, and an empty body gives "".
            return s.useDelimiter("\\A").hasNext() ? s.next() : "";
        }
    }

    /** The chat socket outlives a test here: a fresh start has no listeners of earlier tests' screens on it. */
    @Before
    public void freshSocket() {
        // ActivityMain.socket is static and outlives earlier tests. off() drops every listener
        // their screens added before the disconnect.
        if (ActivityMain.socket != null) ActivityMain.socket.off();
        if (ActivityMain.socket != null) ActivityMain.socket.disconnect();
        // JUnit runs AppTest's @Before first, so this listener is registered after the broadcast
        // registry reset and counts only this test's refreshChats broadcasts.
        refreshed = listen("refreshChats");
    }

    @After
    public void close() {
        // Screens are destroyed last-first, each passing through its pause and stop callbacks on
        // the way.
        for (int i = screens.size() - 1; i >= 0; i--) screens.get(i).pause().stop().destroy();
        for (Peer p : peers) if (p.socket != null) p.socket.disconnect();
    }

    /**
     * setup() runs the screen through create, start and resume; the controller is kept so close
     * can destroy it.
     */
    private <T extends Activity> T open(Class<T> cls, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        screens.add(c);
        return c.get();
    }

    private <T extends Activity> T next(final Activity from, final Class<T> target) throws Exception {
        final Intent[] found = new Intent[1];
        // One started intent is taken per poll, and intents for other screens are skipped. The
        // wait ends at the first start of target, which is then opened with that exact intent.
        until(target.getSimpleName(), () -> {
            Intent i = shadowOf(from).getNextStartedActivity();
            if (i != null && i.getComponent() != null && i.getComponent().getClassName().equals(target.getName())) found[0] = i;
            return found[0] != null;
        });
        return open(target, found[0]);
    }

    /** Signs in, waits for the beta answer and the chats fetch, and shows the home tab with its chats button. */
    private ActivityMain home(String email) throws Exception {
        // Session.main signs in and builds the screen; its controller is tracked like any other
        // screen's.
        ActivityController<ActivityMain> c = Session.main(email);
        screens.add(c);
        final ActivityMain main = c.get();
        main.findViewById(R.id.rlHome).performClick();
        // Waits both for the chats button to be visible and for at least one refreshChats
        // broadcast, meaning the chats fetch has finished.
        until("chats button", () -> main.findViewById(R.id.rlChats) != null && main.findViewById(R.id.rlChats).getVisibility() == View.VISIBLE
                && !refreshed.isEmpty());
        return main;
    }

    /** The next start of the app for a beta user: ActivityMain opens the chat socket. */
    private ActivityMain online(String email) throws Exception {
        home(email);
        // The first start is removed from screens before it is destroyed, so close does not
        // destroy it a second time.
        screens.remove(screens.size() - 1).pause().stop().destroy();
        ActivityMain main = open(ActivityMain.class, new Intent());
        until("socket", () -> ActivityMain.socket != null && ActivityMain.socket.connected());
        return main;
    }

    /** Opens Messages and waits for the chats fetch it asks ActivityMain for. */
    private ActivityChats chats(ActivityMain main) throws Exception {
        // The size is taken before the click, so only a fetch that follows this opening ends the
        // wait.
        final int before = refreshed.size();
        main.findViewById(R.id.rlChats).performClick();
        ActivityChats chats = next(main, ActivityChats.class);
        until("chats fetched", () -> refreshed.size() > before);
        return chats;
    }

    private static View row(RecyclerView rv, String text) {
        // Checks each adapter position through Run.item and matches by the row's text; returns
        // null when no row matches.
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            View v = Run.item(rv, i);
            if (Run.texts(v).contains(text)) return v;
        }
        return null;
    }

    /** Opens the contact's profile and taps Message, as a user starts a chat with a connection. */
    private ActivityChat openChat(Peer me, final Peer other, boolean connected) throws Exception {
        final ActivityMain main = online(me.email);
        // For a connected pair, waits until the connection is in the local database before the
        // profile is opened.
        if (connected) until("connections", () -> new DatabaseHelper(main).userExistInNS(other.uid, 0));
        final ActivityProfile profile = open(ActivityProfile.class, new Intent().putExtra("User Id", other.uid));
        // The profile loads asynchronously, so the test waits for the peer's name before tapping
        // Message.
        until("profile", () -> ((TextView) profile.findViewById(R.id.tvName)).getText().toString().contains(other.name));
        profile.findViewById(R.id.tvMessage).performClick();
        ActivityChat chat = next(profile, ActivityChat.class);
        // Confirms the chat was opened in the mode the caller set up, connected or not.
        assertEquals(connected, chat.getIntent().getBooleanExtra("isConnection", false));
        return chat;
    }

    private static void connect(Peer a, Peer b) throws Exception {
        // One side invites and the other accepts; each call must return the exact reply shown.
        assertEquals("Invitation Sent", a.call("updateNetworkStats", "a1", b.uid, "op", "4"));
        assertEquals("Success", b.call("updateNetworkStats", "a1", a.uid, "op", "1"));
    }

    private static void send(ActivityChat chat, String text) {
        ((EditText) chat.findViewById(R.id.etMessage)).setText(text);
        chat.findViewById(R.id.ivSend).performClick();
    }

    private static int status(ActivityChat chat, String text) {
        View v = row((RecyclerView) chat.findViewById(R.id.recyclerView), text);
        // Reads which drawable resource the row's status icon was created from. It gives 0 while
        // the row is not shown, and 0 never equals a generated resource id.
        return v == null ? 0 : shadowOf(((ImageView) v.findViewById(R.id.ivStatus)).getDrawable()).getCreatedFromResId();
    }

    private static void menu(ActivityChat chat, String title) {
        chat.findViewById(R.id.ibOptions).performClick();
        // Fires the matching item through the popup's own listener; if no title matches, nothing
        // happens.
        PopupMenu pm = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < pm.getMenu().size(); i++)
            if (pm.getMenu().getItem(i).getTitle().toString().equals(title))
                shadowOf(pm).getOnMenuItemClickListener().onMenuItemClick(pm.getMenu().getItem(i));
    }

    private void offline(boolean off) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Saves the current network before clearing it, and offline(false) puts that saved value
        // back, so calls must come in off and on pairs.
        if (off) network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(off ? null : network);
    }

    /** Broadcasts heard, as "action" or "action status" (a String status in quotes). */
    private List<String> listen(String... actions) {
        final List<String> heard = new CopyOnWriteArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // status may be any extra type: Strings are quoted and others appended as they
                // are, giving for example "messageStatus 'D'" or "userStatus 1".
                Object status = intent.getExtras() == null ? null : intent.getExtras().get("status");
                heard.add(intent.getAction() + (status == null ? "" : status instanceof String ? " '" + status + "'" : " " + status));
            }
        };
        // One receiver serves all the given actions, and each appends to the same list.
        for (String a : actions) LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(receiver, new IntentFilter(a));
        return heard;
    }

    /** Delivers a data push to the service as the push client would, and lets its broadcasts arrive. */
    private static void push(FCMMessagingService fcm, String... data) {
        // The sender id is fixed; only the data pairs vary between pushes.
        RemoteMessage.Builder b = new RemoteMessage.Builder("hub@push.example");
        for (int i = 0; i < data.length; i += 2) b.addData(data[i], data[i + 1]);
        fcm.onMessageReceived(b.build());
        // Broadcasts the service posts reach their receivers only once the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void chatsListAcceptsIgnoresAndOpensRequests() throws Exception {
        // Two requests arrive before the list loads. One is ignored and the other accepted, and
        // then the accepted chat is opened.
        Peer asha = new Peer("Asha"), bina = new Peer("Bina"), chet = new Peer("Chet");
        bina.request(asha, "Hi Asha, from Bina");
        chet.request(asha, "Buy my course");
        ActivityChats chats = chats(home(asha.email));
        final RecyclerView rv = chats.findViewById(R.id.recyclerView);
        until("requests", () -> row(rv, bina.name) != null && row(rv, chet.name) != null);
        // Pending requests are grouped under a "Message Requests" header at the top of the list.
        assertTrue(Run.texts(rv).startsWith("Message Requests\n"));

        row(rv, chet.name).findViewById(R.id.tvIgnore).performClick();
        until("ignored", () -> row(rv, chet.name) == null);
        row(rv, bina.name).findViewById(R.id.tvAccept).performClick();
        until("accepted chat with its last message", () -> row(rv, "Hi Asha, from Bina") != null);
        assertFalse(Run.texts(rv).contains("Message Requests"));
        // The server must list the accepted sender among chats and keep the ignored one among
        // invites with status 1, checked in the raw JSON.
        JsonObject server = Tools.getApi(chats).getChats(0).execute().body();
        assertTrue(server.getAsJsonArray("chats").toString().contains("\"uid\":" + bina.uid + ","));
        assertTrue(server.getAsJsonArray("invites").toString().contains("\"uid\":" + chet.uid + ",\"status\":1"));

        row(rv, "Hi Asha, from Bina").findViewById(R.id.rlMain).performClick();
        final ActivityChat chat = next(chats, ActivityChat.class);
        until("conversation", () -> Run.texts(chat.findViewById(R.id.recyclerView)).contains("Hi Asha, from Bina"));
        assertEquals(bina.name, ((TextView) chat.findViewById(R.id.tvTitle)).getText().toString());
    }

    @Test
    public void ignoredRequestIsAcceptedFromIgnoredInvites() throws Exception {
        Peer asha = new Peer("Asha"), bina = new Peer("Bina");
        bina.request(asha, "Hello again");
        ActivityChats chats = chats(home(asha.email));
        final RecyclerView rv = chats.findViewById(R.id.recyclerView);
        until("request", () -> row(rv, bina.name) != null);
        // Ignoring while offline must only show a toast and leave the request in place.
        offline(true);
        row(rv, bina.name).findViewById(R.id.tvIgnore).performClick();
        assertEquals("No internet connection", ShadowToast.getTextOfLatestToast());
        offline(false);
        row(rv, bina.name).findViewById(R.id.tvIgnore).performClick();
        until("ignored", () -> row(rv, bina.name) == null);

        // After the request is ignored, tapping Message on the sender's profile leads to
        // ActivityInvites instead of a chat, and there the same tvIgnore view reads Accept.
        ActivityProfile profile = open(ActivityProfile.class, new Intent().putExtra("User Id", bina.uid));
        profile.findViewById(R.id.tvMessage).performClick();
        final ActivityInvites invites = next(profile, ActivityInvites.class);
        final RecyclerView list = invites.findViewById(R.id.recyclerView);
        TextView accept = row(list, bina.name).findViewById(R.id.tvIgnore);
        assertEquals("Accept", accept.getText().toString());
        accept.performClick();
        // Accepting empties the list and shows the empty-state view.
        until("accepted", () -> list.getAdapter().getItemCount() == 0 && invites.findViewById(R.id.tvComingSoon).getVisibility() == View.VISIBLE);
        assertTrue(Tools.getApi(invites).getChats(0).execute().body().getAsJsonArray("chats").toString().contains("\"uid\":" + bina.uid + ","));
    }

    @Test
    public void conversationBetweenTwoAccounts() throws Exception {
        final Peer asha = new Peer("Asha"), bina = new Peer("Bina");
        connect(asha, bina);
        bina.online();
        final ActivityChat chat = openChat(asha, bina, true);
        // Waits for the server to tell the online peer that the app's user came online, which
        // shows the app's socket joined.
        until("asha online for bina", () -> bina.event("user status", "\"uid\":\"" + asha.uid + "\"") != null);

        send(chat, "Hello Bina");
        // Right after sending, the row shows the uploading icon until the send completes.
        assertEquals(R.drawable.ic_uploads, status(chat, "Hello Bina"));
        until("sent", () -> status(chat, "Hello Bina") == R.drawable.ic_sent);
        until("first message relayed to bina", () -> bina.received("Hello Bina"));
        // The message stored locally is not the plain text.
        assertNotEquals("Hello Bina", new DatabaseHelper(chat).getAllMessages(asha.uid, bina.uid).get(0).getData());
        JsonObject stored = null;
        // Keeps the last message from the app's user in the peer's server list; its data is
        // encrypted and decrypts to the sent text.
        for (JsonElement e : new JsonParser().parse(bina.call("getMessages", "op", "6")).getAsJsonObject().getAsJsonArray("messages"))
            if (e.getAsJsonObject().get("from_user").getAsString().equals(asha.uid)) stored = e.getAsJsonObject();
        assertNotEquals("Hello Bina", stored.get("data").getAsString());
        assertEquals("Hello Bina", Tools.decryptText(stored.get("data").getAsString()));
        String mid = stored.get("mid").getAsString();
        // The peer reports D and then S over its socket, and each report must change the row's
        // icon.
        bina.socket.emit("message status", mid, asha.uid, "D");
        until("delivered", () -> status(chat, "Hello Bina") == R.drawable.ic_delivered);
        bina.socket.emit("message status", mid, asha.uid, "S");
        until("seen", () -> status(chat, "Hello Bina") == R.drawable.ic_seen);

        send(chat, "Over the socket");
        until("relayed to bina", () -> bina.received("Over the socket"));
        until("sent in an existing chat", () -> status(chat, "Over the socket") == R.drawable.ic_sent);

        final String reply = UUID.randomUUID().toString();
        // The peer replies over the socket with its own mid. The open chat must show the reply and
        // answer with a seen status for that mid.
        bina.socket.emit("message", reply, asha.uid, Tools.encryptText("Hi Asha"), "");
        until("reply shown", () -> Run.texts(chat.findViewById(R.id.recyclerView)).contains("Hi Asha"));
        until("reply seen", () -> bina.event("message status", "\"status\":\"S\"") != null);
        assertEquals(reply, bina.event("message status", "\"status\":\"S\"").getString("mid"));
        // The first status event that names the reply carries an empty status.
        assertEquals("", bina.event("message status", reply).getString("status"));
        // The server also stores the seen status of the reply.
        assertEquals("S", bina.message(reply).get("status").getAsString());

        // Reconnecting and disconnecting the peer must turn the presence icon in the open chat on
        // and off.
        bina.socket.disconnect();
        bina.online();
        until("bina shown online", () -> chat.findViewById(R.id.ivStatus).getVisibility() == View.VISIBLE);
        bina.socket.disconnect();
        until("bina shown offline", () -> chat.findViewById(R.id.ivStatus).getVisibility() == View.GONE);

        // Date headers name today and the day before; a day one month back, with the same day of the month, shows its date.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        // Yesterday is counted from now. Moving back one day more and then one month back gives
        // the same day last month: from 15 June, yesterday is 14 June and a month ago is 15 May.
        // On a day the earlier month lacks, Calendar clamps to that month's last day.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, -1);
        String yesterday = format.format(day.getTime());
        day.add(Calendar.DATE, 1);
        day.add(Calendar.MONTH, -1);
        String monthAgo = format.format(day.getTime());
        DatabaseHelper db = new DatabaseHelper(chat);
        // Both messages go straight into the database as received and seen, and a new chat screen
        // is opened so it loads them.
        db.insertMessage(new Message("m1", bina.uid, asha.uid, Tools.encryptText("Last month"), "", monthAgo, "S", "Message"));
        db.insertMessage(new Message("m2", bina.uid, asha.uid, Tools.encryptText("The day before"), "", yesterday, "S", "Message"));
        final RecyclerView rv = open(ActivityChat.class, chat.getIntent()).findViewById(R.id.recyclerView);
        until("old messages", () -> rv.getAdapter().getItemCount() > 0 && Run.item(rv, 0) != null && Run.texts(rv).contains("Last month"));
        String shown = Run.texts(rv);
        // The month-old message is headed by the app's own formatted date and yesterday's by
        // "Yesterday", and "Today" must appear exactly once.
        assertTrue(shown, shown.startsWith(Tools.getFormattedTimestampChat(monthAgo) + "\nLast month"));
        assertTrue(shown, shown.contains("Yesterday\nThe day before"));
        assertEquals(shown, shown.indexOf("Today\n"), shown.lastIndexOf("Today\n"));
    }

    @Test
    public void firstMessageToANonConnectionIsARequest() throws Exception {
        Peer asha = new Peer("Asha"), bina = new Peer("Bina");
        final ActivityChat chat = openChat(asha, bina, false);
        // With no connection, the first message must go out as a request: the receiver gets an
        // invite with status 0 and no chat.
        send(chat, "May I join your project?");
        until("sent", () -> status(chat, "May I join your project?") == R.drawable.ic_sent);
        JsonObject chats = new JsonParser().parse(bina.call("getChats", "op", "0")).getAsJsonObject();
        assertTrue(chats.getAsJsonArray("invites").toString().contains("\"uid\":" + asha.uid + ",\"status\":0"));
        assertEquals(0, chats.getAsJsonArray("chats").size());
    }

    @Test
    public void blockUnblockClearAndSendRules() throws Exception {
        final Peer asha = new Peer("Asha"), bina = new Peer("Bina");
        connect(asha, bina);
        bina.online();
        final ActivityChat chat = openChat(asha, bina, true);
        send(chat, "Hello Bina");
        until("sent", () -> status(chat, "Hello Bina") == R.drawable.ic_sent);

        // Blocking from the menu must relay a block event with status 1, after which the peer's
        // writes fail.
        menu(chat, "Block");
        until("block relayed", () -> bina.event("block", "\"status\":1") != null);
        assertEquals("Failed", bina.write(asha, UUID.randomUUID().toString(), "Are you there?"));
        send(chat, "Still blocked");
        // Sending while blocked shows a dialog whose positive button unblocks the user.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(Run.texts(dialog.getWindow().getDecorView()).contains("Unblock user to send message."));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        until("unblock relayed", () -> bina.event("block", "\"status\":0") != null);
        // The unblock can reach the server after the socket event, so each poll writes a new
        // message until one succeeds.
        until("unblocked on the server", () -> bina.write(asha, UUID.randomUUID().toString(), "Are you there?").equals("Success"));

        // When the peer blocks the app's user, the message area hides and the cannot-reply text
        // shows; unblocking brings the area back.
        bina.socket.emit("block", asha.uid, 1);
        until("blocked by bina", () -> chat.findViewById(R.id.rlMessageArea).getVisibility() == View.GONE);
        assertEquals(chat.getString(R.string.cannot_reply), ((TextView) chat.findViewById(R.id.tvRemoved)).getText().toString());
        bina.socket.emit("block", asha.uid, 0);
        until("unblocked by bina", () -> chat.findViewById(R.id.rlMessageArea).getVisibility() == View.VISIBLE);

        // Clear chat asks for confirmation. Confirming empties the list, shows the empty view and
        // deletes the local messages.
        menu(chat, "Clear chat");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        until("cleared", () -> chat.<RecyclerView>findViewById(R.id.recyclerView).getAdapter().getItemCount() == 0);
        assertEquals(View.VISIBLE, chat.findViewById(R.id.tvEmpty).getVisibility());
        assertTrue(new DatabaseHelper(chat).getAllMessages(asha.uid, bina.uid).isEmpty());

        // Text made only of spaces adds no row.
        send(chat, "   ");
        assertEquals(0, chat.<RecyclerView>findViewById(R.id.recyclerView).getAdapter().getItemCount());
        // Sending offline shows a no-connection message somewhere in the window; the network is
        // restored before the test ends.
        offline(true);
        send(chat, "Offline hello");
        until("offline message", () -> Run.texts(chat.getWindow().getDecorView()).contains("No internet connection"));
        offline(false);
    }

    @Test
    public void pushedMessageRequestIsStoredAndNewTokenReachesServer() throws Exception {
        Peer asha = new Peer("Asha"), bina = new Peer("Bina");
        // The request exists on the server before the push, so the service can fetch it by mid.
        final String mid = bina.request(asha, "Hi from Bina");
        Session.signIn(asha.email);
        List<String> heard = listen("refreshChats", "newChatInvite");
        FCMMessagingService fcm = Robolectric.setupService(FCMMessagingService.class);
        // For this push the service must fetch and store the message, add exactly one Invite chat,
        // send both broadcasts, and get the message marked delivered on the server.
        push(fcm, "type", "8", "uid", bina.uid, "name", bina.name, "dp", "", "timestamp", "2024-05-01 10:00:00", "mid", mid);
        final DatabaseHelper db = new DatabaseHelper(fcm);
        until("message fetched", () -> db.getMessage(mid, bina.uid, asha.uid) != null);
        assertEquals("Hi from Bina", Tools.decryptText(db.getMessage(mid, bina.uid, asha.uid).getData()));
        assertEquals(1, db.getChat(bina.uid, "Invite").getCount());
        assertTrue(heard.contains("refreshChats") && heard.contains("newChatInvite"));
        until("delivered on the server", () -> bina.message(mid).get("status").getAsString().equals("D"));

        // The token is unique, so the server check cannot match a value left from an earlier run.
        final String token = "push-token-" + System.nanoTime();
        // onNewToken must upload the token for the signed-in account.
        fcm.onNewToken(token);
        until("token on the server", () -> asha.profile().get("fcm_token").getAsString().equals(token));
    }

    @Test
    public void pushTypesGiveBroadcastsBadgesOrNotifications() throws Exception {
        Peer asha = new Peer("Asha");
        Session.signIn(asha.email);
        SharedPreference pref = new SharedPreference(RuntimeEnvironment.getApplication());
        FCMMessagingService fcm = Robolectric.setupService(FCMMessagingService.class);
        // Each row holds a push type followed by the broadcasts it must cause. Every listed action
        // is checked with a fresh listener for each push.
        String[][] cases = {{"0", "generalNotification"}, {"5", "fetchNotifications"}, {"6", "uploadApproved"}, {"12", "fetchChats", "fetchMessages"},
                {"17", "skillEndorsed", "fetchNotifications"}, {"18", "projectLiked", "fetchNotifications"}, {"19", "fetchNotifications"},
                {"20", "fetchNotifications"}, {"21", "fetchNotifications"}, {"22", "fetchNotifications"}, {"23", "fetchNotifications"},
                {"24", "connectionReset"}, {"25", "fetchNotifications"}, {"26", "fetchNotifications"}, {"27", "fetchNotifications"},
                {"28", "fetchNotifications"}, {"29", "fetchNotifications"}, {"30", "fetchNotifications"}};
        for (String[] c : cases) {
            final List<String> heard = listen(Arrays.copyOfRange(c, 1, c.length));
            push(fcm, "type", c[0], "user_name", "Bina");
            for (int i = 1; i < c.length; i++) assertTrue("type " + c[0] + " " + c[i], heard.contains(c[i]));
        }
        // After all these pushes, the notice count must be exactly 1 and the upload badge must be
        // set.
        assertEquals(1, pref.getNoticeCount());
        assertTrue(pref.showUploadBadge());
        final List<String> fetched = listen("newInvite", "connectionAccept", "newView");
        // These three broadcasts can arrive after the push returns, so until keeps polling until
        // all three are heard.
        for (String type : new String[]{"1", "2", "3"}) push(fcm, "type", type, "user_name", "Bina");
        until("network fetches", () -> fetched.size() == 3);
        assertTrue(pref.showInviteBadge() && pref.showConnectionBadge() && pref.showViewBadge());

        // With the device not interactive, pushes must produce system notifications and no
        // broadcasts.
        shadowOf((PowerManager) RuntimeEnvironment.getApplication().getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
        // Each row holds a push type, a data key, its value, the notification id to read, and the
        // expected notification text.
        String[][] asleep = {{"0", "title", "Results are out", "0", "Results are out"}, {"17", "user_name", "Bina", "17", "Bina endorsed your skill"},
                {"25", "user_name", "RD", "0", "Results has been declared"}, {"25", "user_name", "JAMeera", "0", "Meera accepted your invitation as jury"},
                {"25", "user_name", "SCO", "0", "Submission of projects has ended"}, {"6", "user_name", "", "6", "Your upload has been approved. You can check it in My Uploads section."}};
        NotificationManager nm = (NotificationManager) fcm.getSystemService(Context.NOTIFICATION_SERVICE);
        for (String[] c : asleep) {
            final List<String> heard = listen("generalNotification", "uploadApproved");
            push(fcm, "type", c[0], c[1], c[2]);
            // Looks up the notification by the row's id column and compares its text with the last
            // column.
            assertEquals(c[c.length - 1], shadowOf(nm).getNotification(Integer.parseInt(c[3])).extras.getString(Notification.EXTRA_TEXT));
            assertTrue(heard.isEmpty());
        }
    }

    @Test
    public void chatPushesFetchChatsAndUpdateStatuses() throws Exception {
        final Peer asha = new Peer("Asha"), bina = new Peer("Bina");
        final String mine = asha.request(bina, "Hi Bina");
        final ActivityMain main = home(asha.email);
        final DatabaseHelper db = new DatabaseHelper(main);
        // Waits until home's chats fetch has stored the chat and the sent request locally.
        until("chat fetched", () -> db.getChat(bina.uid, "Chat") != null && db.getMessage(mine, asha.uid, bina.uid) != null);
        List<String> heard = listen("messageStatus", "userStatus");
        FCMMessagingService fcm = Robolectric.setupService(FCMMessagingService.class);

        // Status and presence pushes must update the local database by the time push() returns,
        // and broadcast the new value.
        push(fcm, "type", "10", "mid", mine, "from_user", bina.uid, "status", "D");
        assertEquals("D", db.getMessage(mine, asha.uid, bina.uid).getStatus());
        push(fcm, "type", "11", "user", bina.uid, "status", "1");
        assertEquals(1, db.getChat(bina.uid, "Chat").getStatus());
        assertTrue(heard.toString(), heard.contains("messageStatus 'D'") && heard.contains("userStatus 1"));

        final String reply = UUID.randomUUID().toString();
        assertEquals("Success", bina.write(asha, reply, "Hi Asha"));
        // A type 12 push with no other data must make the app fetch the reply and show the chat
        // badge.
        push(fcm, "type", "12");
        until("reply fetched with the chat badge", () -> db.getMessage(reply, bina.uid, asha.uid) != null
                && main.findViewById(R.id.tvChatBadge).getVisibility() == View.VISIBLE);
    }
}
