/*
 * Lists job applications page by page, reusing the opportunities layout with its sort, filter and
 * applications controls hidden and column headings shown. init builds the list and starts the
 * first fetch only when online; after that, a scroll listener calls fetchApplications whenever the
 * list cannot scroll further down and no load is pending. fetchApplications asks for 20 items
 * starting at currentSize and appends them. When the page was full, it adds a placeholder item at
 * the end so another page can be requested. currentSize and isApplicationLoading are the paging
 * state that both paths read and write.
 */
package com.ralnerio.hub;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralnerio.hub.adapters.AdapterApplication;
import com.ralnerio.hub.models.Job;
import com.ralnerio.hub.utils.Tools;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ActivityMyApplications extends AppCompatActivity {

    /**
     * The adapter shares this list, so it is changed in place and each change is followed by a
     * notify call to keep the RecyclerView in sync.
     */
    private ArrayList<Job> applicationList;
    private AdapterApplication adapterApplication;
    private TextView tvEmpty;

    /**
     * Number of real applications loaded so far, sent as the offset of the next request; the
     * placeholder item is never counted.
     */
    private int currentSize = 0;
    /**
     * True while a request is pending. It also stays true after a short page, which stops the
     * scroll listener from requesting again.
     */
    private boolean isApplicationLoading = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
    }

    private void init() {
        setContentView(R.layout.activity_opportunities);

        ((TextView) findViewById(R.id.tvTitle)).setText("My Applications");

        findViewById(R.id.rlSort).setVisibility(View.GONE);
        findViewById(R.id.tvFilters).setVisibility(View.GONE);
        findViewById(R.id.tvMyApplications).setVisibility(View.GONE);
        findViewById(R.id.llHeadings).setVisibility(View.VISIBLE);

        tvEmpty = findViewById(R.id.tvEmpty);
        tvEmpty.setText("No applications to show");

        RecyclerView recyclerView = findViewById(R.id.recyclerView);

        applicationList = new ArrayList<>();
        adapterApplication = new AdapterApplication(applicationList);

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapterApplication);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // canScrollVertically(1) is false at the bottom edge, so reaching the end of the
                // list loads the next page.
                if (!recyclerView.canScrollVertically(1) && !isApplicationLoading)
                    fetchApplications();
            }
        });

        if (Tools.isOnline(getApplicationContext()))
            fetchApplications();
        else
            showSnackBar();

        findViewById(R.id.ibBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

    }

    private void fetchApplications() {

        final ProgressDialog progressDialog = new ProgressDialog(this, R.style.MyAlertDialogStyle);
        progressDialog.setTitle("Loading");
        progressDialog.setMessage("Please wait...");
        progressDialog.setCancelable(false);

        // The blocking dialog appears only for the first page; later pages show only the
        // placeholder row at the end of the list.
        if (currentSize == 0)
            progressDialog.show();

        isApplicationLoading = true;

        Tools.getApi(this).getMyApplications(currentSize, 20).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                JsonObject responseBody = response.body();
                if (responseBody != null) {
                    JsonArray jsonApplications = responseBody.get("applications").getAsJsonArray();
                    // An item with timestamp "1" is the load-more placeholder
                    if (applicationList.size() > 0 && applicationList.get(applicationList.size() - 1).getTimestamp().equals("1"))
                        applicationList.remove(applicationList.size() - 1);
                    // Server fields go into reused Job slots: status into deadline, c_status into
                    // location and expiry into timestamp.
                    for (int i = 0; i < jsonApplications.size(); i++) {
                        JsonObject job = jsonApplications.get(i).getAsJsonObject();
                        Job jobItem = new Job();
                        jobItem.setTitle(job.get("title").getAsString());
                        jobItem.setCompany(job.get("name").getAsString());
                        jobItem.setDeadline(job.get("status").getAsString());
                        jobItem.setLocation(job.get("c_status").getAsString());
                        jobItem.setTimestamp(job.get("expiry").getAsString());
                        applicationList.add(jobItem);
                        currentSize++;
                    }

                    // More than 19 means a full page of 20, so a placeholder with timestamp "1" is
                    // added and loading is allowed again. With 7 items, no placeholder is added
                    // and isApplicationLoading stays true.
                    if (jsonApplications.size() > 19) {
                        Job job = new Job();
                        job.setTimestamp("1");
                        applicationList.add(job);
                        isApplicationLoading = false;
                    }

                    adapterApplication.notifyDataSetChanged();
                    if (applicationList.isEmpty())
                        tvEmpty.setVisibility(View.VISIBLE);
                } else {
                    // A null body clears the loading flag so a later scroll can retry the same
                    // offset.
                    isApplicationLoading = false;
                }
                if (progressDialog.isShowing())
                    progressDialog.dismiss();
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                isApplicationLoading = false;
                if (progressDialog.isShowing())
                    progressDialog.dismiss();
                // Drops the placeholder so no loading row remains after a failed request; its
                // former index equals the new list size.
                if (applicationList.size() > 0 && applicationList.get(applicationList.size() - 1).getTimestamp().equals("1")) {
                    applicationList.remove(applicationList.size() - 1);
                    adapterApplication.notifyItemRemoved(applicationList.size());
                }
                // A failure message containing "End of input" is treated as an empty result, so
                // the empty text is shown.
                if (t.getMessage() != null && t.getMessage().contains("End of input"))
                    tvEmpty.setVisibility(View.VISIBLE);
            }
        });

    }

    private void showSnackBar() {
        Snackbar.make(findViewById(android.R.id.content), "No internet connection", Snackbar.LENGTH_SHORT).show();
    }

}
