/*
 * Shows the signed-in user's connections as a paged list loaded from the server. init takes the
 * total from the local "connections" table, builds the views, and wires a sort spinner and a
 * bottom-of-list scroll listener that both call fetchConnections. Each page appends up to 21 users
 * starting at currentSize. While more remain, it adds a placeholder User as the last row, which
 * the next successful page removes first. isLoading stops the scroll listener from starting a
 * second request while one is pending, and currentCall lets callbacks ignore responses from an
 * older request, for example after the sort changes. addUserFromInvitations and removeUser let
 * other code edit the list and refresh the count text.
 */
package com.ralnerio.hub.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralnerio.hub.R;
import com.ralnerio.hub.adapters.AdapterNetwork;
import com.ralnerio.hub.adapters.AdapterSpinner;
import com.ralnerio.hub.data.DatabaseHelper;
import com.ralnerio.hub.models.User;
import com.ralnerio.hub.utils.Tools;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FragmentConnections extends Fragment {

    /**
     * Sort code sent to getUsers: 0 for "Recently Added", 1 for "First Name", 2 for "Last Name",
     * set by the spinner callback.
     */
    private int sortingType = 0;
    /**
     * Count of real users loaded so far, excluding the placeholder row; it is the start index of
     * the next page.
     */
    public int currentSize = 0;
    /**
     * Total read once from the local database in init; paging stops when currentSize reaches it,
     * and addUserFromInvitations and removeUser do not change it.
     */
    private int connectionCount;
    private TextView tvCount, tvEmpty;
    private ArrayList<User> connectionsList;
    private AdapterNetwork adapterConnections;
    private ProgressBar pbLoading;
    private DatabaseHelper db;
    private View view;
    private boolean isLoading;
    /**
     * Latest request; callbacks compare their call against it so only the newest response updates
     * the list.
     */
    private Call<JsonObject> currentCall;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NotNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_recycler_view, container, false);
    }

    @Override
    public void onViewCreated(@NotNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Kept so init can look up the widgets after the view exists.
        this.view = view;
        init();
    }

    public void init() {
        db = new DatabaseHelper(getContext());
        connectionCount = db.getRowCount("connections");

        tvCount = view.findViewById(R.id.tvCount);
        final Spinner spSortBy = view.findViewById(R.id.spSortBy);
        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
        pbLoading = view.findViewById(R.id.pbLoading);
        tvEmpty = view.findViewById(R.id.tvComingSoon);

        String tviewText = getString(R.string.connection_count, db.getRowCount("connections"));
        SpannableString ss = new SpannableString(tviewText);
        ForegroundColorSpan fcs = new ForegroundColorSpan(Color.rgb(17, 17, 17));
        // Colours the last 11 characters of the formatted count dark gray (RGB 17, 17, 17) and
        // leaves the rest in the default colour.
        ss.setSpan(fcs, tviewText.length() - 11, tviewText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvCount.setText(ss);

        // The switch in onItemSelected matches these exact labels, so a renamed label needs its
        // case renamed too.
        final String[] sorting = {"Recently Added", "First Name", "Last Name"};
        spSortBy.setAdapter(new AdapterSpinner(getContext(), sorting, null));

        connectionsList = new ArrayList<>();
        adapterConnections = new AdapterNetwork(getContext(), connectionsList, 0);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapterConnections);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // canScrollVertically(1) is false once the list cannot move further down, so the
                // next page loads at the bottom; the spinner's first selection triggers the
                // initial load.
                if (!recyclerView.canScrollVertically(1) && !isLoading)
                    fetchConnections(currentSize, sortingType);
            }
        });

        spSortBy.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                String sortBy = sorting[position];
                // The old rows are cleared before the new sort order is applied, so pages in
                // different orders never mix.
                connectionsList.clear();
                adapterConnections.notifyDataSetChanged();

                switch (sortBy) {
                    case "Recently Added":
                        sortingType = 0;
                        break;
                    case "First Name":
                        sortingType = 1;
                        break;
                    case "Last Name":
                        sortingType = 2;
                        break;
                }
                // Resetting to 0 restarts paging from the first user and brings back the
                // full-screen progress bar.
                currentSize = 0;
                fetchConnections(currentSize, sortingType);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    private void fetchConnections(int startIndex, int sortingType) {
        // With no connections stored locally, no request is made and only the empty message shows.
        if (connectionCount == 0) {
            tvEmpty.setVisibility(View.VISIBLE);
            tvEmpty.setText("No connections to show");
            return;
        }

        // Example: with 30 connections, the first page makes currentSize 21 and the second makes
        // it 30; any later scroll returns here.
        if (currentSize >= connectionCount)
            return;

        isLoading = true;
        // The progress bar shows only for the first page; later pages rely on the placeholder row
        // at the bottom.
        if (currentSize == 0)
            pbLoading.setVisibility(View.VISIBLE);

        currentCall = Tools.getApi(getContext()).getUsers(21, startIndex, sortingType, null, 0);
        currentCall.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(@NotNull Call<JsonObject> call, @NotNull Response<JsonObject> response) {
                // A response for a superseded call is dropped without touching isLoading, which
                // belongs to the newer call.
                if (call != currentCall)
                    return;
                JsonObject jo = response.body();
                if (jo != null) {
                    // Drops the placeholder row appended after the previous page, so the new users
                    // follow directly after the real ones. This runs only when the list holds at
                    // least one entry.
                    if (connectionsList.size() > 0)
                        connectionsList.remove(connectionsList.size()-1);

                    JsonArray ja = jo.get("users").getAsJsonArray();
                    for (int i = 0; i < ja.size(); i++) {
                        JsonObject userObject = ja.get(i).getAsJsonObject();

                        User u = new User();
                        u.setSqlId(userObject.get("uid").getAsString());
                        u.setFirstName(userObject.get("first_name").getAsString());
                        u.setLastName(userObject.get("last_name").getAsString());
                        u.setEmail(userObject.get("email").getAsString());
                        u.setDp(userObject.get("dp").getAsString());
                        u.setType(userObject.get("type").getAsInt());
                        u.setCollege(userObject.get("college").getAsInt());
                        u.setCollegeName(userObject.get("college_name").getAsString());
                        u.setHeadline(userObject.get("headline").getAsString());
                        u.setFcmToken(userObject.get("fcm_token").getAsString());

                        connectionsList.add(u);
                        currentSize++;
                    }

                    // While users remain on the server, a User with only privacies "1" is added as
                    // the last row; the next page removes it before appending.
                    if (connectionCount > currentSize) {
                        User lastUser = new User();
                        lastUser.setPrivacies("1");
                        connectionsList.add(lastUser);
                    }

                    pbLoading.setVisibility(View.GONE);
                    adapterConnections.notifyDataSetChanged();
                    isLoading = false;
                } else {
                    pbLoading.setVisibility(View.GONE);
                    isLoading = false;
                }
            }

            @Override
            public void onFailure(@NotNull Call<JsonObject> call, @NotNull Throwable t) {
                if (call != currentCall)
                    return;
                pbLoading.setVisibility(View.GONE);
                isLoading = false;
            }
        });
    }

    /**
     * The new user goes to the top, and the count text is read again from the database;
     * currentSize is not changed.
     */
    public void addUserFromInvitations(User user) {
        connectionsList.add(0, user);
        adapterConnections.notifyDataSetChanged();

        tvEmpty.setVisibility(View.GONE);
        tvCount.setText(getString(R.string.connection_count, db.getRowCount("connections")));
    }

    public void removeUser(User user) {
        tvCount.setText(getString(R.string.connection_count, db.getRowCount("connections")));

        // The position is taken before removal so notifyItemRemoved animates the correct row;
        // indexOf depends on User's equals.
        int pos = connectionsList.indexOf(user);
        connectionsList.remove(user);
        adapterConnections.notifyItemRemoved(pos);

        if (connectionsList.isEmpty()) {
            tvEmpty.setVisibility(View.VISIBLE);
            tvEmpty.setText("No connections to show");
        }
    }
}
