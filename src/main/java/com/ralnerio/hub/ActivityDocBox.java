/*
 * Lists documents for the signed-in profile's college and branch/semester, fetched from the API,
 * and opens ActivityDoc for a tapped row. onCreate creates the DatabaseHelper before init, because
 * init reads the profile from it both to show or hide the add button and to build the request.
 * fetchDocBox appends parsed items to docBoxList, the same list the adapter displays and the click
 * listener indexes. onDestroy cancels the pending request and dismisses the dialog, so a late
 * callback returns early instead of touching a finished screen.
 */
package com.ralnerio.hub;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralnerio.hub.adapters.AdapterDocBox;
import com.ralnerio.hub.data.DatabaseHelper;
import com.ralnerio.hub.models.DocBox;
import com.ralnerio.hub.utils.RecyclerTouchListener;
import com.ralnerio.hub.utils.Tools;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ActivityDocBox extends AppCompatActivity {

    private DatabaseHelper db;
    private TextView tvEmpty;
    private ProgressDialog pdLoading;
    /**
     * Kept so onDestroy can cancel the request started by fetchDocBox.
     */
    private Call<JsonObject> docCall;

    /**
     * Shared by reference with adapterDocBox; items are only appended to it, followed by
     * notifyDataSetChanged.
     */
    private ArrayList<DocBox> docBoxList;
    private AdapterDocBox adapterDocBox;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        db = new DatabaseHelper(this);

        init();
    }

    private void init() {
        setContentView(R.layout.activity_cp_rv);

        ((TextView) findViewById(R.id.tvTitle)).setText("Doc-Box");

        tvEmpty = findViewById(R.id.tvEmpty);
        tvEmpty.setText("No item available yet");

        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        FloatingActionButton fabAdd = findViewById(R.id.fabAdd);

        // Only profiles of type 2 may add documents
        if (db.getProfile().getType() == 2)
            fabAdd.show();

        docBoxList = new ArrayList<>();
        adapterDocBox = new AdapterDocBox(docBoxList);

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapterDocBox);

        // Built before the connectivity check because fetchDocBox shows it at once.
        pdLoading = getProgressDialog();

        // When offline no request is made, so the list stays empty and checkEmpty never runs; only
        // the snackbar reports the state.
        if (Tools.isOnline(getApplicationContext())) {
            fetchDocBox();
        } else {
            showSnackBar();
        }

        fabAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(ActivityDocBox.this, ActivityAddDoc.class));
            }
        });

        recyclerView.addOnItemTouchListener(new RecyclerTouchListener(this, recyclerView, new RecyclerTouchListener.ClickListener() {
            @Override
            public void onClick(View view, int position) {
                DocBox docBox = docBoxList.get(position);
                Intent intent = new Intent(ActivityDocBox.this, ActivityDoc.class);
                // Passed as a Serializable extra under "Doc", the key ActivityDoc reads back in
                // onCreate.
                intent.putExtra("Doc", docBox);
                startActivity(intent);
            }

            @Override
            public void onLongClick(View view, int position) {

            }
        }));

        findViewById(R.id.ibBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

    }

    private void fetchDocBox() {
        pdLoading.show();

        // Filters by the stored college id and the profile's branch/semester; the fixed arguments
        // 1 and 10 are sent as given.
        Call<JsonObject> call = Tools.getApi(getApplicationContext()).getDocs(db.getCollegeId(), db.getProfile().getBranchSem(), 1, 10);
        docCall = call;
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // After onDestroy cancels the call, both callbacks return here without touching
                // the dialog or views.
                if (call.isCanceled())
                    return;
                JsonObject object = response.body();
                // Retrofit gives a null body for a non-2xx response, so parsing and checkEmpty are
                // skipped and only the dialog is dismissed.
                if (object != null) {
                    // Each item must carry all six fields; a missing one makes get return null and
                    // the following getAs call throw.
                    JsonArray data = object.get("docs").getAsJsonArray();
                    for (int i = 0; i < data.size(); i++) {
                        JsonObject item = data.get(i).getAsJsonObject();
                        DocBox docBox = new DocBox();
                        docBox.setId(item.get("id").getAsInt());
                        docBox.setTitle(item.get("title").getAsString());
                        docBox.setDescription(item.get("description").getAsString());
                        docBox.setFiles(item.get("files").getAsString());
                        docBox.setVisibility(item.get("visibility").getAsString());
                        docBox.setTimestamp(item.get("timestamp").getAsString());
                        docBoxList.add(docBox);
                    }

                    // One notification after the loop covers the whole appended batch.
                    adapterDocBox.notifyDataSetChanged();
                    checkEmpty();
                }
                pdLoading.dismiss();
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (call.isCanceled())
                    return;
                pdLoading.dismiss();
                // On failure the empty-state text is shown regardless of what the list holds.
                tvEmpty.setVisibility(View.VISIBLE);
                Toast.makeText(ActivityDocBox.this, "Something went wrong", Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Cancelling makes isCanceled true in any later callback, which then returns early.
        if (docCall != null)
            docCall.cancel();
        if (pdLoading != null)
            pdLoading.dismiss();
        super.onDestroy();
    }

    private ProgressDialog getProgressDialog() {
        ProgressDialog pd = new ProgressDialog(this, R.style.MyAlertDialogStyle);
        pd.setTitle("Loading");
        pd.setMessage("Please wait...");
        // The user cannot dismiss it with back or an outside touch; only the callbacks or
        // onDestroy close it.
        pd.setCancelable(false);
        return pd;
    }

    private void showSnackBar() {
        Snackbar.make(this.findViewById(android.R.id.content), "No internet connection",
                Snackbar.LENGTH_SHORT).show();
    }

    /**
     * Shows the empty-state text only when the list holds no documents.
     */
    private void checkEmpty() {
        if (docBoxList.isEmpty()) {
            tvEmpty.setVisibility(View.VISIBLE);
        } else {
            tvEmpty.setVisibility(View.GONE);
        }
    }
}
