/*
 * Shows a three-column grid of suggested users, loaded once when the view is created.
 * onViewCreated stores the view and calls init, which binds the widgets, hides the sort, spinner
 * and count controls, and starts fetchSuggestions. From the reply, only users whose is_connection
 * and is_sent values are both 0 are kept. removeUserFromSuggestions lets other code take a user
 * out of the grid. Both the fetch and the removal show "No suggestions to show" once the list is
 * empty.
 */
package com.ralnerio.hub.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralnerio.hub.R;
import com.ralnerio.hub.adapters.AdapterUsers;
import com.ralnerio.hub.models.User;
import com.ralnerio.hub.utils.Tools;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FragmentSuggestions extends Fragment {
    private ArrayList<User> suggestionList;
    private ProgressBar pbLoading;
    private AdapterUsers adapterSuggestions;
    private TextView tvEmpty;
    /**
     * Root view saved in onViewCreated. init reads every widget from it, so init must not run
     * before onViewCreated has stored it.
     */
    private View view;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.activity_recycler_view, container, false);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.view = view;
        init();
    }

    public void init() {
        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
        pbLoading = view.findViewById(R.id.pbLoading);
        // The layout's tvComingSoon view serves as the empty-state message on this screen.
        tvEmpty = view.findViewById(R.id.tvComingSoon);
        view.findViewById(R.id.tvSortBy).setVisibility(View.GONE);
        view.findViewById(R.id.rlSpinner).setVisibility(View.GONE);
        view.findViewById(R.id.tvCount).setVisibility(View.GONE);

        suggestionList = new ArrayList<>();
        adapterSuggestions = new AdapterUsers(getContext(), suggestionList, 8);
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 3));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapterSuggestions);
        fetchSuggestions();
    }

    private void fetchSuggestions() {
        pbLoading.setVisibility(View.VISIBLE);
        // One request per init, with no paging or retry. A failure only hides the progress bar,
        // leaving an empty grid without the empty message.
        Tools.getApi(getContext())
                .getUsers(0, 0, 18, null, 0)
                .enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        JsonObject body = response.body();
                        // The progress bar is hidden here for every response, with or without a body.
                        pbLoading.setVisibility(View.GONE);
                        if (body != null) {
                            // Every key read below must be present and non-null in each user
                            // object, or parsing throws inside the callback.
                            JsonArray users = body.get("users").getAsJsonArray();
                            for (int i = 0; i < users.size(); i++) {
                                JsonObject userObject = users.get(i).getAsJsonObject();
                                User user = new User();
                                user.setId(userObject.get("rid").getAsInt());
                                user.setSqlId(userObject.get("uid").getAsString());
                                user.setFirstName(userObject.get("first_name").getAsString());
                                user.setLastName(userObject.get("last_name").getAsString());
                                user.setEmail(userObject.get("email").getAsString());
                                user.setDp(userObject.get("dp").getAsString());
                                user.setType(userObject.get("type").getAsInt());
                                user.setCollege(userObject.get("college").getAsInt());
                                user.setCollegeName(userObject.get("college_name").getAsString());
                                user.setHeadline(userObject.get("headline").getAsString());
                                user.setFcmToken(userObject.get("fcm_token").getAsString());

                                // Users who are already connections, or who already have a request
                                // sent, are left out, so the grid can be shorter than the reply or
                                // empty.
                                if (userObject.get("is_connection").getAsInt() == 0 && userObject.get("is_sent").getAsInt() == 0)
                                    suggestionList.add(user);
                            }
                            adapterSuggestions.notifyDataSetChanged();
                        }
                        // Checked after parsing and also for a reply without a body, so both an
                        // empty result and a bodiless reply show the message.
                        if (suggestionList.isEmpty()) {
                            tvEmpty.setVisibility(View.VISIBLE);
                            tvEmpty.setText("No suggestions to show");
                        }
                    }

                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        pbLoading.setVisibility(View.GONE);
                    }
                });
    }

    public void removeUserFromSuggestions(User user) {
        // The index is read before remove because the position is gone afterwards. Both indexOf
        // and remove(Object) match using User.equals.
        int index = suggestionList.indexOf(user);
        suggestionList.remove(user);
        adapterSuggestions.notifyItemRemoved(index);
        if (suggestionList.isEmpty()) {
            tvEmpty.setVisibility(View.VISIBLE);
            tvEmpty.setText("No suggestions to show");
        }
    }

}
