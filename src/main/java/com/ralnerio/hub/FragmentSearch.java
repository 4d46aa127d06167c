/*
 * Drives a search screen with chips for people, projects and companies, a jobs mode and a combined
 * search that runs when no chip is selected; ActivityMain.searchType chooses among them, with -1
 * running performGeneralSearch and 0 to 3 running fetchUsers, fetchProjects, fetchJobs and
 * fetchCompanies. Every list, offset counter, loading flag and filter it reads lives in static
 * fields of ActivityMain, so each new view rebuilds its RecyclerView from that shared state. Each
 * fetch joins its filters into '~'-separated strings, calls the one Tools.getApi search endpoint
 * with an offset and its own trailing constant, parses the JSON into models and notifies the
 * matching adapter. Paging relies on a bottom-of-list scroll listener, a trailing placeholder
 * entry added after a full page, and a static per-mode Call reference that lets only the newest
 * response change a list.
 */
package com.ralnerio.hub;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralnerio.hub.adapters.AdapterJobs;
import com.ralnerio.hub.adapters.AdapterProject;
import com.ralnerio.hub.adapters.AdapterSearch;
import com.ralnerio.hub.adapters.AdapterUsers;
import com.ralnerio.hub.data.DatabaseHelper;
import com.ralnerio.hub.data.SharedPreference;
import com.ralnerio.hub.models.Job;
import com.ralnerio.hub.models.Project;
import com.ralnerio.hub.models.User;
import com.ralnerio.hub.utils.RecyclerTouchListener;
import com.ralnerio.hub.utils.Tools;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The four list adapters are built on ActivityMain lists, and every edit of those lists in this
 * class is followed by a notify call on the matching adapter. Keep that pairing when adding code
 * that changes a list.
 */
public class FragmentSearch extends Fragment {

    /**
     * Set in onAttach and set to null in onDetach. The online checks in the fetch methods test it
     * for null first, so while it is null no check runs and the request is still sent.
     */
    private Context context;
    private RecyclerView recyclerView;
    private ProgressBar pbLoading;
    private EditText etSearch;
    TextView tvEmpty;
    private TextView tvPeople, tvProjects, tvCompanies;
    TextView tvRecommendedTitle;
    /**
     * Both helpers are created in onViewCreated, and only when a context is available. fetchUsers
     * and fetchProjects read the stored profile id from db, and fetchUsers reads the branch names
     * and keys from sharedPreference.
     */
    private DatabaseHelper db;
    private SharedPreference sharedPreference;

    /**
     * Stays null until the first combined search, and each combined search replaces it. init tests
     * it for null to choose between showing earlier combined results and showing the recommended
     * users grid.
     */
    private AdapterSearch adapterSearch;
    AdapterUsers adapterUsers;
    AdapterProject adapterProject;
    private AdapterJobs adapterJobs;
    private AdapterUsers adapterCompanies;
    /**
     * Holds the newest request for each mode. Each fetch stores its call here before enqueueing
     * it, and onResponse drops any call that is not the stored one, so an older, slower reply
     * cannot append to a list that a newer search has reset. The onFailure handlers do not make
     * this comparison.
     */
    private static Call<JsonObject> userCall, projectCall, jobCall, companyCall;

    /**
     * Maps the project-stage labels in ActivityMain.f1ProjectStageList to the codes that
     * fetchProjects sends. It is filled in onViewCreated and read only in fetchProjects.
     */
    static HashMap<String, String> hmProjectStages = new HashMap<>();
    /**
     * Stored in onAttach only when the host context implements the interface, and cleared in
     * onDetach.
     */
    static OnFragmentSearchListener callbackSearch;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_search, container, false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;

        // Because the field is static, a host that does not implement the interface leaves
        // whatever value the field already holds.
        if (context instanceof OnFragmentSearchListener) {
            callbackSearch = (OnFragmentSearchListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callbackSearch = null;
        this.context = null;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Without a context neither helper is built and init is skipped, so no view is bound and
        // no listener is installed.
        if (getContext() != null) {
            db = new DatabaseHelper(getContext());
            sharedPreference = new SharedPreference(getContext());

            init(view);
        }

        // The map is keyed by label, so the repeated puts on each view creation overwrite the same
        // five entries and it never grows. For example, "Development 50%" maps to "D50" and
        // "Completed" maps to "L".
        hmProjectStages.put("Ideation", "I");
        hmProjectStages.put("Development 25%", "D25");
        hmProjectStages.put("Development 50%", "D50");
        hmProjectStages.put("Development 75%", "D75");
        hmProjectStages.put("Completed", "L");
    }

    /**
     * Binds the views, builds the adapters over the shared ActivityMain lists, restores the list
     * for the current mode, and installs the search, chip, filter, item-click and paging
     * listeners. It must run after db and sharedPreference are set, because every listener it
     * installs can reach the fetch methods that read them.
     */
    private void init(View view) {
        etSearch = view.findViewById(R.id.etSearch);
        ImageView ivFilters = view.findViewById(R.id.ivFilters);
        recyclerView = view.findViewById(R.id.recyclerView);
        pbLoading = view.findViewById(R.id.pbLoading);
        tvEmpty = view.findViewById(R.id.tvEmpty);
        tvPeople = view.findViewById(R.id.tvPeople);
        tvProjects = view.findViewById(R.id.tvProjects);
        tvCompanies = view.findViewById(R.id.tvCompanies);
        tvRecommendedTitle = view.findViewById(R.id.tvRecommendedTitle);
        View llSelect = view.findViewById(R.id.llType);
        View ibBack = view.findViewById(R.id.ibBack);

        llSelect.setVisibility(View.VISIBLE);
        ibBack.setVisibility(View.GONE);

        // Focus is cleared so the field is not focused when the screen first appears. The click
        // listener below requests focus again when the field is tapped.
        etSearch.clearFocus();

        // People and companies share AdapterUsers, each with the same third argument 3 but a
        // different ActivityMain list, so the two modes keep separate contents and offsets.
        adapterUsers = new AdapterUsers(getContext(), ActivityMain.userList, 3);
        adapterProject = new AdapterProject(null, getContext(), ActivityMain.projectList);
        adapterJobs = new AdapterJobs(getContext(), ActivityMain.jobList);
        adapterCompanies = new AdapterUsers(getContext(), ActivityMain.companiesList, 3);

        // On the first view creation the users grid is shown as it is. On later creations the mode
        // saved in ActivityMain.searchType is restored instead, because firstCreated is set false
        // at the end of this method.
        if (ActivityMain.firstCreated) {
            // Three columns. An item whose view type is 1 spans all three and fills a whole row,
            // while other items sit three to a row.
            RecyclerView.LayoutManager mLayoutManager = new GridLayoutManager(getContext(), 3);
            ((GridLayoutManager) mLayoutManager).setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    return (adapterUsers.getItemViewType(position) == 1) ? 3 : 1;
                }
            });
            recyclerView.setLayoutManager(mLayoutManager);
            recyclerView.setItemAnimator(new DefaultItemAnimator());
            recyclerView.setAdapter(adapterUsers);
        } else {
            // The true argument restores the chip style and adapter without refetching, so the
            // current list contents come back as they were. A searchType of 2 or -1 has no case
            // here and takes the default branch.
            switch (ActivityMain.searchType) {
                case 0:
                    performPeopleClick(true);
                    break;
                case 1:
                    performProjectsClick(true);
                    break;
                case 3:
                    performCompaniesClick(true);
                    break;
                default:
                    // If a combined search has run before, its adapter and results are shown again
                    // in one column. Otherwise the recommended users grid is shown with the
                    // Recommended title.
                    if (adapterSearch != null) {
                        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getContext());
                        recyclerView.setLayoutManager(mLayoutManager);
                        recyclerView.setItemAnimator(new DefaultItemAnimator());
                        recyclerView.setAdapter(adapterSearch);
                        tvRecommendedTitle.setVisibility(View.GONE);
                        adapterSearch.notifyDataSetChanged();
                    } else {
                        tvRecommendedTitle.setVisibility(View.VISIBLE);
                        tvRecommendedTitle.setText("Recommended");

                        RecyclerView.LayoutManager mLayoutManager = new GridLayoutManager(getContext(), 3);
                        ((GridLayoutManager) mLayoutManager).setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                            @Override
                            public int getSpanSize(int position) {
                                return (adapterUsers.getItemViewType(position) == 1) ? 3 : 1;
                            }
                        });
                        recyclerView.setLayoutManager(mLayoutManager);
                        recyclerView.setItemAnimator(new DefaultItemAnimator());
                        recyclerView.setAdapter(adapterUsers);
                    }
                    // This runs after either default branch, whichever adapter was bound.
                    adapterUsers.notifyDataSetChanged();
                    adapterProject.notifyDataSetChanged();

            }
        }

        etSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                etSearch.requestFocus();
            }
        });

        etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action is handled. It is consumed by returning true
                // even when the device is offline or the field is blank, and every other action
                // returns false.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    // When getContext() is null the online check is skipped and the search goes
                    // ahead.
                    if (getContext() != null && !Tools.isOnline(getContext()))
                        Toast.makeText(getContext(), "No internet connection", Toast.LENGTH_SHORT).show();
                    else if (!(etSearch.getText().toString().trim().length() == 0)) {
                        // In a chip mode the offset and list are reset first, so the new query's
                        // results replace the old ones instead of being appended at the old
                        // offset. The combined search (-1) clears its own lists, so it needs no
                        // reset here.
                        if (ActivityMain.searchType == -1)
                            search();
                        else if (ActivityMain.searchType == 0) {
                            ActivityMain.currentUserSize = 0;
                            ActivityMain.userList.clear();
                            adapterUsers.notifyDataSetChanged();
                            search();
                        } else if (ActivityMain.searchType == 1) {
                            ActivityMain.currentProjectSize = 0;
                            ActivityMain.projectList.clear();
                            adapterProject.notifyDataSetChanged();
                            search();
                        } else if (ActivityMain.searchType == 2) {
                            ActivityMain.currentJobSize = 0;
                            ActivityMain.jobList.clear();
                            adapterJobs.notifyDataSetChanged();
                            search();
                        } else if (ActivityMain.searchType == 3) {
                            ActivityMain.currentCompanySize = 0;
                            ActivityMain.companiesList.clear();
                            adapterCompanies.notifyDataSetChanged();
                            search();
                        }

                        // The keyboard is hidden only when a search actually ran. On a blank query
                        // it stays open.
                        hideKeyboard();
                    }

                    return true;
                }

                return false;
            }
        });

        // The false argument marks a real tap, which toggles the chip: the first tap selects its
        // mode, and a second tap drops back to the combined mode.
        tvPeople.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                performPeopleClick(false);
            }
        });

        tvProjects.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                performProjectsClick(false);
            }
        });

        tvCompanies.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                performCompaniesClick(false);
            }
        });

        ivFilters.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The current mode is passed as the searchType extra. The fetch methods read their
                // filters from ActivityMain fields (f0, f1, f2, f3, fLocationList and the stipend
                // values).
                Intent intent = new Intent(getContext(), ActivityFilters.class);
                intent.putExtra("searchType", ActivityMain.searchType);
                startActivity(intent);
            }
        });

        recyclerView.addOnItemTouchListener(new RecyclerTouchListener(getContext(), recyclerView, new RecyclerTouchListener.ClickListener() {
            @Override
            public void onClick(View view, int position) {
                // The tapped position indexes the current mode's ActivityMain list directly, so
                // the bound adapter must show that list in the same order. A tap in the people
                // mode (0) or the combined mode (-1) opens nothing.
                if (ActivityMain.searchType == 1) {
                    Project project = ActivityMain.projectList.get(position);
                    Intent intent = new Intent(getContext(), ActivityExplore.class);
                    intent.putExtra("Pid", project.getPid());
                    intent.putExtra("Uid", project.getUid());
                    startActivity(intent);
                } else if (ActivityMain.searchType == 2) {
                    Job job = ActivityMain.jobList.get(position);
                    Intent intent = new Intent(getContext(), ActivityJob.class);
                    intent.putExtra("jid", job.getJid());
                    startActivity(intent);
                } else if (ActivityMain.searchType == 3) {
                    // Company rows are User objects whose username holds the c_name read in
                    // fetchCompanies, and that value is what the company screen receives.
                    User user = ActivityMain.companiesList.get(position);

                    Intent intent = new Intent(getContext(), ActivityCompany.class);
                    intent.putExtra("c_name", user.getUsername());
                    startActivity(intent);
                }
            }

            @Override
            public void onLongClick(View view, int position) {
            }
        }));

        // Load the next page once the list is scrolled to the bottom
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // The per-mode loading flag blocks a second request while one is in flight. A flag
                // left true after a short page also stops further paging for that list.
                if (!recyclerView.canScrollVertically(1)) {
                    if (ActivityMain.searchType == 0) {
                        if (!ActivityMain.isUserLoading)
                            fetchUsers();
                    } else if (ActivityMain.searchType == 1) {
                        if (!ActivityMain.isProjectLoading)
                            fetchProjects();
                    } else if (ActivityMain.searchType == 2) {
                        if (!ActivityMain.isJobLoading)
                            fetchJobs();
                    } else if (ActivityMain.searchType == 3) {
                        if (!ActivityMain.isCompanyLoading)
                            fetchCompanies();

                    }
                }
            }
        });

        // This marks later view creations as restores, so the next init takes the searchType
        // branch.
        ActivityMain.firstCreated = false;
    }

    /**
     * With fromTextWatcher true, the chip is restyled only if people is already the mode, and the
     * users grid is rebound over the current list. With false it toggles: selecting sets mode 0,
     * clears the list and fetches page one, while a second tap sets mode -1 and runs the combined
     * search. Either way the project and company chips are greyed.
     */
    private void performPeopleClick(boolean fromTextWatcher) {
        if (fromTextWatcher) {
            if (ActivityMain.searchType == 0) {
                tvPeople.setBackgroundResource(R.drawable.bg_rectangle_blue);
                tvPeople.setTextColor(Color.WHITE);
            }
        } else if (ActivityMain.searchType == 0) {
            ActivityMain.searchType = -1;
            tvPeople.setBackgroundResource(R.drawable.bg_rectangle_grey);
            tvPeople.setTextColor(getResources().getColor(R.color.colorBlack));
        } else {
            ActivityMain.searchType = 0;
            tvPeople.setBackgroundResource(R.drawable.bg_rectangle_blue);
            tvPeople.setTextColor(Color.WHITE);
        }
        tvProjects.setBackgroundResource(R.drawable.bg_rectangle_grey);
        tvProjects.setTextColor(getResources().getColor(R.color.colorBlack));
        tvCompanies.setBackgroundResource(R.drawable.bg_rectangle_grey);
        tvCompanies.setTextColor(getResources().getColor(R.color.colorBlack));

        // Same grid and span rule as in init: three columns, with view type 1 spanning the full
        // row.
        RecyclerView.LayoutManager mLayoutManager = new GridLayoutManager(getContext(), 3);
        ((GridLayoutManager) mLayoutManager).setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return (adapterUsers.getItemViewType(position) == 1) ? 3 : 1;
            }
        });
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapterUsers);
        recyclerView.setVisibility(View.VISIBLE);

        if (fromTextWatcher) {
            // The title is hidden unless the shown list equals ActivityMain.recommendedUsers by
            // List.equals, which compares the two lists element by element.
            if (!ActivityMain.userList.equals(ActivityMain.recommendedUsers))
                tvRecommendedTitle.setVisibility(View.GONE);
            adapterUsers.notifyDataSetChanged();
        } else if (ActivityMain.searchType == 0) {
            // An offset of 0 and an empty list make fetchUsers request page one, and its spinner
            // shows because the offset is 0.
            ActivityMain.currentUserSize = 0;
            ActivityMain.userList.clear();
            adapterUsers.notifyDataSetChanged();
            fetchUsers();
        } else {
            // Deselecting falls back to the combined search, which swaps in its own one-column
            // adapter and empties the users list it replaced.
            performGeneralSearch();
        }
    }

    /**
     * Works like performPeopleClick for mode 1, but with a two-column grid over adapterProject.
     * Unlike the people chip, the restore path turns this chip blue without checking the mode.
     */
    private void performProjectsClick(boolean fromTextWatcher) {
        if (fromTextWatcher) {
            tvProjects.setBackgroundResource(R.drawable.bg_rectangle_blue);
            tvProjects.setTextColor(Color.WHITE);
        } else if (ActivityMain.searchType == 1) {
            ActivityMain.searchType = -1;
            tvProjects.setBackgroundResource(R.drawable.bg_rectangle_grey);
            tvProjects.setTextColor(getResources().getColor(R.color.colorBlack));
        } else {
            ActivityMain.searchType = 1;
            tvProjects.setBackgroundResource(R.drawable.bg_rectangle_blue);
            tvProjects.setTextColor(Color.WHITE);
        }
        tvPeople.setBackgroundResource(R.drawable.bg_rectangle_grey);
        tvPeople.setTextColor(getResources().getColor(R.color.colorBlack));
        tvCompanies.setBackgroundResource(R.drawable.bg_rectangle_grey);
        tvCompanies.setTextColor(getResources().getColor(R.color.colorBlack));

        // Two columns. An item whose view type is 1 spans both.
        RecyclerView.LayoutManager mLayoutManager = new GridLayoutManager(getContext(), 2);
        ((GridLayoutManager) mLayoutManager).setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return (adapterProject.getItemViewType(position) == 1) ? 2 : 1;
            }
        });
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapterProject);
        recyclerView.setVisibility(View.VISIBLE);

        if (fromTextWatcher) {
            // The title is kept only when the list equals ActivityMain.trendingProjects element by
            // element.
            if (!ActivityMain.projectList.equals(ActivityMain.trendingProjects))
                tvRecommendedTitle.setVisibility(View.GONE);
            adapterProject.notifyDataSetChanged();
        } else if (ActivityMain.searchType == 1) {
            // The offset and list are reset so fetchProjects starts at page one, or shows the
            // trending list when no query or filter is set.
            ActivityMain.currentProjectSize = 0;
            ActivityMain.projectList.clear();
            adapterProject.notifyDataSetChanged();
            fetchProjects();
        } else {
            performGeneralSearch();
        }
    }

    /**
     * Works like the other chips for mode 3 with a three-column grid over adapterCompanies.
     * Deselecting only sets mode -1 and greys the chip: no combined search runs, the company list
     * stays bound, and recyclerView visibility is not changed here.
     */
    private void performCompaniesClick(boolean fromTextWatcher) {
        if (fromTextWatcher) {
            tvCompanies.setBackgroundResource(R.drawable.bg_rectangle_blue);
            tvCompanies.setTextColor(Color.WHITE);
        } else if (ActivityMain.searchType == 3) {
            ActivityMain.searchType = -1;
            tvCompanies.setBackgroundResource(R.drawable.bg_rectangle_grey);
            tvCompanies.setTextColor(getResources().getColor(R.color.colorBlack));
        } else {
            ActivityMain.searchType = 3;
            tvCompanies.setBackgroundResource(R.drawable.bg_rectangle_blue);
            tvCompanies.setTextColor(Color.WHITE);
        }
        tvPeople.setBackgroundResource(R.drawable.bg_rectangle_grey);
        tvPeople.setTextColor(getResources().getColor(R.color.colorBlack));
        tvProjects.setBackgroundResource(R.drawable.bg_rectangle_grey);
        tvProjects.setTextColor(getResources().getColor(R.color.colorBlack));

        RecyclerView.LayoutManager mLayoutManager = new GridLayoutManager(getContext(), 3);
        ((GridLayoutManager) mLayoutManager).setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return (adapterCompanies.getItemViewType(position) == 1) ? 3 : 1;
            }
        });
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapterCompanies);

        // On the restore path the title is always hidden, whatever the list holds.
        if (fromTextWatcher) {
            adapterCompanies.notifyDataSetChanged();
            tvRecommendedTitle.setVisibility(View.GONE);
        } else if (ActivityMain.searchType == 3) {
            ActivityMain.currentCompanySize = 0;
            ActivityMain.companiesList.clear();
            adapterCompanies.notifyDataSetChanged();
            fetchCompanies();
        }
    }

    /**
     * Resets the offset counter and list of the current mode and refreshes its adapter, so a
     * following search() starts again from offset 0. In mode -1 it changes nothing.
     */
    void clearList() {
        if (ActivityMain.searchType == 0) {
            ActivityMain.currentUserSize = 0;
            ActivityMain.userList.clear();
            adapterUsers.notifyDataSetChanged();
        } else if (ActivityMain.searchType == 1) {
            ActivityMain.currentProjectSize = 0;
            ActivityMain.projectList.clear();
            adapterProject.notifyDataSetChanged();
        } else if (ActivityMain.searchType == 2) {
            ActivityMain.currentJobSize = 0;
            ActivityMain.jobList.clear();
            adapterJobs.notifyDataSetChanged();
        } else if (ActivityMain.searchType == 3) {
            ActivityMain.currentCompanySize = 0;
            ActivityMain.companiesList.clear();
            adapterCompanies.notifyDataSetChanged();
        }
    }

    /**
     * Runs the request for the current mode without resetting anything. In a chip or jobs mode it
     * therefore fetches the page at the current offset and appends it.
     */
    public void search() {
        if (ActivityMain.searchType == -1)
            performGeneralSearch();
        else if (ActivityMain.searchType == 0)
            fetchUsers();
        else if (ActivityMain.searchType == 1)
            fetchProjects();
        else if (ActivityMain.searchType == 2)
            fetchJobs();
        else if (ActivityMain.searchType == 3)
            fetchCompanies();
    }

    /**
     * Queries users and projects together, using only the text and ActivityMain.fLocationList, and
     * shows them in sections through a new AdapterSearch in one column. It always asks for offset
     * 0 and never pages. It returns with nothing changed when offline or when both the text and
     * the locations are empty.
     */
    private void performGeneralSearch() {

        // The query is trimmed and lowercased, so "  Java Dev " is sent as "java dev".
        String search = etSearch.getText().toString().trim().toLowerCase();

        if (context != null && !Tools.isOnline(context)) {
            Toast.makeText(context, "No internet connection", Toast.LENGTH_SHORT).show();
            return;
        }

        // The locations are joined with '~', so A, B and C become "A~B~C", and an empty list
        // leaves the empty string. The same joining is used for every filter in the fetch methods.
        String locations = "";
        if (!ActivityMain.fLocationList.isEmpty()) {
            StringBuilder sb = new StringBuilder();

            int i;
            sb.append(ActivityMain.fLocationList.get(0));
            for (i = 1; i < ActivityMain.fLocationList.size(); i++) {
                sb.append("~");
                sb.append(ActivityMain.fLocationList.get(i));
            }
            locations = sb.toString();
        }

        // With nothing to search, the current adapter and its list stay on screen unchanged.
        if (search.equals("") && locations.equals(""))
            return;

        // Both section lists are emptied. searchList gets a new list object, not a cleared one,
        // and the new adapter receives it together with the query text.
        ActivityMain.gsUserList.clear();
        ActivityMain.gsProjectList.clear();
        ActivityMain.searchList = new ArrayList<>();

        adapterSearch = new AdapterSearch(getContext(), ActivityMain.searchList, search);

        pbLoading.setVisibility(View.VISIBLE);
        tvEmpty.setVisibility(View.GONE);
        tvRecommendedTitle.setVisibility(View.GONE);

        // The previous adapter is read before the swap. If it was the users or projects adapter,
        // that list and its offset are emptied. The company and job lists are left as they are.
        RecyclerView.Adapter<?> previousAdapter = recyclerView.getAdapter();
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapterSearch);

        if (previousAdapter == adapterUsers) {
            ActivityMain.currentUserSize = 0;
            ActivityMain.userList.clear();
            adapterUsers.notifyDataSetChanged();
        } else if (previousAdapter == adapterProject) {
            ActivityMain.currentProjectSize = 0;
            ActivityMain.projectList.clear();
            adapterProject.notifyDataSetChanged();
        }

        // The unused filter slots are null and the offset is 0. The trailing argument 8 sets this
        // call apart from the mode fetches, which send 0, 6, 9 and 13.
        Call<JsonObject> result = Tools.getApi(getContext()).search(
                search,
                null, null, null,
                null, null,
                locations,
                null, 0, 8
        );
        result.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(@NotNull Call<JsonObject> call, @NotNull Response<JsonObject> response) {
                // A null body, which Retrofit gives for a non-success HTTP status, skips parsing
                // and only hides the spinner.
                JsonObject result = response.body();
                if (result != null) {
                    // Both the users and projects arrays are read without a presence check. Every
                    // element must carry each listed key with a non-null value, or the getAs calls
                    // throw.
                    JsonArray arrUsers = result.get("users").getAsJsonArray();
                    for (int i = 0; i < arrUsers.size(); i++) {
                        JsonObject userObject = arrUsers.get(i).getAsJsonObject();
                        User user = new User();
                        user.setSqlId(userObject.get("uid").getAsString());
                        user.setFirstName(userObject.get("first_name").getAsString());
                        user.setLastName(userObject.get("last_name").getAsString());
                        user.setEmail(userObject.get("email").getAsString());
                        user.setDp(userObject.get("dp").getAsString());
                        user.setType(userObject.get("type").getAsInt());
                        user.setCollege(userObject.get("cid").getAsInt());
                        user.setCollegeName(userObject.get("college_name").getAsString());
                        user.setHeadline(userObject.get("headline").getAsString());
                        user.setFcmToken(userObject.get("fcm_token").getAsString());

                        ActivityMain.gsUserList.add(user);
                    }

                    JsonArray arrProjects = result.get("projects").getAsJsonArray();
                    for (int i = 0; i < arrProjects.size(); i++) {
                        JsonObject projectObject = arrProjects.get(i).getAsJsonObject();
                        Project project = new Project();
                        project.setPid(projectObject.get("pid").getAsString());
                        project.setUid(projectObject.get("uid").getAsString());
                        project.setTitle(projectObject.get("title").getAsString());
                        project.setCoverLink(projectObject.get("cover_link").getAsString());
                        project.setLikes(projectObject.get("like_count").getAsInt());
                        project.setViews(projectObject.get("view_count").getAsInt());
                        project.setStatus("P");
                        // Projects from this search get status "P" and description "2".
                        // fetchProjects uses description "1" only for its paging placeholder, so
                        // these never match it.
                        project.setDescription("2");

                        ActivityMain.gsProjectList.add(project);
                    }

                    // searchList holds section codes: 0 when at least one user came back and 1
                    // when at least one project did. For example, three users and no projects give
                    // [0], and the empty view stays hidden.
                    if (!ActivityMain.gsUserList.isEmpty())
                        ActivityMain.searchList.add(0);
                    if (!ActivityMain.gsProjectList.isEmpty())
                        ActivityMain.searchList.add(1);

                    adapterSearch.notifyDataSetChanged();

                    if (ActivityMain.searchList.isEmpty())
                        tvEmpty.setVisibility(View.VISIBLE);
                }
                pbLoading.setVisibility(View.GONE);
            }

            @Override
            public void onFailure(@NotNull Call<JsonObject> call, @NotNull Throwable t) {
                pbLoading.setVisibility(View.GONE);
                // Only a failure whose message contains "End of input" shows the empty view. Any
                // other failure just hides the spinner.
                if (t.getMessage() != null && t.getMessage().contains("End of input"))
                    tvEmpty.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Loads one page of people for mode 0 at offset ActivityMain.currentUserSize, using the f0
     * filters, and appends it to ActivityMain.userList. When the text and every filter are empty,
     * it shows ActivityMain.recommendedUsers under a Recommended title instead and sends nothing.
     */
    private void fetchUsers() {
        String search = etSearch.getText().toString().trim().toLowerCase();

        if (context != null && !Tools.isOnline(context)) {
            Toast.makeText(context, "No internet connection", Toast.LENGTH_SHORT).show();
            return;
        }

        String mc = "";
        // The my-connections filter sends the id of the profile stored in db, so db must already
        // be initialised by onViewCreated.
        if (ActivityMain.f0MyConnection)
            mc = db.getProfile().getSqlId();

        String cid = "";
        if (!ActivityMain.f0CollegeIdList.isEmpty()) {
            StringBuilder sb = new StringBuilder();

            int i;
            sb.append(ActivityMain.f0CollegeIdList.get(0));
            for (i = 1; i < ActivityMain.f0CollegeIdList.size(); i++) {
                sb.append("~");
                sb.append(ActivityMain.f0CollegeIdList.get(i));
            }
            cid = sb.toString();
        }

        String branches = "";
        if (!ActivityMain.f0BranchList.isEmpty()) {
            // Branch names and keys are parallel '~' lists from preferences. The index of a
            // selected name in one list picks the key at the same index in the other: names "A~B"
            // and keys "k1~k2" turn a selection of B into "k2". Every selected name must therefore
            // appear in the stored name list.
            List<String> branchList = Arrays.asList(sharedPreference.getBranches().split("~"));
            List<String> branchKeys = Arrays.asList(sharedPreference.getBranchKeys().split("~"));

            StringBuilder sb = new StringBuilder();

            int i;
            sb.append(branchKeys.get(branchList.indexOf(ActivityMain.f0BranchList.get(0))));
            for (i = 1; i < ActivityMain.f0BranchList.size(); i++) {
                sb.append("~");
                sb.append(branchKeys.get(branchList.indexOf(ActivityMain.f0BranchList.get(i))));
            }
            branches = sb.toString();
        }

        String batches = "";
        if (!ActivityMain.f0YearList.isEmpty()) {
            StringBuilder sb = new StringBuilder();

            int i;
            // Each year is sent as the year minus 2004: 2021 becomes 17 and 2019 becomes 15, so
            // "2019~2021" is sent as "15~17". Each entry must parse as an integer.
            sb.append(Integer.parseInt(ActivityMain.f0YearList.get(0)) - 2004);
            for (i = 1; i < ActivityMain.f0YearList.size(); i++) {
                sb.append("~");
                sb.append(Integer.parseInt(ActivityMain.f0YearList.get(i)) - 2004);
            }
            batches = sb.toString();
        }

        String skills = "";
        if (!ActivityMain.f0SkillList.isEmpty()) {
            StringBuilder sb = new StringBuilder();

            int i;
            sb.append(ActivityMain.f0SkillList.get(0));
            for (i = 1; i < ActivityMain.f0SkillList.size(); i++) {
                sb.append("~");
                sb.append(ActivityMain.f0SkillList.get(i));
            }
            skills = sb.toString();
        }

        String locations = "";
        if (!ActivityMain.f0LocationList.isEmpty()) {
            StringBuilder sb = new StringBuilder();

            int i;
            sb.append(ActivityMain.f0LocationList.get(0));
            for (i = 1; i < ActivityMain.f0LocationList.size(); i++) {
                sb.append("~");
                sb.append(ActivityMain.f0LocationList.get(i));
            }
            locations = sb.toString();
        }

        // An empty query together with all seven empty filter strings selects the recommended
        // list. The offset is reset, the list is refilled with recommendedUsers' elements, and no
        // request is made.
        if (search.equals("") && mc.equals("") && cid.equals("") && branches.equals("") && batches.equals("") && skills.equals("") && locations.equals("")) {
            tvRecommendedTitle.setText("Recommended");
            tvRecommendedTitle.setVisibility(View.VISIBLE);
            ActivityMain.currentUserSize = 0;
            ActivityMain.userList.clear();
            ActivityMain.userList.addAll(ActivityMain.recommendedUsers);
            adapterUsers.notifyDataSetChanged();
            pbLoading.setVisibility(View.GONE);
            tvEmpty.setVisibility(View.GONE);
            return;
        } else
            tvRecommendedTitle.setVisibility(View.GONE);

        // The flag is set before the call and cleared on failure, on a null body, or when a full
        // page adds the placeholder. After a page of 23 or fewer users it stays true, so the
        // scroll listener asks for no further pages of this list.
        ActivityMain.isUserLoading = true;

        // The spinner shows only for the first page. Later pages load without a spinner.
        if (ActivityMain.currentUserSize == 0)
            pbLoading.setVisibility(View.VISIBLE);
        tvEmpty.setVisibility(View.GONE);

        // Positional slots: the query, mc, cid, branches, batches, skills and locations, then an
        // empty topic, the offset and 0.
        Call<JsonObject> result = Tools.getApi(getContext()).search(
                search,
                mc, cid, branches,
                batches, skills,
                locations,
                "", ActivityMain.currentUserSize, 0
        );
        userCall = result;
        result.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(@NotNull Call<JsonObject> call, @NotNull Response<JsonObject> response) {
                // A reply to a superseded request is dropped whole, with no flag or spinner
                // change. The newer call handles both.
                if (call != userCall)
                    return;
                JsonObject result = response.body();
                if (result != null) {
                    JsonArray arrUsers = result.get("users").getAsJsonArray();

                    // The previous page's placeholder, the last User with privacies "1", is
                    // removed before appending, so there is at most one and it always sits at the
                    // end.
                    if (ActivityMain.userList.size() > 0 && ActivityMain.userList.get(ActivityMain.userList.size() - 1).getPrivacies() != null && ActivityMain.userList.get(ActivityMain.userList.size() - 1).getPrivacies().equals("1"))
                        ActivityMain.userList.remove(ActivityMain.userList.size() - 1);

                    for (int i = 0; i < arrUsers.size(); i++) {
                        JsonObject userObject = arrUsers.get(i).getAsJsonObject();
                        User user = new User();
                        user.setSqlId(userObject.get("uid").getAsString());
                        user.setFirstName(userObject.get("first_name").getAsString());
                        user.setLastName(userObject.get("last_name").getAsString());
                        user.setEmail(userObject.get("email").getAsString());
                        user.setDp(userObject.get("dp").getAsString());
                        user.setType(userObject.get("type").getAsInt());
                        user.setCollege(userObject.get("cid").getAsInt());
                        user.setCollegeName(userObject.get("college_name").getAsString());
                        user.setHeadline(userObject.get("headline").getAsString());
                        user.setFcmToken(userObject.get("fcm_token").getAsString());

                        ActivityMain.userList.add(user);

                        // currentUserSize counts only real users, so it is the next offset. For
                        // example, a first page of 24 leaves currentUserSize at 24 and 25 entries
                        // with the placeholder. The next request sends offset 24, and its reply
                        // drops that placeholder first.
                        ActivityMain.currentUserSize++;
                    }

                    // A full page means more results may follow: append a loading placeholder
                    if (arrUsers.size() > 23) {
                        User privacyUser = new User();
                        privacyUser.setPrivacies("1");

                        ActivityMain.userList.add(privacyUser);
                        // Only a full page clears the flag, and that is what lets the next bottom
                        // scroll fetch again.
                        ActivityMain.isUserLoading = false;
                    }

                    adapterUsers.notifyDataSetChanged();

                    // The empty view shows only when the whole list is empty, not when a later
                    // page adds nothing.
                    if (ActivityMain.userList.isEmpty())
                        tvEmpty.setVisibility(View.VISIBLE);
                } else {
                    ActivityMain.isUserLoading = false;
                }
                pbLoading.setVisibility(View.GONE);
            }

            @Override
            public void onFailure(@NotNull Call<JsonObject> call, @NotNull Throwable t) {
                // The offset was not advanced, so clearing the flag and dropping the placeholder
                // lets the next bottom scroll retry the same offset.
                ActivityMain.isUserLoading = false;
                pbLoading.setVisibility(View.GONE);


                if (ActivityMain.userList.size() > 0 && ActivityMain.userList.get(ActivityMain.userList.size() - 1).getPrivacies() != null && ActivityMain.userList.get(ActivityMain.userList.size() - 1).getPrivacies().equals("1"))
                    ActivityMain.userList.remove(ActivityMain.userList.size() - 1);
                adapterUsers.notifyDataSetChanged();

                if (t.getMessage() != null && t.getMessage().contains("End of input"))
                    tvEmpty.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Uses the same paging scheme as fetchUsers for mode 1 with the f1 filters and adapterProject.
     * The placeholder is a Project whose description is "1". When the query and every filter are
     * empty, ActivityMain.trendingProjects is shown under a Trending title and no request is made.
     */
    private void fetchProjects() {
        String search = etSearch.getText().toString().trim().toLowerCase();

        if (context != null && !Tools.isOnline(context)) {
            Toast.makeText(context, "No internet connection", Toast.LENGTH_SHORT).show();
            return;
        }

        String mc = "";
        // As in fetchUsers, this sends the stored profile id from db.
        if (ActivityMain.f1MyConnection)
            mc = db.getProfile().getSqlId();

        String cid = "";
        if (!ActivityMain.f1CollegeIdList.isEmpty()) {
            StringBuilder sb = new StringBuilder();

            int i;
            sb.append(ActivityMain.f1CollegeIdList.get(0));
            for (i = 1; i < ActivityMain.f1CollegeIdList.size(); i++) {
                sb.append("~");
                sb.append(ActivityMain.f1CollegeIdList.get(i));
            }
            cid = sb.toString();
        }

        String categories = "";
        if (!ActivityMain.f1CategoryList.isEmpty()) {
            StringBuilder sb = new StringBuilder();

            int i;
            sb.append(ActivityMain.f1CategoryList.get(0));
            for (i = 1; i < ActivityMain.f1CategoryList.size(); i++) {
                sb.append("~");
                sb.append(ActivityMain.f1CategoryList.get(i));
            }
            categories = sb.toString();
        }

        String subCategories = "";
        if (!ActivityMain.f1SubCategoryList.isEmpty()) {
            StringBuilder sb = new StringBuilder();

            int i;
            sb.append(ActivityMain.f1SubCategoryList.get(0));
            for (i = 1; i < ActivityMain.f1SubCategoryList.size(); i++) {
                sb.append("~");
                sb.append(ActivityMain.f1SubCategoryList.get(i));
            }
            subCategories = sb.toString();
        }

        String projectStage = "";
        if (!ActivityMain.f1ProjectStageList.isEmpty()) {
            StringBuilder sb = new StringBuilder();

            int i;
            // Stage labels go through hmProjectStages, so Ideation and Completed become "I~L". A
            // label missing from the map would be appended as the text "null".
            sb.append(hmProjectStages.get(ActivityMain.f1ProjectStageList.get(0)));
            for (i = 1; i < ActivityMain.f1ProjectStageList.size(); i++) {
                sb.append("~");
                sb.append(hmProjectStages.get(ActivityMain.f1ProjectStageList.get(i)));
            }
            projectStage = sb.toString();
        }

        String topic = "";
        if (!ActivityMain.f1TagList.isEmpty()) {
            StringBuilder sb = new StringBuilder();

            int i;
            sb.append(ActivityMain.f1TagList.get(0));
            for (i = 1; i < ActivityMain.f1TagList.size(); i++) {
                sb.append("~");
                sb.append(ActivityMain.f1TagList.get(i));
            }
            topic = sb.toString();
        }

        String locations = "";
        if (!ActivityMain.f1LocationList.isEmpty()) {
            StringBuilder sb = new StringBuilder();

            int i;
            sb.append(ActivityMain.f1LocationList.get(0));
            for (i = 1; i < ActivityMain.f1LocationList.size(); i++) {
                sb.append("~");
                sb.append(ActivityMain.f1LocationList.get(i));
            }
            locations = sb.toString();
        }

        // The trending fallback needs an empty query and all seven filter strings empty, including
        // topic.
        if (search.equals("") && mc.equals("") && cid.equals("") && categories.equals("") && subCategories.equals("") && projectStage.equals("") && locations.equals("") && topic.equals("")) {
            tvRecommendedTitle.setText("Trending");
            tvRecommendedTitle.setVisibility(View.VISIBLE);
            ActivityMain.currentProjectSize = 0;
            ActivityMain.projectList.clear();
            ActivityMain.projectList.addAll(ActivityMain.trendingProjects);
            adapterProject.notifyDataSetChanged();
            pbLoading.setVisibility(View.GONE);
            tvEmpty.setVisibility(View.GONE);
            return;
        } else
            tvRecommendedTitle.setVisibility(View.GONE);

        ActivityMain.isProjectLoading = true;

        if (ActivityMain.currentProjectSize == 0)
            pbLoading.setVisibility(View.VISIBLE);
        tvEmpty.setVisibility(View.GONE);

        // Positional slots: the query, mc, cid, categories, subCategories, projectStage and
        // locations, then topic, the offset and 6.
        Call<JsonObject> result = Tools.getApi(getContext()).search(
                search,
                mc, cid, categories,
                subCategories, projectStage,
                locations,
                topic, ActivityMain.currentProjectSize, 6
        );
        projectCall = result;
        result.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(@NotNull Call<JsonObject> call, @NotNull Response<JsonObject> response) {
                if (call != projectCall)
                    return;
                JsonObject result = response.body();
                if (result != null) {
                    JsonArray arrProjects = result.get("projects").getAsJsonArray();

                    // The old placeholder, found by description "1", is removed before the new
                    // page is appended.
                    if (ActivityMain.projectList.size() > 0 && ActivityMain.projectList.get(ActivityMain.projectList.size() - 1).getDescription() != null && ActivityMain.projectList.get(ActivityMain.projectList.size() - 1).getDescription().equals("1"))
                        ActivityMain.projectList.remove(ActivityMain.projectList.size() - 1);

                    for (int i = 0; i < arrProjects.size(); i++) {
                        JsonObject projectObject = arrProjects.get(i).getAsJsonObject();
                        Project project = new Project();
                        project.setPid(projectObject.get("pid").getAsString());
                        project.setUid(projectObject.get("uid").getAsString());
                        project.setTitle(projectObject.get("title").getAsString());
                        project.setCoverLink(projectObject.get("cover_link").getAsString());
                        project.setLikes(projectObject.get("like_count").getAsInt());
                        project.setViews(projectObject.get("view_count").getAsInt());
                        project.setStatus("P");

                        ActivityMain.projectList.add(project);

                        ActivityMain.currentProjectSize++;
                    }

                    // As with users, only more than 23 projects, that is a page of 24 or more,
                    // adds the placeholder and clears the loading flag.
                    if (arrProjects.size() > 23) {
                        Project privacyProject = new Project();
                        privacyProject.setDescription("1");

                        ActivityMain.projectList.add(privacyProject);
                        ActivityMain.isProjectLoading = false;
                    }

                    adapterProject.notifyDataSetChanged();

                    if (ActivityMain.projectList.isEmpty())
                        tvEmpty.setVisibility(View.VISIBLE);
                } else {
                    ActivityMain.isProjectLoading = false;
                }
                pbLoading.setVisibility(View.GONE);
            }

            @Override
            public void onFailure(@NotNull Call<JsonObject> call, @NotNull Throwable t) {
                // On failure the offset is unchanged, so a later bottom scroll retries the same
                // page once the placeholder is gone.
                ActivityMain.isProjectLoading = false;
                pbLoading.setVisibility(View.GONE);

                if (ActivityMain.projectList.size() > 0 && ActivityMain.projectList.get(ActivityMain.projectList.size() - 1).getDescription() != null && ActivityMain.projectList.get(ActivityMain.projectList.size() - 1).getDescription().equals("1"))
                    ActivityMain.projectList.remove(ActivityMain.projectList.size() - 1);
                adapterProject.notifyDataSetChanged();

                if (t.getMessage() != null && t.getMessage().contains("End of input"))
                    tvEmpty.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Loads jobs for mode 2 with the f2 filters and the stipend range. It has no empty-input
     * fallback, so it sends a request even when every field is blank. It hides the title and shows
     * the empty view only while mode 2 is active.
     */
    private void fetchJobs() {
        String search = etSearch.getText().toString().trim().toLowerCase();

        if (context != null && !Tools.isOnline(context)) {
            Toast.makeText(context, "No internet connection", Toast.LENGTH_SHORT).show();
            return;
        }

        // Always sent as "1" or "0", never as an empty string.
        String isCurrent = "0";
        if (ActivityMain.f2CurrentlyActive)
            isCurrent = "1";

        String categories = "";
        if (!ActivityMain.f2CategoryList.isEmpty()) {
            StringBuilder sb = new StringBuilder();

            int i;
            sb.append(ActivityMain.f2CategoryList.get(0));
            for (i = 1; i < ActivityMain.f2CategoryList.size(); i++) {
                sb.append("~");
                sb.append(ActivityMain.f2CategoryList.get(i));
            }
            categories = sb.toString();
        }

        String subCategories = "";
        if (!ActivityMain.f2SubCategoryList.isEmpty()) {
            StringBuilder sb = new StringBuilder();

            int i;
            sb.append(ActivityMain.f2SubCategoryList.get(0));
            for (i = 1; i < ActivityMain.f2SubCategoryList.size(); i++) {
                sb.append("~");
                sb.append(ActivityMain.f2SubCategoryList.get(i));
            }
            subCategories = sb.toString();
        }

        String skills = "";
        if (!ActivityMain.f2SkillList.isEmpty()) {
            StringBuilder sb = new StringBuilder();

            int i;
            // Each skill is wrapped in percent signs before joining, so java and sql become
            // "%java%~%sql%".
            sb.append("%").append(ActivityMain.f2SkillList.get(0)).append("%");
            for (i = 1; i < ActivityMain.f2SkillList.size(); i++) {
                sb.append("~").append("%").append(ActivityMain.f2SkillList.get(i)).append("%");
            }
            skills = sb.toString();
        }

        String locations = "";
        if (!ActivityMain.f2LocationList.isEmpty()) {
            StringBuilder sb = new StringBuilder();

            int i;
            sb.append(ActivityMain.f2LocationList.get(0));
            for (i = 1; i < ActivityMain.f2LocationList.size(); i++) {
                sb.append("~");
                sb.append(ActivityMain.f2LocationList.get(i));
            }
            locations = sb.toString();
        }


        if (ActivityMain.searchType == 2) {
            tvRecommendedTitle.setVisibility(View.GONE);
        }

        ActivityMain.isJobLoading = true;

        if (ActivityMain.currentJobSize == 0)
            pbLoading.setVisibility(View.VISIBLE);
        tvEmpty.setVisibility(View.GONE);


        String stipendFrom, stipendTo;
        // "Select" is sent unchanged. Any other stipend value loses its first four characters
        // before it is sent.
        if (ActivityMain.fromStipend.equals("Select")) {
            stipendFrom = ActivityMain.fromStipend;
        } else {
            stipendFrom = ActivityMain.fromStipend.substring(4);
        }
        if (ActivityMain.toStipend.equals("Select")) {
            stipendTo = ActivityMain.toStipend;
        } else {
            stipendTo = ActivityMain.toStipend.substring(4);
        }


        // The call is positional. isCurrent, stipendFrom and stipendTo take the slots that
        // fetchUsers uses for mc, cid and topic, then come the offset and 9.
        Call<JsonObject> result = Tools.getApi(getContext()).search(
                search,
                isCurrent,
                stipendFrom, categories,
                subCategories, skills,
                locations,
                stipendTo, ActivityMain.currentJobSize, 9
        );
        jobCall = result;
        result.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(@NotNull Call<JsonObject> call, @NotNull Response<JsonObject> response) {
                if (call != jobCall)
                    return;
                JsonObject result = response.body();
                if (result != null) {
                    JsonArray arrJobs = result.get("jobs").getAsJsonArray();

                    // This check reads the timestamp without a null test, so every Job in jobList
                    // must carry one. Both the parsed jobs and the placeholder set it.
                    if (ActivityMain.jobList.size() > 0 && ActivityMain.jobList.get(ActivityMain.jobList.size() - 1).getTimestamp().equals("1"))
                        ActivityMain.jobList.remove(ActivityMain.jobList.size() - 1);

                    for (int i = 0; i < arrJobs.size(); i++) {
                        JsonObject jobObject = arrJobs.get(i).getAsJsonObject();
                        Job job = new Job();
                        job.setJid(jobObject.get("jid").getAsInt());
                        job.setTitle(jobObject.get("title").getAsString());
                        job.setCompany(jobObject.get("name").getAsString());
                        job.setLogo(jobObject.get("logo").getAsString());
                        job.setLocation(jobObject.get("location").getAsString());
                        job.setDeadline(jobObject.get("deadline").getAsString());
                        job.setTimestamp(jobObject.get("timestamp").getAsString());

                        ActivityMain.jobList.add(job);

                        ActivityMain.currentJobSize++;
                    }

                    // A reply with more than 23 jobs adds the timestamp "1" placeholder and clears
                    // the flag. A shorter one leaves the flag set and stops paging.
                    if (arrJobs.size() > 23) {
                        Job privacyJob = new Job();
                        privacyJob.setTimestamp("1");

                        ActivityMain.jobList.add(privacyJob);
                        ActivityMain.isJobLoading = false;
                    }

                    adapterJobs.notifyDataSetChanged();

                    if (ActivityMain.jobList.isEmpty() && ActivityMain.searchType == 2)
                        tvEmpty.setVisibility(View.VISIBLE);
                } else {
                    ActivityMain.isJobLoading = false;
                }
                pbLoading.setVisibility(View.GONE);
            }

            @Override
            public void onFailure(@NotNull Call<JsonObject> call, @NotNull Throwable t) {
                // The flag is cleared and the placeholder removed, but currentJobSize is
                // unchanged, so the next fetch asks for the same offset.
                ActivityMain.isJobLoading = false;
                pbLoading.setVisibility(View.GONE);

                if (ActivityMain.jobList.size() > 0 && ActivityMain.jobList.get(ActivityMain.jobList.size() - 1).getTimestamp().equals("1"))
                    ActivityMain.jobList.remove(ActivityMain.jobList.size() - 1);
                adapterJobs.notifyDataSetChanged();

                if (t.getMessage() != null && t.getMessage().contains("End of input"))
                    tvEmpty.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Loads companies for mode 3, filtered only by the text and the f3 locations. It has no
     * empty-input fallback, so a blank query still requests a page, appended to
     * ActivityMain.companiesList at currentCompanySize.
     */
    private void fetchCompanies() {
        String search = etSearch.getText().toString().trim().toLowerCase();

        if (context != null && !Tools.isOnline(context)) {
            Toast.makeText(context, "No internet connection", Toast.LENGTH_SHORT).show();
            return;
        }

        String locations = "";
        if (!ActivityMain.f3LocationList.isEmpty()) {
            StringBuilder sb = new StringBuilder();

            int i;
            sb.append(ActivityMain.f3LocationList.get(0));
            for (i = 1; i < ActivityMain.f3LocationList.size(); i++) {
                sb.append("~");
                sb.append(ActivityMain.f3LocationList.get(i));
            }
            locations = sb.toString();
        }

        if (ActivityMain.searchType == 3) {
            tvRecommendedTitle.setVisibility(View.GONE);
        }

        ActivityMain.isCompanyLoading = true;

        if (ActivityMain.currentCompanySize == 0)
            pbLoading.setVisibility(View.VISIBLE);
        tvEmpty.setVisibility(View.GONE);

        // Only the query, locations, offset and 13 are set. The other filter slots are null.
        Call<JsonObject> result = Tools.getApi(getContext()).search(
                search,
                null, null, null,
                null, null,
                locations,
                null, ActivityMain.currentCompanySize, 13
        );
        companyCall = result;
        result.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(@NotNull Call<JsonObject> call, @NotNull Response<JsonObject> response) {
                if (call != companyCall)
                    return;
                JsonObject result = response.body();
                if (result != null) {
                    JsonArray arrCompanies = result.get("companies").getAsJsonArray();

                    // The placeholder is a User with privacies "1", the same marker that the users
                    // list uses.
                    if (ActivityMain.companiesList.size() > 0 && ActivityMain.companiesList.get(ActivityMain.companiesList.size() - 1).getPrivacies() != null && ActivityMain.companiesList.get(ActivityMain.companiesList.size() - 1).getPrivacies().equals("1"))
                        ActivityMain.companiesList.remove(ActivityMain.companiesList.size() - 1);

                    for (int i = 0; i < arrCompanies.size(); i++) {
                        JsonObject companyObject = arrCompanies.get(i).getAsJsonObject();
                        // Company rows reuse User: c_name goes to username, which the item click
                        // reads, name to first name, logo to dp and address to headline. The type
                        // is fixed at 3.
                        User company = new User();
                        company.setUsername(companyObject.get("c_name").getAsString());
                        company.setFirstName(companyObject.get("name").getAsString());
                        company.setDp(companyObject.get("logo").getAsString());
                        company.setType(3);
                        company.setHeadline(companyObject.get("address").getAsString());

                        ActivityMain.companiesList.add(company);

                        ActivityMain.currentCompanySize++;
                    }

                    // A reply with more than 23 companies adds the placeholder and clears the flag
                    // so the next bottom scroll fetches more.
                    if (arrCompanies.size() > 23) {
                        User privacyUser = new User();
                        privacyUser.setPrivacies("1");

                        ActivityMain.companiesList.add(privacyUser);
                        ActivityMain.isCompanyLoading = false;
                    }

                    adapterCompanies.notifyDataSetChanged();

                    if (ActivityMain.companiesList.isEmpty())
                        tvEmpty.setVisibility(View.VISIBLE);
                } else {
                    ActivityMain.isCompanyLoading = false;
                }
                pbLoading.setVisibility(View.GONE);
            }

            @Override
            public void onFailure(@NotNull Call<JsonObject> call, @NotNull Throwable t) {
                // The flag is cleared and the placeholder dropped, so the unchanged offset is
                // retried on the next bottom scroll.
                ActivityMain.isCompanyLoading = false;
                pbLoading.setVisibility(View.GONE);

                if (ActivityMain.companiesList.size() > 0 && ActivityMain.companiesList.get(ActivityMain.companiesList.size() - 1).getPrivacies() != null && ActivityMain.companiesList.get(ActivityMain.companiesList.size() - 1).getPrivacies().equals("1"))
                    ActivityMain.companiesList.remove(ActivityMain.companiesList.size() - 1);
                adapterCompanies.notifyDataSetChanged();

                if (t.getMessage() != null && t.getMessage().contains("End of input"))
                    tvEmpty.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Hides the soft keyboard after a search. It does nothing when the fragment is not attached to
     * an activity.
     */
    private void hideKeyboard() {
        if (getActivity() != null) {
            InputMethodManager input = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
            View view = getActivity().getCurrentFocus();
            // An EditText that holds focus and has a window token is hidden through
            // InputMethodManager. In every other case the window's soft-input mode is set to
            // always hidden.
            if (input != null && view != null && view.getWindowToken() != null && EditText.class.isAssignableFrom(view.getClass()))
                input.hideSoftInputFromWindow(view.getWindowToken(), 0);
            else
                getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }
    }

    /**
     * Redraws each row of ActivityMain.userList whose id equals Uid. It iterates over a copy and
     * finds positions with indexOf on the live list, which returns the first equal entry. A null
     * Uid matches nothing, and entries with a null id, such as the placeholder, are skipped.
     */
    void refreshData(String Uid) {
        List<User> users = new ArrayList<>(ActivityMain.userList);

        for (User user : users) {
            if (user.getSqlId() != null && user.getSqlId().equals(Uid))
                adapterUsers.notifyItemChanged(ActivityMain.userList.indexOf(user));
        }
    }

    /**
     * Implemented by the hosting context. onAttach stores it in the static callbackSearch when the
     * host implements it, and onDetach clears it.
     */
    public interface OnFragmentSearchListener {
        void search();

        void clearList();
    }
}
