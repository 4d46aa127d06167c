/*
 * College tab of the main screen. Each time its view is created it reads section versions and the
 * college name from the local database and shows banners from ActivityMain.bannerList. The banners
 * slide every four seconds between onResume and onPause. Below them sit four fixed explore tiles
 * and a tabbed pager with the faculty and students fragments. A search box sends its text to the
 * faculty fragment and is hidden while the students tab is selected. hmVersions, isSyllabusLoading
 * and pdSyllabusLoad are static, so other classes reach them without a reference to this fragment.
 */
package com.ralnerio.hub;

import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.ralnerio.hub.adapters.AdapterBanner;
import com.ralnerio.hub.adapters.AdapterViewPager;
import com.ralnerio.hub.adapters.AdapterWorkshop;
import com.ralnerio.hub.data.DatabaseHelper;
import com.ralnerio.hub.fragments.FragmentFaculty;
import com.ralnerio.hub.fragments.FragmentStudents;
import com.ralnerio.hub.models.Workshop;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * College tab: banners, the four explore tiles, Doc-Box and event entries, and the faculty and
 * students directories as tabs.
 */
public class FragmentCollegePage extends Fragment {

    /**
     * Section versions of the college ("Faculty", ...), from the stored c_versions and
     * c_versions_values; null when the college row has none.
     */
    public static HashMap<String, Integer> hmVersions;
    public static boolean isSyllabusLoading;
    /**
     * Built again in each onViewCreated with the current context, so it always belongs to the
     * latest view; it is set up here but never shown.
     */
    public static ProgressDialog pdSyllabusLoad;

    private ViewPager vpBanner;
    /**
     * The no-argument Handler uses the looper of the creating thread, the main thread for a
     * fragment, so bannerSlide runs where it may touch views.
     */
    private Handler handler = new Handler();
    /**
     * Created once per fragment instance and reused when the view is rebuilt, so the search
     * listener always reaches the same FragmentFaculty that the pager adapter holds.
     */
    private FragmentFaculty fragmentFaculty = new FragmentFaculty();
    private FragmentStudents fragmentStudents = new FragmentStudents();

    private Runnable bannerSlide = new Runnable() {
        @Override
        public void run() {
            // Stops a run posted before the view was destroyed; returning here also ends the chain
            // of reposts.
            if (getView() == null)
                return;
            // With three banners the pages go 0, 1, 2 and back to 0 through the modulo. With no
            // adapter or a single banner nothing moves, but the timer keeps running, so banners
            // set later start sliding.
            if (vpBanner.getAdapter() != null && vpBanner.getAdapter().getCount() > 1)
                vpBanner.setCurrentItem((vpBanner.getCurrentItem() + 1) % vpBanner.getAdapter().getCount());
            handler.postDelayed(this, 4000);
        }
    };

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_college_page, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        DatabaseHelper db = new DatabaseHelper(getContext());
        // Read with each new view, so the versions match the college row as stored now.
        loadVersions(db);
        ((TextView) view.findViewById(R.id.tvCollegeName)).setText(db.getCollegeName());

        pdSyllabusLoad = new ProgressDialog(getContext(), R.style.MyAlertDialogStyle);
        pdSyllabusLoad.setMessage("Loading syllabus, please wait...");

        vpBanner = view.findViewById(R.id.vpBanner);
        // Shows banners already fetched; while ActivityMain.bannerList is empty the pager stays
        // without an adapter until initBanner is called again.
        initBanner();

        // Only the titles are set; the other five fields of each Workshop stay null.
        ArrayList<Workshop> exploreList = new ArrayList<>();
        exploreList.add(new Workshop("Syllabus", null, null, null, null, null));
        exploreList.add(new Workshop("Workshop", null, null, null, null, null));
        exploreList.add(new Workshop("Committees", null, null, null, null, null));
        exploreList.add(new Workshop("Gallery", null, null, null, null, null));
        RecyclerView rvExplore = view.findViewById(R.id.rvExplore);
        rvExplore.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        rvExplore.setAdapter(new AdapterWorkshop(getContext(), exploreList, true));

        view.findViewById(R.id.tvDocBox).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getContext(), ActivityDocBox.class));
            }
        });
        view.findViewById(R.id.tvEvent).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getContext(), ActivityEvent.class));
            }
        });

        // The child fragment manager ties these pages to this fragment's lifecycle instead of the
        // activity's.
        AdapterViewPager adapter = new AdapterViewPager(getChildFragmentManager());
        adapter.addFragment(fragmentFaculty, "Faculty");
        adapter.addFragment(fragmentStudents, "Students");
        ViewPager viewPager = view.findViewById(R.id.viewPager);
        viewPager.setAdapter(adapter);
        ((TabLayout) view.findViewById(R.id.tabLayout)).setupWithViewPager(viewPager);

        // The search box filters the faculty page and is shown only with it.
        final EditText etSearch = view.findViewById(R.id.etSearch);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Position 0 is the faculty tab, added first above.
                etSearch.setVisibility(position == 0 ? View.VISIBLE : View.GONE);
            }
        });
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs on every edit, deletions included; clearing the box passes an empty string.
                fragmentFaculty.search(s.toString().trim());
            }
        });
    }

    /**
     * Builds hmVersions from the "~"-joined parallel lists stored with the college.
     */
    private void loadVersions(DatabaseHelper db) {
        // Reset first, so a college with no versions leaves the map null instead of keeping an
        // older one.
        hmVersions = null;
        Cursor cursor = db.getReadableDatabase().rawQuery("SELECT college_c_versions, college_c_versions_values FROM college", null);
        // Only the first row is read. Both columns must be non-null and the names column
        // non-empty, or hmVersions stays null.
        if (cursor.moveToFirst() && cursor.getString(0) != null && cursor.getString(1) != null && !cursor.getString(0).equals("")) {
            String[] names = cursor.getString(0).split("~"), values = cursor.getString(1).split("~");
            hmVersions = new HashMap<>();
            // Pairs are matched by index and stop at the shorter list: names
            // "Faculty~Students~Events" with values "3~5" give Faculty 3 and Students 5, and
            // Events is dropped.
            for (int i = 0; i < names.length && i < values.length; i++) {
                try {
                    hmVersions.put(names[i], Integer.parseInt(values[i].trim()));
                } catch (NumberFormatException e) {
                    // A malformed version is left out, so that section is fetched again.
                }
            }
        }
        // Closed whether or not a row was found.
        cursor.close();
    }

    /**
     * Shows ActivityMain.bannerList; ActivityMain calls it once the banners are fetched, possibly
     * before this view exists.
     */
    void initBanner() {
        // getView() is null before the view exists or after it is destroyed, when vpBanner is
        // unset or belongs to an old view. An empty list is skipped so the pager never gets an
        // adapter without pages.
        if (getView() != null && !ActivityMain.bannerList.isEmpty())
            vpBanner.setAdapter(new AdapterBanner(getContext(), ActivityMain.bannerList, 1));
    }

    /**
     * Starts the banner auto-slide. ActivityMain also calls it after initBanner, whether or not
     * this page is on screen.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Removing first makes a repeated call restart the timer instead of starting a second
        // chain that would double the slide speed.
        handler.removeCallbacks(bannerSlide);
        if (getView() != null)
            handler.postDelayed(bannerSlide, 4000);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the slide while the page is paused; onResume starts it again.
        handler.removeCallbacks(bannerSlide);
    }
}
