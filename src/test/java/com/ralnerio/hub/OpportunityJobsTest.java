/*
 * Drives the app's job screens under Robolectric and checks both what they show and what the
 * server stored. Each test signs a student in through Session, then opens screens by clicking
 * views or by building an activity with the extras it reads. The helper next then takes the
 * intents the previous activity started and sets up the one that matches. Loading is awaited with
 * Run.until, and list cards are found by their leading text. Server state is read back through
 * direct Api calls, so the assertions depend on the jobs and companies the server holds.
 */
package com.ralnerio.hub;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.ralnerio.hub.utils.Api;
import com.ralnerio.hub.utils.Tools;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Opportunities (sort, filters, paging, quick apply), a job's details and apply, my applications, a company page. */
public class OpportunityJobsTest extends AppTest {

    /**
     * Api bound to the Robolectric application, used to prepare or read server state directly
     * rather than through the screens.
     */
    private static Api api() {
        return Tools.getApi(RuntimeEnvironment.getApplication());
    }

    /**
     * Wraps a string as a text/plain request part, the form updateProfile takes for its fields.
     */
    private static RequestBody text(String s) {
        return RequestBody.create(MediaType.parse("text/plain"), s);
    }

    /** A fresh student whose profile meets the apply requirements: picture, headline, phone, 3 skills and a CV entry. */
    private static String applicant(String name) throws Exception {
        // Logs in first, because the profile and CV updates that follow carry no email of their
        // own.
        String email = Session.student(name);
        api().login(email, Session.PASSWORD, 1).execute();
        // The phone is 9000000000 plus nanoTime modulo 999999999, so it is a ten-digit number from
        // 9000000000 to 9999999998 that varies with the clock. The skills part lists exactly three
        // titles, matching the three-skill requirement.
        api().updateProfile(null, null, text(name), text("Test"), text("https://uploads.example/dp_" + name + ".jpg"), null, null, null,
                text("[{\"title\":\"Java\"},{\"title\":\"SQL\"},{\"title\":\"Git\"}]"), text("Student"), null, text(String.valueOf(9000000000L + System.nanoTime() % 999999999)), null, 14).execute();
        // Adds one Education entry (B.Tech, 2022 to 2026), which serves as the CV entry the apply
        // requirements ask for.
        api().updateCVExtra("", "B.Tech", "", "North Valley", "", "2022", "2026", "", "", "", "Education", "[]", 4).execute();
        return email;
    }

    /**
     * Drains the started-intent queue of from until an intent names cls, then returns that
     * activity after setup (create, start, resume). Non-matching intents are consumed on the way,
     * so a later call cannot see them; an empty queue fails the test.
     */
    private static <T extends Activity> T next(Activity from, Class<T> cls) {
        Intent i;
        while ((i = shadowOf(from).getNextStartedActivity()) != null)
            if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName()))
                return Robolectric.buildActivity(cls, i).setup().get();
        throw new AssertionError(cls.getSimpleName() + " was not started");
    }

    /** Signs in, opens Opportunities from the drawer and waits for the first page. */
    private static ActivityOpportunities opportunities(String email) throws Exception {
        ActivityMain main = Session.main(email).get();
        main.findViewById(R.id.llOpportunities).performClick();
        ActivityOpportunities activity = next(main, ActivityOpportunities.class);
        RecyclerView rv = activity.findViewById(R.id.recyclerView);
        // The list fills asynchronously, so callers only read cards once at least one is bound.
        Run.until("first page", () -> rv.getAdapter().getItemCount() > 0);
        return activity;
    }

    /**
     * Binds each adapter position through Run.item and matches a card whose text starts with the
     * whole title followed by a newline. The title must therefore be the card's full first line,
     * and a longer title with the same start does not match.
     */
    private static View card(ActivityOpportunities activity, String title) throws Exception {
        RecyclerView rv = activity.findViewById(R.id.recyclerView);
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            View v = Run.item(rv, i);
            if (Run.texts(v).startsWith(title + "\n")) return v;
        }
        throw new AssertionError("no card " + title);
    }

    /**
     * Presses at y 900 and drags upward to y 100 in two steps, holds at y 100 until 500 ms, then
     * lifts. Dragging upward scrolls the list forward, which the tests use to bring in the next
     * page.
     */
    private static void drag(RecyclerView rv) {
        long t = SystemClock.uptimeMillis();
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 500, 900, 0));
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 500, 500, 0));
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, 500, 100, 0));
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_MOVE, 500, 100, 0));
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t + 510, MotionEvent.ACTION_UP, 500, 100, 0));
    }

    /**
     * Reads the job object from a search for this id; the tests check its is_applied flag to
     * confirm an application reached the server.
     */
    private static JsonObject job(int jid) throws Exception {
        return api().search(String.valueOf(jid), null, null, null, null, null, null, null, 0, 10).execute().body().getAsJsonObject("job");
    }

    @Test
    public void opportunitiesSortPageAndQuickApply() throws Exception {
        final ActivityOpportunities activity = opportunities(applicant("Quinn"));
        final RecyclerView rv = activity.findViewById(R.id.recyclerView);
        // The first page holds 25 cards, and the top card is Web Developer with its Quick Apply
        // button.
        assertEquals(25, rv.getAdapter().getItemCount());
        assertTrue(Run.texts(Run.item(rv, 0)).startsWith("Web Developer\nOrbit Labs\nRemote\nQuick Apply"));
        drag(rv);
        // The drag loads one more card, so 25 + 1 = 26.
        Run.until("second page", () -> rv.getAdapter().getItemCount() == 26);

        ((Spinner) activity.findViewById(R.id.spSort)).setSelection(1);
        // Spinner position 1 sorts oldest first; the wait needs a bound first card showing the
        // oldest job, so it passes only after the reload has finished.
        Run.until("oldest first", () -> rv.getAdapter().getItemCount() > 0 && Run.texts(Run.item(rv, 0)).startsWith("Campus Ambassador\nBluefern Systems\nDelhi"));

        final View card = card(activity, "Android Developer");
        card.findViewById(R.id.tvApply).performClick();
        // The card is looked up again inside the wait because a refresh can rebind the views. The
        // server check then confirms that job 1, the Android Developer listing, is applied.
        Run.until("applied", () -> ((TextView) card(activity, "Android Developer").findViewById(R.id.tvApply)).getText().toString().equals("Applied"));
        Run.until("application on the server", () -> job(1).get("is_applied").getAsInt() == 1);
    }

    @Test
    public void quickApplyListsWhatTheProfileLacks() throws Exception {
        // A plain new student, so none of the profile requirements that applicant fills in are
        // met.
        ActivityOpportunities activity = opportunities(Session.student("Nora"));
        card(activity, "Android Developer").findViewById(R.id.tvApply).performClick();
        Run.until("requirements dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.tvDetails2) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // All five missing items are listed in order, each as a bullet line separated by blank
        // lines.
        assertEquals("\n• Profile Picture\n\n• Headline\n\n• Phone Number\n\n• Top 3 Skills\n\n• CV", ((TextView) dialog.findViewById(R.id.tvDetails2)).getText().toString());
        // Continue closes the Opportunities screen without applying, which the server confirms
        // with is_applied still 0.
        dialog.findViewById(R.id.tvContinue).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(0, job(1).get("is_applied").getAsInt());
    }

    @Test
    public void technicalTitleSuggestsAProjectAndSkipApplies() throws Exception {
        final ActivityOpportunities activity = opportunities(applicant("Theo"));
        // App Development sits on the second page, so each attempt of the wait drags again until
        // the 26th card is loaded.
        Run.until("App Development listed", () -> {
            drag((RecyclerView) activity.findViewById(R.id.recyclerView));
            return ((RecyclerView) activity.findViewById(R.id.recyclerView)).getAdapter().getItemCount() == 26;
        });
        card(activity, "App Development").findViewById(R.id.tvApply).performClick();
        Run.until("suggestion", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.tvSkip) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // For this technical title the dialog offers to add a project; Skip still goes ahead, and
        // the card turns Applied.
        assertEquals("Add Project", ((TextView) dialog.findViewById(R.id.tvContinue)).getText().toString());
        dialog.findViewById(R.id.tvSkip).performClick();
        Run.until("applied", () -> ((TextView) card(activity, "App Development").findViewById(R.id.tvApply)).getText().toString().equals("Applied"));
    }

    @Test
    public void filtersStipendAndClosedJobs() throws Exception {
        final ActivityOpportunities activity = opportunities(Session.student("Fay"));
        final RecyclerView rv = activity.findViewById(R.id.recyclerView);
        activity.findViewById(R.id.tvFilters).performClick();
        ActivityFilters filters = next(activity, ActivityFilters.class);
        ((Spinner) filters.findViewById(R.id.spFrom)).setSelection(3);
        Run.until("stipend picked", () -> true);
        filters.findViewById(R.id.tvDone).performClick();
        // Choosing position 3 for the lower stipend bound leaves a single matching job, Embedded
        // Engineer.
        Run.until("filtered", () -> rv.getAdapter().getItemCount() == 1 && Run.texts(Run.item(rv, 0)).startsWith("Embedded Engineer"));

        activity.findViewById(R.id.tvFilters).performClick();
        filters = next(activity, ActivityFilters.class);
        // Clearing the filters and turning the connections switch off shows 25 jobs, closed ones
        // included.
        filters.findViewById(R.id.tvClear).performClick();
        ((android.widget.Switch) filters.findViewById(R.id.swConnections)).setChecked(false);
        filters.findViewById(R.id.tvDone).performClick();
        Run.until("closed jobs too", () -> rv.getAdapter().getItemCount() == 25);
        ((Spinner) activity.findViewById(R.id.spSort)).setSelection(1);
        // Sorted oldest first, the top card is Hardware Intern, and its text carries the Closed
        // mark.
        Run.until("oldest is closed", () -> rv.getAdapter().getItemCount() > 0 && Run.texts(Run.item(rv, 0)).startsWith("Hardware Intern"));
        assertTrue(Run.texts(Run.item(rv, 0)).contains("Closed"));
    }

    @Test
    public void jobDetailsAndApply() throws Exception {
        ActivityOpportunities list = opportunities(applicant("Jade"));
        // clMain is the card body, so tapping it opens the job screen instead of applying.
        card(list, "Android Developer").findViewById(R.id.clMain).performClick();
        final ActivityJob job = next(list, ActivityJob.class);
        // The apply button exists only once the details are laid out, so its presence marks the
        // screen as loaded.
        Run.until("details", () -> job.findViewById(R.id.tvApply) != null);
        String shown = Run.texts(job.getWindow().getDecorView());
        // The expected values cover company, listing type, title, duration, stipend,
        // responsibility bullets and perks, each found anywhere in the window's text.
        for (String s : new String[]{"Orbit Labs", "Internship Opening", "Android Developer", "3 Months", "Rs. 8000 per Month", "• Build app screens\n• Fix bugs", "Perks", "Flexible hours and mentorship"})
            assertTrue(s, shown.contains(s));
        TextView apply = job.findViewById(R.id.tvApply);
        // The applicant meets every requirement, so the button offers Quick Apply and turns to
        // Applied with no dialog in between.
        assertEquals("Quick Apply", apply.getText().toString());
        apply.performClick();
        Run.until("applied", () -> apply.getText().toString().equals("Applied"));
        Run.until("application on the server", () -> job(1).get("is_applied").getAsInt() == 1);
    }

    /** A job the server no longer has (its reply is an error status with no body) closes the screen and its dialog. */
    @Test
    public void jobThatIsGoneClosesItsScreen() throws Exception {
        Session.main(Session.student("Gus"));
        // Id 999999 is one the server has no job for.
        final ActivityJob job = Robolectric.buildActivity(ActivityJob.class,
                new Intent(RuntimeEnvironment.getApplication(), ActivityJob.class).putExtra("jid", 999999)).setup().get();
        Run.until("screen closed", job::isFinishing);
        // A dialog must have been shown for getLatestDialog to return one; asserting that it is
        // not showing confirms it was dismissed along with the screen.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void externalJobOpensItsLink() throws Exception {
        ActivityOpportunities list = opportunities(Session.student("Eli"));
        View card = card(list, "UI Design Intern");
        assertTrue(Run.texts(card).contains("Greenleaf Studio"));
        // For an external listing, Apply hands the link to the system as ACTION_VIEW instead of
        // applying in the app; the first started intent carries that URL.
        card.findViewById(R.id.tvApply).performClick();
        Intent view = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://greenleaf.example/apply", view.getDataString());
    }

    @Test
    public void myApplicationsShowTheirStatus() throws Exception {
        String email = Session.student("Mia");
        api().login(email, Session.PASSWORD, 1).execute();
        // The test expects this search call, with last argument 11, to leave the student one
        // pending application, which the list later shows.
        api().search("2", null, null, null, null, null, null, null, 0, 11).execute();
        ActivityOpportunities list = opportunities(email);
        list.findViewById(R.id.tvMyApplications).performClick();
        ActivityMyApplications mine = next(list, ActivityMyApplications.class);
        RecyclerView rv = mine.findViewById(R.id.recyclerView);
        Run.until("applications", () -> rv.getAdapter().getItemCount() == 1);
        String row = Run.texts(Run.item(rv, 0));
        // The row text runs company, then title, with the status last.
        assertTrue(row, row.startsWith("Orbit Labs\nWeb Developer\n") && row.endsWith("Pending\n"));

        // Clearing the active network affects only screens created afterwards, so a new instance
        // is built to see the offline message.
        shadowOf((ConnectivityManager) mine.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ActivityMyApplications offline = Robolectric.buildActivity(ActivityMyApplications.class).setup().get();
        assertTrue(Run.texts(offline.getWindow().getDecorView()).contains("No internet connection"));
    }

    @Test
    public void companyPageAndRequest() throws Exception {
        Session.signIn(Session.student("Cody"));
        // The company screen is built directly from an intent carrying c_name, so only signing in
        // is needed first.
        final ActivityCompany company = Robolectric.buildActivity(ActivityCompany.class, new Intent().putExtra("c_name", "bluefern")).setup().get();
        Run.until("company", () -> company.findViewById(R.id.tvApply) != null);
        String shown = Run.texts(company.getWindow().getDecorView());
        for (String s : new String[]{"Bluefern Systems", "Pune, Maharashtra", "Electronics", "Reliable embedded hardware.", "Tara Menon"})
            assertTrue(s, shown.contains(s));
        TextView request = company.findViewById(R.id.tvApply);
        request.performClick();
        // The label changes right after the click without waiting for the server; the server is
        // then polled through getCompany until is_requested is 1.
        assertEquals("Request Sent", request.getText().toString());
        Run.until("request stored", () -> api().getCompany("bluefern", 11).execute().body().getAsJsonArray("company").get(0).getAsJsonObject().get("is_requested").getAsInt() == 1);
    }
}
