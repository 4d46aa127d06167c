/*
 * Robolectric tests that drive the college tab of ActivityMain and the screens it opens, against a
 * live Api server. Each test first creates users and content with the Api, then signs in and taps
 * through the views. Every screen change is checked by popping the next started Intent (next), and
 * that Intent is then launched for real (open). The main looper only runs when these helpers idle
 * it, so settle or until must follow each click or selection before anything on screen is read.
 */
package com.ralnerio.hub;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.ralnerio.hub.data.SharedPreference;
import com.ralnerio.hub.fragments.FragmentFaculty;
import com.ralnerio.hub.fragments.FragmentStudents;
import com.ralnerio.hub.utils.Api;
import com.ralnerio.hub.utils.Tools;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Calendar;
import java.util.concurrent.Callable;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** College page jobs: the college tab, faculty, students, syllabus, workshops, committees, gallery, Doc-Box. */
public class CollegeJobsTest extends AppTest {

    static Api api() {
        return Tools.getApi(RuntimeEnvironment.getApplication());
    }

    /** a new first-year student (type 0) or faculty member (type 2) of college 1 in that branch; returns {email, uid}.
     * Make members and their content before signing in: the server takes the caller from a stored token first. */
    static String[] member(String firstName, int type, String branch) throws Exception {
        // The nanoTime suffix keeps emails unique, because all tests and all runs share one
        // server.
        String email = firstName.toLowerCase() + System.nanoTime() + "@example.com";
        // The response body text is taken as the new user's uid.
        String uid = api().createUser(firstName, "Test", email, "", Session.PASSWORD, 0, 7).execute().body().string();
        Calendar now = Calendar.getInstance();
        // Calendar months count from zero, so before July the year of study starts the year
        // before. In March 2025 this gives (2025 - 1) % 100 = 24, and in September 2025 it gives
        // 25. Faculty (type 2) get -1 instead.
        int year = type == 2 ? -1 : (now.get(Calendar.YEAR) - (now.get(Calendar.MONTH) < Calendar.JULY ? 1 : 0)) % 100;
        // The fifth argument joins college 1, the branch and the year, for example "1CSE24".
        api().updateAuthExtra(uid, type, 1, branch, year, "1" + branch + year, 11).execute();
        return new String[]{email, uid};
    }

    static RequestBody rb(String text) {
        return RequestBody.create(MediaType.parse("text/plain"), text);
    }

    static MultipartBody.Part image(String form) {
        // The image body is 64 zero bytes, and the file name gets a nanoTime value so each upload
        // is distinct.
        return MultipartBody.Part.createFormData(form, System.nanoTime() + ".jpg", RequestBody.create(MediaType.parse("image/*"), new byte[64]));
    }

    /** Run.until that also lets the app's delayed posts and layout passes run */
    static void until(String what, Callable<Boolean> condition) throws Exception {
        Run.until(what, () -> {
            // Each poll first moves the main looper on by 100 ms, so callbacks posted with a delay
            // run before the condition is checked again.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.call();
        });
    }

    static void settle() {
        // Idles the main looper for one second, which lets pending posts, animations and layout
        // finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    static Intent next(Activity from, Class<?> type) {
        // This removes the Intent from the shadow's queue, so a second call returns the next
        // launch, not this one.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    static <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start, resume and visible, so its views exist
        // before settle lets its posts run.
        T a = Robolectric.buildActivity(type, intent).setup().get();
        settle();
        return a;
    }

    static String shown(Activity a) {
        return Run.texts(a.getWindow().getDecorView());
    }

    /** signs in and returns ActivityMain once its college tab is up */
    static ActivityMain collegePage(String email) throws Exception {
        ActivityMain main = Session.main(email).get();
        // Sign-in is complete only when the explore list has been inflated.
        until("college page", () -> main.findViewById(R.id.rvExplore) != null);
        settle();
        return main;
    }

    /** opens an explore tile (0 Syllabus, 1 Workshop, 2 Committees, 3 Gallery) as a user taps it */
    static <T extends Activity> T tile(ActivityMain main, int position, Class<T> type) {
        // The click goes to the tile's image view, as a user's tap would, not to the row itself.
        Run.item(main.findViewById(R.id.rvExplore), position).findViewById(R.id.ivContent).performClick();
        return open(type, next(main, type));
    }

    static <T extends Fragment> T section(ActivityMain main, Class<T> type) {
        // The sections are child fragments of FragmentCollegePage, so the search goes one level
        // down. The first fragment of the requested type is returned.
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof FragmentCollegePage)
                for (Fragment c : f.getChildFragmentManager().getFragments())
                    if (type.isInstance(c)) return type.cast(c);
        throw new AssertionError(type.getSimpleName() + " not shown");
    }

    @Test
    public void collegeTabShowsBannersExploreTilesAndSections() throws Exception {
        ActivityMain main = collegePage(member("Cora", 0, "CSE")[0]);
        ViewPager banners = main.findViewById(R.id.vpBanner);
        // The test expects exactly two banners for college 1, and waits until the adapter reports
        // that count.
        until("banners", () -> banners.getAdapter() != null && banners.getAdapter().getCount() == 2);
        assertTrue(shown(main).contains("North Valley Institute of Technology"));
        TabLayout tabs = main.findViewById(R.id.tabLayout);
        assertEquals("Faculty", tabs.getTabAt(0).getText().toString());
        assertEquals("Students", tabs.getTabAt(1).getText().toString());
        assertEquals(4, ((RecyclerView) main.findViewById(R.id.rvExplore)).getAdapter().getItemCount());
        banners.findViewById(R.id.ivBanner).performClick();
        // Tapping a banner launches an ACTION_VIEW intent instead of an app screen.
        assertEquals(Intent.ACTION_VIEW, shadowOf(main).getNextStartedActivity().getAction());
        main.findViewById(R.id.tvDocBox).performClick();
        next(main, ActivityDocBox.class);
        main.findViewById(R.id.tvEvent).performClick();
        next(main, ActivityEvent.class);
    }

    @Test
    public void facultyByBranchSearchedAndCachedByVersion() throws Exception {
        String[] fay = member("Fay", 2, "CSE");
        String n = String.valueOf(System.nanoTime());
        api().insertFaculty(rb(fay[1]), 0, 0, null, 1, rb("Alpha " + n), rb(""), null, rb(""), rb("CSE"), rb("Professor"), rb("a@example.com"),
                rb("9000000001"), 0, 3).execute();
        api().insertFaculty(rb(fay[1]), 0, 0, null, 1, rb("Beta " + n), rb(""), null, rb(""), rb("ECE"), rb("Lecturer"), rb(""), rb(""), 0, 3).execute();
        ActivityMain main = collegePage(member("Dev", 0, "CSE")[0]);
        View page = section(main, FragmentFaculty.class).getView();
        until("faculty", () -> shown(main).contains("Alpha " + n) && shown(main).contains("Beta " + n));
        // After loading, the faculty version stored in SharedPreference must equal the server's
        // "Faculty" version, which is how the cached list is kept up to date.
        assertEquals((int) FragmentCollegePage.hmVersions.get("Faculty"), new SharedPreference(main).getFacultyVersion());

        // A null active network makes the app see itself as offline. The branch filter that
        // follows still has to work from the cached list, and it also shows the toast.
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ((Spinner) page.findViewById(R.id.spFacultyBranch)).setSelection(2);
        settle();
        assertEquals("No internet connection", ShadowToast.getTextOfLatestToast());
        assertFalse(shown(main).contains("Alpha " + n));
        // Spinner index 2 is expected to be ECE, so only Beta stays, with its designation and the
        // full branch name.
        assertTrue(shown(main).contains("Beta " + n) && shown(main).contains("Lecturer \u2022 Electronics and Communication"));
        ((Spinner) page.findViewById(R.id.spFacultyBranch)).setSelection(0);
        settle();
        ((EditText) main.findViewById(R.id.etSearch)).setText("Alpha " + n);
        settle();
        // Index 0 is taken to show all branches again. The search text then narrows the list to
        // Alpha only.
        assertTrue(shown(main).contains("Alpha " + n));
        assertFalse(shown(main).contains("Beta " + n));
    }

    @Test
    public void facultyEmptyBranchAndEmptySearchShowTheirMessages() throws Exception {
        String gus = "Gus " + System.nanoTime();
        // Gus is the only CSE faculty member created here. Index 4 is expected to have no faculty,
        // and index 1 (CSE) to include Gus.
        api().insertFaculty(rb(member("Ida", 2, "CSE")[1]), 0, 0, null, 1, rb(gus), rb(""), null, rb(""), rb("CSE"), rb("Reader"), rb(""), rb(""), 0, 3).execute();
        ActivityMain main = collegePage(member("Eli", 0, "CSE")[0]);
        View page = section(main, FragmentFaculty.class).getView();
        settle();
        ((Spinner) page.findViewById(R.id.spFacultyBranch)).setSelection(4);
        settle();
        // The empty-branch message must appear for a branch with no faculty.
        until("empty branch", () -> shown(main).contains("Faculty details are not available. These will be uploaded soon."));
        ((Spinner) page.findViewById(R.id.spFacultyBranch)).setSelection(1);
        settle();
        until("CSE faculty", () -> shown(main).contains(gus));
        assertFalse(shown(main).contains("Faculty details are not available"));
        ((EditText) main.findViewById(R.id.etSearch)).setText("nobody-by-this-name");
        settle();
        // A search that matches nobody shows a separate "No results found" message.
        assertTrue(shown(main).contains("No results found"));
    }

    @Test
    public void studentsByBranchAndYearInPages() throws Exception {
        // Five digits of nanoTime keep the 22 names short but still unique to this run.
        String n = String.valueOf(System.nanoTime() % 100000);
        for (int i = 0; i < 22; i++) member("Ece" + n + "x" + i, 0, "ECE");
        ActivityMain main = collegePage(member("Sam", 0, "CSE")[0]);
        ((ViewPager) main.findViewById(R.id.viewPager)).setCurrentItem(1);
        settle();
        FragmentStudents students = section(main, FragmentStudents.class);
        View page = students.getView();
        RecyclerView list = page.findViewById(R.id.recyclerView);
        ((Spinner) page.findViewById(R.id.spBranch)).setSelection(2);
        ((Spinner) page.findViewById(R.id.spYear)).setSelection(1);
        settle();
        page.findViewById(R.id.tvGo).performClick();
        // The first page is expected to hold 22 items, and the last of them has view type 1, which
        // is separate from the student rows.
        until("first page", () -> list.getAdapter().getItemCount() == 22 && list.getAdapter().getItemViewType(21) == 1);
        Run.item(list, 0);
        // The method is package-private in RecyclerView, so reflection is used to call it. State 0
        // is SCROLL_STATE_IDLE, which fires the list's scroll listeners as if a scroll had just
        // ended.
        ReflectionHelpers.callInstanceMethod(list, "dispatchOnScrollStateChanged", ReflectionHelpers.ClassParameter.from(int.class, 0));
        // The load is done when the last item is an ordinary row (type 0) again.
        until("second page", () -> list.getAdapter().getItemCount() >= 22 && list.getAdapter().getItemViewType(list.getAdapter().getItemCount() - 1) == 0);
        assertEquals(22, list.getAdapter().getItemCount());
        // The 22nd item must now be one of this run's ECE students.
        assertTrue(Run.texts(Run.item(list, 21)).startsWith("Ece" + n));
    }

    @Test
    public void syllabusListsTheCollegeSubjects() throws Exception {
        ActivitySyllabus syllabus = tile(collegePage(member("Sia", 0, "CSE")[0]), 0, ActivitySyllabus.class);
        // These three subjects are expected to exist for college 1 on the server.
        until("subjects", () -> shown(syllabus).contains("Data Structures"));
        assertTrue(shown(syllabus).contains("Signals and Systems"));
        assertTrue(shown(syllabus).contains("Thermodynamics"));
    }

    @Test
    public void syllabusOfflineSaysSo() throws Exception {
        ActivityMain main = collegePage(member("Ola", 0, "CSE")[0]);
        // Going offline before the tap lets the new ActivitySyllabus find no connection when it
        // loads.
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        tile(main, 0, ActivitySyllabus.class);
        assertEquals("No internet connection", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void workshopsShowTheirEmptyState() throws Exception {
        ActivityWorkshops workshops = tile(collegePage(member("Wes", 0, "CSE")[0]), 1, ActivityWorkshops.class);
        // No workshops are created, so the empty-state text must be shown.
        assertTrue(shown(workshops).contains("Workshops are coming soon"));
    }

    @Test
    public void committeesOfTheCollegeListedAndOpened() throws Exception {
        String[] kim = member("Kim", 0, "CSE");
        String name = "Robotics Club " + System.nanoTime();
        // Both a logo and a cover image are uploaded, so the detail screen has a cover to show.
        api().insertCommittee(rb(kim[1]), 0, null, null, 1, rb(name), rb(""), image("logo"), rb(""), rb("We build robots"), rb(""), image("cover"),
                rb("9876543210"), rb("Ten members"), rb("https://robots.example"), rb("Meets on Fridays"), 0, 4).execute();
        ActivityCommittees list = tile(collegePage(member("Lea", 0, "CSE")[0]), 2, ActivityCommittees.class);
        until("committees", () -> shown(list).contains(name));
        RecyclerView rv = list.findViewById(R.id.recyclerView);
        int pos = 0;
        while (!Run.texts(Run.item(rv, pos)).contains(name)) pos++;
        Run.item(rv, pos).performClick();
        // Tapping a row opens a second ActivityCommittees, which shows the single committee.
        ActivityCommittees one = open(ActivityCommittees.class, next(list, ActivityCommittees.class));
        String shown = shown(one);
        // Passing the shown text as the message prints the whole screen if the check fails.
        assertTrue(shown, shown.contains(name) && shown.contains("We build robots") && shown.contains("Contact: 9876543210")
                && shown.contains("Web page: https://robots.example") && shown.contains("Other info: Meets on Fridays"));
        assertEquals(View.VISIBLE, one.findViewById(R.id.ivCover).getVisibility());
    }

    @Test
    public void galleryOpensTheSliderAndDownloadsAnImage() throws Exception {
        String[] gil = member("Gil", 0, "CSE");
        // The credits are expected to be the uploader's full name, first name plus the last name
        // "Test" set by member.
        api().insertGallery(1, rb(gil[1]), rb(""), image("file"), rb(""), 0, 6).execute();
        ActivityGallery gallery = tile(collegePage(member("Hal", 0, "CSE")[0]), 3, ActivityGallery.class);
        RecyclerView rv = gallery.findViewById(R.id.recyclerView);
        until("photos", () -> rv.getAdapter().getItemCount() > 0);
        int pos = 0;
        while (!ActivityGallery.galleryList.get(pos).getCredits().equals("Gil Test")) pos++;
        Run.item(rv, pos).findViewById(R.id.ivBanner).performClick();
        Intent intent = next(gallery, ActivitySlider.class);
        // The slider receives the tapped position as the "Position" extra.
        assertEquals(pos, intent.getIntExtra("Position", -1));
        ActivitySlider slider = open(ActivitySlider.class, intent);
        ViewPager pager = slider.findViewById(R.id.viewPager);
        // The ViewPager holds only the pages it has created, so its children are searched for the
        // one with Gil's credit line.
        View page = pager.getChildAt(0);
        for (int i = 0; i < pager.getChildCount(); i++)
            if (Run.texts(pager.getChildAt(i)).contains("By: Gil Test")) page = pager.getChildAt(i);
        assertTrue(Run.texts(page).contains("By: Gil Test"));
        page.findViewById(R.id.ivDownload).performClick();
        assertEquals("Downloading...", ShadowToast.getTextOfLatestToast());
        DownloadManager dm = (DownloadManager) slider.getSystemService(Context.DOWNLOAD_SERVICE);
        // The shadow DownloadManager records enqueued requests, and exactly one must have been
        // queued.
        assertEquals(1, shadowOf(dm).getRequestCount());
    }

    @Test
    public void docBoxListsMyBranchDocsAndOpensOneWithItsFiles() throws Exception {
        String[] fac = member("Fio", 2, "CSE");
        String n = String.valueOf(System.nanoTime());
        // The two links stored in one field, joined by the separator between them, are expected to
        // show as two separate file rows.
        api().insertDoc(1, fac[1], "CSE notes " + n, "Unit 1 notes", "https://uploads.example/u1.pdf!`~https://drive.example/slides", "CSEA", "", 0, 10).execute();
        // The ECE document is the negative case: a CSE student must not see it.
        api().insertDoc(1, fac[1], "ECE notes " + n, "Not for CSE", "https://uploads.example/e1.pdf", "ECEA", "", 0, 10).execute();
        ActivityMain main = collegePage(member("Ian", 0, "CSE")[0]);
        main.findViewById(R.id.tvDocBox).performClick();
        ActivityDocBox box = open(ActivityDocBox.class, next(main, ActivityDocBox.class));
        until("docs", () -> shown(box).contains("CSE notes " + n));
        assertFalse(shown(box).contains("ECE notes " + n));
        RecyclerView rv = box.findViewById(R.id.recyclerView);
        int pos = 0;
        while (!Run.texts(Run.item(rv, pos)).contains("CSE notes " + n)) pos++;
        // Docs from earlier runs may come first, so the row is located by title before it is
        // tapped.
        Run.tap(rv, pos);
        ActivityDoc doc = open(ActivityDoc.class, next(box, ActivityDoc.class));
        assertTrue(shown(doc).contains("Unit 1 notes"));
        assertTrue(shown(doc).contains("u1.pdf"));
        Run.tap(doc.findViewById(R.id.recyclerView), 0);
        // The PDF link opens in the in-app ActivityPdfViewer, which gets it as the "Link" extra.
        assertEquals("https://uploads.example/u1.pdf", next(doc, ActivityPdfViewer.class).getStringExtra("Link"));
        Run.tap(doc.findViewById(R.id.recyclerView), 1);
        // The second link is not a PDF, so it is launched as an Intent whose data is that URL.
        assertEquals("https://drive.example/slides", shadowOf(doc).getNextStartedActivity().getDataString());
    }
}
