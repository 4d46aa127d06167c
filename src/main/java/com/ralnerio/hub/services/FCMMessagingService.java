/*
 * Handles Firebase Cloud Messaging data pushes and token refreshes, and does nothing until the
 * local profile table has a row. onMessageReceived reads the string "type" key from the data
 * payload and branches on it. Some types only fire LocalBroadcastManager intents for screens that
 * are open, some write to the database or preferences, and some start Retrofit calls through
 * fetchConnections, fetchInvites, fetchViews or fetchMessage, whose callbacks update local tables
 * later. For most types a system notification appears only when the app is in the background or
 * the device is asleep. The db and sharedPreference fields are assigned at the start of each
 * message and are read later by the asynchronous callbacks.
 */
package com.ralnerio.hub.services;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ralnerio.hub.R;
import com.ralnerio.hub.data.DatabaseHelper;
import com.ralnerio.hub.data.SharedPreference;
import com.ralnerio.hub.models.Chat;
import com.ralnerio.hub.models.Message;
import com.ralnerio.hub.utils.Tools;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Both overridden entry points recreate db, but only onMessageReceived sets sharedPreference. The
 * public fetch methods therefore rely on onMessageReceived having run first in this service
 * instance.
 */
public class FCMMessagingService extends FirebaseMessagingService {

    private SharedPreference sharedPreference;
    private DatabaseHelper db;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // The callbacks read these fields when they run, not when they are queued, so they use
        // whichever instances the most recent message assigned.
        db = new DatabaseHelper(getApplicationContext());
        sharedPreference = new SharedPreference(getApplicationContext());

        // Until a profile row exists, every push is dropped, including pure refresh broadcasts.
        // Several later branches call db.getProfile().
        if (db.getRowCount("profile") == 0)
            return;

        // Only the data map is handled. A message with an empty data map has no effect here.
        if (remoteMessage.getData().size() > 0) {

            Map<String, String> data = remoteMessage.getData();
            String type=data.get("type");
            // A payload without a type key is ignored. A type value that matches no case below is
            // also ignored silently.
            if (type == null)
                return;
            switch (type){
                case "0":
                    // The stored notice count grows by one for every type 0 push, whether or not
                    // anything is shown.
                    int count=sharedPreference.getNoticeCount();
                    sharedPreference.setNoticeCount(count + 1);
                    if (Tools.isAppIsInBackground() || Tools.isDeviceSleep(getApplicationContext())){
                        String notice=data.get("title");
                        if (notice != null) {
                            // A title containing "ennovate" in any letter case is shown with third
                            // argument 18 instead of 0. A missing title shows nothing, but the
                            // count has already been increased.
                            if (notice.toLowerCase().contains("ennovate"))
                                Tools.showNotification(this, notice, 18);
                            else
                                Tools.showNotification(this, notice, 0);
                        }
                    }
                    else {
                        // In the foreground no system notification appears. Only the
                        // generalNotification broadcast is sent.
                        androidx.localbroadcastmanager.content.LocalBroadcastManager
                                .getInstance(this).sendBroadcast(new Intent("generalNotification"));
                    }
                    break;
                case "1":
                    // Types 1, 2 and 3 pass only the sender's user_name on. The full list is
                    // fetched again, and any notification comes from the callback, so nothing is
                    // shown if the request fails.
                    fetchInvites(data.get("user_name"));
                    break;
                case "2":
                    fetchConnections(data.get("user_name"));
                    break;
                case "3":
                    fetchViews(data.get("user_name"));
                    break;
                case "5":
                    // The fetchNotifications broadcast goes out in every app state. A missing
                    // user_name is concatenated into the text as "null".
                    String user=data.get("user_name");
                    LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("fetchNotifications"));
                    if (Tools.isAppIsInBackground() || Tools.isDeviceSleep(getApplicationContext())) {
                        Tools.showNotification(getApplicationContext(),
                                "Congratulations, you just got INR 20 credits. " + user + " used your promo code to buy the annual subscription.", 5);
                    }
                    break;
                case "6":
                    // The upload badge is set before the state check, so it is stored even when
                    // only the foreground broadcast is sent.
                    sharedPreference.setUploadBadge(true);
                    if (Tools.isAppIsInBackground() || Tools.isDeviceSleep(getApplicationContext())){
                        Tools.showNotification(this,
                                "Your upload has been approved. You can check it in My Uploads section.", 6);
                    }
                    else {
                        androidx.localbroadcastmanager.content.LocalBroadcastManager
                                .getInstance(this).sendBroadcast(new Intent("uploadApproved"));
                    }
                    break;
                case "8":
                    String name=data.get("name");
                    // Builds a chat row from the payload with count 1 and type Invite. The uid, dp
                    // and timestamp strings are null when their keys are absent.
                    Chat chat=new Chat();
                    chat.setUid(data.get("uid"));
                    chat.setName(name);
                    chat.setDp(data.get("dp"));
                    chat.setCount(1);
                    chat.setTimestamp(data.get("timestamp"));
                    chat.setType("Invite");

                    // Update first, then insert. Zero affected rows means no matching chat was
                    // found, so a new row is inserted. A non-zero count skips the insert.
                    int affectedRows = db.updateChat(chat);
                    if (affectedRows == 0)
                        db.insertChat(chat);

                    // fetchMessage is asynchronous, so the refreshChats and newChatInvite
                    // broadcasts below fire before the message is stored locally.
                    fetchMessage(data.get("mid"));
                    LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("refreshChats"));
                    LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("newChatInvite"));
                    if (Tools.isAppIsInBackground() || Tools.isDeviceSleep(getApplicationContext())) {
                        Tools.showNotification(getApplicationContext(), name + " sent you a message request", 8);
                    }
                    break;
                case "9":
                    // The ordering is the same as in type 8: the refreshChats broadcast goes out
                    // before the fetched message is inserted.
                    fetchMessage(data.get("mid"));
                    LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("refreshChats"));
                    if (Tools.isAppIsInBackground() || Tools.isDeviceSleep(getApplicationContext())) {
                        Tools.showNotification(getApplicationContext(), "You have a new message", 8);
                    }
                    break;
                case "10":
                    // Applies the pushed status to the stored message, keyed by mid, the local
                    // profile's SQL id and from_user. The same mid, sender and status are then
                    // forwarded to listeners as messageStatus extras.
                    db.updateMessageStatus(data.get("mid"), db.getProfile().getSqlId(), data.get("from_user"), data.get("status"));
                    Intent intent = new Intent("messageStatus");
                    intent.putExtra("mid", data.get("mid"));
                    intent.putExtra("fromUser", data.get("from_user"));
                    intent.putExtra("status", data.get("status"));
                    androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                    break;
                case "11":
                    // The chat is looked up by the pushed user with type Chat. When status is
                    // absent, the stored status is written back and broadcast unchanged.
                    Chat myChat = db.getChat(data.get("user"), "Chat");
                    String status = data.get("status");
                    // The status is parsed only when present. A non-numeric value throws
                    // NumberFormatException. The broadcast below passes the parsed int.
                    if (status != null)
                        myChat.setStatus(Integer.parseInt(status));
                    db.updateChat(myChat);

                    Intent i = new Intent("userStatus");
                    i.putExtra("uid", data.get("user"));
                    i.putExtra("status", myChat.getStatus());
                    androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(i);
                    break;
                case "12":
                    // Type 12 changes no local data. It only asks open screens to reload chats and
                    // messages.
                    LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("fetchChats"));
                    LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("fetchMessages"));
                    break;
                case "17":
                    String skillUser=data.get("user_name");
                    // Unlike the project cases, this sends both skillEndorsed and
                    // fetchNotifications before the state check.
                    LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("skillEndorsed"));
                    LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("fetchNotifications"));
                    if (Tools.isAppIsInBackground() || Tools.isDeviceSleep(getApplicationContext())) {
                        Tools.showNotification(getApplicationContext(),
                                skillUser + " endorsed your skill", 17);
                    }
                    break;
                case "18":
                case "19":
                case "21":
                    // Types 18, 19 and 21 share one path and the same third argument, 17. Only 18
                    // also sends projectLiked, and the notification text is chosen by type.
                    String projectUser=data.get("user_name");
                    if (type.equals("18"))
                        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("projectLiked"));
                    LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("fetchNotifications"));
                    if (Tools.isAppIsInBackground() || Tools.isDeviceSleep(getApplicationContext())) {
                        if (type.equals("18"))
                            Tools.showNotification(getApplicationContext(), projectUser + " liked your project",17);
                        else if (type.equals("19"))
                            Tools.showNotification(getApplicationContext(), projectUser + " added a review on your project",17);
                        else
                            Tools.showNotification(getApplicationContext(), projectUser + " replied to your review",17);
                    }
                    break;
                case "20":
                    String reviewUser=data.get("user_name");
                    LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("fetchNotifications"));
                    if (Tools.isAppIsInBackground() || Tools.isDeviceSleep(getApplicationContext())) {
                        Tools.showNotification(getApplicationContext(), reviewUser + " liked your review",17);
                    }
                    break;
                case "22":
                    String postUser=data.get("user_name");
                    LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("fetchNotifications"));
                    if (Tools.isAppIsInBackground() || Tools.isDeviceSleep(getApplicationContext())) {
                        Tools.showNotification(getApplicationContext(), postUser + " added a project",17);
                    }
                    break;
                case "23":
                    String contributorUser=data.get("user_name");
                    LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("fetchNotifications"));
                    if (Tools.isAppIsInBackground() || Tools.isDeviceSleep(getApplicationContext())) {
                        Tools.showNotification(getApplicationContext(), contributorUser + " added you as a contributor to their project",17);
                    }
                    break;
                case "24": // Reset Connections
                    // No local write and no notification. Receivers of connectionReset do all the
                    // work.
                    LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("connectionReset"));
                    break;
                case "25":
                    String sender = data.get("user_name");
                    LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("fetchNotifications"));
                    if (Tools.isAppIsInBackground() || Tools.isDeviceSleep(getApplicationContext())) {
                        // This break leaves the outer switch, so a missing user_name skips only
                        // the notification. The fetchNotifications broadcast has already been
                        // sent.
                        if (sender == null)
                            break;
                        // user_name packs a code and a value. A name starting with SC is matched
                        // whole, so only exactly SCO or SCJ match. Any other name is matched on
                        // its first two characters, and substring(2) gives the value. For example,
                        // BWGold yields BW and "Congratulations on securing Gold title". A
                        // one-character name such as B yields B and matches nothing.
                        switch (sender.startsWith("SC") ? sender : sender.substring(0, Math.min(2, sender.length()))) {
                            case "BW":
                                Tools.showNotification(getApplicationContext(),
                                    "Congratulations on securing " + sender.substring(2) + " title",0);
                                break;
                            case "JA":
                                Tools.showNotification(getApplicationContext(),
                                    sender.substring(2) + " accepted your invitation as jury",0);
                                break;
                            case "JS":
                                Tools.showNotification(getApplicationContext(),
                                    sender.substring(2) + " has submitted the scores",0);
                                break;
                            case "JI":
                                Tools.showNotification(getApplicationContext(),
                                    "You have been invited as jury",0);
                                break;
                            case "RD":
                                Tools.showNotification(getApplicationContext(),
                                    "Results has been declared",0);
                                break;
                            case "RE":
                                Tools.showNotification(getApplicationContext(),
                                    "Registration has been closed",0);
                                break;
                            case "SS":
                                Tools.showNotification(getApplicationContext(),
                                    "Submission of projects has been started",0);
                                break;
                            case "SCO":
                                Tools.showNotification(getApplicationContext(),
                                    "Submission of projects has ended",0);
                                break;
                            case "SCJ":
                                Tools.showNotification(getApplicationContext(),
                                    "Submission closed. Please provide your scoring",0);
                                break;
                            case "HP":
                                Tools.showNotification(getApplicationContext(),
                                    "Your hackathon is now live",0);
                                break;
                        }
                    }
                    break;
                case "28":
                    // Types 26 to 30 are written out of numeric order. Each sends
                    // fetchNotifications and, in background or sleep, shows a text built from
                    // user_name. Type 29 is the exception and shows a fixed text.
                    String newOffer = data.get("user_name");
                    LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("fetchNotifications"));
                    if (Tools.isAppIsInBackground() || Tools.isDeviceSleep(getApplicationContext()))
                        Tools.showNotification(getApplicationContext(), newOffer + " sent you an offer letter", 0);
                    break;
                case "30":
                    String newInternship = data.get("user_name");
                    LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("fetchNotifications"));
                    if (Tools.isAppIsInBackground() || Tools.isDeviceSleep(getApplicationContext()))
                        Tools.showNotification(getApplicationContext(), "New Internship Opportunity from " + newInternship, 0);
                    break;
                case "27":
                    String newCertificate = data.get("user_name");
                    LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("fetchNotifications"));
                    if (Tools.isAppIsInBackground() || Tools.isDeviceSleep(getApplicationContext()))
                        Tools.showNotification(getApplicationContext(), "Congratulations! You received the Internship certificate from " + newCertificate, 0);
                    break;
                case "26":
                    String newStatus = data.get("user_name");
                    LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("fetchNotifications"));
                    if (Tools.isAppIsInBackground() || Tools.isDeviceSleep(getApplicationContext()))
                        Tools.showNotification(getApplicationContext(), newStatus + " sent you a shortlisting offer letter", 0);
                    break;
                case "29":
                    LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("fetchNotifications"));
                    if (Tools.isAppIsInBackground() || Tools.isDeviceSleep(getApplicationContext()))
                        Tools.showNotification(getApplicationContext(), "Internship Selection Update", 0);
                    break;
            }
        }
    }

    /**
     * Requests network stats kind 17 for the local profile and replaces the rows stored under
     * category 0 with the returned connections array.
     */
    public void fetchConnections(String user) {
        Call<JsonObject> call = Tools.getApi(this).getNetworkStats(db.getProfile().getSqlId(), 17);
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                JsonObject result = response.body();
                if (result != null) {
                    // Old rows are cleared only after a body arrives, so an empty response keeps
                    // the previous list. A body without a connections key makes get return null,
                    // and the chained getAsJsonArray call throws.
                    db.deleteAllNSStats(0);
                    JsonArray connections = result.get("connections").getAsJsonArray();
                    for (int i = 0; i < connections.size(); i++) {
                        JsonObject object = connections.get(i).getAsJsonObject();
                        db.insertNSUser(object.get("user").getAsString(), object.get("timestamp").getAsString(), 0);
                    }
                }

                // The badge, notification and broadcasts below run even when the body was null.
                // fetchInvites, by contrast, returns early in that case.
                sharedPreference.setConnectionBadge(true);

                if (Tools.isAppIsInBackground() || Tools.isDeviceSleep(getApplicationContext()))
                    Tools.showNotification(getApplicationContext(), getString(R.string.connection_accepted, user), 2);
                else
                    androidx.localbroadcastmanager.content.LocalBroadcastManager
                            .getInstance(FCMMessagingService.this.getApplicationContext()).sendBroadcast(new Intent("connectionAccept"));

                androidx.localbroadcastmanager.content.LocalBroadcastManager
                        .getInstance(getApplicationContext()).sendBroadcast(new Intent("fetchNotifications"));
            }

            // Network failures are dropped with no retry, badge or notification, and local tables
            // stay as they were.
            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {}
        });
    }

    /**
     * Follows the fetchConnections pattern with stats kind 17 replaced by 18 and category 0
     * replaced by 1, storing the invites array.
     */
    public void fetchInvites(String user) {
        Call<JsonObject> call = Tools.getApi(this).getNetworkStats(db.getProfile().getSqlId(), 18);
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                JsonObject result = response.body();
                // Returning on a null body skips both badges and every broadcast, so nothing
                // signals the push.
                if (result == null)
                    return;

                db.deleteAllNSStats(1);
                JsonArray invites = result.get("invites").getAsJsonArray();
                for (int i = 0; i < invites.size(); i++) {
                    JsonObject object = invites.get(i).getAsJsonObject();
                    db.insertNSUser(object.get("user").getAsString(), object.get("timestamp").getAsString(), 1);
                }

                // An invite sets the connection badge as well as the invite badge.
                sharedPreference.setConnectionBadge(true);
                sharedPreference.setInviteBadge(true);

                if (Tools.isAppIsInBackground() || Tools.isDeviceSleep(getApplicationContext()))
                    Tools.showNotification(getApplicationContext(), getString(R.string.new_invite, user), 1);
                else
                    androidx.localbroadcastmanager.content.LocalBroadcastManager
                            .getInstance(FCMMessagingService.this.getApplicationContext()).sendBroadcast(new Intent("newInvite"));

                androidx.localbroadcastmanager.content.LocalBroadcastManager
                        .getInstance(getApplicationContext()).sendBroadcast(new Intent("fetchNotifications"));
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {}
        });
    }

    public void fetchViews(String user) {
        // Uses kind 19 and stores the views array under category 2, following the same
        // clear-then-insert pattern as the other fetch methods.
        Call<JsonObject> call = Tools.getApi(this).getNetworkStats(db.getProfile().getSqlId(), 19);
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                JsonObject result = response.body();
                if (result != null) {
                    db.deleteAllNSStats(2);
                    JsonArray views = result.get("views").getAsJsonArray();
                    for (int i = 0; i < views.size(); i++) {
                        JsonObject object = views.get(i).getAsJsonObject();
                        db.insertNSUser(object.get("user").getAsString(), object.get("timestamp").getAsString(), 2);
                    }
                }

                sharedPreference.setViewBadge(true);

                if (Tools.isAppIsInBackground() || Tools.isDeviceSleep(getApplicationContext())) {
                    // The notice badge is set only on the background path. In the foreground, the
                    // view badge and the newView broadcast are the only signals.
                    sharedPreference.setNoticeBadge(true);
                    Tools.showNotification(getApplicationContext(), getString(R.string.profile_viewed, user), 3);
                }
                else {
                    androidx.localbroadcastmanager.content.LocalBroadcastManager
                            .getInstance(FCMMessagingService.this.getApplicationContext()).sendBroadcast(new Intent("newView"));
                }

                androidx.localbroadcastmanager.content.LocalBroadcastManager
                        .getInstance(getApplicationContext()).sendBroadcast(new Intent("fetchNotifications"));
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {}
        });
    }

    /**
     * Downloads one message by mid, passing 1 as the second argument. The message is stored in two
     * places and then reported back with status D.
     */
    public void fetchMessage(final String mid) {
        Call<JsonObject> call = Tools.getApi(this).getMessage(mid, 1);
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                JsonObject result = response.body();
                if (result == null)
                    return;

                // Every field is read with get(...).getAsString(). A missing key returns null and
                // throws before any insert happens. A JSON null value makes getAsString throw.
                JsonObject object = result.get("message").getAsJsonObject();

                Message item = new Message();
                item.setMid(object.get("mid").getAsString());
                item.setFromUser(object.get("from_user").getAsString());
                item.setToUser(object.get("to_user").getAsString());
                item.setData(object.get("data").getAsString());
                item.setLink(object.get("link").getAsString());
                item.setTimestamp(object.get("timestamp").getAsString());
                // The stored status starts empty. A later type 10 push for the same mid can write
                // a value through updateMessageStatus.
                item.setStatus("");

                // The message is written twice: once as the full Message row, and once through
                // insertVMessage with mid, sender, recipient, data and timestamp but without link
                // or status.
                db.insertMessage(item);
                db.insertVMessage(item.getMid(), item.getFromUser(), item.getToUser(),
                        item.getData(), item.getTimestamp());
                // Status D is sent only after both inserts return. It uses the mid passed in, not
                // the one read from the response.
                Tools.sendMessageStatus(getApplicationContext(), mid, item.getFromUser(), "D");
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {}
        });
    }

    @Override
    public void onNewToken(String token) {
        // A refreshed token is forwarded to the server only when a profile row exists. Otherwise
        // this method does not send it.
        db = new DatabaseHelper(getApplicationContext());
        if (db.getRowCount("profile") != 0)
            Tools.sendFcmTokenToServer(getApplicationContext(), token);
    }
}
