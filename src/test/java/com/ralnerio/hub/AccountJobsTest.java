/*
 * Drives the account screens end to end under Robolectric. Each test opens real activities, clicks
 * their views and follows the intents they start. It then checks toasts, dialogs, the local
 * database, shared preferences and, through Tools.getApi, what the server stored. Helpers find the
 * next started activity of a class, open it from that intent, type into fields and log in directly
 * over the API. Run.until is handed a named condition to wait on, and accounts come from Session.
 * Sign-up emails include nanoTime so repeated runs do not collide with accounts made earlier.
 */
package com.ralnerio.hub;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.JsonObject;
import com.ralnerio.hub.data.DatabaseHelper;
import com.ralnerio.hub.data.SharedPreference;
import com.ralnerio.hub.utils.Tools;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.HashSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Account jobs: sign up (email, Google), sign in, reset and change password, onboarding, log out. */
public class AccountJobsTest extends AppTest {

    /**
     * Each poll pops one started intent, so intents for other screens seen on the way are dropped.
     */
    private static Intent next(final Activity activity, final Class<?> target) throws Exception {
        final Intent[] found = new Intent[1];
        Run.until(target.getSimpleName(), () -> {
            Intent i = shadowOf(activity).getNextStartedActivity();
            if (i != null && i.getComponent() != null && i.getComponent().getClassName().equals(target.getName())) found[0] = i;
            return found[0] != null;
        });
        return found[0];
    }

    /**
     * setup takes the activity through create, start and resume, so its views exist and listeners
     * are wired before any click.
     */
    private static <T extends Activity> T open(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    private static void type(Activity a, int id, String text) {
        View v = a.findViewById(id);
        // Password fields are TextInputLayouts, so text goes into their inner EditText; plain ids
        // are cast directly.
        EditText e = v instanceof TextInputLayout ? ((TextInputLayout) v).getEditText() : (EditText) v;
        e.setText(text);
    }

    private static void toast(final String text) throws Exception {
        // Waits because this toast may follow an asynchronous server reply; local checks elsewhere
        // read the latest toast at once.
        Run.until("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private static JsonObject login(String email, String password) throws Exception {
        // Logs in straight through the API to read the server's stored user, bypassing the
        // screens; the account is the first element of the user array.
        return Tools.getApi(RuntimeEnvironment.getApplication()).login(email, password, 1).execute().body()
                .get("user").getAsJsonArray().get(0).getAsJsonObject();
    }

    private static void offline() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, Tools.isOnline reports offline for the rest of the test.
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    @Test
    public void signUpWithEmailFromLandingOpensTheApp() throws Exception {
        ActivityLanding landing = open(ActivityLanding.class, null);
        landing.findViewById(R.id.btnJoinNow).performClick();
        ActivitySignUp signUp = open(ActivitySignUp.class, next(landing, ActivitySignUp.class));
        // The email is unique per run, so sign-up is not refused as already registered.
        String email = "nila" + System.nanoTime() + "@example.com";
        type(signUp, R.id.etFirstName, "Nila");
        type(signUp, R.id.etLastName, "Rao");
        type(signUp, R.id.etEmail, email);
        type(signUp, R.id.textInputLayout, "pass1234");
        signUp.findViewById(R.id.btnJoinNow).performClick();
        // Sign-up hands over to the login screen with Auto Login set, which opens the main screen
        // with no typing.
        Intent auto = next(signUp, ActivityLogin.class);
        assertTrue(auto.getBooleanExtra("Auto Login", false));
        ActivityLogin login = open(ActivityLogin.class, auto);
        ActivityMain main = open(ActivityMain.class, next(login, ActivityMain.class));
        // The first name is checked in the local profile, the last name on the server record.
        assertEquals("Nila", new DatabaseHelper(main).getProfile().getFirstName());
        assertEquals("Rao", login(email, "pass1234").get("last_name").getAsString());
    }

    @Test
    public void joinNowOnLoginOpensSignUpAndSignUpChecksItsFields() throws Exception {
        ActivityLogin login = open(ActivityLogin.class, null);
        login.findViewById(R.id.btnJoinNow).performClick();
        ActivitySignUp signUp = open(ActivitySignUp.class, next(login, ActivitySignUp.class));
        // Each rejected click shows the next field's error: first name, email format, then
        // password length. The last name stays empty, yet the error after it concerns the email.
        signUp.findViewById(R.id.btnJoinNow).performClick();
        toast("Enter your first name");
        type(signUp, R.id.etFirstName, "Nila");
        type(signUp, R.id.etEmail, "nila@");
        signUp.findViewById(R.id.btnJoinNow).performClick();
        toast("Invalid email address");
        type(signUp, R.id.etEmail, "asha@example.com");
        type(signUp, R.id.textInputLayout, "12345");
        signUp.findViewById(R.id.btnJoinNow).performClick();
        toast("Password should be at least 6 characters long");
        type(signUp, R.id.textInputLayout, "123456");
        signUp.findViewById(R.id.btnJoinNow).performClick();
        // The email typed last belongs to an existing account, so a valid form ends in the
        // already-registered dialog.
        Run.until("email exists dialog", () -> ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog
                && Run.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Email already registered"));
    }

    @Test
    public void signUpWithGoogleSetsAPasswordAndOpensTheApp() throws Exception {
        ActivityLanding landing = open(ActivityLanding.class, null);
        landing.findViewById(R.id.llGoogle).performClick();
        // The Google button starts the sign-in intent for a result, which the test answers itself
        // below.
        Intent request = shadowOf(landing).getNextStartedActivityForResult().intent;
        assertEquals("com.google.android.gms.auth.GOOGLE_SIGN_IN", request.getAction());
        String email = "rahul" + System.nanoTime() + "@example.com";
        // The account carries the family name and photo Uri that the test later expects in the
        // local profile and on the server.
        GoogleSignInAccount account = GoogleSignInAccount.zaa("g1", null, email, "Rahul Kumar Sharma", "Rahul", "Kumar Sharma",
                Uri.parse("https://photos.example/rahul.jpg"), Long.MAX_VALUE / 1000, "g1", new HashSet<>());
        // The account travels back under the googleSignInAccount extra with RESULT_OK.
        shadowOf(landing).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("googleSignInAccount", account));
        Intent toPassword = next(landing, ActivityPassword.class);
        // The password screen is opened with Type 1; in that mode it hides back and demands a
        // password, as checked next.
        assertEquals(1, toPassword.getIntExtra("Type", -1));
        ActivityPassword password = open(ActivityPassword.class, toPassword);
        assertFalse(password.findViewById(R.id.ibBack).isShown());
        password.findViewById(R.id.btnNext).performClick();
        toast("Enter a password for your account");
        type(password, R.id.textInputLayout, "pass1234");
        password.findViewById(R.id.btnNext).performClick();
        ActivityMain main = open(ActivityMain.class, next(password, ActivityMain.class));
        assertEquals("Kumar Sharma", new DatabaseHelper(main).getProfile().getLastName());
        JsonObject user = login(email, "pass1234");
        assertEquals("Kumar Sharma", user.get("last_name").getAsString());
        assertEquals("https://photos.example/rahul.jpg", user.get("dp").getAsString());
    }

    @Test
    public void googleResultWithoutAccountShowsError() throws Exception {
        ActivityLanding landing = open(ActivityLanding.class, null);
        landing.findViewById(R.id.llGoogle).performClick();
        Intent request = shadowOf(landing).getNextStartedActivityForResult().intent;
        shadowOf(landing).receiveResult(request, Activity.RESULT_CANCELED, new Intent());
        // A cancelled result with no account gives the error toast; the second click then hits the
        // offline check.
        assertEquals("Unable to sign up using Google", ShadowToast.getTextOfLatestToast());
        offline();
        landing.findViewById(R.id.llGoogle).performClick();
        assertEquals("No internet connection", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void signInStoresTokenProfileAndCollege() throws Exception {
        // Session.signIn hands back the intent that would open the main screen.
        Intent main = Session.signIn("asha@example.com");
        assertEquals(ActivityMain.class.getName(), main.getComponent().getClassName());
        Context app = RuntimeEnvironment.getApplication();
        DatabaseHelper db = new DatabaseHelper(app);
        // The signed-in account has server id 1 and college 1, and the college's name is cached
        // locally.
        assertEquals("1", db.getProfile().getSqlId());
        assertEquals(1, db.getProfile().getCollege());
        assertEquals("North Valley Institute of Technology", db.getCollegeName());
        // A stored JWT means later API calls carry the Token header.
        assertTrue(new SharedPreference(app).getJWT().length() > 10);
        assertTrue(((TextView) open(ActivityMain.class, main).findViewById(R.id.tvUsername)).getText().toString().startsWith("Asha"));
    }

    @Test
    public void signInChecksItsFields() throws Exception {
        ActivityLogin login = open(ActivityLogin.class, null);
        login.findViewById(R.id.btnSignIn).performClick();
        assertEquals("Enter email address", ShadowToast.getTextOfLatestToast());
        type(login, R.id.etEmail, "asha");
        login.findViewById(R.id.btnSignIn).performClick();
        assertEquals("Invalid email address", ShadowToast.getTextOfLatestToast());
        type(login, R.id.etEmail, "asha@example.com");
        login.findViewById(R.id.btnSignIn).performClick();
        assertEquals("Enter password", ShadowToast.getTextOfLatestToast());
        type(login, R.id.textInputLayout, "wrong-password");
        login.findViewById(R.id.btnSignIn).performClick();
        // A wrong password needs a server round trip, so its toast is awaited, unlike the field
        // checks above.
        toast("Check your credentials and try again");
        offline();
        login.findViewById(R.id.btnSignIn).performClick();
        // Offline is reported even with both fields filled.
        assertEquals("No internet connection", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void autoLoginWithStalePasswordShowsTheForm() throws Exception {
        Session.signIn(Session.register("Kiran"));
        // The saved password no longer matches the account, so auto login must fall back to the
        // form and start no activity.
        new SharedPreference(RuntimeEnvironment.getApplication()).setPassword("changed-elsewhere");
        ActivityLogin login = open(ActivityLogin.class, new Intent().putExtra("Auto Login", true));
        Run.until("login form", () -> login.findViewById(R.id.btnSignIn) != null);
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void resetPasswordSendsRecoveryMail() throws Exception {
        ActivityLogin login = open(ActivityLogin.class, null);
        login.findViewById(R.id.tvForgotPassword).performClick();
        ActivityPassword reset = open(ActivityPassword.class, next(login, ActivityPassword.class));
        assertFalse(reset.findViewById(R.id.ibBack).isShown());
        reset.findViewById(R.id.btnReset).performClick();
        assertEquals("Enter email address", ShadowToast.getTextOfLatestToast());
        type(reset, R.id.etEmail, "nobody@example.com");
        reset.findViewById(R.id.btnReset).performClick();
        // The server refuses an unregistered email; a registered one gets the recovery message.
        toast("This email is not registered. Enter your registered email address");
        type(reset, R.id.etEmail, "vikram@example.com");
        reset.findViewById(R.id.btnReset).performClick();
        toast("A recovery email has been sent to your email. Follow the instructions mentioned there.");
    }

    @Test
    public void changePasswordFromSettings() throws Exception {
        String email = Session.register("Tara");
        Session.signIn(email);
        ActivitySettings settings = open(ActivitySettings.class, null);
        settings.findViewById(R.id.tvChangePassword).performClick();
        ActivityPassword change = open(ActivityPassword.class, next(settings, ActivityPassword.class));
        // Opened from settings, the password screen shows back, unlike the Google sign-up and
        // reset modes.
        assertTrue(change.findViewById(R.id.ibBack).isShown());
        type(change, R.id.tilOldPassword, "not-mine");
        change.findViewById(R.id.btnChangePassword).performClick();
        // Old-password and confirm errors are set on the EditText inside each layout, not on the
        // layout.
        assertEquals("Wrong old password", ((TextInputLayout) change.findViewById(R.id.tilOldPassword)).getEditText().getError().toString());
        type(change, R.id.tilOldPassword, Session.PASSWORD);
        type(change, R.id.tilNewPassword, "newpass99");
        type(change, R.id.tilConfirmPassword, "newpass98");
        change.findViewById(R.id.btnChangePassword).performClick();
        assertEquals("Password doesn't match", ((TextInputLayout) change.findViewById(R.id.tilConfirmPassword)).getEditText().getError().toString());
        type(change, R.id.tilConfirmPassword, "newpass99");
        change.findViewById(R.id.btnChangePassword).performClick();
        toast("Password updated");
        // Success finishes the screen and stores the new password locally for auto login.
        assertTrue(change.isFinishing());
        assertEquals("newpass99", new SharedPreference(change).getPassword());
        // The server answers a failed login with uid -1, so the old password must fail and the new
        // one succeed.
        assertEquals("-1", login(email, Session.PASSWORD).get("uid").getAsString());
        assertNotEquals("-1", login(email, "newpass99").get("uid").getAsString());
    }

    private static FragmentGetInfo onboarding(ActivityMain main) throws Exception {
        // A fresh account lands on FragmentGetInfo in frameLayout before anything else.
        Run.until("onboarding at the start", () -> main.getSupportFragmentManager().findFragmentById(R.id.frameLayout) instanceof FragmentGetInfo);
        return (FragmentGetInfo) main.getSupportFragmentManager().findFragmentById(R.id.frameLayout);
    }

    @Test
    public void onboardingStudentStoresCollegeAndReloads() throws Exception {
        String email = Session.register("Ravi");
        ActivityMain main = Session.main(email).get();
        View v = onboarding(main).getView();
        v.findViewById(R.id.btnNext).performClick();
        assertEquals("Select one of the options", ShadowToast.getTextOfLatestToast());
        v.findViewById(R.id.tvStudent).performClick();
        v.findViewById(R.id.btnNext).performClick();
        // The institute step appears later, so it is awaited rather than asserted at once.
        Run.until("institute step", () -> v.findViewById(R.id.llInstitute).isShown());
        v.findViewById(R.id.btnEnter).performClick();
        assertEquals("Select an Institute", ShadowToast.getTextOfLatestToast());
        ((AutoCompleteTextView) v.findViewById(R.id.acTvInstitute)).setText("Riverside College of Engineering");
        v.findViewById(R.id.btnEnter).performClick();
        assertTrue(v.findViewById(R.id.llBranch).isShown());
        v.findViewById(R.id.btnEnter).performClick();
        assertEquals("Select your branch", ShadowToast.getTextOfLatestToast());
        // Position 3 of the branch spinner should give EEE, which is checked below locally and on
        // the server.
        pickBranch(v, 3, R.id.llBatch);
        v.findViewById(R.id.btnEnter).performClick();
        assertEquals("Select a batch", ShadowToast.getTextOfLatestToast());
        v.findViewById(R.id.tv1st).performClick();
        v.findViewById(R.id.btnEnter).performClick();
        // Finishing onboarding goes back through the login screen with Reload set, which then
        // leads home with showCPMessage.
        Intent reload = next(main, ActivityLogin.class);
        assertTrue(reload.getBooleanExtra("Reload", false));
        DatabaseHelper db = new DatabaseHelper(main);
        assertEquals("Riverside College of Engineering", db.getCollegeName());
        Intent home = next(open(ActivityLogin.class, reload), ActivityMain.class);
        assertTrue(home.getBooleanExtra("showCPMessage", false));
        assertEquals(2, db.getProfile().getCollege());
        assertTrue(db.getProfile().getBranchSem().startsWith("EEE"));
        assertEquals("EEE", login(email, Session.PASSWORD).get("branch").getAsString());
    }

    private static void pickBranch(View v, int position, int nextStep) throws Exception {
        ((Spinner) v.findViewById(R.id.spBranch)).setSelection(position);
        // The click repeats until the next step shows, covering a branch list that fills later;
        // nextStep 0 means there is no next step, so one click ends the wait.
        Run.until("branch picked", () -> { v.findViewById(R.id.btnEnter).performClick(); return nextStep == 0 || v.findViewById(nextStep).isShown(); });
    }

    @Test
    public void onboardingFacultyAddsANewInstitute() throws Exception {
        String email = Session.register("Lata");
        ActivityMain main = Session.main(email).get();
        View v = onboarding(main).getView();
        v.findViewById(R.id.tvFaculty).performClick();
        v.findViewById(R.id.btnNext).performClick();
        Run.until("institute step", () -> v.findViewById(R.id.llInstitute).isShown());
        AutoCompleteTextView institute = v.findViewById(R.id.acTvInstitute);
        institute.setText("Hill");
        // Lets the autocomplete filter run on the main looper before the popup is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        assertTrue(institute.isPopupShowing());
        // A single suggestion matches the typed prefix; choosing it reveals the free-text
        // institute field used to add one.
        assertEquals(1, institute.getAdapter().getCount());
        institute.setListSelection(0);
        institute.performCompletion();
        assertTrue(v.findViewById(R.id.etInstitute).isShown());
        v.findViewById(R.id.btnEnter).performClick();
        assertEquals("Enter the institute name", ShadowToast.getTextOfLatestToast());
        String name = "Hilltop Institute " + System.nanoTime();
        ((EditText) v.findViewById(R.id.etInstitute)).setText(name);
        v.findViewById(R.id.btnEnter).performClick();
        // This path has no batch step, so onboarding ends right after the branch; position 1 gives
        // CSE, stored as CSE1.
        pickBranch(v, 1, 0);
        next(open(ActivityLogin.class, next(main, ActivityLogin.class)), ActivityMain.class);
        DatabaseHelper db = new DatabaseHelper(main);
        assertEquals(name, db.getCollegeName());
        assertEquals("CSE1", db.getProfile().getBranchSem());
        JsonObject user = login(email, Session.PASSWORD);
        assertEquals(2, user.get("type").getAsInt());
        // The newly added institute's id is the same in the local profile and on the server.
        assertEquals(db.getProfile().getCollege(), user.get("cid").getAsInt());
    }

    @Test
    public void onboardingOthersSkipsCollege() throws Exception {
        String email = Session.register("Devi");
        ActivityMain main = Session.main(email).get();
        View v = onboarding(main).getView();
        v.findViewById(R.id.tvOthers).performClick();
        v.findViewById(R.id.btnNext).performClick();
        Intent home = next(open(ActivityLogin.class, next(main, ActivityLogin.class)), ActivityMain.class);
        assertTrue(home.getBooleanExtra("showCPMessage", false));
        // Choosing others stores type 1 locally and on the server, with college id 0.
        assertEquals(1, new DatabaseHelper(main).getProfile().getType());
        JsonObject user = login(email, Session.PASSWORD);
        assertEquals(1, user.get("type").getAsInt());
        assertEquals(0, user.get("cid").getAsInt());
    }

    @Test
    public void logoutFromDrawerClearsDataAndReturnsToLanding() throws Exception {
        String email = Session.register("Omar");
        ActivityMain main = Session.main(email).get();
        // Gives the server a token first, so that logout's clearing of fcm_token can be seen.
        Tools.getApi(main).updateToken("device-token", 3).execute();
        String uid = new DatabaseHelper(main).getProfile().getSqlId();
        main.findViewById(R.id.llLogout).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Logout asks for confirmation, and the positive button carries it out.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(open(ActivityLanding.class, next(main, ActivityLanding.class)).findViewById(R.id.btnJoinNow).isShown());
        assertNull(new SharedPreference(main).getJWT());
        // Logout clears the stored JWT and empties the local profile table.
        assertEquals(0, new DatabaseHelper(main).getRowCount("profile"));
        // The profile is read back by uid; an empty fcm_token shows the server no longer holds a
        // push token for this device.
        JsonObject user = Tools.getApi(main).getProfile(uid, null, null, 5).execute().body().get("user").getAsJsonArray().get(0).getAsJsonObject();
        assertEquals("", user.get("fcm_token").getAsString());
    }
}
