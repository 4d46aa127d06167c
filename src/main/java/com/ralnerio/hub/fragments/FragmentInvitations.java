/*
 * Shows the user's pending invitations in a list that loads users from the server one page at a
 * time as the list is scrolled to its bottom. init reads the local invite total, then sets up the
 * sort spinner and the list; choosing a sort clears the list and loads the first page.
 * fetchInvitations appends each page and shares currentSize, isLoading and currentCall as paging
 * state, so a scroll or a new sort continues from where the last response stopped. The hosting
 * activity's listener is kept in a static field while the fragment is attached, and removeUser
 * drops one entry after a local delete.
 */
package com.ralnerio.hub.fragments;

import android.content.Context;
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
import android.widget.Toast;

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

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FragmentInvitations extends Fragment {

    /**
     * Callbacks for the hosting activity; onAttach stores the activity only when it implements
     * this interface.
     */
    public interface OnFragmentInvitationsListener {
        void addUserToConnections(User user);
        void removeUserFromSuggestions(User user);
        void removeUserFromInvitations(User user);
        void removeUserFromConnections(User user);
    }

    private DatabaseHelper db;
    /**
     * Static, so every instance of this fragment shares it; onDetach sets it back to null.
     */
    public static OnFragmentInvitationsListener callback;
    private View view;
    private AdapterNetwork adapterInvitations;
    private ArrayList<User> invitationsList;
    private TextView tvCount, tvEmpty;
    private ProgressBar pbLoading;
    /**
     * inviteCount is the local total read in init and is the upper bound for paging; sortingType
     * holds the sort code 3, 4 or 5 chosen by the spinner.
     */
    private int inviteCount, sortingType = 0;
    /**
     * Number of users appended so far for the current sort; it is the offset sent with the next
     * request and is reset to 0 on each sort change.
     */
    public int currentSize = 0;
    /**
     * Blocks scroll-triggered fetches while a request is in flight. It is cleared when a response
     * arrives or the call fails.
     */
    private boolean isLoading;
    /**
     * The latest request; responses from any other call are ignored, so a page from an earlier
     * sort cannot land in the list after the sort changes.
     */
    private Call<JsonObject> currentCall;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_recycler_view, container, false);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInvitationsListener) {
            callback = (OnFragmentInvitationsListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callback = null;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Kept so init can look up the child views.
        this.view = view;
        init();
    }

    public void init() {
        db = new DatabaseHelper(getContext());
        // Read once here; later fetches stop when currentSize reaches this value, so paging
        // depends on this local count matching what the server returns.
        inviteCount = db.getRowCount("invites");

        tvCount = view.findViewById(R.id.tvCount);
        Spinner spSortBy = view.findViewById(R.id.spSortBy);
        RecyclerView rv = view.findViewById(R.id.recyclerView);
        pbLoading = view.findViewById(R.id.pbLoading);
        tvEmpty = view.findViewById(R.id.tvComingSoon);

        String msg = getString(R.string.invitations_count, inviteCount);
        SpannableString ss = new SpannableString(msg);
        ForegroundColorSpan fcs1 = new ForegroundColorSpan(Color.rgb(17, 17, 17));
        // Colors only the last 11 characters of the formatted count message.
        ss.setSpan(fcs1, msg.length()-11, msg.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvCount.setText(ss);

        final String[] sorting = new String[]{"Recent", "Mutual Connection", "Name"};
        spSortBy.setAdapter(new AdapterSpinner(getContext(), sorting, null));
        invitationsList = new ArrayList<>();
        adapterInvitations = new AdapterNetwork(getContext(), invitationsList, 1);
        rv.setLayoutManager(new LinearLayoutManager(getContext()));
        rv.setHasFixedSize(true);
        rv.setItemAnimator(new DefaultItemAnimator());
        rv.setAdapter(adapterInvitations);
        // Fetches when scrolling settles and the list cannot move further down, using currentSize
        // as the offset; isLoading stops repeated scroll events from requesting the same page
        // twice.
        rv.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (!recyclerView.canScrollVertically(1) && !isLoading) {
                    fetchInvitations(currentSize, sortingType);
                }
            }
        });
        // Each selection clears the list and restarts paging from offset 0 with the new sort code;
        // the spinner's first selection also triggers the initial load.
        spSortBy.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                String selected = sorting[position];
                invitationsList.clear();
                adapterInvitations.notifyDataSetChanged();
                switch (selected) {
                    case "Recent":
                        sortingType = 3;
                        break;
                    case "Mutual Connection":
                        sortingType = 4;
                        break;
                    case "Name":
                        sortingType = 5;
                        break;
                }
                currentSize = 0;
                fetchInvitations(currentSize, sortingType);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }

    private void fetchInvitations(int lastCount, int sortType) {
        // With no invites stored locally, no request is made and the empty message is shown
        // instead.
        if(inviteCount == 0) {
            tvEmpty.setVisibility(View.VISIBLE);
            tvEmpty.setText("No pending invitations");
            return;
        }
        if (getContext() != null && !Tools.isOnline(getContext())) {
            Toast.makeText(getContext(), "No internet connection", Toast.LENGTH_SHORT).show();
            return;
        }
        // Stops once every counted invite is loaded: with inviteCount 50 and pages of 21, 21 and
        // 8, currentSize reaches 50 and later scrolls do nothing.
        if(currentSize >= inviteCount) return;
        isLoading = true;
        // The progress bar appears only for the first page; later pages rely on the placeholder
        // row at the end of the list.
        if(currentSize == 0) pbLoading.setVisibility(View.VISIBLE);
        currentCall = Tools.getApi(getContext()).getUsers(21, lastCount, sortType, null, 0);
        currentCall.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // Stale responses return without clearing isLoading, because the newer call clears
                // it when it completes.
                if(call != currentCall) return;
                JsonObject result = response.body();
                if(result != null) {
                    // Drops the placeholder added by the previous page before appending. This
                    // needs at least one entry: with 21 users plus the placeholder (size 22),
                    // index 21 is removed.
                    if(invitationsList.size() > 0)
                        invitationsList.remove(invitationsList.size()-1);
                    JsonArray array = result.get("users").getAsJsonArray();
                    for(int i=0; i<array.size(); i++) {
                        JsonObject obj = array.get(i).getAsJsonObject();
                        User user = new User();
                        user.setSqlId(obj.get("uid").getAsString());
                        user.setFirstName(obj.get("first_name").getAsString());
                        user.setLastName(obj.get("last_name").getAsString());
                        user.setEmail(obj.get("email").getAsString());
                        user.setDp(obj.get("dp").getAsString());
                        user.setType(obj.get("type").getAsInt());
                        user.setCollege(obj.get("college").getAsInt());
                        user.setCollegeName(obj.get("college_name").getAsString());
                        user.setHeadline(obj.get("headline").getAsString());
                        user.setFcmToken(obj.get("fcm_token").getAsString());
                        // mutual_count may be missing from the response, in which case the user's
                        // mutual connections are not set.
                        if(obj.get("mutual_count") != null)
                            user.setMutualConnections(obj.get("mutual_count").getAsInt());
                        invitationsList.add(user);
                        // Counts only real users, not the placeholder, so the next offset matches
                        // the server's position.
                        currentSize++;
                    }
                    // While more invites remain, appends a placeholder row, a User whose only set
                    // field is privacies "1"; the next page removes it before appending.
                    if(inviteCount > currentSize) {
                        User user = new User();
                        user.setPrivacies("1");
                        invitationsList.add(user);
                    }
                    pbLoading.setVisibility(View.GONE);
                    adapterInvitations.notifyDataSetChanged();
                    isLoading = false;
                } else {
                    pbLoading.setVisibility(View.GONE);
                    isLoading = false;
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if(call != currentCall) return;
                pbLoading.setVisibility(View.GONE);
                isLoading = false;
            }
        });
    }

    /**
     * Deletes the user locally, refreshes the count text from the database and removes the row
     * from the list; the position is read before the removal so the adapter animates the right
     * row.
     */
    public void removeUser(User user) {
        db.deleteUserFromNS(user.getSqlId(), 1);
        tvCount.setText(getString(R.string.invitations_count, db.getRowCount("invites")));
        int pos = invitationsList.indexOf(user);
        invitationsList.remove(user);
        adapterInvitations.notifyItemRemoved(pos);
    }
}
