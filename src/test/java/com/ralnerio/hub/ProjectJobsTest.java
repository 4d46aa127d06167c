/*
 * Robolectric tests that drive the project screens through their real views: adding and editing a
 * project, exploring one, reviews, likes, viewers, saved projects, endorsers, field checks and
 * offline behaviour. After each flow, the server's copy is read back through the app's Api. Static
 * helpers build each activity from the same intent the app would start, type into
 * TextInputLayouts, answer file pickers and popup menus, and run the main looper with settle so
 * posted work runs before asserting. Most tests first call signIn, which loads the constants
 * before signing in. Several tests read static fields of ActivityAddProject (pid, coverLink,
 * loadCount, changeList, creditList, subCategory), so those values are shared by every instance of
 * that screen.
 */
package com.ralnerio.hub;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.ralnerio.hub.data.DatabaseHelper;
import com.ralnerio.hub.data.SharedPreference;
import com.ralnerio.hub.utils.Api;
import com.ralnerio.hub.utils.Tools;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Collections;
import java.util.List;

import jp.wasabeef.richeditor.RichEditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Project jobs: add, edit, explore, likes and viewers, saved projects and endorsers. */
public class ProjectJobsTest extends AppTest {

    /**
     * A new Api is built from the Robolectric application on each call; tests use it both to seed
     * projects and to read back what the screens stored.
     */
    private static Api api() {
        return Tools.getApi(RuntimeEnvironment.getApplication());
    }

    /** runs the main looper for a while, so the tabs' delayed set-up and posted layout passes run */
    private static void settle() {
        // idleFor moves the paused looper's clock forward one second, so only tasks due within
        // that second run; slower work, such as network replies, is still waited for with
        // Run.until.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** starts the app (ActivityLanding fetches the constants, e.g. project categories) and signs in; returns the sql id */
    private static String signIn(String email) throws Exception {
        // Only create() runs on the landing activity, which starts its fetch without driving it
        // further; the preference object reads through that activity's context.
        SharedPreference preference = new SharedPreference(Robolectric.buildActivity(ActivityLanding.class).create().get());
        // The order matters: the constants are stored before the account signs in.
        Run.until("constants", () -> preference.getProjectCategories() != null);
        Session.signIn(email);
        // The id comes from the profile stored on the device, so it belongs to whoever signed in
        // last; tests that call signIn twice switch the active user this way.
        return db().getProfile().getSqlId();
    }

    private static DatabaseHelper db() {
        // A fresh helper is built each call; tests use it to read rows the app wrote, such as the
        // draft under pid "New" and the views table.
        return new DatabaseHelper(RuntimeEnvironment.getApplication());
    }

    /** the intent the profile's "add project" button, or a project card's "Edit", starts */
    private static Intent addIntent(String owner, String pid, String status) {
        // "Edit" is true only for a pid that is neither null nor "New": addIntent(me, null, "U")
        // opens a blank project, while addIntent(me, pid, "P") loads an existing one. Status is
        // passed on unchanged.
        return new Intent(RuntimeEnvironment.getApplication(), ActivityAddProject.class).putExtra("Edit", pid != null && !pid.equals("New"))
                .putExtra("Owner", owner).putExtra("Pid", pid).putExtra("Status", status);
    }

    /** the intent a project card in the feed, search or a profile starts */
    private static Intent exploreIntent(String pid, String owner) {
        return new Intent(RuntimeEnvironment.getApplication(), ActivityExplore.class).putExtra("Pid", pid).putExtra("Uid", owner);
    }

    private static ActivityExplore explore(String pid, String owner) throws Exception {
        ActivityExplore e = open(ActivityExplore.class, exploreIntent(pid, owner));
        // A visible rvReviews is taken as the sign the project has loaded; the null check covers
        // the moment before that layout is inflated.
        Run.until("project shown", () -> e.findViewById(R.id.rvReviews) != null && e.findViewById(R.id.rvReviews).getVisibility() == View.VISIBLE);
        return e;
    }

    private static String shown(Activity a) {
        // The whole window's text becomes one string through Run.texts, so assertions check for
        // parts with contains rather than looking up single views.
        return Run.texts(a.getWindow().getDecorView());
    }

    private static String words(int n) {
        // The copies are joined by single spaces with none at the ends, so words(150) is 150 × 4 +
        // 149 = 749 characters.
        return String.join(" ", Collections.nCopies(n, "word"));
    }

    /** a published project of the signed-in user with one requirement and one attachment, made through the API */
    private static String project(String owner, String title) throws Exception {
        // Creates the project directly through the API with status "P", skipping the add screen;
        // the raw response body is the new pid.
        String pid = api().postProject(owner, title, "Summary", "https://uploads.example/c.jpg", "Electronics", "IoT", "D25", "Arduino",
                words(150), "P", null, 8).execute().body().string();
        // The first requirement carries a quantity of "2", which the explore test expects to see
        // as "Quantity: 2".
        api().postRequirements(pid, "Servo", "MG996R", "2", "H", null, 10).execute();
        // The second requirement carries a link instead of a quantity, and explore is expected to
        // list it under "Firmware" beside "Servo".
        api().postRequirements(pid, "Firmware", "Source", "Link", "Code", "https://code.example/fw", 11).execute();
        return pid;
    }

    private static JsonObject get(String pid, int op) throws Exception {
        // The body is already parsed into a JsonObject; each caller picks the member it needs from
        // the reply to the given op number.
        return api().getProject(pid, op).execute().body();
    }

    private static void type(Object root, int id, String text) {
        // Activity and Dialog share no findViewById supertype, hence the split; any root that
        // isn't an Activity is cast to Dialog, and a wrong type throws ClassCastException.
        View v = root instanceof Activity ? ((Activity) root).findViewById(id) : ((Dialog) root).findViewById(id);
        ((TextInputLayout) v).getEditText().setText(text);
    }

    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup() drives create, start, resume and visible before settle lets posted set-up work
        // finish.
        T a = Robolectric.buildActivity(type, intent).setup().get();
        settle();
        return a;
    }

    private static Intent next(Activity from, Class<?> type) {
        // getNextStartedActivity removes the intent it returns, so a second call sees the next
        // start; it returns null when nothing started, and the next line then throws instead of
        // failing the assertion.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static String tilText(Activity a, int id) {
        return ((TextInputLayout) a.findViewById(id)).getEditText().getText().toString();
    }

    /** answers the app's "Add File" picker (storage and camera allowed) with a file of that name, as the user picking it */
    private static void pick(Activity a, String name) throws Exception {
        // The default file is 2048 bytes; the size check test passes 6 MB instead.
        pick(a, name, 2048);
    }

    private static void pick(Activity a, String name, int size) throws Exception {
        // The settle lets the picker dialog show before the newest dialog is read; its list item 1
        // is then chosen.
        settle();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        // The file's bytes are all zero, because only its name and size matter to the screen.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[size]);
        }
        // The screen started a chooser for a result; answering that same intent with RESULT_OK and
        // the file's Uri delivers the pick as a user's choice would.
        ShadowActivity.IntentForResult chooser = shadowOf(a).getNextStartedActivityForResult();
        shadowOf(a).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    /** taps an item of the popup menu that anchor opens */
    private static void menu(View anchor, String title) {
        // Popup menus are not dialogs, so ShadowDialog cannot reach them; after the click and
        // settle, the newest root view held by WindowManagerGlobal is taken as the popup.
        anchor.performClick();
        settle();
        // WindowManagerGlobal and its mViews field are hidden from apps, hence the reflection.
        Object global = ReflectionHelpers.callStaticMethod(ReflectionHelpers.loadClass(ProjectJobsTest.class.getClassLoader(),
                "android.view.WindowManagerGlobal"), "getInstance");
        List<View> views = ReflectionHelpers.getField(global, "mViews");
        ListView list = find(views.get(views.size() - 1), ListView.class);
        // Every item is compared by title, so a title listed twice is clicked twice, and a title
        // not listed clicks nothing.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (((MenuItem) list.getAdapter().getItem(i)).getTitle().toString().equals(title)) list.performItemClick(null, i, i);
        settle();
    }

    private static <T> T find(View v, Class<T> type) {
        // The search goes depth-first: v itself when it matches, else the first match among its
        // children in index order, else null; a null v also yields null.
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), type);
                if (t != null) return t;
            }
        return null;
    }

    /**
     * Confirms the newest framework AlertDialog (not the AndroidX one pick answers) by its
     * positive button, then settles; the "Remove" flows go through it.
     */
    private static void proceed() {
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        settle();
    }

    /** the profile tab of the app's main screen */
    private static ActivityMain profile(ActivityMain main) throws Exception {
        // The appearance of ivAddProject marks the profile tab as built.
        main.findViewById(R.id.rlProfile).performClick();
        Run.until("profile tab", () -> main.findViewById(R.id.ivAddProject) != null);
        return main;
    }

    /** opens the first project card of a profile list (published or not) with its "Edit" */
    private static ActivityAddProject editFromProfile(ActivityMain main, int list) throws Exception {
        // The list argument picks the RecyclerView, e.g. rvPublished or rvUnPublished.
        RecyclerView rv = profile(main).findViewById(list);
        Run.until("project listed", () -> rv.getAdapter().getItemCount() > 0);
        menu(Run.item(rv, 0).findViewById(R.id.ivOptions), "Edit");
        // peekNextStartedActivity leaves the intent queued, so next can take it on the following
        // line.
        Run.until("edit opened", () -> shadowOf(main).peekNextStartedActivity() != null);
        return open(ActivityAddProject.class, next(main, ActivityAddProject.class));
    }

    private static String toast() {
        // This gives null when no toast has shown since the last reset, which is why tests write
        // "text".equals(toast()).
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void addProjectThroughFiveTabsAndPublish() throws Exception {
        // A student's main screen is opened straight on the profile tab, without signIn.
        ActivityMain main = profile(Session.main(Session.student("Kiran")).get());
        main.findViewById(R.id.ivAddProject).performClick();
        ActivityAddProject a = open(ActivityAddProject.class, next(main, ActivityAddProject.class));

        type(a, R.id.tilTitle, "Smart Irrigation");
        type(a, R.id.tilDescription, "Waters plants when the soil is dry");
        ((Spinner) a.findViewById(R.id.spCategory)).setSelection(1);
        // This settle lets the sub-category spinner refill for the chosen category before its own
        // choice; the final check expects Electronics and IoT.
        settle();
        ((Spinner) a.findViewById(R.id.spSubCategory)).setSelection(1);
        // Tapping the D50 card sets the stage, read back later as "D50".
        a.findViewById(R.id.clD50).performClick();
        a.findViewById(R.id.ivAddTag).performClick();
        // The keyword is typed with a trailing space, yet the stored tag is asserted as plain
        // "Arduino".
        Dialog tag = ShadowDialog.getLatestDialog();
        ((TextView) tag.findViewById(R.id.acTvKeyword)).setText("Arduino ");
        tag.findViewById(R.id.btnAdd).performClick();
        a.findViewById(R.id.ivEditCover).performClick();
        pick(a, "cover.jpg");
        // Polls the static coverLink until the cover upload gives it a link.
        Run.until("cover uploaded", () -> ActivityAddProject.coverLink.startsWith("https://uploads.example/"));

        a.findViewById(R.id.cvAddCredits).performClick();
        Dialog credit = ShadowDialog.getLatestDialog();
        AutoCompleteTextView name = credit.findViewById(R.id.acTvName);
        name.setText("asha");
        // Typing part of a name fills the suggestion adapter from the server; the wait covers that
        // reply.
        Run.until("people suggested", () -> name.getAdapter().getCount() > 0);
        // The first suggestion's row is built with getView and its rlMain clicked, as a tap on it
        // would; the credits reply must then hold uid "1".
        name.getAdapter().getView(0, null, (ViewGroup) name.getParent()).findViewById(R.id.rlMain).performClick();
        type(credit, R.id.tilContribution, "Sensor wiring");
        credit.findViewById(R.id.tvSave).performClick();

        type(a, R.id.tilHardware, "Soil sensor");
        type(a, R.id.tilQuantity, "3");
        a.findViewById(R.id.tvAddHardware).performClick();

        RichEditor editor = a.findViewById(R.id.richEditor);
        shadowOf(editor).getWebViewClient().shouldOverrideUrlLoading(editor, "re-callback://" + Uri.encode(words(150)));

        a.findViewById(R.id.cvAddCode).performClick();
        Dialog code = ShadowDialog.getLatestDialog();
        type(code, R.id.tilTitle, "Firmware");
        // The link is typed without a scheme.
        type(code, R.id.tilLink, "code.example/irrigation");
        code.findViewById(R.id.tvSave).performClick();
        a.findViewById(R.id.cvAddSchematic).performClick();
        Dialog schematic = ShadowDialog.getLatestDialog();
        type(schematic, R.id.tilTitle, "Circuit");
        // The schematic upload goes through the same picker; the dialog closing is the sign that
        // the attachment uploaded.
        schematic.findViewById(R.id.llUpload).performClick();
        pick(a, "circuit.pdf");
        schematic.findViewById(R.id.tvSave).performClick();
        Run.until("attachment uploaded", () -> !schematic.isShowing());
        settle();
        assertTrue(shown(a).contains("Circuit"));

        a.findViewById(R.id.tvPublish).performClick();
        // The toast and the finishing activity together show the publish succeeded.
        Run.until("published", () -> "Project added".equals(toast()));
        assertTrue(a.isFinishing());
        String pid = ActivityAddProject.pid;
        JsonObject overview = get(pid, 13).getAsJsonObject("project");
        assertEquals("Smart Irrigation", overview.get("title").getAsString());
        // Four fields are joined by slashes so one assertEquals checks them all.
        assertEquals("Electronics/IoT/D50/Arduino", overview.get("category").getAsString() + "/" + overview.get("sub_category").getAsString()
                + "/" + overview.get("stage").getAsString() + "/" + overview.get("tags").getAsString());
        assertTrue(overview.get("cover_link").getAsString().startsWith("https://uploads.example/"));
        // The raw-string search relies on Gson's compact toString keeping uid directly before
        // name.
        assertTrue(get(pid, 14).toString().contains("\"uid\":\"1\",\"name\":\"Asha Rao\""));
        assertTrue(get(pid, 15).toString().contains("Soil sensor"));
        JsonArray attachments = get(pid, 16).getAsJsonArray("attachments");
        // Two attachments are expected: the code link and the PDF.
        assertEquals(2, attachments.size());
        assertTrue(attachments.toString().contains("\"format\":\"Pdf\",\"link\":\"https://uploads.example/"));
    }

    @Test
    public void editPublishedProjectLogsAndSavesChanges() throws Exception {
        String email = Session.student("Owner");
        // The project is made through the API, then the same account opens its main screen and
        // edits from the published list.
        String pid = project(signIn(email), "Weather Station");
        ActivityAddProject a = editFromProfile(Session.main(email).get(), R.id.rvPublished);
        // Waits until the static loadCount falls below 1 before reading the fields.
        Run.until("four sections loaded", () -> ActivityAddProject.loadCount < 1);
        settle();
        assertEquals("Weather Station", tilText(a, R.id.tilTitle));
        assertEquals("IoT", ActivityAddProject.subCategory);
        // In edit mode the publish button reads "Save Changes".
        assertEquals("Save Changes", ((TextView) a.findViewById(R.id.tvPublish)).getText().toString());
        assertTrue(shown(a).contains("Servo") && shown(a).contains("Firmware") && shown(a).contains("Creator of the project"));

        type(a, R.id.tilTitle, "Weather Station v2");
        type(a, R.id.tilSoftware, "Arduino IDE");
        a.findViewById(R.id.tvAddSoftware).performClick();
        // Removing the first hardware row goes through its popup menu and then the confirm dialog.
        menu(Run.item((RecyclerView) a.findViewById(R.id.rvHardware), 0).findViewById(R.id.ivOptions), "Remove");
        proceed();
        // After the title edit, the software add and the hardware removal, changeList holds two
        // entries.
        assertEquals(2, ActivityAddProject.changeList.size());
        a.findViewById(R.id.tvPublish).performClick();
        Run.until("saved", () -> "Project updated".equals(toast()));
        assertTrue(a.isFinishing());
        assertEquals("Weather Station v2", get(pid, 13).getAsJsonObject("project").get("title").getAsString());
        JsonArray requirements = get(pid, 15).getAsJsonArray("requirements");
        // After saving, the requirements reply holds only the new software row.
        assertEquals(1, requirements.size());
        assertEquals("Arduino IDE", requirements.get(0).getAsJsonObject().get("title").getAsString());
    }

    @Test
    public void exploreShowsProjectAndLikesSavesShares() throws Exception {
        String owner = signIn(Session.register("Maker"));
        String pid = project(owner, "Plant Monitor");
        // A second account signs in, so the like, save and view are counted for a user other than
        // the owner.
        signIn(Session.register("Visitor"));
        ActivityExplore e = explore(pid, owner);
        String shown = shown(e);
        // The expected texts include the stage D25 shown as "Development 25%" and the tag shown
        // with "#".
        for (String part : new String[]{"Plant Monitor", "Summary", "Electronics", "IoT", "Development 25%", "#Arduino", "Maker Test",
                "Creator of the project", "Servo", "Quantity: 2", "Firmware", "0 Likes"})
            assertTrue(part + " shown in " + shown, shown.contains(part));

        e.findViewById(R.id.ivLikes).performClick();
        // The count updates at once on the screen, before any server reply is awaited.
        assertEquals("1 Likes", ((TextView) e.findViewById(R.id.tvLikeCount)).getText().toString());
        e.findViewById(R.id.ivSave).performClick();
        e.findViewById(R.id.ivShare).performClick();
        // Share goes out as an activity for result; answering it lets the screen carry on.
        ShadowActivity.IntentForResult share = shadowOf(e).getNextStartedActivityForResult();
        assertEquals("https://projecthub.example/maker-test/project/plant-monitor/" + pid, share.intent.getStringExtra(Intent.EXTRA_TEXT));
        shadowOf(e).receiveResult(share.intent, Activity.RESULT_OK, null);
        // Polls the server until like, save and view each count 1.
        Run.until("like and save stored", () -> {
            JsonObject p = api().getReviews(pid, 0, 13).execute().body().getAsJsonObject("project");
            return p.get("like_count").getAsInt() == 1 && p.get("is_saved").getAsInt() == 1 && p.get("view_count").getAsInt() == 1;
        });
    }

    @Test
    public void reviewsAddLikeReplyRemoveAndLoadMore() throws Exception {
        String owner = signIn(Session.register("Author"));
        String pid = project(owner, "Robot Arm");
        // Eleven reviews, "Review 1" to "Review 11", are seeded through postCredits.
        for (int i = 1; i <= 11; i++) api().postCredits(pid, null, "", "Review " + i, 0, null, 28).execute();
        signIn(Session.register("Critic"));
        ActivityExplore e = explore(pid, owner);
        RecyclerView rv = e.findViewById(R.id.rvReviews);
        // Eleven items means ten reviews plus a tenth-index row reading "Load more reviews", so
        // the first page holds ten.
        assertEquals(11, rv.getAdapter().getItemCount());
        assertEquals("Load more reviews", Run.texts(Run.item(rv, 10)).trim());

        ((TextView) e.findViewById(R.id.etReview)).setText("Neat gripper");
        e.findViewById(R.id.tvPost).performClick();
        // The new review goes to the top, giving 12 items.
        Run.until("review added", () -> rv.getAdapter().getItemCount() == 12);
        assertTrue(Run.texts(Run.item(rv, 0)).contains("Neat gripper"));
        // Item 1 is the newest seeded review, later read back as "Review 11" with is_liked 1.
        Run.item(rv, 1).findViewById(R.id.ivLike).performClick();
        // The reply opens an input box right below, at position 2.
        Run.item(rv, 1).findViewById(R.id.ivReply).performClick();
        View box = Run.item(rv, 2);
        ((TextView) box.findViewById(R.id.etReview)).setText("Thanks for sharing");
        box.findViewById(R.id.tvPost).performClick();
        Run.until("reply added", () -> Run.texts(Run.item(rv, 1)).contains("1\n") && Run.texts(Run.item(rv, 2)).contains("Thanks for sharing"));
        menu(Run.item(rv, 0).findViewById(R.id.ivOptions), "Remove");
        proceed();
        // After removing the posted review, the count stays 12 while item 0 no longer shows it.
        Run.until("review removed", () -> rv.getAdapter().getItemCount() == 12 && !Run.texts(Run.item(rv, 0)).contains("Neat gripper"));
        // The load-more row is now the last item, at index 11.
        Run.item(rv, 11).findViewById(R.id.tvSubject).performClick();
        // The oldest seed, "Review 1", appears only after more are loaded.
        Run.until("more loaded", () -> Run.texts(rv).contains("Review 1\n"));

        JsonObject first = api().getReviews(pid, 0, 27).execute().body().getAsJsonArray("reviews").get(0).getAsJsonObject();
        assertEquals("Review 11", first.get("data").getAsString());
        assertEquals(1, first.get("is_liked").getAsInt());
        assertEquals("Thanks for sharing", first.getAsJsonArray("replies").get(0).getAsJsonObject().get("data").getAsString());
        // review_count is 11 because the posted review was removed.
        assertEquals(11, api().getReviews(pid, 0, 13).execute().body().getAsJsonObject("project").get("review_count").getAsInt());
    }

    @Test
    public void likesOfAProjectAndMyProfileViewers() throws Exception {
        String email = Session.student("Popular");
        String me = signIn(email);
        String pid = project(me, "Smart Bin");
        String fan = signIn(Session.register("Fan"));
        // Posted while the second account is signed in; that user is later expected in the likes
        // list.
        api().postCredits(pid, null, null, null, 0, null, 21).execute();
        // Records a profile view of the first account; the main screen must sync one row into the
        // device's views table.
        api().updateNetworkStats(me, 5).execute();

        ActivityMain main = Session.main(email).get();
        Run.until("views synced", () -> db().getRowCount("views") == 1);
        main.findViewById(R.id.rlProfile).performClick();
        Run.until("profile tab", () -> main.findViewById(R.id.tvViews) != null);
        main.findViewById(R.id.tvViews).performClick();
        // The viewers screen is titled "Profile Viewers"; the likes screen below reuses
        // ActivityPopularity with "Likes".
        ActivityPopularity viewers = open(ActivityPopularity.class, next(main, ActivityPopularity.class));
        Run.until("viewer listed", () -> shown(viewers).contains("Fan Test"));
        assertTrue(shown(viewers).contains("Profile Viewers"));

        ActivityExplore e = explore(pid, me);
        e.findViewById(R.id.tvLikeCount).performClick();
        ActivityPopularity likes = open(ActivityPopularity.class, next(e, ActivityPopularity.class));
        Run.until("liker listed", () -> shown(likes).contains("Fan Test"));
        assertTrue(shown(likes).contains("Likes"));
    }

    @Test
    public void savedProjectsViewRemoveAndSkillEndorsers() throws Exception {
        String owner = signIn(Session.register("Builder"));
        String pid = project(owner, "Drone Frame");
        String email = Session.student("Saver");
        signIn(email);
        // Saved through the API as the signed-in saver before the main screen opens.
        api().postCredits(pid, null, null, null, 0, null, 24).execute();
        ActivityMain main = Session.main(email).get();
        main.findViewById(R.id.llSavedProjects).performClick();
        ActivityEndorses saved = open(ActivityEndorses.class, next(main, ActivityEndorses.class));
        RecyclerView rv = saved.findViewById(R.id.recyclerView);
        Run.until("saved project listed", () -> rv.getAdapter().getItemCount() == 1);
        assertTrue(Run.texts(Run.item(rv, 0)).contains("Drone Frame"));
        // Tapping the card opens a list dialog; choice 0 starts ActivityExplore for the saved pid.
        tap(rv, 0);
        ListView choices = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        choices.performItemClick(null, 0, 0);
        assertEquals(pid, next(saved, ActivityExplore.class).getStringExtra("Pid"));
        // A second tap and choice 1 remove the project: the empty text shows at once, and the
        // server's list empties later.
        tap(rv, 0);
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        assertTrue(shown(saved).contains("No saved projects"));
        Run.until("unsaved on the server", () -> get(null, 32).getAsJsonArray("projects").size() == 0);

        // Endorsers are opened with an Sid and an E Count of 2, and the header is expected to read
        // "2 Endorses".
        ActivityEndorses endorsers = open(ActivityEndorses.class, new Intent(RuntimeEnvironment.getApplication(), ActivityEndorses.class)
                .putExtra("Sid", 1).putExtra("E Count", 2));
        Run.until("endorsers listed", () -> shown(endorsers).contains("Meera Iyer") && shown(endorsers).contains("Vikram Sen"));
        assertTrue(shown(endorsers).contains("2 Endorses"));
    }

    @Test
    public void publishWithMissingFieldsSavesUnpublishedAndTellsWhy() throws Exception {
        String me = signIn(Session.register("Hasty"));
        // A new project with status "U", opened without the profile screen.
        ActivityAddProject a = open(ActivityAddProject.class, addIntent(me, null, "U"));
        type(a, R.id.tilTitle, "Half Done");
        a.findViewById(R.id.tvPublish).performClick();
        // Publishing without a category shows why and keeps the screen open.
        Run.until("reason shown", () -> "Please mention the category".equals(toast()));
        assertTrue(!a.isFinishing());
        // Even so, the project is stored on the server as unpublished ("U").
        JsonObject project = get(me, 12).getAsJsonArray("projects").get(0).getAsJsonObject();
        assertEquals("Half Done/U", project.get("title").getAsString() + "/" + project.get("status").getAsString());
    }

    @Test
    public void draftKeptOnDeviceUntilLeftWithBack() throws Exception {
        ActivityMain main = profile(Session.main(Session.student("Drafter")).get());
        main.findViewById(R.id.ivAddProject).performClick();
        // The controller is kept so this instance can be paused, stopped and destroyed later.
        ActivityController<ActivityAddProject> first = Robolectric.buildActivity(ActivityAddProject.class, next(main, ActivityAddProject.class)).setup();
        settle();
        ActivityAddProject a = first.get();
        type(a, R.id.tilTitle, "Bird Feeder");
        ((Spinner) a.findViewById(R.id.spCategory)).setSelection(1);
        settle();
        ((Spinner) a.findViewById(R.id.spSubCategory)).setSelection(2);
        ((TabLayout) a.findViewById(R.id.tabLayout)).getTabAt(2).select();
        // The "Other" item is added after switching to the third tab.
        type(a, R.id.tilOther, "Plywood");
        a.findViewById(R.id.tvAddOther).performClick();
        a.findViewById(R.id.cvAddCredits).performClick();
        Dialog credit = ShadowDialog.getLatestDialog();
        ((TextView) credit.findViewById(R.id.acTvName)).setText("Neha Gupta");
        credit.findViewById(R.id.tvSave).performClick();
        // Destroying the screen keeps the draft on the device under pid "New".
        first.pause().stop().destroy();
        assertEquals("Bird Feeder", db().getProject("New").getTitle());

        // A fresh landing screen goes on to start ActivityMain, whose unpublished list holds the
        // draft.
        ActivityLanding reopened = Robolectric.buildActivity(ActivityLanding.class).create().get();
        ActivityAddProject again = editFromProfile(Robolectric.buildActivity(ActivityMain.class, next(reopened, ActivityMain.class)).setup().get(),
                R.id.rvUnPublished);
        assertEquals("Bird Feeder", tilText(again, R.id.tilTitle));
        // The sub-category position 2 is restored, and the static subCategory matches it.
        assertEquals(2, ((Spinner) again.findViewById(R.id.spSubCategory)).getSelectedItemPosition());
        assertEquals("Robotics", ActivityAddProject.subCategory);
        assertTrue(shown(again).contains("Plywood") && shown(again).contains("Neha Gupta"));
        // creditList holds two entries after the restore.
        assertEquals(2, ActivityAddProject.creditList.size());
        // Leaving with back saves the draft: it shows a toast, deletes the local row and stores a
        // "U" project on the server.
        again.onBackPressed();
        Run.until("saved", () -> "Changes saved".equals(toast()));
        assertEquals(null, db().getProject("New"));
        JsonObject project = get(db().getProfile().getSqlId(), 12).getAsJsonArray("projects").get(0).getAsJsonObject();
        assertEquals("Bird Feeder/U", project.get("title").getAsString() + "/" + project.get("status").getAsString());
        assertTrue(get(project.get("pid").getAsString(), 15).toString().contains("Plywood"));
        assertEquals("Robotics", get(project.get("pid").getAsString(), 13).getAsJsonObject("project").get("sub_category").getAsString());
    }

    @Test
    public void addProjectFieldChecks() throws Exception {
        String me = signIn(Session.register("Careful"));
        ActivityAddProject a = open(ActivityAddProject.class, addIntent(me, null, "U"));
        // Adding hardware with an empty field is refused.
        a.findViewById(R.id.tvAddHardware).performClick();
        assertEquals("Enter a title", toast());
        type(a, R.id.tilSoftware, "Python");
        a.findViewById(R.id.tvAddSoftware).performClick();
        type(a, R.id.tilSoftware, "Python");
        // Adding the same software a second time is refused with "Already added".
        a.findViewById(R.id.tvAddSoftware).performClick();
        assertEquals("Already added", toast());
        a.findViewById(R.id.cvAddCredits).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tvSave).performClick();
        assertEquals("Enter a name", toast());
        a.findViewById(R.id.cvAddCAD).performClick();
        Dialog cad = ShadowDialog.getLatestDialog();
        // The CAD dialog checks its title first, then asks for a file or a link.
        cad.findViewById(R.id.tvSave).performClick();
        assertEquals("Enter a title", toast());
        type(cad, R.id.tilTitle, "Gear");
        cad.findViewById(R.id.tvSave).performClick();
        assertEquals("Insert a file or a link", toast());
        a.findViewById(R.id.ivEditCover).performClick();
        // A 6 MB cover is refused, and coverLink keeps its empty value.
        pick(a, "huge.jpg", 6 * 1024 * 1024);
        Run.until("size checked", () -> "File size too large".equals(toast()));
        assertEquals("", ActivityAddProject.coverLink);
    }

    @Test
    public void editKeepsPublishedProjectWhenChecksFail() throws Exception {
        String me = signIn(Session.register("Strict"));
        String pid = project(me, "Solar Lamp");
        // Opens an existing published project for editing directly.
        ActivityAddProject a = open(ActivityAddProject.class, addIntent(me, pid, "P"));
        Run.until("loaded", () -> ActivityAddProject.loadCount < 1);
        type(a, R.id.tilTitle, "");
        a.findViewById(R.id.tvPublish).performClick();
        // The message is asserted right after the click, with no wait.
        assertEquals("Please give title to your project", toast());
        assertTrue(!a.isFinishing());
        // The server still holds the old title.
        assertEquals("Solar Lamp", get(pid, 13).getAsJsonObject("project").get("title").getAsString());
    }

    @Test
    public void exploreWithoutNetwork() throws Exception {
        String owner = signIn(Session.register("Lonely"));
        String pid = project(owner, "Offline Clock");
        ActivityExplore e = explore(pid, owner);
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // With no active network info, the app sees no connection.
        shadowOf(cm).setActiveNetworkInfo(null);
        ((TextView) e.findViewById(R.id.etReview)).setText("Hello");
        e.findViewById(R.id.tvPost).performClick();
        assertEquals("No internet connection", toast());
        // The reset makes the next check see only a toast shown after it.
        ShadowToast.reset();
        // Only create() runs; the screen shows the message and finishes itself during create.
        ActivityExplore offline = Robolectric.buildActivity(ActivityExplore.class, exploreIntent(pid, owner)).create().get();
        assertEquals("No internet connection", toast());
        assertTrue(offline.isFinishing());
    }

    private static void tap(RecyclerView rv, int pos) {
        // Run.tap is followed by settle, so the dialog it opens is showing before the test reads
        // it.
        Run.tap(rv, pos);
        settle();
    }
}
