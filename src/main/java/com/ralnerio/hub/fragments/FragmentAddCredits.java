/*
 * Builds and edits a project's credit list, the contributors and their permissions, held in the
 * static ActivityAddProject.creditList. After a short delay onViewCreated inflates the content,
 * opens DatabaseHelper and calls init, which binds the adapter and, for a new project, adds the
 * current user as creator. It then fetches credits from the server in edit mode, or restores a
 * locally saved draft. showEditDialog and removeContribution change the list; in edit mode they
 * also queue Change records in ActivityAddProject.changeList, otherwise saveCredits writes
 * everything to the local "New" project row. Name autocomplete runs through populateSuggestions
 * and setCredit, which share suggestionList, selectedCredits and populateDisabled.
 */
package com.ralnerio.hub.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatAutoCompleteTextView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralnerio.hub.ActivityAddProject;
import com.ralnerio.hub.R;
import com.ralnerio.hub.adapters.AdapterCredits;
import com.ralnerio.hub.adapters.AdapterCreditsUser;
import com.ralnerio.hub.data.DatabaseHelper;
import com.ralnerio.hub.models.Change;
import com.ralnerio.hub.models.Credits;
import com.ralnerio.hub.models.Project;
import com.ralnerio.hub.utils.Tools;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FragmentAddCredits extends Fragment {

    private DatabaseHelper db;
    /**
     * Current user's id, read from the local profile when the delayed setup runs. It is compared
     * against ActivityAddProject.owner and credit uids, so it must be set before any dialog or
     * fetch callback uses it.
     */
    private String mySqlId;

    /**
     * Adapter over the shared creditList; every change to that list here is followed by a notify
     * on it so the RecyclerView shows the change.
     */
    private AdapterCredits adapterCredits;
    /**
     * Rebuilt each time a dialog opens, so populateSuggestions and setCredit notify the adapter of
     * the most recently shown dialog.
     */
    private AdapterCreditsUser adapterCreditsUser;
    /**
     * Name field of the most recently opened dialog; setCredit writes into it, so it always refers
     * to the latest dialog.
     */
    private AppCompatAutoCompleteTextView acTvName;
    /**
     * Autocomplete results, created once in init and handed to each dialog's adapter; emptied on
     * every search response and on a pick.
     */
    private ArrayList<Credits> suggestionList;
    /**
     * User picked from the suggestions; null means the typed name is saved as a free-text credit.
     * Typing again after a pick resets it to null.
     */
    private Credits selectedCredits;

    /**
     * One-shot guard: set before the name text is changed programmatically so the resulting
     * afterTextChanged neither searches nor clears selectedCredits. That same callback then resets
     * it to false.
     */
    private boolean populateDisabled = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Inflates only an empty linear container; the credits layout is added into llMain later
        // by the delayed task in onViewCreated.
        return inflater.inflate(R.layout.layout_linear, container, false);
    }

    @Override
    public void onViewCreated(@NonNull final View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Setup is deferred by 100 ms. The guard inside drops the work if the fragment has lost
        // its context or its view was replaced in the meantime, so nothing gets bound to a view
        // that is no longer shown.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getContext() == null || getView() != view)
                    return;
                ((LinearLayout) view.findViewById(R.id.llMain)).addView(getLayoutInflater()
                        .inflate(R.layout.fragment_add_credits, null));
                // db must exist before init, which reads the profile from it when adding the
                // creator entry.
                db = new DatabaseHelper(getContext());
                mySqlId = db.getProfile().getSqlId();
                // init runs before fetching or restoring, so adapterCredits already exists when
                // those paths notify it.
                init(view);

                // fetch credits or set pre saved data
                if (ActivityAddProject.isEditActivity)
                    fetchCredits();
                else if (ActivityAddProject.loadFromDevice)
                    loadLastSavedChanges();
            }
        }, 100);
    }

    /**
     * Binds the shared creditList to the RecyclerView and wires the add card. For a new project
     * the current user is appended as the creator, named by first name plus last name when the
     * last name is non-empty: first name A and last name B give "A B", while an empty last name
     * gives just "A". If the draft is then restored from the device, loadLastSavedChanges clears
     * the list, so the saved credits replace this entry.
     */
    private void init(View view) {

        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
        suggestionList = new ArrayList<>();

        adapterCredits = new AdapterCredits(this, getContext(), ActivityAddProject.creditList, ActivityAddProject.owner);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapterCredits);

        // add the current user's credit as creator
        if (!ActivityAddProject.isEditActivity) {
            Credits credit = new Credits();
            credit.setUid(db.getProfile().getSqlId());

            String name = db.getProfile().getFirstName();
            if (!db.getProfile().getLastName().equals(""))
                name += " " + db.getProfile().getLastName();

            credit.setName(name);
            credit.setHeadline(db.getProfile().getHeadline());
            credit.setDp(db.getProfile().getDp());
            credit.setContribution("Creator of the project");
            // The creator entry is marked approved, unlike credits added through the dialog, which
            // start at 0.
            credit.setIsApproved(1);

            ActivityAddProject.creditList.add(credit);
            adapterCredits.notifyDataSetChanged();
        }

        view.findViewById(R.id.cvAddCredits).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null credit with edit set to false opens the add variant; the position is only
                // read by the edit path.
                showEditDialog(null, false, -1);
            }
        });
    }

    /**
     * Fetch credits when the project is an edit project
     */
    private void fetchCredits() {

        // Loads the existing credits of the project being edited. The current user's credit is
        // appended to creditList at once, while all others wait in tempList, so the user's entry
        // comes before the rest. Each outcome (success, empty body or failure) decrements
        // loadCount and asks the activity to dismiss its loading dialog; the latter two also clear
        // successLoad.
        Tools.getApi(getContext()).getProject(ActivityAddProject.pid, 14)
                .enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

                        JsonObject result = response.body();
                        if (result != null) {
                            // A non-null body must carry a "credits" array whose entries have
                            // every field read below.
                            JsonArray creditArray = result.get("credits").getAsJsonArray();

                            ArrayList<Credits> tempList = new ArrayList<>();

                            for (int i = 0; i < creditArray.size(); i++) {

                                JsonObject object = creditArray.get(i).getAsJsonObject();
                                Credits credits = new Credits();
                                credits.setId(object.get("id").getAsInt());
                                credits.setUid(object.get("uid").getAsString());
                                credits.setName(object.get("name").getAsString());
                                credits.setHeadline(object.get("headline").getAsString());
                                credits.setDp(object.get("dp").getAsString());
                                // The server's "description" field holds the contribution text.
                                credits.setContribution(object.get("description").getAsString());
                                credits.setPermission(object.get("permission").getAsInt());
                                credits.setIsApproved(object.get("is_approved").getAsInt());

                                if (credits.getUid().equals(mySqlId))
                                    ActivityAddProject.creditList.add(credits);
                                else
                                    tempList.add(credits);
                            }

                            ActivityAddProject.creditList.addAll(tempList);
                            adapterCredits.notifyDataSetChanged();

                            // dismiss dialog
                            ActivityAddProject.loadCount--;
                            // loadCount is decremented before this check, so it is updated even
                            // when the response arrives after the fragment has detached.
                            if (getActivity() != null)
                                ((ActivityAddProject) getActivity()).dismissLoadingDialog();

                        } else {
                            // dismiss dialog
                            ActivityAddProject.loadCount--;
                            ActivityAddProject.successLoad = false;
                            if (getActivity() != null)
                                ((ActivityAddProject) getActivity()).dismissLoadingDialog();
                        }
                    }

                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        // dismiss dialog
                        ActivityAddProject.loadCount--;
                        ActivityAddProject.successLoad = false;
                        if (getActivity() != null)
                            ((ActivityAddProject) getActivity()).dismissLoadingDialog();
                    }
                });
    }

    /**
     * Show the dialog to edit or add credits
     * @param credits Credit to edit, or null when adding
     * @param edit Is the dialog being used as an edit dialog
     * @param position Position
     */
    public void showEditDialog(final Credits credits, final boolean edit, final int position) {

        // Without a context no dialog is built and the call does nothing.
        final Dialog dialog;
        if (getContext() != null)
            dialog = new Dialog(getContext());
        else
            return;

        dialog.setContentView(R.layout.dialog_credits);
        dialog.setCancelable(false);

        // initializing views
        TextView tvTitle = dialog.findViewById(R.id.tvTitle);
        acTvName = dialog.findViewById(R.id.acTvName);
        final TextInputLayout tilContribution = dialog.findViewById(R.id.tilContribution);
        final TextView tvSave = dialog.findViewById(R.id.tvSave);
        TextView tvCancel = dialog.findViewById(R.id.tvCancel);
        final RadioGroup radioGroup = dialog.findViewById(R.id.radioGroup);

        // show radio Group and its header if the project belongs to the current user
        if (credits != null && mySqlId.equals(ActivityAddProject.owner) &&
                !credits.getUid().equals(ActivityAddProject.owner)) {
            // Reached only when the owner opens someone else's credit; the owner's own entry keeps
            // the choice hidden, since saving forces it to permission 0.
            radioGroup.setVisibility(View.VISIBLE);
            dialog.findViewById(R.id.tvPermission).setVisibility(View.VISIBLE);
        }

        // The add dialog shows the permission choice to the owner only.
        if (!edit) {
            if (mySqlId.equals(ActivityAddProject.owner)) {
                radioGroup.setVisibility(View.VISIBLE);
                dialog.findViewById(R.id.tvPermission).setVisibility(View.VISIBLE);
            }
        }

        if (edit) {
            // Fields are prefilled from the credit and the cursor is put at the end of the name.
            // Any stored permission other than 2 checks the editor button, matching the save step,
            // where only rbEditor yields 1 and anything else yields 2.
            tvTitle.setText("Edit Contribution");
            if (credits != null) {
                acTvName.setText(credits.getName()); // set name
                if (tilContribution.getEditText() != null)
                    tilContribution.getEditText().setText(credits.getContribution()); // set description
                acTvName.setSelection(credits.getName().length());

                // set the appropriate permission in the radio group
                if (credits.getPermission() != 2) {
                    ((RadioButton) dialog.findViewById(R.id.rbEditor)).setChecked(true);
                    ((RadioButton) dialog.findViewById(R.id.rbViewOnly)).setChecked(false);
                }
            }
        }

        // set auto complete suggestions for name search
        adapterCreditsUser = new AdapterCreditsUser(this, getContext(), R.layout.item_credits_user, suggestionList);
        // Threshold 1 lets suggestions show after a single typed character.
        acTvName.setThreshold(1);
        acTvName.setAdapter(adapterCreditsUser);

        // Search-as-you-type is attached only to the add dialog, so editing an existing name never
        // queries the server or touches selectedCredits.
        if (!edit) {
            acTvName.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {

                    // Skips the search when the dialog's credit belongs to the current user; with
                    // the null credit passed from the add card this check never fires.
                    if (credits != null && credits.getUid().equals(mySqlId))
                        populateDisabled = true;

                    if (!populateDisabled) {
                        // search for suggestions
                        selectedCredits = null;
                        // Each text change drops the earlier pick and searches with the
                        // lowercased, trimmed text, e.g. " Sam " becomes "sam".
                        populateSuggestions(s.toString().toLowerCase().trim());
                    }

                    // Reset on every change, so one setCredit suppresses exactly one search.
                    populateDisabled = false;
                }
            });
        }

        acTvName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done closes the soft keyboard and consumes the action; other actions fall
                // through to default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // hide keyboard on click enter
                    if ((getContext() != null)) {
                        InputMethodManager imm = (InputMethodManager) getContext()
                                .getSystemService(Activity.INPUT_METHOD_SERVICE);
                        if (imm != null)
                            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    }
                    return true;
                }
                return false;
            }
        });

        // set operation for save credit
        tvSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Only the name is required; an empty contribution is saved as it is.
                String name = acTvName.getText().toString().trim();
                if (tilContribution.getEditText() == null)
                    return;
                String description = tilContribution.getEditText().getText().toString().trim();

                // validation
                if (name.equals("")) {
                    Toast.makeText(getContext(), "Enter a name", Toast.LENGTH_SHORT).show();
                    return;
                }

                // Permission defaults to 2 and becomes 1 only when rbEditor is checked; owner
                // credits are forced to 0 below whatever the choice.
                int permission = 2;
                if (radioGroup.getCheckedRadioButtonId() == R.id.rbEditor)
                    permission = 1;

                if (edit) // edit dialog
                {
                    if (credits != null) {
                        credits.setName(name);
                        credits.setContribution(description);

                        if (credits.getUid().equals(ActivityAddProject.owner))
                            credits.setPermission(0);
                        else
                            credits.setPermission(permission);

                        // Uses the position given by the caller; the credit object itself was
                        // already changed in place.
                        adapterCredits.notifyItemChanged(position);

                        // keep changes for update
                        if (ActivityAddProject.isEditActivity) {
                            // A pending insert for this user is replaced, since the server has not
                            // seen it yet.
                            int index = -1;
                            // Keeps the index of the last matching pending insert (id -1, section
                            // C, same uid). With no match an update against the server id is
                            // queued; with a match that insert is rewritten with the new values,
                            // so only one insert for this user reaches the server.
                            for (Change change : ActivityAddProject.changeList) {
                                if (change.getId() == -1 && change.getSection().equals("C") && change.getUid().equals(credits.getUid()))
                                    index = ActivityAddProject.changeList.indexOf(change);
                            }
                            if (index == -1)
                                ActivityAddProject.changeList.add(new Change("U", "C", credits.getId(), credits.getUid(), name, description, String.valueOf(credits.getPermission()), null, null));
                            else
                                ActivityAddProject.changeList.set(index, new Change("I", "C", -1, credits.getUid(), name, description, String.valueOf(credits.getPermission()), null, null));
                        }
                    }
                } else // add dialog
                {
                    // A picked suggestion is added with approval 0 and keeps its own uid. If the
                    // text was edited after the pick, afterTextChanged has already reset
                    // selectedCredits, so the typed name takes the free-text branch.
                    if (selectedCredits != null) {
                        selectedCredits.setContribution(tilContribution.getEditText().getText().toString().trim());
                        selectedCredits.setIsApproved(0);

                        if (selectedCredits.getUid().equals(ActivityAddProject.owner))
                            selectedCredits.setPermission(0);
                        else
                            selectedCredits.setPermission(permission);

                        // Skips adding the picked credit when contains reports it is already in
                        // the list.
                        if (!ActivityAddProject.creditList.contains(selectedCredits))
                            ActivityAddProject.creditList.add(selectedCredits);

                        // keep changes for update
                        if (ActivityAddProject.isEditActivity)
                            ActivityAddProject.changeList.add(new Change("I", "C", -1, selectedCredits.getUid(), selectedCredits.getName(), selectedCredits.getContribution(), String.valueOf(selectedCredits.getPermission()), null, null));
                    } else {
                        // A free-text credit is built from the typed name and contribution, with
                        // zero and empty-string values for its other constructor arguments; its
                        // queued insert carries an empty uid.
                        ActivityAddProject.creditList.add(new Credits(0, "", acTvName.getText().toString().trim(), "", "", tilContribution.getEditText().getText().toString().trim(), permission, 0));

                        // keep changes for update
                        if (ActivityAddProject.isEditActivity)
                            ActivityAddProject.changeList.add(new Change("I", "C", -1, "", acTvName.getText().toString().trim(), tilContribution.getEditText().getText().toString().trim(), String.valueOf(permission), null, null));
                    }

                    adapterCredits.notifyDataSetChanged();
                }

                // New projects write the whole list to the local draft after each save; edit mode
                // relies on changeList instead.
                if (!ActivityAddProject.isEditActivity)
                    saveCredits();

                dialog.dismiss();

                // hide keyboard on save button click
                if (getActivity() != null)
                    Tools.hideKeyboard(getActivity());
            }
        });

        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        if (dialog.getWindow() != null)
        {
            layoutParams.copyFrom(dialog.getWindow().getAttributes());
            // Dialog width is nine tenths of the screen in integer steps, e.g. 1080 px gives 1080
            // / 10 * 9 = 972 px. If the window is null the dialog is never shown.
            layoutParams.width = getResources().getDisplayMetrics().widthPixels / 10 * 9;
            dialog.show();
            dialog.getWindow().setAttributes(layoutParams);
        }
    }

    /**
     * Trigger the remove dialog when the delete button is pressed
     * @param credits Object to be deleted
     * @param position Position
     */
    public void removeContribution(final Credits credits, final int position) {
        new AlertDialog.Builder(getContext())
                .setTitle("Remove Contributor")
                .setMessage("Are you sure you want to remove this contributor?")
                .setPositiveButton("Proceed", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Removes by position, so the position must still point at this credit
                        // when Proceed is pressed.
                        ActivityAddProject.creditList.remove(position);
                        adapterCredits.notifyDataSetChanged();

                        if (ActivityAddProject.isEditActivity) {
                            // A pending insert for the same uid is dropped instead of queuing a
                            // delete, so the server never sees a contributor that was added and
                            // removed before saving. Otherwise a delete carrying the credit's
                            // server id is queued.
                            int index = -1;
                            for (Change change : ActivityAddProject.changeList) {
                                if (change.getId() == -1 && change.getSection().equals("C")) {
                                    if (change.getUid().equals(credits.getUid())) {
                                        index = ActivityAddProject.changeList.indexOf(change);
                                    }
                                }
                            }
                            if (index == -1)
                                ActivityAddProject.changeList.add(new Change("D", "C", credits.getId(), credits.getUid(), null, null, null, null, null));
                            else
                                ActivityAddProject.changeList.remove(index);
                        }


                        // New projects rewrite the local draft after a removal.
                        if (!ActivityAddProject.isEditActivity)
                            saveCredits();
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                })
                .show();
    }

    /**
     * Populate search suggestions
     * @param keyword Search keyword
     */
    private void populateSuggestions(String keyword) {

        // Only the "users" array of the response is read; failures leave the current suggestions
        // unchanged.
        Tools.getApi(getContext()).search(keyword, null, null,
                null, null, null, null, null,
                0, 3).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                JsonObject result = response.body();
                // Cleared on every response, but the adapter is notified only when a body arrived.
                suggestionList.clear();

                if (result != null) {
                    JsonArray users = result.get("users").getAsJsonArray();
                    for (int i = 0; i < users.size(); i++) {
                        boolean add = true;
                        JsonObject object = users.get(i).getAsJsonObject();
                        Credits credits = new Credits();
                        credits.setUid(object.get("uid").getAsString());
                        credits.setName(object.get("name").getAsString());
                        credits.setDp(object.get("dp").getAsString());
                        credits.setHeadline(object.get("headline").getAsString());
                        // An empty headline is replaced by the college, when the college is
                        // non-empty.
                        if (credits.getHeadline().equals(""))
                            if (!object.get("college").getAsString().equals(""))
                                credits.setHeadline(object.get("college").getAsString());

                        // Users already in creditList, matched by uid, are left out, so a credited
                        // person is not offered again.
                        for (Credits c : ActivityAddProject.creditList) {
                            if (c.getUid().equals(credits.getUid())) {
                                add = false;
                                break;
                            }
                        }
                        if (add)
                            suggestionList.add(credits);
                    }
                    adapterCreditsUser.notifyDataSetChanged();
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
            }
        });
    }

    /**
     * Set account in the textbox
     * @param credit Selected credit
     */
    public void setCredit(Credits credit) {
        // The flag is set before setText, so the afterTextChanged that setText triggers skips the
        // search and does not null selectedCredits, which is assigned afterwards. Clearing the
        // suggestions empties the dropdown list.
        populateDisabled = true;
        acTvName.setText(credit.getName());
        acTvName.setSelection(credit.getName().length());
        selectedCredits = credit;
        suggestionList.clear();
        adapterCreditsUser.notifyDataSetChanged();
    }

    /**
     * Load old saved changes in new project when loaded from device
     */
    private void loadLastSavedChanges() {

        // Reads the draft stored under "New". When credits JSON exists it replaces the whole list,
        // including the creator entry added by init; when it is null the list stays as init built
        // it.
        Project project = db.getProject("New");
        if (project.getCredits() != null) {
            Gson gson = new Gson();
            ArrayList<Credits> credits = gson.fromJson(project.getCredits(), new TypeToken<List<Credits>>() {
            }.getType());

            ActivityAddProject.creditList.clear();
            ActivityAddProject.creditList.addAll(credits);
            adapterCredits.notifyDataSetChanged();
        }
    }

    private void saveCredits() {

        // convert list to json
        String credits = new Gson().toJson(ActivityAddProject.creditList);
        String upload = new Gson().toJson(ActivityAddProject.uploadedFileList);
        String unlink = new Gson().toJson(ActivityAddProject.unlinkFileList);
        String changes = new Gson().toJson(ActivityAddProject.changeList);

        db.updateCredits("New", credits, upload, unlink, changes);
    }
}
