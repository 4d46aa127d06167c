/*
 * Lets the user review, reorder, hide, remove and add the CV entries of one category, named by the
 * "type" intent extra, and saves them to the server in one request. On start it copies the
 * matching entries from the static ActivityCV.cvExtrasList, and for skills from
 * ActivityCV.skillList, into a local list shown by AdapterCvExtras. The public setVisibility,
 * removeCVExtra and move methods edit that list by position and log Change records in changeList.
 * Saving posts the changes and the ordered list, rewrites the ActivityCV statics, broadcasts
 * "cvExtrasUpdated" and closes the screen. A receiver for "resumeUpdated" merges added or edited
 * entries, and skills are added through a dialog that creates them on the server at once.
 */
package com.ralnerio.hub;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralnerio.hub.adapters.AdapterCvExtras;
import com.ralnerio.hub.data.SharedPreference;
import com.ralnerio.hub.models.CVExtra;
import com.ralnerio.hub.models.Change;
import com.ralnerio.hub.models.Requirement;
import com.ralnerio.hub.models.Skill;
import com.ralnerio.hub.utils.Tools;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Holds per-screen state only; the lists shared with the CV screen are the static fields of
 * ActivityCV, which are read on start and rewritten on save.
 */
public class ActivityEditCVExtras extends AppCompatActivity {

    private RecyclerView recyclerView;

    /**
     * Category key from the launching intent; it picks the title, the filter, the sort order, the
     * save path, and whether add opens a dialog or another screen.
     */
    private String type;
    /**
     * Working copy shown by the adapter, in display order; entries copied from
     * ActivityCV.cvExtrasList are the same objects, so changing their visibility also changes them
     * there.
     */
    private ArrayList<CVExtra> cvExtrasList;
    private AdapterCvExtras adapterCvExtras;
    /**
     * Edits made since the screen opened; the list starts empty in init and is serialized to JSON
     * and sent with the entry list on save.
     */
    private ArrayList<Change> changeList;

    /**
     * Listens for "resumeUpdated"; it is created in initBroadcastReceiver, registered in onResume
     * and removed in onDestroy.
     */
    private BroadcastReceiver broadcastReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        type = getIntent().getStringExtra("type");

        // Without a connection no layout is inflated and no receiver is created; the toast shows
        // and the activity finishes.
        if (Tools.isOnline(this)) {
            init();
            initBroadcastReceiver();
        } else {
            Toast.makeText(this, "No internet connection", Toast.LENGTH_SHORT).show();
            finish();
        }

    }

    private void init() {
        setContentView(R.layout.activity_edit_cv_extras);

        recyclerView = findViewById(R.id.recyclerView);

        FloatingActionButton fabAdd = findViewById(R.id.fabAdd);

        String title;

        // Maps the category key to a heading; "Work Experience" keeps the key as it is, and an
        // unknown key gives an empty heading, so the title reads just "Edit ".
        switch (type) {
            case "Project":
                title = "Projects";
                // Projects can be edited here but not added, so the add button is hidden.
                fabAdd.hide();
                break;
            case "Skill":
                title = "Skills";
                break;
            case "Work Experience":
                title = "" + type;
                break;
            case "Trainings and Certificates":
                title = "Trainings";
                break;
            case "Extracurricular Activities":
                title = "Extracurriculars";
                break;
            case "Educations":
                title = "Education";
                break;
            case "Achievements":
                title = "Achievements";
                break;
            default:
                title = "";
                break;


        }

        title = "Edit " + title;

        ((TextView) findViewById(R.id.tvTitle)).setText(title);

        fabAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Skills are created through a dialog that calls the server right away; other
                // categories open ActivityEditCVExtra in add mode, with isEditState set to false.
                if (type.equals("Skill")) {
                    showSkillDialog();
                } else {
                    Intent intent = new Intent(ActivityEditCVExtras.this, ActivityEditCVExtra.class);
                    intent.putExtra("type", type.equals("Education") ? "Educations" : type);
                    intent.putExtra("isEditState", false);
                    startActivity(intent);
                }

            }
        });

        findViewById(R.id.ibBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        changeList = new ArrayList<>();
        cvExtrasList = new ArrayList<>();
        adapterCvExtras = new AdapterCvExtras(this, cvExtrasList);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapterCvExtras);

        // Only entries whose type equals the key are copied; the shared list itself is left as it
        // is until a successful save.
        for (CVExtra cvExtra : ActivityCV.cvExtrasList) {
            if (cvExtra.getType().equals(type)) {
                cvExtrasList.add(cvExtra);
            }
        }

        // Skills live in their own list, so each is wrapped in a CVExtra with its sid as id, empty
        // fields and visibility 1, letting the same adapter show it. The list is walked backward
        // and the whole list is reversed below, so skills end up first in their original order:
        // skillList [A, B, C] is appended as C, B, A, then reversed to A, B, C.
        if (type.equals("Skill")) {
            findViewById(R.id.tvVisibility).setVisibility(View.INVISIBLE);
            for (int i = ActivityCV.skillList.size() - 1; i >= 0; i--) {
                Skill skill = ActivityCV.skillList.get(i);
                CVExtra cvExtra = new CVExtra(skill.getSid(), skill.getTitle(), "", "", "", "", "", "", "", "", "Skill", new ArrayList<Requirement>(), 1);
                cvExtrasList.add(cvExtra);
            }
        }

        // Education is sorted newest first by to_time, with ties broken by from_time; both are
        // compared as strings, so the order is lexicographic, and to_time "2021" comes before
        // "2019".
        if (type.equals("Educations")) {
            Collections.sort(cvExtrasList, Collections.reverseOrder(new Comparator<CVExtra>() {
                @Override
                public int compare(CVExtra cv1, CVExtra cv2) {
                    int result = cv1.getTo_time().compareTo(cv2.getTo_time());
                    if (result != 0) {
                        return result;
                    }
                    return cv1.getFrom_time().compareTo(cv2.getFrom_time());
                }
            }));
        } else if (type.equals("Skill")) {
            Collections.reverse(cvExtrasList);
        } else if (!type.equals("Work Experience")) {
            Collections.sort(cvExtrasList, Collections.reverseOrder(new Comparator<CVExtra>() {
                @Override
                public int compare(CVExtra cv1, CVExtra cv2) {
                    return cv1.getId() - cv2.getId();
                }
            }));
        }

        adapterCvExtras.notifyDataSetChanged();

        findViewById(R.id.tvSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The non-cancelable progress dialog blocks further edits until the request ends;
                // each callback dismisses it first.
                final ProgressDialog progressDialog = new ProgressDialog(ActivityEditCVExtras.this, R.style.MyAlertDialogStyle);
                progressDialog.setMessage("Please wait...");
                progressDialog.setCancelable(false);
                progressDialog.show();

                // Skills are saved by rebuilding ActivityCV.skillList from the edited list, giving
                // each skill its index in the new order as the fourth argument (0, 1, 2 and so
                // on), so moves made here carry over. The shared list is replaced before the
                // request is sent, whatever the response turns out to be.
                if (type.equals("Skill")) {
                    ActivityCV.skillList.clear();
                    for (int i = 0; i < cvExtrasList.size(); i++) {
                        CVExtra cvExtra = cvExtrasList.get(i);
                        Skill skill = new Skill(cvExtra.getId(), cvExtra.getTitle(), 0, ActivityCV.skillList.size());
                        ActivityCV.skillList.add(skill);
                    }

                    String skillList = new Gson().toJson(ActivityCV.skillList);
                    String changeList = new Gson().toJson(ActivityEditCVExtras.this.changeList);

                    // The changes and the full ordered list go in one call; the last argument is 7
                    // on this path and 5 on the other path.
                    Tools.getApi(ActivityEditCVExtras.this).updateCVExtras(changeList, skillList, 7).enqueue(new Callback<ResponseBody>() {
                        @Override
                        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                            // On an error status the screen stays open and the local edits and
                            // changeList are kept.
                            if (!response.isSuccessful()) {
                                Toast.makeText(ActivityEditCVExtras.this, "Something went wrong", Toast.LENGTH_SHORT).show();
                                return;
                            }
                            Intent intent1 = new Intent("cvExtrasUpdated");
                            intent1.putExtra("type", type);
                            LocalBroadcastManager.getInstance(ActivityEditCVExtras.this).sendBroadcast(intent1);

                            // A second broadcast, "refreshSkills", is sent on this path only.
                            LocalBroadcastManager.getInstance(ActivityEditCVExtras.this).sendBroadcast(new Intent("refreshSkills"));

                            finish();

                        }

                        @Override
                        public void onFailure(Call<ResponseBody> call, Throwable t) {
                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                            Toast.makeText(ActivityEditCVExtras.this, "Something went wrong", Toast.LENGTH_SHORT).show();
                        }
                    });
                } else {
                    ArrayList<CVExtra> arrayList = new ArrayList<>();
                    // The server expects the entries in reverse display order
                    for (int i = cvExtrasList.size() - 1; i > -1; i--) {
                        arrayList.add(cvExtrasList.get(i));
                    }
                    // For example, display order [A, B, C] is serialized as [C, B, A].
                    String cvExtraListReversed = new Gson().toJson(arrayList);
                    String changeList = new Gson().toJson(ActivityEditCVExtras.this.changeList);

                    Tools.getApi(ActivityEditCVExtras.this).updateCVExtras(changeList, cvExtraListReversed, 5).enqueue(new Callback<ResponseBody>() {
                        @Override
                        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }

                            if (!response.isSuccessful()) {
                                Toast.makeText(ActivityEditCVExtras.this, "Something went wrong", Toast.LENGTH_SHORT).show();
                                return;
                            }

                            // Entries of this type are dropped from the shared list by iterating
                            // over a copy, so removal does not disturb the loop; they are then
                            // replaced either by the server's version or by the local list.
                            for (CVExtra cvExtra : new ArrayList<>(ActivityCV.cvExtrasList)) {
                                if (cvExtra.getType().equals(type)) {
                                    ActivityCV.cvExtrasList.remove(cvExtra);
                                }
                            }

                            // When the body parses to a JSON object, its "cv_extras" array
                            // replaces the category: each element is mapped field by field, its
                            // "attachments" array becomes Requirement objects, and entries are
                            // appended in array order. If the body is missing, parses to null or
                            // cannot be read, the edited local list is appended instead, in
                            // display order.
                            if (response.body() != null) {
                                try {
                                    String string = response.body().string();
                                    JsonObject jsonObject = new Gson().fromJson(string, JsonObject.class);
                                    if (jsonObject != null) {
                                        JsonArray elements = jsonObject.get("cv_extras").getAsJsonArray();
                                        for (int i = 0; i < elements.size(); i++) {
                                            JsonObject jsonObject1 = elements.get(i).getAsJsonObject();
                                            CVExtra cvExtra = new CVExtra();
                                            cvExtra.setId(jsonObject1.get("id").getAsInt());
                                            cvExtra.setTitle(jsonObject1.get("title").getAsString());
                                            cvExtra.setLogo(jsonObject1.get("logo").getAsString());
                                            cvExtra.setInstitute(jsonObject1.get("institute").getAsString());
                                            cvExtra.setBoard(jsonObject1.get("board").getAsString());
                                            cvExtra.setFrom_time(jsonObject1.get("from_time").getAsString());
                                            cvExtra.setTo_time(jsonObject1.get("to_time").getAsString());
                                            cvExtra.setMarks(jsonObject1.get("marks").getAsString());
                                            cvExtra.setM_marks(jsonObject1.get("m_marks").getAsString());
                                            cvExtra.setDescription(jsonObject1.get("description").getAsString());
                                            cvExtra.setType(jsonObject1.get("type").getAsString());
                                            cvExtra.setVisibility(jsonObject1.get("visibility").getAsInt());

                                            ArrayList<Requirement> requirements = new ArrayList<>();

                                            for (int j = 0; j < jsonObject1.get("attachments").getAsJsonArray().size(); j++) {
                                                JsonObject jsonObject2 = jsonObject1.get("attachments").getAsJsonArray().get(j).getAsJsonObject();

                                                Requirement requirement = new Requirement();
                                                requirement.setId(jsonObject2.get("id").getAsInt());
                                                requirement.setQuantity(jsonObject2.get("cve_id").getAsString());
                                                requirement.setTitle(jsonObject2.get("title").getAsString());
                                                requirement.setLink(jsonObject2.get("link").getAsString());

                                                requirements.add(requirement);
                                            }

                                            cvExtra.setAttachments(requirements);

                                            ActivityCV.cvExtrasList.add(cvExtra);
                                        }
                                    } else {
                                        ActivityCV.cvExtrasList.addAll(cvExtrasList);
                                    }

                                } catch (IOException e) {
                                    e.printStackTrace();
                                    ActivityCV.cvExtrasList.addAll(cvExtrasList);
                                }
                            } else {
                                ActivityCV.cvExtrasList.addAll(cvExtrasList);
                            }

                            // The broadcast is sent only after the shared list has been rewritten,
                            // and it carries the category key.
                            Intent intent1 = new Intent("cvExtrasUpdated");
                            intent1.putExtra("type", type.equals("Education") ? "Educations" : type);
                            LocalBroadcastManager.getInstance(ActivityEditCVExtras.this).sendBroadcast(intent1);

                            finish();
                        }

                        @Override
                        public void onFailure(Call<ResponseBody> call, Throwable t) {
                            // A network failure keeps the screen and its edits open; on this path
                            // the shared entry list has not been touched.
                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                            Toast.makeText(ActivityEditCVExtras.this, "Something went wrong", Toast.LENGTH_SHORT).show();
                        }
                    });
                }


            }
        });
    }

    private void initBroadcastReceiver() {
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Handles an entry added or edited in another screen. The local type extra shadows
                // the field, is only checked for null, and chooses the sort below.
                if (intent.getAction() != null) {
                    if (intent.getAction().equals("resumeUpdated")) {
                        String type = intent.getStringExtra("type");

                        boolean isEditState = intent.getBooleanExtra("isEditState", false);

                        CVExtra cvExtra = (CVExtra) intent.getSerializableExtra("cvExtra");

                        if (type != null) {

                            // In edit mode the entry with the same id is replaced in place by
                            // index, iterating over a copy; a null cvExtra leaves the list
                            // unchanged. In add mode the entry is appended at the end.
                            if (isEditState) {
                                for (CVExtra extra : new ArrayList<>(cvExtrasList)) {
                                    if (cvExtra != null && extra.getId() == cvExtra.getId()) {
                                        cvExtrasList.set(cvExtrasList.indexOf(extra), cvExtra);
                                    }
                                }
                            } else {
                                cvExtrasList.add(cvExtra);
                            }

                            // Re-sorts with the same rules as init, keyed on the broadcast's type;
                            // unlike init, a "Skill" type falls into the id sort here.
                            if (type.equals("Educations")) {
                                Collections.sort(cvExtrasList, Collections.reverseOrder(new Comparator<CVExtra>() {
                                    @Override
                                    public int compare(CVExtra cv1, CVExtra cv2) {
                                        int result = cv1.getTo_time().compareTo(cv2.getTo_time());
                                        if (result != 0) {
                                            return result;
                                        }
                                        return cv1.getFrom_time().compareTo(cv2.getFrom_time());
                                    }
                                }));
                            } else if (!type.equals("Work Experience")) {
                                Collections.sort(cvExtrasList, Collections.reverseOrder(new Comparator<CVExtra>() {
                                    @Override
                                    public int compare(CVExtra cv1, CVExtra cv2) {
                                        return cv1.getId() - cv2.getId();
                                    }
                                }));
                            }

                            adapterCvExtras.notifyDataSetChanged();
                        }
                    }
                }
            }
        };
    }

    /**
     * Shows an input with suggestions and, for a new skill, creates it on the server right away
     * rather than waiting for Save.
     */
    private void showSkillDialog() {
        Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_add_keyword);

        TextView tvTitle = dialog.findViewById(R.id.tvTitle);
        AutoCompleteTextView acTvKeyword = dialog.findViewById(R.id.acTvKeyword);
        TextView btnAdd = dialog.findViewById(R.id.btnAdd);

        tvTitle.setText("Add Skill");
        acTvKeyword.setHint("Skill");

        // Suggestions come from the skills stored in SharedPreference as one "~"-separated string;
        // a threshold of 1 starts suggesting after one typed character.
        String skills = new SharedPreference(this).getSkills();
        acTvKeyword.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, skills.split("~")));
        acTvKeyword.setThreshold(1);

        btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Blank or spaces-only input is rejected with a toast.
                if (acTvKeyword.getText().toString().trim().length() == 0) {
                    Toast.makeText(ActivityEditCVExtras.this, "Add a skill", Toast.LENGTH_SHORT).show();
                } else {
                    // Duplicates are checked against the current list after trimming and ignoring
                    // case, so "Java " matches an existing "java".
                    boolean isNotThere = true;
                    for (CVExtra skill : cvExtrasList) {
                        if (skill.getTitle().toLowerCase().equals(acTvKeyword.getText().toString().trim().toLowerCase())) {
                            isNotThere = false;
                        }
                    }
                    if (isNotThere) {
                        final ProgressDialog progressDialog = new ProgressDialog(ActivityEditCVExtras.this, R.style.MyAlertDialogStyle);
                        progressDialog.setMessage("Please wait...");
                        progressDialog.setCancelable(false);
                        progressDialog.show();
                        // Sends the skill text and the current list size as a string, so with
                        // three skills "3" is sent. The reply body is read as the new skill's id
                        // and used both for the CVExtra row and for the Skill appended to
                        // ActivityCV.skillList, whose fourth argument is 0.
                        Tools.getApi(ActivityEditCVExtras.this).updateBasicInfo(acTvKeyword.getText().toString().trim(), null, null,
                                null, null, cvExtrasList.size() + "", null, 6).enqueue(new Callback<ResponseBody>() {
                            @Override
                            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                                if (progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                }
                                if (response.body() != null) {
                                    try {
                                        String string = response.body().string();
                                        CVExtra cvExtra = new CVExtra(Integer.parseInt(string), acTvKeyword.getText().toString().trim(), "", "",
                                                "", "", "", "", "", "", "Skill", new ArrayList<Requirement>(), 1);
                                        cvExtrasList.add(cvExtra);
                                        Skill skill = new Skill(Integer.parseInt(string), acTvKeyword.getText().toString().trim(), 0, 0);
                                        ActivityCV.skillList.add(skill);
                                        adapterCvExtras.notifyDataSetChanged();

                                        // Other screens are told at once, because the skill
                                        // already exists on the server.
                                        Intent intent1 = new Intent("cvExtrasUpdated");
                                        intent1.putExtra("type", type);
                                        LocalBroadcastManager.getInstance(ActivityEditCVExtras.this).sendBroadcast(intent1);
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                        Toast.makeText(ActivityEditCVExtras.this, "Something went wrong", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }

                            @Override
                            public void onFailure(Call<ResponseBody> call, Throwable t) {
                                if (progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                }
                                Toast.makeText(ActivityEditCVExtras.this, "Something went wrong", Toast.LENGTH_SHORT).show();
                            }
                        });

                    } else {
                        Toast.makeText(ActivityEditCVExtras.this, "Already added", Toast.LENGTH_SHORT).show();
                    }
                }
                // Closes the dialog in every case, right after the request is queued, so the
                // callbacks update the list behind it.
                dialog.dismiss();
            }
        });

        // Widens the dialog to nine tenths of the screen; integer division gives 1080 / 10 * 9 =
        // 972 pixels. The attributes are applied after show.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        if (dialog.getWindow() != null) {
            lp.copyFrom(dialog.getWindow().getAttributes());
            lp.width = getResources().getDisplayMetrics().widthPixels / 10 * 9;

            dialog.show();
            dialog.getWindow().setAttributes(lp);
        }
    }

    /**
     * Marks an entry shown or hidden by list position and logs a Change whose first argument is
     * the visibility as text and whose id is the entry's id; each toggle adds another record.
     */
    public void setVisibility(int position, int id, int visibility) {
        cvExtrasList.get(position).setVisibility(visibility);
        adapterCvExtras.notifyDataSetChanged();

        changeList.add(new Change((visibility + ""), null, id, null, null, null, null, null, null));
    }

    /**
     * Removes an entry by position. For skills the change carries the title and id 0. For other
     * categories, earlier changes for the same id, such as visibility toggles, are dropped first,
     * so only one "R" record remains for that entry.
     */
    public void removeCVExtra(int position, int id, String title) {
        cvExtrasList.remove(position);
        adapterCvExtras.notifyDataSetChanged();

        if (type.equals("Skill")) {
            changeList.add(new Change(null, null, 0, null, title, null, null, null, null));
        } else {
            for (Change change : new ArrayList<>(changeList)) {
                if (change.getId() == id) {
                    changeList.remove(change);
                }
            }
            changeList.add(new Change("R", null, id, null, null, null, null, null, null));
        }

    }

    /**
     * Swaps the entry with the one above it; position must be at least 1, since position 0 would
     * insert at index -1. Reordering is logged as a single "A" change: any earlier "A" is removed,
     * so ten moves still send one record, and the order itself travels in the saved list.
     */
    public void moveUp(int position) {
        CVExtra cvExtra = cvExtrasList.get(position);
        cvExtrasList.remove(position);
        cvExtrasList.add(position - 1, cvExtra);

        adapterCvExtras.notifyDataSetChanged();

        for (Change change : new ArrayList<>(changeList)) {
            if ("A".equals(change.getProcess())) {
                changeList.remove(change);
            }
        }
        changeList.add(new Change("A", null, 0, null, null, null, null, null, null));

    }

    /**
     * Mirrors moveUp in the other direction; position must be at most the second-to-last index,
     * because removal shrinks the list first and position + 1 must still be a valid insert index.
     */
    public void moveDown(int position) {
        CVExtra cvExtra = cvExtrasList.get(position);
        cvExtrasList.remove(position);
        cvExtrasList.add(position + 1, cvExtra);

        adapterCvExtras.notifyDataSetChanged();

        for (Change change : new ArrayList<>(changeList)) {
            if ("A".equals(change.getProcess())) {
                changeList.remove(change);
            }
        }
        changeList.add(new Change("A", null, 0, null, null, null, null, null, null));
    }

    /**
     * Moves the entry to index 0 and, like the other moves, keeps exactly one "A" change.
     */
    public void moveToTop(int position) {
        CVExtra cvExtra = cvExtrasList.get(position);
        cvExtrasList.remove(position);
        cvExtrasList.add(0, cvExtra);

        adapterCvExtras.notifyDataSetChanged();

        for (Change change : new ArrayList<>(changeList)) {
            if ("A".equals(change.getProcess())) {
                changeList.remove(change);
            }
        }
        changeList.add(new Change("A", null, 0, null, null, null, null, null, null));
    }

    /**
     * After the removal, size() is the end of the list, so the entry becomes last.
     */
    public void moveToBottom(int position) {
        CVExtra cvExtra = cvExtrasList.get(position);
        cvExtrasList.remove(position);
        cvExtrasList.add(cvExtrasList.size(), cvExtra);

        adapterCvExtras.notifyDataSetChanged();

        for (Change change : new ArrayList<>(changeList)) {
            if ("A".equals(change.getProcess())) {
                changeList.remove(change);
            }
        }
        changeList.add(new Change("A", null, 0, null, null, null, null, null, null));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Unregistering first keeps a resume after a pause from registering the receiver twice;
        // the receiver stays registered through later pauses until onDestroy.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, new IntentFilter("resumeUpdated"));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
    }
}
