/*
 * Sign-up form that checks name, email and password on the device and then asks the server to
 * create the account. The reply body is read as text: "Email exists" opens a dialog that leads to
 * sign-in, an empty body or "Failed" shows an error, and any other text is taken as the new uid.
 * For a uid, the local database is rebuilt and a minimal profile and the password are stored.
 * ActivityLogin is then started in a fresh task with "Auto Login" set.
 */
package com.ralnerio.hub;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputLayout;
import com.ralnerio.hub.data.DatabaseHelper;
import com.ralnerio.hub.data.SharedPreference;
import com.ralnerio.hub.models.User;
import com.ralnerio.hub.utils.Tools;

import java.io.IOException;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ActivitySignUp extends AppCompatActivity {

    /**
     * Kept as a field so both callbacks can dismiss the dialog that createProfile shows.
     */
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up);
        final EditText etFirstName = findViewById(R.id.etFirstName);
        final EditText etLastName = findViewById(R.id.etLastName);
        final EditText etEmail = findViewById(R.id.etEmail);
        final TextInputLayout tilPassword = findViewById(R.id.textInputLayout);

        findViewById(R.id.btnJoinNow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String firstName = etFirstName.getText().toString().trim();
                String email = etEmail.getText().toString().toLowerCase().trim();
                // A missing inner EditText yields an empty password, which the checks below
                // reject.
                String password = tilPassword.getEditText() != null ? tilPassword.getEditText().getText().toString() : "";
                // Checks run in this order and only the first failure is reported. The last name
                // is optional and never checked. The password is not trimmed, so spaces count
                // toward the six-character minimum.
                if (!Tools.isOnline(ActivitySignUp.this))
                    Toast.makeText(ActivitySignUp.this, "No internet connection", Toast.LENGTH_SHORT).show();
                else if (firstName.equals(""))
                    Toast.makeText(ActivitySignUp.this, "Enter your first name", Toast.LENGTH_SHORT).show();
                else if (email.equals(""))
                    Toast.makeText(ActivitySignUp.this, "Enter email address", Toast.LENGTH_SHORT).show();
                else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches())
                    Toast.makeText(ActivitySignUp.this, "Invalid email address", Toast.LENGTH_SHORT).show();
                else if (password.equals(""))
                    Toast.makeText(ActivitySignUp.this, "Enter a password for your account", Toast.LENGTH_SHORT).show();
                else if (password.length() < 6)
                    Toast.makeText(ActivitySignUp.this, "Password should be at least 6 characters long", Toast.LENGTH_SHORT).show();
                else
                    createProfile(firstName, etLastName.getText().toString().trim(), email, password);
            }
        });
        findViewById(R.id.tvSignIn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(ActivitySignUp.this, ActivityLogin.class));
            }
        });
    }

    private void createProfile(final String firstName, final String lastName, final String email, final String password) {
        progressDialog = new ProgressDialog(this, R.style.MyAlertDialogStyle);
        progressDialog.setTitle("Creating Account");
        progressDialog.setMessage("Please wait while we create your account");
        progressDialog.setCancelable(false);
        progressDialog.show();
        Tools.getApi(this).createUser(firstName, lastName, email, "", password, 0, 7).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                progressDialog.dismiss();
                String message = null;
                try {
                    if (response.body() != null)
                        message = response.body().string();
                } catch (IOException ignored) {
                }
                // The constant is compared first, so a null message from a missing body or a
                // failed read does not throw.
                if ("Email exists".equals(message)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(ActivitySignUp.this);
                    builder.setTitle("Email already registered");
                    builder.setMessage("This email is already registered");
                    builder.setPositiveButton("Sign In", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startActivity(new Intent(ActivitySignUp.this, ActivityLogin.class));
                        }
                    });
                    builder.show();
                } else if (message == null || message.equals("") || message.equals("Failed")) {
                    Toast.makeText(ActivitySignUp.this, "Something went wrong", Toast.LENGTH_SHORT).show();
                } else {
                    // The body is the new uid. The profile is stored as ActivityPassword does, then
                    // ActivityLogin's auto-login signs in (token, full profile, college) and opens ActivityMain.
                    DatabaseHelper db = new DatabaseHelper(ActivitySignUp.this);
                    // Recreated before the profile is written, so the new profile row is the one
                    // written just below.
                    db.recreateDatabase(true);
                    // Only the uid (the body text), the names and the email are known here; every
                    // other field is an empty string, a zero or -1.
                    User user = new User(1, message, firstName, lastName, email, "", "", "", "", -1, "", -1, "", "",
                            -1, "", "", "", 0, "", "", "0~0~0~0~0~0", 0);
                    // When updateProfile reports 0, insertProfile is used instead, so the profile
                    // is stored whether or not a row already existed.
                    if (db.updateProfile(user) == 0)
                        db.insertProfile(user);
                    // Saved before ActivityLogin starts, because that screen is opened with no
                    // credentials in its intent.
                    new SharedPreference(ActivitySignUp.this).setPassword(password);
                    Intent intent = new Intent(ActivitySignUp.this, ActivityLogin.class);
                    intent.putExtra("Auto Login", true);
                    // CLEAR_TASK together with NEW_TASK removes this form and everything below it,
                    // so Back from the next screen cannot return to sign-up.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                progressDialog.dismiss();
                Toast.makeText(ActivitySignUp.this, "Something went wrong", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
