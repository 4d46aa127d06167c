/*
 * Works in two modes chosen by the "Committee" Serializable extra. With an extra, it fills a
 * detail page with that committee's texts and images. Without one, it hides the detail page,
 * fetches the college's committee uploads from the server into a list and opens a new instance of
 * this activity with the tapped committee, which takes the detail branch.
 */
package com.ralnerio.hub;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.ralnerio.hub.data.DatabaseHelper;
import com.ralnerio.hub.models.Committee;
import com.ralnerio.hub.utils.Tools;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ActivityCommittees extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_committees);
        findViewById(R.id.ibBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        Committee committee = (Committee) getIntent().getSerializableExtra("Committee");
        // Without a committee (the college page tile) the college's committees are listed.
        if (committee == null) {
            showCollegeCommittees();
            return;
        }
        ((TextView) findViewById(R.id.tvTitle)).setText(committee.getName());
        ((TextView) findViewById(R.id.tvDescription)).setText(committee.getDescription());
        // labels and values are parallel arrays matched by index. Null or empty values are
        // skipped, and trim drops the last newline, so only Contact "x" and Web page "y" give
        // "Contact: x\nWeb page: y".
        String[] labels = {"Contact", "About the team", "Web page", "Other info"};
        String[] values = {committee.getContact(), committee.getAboutTeam(), committee.getWebPageLink(), committee.getOtherInfo()};
        StringBuilder info = new StringBuilder();
        for (int i = 0; i < labels.length; i++)
            if (values[i] != null && !values[i].equals(""))
                info.append(labels[i]).append(": ").append(values[i]).append("\n");
        ((TextView) findViewById(R.id.tvInfo)).setText(info.toString().trim());
        ImageView ivCover = findViewById(R.id.ivCover);
        // Without a cover URL the image view is removed from the layout, not left blank.
        if (committee.getCoverImage() == null || committee.getCoverImage().equals(""))
            ivCover.setVisibility(View.GONE);
        else
            Glide.with(this).load(committee.getCoverImage()).into(ivCover);
        // The logo view keeps its layout default unless a URL is present.
        if (committee.getLogo() != null && !committee.getLogo().equals(""))
            Glide.with(this).load(committee.getLogo()).placeholder(R.drawable.ic_committees).into((ImageView) findViewById(R.id.ivLogo));
    }

    // The college's committees are its committee uploads (getUploads op 4); a tap opens one in this screen.
    private void showCollegeCommittees() {
        // The list mode reuses this layout: the detail scroll view is hidden and the RecyclerView
        // shown.
        findViewById(R.id.scrollView).setVisibility(View.GONE);
        final TextView tvEmpty = findViewById(R.id.tvEmpty);
        final ArrayList<Committee> committees = new ArrayList<>();
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setVisibility(View.VISIBLE);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter reads the committees list, which starts empty and is filled by the network
        // callback below before notifyDataSetChanged.
        final RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                // ViewHolder is abstract, so an empty anonymous subclass wraps the inflated row.
                return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_doc_box, parent, false)) {
                };
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                final Committee committee = committees.get(position);
                ((TextView) holder.itemView.findViewById(R.id.tvTitle)).setText(committee.getName());
                ((TextView) holder.itemView.findViewById(R.id.tvDescription)).setText(committee.getDescription());
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        startActivity(new Intent(ActivityCommittees.this, ActivityCommittees.class).putExtra("Committee", committee));
                    }
                });
            }

            @Override
            public int getItemCount() {
                return committees.size();
            }
        };
        recyclerView.setAdapter(adapter);
        // Offline, the list stays empty and the empty-state text is not shown.
        if (!Tools.isOnline(this)) {
            Toast.makeText(this, "No internet connection", Toast.LENGTH_SHORT).show();
            return;
        }
        // The college id is read from the local database and sent as a string.
        Tools.getApi(this).getUploads(String.valueOf(new DatabaseHelper(this).getCollegeId()), 4).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (response.body() == null) {
                    Toast.makeText(ActivityCommittees.this, "Something went wrong", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Each upload must carry all nine keys with non-null values, because get on a
                // missing key returns null and getAsString on a JSON null throws. The field_ keys
                // map by position onto Committee's constructor arguments.
                JsonArray uploads = response.body().get("uploads").getAsJsonArray();
                for (int i = 0; i < uploads.size(); i++) {
                    JsonObject u = uploads.get(i).getAsJsonObject();
                    committees.add(new Committee(u.get("id").getAsInt(), u.get("field_1").getAsString(), u.get("field_5").getAsString(),
                            u.get("field_3").getAsString(), u.get("field_6").getAsString(), u.get("field_7").getAsString(),
                            u.get("field_8").getAsString(), u.get("field_9").getAsString(), u.get("field_10").getAsString()));
                }
                adapter.notifyDataSetChanged();
                // The empty text appears only after a successful response that holds no uploads.
                tvEmpty.setVisibility(committees.isEmpty() ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                Toast.makeText(ActivityCommittees.this, "Something went wrong", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
