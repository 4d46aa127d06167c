/*
 * Shows one conversation with a contact and keeps it in step with SQLite, a socket held on
 * ActivityMain, and an HTTP API. onCreate resolves the contact, and init builds the views and
 * starts GetMessagesFromSQLite, which fills messageList with date-heading rows, an optional unread
 * summary row and the stored messages, then scrolls. The send button picks one of three send
 * paths, depending on whether a local chat row exists and on the intent's isConnection flag. Each
 * path stores the message locally with status "Q" and then reports it to the server. A broadcast
 * receiver registered in onResume appends new messages, advances delivery status and switches the
 * block display. The adapter reads messageList directly, so every change to that list is followed
 * by notifyDataSetChanged.
 */
package com.ralnerio.hub;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.ralnerio.hub.adapters.AdapterMessages;
import com.ralnerio.hub.data.DatabaseHelper;
import com.ralnerio.hub.models.Chat;
import com.ralnerio.hub.models.Message;
import com.ralnerio.hub.utils.Tools;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.UUID;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The fields are set in onCreate before any click listener or receiver can run, because the
 * receiver is only registered in onResume.
 */
public class ActivityChat extends AppCompatActivity {

    private RecyclerView recyclerView;
    private AdapterMessages adapterMessages;
    private BroadcastReceiver broadcastReceiver;
    private DatabaseHelper db;
    /**
     * The contact this screen talks to; its uid is matched against the fromUser, toUser and uid
     * extras of every broadcast.
     */
    private Chat chat;
    /**
     * The local user's id from the stored profile; outgoing messages use it as fromUser, and it is
     * compared with toUser to recognise incoming rows.
     */
    private String mySqlId;
    private ProgressDialog progressDialog;
    private EditText etMessage;
    private TextView tvEmpty;
    private ImageView ivStatus;
    /**
     * Shared with the adapter. It holds real messages plus "Info" rows that have a null mid: date
     * headings, whose data is a timestamp, and the unread summary.
     */
    private ArrayList<Message> messageList;
    /**
     * unreadCount comes from the intent and is reset to 0 once the summary row is removed. A
     * scrollPosition of 0 means scroll to the bottom; any other value is a messageList index to
     * scroll to once, after which it is reset to 0.
     */
    private int unreadCount, scrollPosition;

    /**
     * With both counters at 0 the screen shows no unread summary and scrolls to the bottom, unless
     * onCreate reads a count from the intent.
     */
    public ActivityChat() {
        unreadCount = 0;
        scrollPosition = 0;
        messageList = new ArrayList<>();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        db = new DatabaseHelper(this);
        mySqlId = db.getProfile().getSqlId();
        // A stored chat row is preferred over the intent extra.
        chat = db.getChat(getIntent().getStringExtra("uid"), "Chat");
        // The serialized Chat extra is used only when SQLite has no row for this uid yet, which is
        // the case that sends the first message through createChat or sendMessageRequest.
        chat = chat == null ? (Chat) getIntent().getSerializableExtra("chat") : chat;
        unreadCount = getIntent().getIntExtra("unreadCount", 0);
        ActivityMain.isActivityChats = true;
        // activeChat holds this contact's uid while the screen is open, and onDestroy clears it to
        // "".
        ActivityMain.activeChat = chat == null ? "" : chat.getUid();
        // init must come after chat is set, because it reads the chat's picture, name and block
        // state straight away.
        init();
        initBroadcastReceiver();
    }

    private void init() {
        setContentView(R.layout.activity_chat);
        ImageView ivDp = findViewById(R.id.ivDp);
        ivStatus = findViewById(R.id.ivStatus);
        recyclerView = findViewById(R.id.recyclerView);
        etMessage = findViewById(R.id.etMessage);
        tvEmpty = findViewById(R.id.tvEmpty);

        // An empty picture string shows the default user icon on a white oval; otherwise Glide
        // loads the picture with a circle crop and shows the icon until it arrives.
        if (!chat.getDp().equals("")) {
            ivDp.setBackgroundResource(android.R.color.transparent);
            Glide.with(getApplicationContext()).load(chat.getDp())
                    .apply(new RequestOptions().override(ivDp.getWidth()).circleCrop().placeholder(R.drawable.ic_user)).into(ivDp);
        } else {
            ivDp.setBackgroundResource(R.drawable.bg_oval_white);
            ivDp.setImageResource(R.drawable.ic_user);
        }

        // With isApi false, only the views and chat's block flag change; toggleBlock still sends
        // the refreshChats broadcast at its end.
        toggleBlock(chat.getIsBlocked(), false);                             // show block status

        ((TextView) findViewById(R.id.tvTitle)).setText(chat.getName());

        // The adapter is given the same messageList instance, so every later add, remove or clear
        // on that list reaches the screen through notifyDataSetChanged.
        adapterMessages = new AdapterMessages(ActivityChat.this, messageList, new ArrayList<>(), getResources().getDisplayMetrics().widthPixels);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        // Stacking from the end keeps a short conversation against the input area instead of at
        // the top.
        layoutManager.setStackFromEnd(true);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapterMessages);
        // onPostExecute runs on the main thread after init returns, so progressDialog is already
        // assigned when its delayed runnable dismisses it.
        new GetMessagesFromSQLite().execute();                              // render messages

        progressDialog = new ProgressDialog(ActivityChat.this);
        progressDialog.setMessage("Please wait...");
        // The dialog cannot be cancelled, so the screen stays blocked until the loaded messages
        // are shown.
        progressDialog.setCancelable(false);
        progressDialog.show();

        findViewById(R.id.ivSend).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When either check fails, no send method runs, so the typed text stays in the
                // field for another try.
                if (!Tools.isOnline(ActivityChat.this)) {
                    Snackbar.make(findViewById(android.R.id.content), "No internet connection", Snackbar.LENGTH_SHORT).show();
                } else if (ActivityMain.socket == null) {
                    Snackbar.make(findViewById(android.R.id.content), "Unable to connect to server", Snackbar.LENGTH_SHORT).show();
                } else {
                    // No local chat row means this is the first message. A contact marked
                    // isConnection gets a chat created directly; any other contact gets a message
                    // request instead.
                    if (db.getChat(chat.getUid(), "Chat") == null) {
                        if (getIntent().getBooleanExtra("isConnection", false)) {
                            createChat();
                        } else {
                            sendMessageRequest();
                        }
                    } else {
                        sendMessage();
                    }
                }
            }
        });

        findViewById(R.id.ibOptions).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPopupMenu(findViewById(R.id.ibOptions));                // to render chat options list
            }
        });

        findViewById(R.id.ibBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    /**
     * The receiver is only built here. onResume registers it for four actions, and each action's
     * extras are matched against this contact's uid.
     */
    private void initBroadcastReceiver() {
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, Intent intent) {
                if (intent.getAction() != null) {
                    switch (intent.getAction()) {
                        case "userStatus":                              // get user online and offline status and update status indicator
                            String uid = intent.getStringExtra("uid");
                            int status = intent.getIntExtra("status", 0);

                            // A status of 0 hides the online dot and any other value shows it.
                            if (uid != null && uid.equals(chat.getUid())) {
                                // update the contact's online, offline status
                                chat.setStatus(status);
                                ivStatus.setVisibility(status == 0 ? View.GONE : View.VISIBLE);
                            }
                            break;

                        case "newMessage":                              // display incoming or outgoing messages from broadcast
                            String mid = intent.getStringExtra("mid");
                            String fromUser = intent.getStringExtra("fromUser");
                            String toUser = intent.getStringExtra("toUser");

                            // Either direction counts. This also catches the broadcast that
                            // sendMessage sends for its own outgoing message, which is how that
                            // message reaches the list.
                            if ((fromUser != null && fromUser.equals(chat.getUid())) ||
                                    (toUser != null && toUser.equals(chat.getUid()))) {
                                // The row was written to SQLite by whoever sent the broadcast, and
                                // it is read back here by mid and both user ids.
                                Message message = db.getMessage(mid, fromUser, toUser);     // get new message from sqlite
                                // Only incoming messages are marked seen: first by an immediate
                                // socket event, then by Tools.sendMessageStatus 2500 ms later.
                                if (fromUser != null && fromUser.equals(chat.getUid())) {

                                    if (ActivityMain.socket != null) {
                                        // send the message status to server
                                        ActivityMain.socket.emit("message status", mid, fromUser, "S");
                                    }

                                    // send seen status for the incoming message after a delay
                                    final String _mid = mid;
                                    final String _fromUser = fromUser;
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            Tools.sendMessageStatus(ActivityChat.this, _mid, _fromUser, "S");
                                        }
                                    }, 2500);
                                }

                                // Any new message in this conversation clears the unread summary.
                                removeUnreadMessage();                  // remove unread message summary and reset count to 0
                                addMessage(message);                    // add the message to display list
                            }
                            break;

                        case "messageStatus":                           // update the delivery status of outgoing messages
                            mid = intent.getStringExtra("mid");
                            fromUser = intent.getStringExtra("fromUser");
                            String status_m = intent.getStringExtra("status");

                            // The event's fromUser is the contact reporting on one of our outgoing
                            // messages, so its status goes through the forward-only rule in
                            // updateMessageStatus.
                            if (fromUser != null && fromUser.equals(chat.getUid())) {
                                updateMessageStatus(mid, status_m);     // update the status of the outgoing message
                            }
                            break;

                        case "block":                                   // update the block status of a user
                            uid = intent.getStringExtra("uid");
                            status = intent.getIntExtra("status", 0);

                            if (uid != null && uid.equals(chat.getUid())) {
                                // A block change from elsewhere only updates the views here;
                                // nothing is written to SQLite or sent to the server.
                                toggleBlock(status, false);
                            }
                            break;
                    }
                }
            }
        };
    }

    /**
     * Reports seen status for the whole conversation with this contact: the mid is null and the
     * uid is the contact's. The reply is ignored whether the call succeeds or fails.
     */
    private void sendMessageStatus() {
        Call<ResponseBody> call = Tools.getApi(getApplicationContext()).updateMessageStatus(null, chat.getUid(), "S", 3);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {

            }
        });
    }

    /**
     * First-message path for a contact without a chat row and without isConnection. The field is
     * cleared first, so blank input leaves nothing behind and sends nothing.
     */
    private void sendMessageRequest() {
        final String mid = UUID.randomUUID().toString();
        String text = etMessage.getText().toString().trim();
        etMessage.setText("");
        if (text.equals("")) {
            return;
        }

        text = Tools.encryptText(text);
        // The message starts at status "Q", the lowest step of the order that updateMessageStatus
        // enforces.
        final Message message = new Message(mid, mySqlId, chat.getUid(), text, "", Tools.getSqlDateTime(ActivityChat.this), "Q", "Message");
        db.insertMessage(message);
        db.insertVMessage(message.getMid(), message.getFromUser(), message.getToUser(), message.getData(), message.getTimestamp());

        // Added directly, with no newMessage broadcast, unlike sendMessage.
        addMessage(message);

        chat.setLastMessage(text);
        chat.setTimestamp(message.getTimestamp());
        // insertChat creates the row, so the next press of send finds it and takes the sendMessage
        // path.
        db.insertChat(chat);

        // If this call fails, the message stays at "Q", because only a successful reply advances
        // it.
        Call<ResponseBody> call = Tools.getApi(getApplicationContext()).insertMessageRequest(mid, chat.getUid(), text, 1);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    // Goes through the forward-only rule, so a reply that arrives after a
                    // delivered or seen status leaves that status.
                    updateMessageStatus(mid, "");
                    db.updateChat(chat);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {

            }
        });
    }

    /**
     * First-message path for a contact marked isConnection. It stores and shows the message the
     * same way as sendMessageRequest, then makes two server calls.
     */
    private void createChat() {
        final String mid = UUID.randomUUID().toString();
        String text = etMessage.getText().toString().trim();
        etMessage.setText("");
        if (text.equals("")) {
            return;
        }

        text = Tools.encryptText(text);
        final Message message = new Message(mid, mySqlId, chat.getUid(), text, "", Tools.getSqlDateTime(ActivityChat.this), "Q", "Message");
        db.insertMessage(message);
        db.insertVMessage(message.getMid(), message.getFromUser(), message.getToUser(), message.getData(), message.getTimestamp());

        addMessage(message);

        chat.setLastMessage(text);
        chat.setTimestamp(message.getTimestamp());
        db.insertChat(chat);

        // The reply to this call is ignored. Only the second call below moves the message past
        // "Q".
        Call<ResponseBody> call = Tools.getApi(getApplicationContext()).insertMessage(mid, chat.getUid(), text, chat.getStatus(), 5);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {

            }
        });

        // The first call is already enqueued, so reusing the variable leaves it running. The two
        // requests are not ordered relative to each other.
        call = Tools.getApi(getApplicationContext()).insertMessageRequest(null, chat.getUid(), null, 4);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    // Goes through the forward-only rule, so a reply that arrives after a
                    // delivered or seen status leaves that status.
                    updateMessageStatus(mid, "");
                    db.updateChat(chat);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {

            }
        });
    }

    /**
     * Normal send for a chat that already has a local row.
     */
    private void sendMessage() {
        if (db.isUserBlocked(chat.getUid())) {
            // The method returns before the field is cleared, so the text survives for a send
            // after unblocking.
            showUnblockDialog();                          // show dialog if user is blocked
            return;
        }

        String mid = UUID.randomUUID().toString();               // generate random message id for each new message sent
        String text = etMessage.getText().toString().trim();     // read from edittext
        etMessage.setText("");

        if (text.equals("")) {
            return;
        }

        removeUnreadMessage();                                   // remove unread message notice

        // if chat is deleted or archived clear the flags and refresh chat list
        if (db.getFlaggedChats("D").contains(chat.getUid()) || db.getFlaggedChats("A").contains(chat.getUid())) {
            db.updateChatFlag(chat.getUid(), "D", 0);
            db.updateChatFlag(chat.getUid(), "A", 0);
            LocalBroadcastManager.getInstance(ActivityChat.this).sendBroadcast(new Intent("refreshChats"));
        }

        text = Tools.encryptText(text);
        Message message = new Message(mid, mySqlId, chat.getUid(), text, "", Tools.getSqlDateTime(ActivityChat.this), "Q", "Message");

        db.insertMessage(message);
        db.insertVMessage(message.getMid(), message.getFromUser(), message.getToUser(), message.getData(), message.getTimestamp());
        chat.setLastMessage(text);
        chat.setTimestamp(message.getTimestamp());
        // updateChat is used here rather than insertChat, because this path is only reached when
        // the row exists.
        db.updateChat(chat);

        // The message is not added to messageList here. The receiver's newMessage case reads it
        // back from SQLite and appends it.
        Intent intent = new Intent("newMessage");
        intent.putExtra("mid", mid);                    // notify receivers of the new message
        intent.putExtra("fromUser", mySqlId);
        intent.putExtra("toUser", chat.getUid());
        LocalBroadcastManager.getInstance(ActivityChat.this).sendBroadcast(intent);

        if (ActivityMain.socket != null) {
            // The message goes both to the socket and to the HTTP API below; the HTTP reply is
            // ignored.
            ActivityMain.socket.emit("message", mid, chat.getUid(), text, "");         // send the message to server
        }

        Call<ResponseBody> call = Tools.getApi(getApplicationContext()).insertMessage(mid, chat.getUid(), text, chat.getStatus(), 5);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {

            }
        });
    }

    /**
     * Appends one message, with a date heading in front of it when no row in the list shares its
     * formatted date. The scroll is delayed 100 ms so the RecyclerView has laid out the new row
     * first.
     */
    private void addMessage(Message message) {
        // Rows without a timestamp never get a date heading.
        if (message.getTimestamp() != null) {
            if (dateAbsent(message.getTimestamp())) {
                messageList.add(new Message(null, null, null, message.getTimestamp(), null, null, null, "Info"));
            }
        }
        messageList.add(message);
        adapterMessages.notifyDataSetChanged();

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (scrollPosition == 0) {
                    recyclerView.scrollToPosition(adapterMessages.getItemCount() - 1);
                } else {
                    // A pending unread position is used only once. The next addition scrolls to
                    // the bottom again.
                    recyclerView.scrollToPosition(scrollPosition);          // scroll to unread message summary
                    scrollPosition = 0;
                }
            }
        }, 100);
        checkEmpty();                                   // toggle the empty view
    }

    /**
     * Applies a delivery status to the message with this mid. The mid "%%" applies it to every
     * message in the list.
     */
    private void updateMessageStatus(String mid, String status) {
        for (Message message : messageList) {
            // Rows without a mid (date and unread rows) are skipped. A mid of "%%" matches every
            // message; the loop stops only at an exact mid match.
            if (message.getMid() != null && (message.getMid().equals(mid) || mid.equals("%%"))) {
                // status only moves forward: Q -> "" -> D -> S
                if (status.equals("") && message.getStatus().equals("Q") ||
                        status.equals("D") && (message.getStatus().equals("Q") || message.getStatus().equals("")) ||
                        status.equals("S") && (message.getStatus().equals("Q") || message.getStatus().equals("") ||
                        message.getStatus().equals("D"))) {
                    message.setStatus(status);
                    adapterMessages.notifyDataSetChanged();
                    // The mid is passed on as received, so with "%%" the same call is made once
                    // for each row that changed.
                    db.updateMessageStatus(mid, mySqlId, chat.getUid(), status);      // update the message status in SQLite
                }
                // The walk stops at the first row whose mid equals the argument, so "%%" runs
                // through the whole list.
                if (message.getMid().equals(mid))
                    break;
            }
        }
    }

    /**
     * Does nothing unless there is an unread count. Because contains is used, both the "Message"
     * and "Messages" forms of the summary row match.
     */
    private void removeUnreadMessage() {
        if (unreadCount > 0) {
            for (int i = 0; i < messageList.size(); i++) {
                Message message = messageList.get(i);
                if (message.getData().contains("Unread Message")) {
                    messageList.remove(message);
                    adapterMessages.notifyDataSetChanged();
                    break;
                }
            }
            // The count is reset even when no summary row was found, so this method acts at most
            // once per count read from the intent.
            unreadCount = 0;
        }
    }

    /**
     * Two timestamps share a heading when Tools.getFormattedTimestampChat returns equal strings
     * for them. Each call scans the whole list.
     */
    private boolean dateAbsent(String date) {
        for (Message message : messageList) {
            if (Tools.getFormattedTimestampChat(date).equals(Tools.getFormattedTimestampChat(message.getTimestamp()))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Date and summary rows count as content, so any non-empty list hides the empty view.
     */
    private void checkEmpty() {
        if (messageList.isEmpty()) {
            tvEmpty.setVisibility(View.VISIBLE);
        } else {
            tvEmpty.setVisibility(View.GONE);
        }
    }

    /**
     * Reads the conversation off the main thread into loaded. Only onPostExecute, on the main
     * thread, touches messageList and the adapter.
     */
    private final class GetMessagesFromSQLite extends AsyncTask<Void, Void, String> {

        private ArrayList<Message> loaded;
        /**
         * Kept as an object reference because the date rows added in onPostExecute shift indices;
         * the object is found again by identity.
         */
        private Message firstUnread;

        @Override
        protected String doInBackground(Void... voids) {
            ArrayList<Message> messages = db.getAllMessages(mySqlId, chat.getUid());

            if (unreadCount > 0) {
                // mark the unread incoming messages as seen
                for (int i = 0; i < unreadCount; i++) {
                    // Walks back from the newest row over unreadCount rows, and emits seen only
                    // for rows addressed to the local user.
                    Message message = messages.get(messages.size() - i - 1);
                    if (message.getToUser() != null && message.getToUser().equals(mySqlId) && ActivityMain.socket != null) {
                        ActivityMain.socket.emit("message status", message.getMid(), chat.getUid(), "S");
                    }
                }
                sendMessageStatus();        // update the seen status on the server

                // add unread messages unread count before the first unread message
                Message message = new Message(null, null, null, unreadCount + " Unread Message" + (unreadCount == 1 ? "" : "s"), null, null, null, "Info");
                // Example: with 10 stored messages and 3 unread, the summary goes in at index 10 -
                // 3 = 7, just before the last three messages.
                messages.add(messages.size() - unreadCount, message);
                // This is measured in the messages list; in the example above it gives 11 - 3 = 8,
                // the first unread message. Its messageList index is taken below, with date rows.
                scrollPosition = messages.size() - unreadCount;
            }

            // scrollPosition is non-zero here only when the unread branch set it, so firstUnread
            // stays null when nothing is unread.
            firstUnread = scrollPosition > 0 ? messages.get(scrollPosition) : null;
            loaded = messages;
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            for (Message message : loaded) {
                if (message.getTimestamp() != null) {
                    if (dateAbsent(message.getTimestamp())) {
                        messageList.add(new Message(null, null, null, message.getTimestamp(), null, null, null, "Info"));
                    }
                }
                // Example: 10 messages on one date with 3 unread. The date row is at 0, seven
                // messages are at 1 to 7, the summary (with no timestamp) is at 8, so the first
                // unread message lands at 9.
                if (message == firstUnread)
                    scrollPosition = messageList.size();
                messageList.add(message);
            }
            adapterMessages.notifyDataSetChanged();
            checkEmpty();

            // The list is made visible and the dialog is dismissed only after the scroll is
            // requested.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (scrollPosition == 0) {
                        recyclerView.scrollToPosition(adapterMessages.getItemCount() - 1);
                    } else {
                        recyclerView.scrollToPosition(scrollPosition);          // scroll to unread message summary
                        scrollPosition = 0;
                    }
                    recyclerView.setVisibility(View.VISIBLE);
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
            }, 100);
        }
    }

    /**
     * The menu routes by item title text, so item 0 switches between Block and Unblock. Any other
     * item falls to clearChat.
     */
    private void showPopupMenu(ImageButton btn) {
        PopupMenu pm = new PopupMenu(this, btn);
        pm.getMenuInflater().inflate(R.menu.chat_options, pm.getMenu());

        // The title follows the blocked-user table in SQLite, not chat's isBlocked field.
        pm.getMenu().getItem(0).setTitle(db.isUserBlocked(chat.getUid()) ? "Unblock" : "Block");      // to show block / unblock
        pm.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getTitle().toString()) {

                    case "Block":                               // block the user
                        toggleBlock(1, true);
                        break;

                    case "Unblock":                             // unblock the user
                        toggleBlock(0, true);
                        break;

                    default:
                        clearChat();                            // delete all message for this user
                        break;
                }
                return true;
            }
        });

        pm.show();
    }

    /**
     * Reached only from sendMessage when SQLite lists the contact as blocked.
     */
    private void showUnblockDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle);
        alertDialogBuilder.setTitle("User Blocked");
        alertDialogBuilder.setMessage("Unblock user to send message.");
        alertDialogBuilder.setPositiveButton("Unblock",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        // With isApi true, this writes SQLite, the socket and the server, but it
                        // does not change the views or chat's isBlocked.
                        toggleBlock(0, true);
                    }
                });

        alertDialogBuilder.setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
        alertDialogBuilder.show();
    }

    // update the block status in local and server
    private void toggleBlock(int status, boolean isApi) {
        if (isApi) {
            if (status == 1) {
                db.insertBlockedUser(chat.getUid());
            } else {
                db.deleteBlockedUser(chat.getUid());
            }
            if (ActivityMain.socket != null) {
                ActivityMain.socket.emit("block", chat.getUid(), status);
            }
            // The server receives chat's stored isBlocked flag, which this branch never changes,
            // together with the new status.
            Call<ResponseBody> call = Tools.getApi(getApplicationContext()).updateBlockedChat(chat.getUid(), chat.getIsBlocked(), status, 5);
            call.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {

                }
            });
        } else {
            chat.setIsBlocked(status);
            if (status == 1) {
                // While blocked, the input area is hidden, the cannot-reply notice is shown, and
                // the online dot is hidden.
                findViewById(R.id.rlMessageArea).setVisibility(View.GONE);
                findViewById(R.id.tvRemoved).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.tvRemoved)).setText(getString(R.string.cannot_reply));
                ivStatus.setVisibility(View.GONE);
            } else {
                findViewById(R.id.rlMessageArea).setVisibility(View.VISIBLE);
                findViewById(R.id.tvRemoved).setVisibility(View.GONE);
                // On unblock the dot comes back only if the contact's last known status is 1.
                if (chat.getStatus() == 1) {
                    ivStatus.setVisibility(View.VISIBLE);
                }
            }
        }
        // Runs on both branches, so the chat list reloads even for a display-only change.
        LocalBroadcastManager.getInstance(ActivityChat.this).sendBroadcast(new Intent("refreshChats"));
    }

    /**
     * After confirmation, this deletes the SQLite messages between the two users and empties the
     * list. The chat row and the server are not touched.
     */
    private void clearChat() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle);
        alertDialogBuilder.setTitle("Clear chat");
        alertDialogBuilder.setMessage("Are you sure you want clear this chat?");
        alertDialogBuilder.setPositiveButton("Proceed",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        db.deleteAllMessage(mySqlId, chat.getUid());
                        messageList.clear();
                        adapterMessages.notifyDataSetChanged();
                        checkEmpty();
                    }
                });

        alertDialogBuilder.setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
        alertDialogBuilder.show();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Unregistering first keeps repeated resumes from registering the receiver again, so each
        // broadcast is handled once.
        LocalBroadcastManager.getInstance(ActivityChat.this).unregisterReceiver(broadcastReceiver);
        LocalBroadcastManager.getInstance(ActivityChat.this).registerReceiver(broadcastReceiver, new IntentFilter("userStatus"));
        LocalBroadcastManager.getInstance(ActivityChat.this).registerReceiver(broadcastReceiver, new IntentFilter("newMessage"));
        LocalBroadcastManager.getInstance(ActivityChat.this).registerReceiver(broadcastReceiver, new IntentFilter("messageStatus"));
        LocalBroadcastManager.getInstance(ActivityChat.this).registerReceiver(broadcastReceiver, new IntentFilter("block"));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing activeChat marks that no conversation is open; ActivityMain.isActivityChats is
        // left as it is.
        LocalBroadcastManager.getInstance(ActivityChat.this).unregisterReceiver(broadcastReceiver);
        ActivityMain.activeChat = "";
    }
}
