/*
 * Drives three password flows chosen by the integer "Type" extra: 0 asks for an email and requests
 * a recovery email, 1 takes a password to finish creating an account from the "Name", "Email" and
 * "Dp" extras, and any other value changes the password of the stored profile. Each flow validates
 * input locally, checks connectivity, then makes one asynchronous createUser call through
 * Tools.getApi. The reply is read as a plain-text body, and the app acts on exact strings such as
 * "Success". The progressDialog field holds the dialog of the request in flight so its callbacks
 * can dismiss it. A successful account creation resets the local database and preferences before
 * it opens ActivityMain.
 */
package com.ralnerio.hub;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.ralnerio.hub.data.DatabaseHelper;
import com.ralnerio.hub.data.SharedPreference;
import com.ralnerio.hub.models.User;
import com.ralnerio.hub.utils.Tools;
import com.google.android.material.textfield.TextInputLayout;

import java.io.IOException;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ActivityPassword extends AppCompatActivity {

    private SharedPreference sharedPreference;
    private DatabaseHelper db;
    /**
     * Read once in onCreate and used by init to pick which of the three layouts to show and wire;
     * a missing extra falls back to 0, the reset flow.
     */
    private int type;
    /**
     * Replaced by each request method before the call is enqueued, so onResponse and onFailure
     * dismiss the dialog of the latest request.
     */
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        db = new DatabaseHelper(this);
        sharedPreference = new SharedPreference(this);
        // The database and preferences are created before init because the account-creation and
        // change-password handlers use them.
        type = getIntent().getIntExtra("Type", 0);
        init();
    }

    private void init() {
        setContentView(R.layout.activity_password);
        // Only one of the three containers is made visible, and only its buttons get listeners, so
        // a view from another branch never reacts.
        if (type == 0) { // Reset password
            findViewById(R.id.clResetPassword).setVisibility(View.VISIBLE);
            EditText etEmail = findViewById(R.id.etEmail);
            findViewById(R.id.btnReset).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Connectivity is checked before the email is validated, so an offline user
                    // sees the network message even for an empty field.
                    if (!Tools.isOnline(ActivityPassword.this)) {
                        Toast.makeText(ActivityPassword.this, "No internet connection", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    String email = etEmail.getText().toString();
                    if (TextUtils.isEmpty(email)) {
                        Toast.makeText(ActivityPassword.this, "Enter email address", Toast.LENGTH_SHORT).show();
                        return;
                    } else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                        Toast.makeText(ActivityPassword.this, "Invalid email address", Toast.LENGTH_SHORT).show();
                        return;
                    } else {
                        resetPassword(email);
                    }
                }
            });
        } else if (type == 1) {
            findViewById(R.id.clEnterPassword).setVisibility(View.VISIBLE);
            TextInputLayout tilPassword = findViewById(R.id.textInputLayout);
            findViewById(R.id.btnNext).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!Tools.isOnline(ActivityPassword.this)) {
                        Toast.makeText(ActivityPassword.this, "No internet connection", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // A TextInputLayout with no child EditText yields an empty string here, which
                    // the empty check below then rejects.
                    String password = tilPassword.getEditText() != null ? tilPassword.getEditText().getText().toString() : "";
                    if (password.equals("")) {
                        Toast.makeText(ActivityPassword.this, "Enter a password for your account", Toast.LENGTH_SHORT).show();
                        return;
                    } else if (password.length() < 6) {
                        Toast.makeText(ActivityPassword.this, "Password should be at least 6 characters long", Toast.LENGTH_SHORT).show();
                        return;
                    } else {
                        // With no "Name" extra the tap does nothing, and no request or message
                        // follows.
                        String name = getIntent().getStringExtra("Name");
                        if (name != null) {
                            // The name is split at the first space only, so "Ana Maria Lopez"
                            // gives first name "Ana" and last name "Maria Lopez", while "Ana"
                            // alone gives an empty last name.
                            String[] tokens = name.split(" ", 2);
                            String firstName = tokens[0];
                            String lastName = tokens.length > 1 ? tokens[1] : "";
                            createProfile(firstName, lastName, getIntent().getStringExtra("Email"),
                                    getIntent().getStringExtra("Dp"), password);
                        }
                    }
                }
            });
        } else { // Change Password
            findViewById(R.id.clChangePassword).setVisibility(View.VISIBLE);
            TextInputLayout tilOldPassword = findViewById(R.id.tilOldPassword);
            TextInputLayout tilNewPassword = findViewById(R.id.tilNewPassword);
            TextInputLayout tilConfirmPassword = findViewById(R.id.tilConfirmPassword);

            findViewById(R.id.btnChangePassword).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!Tools.isOnline(ActivityPassword.this)) {
                        Toast.makeText(ActivityPassword.this, "No internet connection", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    SharedPreference sharedPreference = new SharedPreference(ActivityPassword.this);
                    // The checks run in order and stop at the first failure: old password empty,
                    // old password different from the one saved in SharedPreference, new password
                    // empty, new password shorter than 6 characters, then the confirmation
                    // differing from the new password.
                    if (tilOldPassword.getEditText().getText().toString().equals("")) {
                        Toast.makeText(ActivityPassword.this, "Enter your current password", Toast.LENGTH_SHORT).show();
                        return;
                    } else if (!tilOldPassword.getEditText().getText().toString().equals(sharedPreference.getPassword())) {
                        tilOldPassword.getEditText().setError("Wrong old password");
                        return;
                    } else if (tilNewPassword.getEditText().getText().toString().equals("")) {
                        Toast.makeText(ActivityPassword.this, "Enter a new password", Toast.LENGTH_SHORT).show();
                        return;
                    } else if (tilNewPassword.getEditText().getText().toString().length() < 6) {
                        Toast.makeText(ActivityPassword.this, "Password should be at least 6 characters long", Toast.LENGTH_SHORT).show();
                        return;
                    } else if (!tilConfirmPassword.getEditText().getText().toString().equals(tilNewPassword.getEditText().getText().toString())) {
                        tilConfirmPassword.getEditText().setError("Password doesn't match");
                        return;
                    } else {
                        updatePassword(tilNewPassword.getEditText().getText().toString());
                    }
                }
            });

            findViewById(R.id.tvForgotPassword).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // This screen is restarted in reset mode (Type 0) and the current one is
                    // finished, so Back does not return to the change-password form.
                    Intent intent = new Intent(ActivityPassword.this, ActivityPassword.class);
                    intent.putExtra("Type", 0);
                    startActivity(intent);
                    finish();
                }
            });

            findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });

            findViewById(R.id.ibBack).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
    }

    /**
     * Sends the new password through the same createUser endpoint, with the profile's SQL id in
     * the email position and trailing arguments 1 and 7 instead of createProfile's 0 and 7.
     */
    private void updatePassword(final String password) {
        progressDialog = getProgressDialog();
        progressDialog.setTitle("Updating");
        progressDialog.setMessage("Please wait...");
        progressDialog.show();
        Tools.getApi(this).createUser("", "", db.getProfile().getSqlId(),
                "", password, 1, 7).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                progressDialog.dismiss();
                if (response.body() != null) {
                    try {
                        String message = response.body().string();
                        // Only the exact body "Success" counts as done; any other text, including
                        // other casing, shows the generic error and keeps the screen open.
                        if (message.equals("Success")) {
                            SharedPreference sharedPreference = new SharedPreference(ActivityPassword.this);
                            // The new password is saved locally only after the server accepts it,
                            // because the change-password form compares its old-password field
                            // with this saved value.
                            sharedPreference.setPassword(password);
                            Toast.makeText(ActivityPassword.this, "Password updated", Toast.LENGTH_SHORT).show();
                            finish();
                        } else {
                            Toast.makeText(ActivityPassword.this, "Something went wrong", Toast.LENGTH_SHORT).show();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        Toast.makeText(ActivityPassword.this, "Something went wrong", Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                progressDialog.dismiss();
                Toast.makeText(ActivityPassword.this, "Something went wrong", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Registers the account and, on success, makes the reply the local user's SQL id and replaces
     * the local data with a fresh profile before it opens the main screen.
     */
    private void createProfile(final String firstName, final String lastName, final String email, String dp, final String password) {
        progressDialog = getProgressDialog();
        progressDialog.setTitle("Creating Account");
        progressDialog.setMessage("Please wait while we create your account");
        progressDialog.show();
        Tools.getApi(this).createUser(firstName, lastName, email, dp, password, 0, 7).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                progressDialog.dismiss();
                if (response.body() != null) {
                    try {
                        String message = response.body().string();
                        // The reply is matched against two fixed strings, and any other non-null
                        // body is taken to be the new account's id.
                        if (message.equals("Email exists")) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(ActivityPassword.this);
                            builder.setTitle("Email already registered");
                            builder.setMessage("This email is already registered");
                            builder.setPositiveButton("Sign In", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(ActivityPassword.this, ActivityLogin.class);
                                    // Login opens on top of this screen, which stays in the back
                                    // stack.
                                    startActivity(intent);
                                }
                            });
                            builder.show();
                        } else if (message.equals("Failed")) {
                            Toast.makeText(ActivityPassword.this, "Something went wrong", Toast.LENGTH_SHORT).show();
                        } else {
                            // The database is recreated and the syllabus, faculty, committees and
                            // workshops version counters are set to 0, so no data from an earlier
                            // account stays with the new one.
                            db.recreateDatabase(true);
                            sharedPreference.setSyllabusVersion(0);
                            sharedPreference.setFacultyVersion(0);
                            sharedPreference.setCommitteesVersion(0);
                            sharedPreference.setWorkshopsVersion(0);
                            // The local profile row uses id 1 and stores the server reply as its
                            // SQL id, with most other fields left empty, -1 or 0.
                            User user = new User(1, message, firstName, lastName, email, "", dp,
                                    "", "", -1, "",-1, "", "",
                                    -1, "", "", "", 0, "", "", "0~0~0~0~0~0", 0);
                            // Update-or-insert: if no row was updated, meaning no profile row
                            // existed yet, the user is inserted instead.
                            if (db.updateProfile(user) == 0) {
                                db.insertProfile(user);
                            }
                            sharedPreference.setPassword(password);
                            Tools.getFCMToken(getApplicationContext());
                            Intent intent = new Intent(ActivityPassword.this, ActivityMain.class);
                            // CLEAR_TASK together with NEW_TASK clears the whole task, so this
                            // screen and the sign-up screens before it cannot be reached with
                            // Back.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        Toast.makeText(ActivityPassword.this, "Something went wrong", Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                progressDialog.dismiss();
                Toast.makeText(ActivityPassword.this, "Something went wrong", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Uses the dialog's default "Sending Email" title and message, because unlike the other two
     * requests it does not set its own.
     */
    private void resetPassword(String email) {
        progressDialog = getProgressDialog();
        progressDialog.show();
        Tools.getApi(this).createUser("", "", email, "", "", 0, 12).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                progressDialog.dismiss();
                if (response.body() != null) {
                    try {
                        String message = response.body().string();
                        // Any body other than "Success" is reported as an unregistered email,
                        // whatever the server actually sent.
                        if (message.equals("Success")) {
                            Toast.makeText(ActivityPassword.this, "A recovery email has been sent to your email. Follow the " +
                                    "instructions mentioned there.", Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(ActivityPassword.this, "This email is not registered. Enter your registered email address", Toast.LENGTH_SHORT).show();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        Toast.makeText(ActivityPassword.this, "Something went wrong", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(ActivityPassword.this, "Something went wrong", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                progressDialog.dismiss();
                Toast.makeText(ActivityPassword.this, "Something went wrong", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Builds an indeterminate dialog in MyAlertDialogStyle with the email-sending text as its
     * default; the callers may replace the title and message before showing it.
     */
    private ProgressDialog getProgressDialog() {
        ProgressDialog dialog = new ProgressDialog(this, R.style.MyAlertDialogStyle);
        dialog.setIndeterminate(true);
        dialog.setTitle("Sending Email");
        dialog.setMessage("Please wait...");
        return dialog;
    }
}
