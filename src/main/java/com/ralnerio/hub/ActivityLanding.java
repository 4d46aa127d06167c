/*
 * Serves as the entry screen: a user with a stored profile row is forwarded straight to
 * ActivityMain, and anyone else gets a sign-up/sign-in page with an auto-advancing three-page
 * banner. Every creation first starts two background requests that cache reference lists into
 * SharedPreference, whichever path is then taken. The Google button starts a sign-in intent with
 * request code 101. onActivityResult hands that result to handleSignInResult, which passes name,
 * email and photo URL on to ActivityPassword. The slide timer is created in onResume and cancelled
 * in onPause, and the page dots are rebuilt on every page change.
 */
package com.ralnerio.hub;

import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.ralnerio.hub.adapters.AdapterBanner;
import com.ralnerio.hub.data.DatabaseHelper;
import com.ralnerio.hub.data.SharedPreference;
import com.ralnerio.hub.utils.Tools;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Timer;
import java.util.TimerTask;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ActivityLanding extends AppCompatActivity implements GoogleApiClient.OnConnectionFailedListener{

    private ViewPager viewPager;
    private LinearLayout llDots;
    private Timer timer;
    private SharedPreference sharedPreference;
    /**
     * Built only when the Google button is tapped, so it stays null until then; onPause checks for
     * that before disconnecting.
     */
    private GoogleApiClient googleApiClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        DatabaseHelper db = new DatabaseHelper(this);
        sharedPreference = new SharedPreference(this);

        // Both requests are started before the profile check, so the cached lists are refreshed on
        // the redirect path too; their callbacks run later and only write preferences.
        fetchConstants();
        fetchBranches();

        // The condition reduces to "profile table exists and has at least one row": an absent
        // table or an empty one both fall through to the landing page.
        if (db.tableExists("profile") && !(db.tableExists("profile") && db.getRowCount("profile") == 0)) {
            startActivity(new Intent(this, ActivityMain.class));
            finish();
        } else {
            init();
            // Must run after init, because it uses viewPager and llDots, which are only assigned
            // there.
            initSliders();
        }
    }

    private void init() {
        setContentView(R.layout.activity_landing);

        viewPager = findViewById(R.id.viewPager);
        llDots = findViewById(R.id.llDots);

        TextView tvSignIn = findViewById(R.id.tvSignIn);
        SpannableString ss = new SpannableString("Already have an account? Sign In.");
        // Offsets 25 to 33 cover "Sign In." including the full stop, the last eight characters of
        // the 33-character string; exclusive-exclusive keeps text inserted at either edge
        // uncoloured.
        ss.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorPrimary)), 25, 33, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvSignIn.setText(ss);

        findViewById(R.id.tvSignIn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(ActivityLanding.this, ActivityLogin.class));
            }
        });
        findViewById(R.id.btnJoinNow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(ActivityLanding.this, ActivitySignUp.class));
            }
        });
        findViewById(R.id.llGoogle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Tools.isOnline(ActivityLanding.this)) {
                    GoogleSignInOptions gso = new GoogleSignInOptions
                            .Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                            .requestIdToken(getString(R.string.default_web_client_id))
                            .requestEmail()
                            .build();
                    GoogleSignInClient mGoogleSignInClient = GoogleSignIn.getClient(ActivityLanding.this, gso);
                    // Signs out any earlier Google session on this client before a fresh sign-in
                    // intent is built.
                    mGoogleSignInClient.signOut();
                    googleApiClient = new GoogleApiClient.Builder(ActivityLanding.this)
                            .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                            .build();
                    Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(googleApiClient);
                    // 101 is the request code that onActivityResult matches to route the result to
                    // handleSignInResult.
                    startActivityForResult(signInIntent, 101);
                } else Toast.makeText(ActivityLanding.this, "No internet connection", Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 101) {
            // handleSignInResult treats a null result the same as an unsuccessful one.
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            handleSignInResult(result);
        }
    }

    private void handleSignInResult(GoogleSignInResult result) {
        if (result != null && result.isSuccess()) {
            Intent intent = new Intent(ActivityLanding.this, ActivityPassword.class);
            GoogleSignInAccount acct = result.getSignInAccount();
            if (acct != null) {
                // Type 1 marks this Google path for ActivityPassword; the forgot-password launch
                // in ActivityLogin passes 0.
                intent.putExtra("Type", 1);
                intent.putExtra("Name", acct.getDisplayName());
                intent.putExtra("Email", acct.getEmail());
                // An empty string is stored when the account has no photo, so the "Dp" extra is
                // always present.
                if (acct.getPhotoUrl() != null) intent.putExtra("Dp", acct.getPhotoUrl().toString());
                else intent.putExtra("Dp", "");
                startActivity(intent);
            } else Toast.makeText(ActivityLanding.this, "Something went wrong", Toast.LENGTH_SHORT).show();
        } else Toast.makeText(getApplicationContext(), "Unable to sign up using Google", Toast.LENGTH_LONG).show();
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        Toast.makeText(ActivityLanding.this, "Unable to connect to server", Toast.LENGTH_SHORT).show();
    }

    public void fetchBranches() {
        // The response is read as a "branches" array whose first object carries "branches" and
        // "branch_keys" strings, both cached as they are.
        Call<JsonObject> courseCall = Tools.getApi(getApplicationContext()).getProfile(null, null, null, 24);
        courseCall.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(@NonNull Call<JsonObject> call, @NonNull Response<JsonObject> response) {
                JsonObject result = response.body();
                if (result != null) {
                    // Only element 0 is used; a missing key or an empty array throws inside this
                    // callback.
                    JsonObject objResult = result.get("branches").getAsJsonArray().get(0).getAsJsonObject();
                    sharedPreference.setBranches(objResult.get("branches").getAsString());
                    sharedPreference.setBranchKeys(objResult.get("branch_keys").getAsString());
                }
            }
            // Failures are ignored, so whatever lists were cached earlier stay in place.
            @Override
            public void onFailure(@NonNull Call<JsonObject> call, @NonNull Throwable t) {}
        });
    }

    public void fetchConstants() {
        Call<JsonObject> courseCall = Tools.getApi(getApplicationContext()).getProfile(null, null, null, 16);
        courseCall.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(@NonNull Call<JsonObject> call, @NonNull Response<JsonObject> response) {
                JsonObject result = response.body();
                if (result != null) {
                    // Each entry pairs a "type" with a "param" string, and the type must match one
                    // of the four labels exactly. Unknown types are skipped, and a repeated type
                    // overwrites the earlier value; for example two "Skills" entries leave only
                    // the second param stored.
                    JsonArray objMaps = result.get("map").getAsJsonArray();
                    for(int i=0; i<objMaps.size(); i++) {
                        JsonObject objResult = objMaps.get(i).getAsJsonObject();
                        switch (objResult.get("type").getAsString()) {
                            case "Categories":
                                sharedPreference.setProjectCategories(objResult.get("param").getAsString());
                                break;
                            case "Sub Categories":
                                sharedPreference.setProjectSubCategories(objResult.get("param").getAsString());
                                break;
                            case "Locations":
                                sharedPreference.setLocations(objResult.get("param").getAsString());
                                break;
                            case "Skills":
                                sharedPreference.setSkills(objResult.get("param").getAsString());
                                break;
                        }
                    }
                }
            }
            @Override
            public void onFailure(@NonNull Call<JsonObject> call, @NonNull Throwable t) {}
        });
    }

    private void initSliders() {
        viewPager.setAdapter(new AdapterBanner(this, null, 0));
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
            // Each page change redraws the dots with the selected page highlighted.
            public void onPageSelected(int position) { addBottomDots(position); }
            public void onPageScrollStateChanged(int state) {}
        });
        // Drawn by hand for page 0, since the listener only reacts to later selections.
        addBottomDots(0);
    }

    /**
     * Rebuilds all three dots on every call, so s must be 0 to 2 or the highlight step throws.
     * Each dot gets side margins of m, a top margin of 4m and a bottom margin of 2m, where m is
     * the margin_2_dp dimension in pixels.
     */
    private void addBottomDots(int s) {
        ImageView[] dots = new ImageView[3];
        llDots.removeAllViews();

        for (int i = 0; i < 3; i++) {
            dots[i] = new ImageView(this);
            dots[i].setImageDrawable(getResources().getDrawable(R.drawable.bg_inactive_dot));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            int margin = getResources().getDimensionPixelOffset(R.dimen.margin_2_dp); params.setMargins(margin, 4 * margin, margin, 2 * margin);
            dots[i].setLayoutParams(params);
            llDots.addView(dots[i]);
        }

        // Only the dot at index s is switched to the active drawable; the other two keep the
        // inactive one.
        dots[s].setImageDrawable(getResources().getDrawable(R.drawable.bg_active_dot));
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the slide task while the screen is not in front; onResume creates a new timer
        // because a cancelled Timer cannot schedule again.
        timer.cancel();
        if (googleApiClient != null) googleApiClient.disconnect();
    }

    @Override
    public void onResume() {
        super.onResume();
        final int delay = 5000; // first slide change after 5 seconds
        final int period = 5000; // repeat the action after every 5 seconds
        timer = new Timer();
        // Timer runs this task on its own thread, so the page change is posted to the UI thread.
        TimerTask task = new TimerTask() {
            public void run() {
                runOnUiThread(new Runnable() {
                    public void run() {
                        int nextItem = viewPager.getCurrentItem() + 1;
                        // Wraps after the last of three pages: from page 2 the next index is 3,
                        // which becomes 0.
                        if(nextItem >= 3) nextItem=0;
                        viewPager.setCurrentItem(nextItem);
                    }
                });
            }
        };
        // The first advance happens 5000 ms after resume, then every 5000 ms until onPause cancels
        // the timer.
        timer.schedule(task, delay, period);
    }
}
