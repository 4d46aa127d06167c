/*
 * Collects a project's requirements in three groups, hardware ("H"), software ("S") and other
 * ("O"), each kept in its own list and shown by its own RecyclerView through an
 * AdapterRequirements. The real content is inflated into a generic shell after a short delay,
 * wired up by init, and then filled either from the server when editing or from the local "New"
 * draft otherwise. Add, edit and remove actions change a list and notify its adapter. In edit mode
 * they also write insert ("I"), update ("U") or delete ("D") records into the static change list
 * of ActivityAddProject; otherwise they rewrite the whole local draft. Each adapter receives this
 * fragment when built, and showEditDialog and removeRequirement are public, taking an item and its
 * index in its group's list.
 */
package com.ralnerio.hub.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralnerio.hub.ActivityAddProject;
import com.ralnerio.hub.R;
import com.ralnerio.hub.adapters.AdapterRequirements;
import com.ralnerio.hub.data.DatabaseHelper;
import com.ralnerio.hub.data.SharedPreference;
import com.ralnerio.hub.models.Change;
import com.ralnerio.hub.models.Project;
import com.ralnerio.hub.models.Requirement;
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

/**
 * Much of its behaviour depends on static state of ActivityAddProject (isEditActivity,
 * loadFromDevice, pid, loadCount, successLoad and the change and file lists), which this fragment
 * reads and writes directly.
 */
public class FragmentAddRequirements extends Fragment implements View.OnClickListener {

    /**
     * Created in init, so it stays null until the delayed runnable in onViewCreated has run;
     * loadLastSavedChanges and saveRequirements depend on it.
     */
    private DatabaseHelper db;
    private SharedPreference sharedPreference;

    private ScrollView scrollView;

    /**
     * Section cards, used only as scroll targets: scroll() jumps to the top edge of the card for
     * the type just added.
     */
    private CardView cvHardware;
    private CardView cvSoftware;
    private CardView cvOther;

    private TextInputLayout tilHardware;
    private TextInputLayout tilHardwareDescription;
    private TextInputLayout tilQuantity;

    private TextInputLayout tilSoftware;
    private TextInputLayout tilSoftwareDescription;

    private TextInputLayout tilOther;
    private TextInputLayout tilOtherDescription;

    private RecyclerView rvHardware;
    private RecyclerView rvSoftware;
    private RecyclerView rvOther;

    /**
     * Each list is the same instance handed to its adapter in init, so the code mutates the list
     * and then calls notify on that adapter. The lists are only ever created in init, never
     * replaced.
     */
    private ArrayList<Requirement> hardwareList;
    private ArrayList<Requirement> softwareList;
    private ArrayList<Requirement> otherList;

    private AdapterRequirements adapterHardware;
    private AdapterRequirements adapterSoftware;
    private AdapterRequirements adapterOther;

    public FragmentAddRequirements() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Returns only an empty shell; the requirement form is added into its llMain container
        // later by onViewCreated.
        return inflater.inflate(R.layout.layout_linear, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Inflate the content and load data after a short delay
        new Handler().postDelayed(new Runnable() {
            // Runs 300 ms after the view is created, on the thread that created the Handler.
            @Override
            public void run() {
                ((LinearLayout) view.findViewById(R.id.llMain))
                        .addView(getLayoutInflater().inflate(R.layout.fragment_add_requirements, null));

                // init must come after the addView above, because every id it looks up lives in
                // the content just inflated; called earlier, its findViewById calls would return
                // null. Until this point the lists are null, so getRequirementList returns an
                // empty list.
                init(view);

                // Edit mode takes precedence: if both flags are set, only the server data is
                // loaded and the local draft is ignored. If neither is set, the lists start empty.
                if (ActivityAddProject.isEditActivity) {

                    // Load existing project
                    fetchRequirements();
                } else if (ActivityAddProject.loadFromDevice) {

                    // Load unsaved new project
                    loadLastSavedChanges();
                }
            }
        }, 300);
    }

    /**
     * Binds views, creates the three empty lists and their adapters, and routes the three add
     * buttons to onClick. It must run once before any other method that touches the lists,
     * adapters or db.
     */
    private void init(View view) {
        db = new DatabaseHelper(getContext());
        sharedPreference = new SharedPreference(getContext());

        // ScrollView used for scrolling to a newly added requirement item
        scrollView = view.findViewById(R.id.scrollView);

        // Layout options card
        cvHardware = view.findViewById(R.id.cvHardware);
        cvSoftware = view.findViewById(R.id.cvSoftware);
        cvOther = view.findViewById(R.id.cvOther);

        // Textfield inputs
        tilHardware = view.findViewById(R.id.tilHardware);
        tilHardwareDescription = view.findViewById(R.id.tilHardwareDescription);
        tilQuantity = view.findViewById(R.id.tilQuantity);

        tilSoftware = view.findViewById(R.id.tilSoftware);
        tilSoftwareDescription = view.findViewById(R.id.tilSoftwareDescription);

        tilOther = view.findViewById(R.id.tilOther);
        tilOtherDescription = view.findViewById(R.id.tilOtherDescription);

        // Recycler views for requirement list
        rvHardware = view.findViewById(R.id.rvHardware);
        rvSoftware = view.findViewById(R.id.rvSoftware);
        rvOther = view.findViewById(R.id.rvOther);

        // Empty Array lists
        hardwareList = new ArrayList<>();
        // Each adapter gets this fragment, presumably so its rows can call back into the public
        // edit and remove methods, along with the live list it displays.
        adapterHardware = new AdapterRequirements(this, getContext(), hardwareList);

        softwareList = new ArrayList<>();
        adapterSoftware = new AdapterRequirements(this, getContext(), softwareList);

        otherList = new ArrayList<>();
        adapterOther = new AdapterRequirements(this, getContext(), otherList);

        // Each RecyclerView gets its own LayoutManager instance, because RecyclerView refuses a
        // manager already attached to another view.
        RecyclerView.LayoutManager mLayoutManager1 = new LinearLayoutManager(getContext());
        rvHardware.setLayoutManager(mLayoutManager1);
        rvHardware.setItemAnimator(new DefaultItemAnimator());
        rvHardware.setAdapter(adapterHardware);

        RecyclerView.LayoutManager mLayoutManager2 = new LinearLayoutManager(getContext());
        rvSoftware.setLayoutManager(mLayoutManager2);
        rvSoftware.setItemAnimator(new DefaultItemAnimator());
        rvSoftware.setAdapter(adapterSoftware);

        RecyclerView.LayoutManager mLayoutManager3 = new LinearLayoutManager(getContext());
        rvOther.setLayoutManager(mLayoutManager3);
        rvOther.setItemAnimator(new DefaultItemAnimator());
        rvOther.setAdapter(adapterOther);

        // Assign onClick listeners
        view.findViewById(R.id.tvAddHardware).setOnClickListener(this);
        view.findViewById(R.id.tvAddSoftware).setOnClickListener(this);
        view.findViewById(R.id.tvAddOther).setOnClickListener(this);
    }

    /**
     * Loads the stored project from the API and splits its requirements into the three lists. It
     * runs asynchronously, and the callback updates the activity's load bookkeeping on every
     * outcome.
     */
    private void fetchRequirements() {

        // Uses the project id held statically on the activity; the second argument is passed
        // through as given.
        Call<JsonObject> call = Tools.getApi(getContext()).getProject(ActivityAddProject.pid, 15);
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                JsonObject obj = response.body();
                if (obj != null) {
                    // The body must carry a "requirements" array whose objects each have id,
                    // title, description, quantity and type; a missing key would make the get call
                    // return null and the chained getAs call throw.
                    JsonArray requirements = obj.get("requirements").getAsJsonArray();

                    for (int i = 0; i < requirements.size(); i++) {
                        JsonObject requirement = requirements.get(i).getAsJsonObject();
                        // Items keep their server id, which is non-zero for stored rows in the way
                        // the rest of this class uses ids; a type other than H, S or O matches no
                        // case below and is dropped.
                        Requirement item = new Requirement();
                        item.setId(requirement.get("id").getAsInt());
                        item.setTitle(requirement.get("title").getAsString());
                        item.setDescription(requirement.get("description").getAsString());
                        item.setQuantity(requirement.get("quantity").getAsString());
                        item.setType(requirement.get("type").getAsString());

                        /*=================================<H, S, O>=====================================
                         * H for Hardware
                         * S for Software
                         * O for Others
                         *=================================<<<<< >>>>>==================================*/

                        switch (item.getType()) {
                            case "H":
                                hardwareList.add(item);
                                break;
                            case "S":
                                softwareList.add(item);
                                break;
                            case "O":
                                otherList.add(item);
                                break;
                        }
                    }

                    // Adapters are refreshed once after the whole loop, not per item.
                    adapterHardware.notifyDataSetChanged();
                    adapterSoftware.notifyDataSetChanged();
                    adapterOther.notifyDataSetChanged();

                    // loadCount is lowered exactly once on each of the three outcomes (success,
                    // empty body, failure), so every request counts down whatever happens.
                    ActivityAddProject.loadCount--;

                    // The response can arrive after the fragment has been detached, when
                    // getActivity returns null; the cast and call are skipped then.
                    if (getActivity() != null)
                        ((ActivityAddProject) getActivity()).dismissLoadingDialog();

                    // Save a local draft only when creating a new project
                    if (!ActivityAddProject.isEditActivity)
                        saveRequirements();
                } else {
                    // A response without a body is handled the same way as a network failure: the
                    // load is counted down and successLoad is cleared.
                    ActivityAddProject.loadCount--;
                    ActivityAddProject.successLoad = false;
                    if (getActivity() != null)
                        ((ActivityAddProject) getActivity()).dismissLoadingDialog();
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                ActivityAddProject.loadCount--;
                ActivityAddProject.successLoad = false;
                if (getActivity() != null)
                    ((ActivityAddProject) getActivity()).dismissLoadingDialog();
            }
        });
    }

    @Override
    public void onClick(View view) {
        String title, description, quantity;
        // The three cases share one pattern: reject a blank title, reject a title already in that
        // group, then add the item, scroll, record an insert in edit mode, clear the inputs and
        // save the draft otherwise.
        switch (view.getId()) {
            case R.id.tvAddHardware:
                title = tilHardware.getEditText().getText().toString().trim();
                // The title is trimmed first, so input made only of spaces counts as empty.
                if (title.equals("")) {
                    Toast.makeText(getContext(), "Enter a title", Toast.LENGTH_SHORT).show();
                } else {
                    // present stays true only if no hardware item has exactly the same trimmed
                    // title (case-sensitive). For example, with "Arduino" listed, typing " Arduino
                    // " trims to a match and shows "Already added", while "arduino" is accepted.
                    boolean present = true;
                    for (Requirement requirement : hardwareList) {
                        if (requirement.getTitle().equals(title)) {
                            present = false;
                            break;
                        }
                    }
                    if (present) {
                        description = tilHardwareDescription.getEditText().getText().toString().trim();
                        quantity = tilQuantity.getEditText().getText().toString().trim();
                        // A blank quantity becomes "1", so every hardware item carries a quantity;
                        // software and other items are stored with "0".
                        if (quantity.equals(""))
                            quantity = "1";

                        // Id 0 marks an item not yet stored on the server; showEditDialog relies
                        // on this to look for its pending insert instead of queuing an update.
                        hardwareList.add(new Requirement(0, title, description, "H", quantity, ""));
                        adapterHardware.notifyDataSetChanged();

                        scroll("H");

                        // The insert record uses id -1 and copies type, title, description and
                        // quantity, which are the fields that showEditDialog and removeRequirement
                        // later match on to find it.
                        if (ActivityAddProject.isEditActivity)
                            ActivityAddProject.changeList.add(new Change("I", "R", -1,
                                    null, title, description, quantity,
                                    "H", null));

                        // Clear fields
                        tilHardware.getEditText().setText("");
                        tilQuantity.getEditText().setText("");
                        tilHardwareDescription.getEditText().setText("");

                        // Save a local draft only when creating a new project
                        if (!ActivityAddProject.isEditActivity)
                            saveRequirements();
                    } else {
                        Toast.makeText(getContext(), "Already added", Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            case R.id.tvAddSoftware:
                title = tilSoftware.getEditText().getText().toString().trim();
                if (title.equals("")) {
                    Toast.makeText(getContext(), "Enter a title", Toast.LENGTH_SHORT).show();
                } else {
                    boolean present = true;
                    for (Requirement requirement : softwareList) {
                        if (requirement.getTitle().equals(title)) {
                            present = false;
                            break;
                        }
                    }
                    if (present) {
                        description = tilSoftwareDescription.getEditText().getText().toString().trim();
                        // Software keeps "0" as quantity in the list but records "" as quantity in
                        // its insert record.
                        softwareList.add(new Requirement(0, title, description, "S", "0", ""));
                        adapterSoftware.notifyDataSetChanged();

                        scroll("S");

                        // Same pending-insert shape as hardware, with an empty quantity.
                        if (ActivityAddProject.isEditActivity)
                            ActivityAddProject.changeList.add(new Change("I", "R", -1,
                                    null, title, description, "",
                                    "S", null));

                        // Clear fields
                        tilSoftware.getEditText().setText("");
                        tilSoftwareDescription.getEditText().setText("");

                        // Save a local draft only when creating a new project
                        if (!ActivityAddProject.isEditActivity)
                            saveRequirements();
                    } else {
                        Toast.makeText(getContext(), "Already added", Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            case R.id.tvAddOther:
                title = tilOther.getEditText().getText().toString().trim();
                if (title.equals("")) {
                    Toast.makeText(getContext(), "Enter a title", Toast.LENGTH_SHORT).show();
                } else {
                    boolean present = true;
                    for (Requirement requirement : otherList) {
                        if (requirement.getTitle().equals(title)) {
                            present = false;
                            break;
                        }
                    }
                    if (present) {
                        description = tilOtherDescription.getEditText().getText().toString().trim();
                        // Other items follow the software rules: quantity "0" in the list, "" in
                        // the change record.
                        otherList.add(new Requirement(0, title, description, "O", "0", ""));
                        adapterOther.notifyDataSetChanged();

                        scroll("O");

                        if (ActivityAddProject.isEditActivity)
                            ActivityAddProject.changeList.add(new Change("I", "R", -1,
                                    null, title, description, "",
                                    "O", null));

                        // Clear fields
                        tilOther.getEditText().setText("");
                        tilOtherDescription.getEditText().setText("");

                        // Save a local draft only when creating a new project
                        if (!ActivityAddProject.isEditActivity)
                            saveRequirements();
                    } else {
                        Toast.makeText(getContext(), "Already added", Toast.LENGTH_SHORT).show();
                    }
                }
                break;
        }
    }

    /**
     * Opens a form prefilled from the requirement and, on save, edits that same object in place
     * before refreshing one row. position must be the item's current index in the list for its
     * type.
     */
    public void showEditDialog(final Requirement requirement, final int position) {
        final Dialog dialog = new Dialog(getContext());
        dialog.setContentView(R.layout.dialog_edit_requirement);

        TextView tvTitle = dialog.findViewById(R.id.tvTitle);
        final TextInputLayout tilTitle = dialog.findViewById(R.id.tilTitle);
        final TextInputLayout tilDescription = dialog.findViewById(R.id.tilDescription);
        final TextInputLayout tilQuantity = dialog.findViewById(R.id.tilQuantity);
        TextView tvSave = dialog.findViewById(R.id.tvSave);
        TextView tvCancel = dialog.findViewById(R.id.tvCancel);

        switch (requirement.getType()) {
            case "H":
                tvTitle.setText("Edit Hardware");
                // Only hardware makes the quantity field visible here; the field is still filled
                // and read for every type.
                tilQuantity.setVisibility(View.VISIBLE);
                break;
            case "S":
                tvTitle.setText("Edit Software");
                break;
            case "O":
                tvTitle.setText("Edit Other Machinery");
                break;
        }

        tilTitle.getEditText().setText(requirement.getTitle());
        tilDescription.getEditText().setText(requirement.getDescription());
        tilQuantity.getEditText().setText(requirement.getQuantity());

        // Puts the cursor at the end of the prefilled title.
        tilTitle.getEditText().setSelection(requirement.getTitle().length());

        tvSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String title = tilTitle.getEditText().getText().toString().trim();
                String description = tilDescription.getEditText().getText().toString().trim();
                String quantity = tilQuantity.getEditText().getText().toString().trim();

                if (title.equals("")) {
                    Toast.makeText(getContext(), "Enter a title", Toast.LENGTH_SHORT).show();
                } else {
                    // The old values are captured before the object is overwritten, because the
                    // pending-insert lookup below matches on what the record was created with, not
                    // on the new text.
                    final String oldTitle = requirement.getTitle();
                    final String oldDescription = requirement.getDescription();
                    requirement.setTitle(title);
                    requirement.setDescription(description);

                    // Only hardware writes the quantity back, again defaulting a blank value to
                    // "1"; for S and O the list keeps its quantity, though the "U" record below
                    // carries whatever the field holds.
                    if (requirement.getType().equals("H")) {
                        if (quantity.equals(""))
                            quantity = "1";
                        requirement.setQuantity(quantity);
                    }
                    // notifyItemChanged rebinds only the row at position, so a stale position
                    // would refresh the wrong row while the object itself is still changed.
                    switch (requirement.getType()) {
                        case "H":
                            adapterHardware.notifyItemChanged(position);
                            break;
                        case "S":
                            adapterSoftware.notifyItemChanged(position);
                            break;
                        case "O":
                            adapterOther.notifyItemChanged(position);
                            break;
                    }

                    // Every save of a stored item queues a new "U" record, so editing the same item
                    // twice adds two records. An item added in this session updates its pending insert.
                    if (ActivityAddProject.isEditActivity) {
                        // s stays -1 for stored items (id not 0), so they always get a "U" record.
                        // For a session-added item the loop has no break, so the last matching
                        // record wins.
                        int s = -1;
                        if (requirement.getId() == 0) {
                            for (Change change : ActivityAddProject.changeList) {
                                if (change.getId() == -1 && change.getSection().equals("R")
                                        && requirement.getType().equals(change.getType())
                                        && change.getTitle().equals(oldTitle)
                                        && change.getDescription().equals(oldDescription))
                                    s = ActivityAddProject.changeList.indexOf(change);
                            }
                        }
                        if (s == -1)
                            ActivityAddProject.changeList.add(new Change("U", "R", requirement.getId(),
                                    null, title, description, quantity,
                                    requirement.getType(), null));
                        else
                            ActivityAddProject.changeList.set(s, new Change("I", "R", -1,
                                    null, title, description,
                                    requirement.getType().equals("H") ? quantity : "",
                                    requirement.getType(), null));
                    }

                    dialog.dismiss();

                    // Save a local draft only when creating a new project
                    if (!ActivityAddProject.isEditActivity)
                        saveRequirements();
                }
            }
        });

        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        // The width is 90% of the screen in integer steps: 1080 px gives 1080 / 10 * 9 = 972, and
        // 1085 also gives 972 because the division truncates first.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        if (dialog.getWindow() != null) {
            lp.copyFrom(dialog.getWindow().getAttributes());
            lp.width = getResources().getDisplayMetrics().widthPixels / 10 * 9;
            dialog.show();
            // The window attributes are applied after show(); if the dialog has no window, it is
            // never shown.
            dialog.getWindow().setAttributes(lp);
        }
    }

    /**
     * Asks for confirmation first; nothing is removed or recorded unless Proceed is tapped.
     */
    public void removeRequirement(final Requirement requirement, final int position) {
        new AlertDialog.Builder(getContext())
                .setTitle("Remove Requirement")
                .setMessage("Are you sure you want to remove this item?")
                .setPositiveButton("Proceed", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (requirement.getType()) {
                            case "H":
                                // Removal is by index, so position must still match the item's
                                // place in its list; the requirement object stays readable below
                                // even after it leaves the list.
                                hardwareList.remove(position);
                                adapterHardware.notifyDataSetChanged();
                                break;
                            case "S":
                                softwareList.remove(position);
                                adapterSoftware.notifyDataSetChanged();
                                break;
                            case "O":
                                otherList.remove(position);
                                adapterOther.notifyDataSetChanged();
                                break;
                        }

                        if (ActivityAddProject.isEditActivity) {
                            int s = -1;
                            for (Change change : ActivityAddProject.changeList) {
                                // In edit mode, a removed item that was added in this session
                                // cancels its pending insert ("I" record with id -1 and the same
                                // type, title and description) instead of queuing a delete. If several
                                // records match, the last one is removed. Otherwise a "D" record
                                // with the requirement's id is queued.
                                if (change.getId() == -1 && change.getSection().equals("R")
                                        && requirement.getType().equals(change.getType())) {
                                    if (change.getTitle().equals(requirement.getTitle()) &&
                                            change.getDescription().equals(requirement.getDescription()))
                                        s = ActivityAddProject.changeList.indexOf(change);
                                }
                            }
                            // A stored item leaves only a "D" record with its id, and every other
                            // field is null.
                            if (s == -1)
                                ActivityAddProject.changeList.add(new Change("D", "R", requirement.getId(),
                                        null, null, null, null,
                                        null, null));
                            else
                                ActivityAddProject.changeList.remove(s);
                        }

                        // Save a local draft only when creating a new project
                        if (!ActivityAddProject.isEditActivity)
                            saveRequirements();
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    // Cancel does nothing itself; the AlertDialog closes on any button by default.
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                })
                .show();
    }

    // type -> H: Hardware, S: Software, O: Other
    private void scroll(final String type) {
        // Posting defers the scroll until queued layout work has run, so the card's top reflects
        // the item just added.
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                switch (type) {
                    case "H":
                        scrollView.scrollTo(0, cvHardware.getTop());
                        break;
                    case "S":
                        scrollView.scrollTo(0, cvSoftware.getTop());
                        break;
                    case "O":
                        scrollView.scrollTo(0, cvOther.getTop());
                        break;
                }
            }
        });
    }

    // Combines hardware, software and other requirements into one list
    public ArrayList<Requirement> getRequirementList() {
        // The order is always hardware, then software, then other. If init has not run yet and any
        // list is null, an empty list is returned instead of throwing.
        ArrayList<Requirement> list = new ArrayList<>();
        if (hardwareList != null && softwareList != null && otherList != null) {
            list.addAll(hardwareList);
            list.addAll(softwareList);
            list.addAll(otherList);
        }
        return list;
    }

    /**
     * Restores an unsaved new project from the local draft stored under "New", the same key
     * saveRequirements writes to.
     */
    private void loadLastSavedChanges() {
        Project project = db.getProject("New");
        // A null requirements value means no draft was saved, and the lists stay empty.
        if (project.getRequirements() != null) {
            Gson gson = new Gson();
            // Parses the JSON array written by saveRequirements back into Requirement objects with
            // their saved id, type and quantity.
            ArrayList<Requirement> savedRequirements = gson.fromJson(project.getRequirements(),
                    new TypeToken<List<Requirement>>() {}.getType());

            for (Requirement requirement : savedRequirements) {
                // As in fetchRequirements, items with a type other than H, S or O are skipped.
                switch (requirement.getType()) {
                    case "H":
                        hardwareList.add(requirement);
                        break;
                    case "S":
                        softwareList.add(requirement);
                        break;
                    case "O":
                        otherList.add(requirement);
                        break;
                }
            }

            adapterHardware.notifyDataSetChanged();
            adapterSoftware.notifyDataSetChanged();
            adapterOther.notifyDataSetChanged();
        }
    }

    /**
     * Rewrites the whole "New" draft on every call: the combined requirement list together with
     * the activity's uploaded-file, unlink-file and change lists, each serialized to JSON. Any
     * later write replaces all four fields, so they must all be current when it is called.
     */
    private void saveRequirements() {
        String requirementList = new Gson().toJson(getRequirementList());
        String uploadedFileList = new Gson().toJson(ActivityAddProject.uploadedFileList);
        String unlinkFileList = new Gson().toJson(ActivityAddProject.unlinkFileList);
        String changesList = new Gson().toJson(ActivityAddProject.changeList);
        db.updateRequirements("New", requirementList, uploadedFileList, unlinkFileList, changesList);
    }
}
