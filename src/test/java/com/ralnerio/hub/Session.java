package com.ralnerio.hub;

import android.content.Intent;
import android.widget.EditText;


import com.google.android.material.textfield.TextInputLayout;
import com.ralnerio.hub.utils.Tools;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

/** Test helper: accounts on the stand-in server, and signing in through ActivityLogin as a user does. */
final class Session {
    static final String PASSWORD = "secret123";

    private Session() {}

    /** A new account on the server (the seeded ones are shared by all tests); returns its email. */
    static String register(String firstName) throws Exception {
        String email = firstName.toLowerCase() + System.nanoTime() + "@example.com";
        Tools.getApi(RuntimeEnvironment.getApplication())
                .createUser(firstName, "Test", email, "", PASSWORD, 0, 7).execute();
        return email;
    }

    /** A new account that finished onboarding as a student of college 1 (CSE); returns its email. */
    static String student(String firstName) throws Exception {
        String email = register(firstName);
        com.ralnerio.hub.utils.Api api = Tools.getApi(RuntimeEnvironment.getApplication());
        String uid = api.login(email, PASSWORD, 1).execute().body().getAsJsonArray("user").get(0).getAsJsonObject().get("uid").getAsString();
        api.updateAuthExtra(uid, 0, 1, "CSE", 22, "", 11).execute();
        return email;
    }

    /** Signs in on ActivityLogin and returns the intent it starts (ActivityMain, or onboarding for a new account), not one
     *  an earlier screen started (e.g. ActivityLanding opening ActivityMain for the user signed in before). */
    static Intent signIn(String email) throws Exception {
        final ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
        while (shadowOf(login).getNextStartedActivity() != null) ;
        ((EditText) login.findViewById(R.id.etEmail)).setText(email);
        ((TextInputLayout) login.findViewById(R.id.textInputLayout)).getEditText().setText(PASSWORD);
        login.findViewById(R.id.btnSignIn).performClick();
        final Intent[] next = new Intent[1];
        Run.until("sign in", () -> (next[0] = shadowOf(login).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Signs in and starts ActivityMain as the app does after sign-in. */
    static ActivityController<ActivityMain> main(String email) throws Exception {
        return Robolectric.buildActivity(ActivityMain.class, signIn(email)).setup();
    }
}
