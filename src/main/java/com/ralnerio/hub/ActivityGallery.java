/*
 * Shows the college's gallery uploads as a three-column grid of square thumbnails loaded with
 * Glide. It fetches the list once in onCreate into the static galleryList. A tap opens
 * ActivitySlider at that index, and ActivitySlider reads the same static list.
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
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.ralnerio.hub.data.DatabaseHelper;
import com.ralnerio.hub.models.Gallery;
import com.ralnerio.hub.utils.Tools;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ActivityGallery extends AppCompatActivity {

    // Read by ActivitySlider, which pages through the same list: the college's gallery uploads (getUploads op 6).
    static ArrayList<Gallery> galleryList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Tools.initListScreen(this, "Gallery");
        final TextView tvEmpty = findViewById(R.id.tvComingSoon);
        tvEmpty.setText("No photos yet");
        // It is cleared on each creation so that a second visit does not append duplicates to the
        // previous results.
        galleryList.clear();

        // Each cell is a third of the screen width, so 1080 px gives 360 px cells.
        final int size = getResources().getDisplayMetrics().widthPixels / 3;
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 3));
        final RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_banner, parent, false);
                // Setting the height to the column width makes every cell square.
                view.getLayoutParams().height = size;
                return new RecyclerView.ViewHolder(view) {
                };
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
                ImageView ivBanner = holder.itemView.findViewById(R.id.ivBanner);
                ivBanner.setScaleType(ImageView.ScaleType.CENTER_CROP);
                Glide.with(ActivityGallery.this).load(galleryList.get(position).getLink()).placeholder(R.color.colorLightGrey).into(ivBanner);
                ivBanner.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The adapter position is passed as the index ActivitySlider uses into
                        // galleryList.
                        startActivity(new Intent(ActivityGallery.this, ActivitySlider.class).putExtra("Position", position));
                    }
                });
            }

            @Override
            public int getItemCount() {
                return galleryList.size();
            }
        };
        recyclerView.setAdapter(adapter);
        if (!Tools.isOnline(this)) {
            Toast.makeText(this, "No internet connection", Toast.LENGTH_SHORT).show();
            return;
        }
        Tools.getApi(this).getUploads(String.valueOf(new DatabaseHelper(this).getCollegeId()), 6).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (response.body() == null) {
                    Toast.makeText(ActivityGallery.this, "Something went wrong", Toast.LENGTH_SHORT).show();
                    return;
                }
                JsonArray uploads = response.body().get("uploads").getAsJsonArray();
                for (int i = 0; i < uploads.size(); i++) {
                    JsonObject u = uploads.get(i).getAsJsonObject();
                    // Each upload needs id and field_2 to field_4 present and non-null, or
                    // get/getAsString throw.
                    galleryList.add(new Gallery(u.get("id").getAsInt(), u.get("field_2").getAsString(), u.get("field_3").getAsString(), u.get("field_4").getAsString()));
                }
                adapter.notifyDataSetChanged();
                // The empty text is shown only after a successful response with no uploads.
                tvEmpty.setVisibility(galleryList.isEmpty() ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                Toast.makeText(ActivityGallery.this, "Something went wrong", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
