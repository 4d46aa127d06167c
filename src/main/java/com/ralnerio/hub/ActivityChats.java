/*
 * Shows the user's conversations and pending message requests, rebuilt from the local database on
 * each resume and after every broadcast it receives. onCreate marks ActivityMain.isActivityChats,
 * clears the chat badge and broadcasts "fetchChats". The list gets "Message Requests" and "Chats"
 * header rows only when at least one request is pending. The receiver writes incoming message and
 * presence changes into the stored Chat rows before redrawing. answerInvite is static so
 * ActivityInvites can reuse it; it calls the server and then rewrites the local row.
 */
package com.ralnerio.hub;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralnerio.hub.adapters.AdapterChats;
import com.ralnerio.hub.data.DatabaseHelper;
import com.ralnerio.hub.data.SharedPreference;
import com.ralnerio.hub.models.Chat;
import com.ralnerio.hub.models.Message;
import com.ralnerio.hub.utils.Tools;

import java.util.ArrayList;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ActivityChats extends AppCompatActivity {

    private DatabaseHelper db;
    private ArrayList<Chat> chatList;
    private AdapterChats adapterChats;
    private TextView tvEmpty;
    private BroadcastReceiver broadcastReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        db = new DatabaseHelper(this);
        // This flag is set before any receiver exists and is cleared in onDestroy, so it is true
        // for this screen's whole lifetime.
        ActivityMain.isActivityChats = true;
        new SharedPreference(this).setChatBadge(false);
        init();
        initBroadcastReceiver();
        // The receiver is registered only in onResume, so this screen is not yet listening when
        // the request goes out; onResume's refreshList then shows whatever is already stored.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("fetchChats"));
    }

    private void init() {
        Tools.initListScreen(this, "Messages");
        tvEmpty = findViewById(R.id.tvComingSoon);
        tvEmpty.setText("No messages yet");
        chatList = new ArrayList<>();
        adapterChats = new AdapterChats(this, chatList, new ArrayList<Chat>());
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapterChats);
    }

    private void initBroadcastReceiver() {
        // One receiver is registered for five actions. Only "newMessage" and "userStatus" change
        // the database; "refreshChats", "block" and "newChatInvite" just fall through to
        // refreshList.
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction() == null)
                    return;
                if (intent.getAction().equals("newMessage")) {
                    // ActivityMain leaves the stored chat untouched while this screen is open.
                    String fromUser = intent.getStringExtra("fromUser");
                    Chat chat = db.getChat(fromUser, "Chat");
                    Message message = db.getMessage(intent.getStringExtra("mid"), fromUser, intent.getStringExtra("toUser"));
                    // If either the chat row or the message row is missing, nothing is written,
                    // but the list is still refreshed below.
                    if (chat != null && message != null) {
                        // The unread count grows only when the sender is not the chat open right
                        // now, for example 2 becomes 3. ActivityMain.activeChat must be non-null
                        // here.
                        if (!ActivityMain.activeChat.equals(fromUser))
                            chat.setCount(chat.getCount() + 1);
                        chat.setLastMessage(message.getData());
                        chat.setTimestamp(message.getTimestamp());
                        db.updateChat(chat);
                    }
                } else if (intent.getAction().equals("userStatus")) {
                    Chat chat = db.getChat(intent.getStringExtra("uid"), "Chat");
                    if (chat != null) {
                        // When the extra is absent, the status defaults to 0.
                        chat.setStatus(intent.getIntExtra("status", 0));
                        db.updateChat(chat);
                    }
                }
                refreshList();
            }
        };
    }

    private void refreshList() {
        // The rows are rebuilt in this order: pending requests (status 0), then every chat whose
        // uid is not flagged "D" or "A".
        chatList.clear();
        for (Chat chat : db.getAllChats("Invite"))
            if (chat.getStatus() == 0)
                chatList.add(chat);
        // invites is taken before any chats are appended, so it counts only the pending requests.
        int invites = chatList.size();
        ArrayList<String> hidden = db.getFlaggedChats("D");
        hidden.addAll(db.getFlaggedChats("A"));
        for (Chat chat : db.getAllChats("Chat"))
            if (!hidden.contains(chat.getUid()))
                chatList.add(chat);
        // Two requests and three chats give [Message Requests, r, r, Chats, c, c, c]. The "Chats"
        // header goes in at index invites before the top header shifts everything by one. Requests
        // with no chats get only the top header, and no requests means no headers at all.
        if (invites > 0) {
            if (chatList.size() > invites)
                chatList.add(invites, new Chat(null, null, null, 0, 0, "Chats", null, "Info", 0, 0, 0, 0));
            chatList.add(0, new Chat(null, null, null, 0, 0, "Message Requests", null, "Info", 0, 0, 0, 0));
        }
        adapterChats.notifyDataSetChanged();
        tvEmpty.setVisibility(chatList.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * position indexes chatList, header rows included.
     */
    public void openActivityChat(int position) {
        Chat chat = chatList.get(position);
        Intent intent = new Intent(this, ActivityChat.class);
        intent.putExtra("uid", chat.getUid());
        // The count is passed to ActivityChat before it is reset to 0, saved and redrawn for this
        // one row.
        intent.putExtra("unreadCount", chat.getCount());
        startActivity(intent);
        chat.setCount(0);
        db.updateChat(chat);
        adapterChats.notifyItemChanged(position);
    }

    public void acceptChatInvite(int position) {
        answerInvite(this, chatList.get(position), true, new Runnable() {
            @Override
            public void run() {
                refreshList();
            }
        });
    }

    public void ignoreChatInvite(int position) {
        answerInvite(this, chatList.get(position), false, new Runnable() {
            @Override
            public void run() {
                refreshList();
            }
        });
    }

    // Shared with ActivityInvites. An accepted request becomes a chat; an ignored one keeps its row with status 1.
    static void answerInvite(final Context context, final Chat chat, final boolean accept, final Runnable onDone) {
        // Offline, nothing is sent and onDone never runs.
        if (!Tools.isOnline(context)) {
            Toast.makeText(context, "No internet connection", Toast.LENGTH_SHORT).show();
            return;
        }
        // Accepting calls insertMessageRequest with code 4, and ignoring calls updateNetworkStats
        // with code 2.
        Call<ResponseBody> call = accept ? Tools.getApi(context).insertMessageRequest(null, chat.getUid(), null, 4)
                : Tools.getApi(context).updateNetworkStats(chat.getUid(), 2);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (!response.isSuccessful()) {
                    Toast.makeText(context, "Something went wrong", Toast.LENGTH_SHORT).show();
                    return;
                }
                DatabaseHelper db = new DatabaseHelper(context);
                if (accept) {
                    // The invite row is replaced by a new "Chat" row that keeps the uid, name,
                    // picture, unread count and timestamp, with an empty last message and status
                    // 0.
                    db.deleteChat(chat.getUid());
                    db.insertChat(new Chat(chat.getUid(), chat.getName(), chat.getDp(), 0, chat.getCount(), "",
                            chat.getTimestamp(), "Chat", 0, 0, 0, 0));
                    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("fetchChats"));
                    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("fetchMessages"));
                } else {
                    // An ignored request stays stored as an "Invite" with status 1, which drops it
                    // from this screen's pending filter and shows it in ActivityInvites.
                    chat.setStatus(1);
                    db.updateChat(chat);
                }
                // onDone runs only after a successful response. Failures and non-2xx responses
                // leave the local rows and the list unchanged.
                onDone.run();
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Toast.makeText(context, "Something went wrong", Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Unregistering first stops repeated resumes from registering the receiver twice.
        // LocalBroadcastManager ignores receivers it does not know.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, new IntentFilter("refreshChats"));
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, new IntentFilter("newMessage"));
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, new IntentFilter("userStatus"));
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, new IntentFilter("block"));
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, new IntentFilter("newChatInvite"));
        // The list is refreshed on every resume to pick up changes made elsewhere, such as a count
        // reset after returning from a chat.
        refreshList();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Registration lasts until here, not onPause, so updates keep arriving while another
        // screen is on top.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
        ActivityMain.isActivityChats = false;
    }
}
