/*
 * Shows a screen that lists filter entries in a vertical list. onCreate reads the boolean "Tags"
 * extra from the launching intent, false when it is absent, and then builds the list. removeFilter
 * deletes one entry by position from either the tag list or the location list and then redraws the
 * list.
 */
package com.ralnerio.hub;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralnerio.hub.adapters.AdapterFilter;

import java.util.ArrayList;

public class ActivityTagsLocations extends AppCompatActivity {

    private boolean tagSearch;
    private ArrayList<String> fTagList = new ArrayList<>(), fLocationList = new ArrayList<>();
    private AdapterFilter adapterFilter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tagSearch = getIntent().getBooleanExtra("Tags", false);
        init();
    }

    private void init() {
        setContentView(R.layout.activity_add_filter);
        TextView tvTitle = findViewById(R.id.tvTitle);
        RecyclerView rvFilter = findViewById(R.id.recyclerView);
        rvFilter.setLayoutManager(new LinearLayoutManager(this));
        // With no item animator, redraws triggered by notifyDataSetChanged happen without
        // animation.
        rvFilter.setItemAnimator(null);
        rvFilter.setAdapter(adapterFilter);
    }

    /**
     * A filterTYpe of 4 targets the tag list and 5 targets the location list; any other value
     * changes nothing. The position must be a valid index in the chosen list, otherwise
     * ArrayList.remove throws IndexOutOfBoundsException.
     */
    public void removeFilter(int position, int filterTYpe) {
        if (filterTYpe == 4) {
            fTagList.remove(position);
            adapterFilter.notifyDataSetChanged();
        } else if (filterTYpe == 5) {
            fLocationList.remove(position);
            adapterFilter.notifyDataSetChanged();
        }
    }
}
