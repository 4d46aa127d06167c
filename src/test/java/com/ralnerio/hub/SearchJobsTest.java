/*
 * Drives the search tab, its filter screens and the college event page through real clicks and
 * typing. Each test then checks results in recycler rows, in ActivityMain's static result and
 * filter lists, in the latest toast or in the intent that was started. Most tests sign in with a
 * freshly registered account, because the seeded accounts are shared by every test. Server answers
 * arrive only when the main looper is idled, so every wait goes through Run.until. Filter choices
 * live in static fields that later screens read, so assertions on them come after Done is pressed.
 */
package com.ralnerio.hub;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import com.ralnerio.hub.models.User;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Search, its filters and the college event. */
public class SearchJobsTest extends AppTest {

    /**
     * The two-second idle lets the start-up requests finish before the tab is switched; polling
     * for etSearch means callers never receive a search box that is still null.
     */
    private static ActivityMain searchTab(String email) throws Exception {
        ActivityMain main = Session.main(email).get();
        Run.idle(2000);
        main.findViewById(R.id.rlSearch).performClick();
        Run.until("search tab", () -> main.findViewById(R.id.etSearch) != null);
        return main;
    }

    /**
     * onEditorAction hands IME_ACTION_SEARCH to the box's editor-action listener, just as the
     * keyboard's search key would, so the query is sent the way a user sends it.
     */
    private static void type(Activity a, String text) {
        EditText et = a.findViewById(R.id.etSearch);
        et.setText(text);
        et.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    /**
     * Reads the next intent the shadow of from recorded, checks its target class, then runs the
     * activity through setup with that same intent so its extras arrive. If nothing was started,
     * the intent is null and the call throws.
     */
    private static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * With no active network info, any connectivity check the app makes afterwards sees no
     * network; this lasts for the rest of the test.
     */
    private static void offline() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    /**
     * Users without a first name are skipped, so comparing the result with a list checks both the
     * count and the order of the named users.
     */
    private static List<String> names(List<User> users) {
        List<String> names = new ArrayList<>();
        for (User u : users) if (u.getFirstName() != null) names.add(u.getFirstName());
        return names;
    }

    /** Expands a section of ActivityFilters, picks values in ActivityAddFilter and comes back. */
    private static void add(ActivityFilters filters, int section, int addButton, String... values) throws Exception {
        // Clicking the section header toggles it, so it is clicked only while the add button is
        // hidden; otherwise an open section would collapse.
        if (filters.findViewById(addButton).getVisibility() != View.VISIBLE) filters.findViewById(section).performClick();
        filters.findViewById(addButton).performClick();
        ActivityAddFilter add = next(filters, ActivityAddFilter.class);
        RecyclerView rv = add.findViewById(R.id.recyclerView);
        for (String value : values) {
            // Options load asynchronously, so the wait must come before typing; typing into
            // etFilter then narrows the list so that the wanted value should be row 0, which the
            // checkbox text assertion confirms.
            Run.until(value + " offered", () -> rv.getAdapter().getItemCount() > 0);
            ((EditText) add.findViewById(R.id.etFilter)).setText(value);
            CheckBox box = Run.item(rv, 0).findViewById(R.id.cbFilter);
            assertEquals(value, box.getText().toString());
            box.setChecked(true);
        }
        // Done returns to ActivityFilters; idle(0) still runs the looper at least once before its
        // condition is checked, which lets the picks land.
        add.findViewById(R.id.tvDone).performClick();
        Run.idle(0);
    }

    /**
     * The first row of the general results is the People section; its card text fills in after the
     * header, hence the second wait.
     */
    @Test
    public void generalSearchSeeMoreAndOpenPerson() throws Exception {
        ActivityMain main = searchTab(Session.register("Seeker"));
        type(main, "kabir");
        RecyclerView rv = main.findViewById(R.id.recyclerView);
        Run.until("general results", () -> rv.getAdapter().getItemCount() > 0);
        View people = Run.item(rv, 0);
        assertTrue(Run.texts(people).contains("People"));
        Run.until("card", () -> Run.texts(people).contains("Kabir Das"));

        people.findViewById(R.id.tvSeeMore).performClick();
        ActivityParticularSearch more = next(main, ActivityParticularSearch.class);
        RecyclerView list = more.findViewById(R.id.recyclerView);
        // See More must list exactly one person for the card checks below to hold.
        Run.until("people page", () -> list.getAdapter().getItemCount() == 1);
        View card = Run.item(list, 0);
        assertTrue(Run.texts(card).contains("Robotics enthusiast"));
        card.findViewById(R.id.llInfo).performClick();
        assertEquals(ActivityProfile.class.getName(), shadowOf(more).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * The tab is chosen before typing, so the query goes to projects and the result is read from
     * ActivityMain.projectList rather than from the view.
     */
    @Test
    public void projectsAndCompaniesTabsOpenTheirResult() throws Exception {
        ActivityMain main = searchTab(Session.register("Browser"));
        RecyclerView rv = main.findViewById(R.id.recyclerView);
        main.findViewById(R.id.tvProjects).performClick();
        type(main, "solar");
        Run.until("project found", () -> ActivityMain.projectList.size() == 1);
        assertEquals("Solar Tracker", ActivityMain.projectList.get(0).getTitle());
        // Run.tap is needed because these rows respond to touch events through a touch listener,
        // not to performClick.
        Run.tap(rv, 0);
        Intent explore = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityExplore.class.getName(), explore.getComponent().getClassName());
        assertEquals(ActivityMain.projectList.get(0).getPid(), explore.getStringExtra("Pid"));

        main.findViewById(R.id.tvCompanies).performClick();
        type(main, "orbit");
        Run.until("company found", () -> ActivityMain.companiesList.size() == 1);
        assertTrue(Run.texts(Run.item(rv, 0)).contains("Orbit Labs"));
        Run.tap(rv, 0);
        // The company row passes a lowercase key in the c_name extra, not the display title shown
        // in the row.
        assertEquals("orbitlabs", shadowOf(main).getNextStartedActivity().getStringExtra("c_name"));
    }

    /**
     * Covers all five people filter kinds; the year section takes two values so that removing one
     * can be checked.
     */
    @Test
    public void peopleFiltersOfEachKindNarrowTheSearchAndClear() throws Exception {
        ActivityMain main = searchTab(Session.register("Filterer"));
        main.findViewById(R.id.tvPeople).performClick();
        main.findViewById(R.id.ivFilters).performClick();
        ActivityFilters filters = next(main, ActivityFilters.class);
        add(filters, R.id.clInstitute, R.id.tvAddInstitute, "North Valley Institute of Technology");
        add(filters, R.id.clBranch, R.id.tvAddBranch, "Electronics and Communication");
        add(filters, R.id.clYear, R.id.tvAddYear, "2021", "2023");
        add(filters, R.id.clSkills, R.id.tvAddSkill, "Python");
        add(filters, R.id.clLocation, R.id.tvAddLocation, "Pune");
        RecyclerView years = filters.findViewById(R.id.rvYear);
        // Removing row 1 must shrink the adapter to a single row that still shows the first year
        // picked.
        Run.item(years, 1).findViewById(R.id.ivRemove).performClick();
        assertEquals("2021\n", Run.texts(Run.item(years, 0)));
        assertEquals(1, years.getAdapter().getItemCount());
        filters.findViewById(R.id.tvDone).performClick();
        // All filters combined should leave exactly one named user.
        Run.until("filtered people", () -> names(ActivityMain.userList).equals(Arrays.asList("Kabir")));

        main.findViewById(R.id.ivFilters).performClick();
        filters = next(main, ActivityFilters.class);
        // On reopening, the earlier picks are shown again, which proves they are kept between
        // visits to the filter screen.
        assertEquals("Pune\n", Run.texts(Run.item(filters.findViewById(R.id.rvLocations), 0)));
        filters.findViewById(R.id.tvClear).performClick();
        assertEquals("Filters cleared", ShadowToast.getTextOfLatestToast());
        filters.findViewById(R.id.tvDone).performClick();
        // After Clear and Done, the static filter lists are empty, and the unfiltered
        // recommendations come back with more than one user.
        assertTrue(ActivityMain.f0LocationList.isEmpty() && ActivityMain.f0YearList.isEmpty());
        Run.until("recommended again", () -> ActivityMain.userList.size() > 1);
    }

    @Test
    public void projectFiltersOfEachKindNarrowTheSearch() throws Exception {
        ActivityMain main = searchTab(Session.register("Picker"));
        main.findViewById(R.id.tvProjects).performClick();
        main.findViewById(R.id.ivFilters).performClick();
        ActivityFilters filters = next(main, ActivityFilters.class);
        // On the projects tab the skills section is relabelled, and the people section ids are
        // reused for project values such as a platform under the year section.
        assertEquals("Project Stage", Run.texts(filters.findViewById(R.id.tvSkill)).trim());
        add(filters, R.id.clBranch, R.id.tvAddBranch, "Software");
        add(filters, R.id.clYear, R.id.tvAddYear, "Mobile");
        add(filters, R.id.clSkills, R.id.tvAddSkill, "Development 50%");
        add(filters, R.id.clTags, R.id.tvAddTag, "Maps");
        filters.findViewById(R.id.tvDone).performClick();
        // The project filters together must leave only one project, with a known title.
        Run.until("filtered projects", () -> ActivityMain.projectList.size() == 1 && ActivityMain.projectList.get(0).getTitle().equals("Campus Map"));

        main.findViewById(R.id.ivFilters).performClick();
        filters = next(main, ActivityFilters.class);
        filters.findViewById(R.id.tvClear).performClick();
        filters.findViewById(R.id.tvDone).performClick();
        assertTrue(ActivityMain.f1TagList.isEmpty());
    }

    @Test
    public void opportunityFiltersApplyToOpportunitiesOnly() throws Exception {
        // Opportunities are reached from the home screen rather than the search tab, so searchTab
        // is not used here.
        ActivityMain main = Session.main(Session.register("Seeker")).get();
        Run.idle(2000);
        main.findViewById(R.id.llOpportunities).performClick();
        ActivityOpportunities opportunities = next(main, ActivityOpportunities.class);
        RecyclerView jobs = opportunities.findViewById(R.id.recyclerView);
        Run.until("jobs", () -> jobs.getAdapter().getItemCount() > 1);
        // The unfiltered count is kept so that clearing the filters can later be checked against
        // it.
        int all = jobs.getAdapter().getItemCount();

        opportunities.findViewById(R.id.tvFilters).performClick();
        ActivityFilters filters = next(opportunities, ActivityFilters.class);
        // Opened from opportunities, the filter screen relabels its connections section.
        assertTrue(Run.texts(filters.findViewById(R.id.tvConnections)).contains("Currently Active"));
        filters.findViewById(R.id.clStipend).performClick();
        ((Spinner) filters.findViewById(R.id.spFrom)).setSelection(2);
        add(filters, R.id.clLocation, R.id.tvAddLocation, "Bengaluru");
        // The spinner's selection callback runs through the looper, so fromStipend is polled
        // instead of being read straight away.
        Run.until("stipend picked", () -> ActivityFilters.fromStipend.equals("Rs. 5000"));
        filters.findViewById(R.id.tvDone).performClick();
        Run.until("filtered jobs", () -> jobs.getAdapter().getItemCount() == 1);
        assertTrue(Run.texts(Run.item(jobs, 0)).contains("Android Developer"));
        // An opportunities filter must not write into ActivityMain.f2LocationList.
        assertTrue(ActivityMain.f2LocationList.isEmpty());

        opportunities.findViewById(R.id.tvFilters).performClick();
        filters = next(opportunities, ActivityFilters.class);
        filters.findViewById(R.id.tvClear).performClick();
        filters.findViewById(R.id.tvDone).performClick();
        Run.until("all jobs again", () -> jobs.getAdapter().getItemCount() == all);
    }

    /**
     * The nonsense query must bring up the empty-state view; afterwards the same search box is
     * used with no network.
     */
    @Test
    public void noResultsAndOffline() throws Exception {
        ActivityMain main = searchTab(Session.register("Nobody"));
        type(main, "zzqxv");
        Run.until("empty", () -> main.findViewById(R.id.tvEmpty).getVisibility() == View.VISIBLE);
        assertTrue(Run.texts(main.findViewById(R.id.tvEmpty)).contains("No results found"));
        offline();
        type(main, "kabir");
        // The toast is checked with no wait, so the offline check must happen synchronously,
        // before any request is made.
        assertEquals("No internet connection", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void collegeEventShowsAndOpensItsFiles() throws Exception {
        // A seeded account is used here, and tvEvent only exists once the college page has loaded.
        ActivityMain main = Session.main("meera@example.com").get();
        Run.until("college page", () -> main.findViewById(R.id.tvEvent) != null);
        main.findViewById(R.id.tvEvent).performClick();
        ActivityEvent event = next(main, ActivityEvent.class);
        Run.until("event", () -> event.findViewById(R.id.tvTitle) != null);
        assertEquals("Campus Build", Run.texts(event.findViewById(R.id.tvTitle)).trim());
        event.findViewById(R.id.llDownload).performClick();
        Intent download = shadowOf(event).getNextStartedActivity();
        // The download opens an ACTION_VIEW intent carrying the brochure address, while the link
        // card opens the in-app PDF viewer.
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals("https://uploads.example/campus_build_brochure.pdf", download.getDataString());
        event.findViewById(R.id.cvLink).performClick();
        assertEquals(ActivityPdfViewer.class.getName(), shadowOf(event).getNextStartedActivity().getComponent().getClassName());

        offline();
        // Building a fresh ActivityEvent while offline must show the no-connection toast during
        // setup.
        Robolectric.buildActivity(ActivityEvent.class).setup();
        assertEquals("No internet connection", ShadowToast.getTextOfLatestToast());
    }
}
