/*
 * Shows jobs in a two-column grid that loads page by page and can be sorted and filtered. init
 * builds the grid, a sort spinner, links to the filters screen and to the applications list, and a
 * scroll listener. init makes no fetch call of its own: the spinner's selection callback, which
 * Android also fires on first layout, resets paging and calls fetchJobs. fetchJobs reads the
 * static filter fields, builds the query, appends the returned jobs and adds a placeholder when
 * the page is long enough. Local broadcasts can refresh the list or close the screen, and
 * updateJob marks one row as applied.
 */
package com.ralnerio.hub;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralnerio.hub.adapters.AdapterJobs;
import com.ralnerio.hub.adapters.AdapterSpinner;
import com.ralnerio.hub.models.Job;
import com.ralnerio.hub.utils.Tools;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ActivityOpportunities extends AppCompatActivity {

    /**
     * The filter state is static, so code that has no reference to this activity can change it.
     * fetchJobs reads it at request time, so a change takes effect on the next fetch.
     */
    public static boolean isCurrentlyActive = true;
    public static ArrayList<String> locationList = new ArrayList<>();
    /**
     * Each stipend bound holds either "Select", meaning no bound, or a label whose first four
     * characters are stripped before it is sent.
     */
    static String fromStipend = "Select";
    static String toStipend = "Select";
    private ArrayList<Job> jobList;
    private AdapterJobs adapterJobs;
    private TextView tvEmpty;

    /**
     * Offset of the next page. It goes up by one for each real job added and is reset to 0
     * whenever the list is cleared.
     */
    private int currentJobSize = 0;
    /**
     * Empty string for Latest First and "A" for Oldest First; sent as the sort parameter.
     */
    private String sort = "";

    /**
     * Guards the scroll listener. It stays true after a short page, so no further pages are
     * requested until the list is reset.
     */
    private boolean isJobLoading = false;

    private BroadcastReceiver broadcastReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
        initBroadcastReceiver();
    }

    private void init() {
        setContentView(R.layout.activity_opportunities);
        tvEmpty = findViewById(R.id.tvEmpty);
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        Spinner spinnerSort = findViewById(R.id.spSort);

        jobList = new ArrayList<>();
        adapterJobs = new AdapterJobs(this, jobList);

        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 2);
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // View type 1 spans the full row
                return (adapterJobs.getItemViewType(position) == 1) ? 2 : 1;
            }
        });
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapterJobs);

        ArrayList<String> alSort = new ArrayList<>();
        alSort.add("Latest First");
        alSort.add("Oldest First");

        spinnerSort.setAdapter(new AdapterSpinner(ActivityOpportunities.this, null, alSort));
        spinnerSort.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Any new selection clears the list and restarts from offset 0, so the results
                // follow the chosen order.
                if (position == 0)
                    sort = "";
                else
                    sort = "A";

                currentJobSize = 0;
                jobList.clear();
                adapterJobs.notifyDataSetChanged();
                fetchJobs();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        findViewById(R.id.tvFilters).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ActivityOpportunities.this, ActivityFilters.class);
                intent.putExtra("fromOpportunities", true);
                intent.putExtra("searchType", 2);
                startActivity(intent);
            }
        });

        findViewById(R.id.tvMyApplications).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ActivityOpportunities.this, ActivityMyApplications.class);
                startActivity(intent);
            }
        });

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // At the bottom edge, with no request pending, loads the next page.
                if (!recyclerView.canScrollVertically(1) && !isJobLoading)
                    fetchJobs();
            }
        });

        findViewById(R.id.ibBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

    }

    private void initBroadcastReceiver() {
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // refreshJobs reloads from the first page, and completeProfile closes this screen.
                if (intent.getAction() != null) {
                    if (intent.getAction().equals("refreshJobs")) {
                        currentJobSize = 0;
                        jobList.clear();
                        adapterJobs.notifyDataSetChanged();
                        fetchJobs();
                    } else if (intent.getAction().equals("completeProfile"))
                        finish();
                }
            }
        };
    }

    private void fetchJobs() {
        final ProgressDialog progressDialog = new ProgressDialog(this, R.style.MyAlertDialogStyle);
        progressDialog.setTitle("Loading");
        progressDialog.setMessage("Please wait...");
        progressDialog.setCancelable(false);

        // Only the first page shows the blocking dialog.
        if (currentJobSize == 0)
            progressDialog.show();

        String active = (isCurrentlyActive) ? "1" : "0";

        // Locations are joined with "~", so ["A","B","C"] becomes "A~B~C"; an empty list sends an
        // empty string.
        String locations = "";
        if (!locationList.isEmpty()) {
            StringBuilder stringBuilder = new StringBuilder(locationList.get(0));
            for (int i = 1; i < locationList.size(); i++) {
                stringBuilder.append("~");
                stringBuilder.append(locationList.get(i));
            }
            locations = stringBuilder.toString();
        }

        isJobLoading = true;
        // Hides the empty text before loading so it reappears only if this request yields nothing.
        tvEmpty.setVisibility(View.GONE);
        String stipendFrom = fromStipend;
        if (!stipendFrom.equals("Select"))
            stipendFrom = stipendFrom.substring(4);
        String stipendTo = toStipend;
        if (!stipendTo.equals("Select"))
            stipendTo = stipendTo.substring(4);
        // Requests the page of jobs (op 9) that starts at currentJobSize.
        Tools.getApi(this).search("", active, stipendFrom, sort, "", "", locations, stipendTo, currentJobSize, 9).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                JsonObject jsonResponse = response.body();
                if (jsonResponse != null) {
                    JsonArray jsonJobs = jsonResponse.get("jobs").getAsJsonArray();
                    // An item with timestamp "1" is the load-more placeholder
                    if (jobList.size() > 0 && jobList.get(jobList.size() - 1).getTimestamp().equals("1"))
                        jobList.remove(jobList.size() - 1);
                    for (int i = 0; i < jsonJobs.size(); i++) {
                        JsonObject job = jsonJobs.get(i).getAsJsonObject();
                        Job jobItem = new Job();
                        jobItem.setJid(job.get("jid").getAsInt());
                        jobItem.setTitle(job.get("title").getAsString());
                        // A non-empty company field takes precedence and sets the logo to the
                        // marker "Extract Company"; otherwise the name and logo fields are used.
                        if (!job.get("company").getAsString().equals("")) {
                            jobItem.setCompany(job.get("company").getAsString());
                            jobItem.setLogo("Extract Company");
                        } else {
                            jobItem.setCompany(job.get("name").getAsString());
                            jobItem.setLogo(job.get("logo").getAsString());
                        }
                        jobItem.setLocation(job.get("location").getAsString());
                        jobItem.setDeadline(job.get("deadline").getAsString());
                        // Real jobs get timestamp "0", so they are never mistaken for the "1"
                        // placeholder.
                        jobItem.setTimestamp("0");
                        jobItem.setIsApplied(job.get("is_applied").getAsInt());
                        jobList.add(jobItem);
                        currentJobSize++;
                    }
                    // Only a page of more than 23 jobs adds a placeholder and allows scroll
                    // loading again. With 24 jobs the placeholder is added; with 9, isJobLoading
                    // stays true and paging stops.
                    if (jsonJobs.size() > 23) {
                        Job job = new Job();
                        job.setTimestamp("1");
                        jobList.add(job);
                        isJobLoading = false;
                    }

                    adapterJobs.notifyDataSetChanged();
                    if (jobList.isEmpty())
                        tvEmpty.setVisibility(View.VISIBLE);
                } else {
                    // A null body clears the loading flag so a later scroll can retry the same
                    // offset.
                    isJobLoading = false;
                }
                if (progressDialog.isShowing())
                    progressDialog.dismiss();
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                isJobLoading = false;
                if (progressDialog.isShowing())
                    progressDialog.dismiss();
                // Removes a leftover placeholder and notifies its former index, which equals the
                // new list size.
                if (jobList.size() > 0 && jobList.get(jobList.size() - 1).getTimestamp().equals("1")) {
                    jobList.remove(jobList.size() - 1);
                    adapterJobs.notifyItemRemoved(jobList.size());
                }
                // A failure message containing "End of input" is treated as an empty result, so
                // the empty text is shown.
                if (t.getMessage() != null && t.getMessage().contains("End of input"))
                    tvEmpty.setVisibility(View.VISIBLE);
            }
        });

    }

    /**
     * Marks the job at position as applied and redraws only that row. position must be a valid
     * index into jobList, whose size also counts any trailing placeholder.
     */
    public void updateJob(int position) {
        Job job = jobList.get(position);
        job.setIsApplied(1);
        adapterJobs.notifyItemChanged(position);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Unregistering first avoids duplicate registrations across resumes; the same receiver is
        // then registered once for each of its two actions.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, new IntentFilter("refreshJobs"));
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, new IntentFilter("completeProfile"));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
    }

}
