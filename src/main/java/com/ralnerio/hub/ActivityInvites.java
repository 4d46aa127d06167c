/*
 * Lists the message requests that have already been answered, meaning "Invite" rows with a
 * non-zero status, and lets each be accepted or ignored again through ActivityChats.answerInvite.
 * After a successful server call, that method runs the shared refresh Runnable, which rebuilds the
 * list from the database.
 */
package com.ralnerio.hub;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralnerio.hub.utils.Tools;
import com.ralnerio.hub.adapters.AdapterChats;
import com.ralnerio.hub.data.DatabaseHelper;
import com.ralnerio.hub.models.Chat;

import java.util.ArrayList;

public class ActivityInvites extends AppCompatActivity {

    private DatabaseHelper db;
    private ArrayList<Chat> chatList;
    private AdapterChats adapterChats;
    private TextView tvEmpty;
    /**
     * One Runnable is reused as the onDone callback for both actions.
     */
    private final Runnable refresh = new Runnable() {
        @Override
        public void run() {
            refreshList();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        db = new DatabaseHelper(this);
        // The screen title comes from the "type" extra.
        Tools.initListScreen(this, getIntent().getStringExtra("type"));
        tvEmpty = findViewById(R.id.tvComingSoon);
        tvEmpty.setText("No ignored message requests");
        chatList = new ArrayList<>();
        adapterChats = new AdapterChats(this, chatList, new ArrayList<Chat>());
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapterChats);
        refreshList();
    }

    private void refreshList() {
        chatList.clear();
        for (Chat chat : db.getAllChats("Invite"))
            if (chat.getStatus() != 0)
                chatList.add(chat);
        adapterChats.notifyDataSetChanged();
        tvEmpty.setVisibility(chatList.isEmpty() ? View.VISIBLE : View.GONE);
    }

    public void acceptChatInvite(int position) {
        ActivityChats.answerInvite(this, chatList.get(position), true, refresh);
    }

    public void ignoreChatInvite(int position) {
        // Ignoring again sets status 1, so the row stays in this list.
        ActivityChats.answerInvite(this, chatList.get(position), false, refresh);
    }
}
