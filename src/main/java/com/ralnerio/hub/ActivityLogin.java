/*
 * Signs a user in against the server, either from the form or, when launched with the "Auto Login"
 * or "Reload" extra, silently with the stored profile email and saved password. On a successful
 * response it stores the token header and builds a User from the reply. It then derives a
 * branch-semester label, resets the local database and cached version counters, saves profile and
 * password, and opens ActivityMain. Users whose type is not 1 and whose college id is 1 or more go
 * there only after fetchCollege rebuilds the local college table. A uid of "-1" or a failed
 * request sends the silent paths back to the form and clears both flags, so later attempts behave
 * as manual logins.
 */
package com.ralnerio.hub;

import android.app.ProgressDialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.ralnerio.hub.data.DatabaseHelper;
import com.ralnerio.hub.data.SharedPreference;
import com.ralnerio.hub.models.User;
import com.ralnerio.hub.utils.Tools;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.JsonObject;

import java.util.Calendar;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ActivityLogin extends AppCompatActivity {

    private DatabaseHelper db;
    private SharedPreference sharedPreference;
    private ProgressDialog progressDialog;
    /**
     * When either flag is set no layout is inflated in onCreate; the form appears only if the
     * silent login fails.
     */
    private boolean autoLogin, reload;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        autoLogin = getIntent().getBooleanExtra("Auto Login", false);
        reload = getIntent().getBooleanExtra("Reload", false);
        db = new DatabaseHelper(this);
        sharedPreference = new SharedPreference(this);
        // The silent path reads db.getProfile(), so it depends on a profile row already being
        // stored.
        if (!autoLogin && !reload) init();
        else fetchProfile(db.getProfile().getEmail(), sharedPreference.getPassword());
    }

    private void init() {
        setContentView(R.layout.activity_login);

        EditText etEmail = findViewById(R.id.etEmail);
        TextInputLayout tilPassword = findViewById(R.id.textInputLayout);

        findViewById(R.id.btnSignIn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The email is lowercased and trimmed, while the password is passed exactly as
                // typed.
                if (tilPassword.getEditText() != null)
                    performSignIn(etEmail.getText().toString().toLowerCase().trim(), tilPassword.getEditText().getText().toString());
            }
        });
        findViewById(R.id.btnJoinNow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(ActivityLogin.this, ActivitySignUp.class));
            }
        });
        findViewById(R.id.tvForgotPassword).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ActivityLogin.this, ActivityPassword.class);
                intent.putExtra("Type", 0);
                startActivity(intent);
            }
        });
    }

    /**
     * The checks run in order: connectivity, non-empty email, email pattern, non-empty password;
     * the first one that fails shows its toast and no request is sent.
     */
    private void performSignIn(String email, String password) {
        if (Tools.isOnline(this)) {
            if (!TextUtils.isEmpty(email)) {
                if (Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                    if (!TextUtils.isEmpty(password))
                        fetchProfile(email, password);
                    else Toast.makeText(ActivityLogin.this.getApplicationContext(), "Enter password", Toast.LENGTH_SHORT).show();
                } else Toast.makeText(this, "Invalid email address", Toast.LENGTH_SHORT).show();
            } else Toast.makeText(this, "Enter email address", Toast.LENGTH_SHORT).show();
        } else Toast.makeText(this, "No internet connection", Toast.LENGTH_SHORT).show();
    }

    private void fetchProfile(final String email, final String password) {
        progressDialog = getProgressDialog();
        // Reload replaces the default dialog text set in getProgressDialog.
        if (reload) {
            progressDialog.setTitle("Setting up account");
            progressDialog.setMessage("Please wait...");
        }
        progressDialog.show();
        Call<JsonObject> loginCall = Tools.getApi(getApplicationContext()).login(email, password, 1);
        loginCall.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(@NonNull Call<JsonObject> call, @NonNull final Response<JsonObject> response) {
                // The Token header is stored for every response, before the body is checked,
                // including responses with no body.
                sharedPreference.setJWT(response.headers().get("Token"));
                final JsonObject result = response.body();
                if (result != null) {
                    JsonObject objUser = result.get("user").getAsJsonArray().get(0).getAsJsonObject();
                    // A uid of "-1" is the rejection case. The silent paths show the form and
                    // clear their flag, while a manual attempt only gets a toast.
                    if (objUser.get("uid").getAsString().equals("-1")) {
                        progressDialog.dismiss();
                        if (autoLogin) {
                            init();
                            autoLogin = false;
                        } else if (reload) {
                            init();
                            reload = false;
                        } else Toast.makeText(ActivityLogin.this, "Check your credentials and try again", Toast.LENGTH_SHORT).show();
                    } else {
                        User user = new User();
                        user.setSqlId(objUser.get("uid").getAsString());
                        user.setFirstName(objUser.get("first_name").getAsString());
                        user.setLastName(objUser.get("last_name").getAsString());
                        user.setEmail(email);
                        user.setsEmail(objUser.get("s_email").getAsString());
                        user.setDp(objUser.get("dp").getAsString());
                        user.setUsername(objUser.get("username").getAsString());
                        user.setIntroVideo(objUser.get("intro_video").getAsString());
                        user.setContact(objUser.get("contact").getAsString());
                        user.setCollege(objUser.get("cid").getAsInt());
                        user.setCollegeName(objUser.get("college_name").getAsString());
                        user.setType(objUser.get("type").getAsInt());
                        user.setStartYear(objUser.get("start_year").getAsInt());
                        user.setHeadline(objUser.get("headline").getAsString());
                        user.setOrganization(objUser.get("organization").getAsString());
                        user.setCurrentLocation(objUser.get("current_location").getAsString());
                        user.setReferralCode(objUser.get("referral_code").getAsString());
                        user.setPrivacies(objUser.get("privacies").getAsString());
                        user.setCvCount(objUser.get("cv_count").getAsInt());
                        sharedPreference.setOpenForOpportunities(objUser.get("ofo").getAsInt() != 0);
                        String branch = objUser.get("branch").getAsString();
                        String branchSem = "Passed Out";
                        // College ids 0 and -1 mean no college and skip straight to "Passed Out".
                        if (user.getCollege() != 0 && user.getCollege() != -1) {
                            // Start year is treated as an offset from 2000. For example start year
                            // 21 in 2024 gives 2024 − 21 − 2000 = 3: August then yields branch +
                            // "7" and March yields branch + "6". Year 4 after June, year 5 or
                            // more, or a negative year all keep "Passed Out".
                            int year = Calendar.getInstance().get(Calendar.YEAR) - user.getStartYear() - 2000;
                            int month = Calendar.getInstance().get(Calendar.MONTH) + 1;
                            // A start year of 1 skips the calculation and leaves "Passed Out".
                            if (user.getStartYear() != 1) {
                                switch (year) {
                                    case 0:
                                        branchSem = branch + "1";
                                        break;
                                    case 1:
                                        branchSem = month > 6? branch + "3": branch + "2";
                                        break;
                                    case 2:
                                        branchSem = month > 6? branch + "5": branch + "4";
                                        break;
                                    case 3:
                                        branchSem = month > 6? branch + "7": branch + "6";
                                        break;
                                    case 4:
                                        if (month <= 6) branchSem = branch + "8";
                                        break;
                                }
                            }
                            user.setBranchSem(branchSem);
                            // Type 2 overrides the computed label with semester 1, whatever the
                            // year.
                            if (user.getType() == 2) user.setBranchSem(branch + "1");
                        } else user.setBranchSem("Passed Out");
                        // The argument passed depends on whether this account's sqlId matches the
                        // one already cached in preferences.
                        if (user.getSqlId().equals(sharedPreference.getSqlId()))
                            db.recreateDatabase(false);
                        else db.recreateDatabase(true);
                        // All four version counters go back to 0 together with the database
                        // rebuild.
                        sharedPreference.setSyllabusVersion(0);
                        sharedPreference.setFacultyVersion(0);
                        sharedPreference.setCommitteesVersion(0);
                        sharedPreference.setWorkshopsVersion(0);
                        sharedPreference.setEmailVerified(objUser.get("email_verified").getAsInt());
                        sharedPreference.setContactVerified(objUser.get("contact_verified").getAsInt());
                        // An update that touches 0 rows is taken to mean there is no profile row
                        // yet, so one is inserted.
                        if (db.updateProfile(user) == 0) db.insertProfile(user);
                        // The password is saved only after a successful login; onCreate's silent
                        // path reads it back later.
                        sharedPreference.setPassword(password);
                        Tools.getFCMToken(getApplicationContext());
                        // Type 1 users go straight to ActivityMain. Other types need the college
                        // data first unless their college id is below 1.
                        if (user.getType() == 1) {
                            if (progressDialog.isShowing()) progressDialog.dismiss();
                            Intent intent = new Intent(ActivityLogin.this, ActivityMain.class);
                            if (reload) intent.putExtra("showCPMessage", true);
                            // These flags clear the whole task, so back from ActivityMain does not
                            // return to the login or landing screens.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                        } else {
                            if (user.getCollege() < 1) {
                                if (progressDialog.isShowing()) progressDialog.dismiss();
                                Intent intent = new Intent(ActivityLogin.this, ActivityMain.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            } else fetchCollege(user.getCollege());
                        }
                    }
                } else showSignInAfterFailure();
            }
            @Override
            public void onFailure(@NonNull Call<JsonObject> call, @NonNull Throwable t) {
                showSignInAfterFailure();
            }
        });
    }

    /**
     * Closes the dialog after a failed login. The automatic and reload paths set no layout before
     * the request, so the sign-in form is shown here.
     */
    private void showSignInAfterFailure() {
        // Guarded because the dialog may already be dismissed, for example after the uid "-1"
        // branch.
        if (progressDialog.isShowing()) progressDialog.dismiss();
        if (autoLogin || reload) {
            init();
            autoLogin = false;
            reload = false;
        }
    }

    private void fetchCollege(final int userCollegeId) {
        // The user's college id is sent as a string, with query code 9.
        Call<JsonObject> courseCall = Tools.getApi(getApplicationContext()).getProfile(String.valueOf(userCollegeId), null, null, 9);
        courseCall.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(@NonNull Call<JsonObject> call, @NonNull Response<JsonObject> response) {
                JsonObject result = response.body();
                if (result != null) {
                    // The table is dropped and then recreated with the full schema, so
                    // insertCollege always writes into an empty table. The local SQLiteDatabase
                    // named db shadows the field, hence the explicit ActivityLogin.this.db for the
                    // helper.
                    db.deleteTable("college");
                    SQLiteDatabase db = ActivityLogin.this.db.getWritableDatabase();
                    String createQuery = "CREATE TABLE IF NOT EXISTS college(college_id INTEGER PRIMARY KEY," +
                            "college_sql_id INTEGER,college_name varchar(255),college_c_versions varchar(100)," +
                            "college_c_versions_values varchar(100),college_branches TEXT,college_branch_keys TEXT," +
                            "college_f_branches TEXT,college_f_branch_keys TEXT,college_manager CHARACTER(36)," +
                            "college_result TEXT,college_features varchar(255),college_is_added INTEGER(1))";
                    db.execSQL(createQuery);
                    JsonObject objCollege = result.get("college").getAsJsonArray().get(0).getAsJsonObject();
                    // Only the first college object is stored, keyed by the user's college id
                    // rather than any id from the response.
                    ActivityLogin.this.db.insertCollege(userCollegeId, objCollege.get("name").getAsString(),
                            objCollege.get("c_versions").getAsString(),
                            objCollege.get("c_versions_values").getAsString(),
                            objCollege.get("branches").getAsString(),
                            objCollege.get("branch_keys").getAsString(),
                            objCollege.get("f_branches").getAsString(),
                            objCollege.get("f_branch_keys").getAsString(),
                            objCollege.get("manager").getAsString(),
                            objCollege.get("result").getAsString(),
                            objCollege.get("features").getAsString(),
                            objCollege.get("is_added").getAsInt());
                    Intent intent = new Intent(ActivityLogin.this, ActivityMain.class);
                    if (reload) intent.putExtra("showCPMessage", true);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    // The dialog is closed only after ActivityMain has been started, so it stays
                    // up for the whole two-request sequence.
                    progressDialog.dismiss();
                } else showSignInAfterFailure();
            }
            @Override
            public void onFailure(@NonNull Call<JsonObject> call, @NonNull Throwable t) {
                showSignInAfterFailure();
            }
        });
    }

    /**
     * Each call creates a new dialog that cannot be cancelled, so the user cannot dismiss it while
     * a request is in flight. fetchProfile may replace its text for the reload path.
     */
    private ProgressDialog getProgressDialog() {
        ProgressDialog progressDialog = new ProgressDialog(this, R.style.MyAlertDialogStyle);
        progressDialog.setTitle("Signing In");
        progressDialog.setMessage("Please wait while we login to your account");
        progressDialog.setCancelable(false);
        return progressDialog;
    }
}
