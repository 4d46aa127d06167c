/*
 * Checks the two ways the app's first screen can go. With no stored profile, ActivityLanding waits
 * for the server's constants and branches, shows its sign-in link, and opens ActivityLogin when
 * that link is tapped. With a signed-in profile, it goes straight to ActivityMain and finishes
 * itself. Both cases rely on AppTest's reset before each test and its wait for requests to land.
 */
package com.ralnerio.hub;

import android.content.Intent;

import com.ralnerio.hub.data.DatabaseHelper;
import com.ralnerio.hub.data.SharedPreference;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app's start: ActivityLanding against the running stand-in server. Also the README's "start the app" command. */
public class AppStartTest extends AppTest {

    @Test
    public void landingShowsSignInAndFetchesConstants() throws Exception {
        ActivityController<ActivityLanding> controller = Robolectric.buildActivity(ActivityLanding.class).setup();
        final ActivityLanding activity = controller.get();
        final SharedPreference preference = new SharedPreference(activity);
        // The landing screen fetches skills and branch keys in the background. Polling the stored
        // preferences until both lists are non-empty keeps the text check from racing that fetch.
        Run.until("constants and branches", () -> preference.getSkills() != null && !preference.getSkills().isEmpty()
                && preference.getBranchKeys() != null && !preference.getBranchKeys().isEmpty());
        String shown = Run.texts(activity.getWindow().getDecorView());
        System.out.println("First screen shows:\n" + shown);
        assertTrue(shown.contains("Already have an account? Sign In."));

        activity.findViewById(R.id.tvSignIn).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityLogin.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void storedProfileGoesStraightToTheMainScreen() throws Exception {
        String email = Session.register("Stored");
        Session.signIn(email);
        // Only create() runs, so the redirect to ActivityMain has to be started during creation
        // for the next started intent to be found.
        ActivityLanding landing = Robolectric.buildActivity(ActivityLanding.class).create().get();
        Intent next = shadowOf(landing).getNextStartedActivity();
        assertEquals(ActivityMain.class.getName(), next.getComponent().getClassName());
        assertTrue(landing.isFinishing());
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class, next).setup().get();
        // ActivityMain sends its own requests on setup. Waiting for them and their callbacks
        // before the finishing check makes sure no late callback closed the screen unnoticed.
        requestsLanded();
        assertFalse(main.isFinishing());
        assertEquals(email, new DatabaseHelper(main).getProfile().getEmail());
    }
}
