/*
 * Workshops screen on the shared list layout from Tools.initListScreen. It sets up a two-column
 * grid with AdapterWorkshop over a new empty list and shows the "coming soon" label at once,
 * without any server request.
 */
package com.ralnerio.hub;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralnerio.hub.utils.Tools;
import com.ralnerio.hub.adapters.AdapterWorkshop;
import com.ralnerio.hub.models.Workshop;

import java.util.ArrayList;

public class ActivityWorkshops extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Tools.initListScreen(this, "Workshops");
        // No server call in the API lists the workshops, so the list stays empty.
        ArrayList<Workshop> workshopList = new ArrayList<>();
        // tvComingSoon is the empty-state label of that shared layout, given this screen's text
        // here.
        TextView tvEmpty = findViewById(R.id.tvComingSoon);
        tvEmpty.setText("Workshops are coming soon");
        tvEmpty.setVisibility(View.VISIBLE);
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 2));
        recyclerView.setAdapter(new AdapterWorkshop(this, workshopList, false));
    }
}
