package com.ralnerio.hub;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralnerio.hub.adapters.AdapterWorkshop;
import com.ralnerio.hub.models.Workshop;

import java.util.ArrayList;

public class ActivityWorkshops extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recycler_view);
        TextView tvTitle = findViewById(R.id.tvTitle);
        tvTitle.setVisibility(View.VISIBLE);
        tvTitle.setText("Workshops");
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
        // No server call in the API lists the workshops, so the list stays empty.
        ArrayList<Workshop> workshopList = new ArrayList<>();
        TextView tvEmpty = findViewById(R.id.tvComingSoon);
        tvEmpty.setText("Workshops are coming soon");
        tvEmpty.setVisibility(View.VISIBLE);
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 2));
        recyclerView.setAdapter(new AdapterWorkshop(this, workshopList, false));
    }
}
