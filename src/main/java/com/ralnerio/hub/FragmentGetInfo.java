/*
 * Runs a stepwise sign-up form inside one inflated layout: the user picks a role, then an
 * institute, a branch and, for students only, a batch. The answers are sent to the server, and the
 * college and profile that come back are saved locally. Each step shows its section by toggling
 * visibility, and rebinds the shared Enter button so that one click handler is live at a time. The
 * answers live in fields, not in views. Control runs initLoginAs, fetchCollegeList,
 * initCollegeInfo, initBranchInfo, initBatchInfo, then updateAuthExtra, but the third role jumps
 * from the first step straight to updateAuthExtra.
 */
package com.ralnerio.hub;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.ralnerio.hub.adapters.AdapterInstitute;
import com.ralnerio.hub.adapters.AdapterSpinner;
import com.ralnerio.hub.data.DatabaseHelper;
import com.ralnerio.hub.models.Committee;
import com.ralnerio.hub.models.User;
import com.ralnerio.hub.utils.Tools;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * A fragment that fills in the role, institute, branch and batch of a profile whose college is
 * still unset, then reloads the login activity.
 */
public class FragmentGetInfo extends Fragment {

    /**
     * Local store, created in onViewCreated. It gives the profile's SQL id for the request and is
     * rewritten with the college and profile the server returns.
     */
    private DatabaseHelper db;
    private View view;
    private ProgressDialog progressDialog;
    /**
     * Institutes from the last fetch, in server order. Both the name lookup on Enter and the
     * branch step search this list.
     */
    private ArrayList<Committee> collegeList;
    /**
     * Default branch names and their keys, split from the server's "~"-joined strings and kept
     * parallel by index. branchKeyList holds the keys behind the branch spinner that is showing,
     * so spinner position i maps to branchKeyList.get(i).
     */
    private ArrayList<String> allBranchList = new ArrayList<>(), allKeyList = new ArrayList<>(),
            branchKeyList;
    /**
     * Step now shown: 0 role, 1 institute, 2 branch, 3 batch.
     */
    int screenCount = 0;

    private int type = -1; //0->student, 1->others, 2->faculty
    /**
     * -1 means no institute chosen yet, 0 means a name typed under "Others" (or the third role),
     * and any other value is a cid taken from the server list.
     */
    int institute = -1;
    String instituteName = "";
    int startYear = -1;
    /**
     * "Branch" means no choice yet. Otherwise it holds a key from branchKeyList, not the shown
     * name. The third role sets it to the empty string.
     */
    String branch = "Branch";
    /**
     * Either a typed institute name or the sentinel "Set groupId". The batch step replaces the
     * sentinel with a value built from institute, branch and startYear.
     */
    String groupId = "";
    /**
     * Set when an item is picked from the dropdown, so that the text change from that pick does
     * not pop the dropdown open again. The delayed runnable clears it after skipping once.
     */
    private boolean preventSuggestions = false;

    /**
     * Fragments need a public no-argument constructor so the framework can re-create them.
     */
    public FragmentGetInfo() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the form only while the profile has no college. A null view means onViewCreated
        // is not called, so the flow never starts for a profile that already has one.
        if (ActivityMain.me.getCollege() == -1) return inflater.inflate(R.layout.activity_auth_extras, container, false);
        return null;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        db = new DatabaseHelper(getContext());
        this.view = view;
        // The role step is always the entry point once the view exists.
        initLoginAs();
    }

    void initLoginAs() {
        // Shows only the role section. Each role tile sets type and paints itself filled while the
        // other two go back to outlined.
        screenCount = 0;
        view.findViewById(R.id.llLoginAs).setVisibility(View.VISIBLE);
        view.findViewById(R.id.llInfo).setVisibility(View.GONE);

        TextView tvStudent = view.findViewById(R.id.tvStudent);
        TextView tvFaculty = view.findViewById(R.id.tvFaculty);
        TextView tvOthers = view.findViewById(R.id.tvOthers);

        tvStudent.setOnClickListener(v -> {
            type = 0;
            tvFaculty.setBackgroundResource(R.drawable.bg_stroke);
            tvFaculty.setTextColor(getResources().getColor(R.color.colorPrimary));
            tvOthers.setBackgroundResource(R.drawable.bg_stroke);
            tvOthers.setTextColor(getResources().getColor(R.color.colorPrimary));
            tvStudent.setBackgroundResource(R.drawable.bg_rounded_button);
            tvStudent.setTextColor(Color.WHITE);
        });

        tvFaculty.setOnClickListener(v -> {
            type = 2;
            tvStudent.setBackgroundResource(R.drawable.bg_stroke);
            tvStudent.setTextColor(getResources().getColor(R.color.colorPrimary));
            tvOthers.setBackgroundResource(R.drawable.bg_stroke);
            tvOthers.setTextColor(getResources().getColor(R.color.colorPrimary));
            tvFaculty.setBackgroundResource(R.drawable.bg_rounded_button);
            tvFaculty.setTextColor(Color.WHITE);
        });

        tvOthers.setOnClickListener(v -> {
            type = 1;
            tvFaculty.setBackgroundResource(R.drawable.bg_stroke);
            tvFaculty.setTextColor(getResources().getColor(R.color.colorPrimary));
            tvStudent.setBackgroundResource(R.drawable.bg_stroke);
            tvStudent.setTextColor(getResources().getColor(R.color.colorPrimary));
            tvOthers.setBackgroundResource(R.drawable.bg_rounded_button);
            tvOthers.setTextColor(Color.WHITE);
        });

        // Next checks that a role is picked and that a network is present, then branches on the
        // role.
        view.findViewById(R.id.btnNext).setOnClickListener(v -> {
            if (type == -1) {
                Toast.makeText(getContext(), "Select one of the options", Toast.LENGTH_SHORT).show();
                return;
            }
            // Null context is tested first because Tools.isOnline needs one.
            if (getContext() == null || !Tools.isOnline(getContext())) {
                Toast.makeText(getContext(), "No internet connection", Toast.LENGTH_SHORT).show();
                return;
            }
            // The third role has no institute or branch to choose, so it sets placeholder values
            // and submits at once.
            if (type == 1) {
                institute = 0;
                branch = "";
                updateAuthExtra();
            } else {
                // Resetting institute to -1 lets the Enter handler on the institute step tell when
                // a typed name matched no college.
                institute = -1;
                instituteName = "";
                fetchCollegeList();
            }
        });

    }

    private void fetchCollegeList() {
        progressDialog = getProgressDialog();
        progressDialog.show();
        // Faculty send 15 as the last argument and every other role sends 10.
        int keyType = type == 2 ? 15 : 10;
        Tools.getApi(getContext()).getProfile(null, null, null, keyType)
                .enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        progressDialog.dismiss();
                        JsonObject result = response.body();
                        // A null body, as on a non-success response, closes the dialog and leaves
                        // the user on the role step with no message.
                        if (result != null) {
                            // All three lists are rebuilt, so data from an earlier fetch is not
                            // mixed in.
                            collegeList = new ArrayList<>();
                            allBranchList = new ArrayList<>();
                            allKeyList = new ArrayList<>();
                            
                            JsonArray colleges = result.get("colleges").getAsJsonArray();
                            for (int i = 0; i < colleges.size(); i++) {
                                JsonObject college = colleges.get(i).getAsJsonObject();
                                // Each college keeps cid, name, the "~"-joined branches and
                                // branch_keys, and is_added. initBranchInfo reads these back
                                // through getDescription, getLogo and getCoverImage.
                                Committee c = new Committee(college.get("cid").getAsInt(),
                                        college.get("name").getAsString(),
                                        college.get("branches").getAsString(),
                                        college.get("branch_keys").getAsString(),
                                        college.get("is_added").getAsString(),
                                        null, null, null, null);
                                collegeList.add(c);
                            }
                            // Only the first element of the "branches" array is used, as the
                            // default branch set. Its names and keys are split on "~" into lists
                            // that must stay the same length for the index mapping.
                            JsonObject branches = result.get("branches").getAsJsonArray().get(0).getAsJsonObject();
                            allBranchList.addAll(Arrays.asList(branches.get("branches").getAsString().split("~")));
                            allKeyList.addAll(Arrays.asList(branches.get("branch_keys").getAsString().split("~")));
                            progressDialog.dismiss();
                            initCollegeInfo();
                        }
                    }

                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        progressDialog.dismiss();
                        Toast.makeText(getContext(), "Something went wrong", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Shows the institute section. It offers the fetched college names in an autocomplete field,
     * with "Others" and a free-text field for institutes not on the list.
     */
    void initCollegeInfo() {
        screenCount = 1;
        view.findViewById(R.id.llLoginAs).setVisibility(View.GONE);
        view.findViewById(R.id.llInfo).setVisibility(View.VISIBLE);
        view.findViewById(R.id.llInstitute).setVisibility(View.VISIBLE);
        view.findViewById(R.id.llBranch).setVisibility(View.GONE);
        view.findViewById(R.id.llBatch).setVisibility(View.GONE);
        AutoCompleteTextView acTvInstitute = view.findViewById(R.id.acTvInstitute);
        TextView tvInstituteTitle = view.findViewById(R.id.tvInstituteTitle);
        EditText etInstitute = view.findViewById(R.id.etInstitute);

        // With no institute chosen, the field is cleared and the free-text field is hidden, so
        // leftover text does not count as a choice.
        if (institute == -1) {
            acTvInstitute.setText("");
            etInstitute.setText("");
            tvInstituteTitle.setVisibility(View.GONE);
            etInstitute.setVisibility(View.GONE);
        }

        // "Others" is always at index 0 of the suggestions. The item-click handler relies on
        // position 0 to reveal the free-text field.
        ArrayList<String> collegeNameList = new ArrayList<>();
        collegeNameList.add("Others");
        for (Committee c : collegeList) collegeNameList.add(c.getName());
        // This same list object is handed to the adapter. The text watcher refills it in place and
        // calls notifyDataSetChanged, so the adapter never needs a new list.
        AdapterInstitute adapterInstitute = new AdapterInstitute(getContext(), R.layout.item_credits_user, collegeNameList);

        // A threshold of 1 starts suggestions after the first character typed.
        acTvInstitute.setThreshold(1);
        acTvInstitute.setAdapter(adapterInstitute);
        acTvInstitute.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Rebuilds the suggestions on each change: "Others" first, then every college
                // whose lowercased name contains the lowercased text. Typing "tech" keeps any name
                // that has "Tech" anywhere in it.
                collegeNameList.clear();
                collegeNameList.add("Others");
                for (Committee c : collegeList)
                    if (c.getName().toLowerCase().contains(s.toString().toLowerCase()))
                        collegeNameList.add(c.getName());
                adapterInstitute.notifyDataSetChanged();
                // The short delay lets the adapter refresh before the dropdown is shown. If
                // preventSuggestions is set, this one showing is skipped and the flag is cleared.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!preventSuggestions) acTvInstitute.showDropDown();
                        else preventSuggestions = false;
                    }
                }, 10);
            }
        });
        // Done hides the soft keyboard and consumes the action. Other IME actions fall through to
        // the default.
        acTvInstitute.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE && getContext() != null) {
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                return true;
            }
            return false;
        });
        // A tap shows the dropdown even with no text typed.
        acTvInstitute.setOnClickListener(v -> acTvInstitute.showDropDown());
        // Only position 0 is handled. It shows the free-text field when the field reads "Others"
        // or holds text that is not among the suggestions, and hides it otherwise.
        acTvInstitute.setOnItemClickListener((adapterView, view, i, l) -> {
            preventSuggestions = true;
            if (i == 0) {
                if (acTvInstitute.getText().toString().trim().equals("Others")
                        || !collegeNameList.contains(acTvInstitute.getText().toString().trim())) {
                    tvInstituteTitle.setVisibility(View.VISIBLE);
                    etInstitute.setVisibility(View.VISIBLE);
                } else {
                    tvInstituteTitle.setVisibility(View.GONE);
                    etInstitute.setVisibility(View.GONE);
                }
            }
        });
        // Enter turns the text into an institute. "Others" needs a typed name, which becomes both
        // instituteName and groupId, with institute 0. Any other text must exactly match a fetched
        // college name.
        view.findViewById(R.id.btnEnter).setOnClickListener(v -> {
            String inst = acTvInstitute.getText().toString().trim();
            if (inst.length() == 0) {
                Toast.makeText(getContext(), "Select an Institute", Toast.LENGTH_SHORT).show();
                return;
            }
            if (getActivity() != null) Tools.hideKeyboard(getActivity());
            if (inst.equals("Others")) {
                if (etInstitute.getText().toString().trim().equals("")) {
                    Toast.makeText(getContext(), "Enter the institute name", Toast.LENGTH_SHORT).show();
                    return;
                }
                instituteName = etInstitute.getText().toString().trim();
                institute = 0;
                groupId = instituteName;
            } else {
                // The match is exact and case-sensitive, and the first match wins. groupId gets
                // the sentinel so the batch step can build a real group id later.
                for (Committee c : collegeList) {
                    if (c.getName().equals(inst)) {
                        institute = c.getId();
                        groupId = "Set groupId";
                        break;
                    }
                }
                // This check works because the Next handler reset institute to -1 before the
                // fetch.
                if (institute == -1) {
                    Toast.makeText(getContext(), "Select an Institute from dropdown", Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            // Clearing branch means no earlier spinner choice is pre-selected on the next step.
            branch = "Branch";
            initBranchInfo();
        });
    }

    /**
     * Fills the branch spinner. A listed college with is_added "1" uses its own branches, and
     * every other case uses the default set. "Branch" with key "-1" is always at position 0 as the
     * placeholder.
     */
    void initBranchInfo() {
        screenCount = 2;
        view.findViewById(R.id.llLoginAs).setVisibility(View.GONE);
        view.findViewById(R.id.llInfo).setVisibility(View.VISIBLE);
        view.findViewById(R.id.llInstitute).setVisibility(View.GONE);
        view.findViewById(R.id.llBranch).setVisibility(View.VISIBLE);
        view.findViewById(R.id.llBatch).setVisibility(View.GONE);
        Spinner spBranch = view.findViewById(R.id.spBranch);
        ArrayList<String> branchList = new ArrayList<>();
        branchKeyList = new ArrayList<>();

        // institute 0 (typed "Others") skips the lookup and goes straight to the defaults.
        if (institute != 0) {
            int index = -1;
            for (Committee c : collegeList)
                if (c.getId() == institute) {
                    index = collegeList.indexOf(c);
                    break;
                }
            branchList.clear();
            branchKeyList.clear();
            branchList.add("Branch");
            branchKeyList.add("-1");
            // index stays -1 only if no college has this id. The defaults then cover that case
            // too.
            if (index != -1 && collegeList.get(index).getCoverImage().equals("1")) {
                branchList.addAll(Arrays.asList(collegeList.get(index).getDescription().split("~")));
                branchKeyList.addAll(Arrays.asList(collegeList.get(index).getLogo().split("~")));
                // Colleges with their own branch list also get the sentinel, so the batch step
                // derives their group id.
                groupId = "Set groupId";
            } else {
                branchList.addAll(allBranchList);
                branchKeyList.addAll(allKeyList);
            }
        } else {
            branchList.add("Branch");
            branchKeyList.add("-1");
            branchList.addAll(allBranchList);
            branchKeyList.addAll(allKeyList);
        }

        AdapterSpinner adapterSpinner = new AdapterSpinner(getContext(), null, branchList);
        spBranch.setAdapter(adapterSpinner);
        spBranch.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Stores the key at the chosen position, so branch holds a key such as "-1", not
                // the shown name.
                branch = branchKeyList.get(i);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        // Re-selects a branch chosen earlier when there is one. It finds the spinner position by
        // looking up the stored key in branchKeyList.
        if (!branch.equals("Branch")) spBranch.setSelection(branchKeyList.indexOf(branch));

        view.findViewById(R.id.btnEnter).setOnClickListener(v -> {
            // Position 0 gives key "-1", and "Branch" means nothing chosen yet. Both are refused.
            if (branch.equals("Branch") || branch.equals("-1")) {
                Toast.makeText(getContext(), "Select your branch", Toast.LENGTH_SHORT).show();
                return;
            }
            // Only students go on to pick a batch. Other roles submit with startYear as it is,
            // which is -1 unless changed before.
            if (type == 0) {
                startYear = -1;
                initBatchInfo();
            } else updateAuthExtra();
        });
    }

    /**
     * Shows four batch tiles and a "Passed Out" tile. Tapping one sets startYear and fills that
     * tile while the rest go back to outlined.
     */
    private void initBatchInfo() {
        screenCount = 3;
        view.findViewById(R.id.llLoginAs).setVisibility(View.GONE);
        view.findViewById(R.id.llInfo).setVisibility(View.VISIBLE);
        view.findViewById(R.id.llInstitute).setVisibility(View.GONE);
        view.findViewById(R.id.llBranch).setVisibility(View.GONE);
        view.findViewById(R.id.llBatch).setVisibility(View.VISIBLE);
        TextView tv1st = view.findViewById(R.id.tv1st);
        TextView tv2nd = view.findViewById(R.id.tv2nd);
        TextView tv3rd = view.findViewById(R.id.tv3rd);
        TextView tv4th = view.findViewById(R.id.tv4th);
        TextView tvPassedOut = view.findViewById(R.id.tvPassedOut);
        ArrayList<String> batchList = new ArrayList<>();
        // Calendar.MONTH is zero-based, so adding 1 gives 1 to 12.
        int month = Calendar.getInstance().get(Calendar.MONTH) + 1;
        int year = Calendar.getInstance().get(Calendar.YEAR);
        // Before June the newest batch is taken to have started the year before, so in March of
        // year Y the first tile starts at Y-1.
        if (month < 6) year--;
        // Builds four labels, each four years long, going back one year at a time. A base year Y
        // gives "Y - Y+4", then "Y-1 - Y+3", down to "Y-3 - Y+1".
        for (int i = 0; i < 4; i++) batchList.add((year - i) + " - " + (year - i + 4));
        tv1st.setText(batchList.get(0));
        tv2nd.setText(batchList.get(1));
        tv3rd.setText(batchList.get(2));
        tv4th.setText(batchList.get(3));
        // All tiles start outlined because startYear is not set by redrawing.
        tv1st.setBackgroundResource(R.drawable.bg_stroke);
        tv1st.setTextColor(getResources().getColor(R.color.colorPrimary));
        tv2nd.setBackgroundResource(R.drawable.bg_stroke);
        tv2nd.setTextColor(getResources().getColor(R.color.colorPrimary));
        tv3rd.setBackgroundResource(R.drawable.bg_stroke);
        tv3rd.setTextColor(getResources().getColor(R.color.colorPrimary));
        tv4th.setBackgroundResource(R.drawable.bg_stroke);
        tv4th.setTextColor(getResources().getColor(R.color.colorPrimary));
        tvPassedOut.setBackgroundResource(R.drawable.bg_stroke);
        tvPassedOut.setTextColor(getResources().getColor(R.color.colorPrimary));
        tv1st.setOnClickListener(v -> {
            String inst = batchList.get(0);
            // Characters 2 to 3 of the label are the last two digits of its start year, so a start
            // year ending in 22 gives startYear 22.
            startYear = Integer.parseInt(inst.substring(2, 4));
            tv1st.setBackgroundResource(R.drawable.bg_rounded_button);
            tv1st.setTextColor(Color.WHITE);
            tv2nd.setBackgroundResource(R.drawable.bg_stroke);
            tv2nd.setTextColor(getResources().getColor(R.color.colorPrimary));
            tv3rd.setBackgroundResource(R.drawable.bg_stroke);
            tv3rd.setTextColor(getResources().getColor(R.color.colorPrimary));
            tv4th.setBackgroundResource(R.drawable.bg_stroke);
            tv4th.setTextColor(getResources().getColor(R.color.colorPrimary));
            tvPassedOut.setBackgroundResource(R.drawable.bg_stroke);
            tvPassedOut.setTextColor(getResources().getColor(R.color.colorPrimary));
        });
        tv2nd.setOnClickListener(v -> {
            String inst = batchList.get(1);
            startYear = Integer.parseInt(inst.substring(2, 4));
            tv2nd.setBackgroundResource(R.drawable.bg_rounded_button);
            tv2nd.setTextColor(Color.WHITE);
            tv1st.setBackgroundResource(R.drawable.bg_stroke);
            tv1st.setTextColor(getResources().getColor(R.color.colorPrimary));
            tv3rd.setBackgroundResource(R.drawable.bg_stroke);
            tv3rd.setTextColor(getResources().getColor(R.color.colorPrimary));
            tv4th.setBackgroundResource(R.drawable.bg_stroke);
            tv4th.setTextColor(getResources().getColor(R.color.colorPrimary));
            tvPassedOut.setBackgroundResource(R.drawable.bg_stroke);
            tvPassedOut.setTextColor(getResources().getColor(R.color.colorPrimary));
        });
        tv3rd.setOnClickListener(v -> {
            String inst = batchList.get(2);
            startYear = Integer.parseInt(inst.substring(2, 4));
            tv3rd.setBackgroundResource(R.drawable.bg_rounded_button);
            tv3rd.setTextColor(Color.WHITE);
            tv2nd.setBackgroundResource(R.drawable.bg_stroke);
            tv2nd.setTextColor(getResources().getColor(R.color.colorPrimary));
            tv1st.setBackgroundResource(R.drawable.bg_stroke);
            tv1st.setTextColor(getResources().getColor(R.color.colorPrimary));
            tv4th.setBackgroundResource(R.drawable.bg_stroke);
            tv4th.setTextColor(getResources().getColor(R.color.colorPrimary));
            tvPassedOut.setBackgroundResource(R.drawable.bg_stroke);
            tvPassedOut.setTextColor(getResources().getColor(R.color.colorPrimary));
        });
        tv4th.setOnClickListener(v -> {
            String inst = batchList.get(3);
            startYear = Integer.parseInt(inst.substring(2, 4));
            tv4th.setBackgroundResource(R.drawable.bg_rounded_button);
            tv4th.setTextColor(Color.WHITE);
            tv1st.setBackgroundResource(R.drawable.bg_stroke);
            tv1st.setTextColor(getResources().getColor(R.color.colorPrimary));
            tv3rd.setBackgroundResource(R.drawable.bg_stroke);
            tv3rd.setTextColor(getResources().getColor(R.color.colorPrimary));
            tv2nd.setBackgroundResource(R.drawable.bg_stroke);
            tv2nd.setTextColor(getResources().getColor(R.color.colorPrimary));
            tvPassedOut.setBackgroundResource(R.drawable.bg_stroke);
            tvPassedOut.setTextColor(getResources().getColor(R.color.colorPrimary));
        });
        tvPassedOut.setOnClickListener(v -> {
            // 1 is a sentinel for passed out. updateAuthExtra maps it to "Passed Out" before any
            // year arithmetic.
            startYear = 1;
            tvPassedOut.setBackgroundResource(R.drawable.bg_rounded_button);
            tvPassedOut.setTextColor(Color.WHITE);
            tv1st.setBackgroundResource(R.drawable.bg_stroke);
            tv1st.setTextColor(getResources().getColor(R.color.colorPrimary));
            tv3rd.setBackgroundResource(R.drawable.bg_stroke);
            tv3rd.setTextColor(getResources().getColor(R.color.colorPrimary));
            tv4th.setBackgroundResource(R.drawable.bg_stroke);
            tv4th.setTextColor(getResources().getColor(R.color.colorPrimary));
            tv2nd.setBackgroundResource(R.drawable.bg_stroke);
            tv2nd.setTextColor(getResources().getColor(R.color.colorPrimary));
        });
        // Only students act on Enter here. A batch must be picked first.
        view.findViewById(R.id.btnEnter).setOnClickListener(v -> {
            if (type == 0) {
                if (startYear == -1) {
                    Toast.makeText(getContext(), "Select a batch", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The int-then-String concatenation joins the digits. institute 7, branch key "3"
                // and startYear 22 give "7322". A typed "Others" name is not replaced.
                if (groupId.equals("Set groupId")) groupId = institute + branch + startYear;
                updateAuthExtra();
            }
        });
    }

    /**
     * Sends the collected role, institute, branch, startYear and groupId with the profile's SQL
     * id. On success it stores the returned college and updated profile, then restarts
     * ActivityLogin.
     */
    private void updateAuthExtra() {
        progressDialog = getProgressDialog();
        progressDialog.setTitle("Setting up your account");
        progressDialog.setMessage("Please wait...");
        if (progressDialog.isShowing()) return;
        progressDialog.show();
        // The third role used institute 0 to get here and sends -1 in its place.
        if (type == 1) institute = -1;
        // The final argument 11 goes out as is, whatever the role.
        Tools.getApi(getContext()).updateAuthExtra(db.getProfile().getSqlId(),
                type, institute, branch, startYear, groupId, 11)
                .enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        progressDialog.dismiss();
                        JsonObject result = response.body();
                        if (result != null) {
                            // Students and faculty replace the local college table with the single
                            // college returned. The third role only has its type saved.
                            if (type != 1) {
                                // The table is dropped and then recreated with its full column
                                // list, so the insert below always has a fresh, empty table.
                                db.deleteTable("college");
                                db.getWritableDatabase().execSQL("CREATE TABLE IF NOT EXISTS college" + "(college_id INTEGER PRIMARY KEY,college_sql_id INTEGER,college_name varchar(255),college_c_versions varchar(100),college_c_versions_values varchar(100),college_branches TEXT,college_branch_keys TEXT,college_f_branches TEXT,college_f_branch_keys TEXT,college_manager CHARACTER(36),college_result TEXT,college_features varchar(255),college_is_added INTEGER(1))");

                                // Only the first element of the "college" array is stored. All
                                // twelve fields must be present, or the getAs calls fail.
                                JsonObject college = result.get("college").getAsJsonArray().get(0).getAsJsonObject();
                                db.insertCollege(college.get("cid").getAsInt(),
                                        college.get("name").getAsString(),
                                        college.get("c_versions").getAsString(),
                                        college.get("c_versions_values").getAsString(),
                                        college.get("branches").getAsString(),
                                        college.get("branch_keys").getAsString(),
                                        college.get("f_branches").getAsString(),
                                        college.get("f_branch_keys").getAsString(),
                                        college.get("manager").getAsString(),
                                        college.get("result").getAsString(),
                                        college.get("features").getAsString(),
                                        college.get("is_added").getAsInt());

                                // The profile takes the role, the cid and the name from the
                                // server's reply, not the ones picked in the form.
                                User me = db.getProfile();
                                me.setType(type);
                                me.setCollege(college.get("cid").getAsInt());
                                me.setCollegeName(college.get("name").getAsString());
                                if (type == 0) {
                                    // startYear is two digits, so 2000 is taken off the four-digit
                                    // year as well. A current year ending in 24 with startYear 22
                                    // gives a difference of 2.
                                    int branchSemDiff = Calendar.getInstance().get(Calendar.YEAR) - startYear - 2000;
                                    int month = Calendar.getInstance().get(Calendar.MONTH) + 1;
                                    String branchSem = "";
                                    if (startYear == 1) branchSem = "Passed Out";
                                    else {
                                        // The year difference and the half of the year pick the
                                        // semester number added to the branch key. A difference of
                                        // 2 in August gives branch + "5". A difference outside 0
                                        // to 4 leaves branchSem empty.
                                        switch (branchSemDiff) {
                                            case 0:
                                                branchSem = branch + "1";
                                                break;
                                            case 1:
                                                branchSem = month > 6 ? branch + "3" : branch + "2";
                                                break;
                                            case 2:
                                                branchSem = month > 6 ? branch + "5" : branch + "4";
                                                break;
                                            case 3:
                                                branchSem = month > 6 ? branch + "7" : branch + "6";
                                                break;
                                            case 4:
                                                // In the fourth year the eighth semester runs
                                                // through June, and after that the student counts as
                                                // passed out.
                                                branchSem = month <= 6 ? branch + "8" : "Passed Out";
                                                break;
                                        }
                                    }
                                    me.setBranchSem(branchSem);
                                } else me.setBranchSem(branch + "1");
                                me.setStartYear(startYear);
                                db.updateProfile(me);
                            } else {
                                User me = db.getProfile();
                                me.setType(type);
                                db.updateProfile(me);
                            }
                            // The cleared task leaves only a fresh ActivityLogin, flagged with
                            // Reload, on the back stack.
                            Intent reload = new Intent(getContext(), ActivityLogin.class);
                            reload.putExtra("Reload", true);
                            reload.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(reload);
                        }
                    }

                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        progressDialog.dismiss();
                        Toast.makeText(getContext(), "Something went wrong", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Builds a new non-cancelable dialog on each call. Callers keep it in the progressDialog
     * field, so their callbacks dismiss the one they showed.
     */
    private ProgressDialog getProgressDialog() {
        ProgressDialog progressDialog = new ProgressDialog(getContext(), R.style.MyAlertDialogStyle);
        progressDialog.setTitle("Loading");
        progressDialog.setMessage("Please wait...");
        progressDialog.setCancelable(false);
        return progressDialog;
    }

}
