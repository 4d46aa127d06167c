/*
 * Lists the distinct subject names of the user's college, taking the college from the stored
 * profile. The reply holds a "subjects" array whose entries each carry a "~"-joined "subjects"
 * string; each string is split, duplicates are dropped and names are added in the order first
 * seen. A progress bar shows during the request, and the empty label appears when nothing was
 * found or the reply body was empty.
 */
package com.ralnerio.hub;

import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.ralnerio.hub.adapters.AdapterSyllabus;
import com.ralnerio.hub.data.DatabaseHelper;
import com.ralnerio.hub.utils.Tools;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ActivitySyllabus extends AppCompatActivity {

    /**
     * Final and shared with the adapter, so it is filled in place and notifyDataSetChanged redraws
     * it; a new list would not be seen by the adapter.
     */
    private final ArrayList<String> subjectList = new ArrayList<>();
    private AdapterSyllabus adapterSyllabus;
    private ProgressBar pbLoading;
    private TextView tvEmpty;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Tools.initListScreen(this, "Syllabus");
        pbLoading = findViewById(R.id.pbLoading);
        tvEmpty = findViewById(R.id.tvComingSoon);
        tvEmpty.setText("Syllabus is not available yet");
        adapterSyllabus = new AdapterSyllabus(this, subjectList);
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapterSyllabus);
        // Offline, nothing is fetched and only a toast is shown, so the list stays empty.
        if (Tools.isOnline(this))
            fetchSubjects();
        else
            Toast.makeText(this, "No internet connection", Toast.LENGTH_SHORT).show();
    }

    private void fetchSubjects() {
        pbLoading.setVisibility(View.VISIBLE);
        Tools.getApi(this).getAllSubjects(new DatabaseHelper(this).getProfile().getCollege(), 9).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                pbLoading.setVisibility(View.GONE);
                JsonObject body = response.body();
                // Retrofit leaves the body null for an error status, so this toast covers server
                // errors.
                if (body == null) {
                    Toast.makeText(ActivitySyllabus.this, "Something went wrong", Toast.LENGTH_SHORT).show();
                    return;
                }
                JsonArray subjects = body.get("subjects").getAsJsonArray();
                for (int i = 0; i < subjects.size(); i++)
                    for (String subject : subjects.get(i).getAsJsonObject().get("subjects").getAsString().split("~"))
                        if (!subject.equals("") && !subjectList.contains(subject))
                            subjectList.add(subject);
                adapterSyllabus.notifyDataSetChanged();
                // Set after the loop, so the label appears only when no entry held a non-empty
                // name.
                tvEmpty.setVisibility(subjectList.isEmpty() ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                pbLoading.setVisibility(View.GONE);
                // An empty body ("end of input") means the college has no syllabus yet.
                if (t.getMessage() != null && t.getMessage().toLowerCase().contains("end of input"))
                    tvEmpty.setVisibility(View.VISIBLE);
                else
                    Toast.makeText(ActivitySyllabus.this, "Something went wrong", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
