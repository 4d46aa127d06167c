/*
 * Drives the profile, CV and project screens under Robolectric and checks both what the screens
 * show and what the API later returns for the account. Each test registers accounts through
 * Session, often seeds data with direct Api calls made as whichever account last signed in, then
 * clicks through activities built by main, start and open, which record their controllers in the
 * shared started list. Helpers find views by id, click popup-menu items in the newest window,
 * answer file pickers from the cache dir, and wait on conditions through Run.until. After each
 * test, settle tears down the recorded screens and waits for the HTTP client's dispatcher to
 * drain.
 */
package com.ralnerio.hub;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.ralnerio.hub.data.DatabaseHelper;
import com.ralnerio.hub.data.SharedPreference;
import com.ralnerio.hub.utils.Api;
import com.ralnerio.hub.utils.Tools;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import okhttp3.Dispatcher;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import retrofit2.Retrofit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Profile and CV jobs against the stand-in server. */
public class ProfileJobsTest extends AppTest {

    /**
     * Controllers of the activities built through main and start in the current test, in build
     * order. settle destroys each one and then empties the list, so this static list does not
     * carry screens into the next test. Activities built directly with Robolectric.buildActivity
     * are not added.
     */
    private static final List<ActivityController<?>> started = new ArrayList<>();

    /**
     * Screens of earlier tests stay registered on the process-wide LocalBroadcastManager; answering this test's broadcasts
     * they would point Tools.getApi (and so the JWT it sends) at their own app. setUp starts a fresh manager, settle
     * closes this test's screens and lets its calls finish.
     */
    @After
    public void settle() throws Exception {
        for (ActivityController<?> c : started) c.pause().stop().destroy();
        started.clear();
        // Api is a Retrofit proxy whose invocation handler is an inner class of Retrofit, so its
        // synthetic this$0 field leads to the Retrofit instance, and from there to the
        // OkHttpClient whose dispatcher counts in-flight calls.
        Object handler = Proxy.getInvocationHandler(api());
        Field retrofit = handler.getClass().getDeclaredField("this$0");
        retrofit.setAccessible(true);
        final Dispatcher calls = ((OkHttpClient) ((Retrofit) retrofit.get(handler)).callFactory()).dispatcher();
        // Waits until no call is running or queued, so this test's replies are handled before the
        // next test starts.
        Run.until("calls done", () -> calls.runningCallsCount() + calls.queuedCallsCount() == 0);
    }

    private static Api api() {
        return Tools.getApi(RuntimeEnvironment.getApplication());
    }

    /**
     * Builds the main screen signed in as email through Session and records its controller so
     * settle can tear it down.
     */
    private static ActivityMain main(String email) throws Exception {
        ActivityController<ActivityMain> c = Session.main(email);
        started.add(c);
        return c.get();
    }

    /**
     * setup takes the activity through create, start and resume, so its views are laid out and
     * accept clicks; the controller is recorded for teardown.
     */
    private static <T extends Activity> T start(Class<T> cls, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        started.add(c);
        return c.get();
    }

    /**
     * The wait on tvStrength is the signal that the profile tab's layout has been inflated, so
     * callers can look up its views right after this returns.
     */
    private static ActivityMain profileTab(String email) throws Exception {
        final ActivityMain main = main(email);
        main.findViewById(R.id.rlProfile).performClick();
        Run.until("profile tab", () -> main.findViewById(R.id.tvStrength) != null);
        return main;
    }

    /** the next screen the activity starts, created */
    private static <T extends Activity> T open(Activity from, Class<T> cls) throws Exception {
        return start(cls, next(from, cls));
    }

    /**
     * getNextStartedActivity removes the intent it returns, so the result is kept in a one-slot
     * array that the lambda can assign. The class-name check then fails the test if the screen
     * opened something else. Because the intent is consumed, a second call for the same launch
     * would not see it again.
     */
    private static Intent next(Activity from, Class<?> cls) throws Exception {
        final Intent[] next = new Intent[1];
        Run.until(cls.getSimpleName(), () -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        assertEquals(cls.getName(), next[0].getComponent().getClassName());
        return next[0];
    }

    /**
     * Goes from the profile tab's full-resume link to the owner's CV and returns only once the
     * basic-info card is visible.
     */
    private static ActivityCV myCv(String email) throws Exception {
        ActivityMain main = profileTab(email);
        main.findViewById(R.id.tvFullResume).performClick();
        final ActivityCV cv = open(main, ActivityCV.class);
        Run.until("cv", () -> cv.findViewById(R.id.cvBasicInfo).getVisibility() == View.VISIBLE);
        return cv;
    }

    /** clicks an item of the popup menu or list dialog shown last */
    private static void menu(String title) throws Exception {
        // Walks the window views from last added to first, so the newest popup wins over older
        // windows holding a list with the same text. In each window it uses the first AbsListView
        // found depth-first and compares items by their String.valueOf text.
        ArrayList<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
        for (int i = windows.size() - 1; i >= 0; i--) {
            AbsListView list = find(windows.get(i), AbsListView.class);
            if (list != null)
                for (int p = 0; p < list.getAdapter().getCount(); p++)
                    if (title.equals(String.valueOf(list.getAdapter().getItem(p)))) {
                        // With a null view, the position is passed as both the position and the
                        // id.
                        list.performItemClick(null, p, p);
                        Run.until("menu", () -> true);
                        return;
                    }
        }
        // Reached only when no window has an item whose text equals title exactly.
        fail("no menu item " + title);
    }

    /**
     * Depth-first, pre-order search: returns v itself if it matches, otherwise the first match
     * among its children in index order, otherwise null. Used for list views inside windows and
     * for the first page view of a ViewPager.
     */
    private static <V> V find(View v, Class<V> cls) {
        if (cls.isInstance(v)) return cls.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                V found = find(((ViewGroup) v).getChildAt(i), cls);
                if (found != null) return found;
            }
        return null;
    }

    private static void type(Activity a, int id, String text) {
        set(a.findViewById(id), text);
    }

    private static void type(Dialog d, int id, String text) {
        set(d.findViewById(id), text);
    }

    /**
     * Takes either a TextInputLayout, writing into its inner EditText, or a bare EditText; any
     * other view type fails the cast.
     */
    private static void set(View v, String text) {
        (v instanceof TextInputLayout ? ((TextInputLayout) v).getEditText() : (EditText) v).setText(text);
    }

    /**
     * Joins the texts under the window's decor view through Run.texts. Tests match substrings in
     * it and sometimes count occurrences by splitting on a phrase.
     */
    private static String shown(Activity a) {
        return Run.texts(a.getWindow().getDecorView());
    }

    private static void shows(final Activity a, final String text) throws Exception {
        Run.until(text, () -> shown(a).contains(text));
    }

    /**
     * ShadowToast.showedToast matches any toast shown since the last reset, not only the latest
     * one. Tests that expect the same message twice therefore call ShadowToast.reset between the
     * two waits.
     */
    private static void toast(final String text) throws Exception {
        Run.until("toast " + text, () -> ShadowToast.showedToast(text));
    }

    /** answers the file picker the activity opened with a file of the given name */
    private static void pick(Activity a, String name, byte[] data) throws Exception {
        // Writes data into the app cache dir so the file URI resolves, then takes the last
        // startActivityForResult request and answers it with RESULT_OK and that URI, as a system
        // picker would. It must follow the click that opened the picker; with no recorded request,
        // request is null and reading its intent throws.
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Files.write(f.toPath(), data);
        ShadowActivity.IntentForResult request = shadowOf(a).getNextStartedActivityForResult();
        shadowOf(a).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
    }

    private static void idleDialogs() throws Exception {
        // Passes when there is no dialog, the latest dialog is closed, or it is not a
        // ProgressDialog, so it holds only while a progress dialog is still on screen.
        Run.until("progress", () -> ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing()
                || !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
    }

    /**
     * Reads the CV straight from the API as the currently signed-in account, so assertions check
     * stored data rather than only the screen.
     */
    private static JsonObject cvOf(String username) throws Exception {
        return api().getCV(username, 0).execute().body();
    }

    /**
     * Edits basic info, contact details and hobbies, then adds an education entry with an uploaded
     * logo, an uploaded file attachment and a link attachment, and finally checks the stored CV
     * field by field.
     */
    @Test
    public void editCvBasicInfoContactHobbiesAndAnEntryWithLogoAndAttachments() throws Exception {
        String email = Session.register("Nisha");
        final ActivityCV cv = myCv(email);
        // A fresh account starts with cv_count 0; after the basic-info, contact and hobbies saves
        // below it reads 1.
        assertEquals(0, signedIn(email).get("cv_count").getAsInt());
        cv.findViewById(R.id.ivEditBasicInfo).performClick();
        ActivityEditCVExtra edit = open(cv, ActivityEditCVExtra.class);
        ((TextInputLayout) edit.findViewById(R.id.tilGender)).getEditText().performClick();
        menu("Female");
        edit.findViewById(R.id.cbGender).performClick();
        type(edit, R.id.tilSummary, "Builds line-following robots");
        edit.findViewById(R.id.cbSummary).performClick();
        edit.findViewById(R.id.tvEditResumeSave).performClick();
        shows(cv, "Builds line-following robots");
        assertTrue(shown(cv).contains("Female"));

        cv.findViewById(R.id.ivEditContactDetails).performClick();
        edit = open(cv, ActivityEditCVExtra.class);
        type(edit, R.id.etPAddress, "12 Lake Road");
        edit.findViewById(R.id.cbPAddress).performClick();
        // cbSame makes the current address follow the permanent one, so the saved text appears in
        // two places on the CV.
        edit.findViewById(R.id.cbSame).performClick();
        edit.findViewById(R.id.cbCAddress).performClick();
        edit.findViewById(R.id.tvEditResumeSave).performClick();
        // Splitting on the address gives three pieces when it appears twice with text on both
        // sides, for example "a X b X c". That is how the wait counts the two address lines.
        Run.until("addresses", () -> shown(cv).split("12 Lake Road").length == 3);

        cv.findViewById(R.id.fabAdd).performClick();
        menu("Hobbies");
        edit = open(cv, ActivityEditCVExtra.class);
        type(edit, R.id.etHobbies, "Chess, trekking");
        edit.findViewById(R.id.tvEditResumeSave).performClick();
        shows(cv, "Chess, trekking");
        assertEquals(1, signedIn(email).get("cv_count").getAsInt());

        cv.findViewById(R.id.fabAdd).performClick();
        menu("Education");
        final ActivityEditCVExtra entry = open(cv, ActivityEditCVExtra.class);
        type(entry, R.id.tilCVTitle, "B.Tech Electronics");
        type(entry, R.id.tilInstitute, "North Valley Institute");
        type(entry, R.id.tilToTime, "2024");
        entry.findViewById(R.id.ivEditLogo).performClick();
        menu("Choose File");
        // Only a JPEG start marker plus a few bytes; the test checks the stored logo URL pattern,
        // not the image.
        pick(entry, "logo.jpg", new byte[]{(byte) 0xFF, (byte) 0xD8, 1, 2, 3});
        // Waits for the logo upload's progress dialog to close first; otherwise getLatestDialog
        // below would return the progress dialog instead of the attachment dialog.
        idleDialogs();
        entry.findViewById(R.id.ivAddAttachment).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        type(dialog, R.id.tilTitle, "Marksheet");
        dialog.findViewById(R.id.llUpload).performClick();
        menu("Choose File");
        pick(entry, "marks.pdf", "%PDF-1.4 marks".getBytes());
        // Saving with a picked file uploads it, so the count is awaited. The link-only attachment
        // added next is counted immediately after its save.
        dialog.findViewById(R.id.tvSave).performClick();
        final RecyclerView attachments = entry.findViewById(R.id.rvAttachments);
        Run.until("uploaded attachment", () -> attachments.getAdapter().getItemCount() == 1);
        entry.findViewById(R.id.ivAddAttachment).performClick();
        dialog = ShadowDialog.getLatestDialog();
        type(dialog, R.id.tilTitle, "Project page");
        type(dialog, R.id.tilLink, "https://example.org/robot");
        dialog.findViewById(R.id.tvSave).performClick();
        assertEquals(2, attachments.getAdapter().getItemCount());
        entry.findViewById(R.id.tvEditResumeSave).performClick();
        shows(cv, "B.Tech Electronics");

        // ActivityMain.me holds the signed-in user, whose username keys the CV request.
        JsonObject stored = cvOf(ActivityMain.me.getUsername());
        JsonObject basic = stored.getAsJsonObject("cv");
        assertEquals("Female~1", basic.get("gender").getAsString());
        assertEquals("12 Lake Road!`~1", basic.get("c_address").getAsString());
        assertEquals("Chess, trekking", basic.get("hobbies").getAsString());
        JsonObject education = stored.getAsJsonArray("cv_extras").get(0).getAsJsonObject();
        // The logo and file attachment URLs are matched by pattern rather than exact value; the
        // link attachment is stored exactly as typed.
        assertTrue(education.get("logo").getAsString().matches("https://uploads.example/\\d+\\.jpg"));
        JsonArray files = education.getAsJsonArray("attachments");
        assertTrue(files.get(0).getAsJsonObject().get("link").getAsString().matches("https://uploads.example/\\d+\\.pdf"));
        assertEquals("https://example.org/robot", files.get(1).getAsJsonObject().get("link").getAsString());
    }

    /**
     * Seeds one CV entry for the signed-in account directly through the API, with every other
     * field empty; type names the section, for example Educations.
     */
    private static void entry(String title, String institute, String to, String type) throws Exception {
        api().updateCVExtra("", title, "", institute, "", "", to, "", "", "", type, "", 4).execute();
    }

    /**
     * Seeds a skill for the signed-in account through updateBasicInfo, passing title with the
     * other fields null.
     */
    private static void skill(String title) throws Exception {
        api().updateBasicInfo(title, null, null, null, null, "0", null, 6).execute();
    }

    /**
     * Fills in and submits the keyword dialog that the last add-skill click opened; the caller
     * must click that button first.
     */
    private static void addSkill(String title) throws Exception {
        Dialog dialog = ShadowDialog.getLatestDialog();
        type(dialog, R.id.acTvKeyword, title);
        dialog.findViewById(R.id.btnAdd).performClick();
    }

    /**
     * Opens the options menu of the row at that adapter position and picks item. After a Remove
     * the later rows shift up, so a second call at the same position acts on a different entry.
     */
    private static void rowMenu(RecyclerView list, int row, String item) throws Exception {
        Run.item(list, row).findViewById(R.id.ivOptions).performClick();
        menu(item);
    }

    @Test
    public void viewCvAsOwnerAndAsAnotherUser() throws Exception {
        String email = Session.register("Kiran");
        skill("Java");
        entry("M.Sc Physics", "Lakeshore University", "2023", "Educations");
        final ActivityCV cv = myCv(email);
        String username = ActivityMain.me.getUsername(), uid = ActivityMain.me.getSqlId();
        // The owner's own CV shows their email; the same CV seen by another account below must
        // not.
        assertTrue(shown(cv).contains(email));
        cv.findViewById(R.id.ivAddSkill).performClick();
        addSkill("Kotlin");
        shows(cv, "Kotlin");
        // The download button starts an ACTION_VIEW intent whose URL is built from the username,
        // which is checked below.
        cv.findViewById(R.id.ibDownload).performClick();
        Intent download = shadowOf(cv).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals("https://resumehub.example/" + username + "/resume/download", download.getDataString());
        // The added skill is stored second, after the seeded one, so new skills go to the end.
        assertEquals("Kotlin", cvOf(username).getAsJsonArray("skills").get(1).getAsJsonObject().get("title").getAsString());

        // Registering and opening a second account switches the session, so the profile below is
        // viewed as someone else.
        main(Session.register("Omar"));
        final ActivityProfile profile = start(ActivityProfile.class, new Intent(RuntimeEnvironment.getApplication(), ActivityProfile.class).putExtra("User Id", uid));
        Run.until("profile", () -> shown(profile).contains("Kiran Test") && profile.findViewById(R.id.tvFullResume).getVisibility() == View.VISIBLE);
        profile.findViewById(R.id.tvFullResume).performClick();
        final ActivityCV other = open(profile, ActivityCV.class);
        shows(other, "Kotlin");
        assertTrue(shown(other).contains("resumehub.example/" + username));
        assertTrue(!shown(other).contains(email));
        // For a non-owner, every edit and add control on the CV is hidden.
        assertEquals(View.GONE, other.findViewById(R.id.ivEditBasicInfo).getVisibility());
        assertEquals(View.GONE, other.findViewById(R.id.ivAddSkill).getVisibility());
        assertEquals(View.GONE, other.findViewById(R.id.fabAdd).getVisibility());
    }

    /** A profile the server no longer has (an error status, no body): taps on its picture, connect and connections do nothing. */
    @Test
    public void profileThatIsGoneIgnoresTaps() throws Exception {
        main(Session.register("Ravi"));
        final ActivityProfile profile = start(ActivityProfile.class, new Intent(RuntimeEnvironment.getApplication(), ActivityProfile.class).putExtra("User Id", "999999"));
        // Waits for the loading dialog to close, which shows the reply was handled; this relies on
        // the screen having shown a dialog.
        Run.until("reply", () -> !ShadowDialog.getLatestDialog().isShowing());
        for (int id : new int[]{R.id.ivDp, R.id.tvConnect, R.id.tvConnections})
            profile.findViewById(id).performClick();
        // None of the three taps started an activity.
        assertEquals(null, shadowOf(profile).getNextStartedActivity());
    }

    @Test
    public void manageEntriesOfOneTypeAndSkills() throws Exception {
        String email = Session.register("Leela");
        entry("Class X", "City School", "2016", "Educations");
        entry("Class XII", "City School", "2018", "Educations");
        entry("B.Tech", "North Valley Institute", "2022", "Educations");
        skill("Java");
        skill("Go");
        final ActivityCV cv = myCv(email);
        cv.findViewById(R.id.ivEditEducation).performClick();
        ActivityEditCVExtras edit = open(cv, ActivityEditCVExtras.class);
        RecyclerView list = edit.findViewById(R.id.recyclerView);
        // The assertions below fit rows ordered B.Tech, Class XII, Class X. Ticking row 2 hides
        // Class X. Remove at row 1 drops Class XII, leaving B.Tech, Class X. Move to Top at row 1
        // then gives Class X, B.Tech, with Class X saved with visibility 0.
        Run.item(list, 2).findViewById(R.id.cbVisibility).performClick();
        rowMenu(list, 1, "Remove");
        rowMenu(list, 1, "Move to Top");
        edit.findViewById(R.id.tvSave).performClick();
        Run.until("saved", edit::isFinishing);
        // The hidden entry drops off the CV while the visible one stays.
        Run.until("cv redrawn", () -> !shown(cv).contains("Class X"));
        assertTrue(shown(cv).contains("B.Tech"));
        JsonArray stored = cvOf(ActivityMain.me.getUsername()).getAsJsonArray("cv_extras");
        assertEquals(2, stored.size());
        assertEquals("Class X", stored.get(0).getAsJsonObject().get("title").getAsString());
        assertEquals(0, stored.get(0).getAsJsonObject().get("visibility").getAsInt());
        assertEquals("B.Tech", stored.get(1).getAsJsonObject().get("title").getAsString());

        cv.findViewById(R.id.ivEditSkills).performClick();
        edit = open(cv, ActivityEditCVExtras.class);
        list = edit.findViewById(R.id.recyclerView);
        edit.findViewById(R.id.fabAdd).performClick();
        addSkill("Rust");
        final RecyclerView skills = list;
        // Rows are Java, Go, Rust. Remove at row 1 drops Go, and Move to Top at row 1 lifts Rust,
        // giving Rust then Java as stored.
        Run.until("skill added", () -> skills.getAdapter().getItemCount() == 3);
        rowMenu(list, 1, "Remove");
        rowMenu(list, 1, "Move to Top");
        edit.findViewById(R.id.tvSave).performClick();
        Run.until("skills saved", edit::isFinishing);
        JsonArray saved = cvOf(ActivityMain.me.getUsername()).getAsJsonArray("skills");
        assertEquals(2, saved.size());
        assertEquals("Rust", saved.get(0).getAsJsonObject().get("title").getAsString());
        assertEquals("Java", saved.get(1).getAsJsonObject().get("title").getAsString());
        // Matching Go with a trailing newline keeps other words containing Go from counting as the
        // chip.
        Run.until("chips", () -> shown(cv).contains("Rust") && !shown(cv).contains("Go\n"));
    }

    /** signs the API in as this account (the JWT the next setup calls carry); returns its uid */
    private static String login(String email) throws Exception {
        return signedIn(email).get("uid").getAsString();
    }

    /**
     * Logs in again and returns the first user object of the reply. Each call therefore also
     * switches which account later API calls act as, including calls made inside Run.until checks.
     */
    private static JsonObject signedIn(String email) throws Exception {
        return api().login(email, Session.PASSWORD, 1).execute().body().getAsJsonArray("user").get(0).getAsJsonObject();
    }

    /**
     * Wraps a string as a plain-text RequestBody, the form in which updateProfile takes its
     * fields.
     */
    private static RequestBody text(String s) {
        return RequestBody.create(MediaType.parse("text/plain"), s);
    }

    private static JsonObject profileOf(String uid) throws Exception {
        return api().getProfile(uid, null, null, 5).execute().body();
    }

    @Test
    public void editProfileWithPictureAndSkills() throws Exception {
        String email = Session.register("Arjun");
        skill("Java");
        skill("SQL");
        final ActivityMain main = profileTab(email);
        String uid = ActivityMain.me.getSqlId();
        // Waits until both seeded skills are in the local database before opening the editor,
        // whose skills list is edited below.
        Run.until("skills", () -> new DatabaseHelper(main).getAllSkills().size() == 2);
        main.findViewById(R.id.ivEdit).performClick();
        final ActivityEditProfile edit = open(main, ActivityEditProfile.class);
        type(edit, R.id.tilName, "Arjun Mehta");
        type(edit, R.id.tilHeadline, "Robotics student");
        type(edit, R.id.tilCurrentLocation, "Pune");
        type(edit, R.id.tilIntroVideo, "https://youtu.be/abc123");
        edit.findViewById(R.id.tvAddEmail).performClick();
        type(edit, R.id.tilSecEmail, "arjun.alt@example.com");
        type(edit, R.id.tilContact, "9000000001");
        edit.findViewById(R.id.ivEdit).performClick();
        menu("Choose from Gallery");
        pick(edit, "me.jpg", new byte[]{(byte) 0xFF, (byte) 0xD8, 9, 9});
        edit.findViewById(R.id.ivAddSkill).performClick();
        addSkill("Python");
        RecyclerView skills = edit.findViewById(R.id.recyclerView);
        // Starting from Java, SQL, Python: Shift Down on row 0 gives SQL, Java, Python. Remove on
        // row 0 then leaves Java, Python, the two stored skills asserted below.
        Run.item(skills, 0).findViewById(R.id.ivEndorse).performClick();
        menu("Shift Down");
        Run.item(skills, 0).findViewById(R.id.ivEndorse).performClick();
        menu("Remove");
        edit.findViewById(R.id.tvDone).performClick();
        toast("Update Successful");
        assertTrue(edit.isFinishing());
        shows(main, "Arjun Mehta");
        assertTrue(shown(main).contains("Robotics student"));

        JsonObject profile = profileOf(uid);
        JsonObject user = profile.getAsJsonArray("user").get(0).getAsJsonObject();
        assertTrue(user.get("dp").getAsString().matches("https://server.example/\\d+\\.jpg"));
        assertEquals("Pune", user.get("current_location").getAsString());
        assertEquals("https://youtu.be/abc123", user.get("intro_video").getAsString());
        assertEquals("arjun.alt@example.com", user.get("s_email").getAsString());
        assertEquals("9000000001", user.get("contact").getAsString());
        JsonArray saved = profile.getAsJsonArray("skills");
        assertEquals(2, saved.size());
        assertEquals("Java", saved.get(0).getAsJsonObject().get("title").getAsString());
        assertEquals("Python", saved.get(1).getAsJsonObject().get("title").getAsString());

        // With a picture and an intro video set, tapping the picture offers a menu; View Profile
        // Picture passes the stored picture URL as the Link extra.
        main.findViewById(R.id.ivDp).performClick();
        menu("View Profile Picture");
        Intent picture = next(main, ActivityFullscreenImage.class);
        assertEquals(user.get("dp").getAsString(), picture.getStringExtra("Link"));
        start(ActivityFullscreenImage.class, picture);
        main.findViewById(R.id.ivDp).performClick();
        menu("View Intro Video");
        assertEquals("abc123", next(main, ActivityVideo.class).getStringExtra("Video Id"));
    }

    @Test
    public void introVideoOpensFromMyPicture() throws Exception {
        String email = Session.register("Zoya");
        String uid = login(email);
        skill("Dance");
        // Sets the intro video and location directly; the picture argument is null.
        api().updateProfile(text(uid), text(""), text("Zoya"), text("Test"), text(""), null, text("Goa"), text("https://youtu.be/xyz"),
                text(""), text("Choreographer"), text(""), text(""), text(""), 14).execute();
        final ActivityMain main = profileTab(email);
        Run.until("skills", () -> new DatabaseHelper(main).getAllSkills().size() == 1);
        // Here a single tap on the picture goes straight to the video screen, with no menu in
        // between.
        main.findViewById(R.id.ivDp).performClick();
        ActivityVideo video = open(main, ActivityVideo.class);
        WebView web = video.findViewById(R.id.webView);
        assertEquals("https://brightpath.example/video/intro/link=https://youtu.be/xyz", shadowOf(web).getLastLoadedUrl());
        // The shadow WebView does not load pages, so the test fires onPageFinished itself before
        // checking that the main layout is visible.
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        assertEquals(View.VISIBLE, video.findViewById(R.id.clMain).getVisibility());
        String text = shown(video);
        assertTrue(text, text.contains("Zoya Test") && text.contains("Choreographer") && text.contains("Goa"));
        assertEquals("Dance", ((TextView) Run.item(video.findViewById(R.id.recyclerView), 0).findViewById(R.id.tvTitle)).getText().toString());
    }

    @Test
    public void anotherUsersProfileConnectEndorseMessageAndConnections() throws Exception {
        String bela = Session.register("Bela");
        String belaId = login(bela);
        skill("Welding");
        String chetan = Session.register("Chetan");
        String chetanId = login(chetan);
        // Each login call switches the account that the following updateNetworkStats acts as,
        // building links among the three accounts before the viewer opens the screen.
        api().updateNetworkStats(belaId, 4).execute();
        login(bela);
        api().updateNetworkStats(chetanId, 1).execute();
        String anil = Session.register("Anil");
        String anilId = login(anil);
        api().updateNetworkStats(chetanId, 4).execute();
        login(chetan);
        api().updateNetworkStats(anilId, 1).execute();
        login(bela);
        api().updateNetworkStats(anilId, 4).execute();

        final ActivityMain main = main(anil);
        final DatabaseHelper db = new DatabaseHelper(main);
        final SharedPreference pref = new SharedPreference(main);
        // Waits until the local network table holds the profile's account and the beta flag is
        // set, both loaded after sign-in, before opening the profile.
        Run.until("network", () -> db.userExistInNS(belaId, 1) && pref.isBetaUser());
        final ActivityProfile profile = start(ActivityProfile.class, new Intent(main, ActivityProfile.class).putExtra("User Id", belaId));
        final TextView connect = profile.findViewById(R.id.tvConnect);
        // The preceding calls leave this viewer facing an Accept button on the profile.
        Run.until("profile", () -> "Accept".contentEquals(connect.getText()));
        assertTrue(shown(profile).contains("Bela Test") && shown(profile).contains("Welding"));

        profile.findViewById(R.id.tvConnections).performClick();
        // Two fragments plus two occurrences of the shared connection's name (three pieces after
        // splitting) mark the connections sheet as filled.
        Run.until("connections sheet", () -> profile.getSupportFragmentManager().getFragments().size() == 2
                && shown(profile).split("Chetan Test").length == 3);

        Run.item(profile.findViewById(R.id.recyclerView), 0).findViewById(R.id.ivEndorse).performClick();
        Run.until("endorsed", () -> profileOf(belaId).getAsJsonArray("skills").get(0).getAsJsonObject().get("e_count").getAsInt() == 1);

        // The button cycles Accept, Remove Connection, which asks for confirmation, then Connect,
        // Cancel Request and back to Connect, each step checked by label or toast.
        connect.performClick();
        Run.until("accepted", () -> "Remove Connection".contentEquals(connect.getText()));
        toast("You are connected with Bela now");
        connect.performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Remove connection", shadowOf(confirm).getTitle().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        toast("Connection removed");
        assertEquals("Connect", connect.getText().toString());
        connect.performClick();
        Run.until("invited", () -> "Cancel Request".contentEquals(connect.getText()));
        connect.performClick();
        toast("Request cancelled");
        assertEquals("Connect", connect.getText().toString());
        // After the remove and the cancelled request, the profile's stored connection count is 1.
        assertEquals(1, profileOf(belaId).getAsJsonArray("user").get(0).getAsJsonObject().get("connection_count").getAsInt());

        profile.findViewById(R.id.tvMessage).performClick();
        Intent chat = shadowOf(profile).getNextStartedActivity();
        assertEquals(ActivityChat.class.getName(), chat.getComponent().getClassName());
        assertEquals(belaId, chat.getStringExtra("uid"));
    }

    /**
     * Posts a project as the signed-in account and returns the raw response body, which the tests
     * use as the project id.
     */
    private static String project(String title, String status) throws Exception {
        return api().postProject(null, title, "A small build", "", "Electronics", "Electronics_Robotics", "Idea", "robots", "<p>Build log</p>",
                status, "", 8).execute().body().string();
    }

    /**
     * Linear search of the user's project list by pid; returns null when absent, which the delete
     * checks rely on.
     */
    private static JsonObject myProject(String uid, String pid) throws Exception {
        for (JsonElement e : api().getProject(uid, 12).execute().body().getAsJsonArray("projects"))
            if (e.getAsJsonObject().get("pid").getAsString().equals(pid)) return e.getAsJsonObject();
        return null;
    }

    /**
     * SwipeRefreshLayout has no public way to fire its listener, so reflection reads the private
     * mListener and calls onRefresh directly.
     */
    private static void pullToRefresh(View root) throws Exception {
        Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) f.get(root.findViewById(R.id.swipeRefreshLayout))).onRefresh();
    }

    @Test
    public void myProfileTabProjectsSuggestionsAndRefresh() throws Exception {
        String email = Session.register("Tara");
        String uid = login(email);
        skill("Soldering");
        String published = project("Line Follower", "P");
        String draft = project("Weather Station", "U");
        // Another account posts a project and credits the first one; back as the first account, a
        // further postCredits call follows. After that the shared project counts among its
        // published ones: two published and one draft.
        login(Session.register("Omkar"));
        String shared = project("Rover", "P");
        api().postCredits(shared, uid, "", "Wiring", 2, "P", 9).execute();
        login(email);
        api().postCredits(shared, null, null, null, 0, null, 42).execute();
        final ActivityMain main = profileTab(email);
        final RecyclerView rvPublished = main.findViewById(R.id.rvPublished), rvDraft = main.findViewById(R.id.rvUnPublished);
        Run.until("projects", () -> rvPublished.getAdapter().getItemCount() == 2 && rvDraft.getAdapter().getItemCount() == 1);
        String text = shown(main);
        assertTrue(text, text.contains("Tara Test") && text.contains("Beginner") && text.contains("Soldering") && text.contains("Add CV")
                && text.contains("Line Follower") && text.contains("Rover") && text.contains("Weather Station"));
        // Toggling the switch is checked through the ofo flag in a fresh login reply.
        main.findViewById(R.id.swOpen).performClick();
        Run.until("open for opportunities", () -> signedIn(email).get("ofo").getAsInt() == 1);

        main.findViewById(R.id.ivDropDown).performClick();
        ViewPager pager = main.findViewById(R.id.viewPager);
        assertEquals(5, pager.getAdapter().getCount());
        shows(main, "Add your profile picture");
        // find returns the pager's first descendant in depth-first order, which is used to click
        // the current suggestion card's button.
        find(pager, View.class).findViewById(R.id.tvButton).performClick();
        next(main, ActivityEditProfile.class);

        // row looks up the position from ActivityMain's static published list, so that list is
        // taken to match the adapter order.
        rowMenu(rvPublished, row(published), "Edit");
        assertEquals(published, next(main, ActivityAddProject.class).getStringExtra("Pid"));
        rowMenu(rvPublished, row(published), "Change Visibility");
        Dialog privacy = ShadowDialog.getLatestDialog();
        ((RadioButton) privacy.findViewById(R.id.rbContributors)).setChecked(true);
        privacy.findViewById(R.id.tvSave).performClick();
        toast("Saved");
        assertEquals(2, myProject(uid, published).get("privacy").getAsInt());

        rowMenu(rvDraft, 0, "Remove");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        toast("Project deleted");
        assertEquals(0, rvDraft.getAdapter().getItemCount());
        assertEquals(null, myProject(uid, draft));
        // Resets toasts so that the second wait for the same message needs a new toast.
        ShadowToast.reset();
        rowMenu(rvPublished, row(shared), "Remove");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        toast("Project deleted");
        assertEquals(null, myProject(uid, shared));
        // Removing the shared project from this profile leaves it on the server with one credit.
        assertEquals(1, api().getProject(shared, 14).execute().body().getAsJsonArray("credits").size());

        // Published goes from 2 to 1 after the removal and back to 2 once the new project appears;
        // the refresh is what brings it in.
        project("Solar Tracker", "P");
        final SwipeRefreshLayout swipe = main.findViewById(R.id.swipeRefreshLayout);
        // Setting refreshing first gives the wait below a state to watch clear when the refresh
        // ends.
        swipe.setRefreshing(true);
        pullToRefresh(main.getWindow().getDecorView());
        Run.until("refresh done", () -> !swipe.isRefreshing());
        Run.until("refreshed", () -> rvPublished.getAdapter().getItemCount() == 2);
        shows(main, "Solar Tracker");
    }

    /**
     * Index of pid in ActivityMain's static published list, or -1 when it is missing.
     */
    private static int row(String pid) {
        for (int i = 0; i < ActivityMain.publishedProjectList.size(); i++)
            if (ActivityMain.publishedProjectList.get(i).getPid().equals(pid)) return i;
        return -1;
    }

    @Test
    public void myAchievementsAndAcceptingAnOffer() throws Exception {
        // Uses an existing account that already has one achievement and one certificate.
        final ActivityMain main = profileTab("asha@example.com");
        final RecyclerView received = main.findViewById(R.id.rvReceived);
        Run.until("achievements", () -> received.getAdapter().getItemCount() == 1
                && ((RecyclerView) main.findViewById(R.id.rvCertificates)).getAdapter().getItemCount() == 1);
        String text = shown(main);
        assertTrue(text, text.contains("Earned for securing first title in Campus Build hackathon") && text.contains("x 1")
                && text.contains("Internship certificate from Android Intern") && text.contains("Android Intern company shortlisted you"));
        Run.item(main.findViewById(R.id.rvCertificates), 0).findViewById(R.id.tvViewLetter).performClick();
        Intent certificate = next(main, ActivityPdfViewer.class);
        assertEquals("Certificate (Android Intern)", certificate.getStringExtra("Paper Name"));
        Run.item(received, 0).findViewById(R.id.tvAccept).performClick();
        Run.until("accepted", () -> received.getAdapter().getItemCount() == 0);
        shows(main, "Accepted");
    }

    /** a plain HTTP host for files a user links to; answers GET /<name> with the bytes given */
    private static HttpServer fileHost(final Map<String, byte[]> files, final List<String> hits) throws Exception {
        // Port 0 lets the system choose a free port, read back later through getAddress.
        HttpServer host = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        host.createContext("/", ex -> {
            hits.add(ex.getRequestURI().getPath());
            // Records each path, strips the leading slash to look up the file, and answers 404
            // with no body (length -1) for unknown names.
            byte[] body = files.get(ex.getRequestURI().getPath().substring(1));
            ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) ex.getResponseBody().write(body);
            ex.close();
        });
        host.start();
        return host;
    }

    private static byte[] jpeg() throws Exception {
        // A real 40x30 JPEG written by ImageIO, so the image view has something it can decode; the
        // pixels are all zero.
        BufferedImage image = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    @Test
    public void cvAttachmentsOpenInTheViewers() throws Exception {
        Map<String, byte[]> files = new HashMap<>();
        // A minimal PDF body, compared byte for byte with the viewer's cached copy below.
        files.put("report.pdf", "%PDF-1.4\n1 0 obj<</Type/Catalog>>endobj\ntrailer<</Root 1 0 R>>\n%%EOF".getBytes());
        files.put("photo.jpg", jpeg());
        final List<String> hits = new CopyOnWriteArrayList<>();
        HttpServer host = fileHost(files, hits);
        String base = "http://localhost:" + host.getAddress().getPort() + "/";
        try {
            String email = Session.register("Ira");
            api().updateCVExtra("", "Diploma", "", "Lakeshore Polytechnic", "", "", "2021", "", "", "", "Educations",
                    "[{\"title\":\"Report\",\"link\":\"" + base + "report.pdf\"},{\"title\":\"Photo\",\"link\":\"" + base + "photo.jpg\"}]", 4).execute();
            ActivityCV cv = myCv(email);
            RecyclerView attachments = Run.item(cv.findViewById(R.id.rvEducation), 0).findViewById(R.id.rvAttachments);
            Run.item(attachments, 0).findViewById(R.id.tvTitle).performClick();
            final ActivityPdfViewer pdf = open(cv, ActivityPdfViewer.class);
            Run.until("pdf fetched", () -> hits.contains("/report.pdf") && !ShadowDialog.getLatestDialog().isShowing());
            assertEquals("report.pdf", ((TextView) pdf.findViewById(R.id.tvCredits)).getText().toString());
            boolean kept = false;
            // Passes if any .pdf in the cache dir has exactly the served bytes.
            for (File f : pdf.getCacheDir().listFiles())
                kept |= f.getName().endsWith(".pdf") && Arrays.equals(files.get("report.pdf"), Files.readAllBytes(f.toPath()));
            assertTrue("the viewer holds the linked file", kept);
            Run.item(attachments, 1).findViewById(R.id.tvTitle).performClick();
            final ActivityFullscreenImage image = open(cv, ActivityFullscreenImage.class);
            final ImageView iv = image.findViewById(R.id.ivFullscreen);
            Run.until("image fetched", () -> hits.contains("/photo.jpg") && iv.getDrawable() != null);
            image.findViewById(R.id.ivDownload).performClick();
            toast("Downloading...");
        } finally {
            // Stopped in finally so the port is freed even when an assertion fails.
            host.stop(0);
        }
    }

    private static ActivityEditCVExtra newEntry(ActivityCV cv, String item) throws Exception {
        cv.findViewById(R.id.fabAdd).performClick();
        menu(item);
        return open(cv, ActivityEditCVExtra.class);
    }

    /**
     * Clicks save expecting a refusal, and waits for the given complaint toast.
     */
    private static void save(ActivityEditCVExtra edit, String complaint) throws Exception {
        edit.findViewById(R.id.tvEditResumeSave).performClick();
        toast(complaint);
    }

    /**
     * Confirms the date dialog with its preset date, then waits until the field is filled.
     */
    private static void pickDate(ActivityEditCVExtra edit, int field) throws Exception {
        ((TextInputLayout) edit.findViewById(field)).getEditText().performClick();
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        final EditText date = ((TextInputLayout) edit.findViewById(field)).getEditText();
        Run.until("date", () -> date.length() > 0);
    }

    @Test
    public void cvEntriesOfEveryOtherTypeNeedTheirFields() throws Exception {
        final ActivityCV cv = myCv(Session.register("Uma"));
        ActivityEditCVExtra e = newEntry(cv, "Work Experience");
        save(e, "Enter designation");
        type(e, R.id.tilCVTitle, "Robotics Intern");
        type(e, R.id.tilInstitute, "Demo Labs");
        save(e, "Select from date");
        pickDate(e, R.id.tilFromTime);
        // The open end is satisfied by ticking cbPresent rather than picking a to date.
        save(e, "Select to date");
        e.findViewById(R.id.cbPresent).performClick();
        e.findViewById(R.id.tvEditResumeSave).performClick();
        shows(cv, "Robotics Intern");
        cv.findViewById(R.id.ivEditWork).performClick();
        ActivityEditCVExtras works = open(cv, ActivityEditCVExtras.class);
        rowMenu(works.findViewById(R.id.recyclerView), 0, "Edit");
        e = open(works, ActivityEditCVExtra.class);
        assertEquals("Robotics Intern", ((TextInputLayout) e.findViewById(R.id.tilCVTitle)).getEditText().getText().toString());
        assertTrue(((CheckBox) e.findViewById(R.id.cbPresent)).isChecked());
        e.findViewById(R.id.tvEditResumeSave).performClick();
        Run.until("edited", e::isFinishing);
        JsonObject work = cvOf(ActivityMain.me.getUsername()).getAsJsonArray("cv_extras").get(0).getAsJsonObject();
        assertEquals("Robotics Intern", work.get("title").getAsString());
        assertEquals("Demo Labs", work.get("institute").getAsString());

        e = newEntry(cv, "Trainings and Certificates");
        save(e, "Enter title");
        type(e, R.id.tilCVTitle, "PCB Design");
        save(e, "Enter organization");
        type(e, R.id.tilInstitute, "Maker Academy");
        pickDate(e, R.id.tilFromTime);
        e.findViewById(R.id.cbPresent).performClick();
        e.findViewById(R.id.tvEditResumeSave).performClick();
        shows(cv, "PCB Design");

        e = newEntry(cv, "Achievements");
        type(e, R.id.tilCVTitle, "Robo Race winner");
        save(e, "Select date");
        pickDate(e, R.id.tilFromTime);
        e.findViewById(R.id.tvEditResumeSave).performClick();
        shows(cv, "Robo Race winner");

        e = newEntry(cv, "Extracurricular Activities");
        save(e, "Enter event name");
        type(e, R.id.tilCVTitle, "Drama club");
        e.findViewById(R.id.tvEditResumeSave).performClick();
        shows(cv, "Drama club");

        JsonArray stored = cvOf(ActivityMain.me.getUsername()).getAsJsonArray("cv_extras");
        assertEquals(4, stored.size());
        // The four entries are stored newest first, so index 3 is the work entry, whose open end
        // is stored as Present; index 1 is the achievement, whose to_time holds a picked date.
        assertEquals("Present", stored.get(3).getAsJsonObject().get("to_time").getAsString());
        assertEquals("Work Experience", stored.get(3).getAsJsonObject().get("type").getAsString());
        assertTrue(stored.get(1).getAsJsonObject().get("to_time").getAsString().matches("\\d+ \\w{3} \\d{4}"));
    }

    @Test
    public void cvEditorsRefuseIncompleteInputAndCloseOffline() throws Exception {
        String email = Session.register("Veda");
        skill("Java");
        final ActivityCV cv = myCv(email);
        cv.findViewById(R.id.ivAddSkill).performClick();
        // A blank keyword is refused, and so is one that differs from an existing skill only by
        // spaces and letter case.
        addSkill(" ");
        toast("Add a skill");
        cv.findViewById(R.id.ivAddSkill).performClick();
        addSkill(" java ");
        toast("Already added");

        cv.findViewById(R.id.ivEditBasicInfo).performClick();
        ActivityEditCVExtra basic = open(cv, ActivityEditCVExtra.class);
        type(basic, R.id.tilName, " ");
        save(basic, "Enter your name");

        ActivityEditCVExtra entry = newEntry(cv, "Education");
        entry.findViewById(R.id.ivAddAttachment).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.tvSave).performClick();
        toast("Enter a title");
        type(dialog, R.id.tilTitle, "Certificate");
        dialog.findViewById(R.id.tvSave).performClick();
        toast("Insert a file or a link");
        type(dialog, R.id.tilLink, "https://example.org/cert");
        dialog.findViewById(R.id.tvSave).performClick();
        RecyclerView attachments = entry.findViewById(R.id.rvAttachments);
        rowMenu(attachments, 0, "Edit");
        dialog = ShadowDialog.getLatestDialog();
        assertEquals("https://example.org/cert", ((TextInputLayout) dialog.findViewById(R.id.tilLink)).getEditText().getText().toString());
        type(dialog, R.id.tilTitle, "Award letter");
        dialog.findViewById(R.id.tvSave).performClick();
        assertEquals("Award letter", ((TextView) Run.item(attachments, 0).findViewById(R.id.tvTitle)).getText().toString());
        rowMenu(attachments, 0, "Remove");
        assertEquals(0, attachments.getAdapter().getItemCount());
        // Nothing in this part was saved, so cv_count is still 0.
        assertEquals(0, signedIn(email).get("cv_count").getAsInt());

        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, each screen shows a toast and finishes during setup. These
        // activities are built directly, not recorded in started, and the extras give each screen
        // the inputs it reads.
        shadowOf(cm).setActiveNetworkInfo(null);
        for (Class<? extends Activity> screen : Arrays.asList(ActivityCV.class, ActivityEditCVExtras.class, ActivityProfile.class)) {
            ShadowToast.reset();
            Activity a = Robolectric.buildActivity(screen, new Intent().putExtra("type", "Skill").putExtra("User Id", "1")).setup().get();
            assertEquals("No internet connection", ShadowToast.getTextOfLatestToast());
            assertTrue(a.isFinishing());
        }
    }

    @Test
    public void editProfileRefusesABlankNameAndATakenContact() throws Exception {
        String other = Session.register("Wasim");
        String otherId = login(other);
        api().updateProfile(text(otherId), text(""), text("Wasim"), text("Test"), text(""), null, text(""), text(""), text(""), text(""),
                text(""), text("9111111111"), text(""), 14).execute();
        final ActivityMain main = profileTab(Session.register("Xena"));
        main.findViewById(R.id.ivEdit).performClick();
        ActivityEditProfile edit = open(main, ActivityEditProfile.class);
        type(edit, R.id.tilName, "  ");
        edit.findViewById(R.id.tvDone).performClick();
        toast("Enter your full name");
        type(edit, R.id.tilName, "Xena Q");
        type(edit, R.id.tilContact, "9111111111");
        edit.findViewById(R.id.tvDone).performClick();
        toast("This contact number is already registered with another account");
        assertTrue(!edit.isFinishing());
        // The refused save left the account's stored contact empty.
        assertEquals("", profileOf(ActivityMain.me.getSqlId()).getAsJsonArray("user").get(0).getAsJsonObject().get("contact").getAsString());
    }

    @Test
    public void privateProfileHidesContactConnectionsAndCv() throws Exception {
        String email = Session.register("Yash");
        String uid = login(email);
        entry("Diploma", "Lakeshore Polytechnic", "2020", "Educations");
        api().updateProfile(text(uid), text(""), text("Yash"), text("Test"), text(""), null, text(""), text(""), text(""), text(""),
                text(""), text("9222222222"), text(""), 14).execute();
        // Together with the connection set up below, this updateToken call produces the
        // restrictions the other viewer sees.
        api().updateToken("2~2~0~2~2~2", 13).execute();
        api().updateNetworkStats("1", 4).execute();
        login("asha@example.com");
        api().updateNetworkStats(uid, 1).execute();
        main(Session.register("Zain"));
        final ActivityProfile profile = start(ActivityProfile.class, new Intent(RuntimeEnvironment.getApplication(), ActivityProfile.class).putExtra("User Id", uid));
        // The connection count stays visible even though the list behind it is withheld.
        Run.until("profile", () -> shown(profile).contains("Yash Test") && shown(profile).contains("1\nConnections"));
        assertEquals(View.GONE, profile.findViewById(R.id.tvFullResume).getVisibility());
        assertEquals(View.GONE, profile.findViewById(R.id.tvContact).getVisibility());
        assertEquals(View.GONE, profile.findViewById(R.id.tvShowContact).getVisibility());
        profile.findViewById(R.id.tvConnections).performClick();
        Run.until("idle", () -> true);
        // Tapping the connections count opens no sheet.
        assertEquals(0, profile.getSupportFragmentManager().getFragments().size());
    }
}
