/*
 * Loads a single event from the search endpoint and only then builds its screen: setContentView
 * happens inside init, which runs only after a response parses, so when offline, on failure or on
 * a bad body the activity has no content. The live call and the progress dialog are kept in fields
 * so onDestroy can cancel the one and dismiss the other. Both callbacks return early for a
 * cancelled call, so they never touch a destroyed activity. The two buttons open the event's
 * b_link in an outside viewer and a fixed PDF in the in-app viewer.
 */
package com.ralnerio.hub;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.ralnerio.hub.models.Event;
import com.ralnerio.hub.utils.Tools;
import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ActivityEvent extends AppCompatActivity {

    private Event event;
    /**
     * Held so onDestroy can cancel a request that is still pending.
     */
    private Call<JsonObject> eventCall;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        event = (Event) getIntent().getSerializableExtra("Event");

        fetchEvent();
    }

    @Override
    protected void onDestroy() {
        if (eventCall != null) {
            eventCall.cancel();
        }
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    private void init() {
        setContentView(R.layout.activity_event);

        ((TextView) findViewById(R.id.tvTitle)).setText(event.getName());

        ImageView ivThumbnail = findViewById(R.id.ivThumbnail);
        final TextView tvDownload = findViewById(R.id.tvDownload);
        final TextView tvLink = findViewById(R.id.tvLink);

        tvLink.setText("Click to view Finale Teams");

        // Glide is sized with the view's current width and height, read straight after
        // setContentView.
        Glide.with(getApplicationContext()).load(event.getLogo()).apply(new RequestOptions().override(ivThumbnail.getWidth(), ivThumbnail.getHeight())).into(ivThumbnail);

        findViewById(R.id.llDownload).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text darkens as press feedback and returns to the primary colour 50 ms
                // later, after the view intent has been started.
                tvDownload.setTextColor(Color.DKGRAY);
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(event.getbLink())));

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        tvDownload.setTextColor(getResources().getColor(R.color.colorPrimary));
                    }
                }, 50);
            }
        });

        findViewById(R.id.cvLink).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The link text switches to the primary colour for 50 ms and then is set to black,
                // as brief tap feedback.
                tvLink.setTextColor(getResources().getColor(R.color.colorPrimary));
                Intent intent = new Intent(ActivityEvent.this, ActivityPdfViewer.class);
                intent.putExtra("Paper Name", "Candidates");
                intent.putExtra("Item", "File");
                intent.putExtra("Link", "https://files.example/college_data/candidates.pdf");
                startActivity(intent);

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        tvLink.setTextColor(getResources().getColor(R.color.colorBlack));
                    }
                }, 50);
            }
        });

        findViewById(R.id.ibBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }


    private void fetchEvent() {

        // When offline, only a toast is shown: no dialog is opened and no layout is set.
        if (!Tools.isOnline(this)) {
            Toast.makeText(this, "No internet connection", Toast.LENGTH_SHORT).show();
            return;
        }

        progressDialog = new ProgressDialog(this, R.style.MyAlertDialogStyle);
        progressDialog.setTitle("Loading");
        progressDialog.setMessage("Please wait...");
        progressDialog.show();

        eventCall = Tools.getApi(this).search(null, null, null, null,
                null, null, null, null,
                0, 1);
        eventCall.enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(@NonNull Call<JsonObject> call, @NonNull Response<JsonObject> response) {
                        if (call.isCanceled()) {
                            return;
                        }

                        JsonObject result = response.body();
                        if (result != null) {
                            // Uses only the first entry of the "event" array.
                            try {
                                JsonObject jObj = result.get("event").getAsJsonArray().get(0).getAsJsonObject();

                                // The Event is built with id 1 from the title, image, link,
                                // details and b_link fields. A missing key, an empty array or a
                                // value of the wrong type makes Gson throw a RuntimeException.
                                // That is caught here, and the screen shows a toast instead of a
                                // half-filled layout.
                                event = new Event(1, jObj.get("title").getAsString(), jObj.get("image").getAsString(),
                                        jObj.get("link").getAsString(), jObj.get("details").getAsString(), jObj.get("b_link").getAsString());
                            } catch (RuntimeException e) {
                                event = null;
                            }

                            if (event != null) {
                                init();
                            } else {
                                Toast.makeText(ActivityEvent.this, "Something went wrong", Toast.LENGTH_SHORT).show();
                            }
                        }
                        // Reached whether parsing worked or failed. An empty body closes the
                        // dialog without any toast.
                        progressDialog.dismiss();
                    }

                    @Override
                    public void onFailure(@NonNull Call<JsonObject> call, @NonNull Throwable t) {
                        if (call.isCanceled()) {
                            return;
                        }
                        progressDialog.dismiss();
                        Toast.makeText(ActivityEvent.this, "Something went wrong", Toast.LENGTH_SHORT).show();
                    }
                });
    }
}
