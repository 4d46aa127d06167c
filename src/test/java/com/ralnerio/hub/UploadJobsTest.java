/*
 * Exercises My Uploads (ActivityUploads) together with its forms: the paper, faculty, notice and
 * gallery dialogs reached from the fab's popup menu, plus ActivityAddCommittee and ActivityAddDoc.
 * Data is seeded through the API, and the UI is driven through popup menus, dialogs, simulated
 * file-picker results and confirmation alerts. Each outcome is checked twice: in the activity's
 * private uploadList, read by reflection, and on the server, through mine(). A typical flow is to
 * open a form, fill it, pick a file, submit, then either confirm the alert or wait for the toast.
 * Sign-in, settling, intent and seeding helpers come from CollegeJobsTest.
 */
package com.ralnerio.hub;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.ralnerio.hub.models.Upload;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static com.ralnerio.hub.CollegeJobsTest.api;
import static com.ralnerio.hub.CollegeJobsTest.image;
import static com.ralnerio.hub.CollegeJobsTest.member;
import static com.ralnerio.hub.CollegeJobsTest.next;
import static com.ralnerio.hub.CollegeJobsTest.open;
import static com.ralnerio.hub.CollegeJobsTest.rb;
import static com.ralnerio.hub.CollegeJobsTest.settle;
import static com.ralnerio.hub.CollegeJobsTest.shown;
import static com.ralnerio.hub.CollegeJobsTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Upload jobs: my uploads, uploading and editing papers, faculty, notices and photos, committees, Doc-Box documents. */
public class UploadJobsTest extends AppTest {

    /** signs in and opens My Uploads as the drawer does */
    private static ActivityUploads uploads(String email) throws Exception {
        // The returned intent is ignored; only the signed-in session is needed, and
        // ActivityUploads is then opened directly.
        Session.signIn(email);
        ActivityUploads a = open(ActivityUploads.class, new Intent(RuntimeEnvironment.getApplication(), ActivityUploads.class));
        // allSubjectList fills asynchronously, and the paper tests use it to compute spinner
        // positions, so it has to be loaded first.
        until("uploads loaded", () -> a.allSubjectList != null);
        return a;
    }

    private static RecyclerView list(Activity a) {
        return a.findViewById(R.id.recyclerView);
    }

    /** my uploads on the server, newest first */
    private static List<JsonObject> mine() throws Exception {
        List<JsonObject> out = new ArrayList<>();
        // Each call fetches from the server again, so checks made after an edit see the updated
        // row and not a cached copy.
        for (JsonElement e : api().getUploads(null, 8).execute().body().getAsJsonArray("uploads")) out.add(e.getAsJsonObject());
        return out;
    }

    /**
     * Form fields are either TextInputLayout wrappers or plain EditTexts; unwrapping the layout
     * lets one helper serve both kinds of id.
     */
    private static void type(Dialog d, int id, String text) {
        View v = d.findViewById(id);
        (v instanceof TextInputLayout ? ((TextInputLayout) v).getEditText() : (EditText) v).setText(text);
    }

    /**
     * The root is either a dialog or an activity; settling afterwards lets the spinner's selection
     * callback run before the next step.
     */
    private static void select(Object root, int id, int position) {
        ((Spinner) (root instanceof Dialog ? ((Dialog) root).findViewById(id) : ((Activity) root).findViewById(id))).setSelection(position);
        settle();
    }

    /** opens the popup menu of anchor and returns its list */
    private static ListView popup(View anchor) {
        anchor.performClick();
        settle();
        // A popup window is not part of the activity's view tree, so this reaches the framework's
        // WindowManagerGlobal by reflection and takes the most recently added root view. That only
        // works if the popup is the newest window.
        Object global = ReflectionHelpers.callStaticMethod(ReflectionHelpers.loadClass(UploadJobsTest.class.getClassLoader(),
                "android.view.WindowManagerGlobal"), "getInstance");
        List<View> views = ReflectionHelpers.getField(global, "mViews");
        return find(views.get(views.size() - 1));
    }

    private static List<String> menuTitles(View anchor) {
        ListView list = popup(anchor);
        List<String> titles = new ArrayList<>();
        // The adapter items are MenuItems, so titles come back in menu order, which the exact-list
        // assertion depends on.
        for (int i = 0; i < list.getAdapter().getCount(); i++) titles.add(((MenuItem) list.getAdapter().getItem(i)).getTitle().toString());
        return titles;
    }

    /** taps the item of anchor's popup menu with that title */
    private static void menu(View anchor, String title) {
        ListView list = popup(anchor);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (((MenuItem) list.getAdapter().getItem(i)).getTitle().toString().equals(title)) list.performItemClick(null, i, i);
        settle();
    }

    /**
     * Searches depth-first and returns the first ListView it meets, or null when the tree has
     * none.
     */
    private static ListView find(View v) {
        if (v instanceof ListView) return (ListView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ListView l = find(((ViewGroup) v).getChildAt(i));
                if (l != null) return l;
            }
        return null;
    }

    private static Dialog dialog() {
        // Settling first lets a dialog shown by a posted action appear. If no new dialog was
        // shown, the last one shown earlier is returned.
        settle();
        return ShadowDialog.getLatestDialog();
    }

    /** picks a file named name in the picker the app opened, after choosing chooserItem in its "Add File" list (-1: no list) */
    private static void pick(Activity a, int chooserItem, String name) throws Exception {
        settle();
        // The two casts are needed because the Add File list can be either a framework or an
        // AppCompat AlertDialog, and the two types share no getListView.
        if (chooserItem >= 0) {
            Dialog d = ShadowDialog.getLatestDialog();
            (d instanceof AlertDialog ? ((AlertDialog) d).getListView() : ((androidx.appcompat.app.AlertDialog) d).getListView())
                    .performItemClick(null, chooserItem, chooserItem);
        }
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The content is 2048 zero bytes; calls differ only in name, and the later URL checks
            // look for the matching extension.
            out.write(new byte[2048]);
        }
        ShadowActivity.IntentForResult picker = shadowOf(a).getNextStartedActivityForResult();
        // Sends RESULT_OK with the file's Uri back to the activity, which drives its
        // onActivityResult with the request code the app itself used.
        shadowOf(a).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        settle();
    }

    /** waits for the app's alert (not a progress dialog) and presses its positive button */
    private static void confirm(String what) throws Exception {
        until(what, () -> {
            Dialog d = ShadowDialog.getLatestDialog();
            // ProgressDialog is a subclass of android.app.AlertDialog, so without the exclusion
            // the upload's progress dialog would match before the real alert appears.
            return d != null && d.isShowing() && !(d instanceof ProgressDialog)
                    && (d instanceof AlertDialog || d instanceof androidx.appcompat.app.AlertDialog);
        });
        Dialog d = ShadowDialog.getLatestDialog();
        (d instanceof AlertDialog ? ((AlertDialog) d).getButton(Dialog.BUTTON_POSITIVE)
                : ((androidx.appcompat.app.AlertDialog) d).getButton(Dialog.BUTTON_POSITIVE)).performClick();
        settle();
    }

    /** taps button and waits for the toast the app answers with */
    private static void submit(View button, String text) throws Exception {
        // Clearing older toasts stops an earlier toast with the same text from ending the wait
        // before this click has been answered.
        ShadowToast.reset();
        button.performClick();
        until(text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private static Upload row(ActivityUploads a, int pos) {
        // uploadList is private, so it is read by reflection to check that the local list changed
        // without a reload.
        return ReflectionHelpers.<List<Upload>>getField(a, "uploadList").get(pos);
    }

    @Test
    public void myUploadsListedOpenedByTypeAndDeleted() throws Exception {
        String[] uma = member("Uma", 0, "CSE");
        // Seeds a notice, a committee and a photo for this member, so My Uploads should start with
        // three rows.
        api().insertNotice(0, 1, rb("Hackathon"), rb(uma[1]), null, rb(""), null, rb(""), rb("Saturday at ten"), 0, 5).execute();
        api().insertCommittee(rb(uma[1]), 0, null, null, 1, rb("Quiz Club"), rb(""), image("logo"), rb(""), rb("Weekly quizzes"), rb(""), null,
                rb("9123456789"), rb(""), rb(""), rb(""), 0, 4).execute();
        api().insertGallery(1, rb(uma[1]), rb(""), image("file"), rb(""), 0, 6).execute();
        ActivityMain main = Session.main(uma[0]).get();
        assertEquals(View.VISIBLE, main.findViewById(R.id.llUploads).getVisibility());
        main.findViewById(R.id.llUploads).performClick();
        ActivityUploads a = open(ActivityUploads.class, next(main, ActivityUploads.class));
        RecyclerView rv = list(a);
        until("three uploads", () -> rv.getAdapter().getItemCount() == 3);
        String shown = shown(a);
        // Pending must appear because the seeded uploads are shown with their approval state.
        assertTrue(shown, shown.contains("Image") && shown.contains("Quiz Club") && shown.contains("Hackathon") && shown.contains("Pending"));

        // Rows 0, 1 and 2 hold the photo, the committee and the notice, and each row opens a
        // different screen according to its type.
        Run.item(rv, 0).performClick();
        Intent photo = next(a, ActivityFullscreenImage.class);
        assertTrue(photo.getStringExtra("Link").startsWith("https://uploads.example/"));
        Run.item(rv, 1).performClick();
        ActivityCommittees committee = open(ActivityCommittees.class, next(a, ActivityCommittees.class));
        assertTrue(shown(committee).contains("Weekly quizzes") && shown(committee).contains("Contact: 9123456789"));
        Run.item(rv, 2).performClick();
        next(a, ActivityNoticeDetails.class);

        menu(Run.item(rv, 2).findViewById(R.id.ivOptions), "Remove");
        // The toast is reset before confirming, so the wait matches only the answer to this
        // delete.
        ShadowToast.reset();
        confirm("delete alert");
        until("deleted", () -> "Deleted Successful".equals(ShadowToast.getTextOfLatestToast()));
        // After the delete, both the local list and the server hold two uploads, and the notice is
        // gone.
        assertEquals(2, rv.getAdapter().getItemCount());
        assertEquals(2, mine().size());
        assertFalse(mine().toString().contains("Hackathon"));
    }

    @Test
    public void uploadAndEditPaperFacultyNoticeAndPhoto() throws Exception {
        ActivityUploads a = uploads(member("Vera", 2, "CSE")[0]);
        View fab = a.findViewById(R.id.fabAdd);
        // A sorted copy gives each subject's spinner index; the +1 skips one leading spinner entry
        // that comes before the sorted subjects.
        List<String> subjects = new ArrayList<>(a.allSubjectList);
        Collections.sort(subjects);

        menu(fab, "Papers");
        Dialog paper = dialog();
        select(paper, R.id.spSubject, subjects.indexOf("Data Structures") + 1);
        paper.findViewById(R.id.rbMajor).performClick();
        paper.findViewById(R.id.ivUpload).performClick();
        pick(a, 1, "paper.pdf");
        paper.findViewById(R.id.btnUpload).performClick();
        confirm("paper sent");
        JsonObject p = mine().get(0);
        // Fields are joined into one string so that a single assertion reports all of them. Here
        // Major gives 0 in i_field_1, and after the edit, Minor gives 1.
        assertEquals("Data Structures/1/0", p.get("field_1").getAsString() + "/" + p.get("i_field_2").getAsInt() + "/" + p.get("i_field_1").getAsInt());
        assertTrue(p.get("field_3").getAsString().matches("https://uploads\\.example/.+\\.pdf"));
        menu(Run.item(list(a), 0).findViewById(R.id.ivOptions), "Edit");
        Dialog paperEdit = dialog();
        select(paperEdit, R.id.spSubject, subjects.indexOf("Operating Systems") + 1);
        paperEdit.findViewById(R.id.rbMinor).performClick();
        submit(paperEdit.findViewById(R.id.btnUpload), "Update Successful");
        assertEquals("Operating Systems/1", mine().get(0).get("field_1").getAsString() + "/" + mine().get(0).get("i_field_1").getAsInt());

        menu(fab, "Faculty");
        Dialog faculty = dialog();
        select(faculty, R.id.spBranch, 1);
        type(faculty, R.id.tilName, "Ravi Kumar");
        type(faculty, R.id.tilDesignation, "Professor");
        type(faculty, R.id.tilEmail, "ravi@example.com");
        faculty.findViewById(R.id.tvUploadCv).performClick();
        pick(a, -1, "cv.pdf");
        submit(faculty.findViewById(R.id.btnUpload), "Your request has been sent for approval.");
        JsonObject f = mine().get(0);
        assertEquals("Ravi Kumar/Professor/CSE", f.get("field_1").getAsString() + "/" + f.get("field_5").getAsString() + "/" + f.get("field_8").getAsString());
        assertTrue(f.get("field_3").getAsString().matches("https://uploads\\.example/.+\\.pdf"));
        menu(Run.item(list(a), 0).findViewById(R.id.ivOptions), "Edit");
        Dialog facultyEdit = dialog();
        type(facultyEdit, R.id.tilDesignation, "Dean");
        submit(facultyEdit.findViewById(R.id.btnUpload), "Update Successful");
        assertEquals("Dean", mine().get(0).get("field_5").getAsString());
        // A faculty edit with no new file must keep the earlier CV address in field_3.
        assertEquals(f.get("field_3"), mine().get(0).get("field_3"));

        menu(fab, "Notice");
        Dialog notice = dialog();
        type(notice, R.id.etTitle, "Exam schedule");
        type(notice, R.id.etDetails, "Starts Monday");
        notice.findViewById(R.id.ivUpload).performClick();
        pick(a, 1, "notice.jpg");
        notice.findViewById(R.id.btnSend).performClick();
        confirm("notice sent");
        // The notice title must show up in the local list straight away.
        assertEquals("Exam schedule", row(a, 0).getField1());
        assertTrue(mine().get(0).get("field_3").getAsString().matches("https://uploads\\.example/.+\\.jpg"));
        menu(Run.item(list(a), 0).findViewById(R.id.ivOptions), "Edit");
        Dialog noticeEdit = dialog();
        type(noticeEdit, R.id.etTitle, "Exam schedule (revised)");
        submit(noticeEdit.findViewById(R.id.btnSend), "Update Successful");
        assertEquals("Exam schedule (revised)", mine().get(0).get("field_1").getAsString());

        menu(fab, "Gallery");
        Dialog photo = dialog();
        photo.findViewById(R.id.ivUpload).performClick();
        pick(a, 1, "photo.jpg");
        photo.findViewById(R.id.btnUpload).performClick();
        confirm("photo sent");
        // A gallery upload has type 6, both locally and on the server. Paper, faculty, notice and
        // photo together make four rows.
        assertEquals(6, row(a, 0).getType());
        JsonObject g = mine().get(0);
        assertEquals(6, g.get("type").getAsInt());
        assertTrue(g.get("field_3").getAsString().matches("https://uploads\\.example/.+\\.jpg"));
        assertEquals(4, list(a).getAdapter().getItemCount());
    }

    @Test
    public void uploadFormsCheckWhatTheyNeed() throws Exception {
        ActivityUploads a = uploads(member("Wren", 2, "CSE")[0]);
        View fab = a.findViewById(R.id.fabAdd);
        menu(fab, "Papers");
        // Each empty form is rejected synchronously with its own toast, so no waiting or
        // confirmation is needed.
        dialog().findViewById(R.id.btnUpload).performClick();
        assertEquals("Please select a file to upload", ShadowToast.getTextOfLatestToast());
        menu(fab, "Faculty");
        dialog().findViewById(R.id.btnUpload).performClick();
        assertEquals("Choose a branch first", ShadowToast.getTextOfLatestToast());
        menu(fab, "Notice");
        dialog().findViewById(R.id.btnSend).performClick();
        assertEquals("Add a title for this notification", ShadowToast.getTextOfLatestToast());
        menu(fab, "Gallery");
        dialog().findViewById(R.id.btnUpload).performClick();
        assertEquals("Please select an image to upload", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void studentsCannotAddFacultyOrDocuments() throws Exception {
        ActivityUploads a = uploads(member("Xia", 0, "CSE")[0]);
        // A role-0 member gets a menu with no Faculty or Doc-Box entries, and the list is compared
        // in exact order.
        assertEquals(Arrays.asList("Papers", "Committees", "Notice", "Gallery"), menuTitles(a.findViewById(R.id.fabAdd)));
    }

    @Test
    public void addAndEditCommitteeWithLogoAndCover() throws Exception {
        ActivityUploads a = uploads(member("Yash", 0, "CSE")[0]);
        menu(a.findViewById(R.id.fabAdd), "Committees");
        // The committee form is a separate activity opened through an intent, not a dialog.
        ActivityAddCommittee add = open(ActivityAddCommittee.class, next(a, ActivityAddCommittee.class));
        ((EditText) add.findViewById(R.id.etName)).setText("Drama Society");
        ((EditText) add.findViewById(R.id.etDetails)).setText("Plays every term");
        ((EditText) add.findViewById(R.id.etContact)).setText("9000011111");
        ((EditText) add.findViewById(R.id.etWebPageLink)).setText("https://drama.example");
        add.findViewById(R.id.ivLogo).performClick();
        pick(add, 1, "logo.jpg");
        add.findViewById(R.id.ivCover).performClick();
        pick(add, 1, "cover.jpg");
        add.findViewById(R.id.btnUpload).performClick();
        confirm("committee sent");
        // Confirming the sent alert finishes the add screen, and the new committee heads the local
        // list.
        assertTrue(add.isFinishing());
        assertEquals("Drama Society", row(a, 0).getField1());
        JsonObject c = mine().get(0);
        assertTrue(c.get("field_3").getAsString().startsWith("https://uploads.example/"));
        assertTrue(c.get("field_6").getAsString().startsWith("https://uploads.example/"));
        // The logo and cover uploads fill field_3 and field_6, and the web page link is stored as
        // typed in field_9.
        assertEquals("https://drama.example", c.get("field_9").getAsString());

        menu(Run.item(list(a), 0).findViewById(R.id.ivOptions), "Edit");
        ActivityAddCommittee edit = open(ActivityAddCommittee.class, next(a, ActivityAddCommittee.class));
        assertEquals("Drama Society", ((EditText) edit.findViewById(R.id.etName)).getText().toString());
        ((EditText) edit.findViewById(R.id.etDetails)).setText("Plays and workshops");
        edit.findViewById(R.id.ivCover).performClick();
        pick(edit, 1, "cover2.jpg");
        submit(edit.findViewById(R.id.btnUpload), "Update Successful.");
        JsonObject e = mine().get(0);
        assertEquals("Plays and workshops", e.get("field_5").getAsString());
        assertEquals(c.get("field_3"), e.get("field_3"));
        // Picking only a new cover replaces field_6 but leaves the logo's field_3 as it was.
        assertFalse(c.get("field_6").equals(e.get("field_6")));
        assertEquals("Plays and workshops", row(a, 0).getField5());
    }

    @Test
    public void committeeFormChecksWhatItNeeds() throws Exception {
        ActivityUploads a = uploads(member("Zed", 0, "CSE")[0]);
        menu(a.findViewById(R.id.fabAdd), "Committees");
        ActivityAddCommittee add = open(ActivityAddCommittee.class, next(a, ActivityAddCommittee.class));
        add.findViewById(R.id.btnUpload).performClick();
        // Checks run in order: the name comes first, then the committee image, which is still
        // missing after the text fields are filled.
        assertEquals("Enter name", ShadowToast.getTextOfLatestToast());
        ((EditText) add.findViewById(R.id.etName)).setText("Chess Club");
        ((EditText) add.findViewById(R.id.etDetails)).setText("Weekend games");
        ((EditText) add.findViewById(R.id.etContact)).setText("9000022222");
        add.findViewById(R.id.btnUpload).performClick();
        assertEquals("Select an image for the committee", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void addDocumentWithFilesAndLinksForChosenBranchesAndSemesters() throws Exception {
        ActivityUploads a = uploads(member("Abe", 2, "CSE")[0]);
        menu(a.findViewById(R.id.fabAdd), "Doc-Box");
        ActivityAddDoc add = open(ActivityAddDoc.class, next(a, ActivityAddDoc.class));
        ((EditText) add.findViewById(R.id.etTitle)).setText("Lab manual");
        ((EditText) add.findViewById(R.id.etDetails)).setText("For the third semester lab");
        TextView attach = add.findViewById(R.id.tvAttach);
        ((Spanned) attach.getText()).getSpans(15, 18, ClickableSpan.class)[0].onClick(attach);
        // The file picker opens straight away, with no chooser list, hence -1.
        pick(add, -1, "manual.pdf");
        // The file uploads asynchronously, and its row only shows once the upload is done.
        until("file uploaded", () -> Run.texts(add.findViewById(R.id.recyclerView)).contains(".pdf"));
        ((Spanned) attach.getText()).getSpans(33, 38, ClickableSpan.class)[0].onClick(attach);
        Dialog link = dialog();
        ((TextView) link.findViewById(R.id.acTvKeyword)).setText("https://videos.example/lab");
        link.findViewById(R.id.btnAdd).performClick();
        // Each press of tvAddVisibility adds the current branch and semester pair, so two pairs
        // are added here.
        select(add, R.id.spBranch, 2);
        select(add, R.id.spYear, 3);
        add.findViewById(R.id.tvAddVisibility).performClick();
        select(add, R.id.spBranch, 0);
        select(add, R.id.spYear, 5);
        add.findViewById(R.id.tvAddVisibility).performClick();
        assertTrue(shown(add).contains("Electronics and Communication, 3rd Sem") && shown(add).contains("All Branches, 5th Sem"));
        add.findViewById(R.id.tvAdd).performClick();
        confirm("document sent");
        assertTrue(add.isFinishing());
        JsonObject d = mine().get(0);
        // Visibility pairs are stored in field_6 joined by a tilde, for example ECE3~A5 for the
        // two pairs picked above.
        assertEquals("Lab manual/ECE3~A5", d.get("field_1").getAsString() + "/" + d.get("field_6").getAsString());
        // field_3 joins the uploaded file's address and the link with an exclamation mark, a
        // backtick and a tilde. A Doc-Box entry has type 8.
        assertTrue(d.get("field_3").getAsString().matches("https://uploads\\.example/.+\\.pdf!`~https://videos\\.example/lab"));
        assertEquals(8, row(a, 0).getType());
    }

    @Test
    public void documentFormChecksWhatItNeeds() throws Exception {
        ActivityUploads a = uploads(member("Bea", 2, "CSE")[0]);
        menu(a.findViewById(R.id.fabAdd), "Doc-Box");
        ActivityAddDoc add = open(ActivityAddDoc.class, next(a, ActivityAddDoc.class));
        // Checks run in order: title, then description, then attachment, then visibility.
        add.findViewById(R.id.tvAdd).performClick();
        assertEquals("Enter a title", ShadowToast.getTextOfLatestToast());
        ((EditText) add.findViewById(R.id.etTitle)).setText("Timetable");
        add.findViewById(R.id.tvAdd).performClick();
        assertEquals("Enter a description", ShadowToast.getTextOfLatestToast());
        ((EditText) add.findViewById(R.id.etDetails)).setText("Odd semester");
        add.findViewById(R.id.tvAdd).performClick();
        assertEquals("Attach at least one attachment", ShadowToast.getTextOfLatestToast());
        TextView attach = add.findViewById(R.id.tvAttach);
        ((Spanned) attach.getText()).getSpans(33, 38, ClickableSpan.class)[0].onClick(attach);
        Dialog link = dialog();
        ((TextView) link.findViewById(R.id.acTvKeyword)).setText("https://timetable.example");
        link.findViewById(R.id.btnAdd).performClick();
        // A link on its own satisfies the attachment check, so the form now stops only at
        // visibility.
        add.findViewById(R.id.tvAdd).performClick();
        assertEquals("Select visibility", ShadowToast.getTextOfLatestToast());
    }
}
