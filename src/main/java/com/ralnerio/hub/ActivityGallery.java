package com.ralnerio.hub;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.ralnerio.hub.models.Gallery;

import java.util.ArrayList;

public class ActivityGallery extends AppCompatActivity {

    // Read by ActivitySlider, which pages through the same list. No server call in the API lists the
    // college gallery, so it stays empty.
    static ArrayList<Gallery> galleryList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recycler_view);
        TextView tvTitle = findViewById(R.id.tvTitle);
        tvTitle.setVisibility(View.VISIBLE);
        tvTitle.setText("Gallery");
        findViewById(R.id.ibBack).setVisibility(View.VISIBLE);
        findViewById(R.id.ibBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        findViewById(R.id.tvCount).setVisibility(View.GONE);
        findViewById(R.id.rlSearch).setVisibility(View.GONE);
        findViewById(R.id.rlSpinner).setVisibility(View.GONE);
        findViewById(R.id.tvSortBy).setVisibility(View.GONE);
        TextView tvEmpty = findViewById(R.id.tvComingSoon);
        tvEmpty.setText("No photos yet");
        tvEmpty.setVisibility(galleryList.isEmpty() ? View.VISIBLE : View.GONE);

        final int size = getResources().getDisplayMetrics().widthPixels / 3;
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 3));
        recyclerView.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_banner, parent, false);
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
                        startActivity(new Intent(ActivityGallery.this, ActivitySlider.class).putExtra("Position", position));
                    }
                });
            }

            @Override
            public int getItemCount() {
                return galleryList.size();
            }
        });
    }
}
