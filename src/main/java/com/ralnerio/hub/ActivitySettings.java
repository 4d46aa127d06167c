/*
 * Settings screen that hosts FragmentPrivacy, links to ActivityPassword for a password change and
 * lets the user rename the account. The username field is filled from the stored profile, and a
 * save press validates the text and checks connectivity before sending it to the server. The
 * plain-text reply decides the outcome: "Success" writes the new name into the local profile and
 * into ActivityMain.me, "Username exists" marks the field as taken, and anything else shows a
 * toast.
 */
package com.ralnerio.hub;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputLayout;
import com.ralnerio.hub.data.DatabaseHelper;
import com.ralnerio.hub.fragments.FragmentPrivacy;
import com.ralnerio.hub.models.User;
import com.ralnerio.hub.utils.Tools;

import java.io.IOException;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ActivitySettings extends AppCompatActivity {

    private TextInputLayout tilUsername;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        // Only on first creation: after a configuration change the fragment manager restores the
        // existing FragmentPrivacy, and a second replace would only rebuild it.
        if (savedInstanceState == null)
            getSupportFragmentManager().beginTransaction().replace(R.id.frameLayout, new FragmentPrivacy()).commit();
        findViewById(R.id.tvChangePassword).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(ActivitySettings.this, ActivityPassword.class).putExtra("Type", 2));
            }
        });
        // ActivityEditCVExtra sends users here to change the username shown in their CV link.
        tilUsername = findViewById(R.id.tilUsername);
        tilUsername.getEditText().setText(new DatabaseHelper(this).getProfile().getUsername());
        findViewById(R.id.tvSaveUsername).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String username = tilUsername.getEditText().getText().toString().trim();
                // The whole trimmed text must match: "ab" fails on length, "john doe" fails on the
                // space, and "john_doe.1" passes.
                if (!username.matches("[A-Za-z0-9._]{3,30}"))
                    tilUsername.setError("Use 3 to 30 letters, digits, dots or underscores");
                else if (!Tools.isOnline(ActivitySettings.this))
                    Toast.makeText(ActivitySettings.this, "No internet connection", Toast.LENGTH_SHORT).show();
                else
                    updateUsername(username);
            }
        });
        findViewById(R.id.ibBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    private void updateUsername(final String username) {
        // Clears an earlier error so a stale "taken" message does not stay up while the new
        // request runs.
        tilUsername.setError(null);
        Tools.getApi(this).updateToken(username, 36).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // Starts empty so that a missing body or a failed read matches neither known reply
                // and ends in the generic toast.
                String answer = "";
                try {
                    if (response.body() != null)
                        answer = response.body().string();
                } catch (IOException ignored) {
                }
                if (answer.equals("Success")) {
                    // The stored profile is updated first, then ActivityMain.me only when it is
                    // set, so both copies show the new name without a refetch.
                    DatabaseHelper db = new DatabaseHelper(ActivitySettings.this);
                    User profile = db.getProfile();
                    profile.setUsername(username);
                    db.updateProfile(profile);
                    if (ActivityMain.me != null)
                        ActivityMain.me.setUsername(username);
                    Toast.makeText(ActivitySettings.this, "Username updated", Toast.LENGTH_SHORT).show();
                } else if (answer.equals("Username exists"))
                    tilUsername.setError("This username is taken");
                else
                    Toast.makeText(ActivitySettings.this, "Something went wrong", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // Only network-level failures arrive here; an HTTP error status goes to onResponse
                // and is judged by its body text.
                Toast.makeText(ActivitySettings.this, "Unable to connect to the server", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
