/*
 * Shows one user's resume on a single scrolling screen. When the viewed user is the signed-in one,
 * it also offers add and edit entry points for each section. onCreate reads the username and
 * firstEdit extras, then fetchCV loads the resume, its extra entries and its skills from the API
 * into the static resume, cvExtrasList and skillList. loadData then fills every section from those
 * three. Each init method rebuilds one section and hides it when nothing in it is visible. Edit
 * screens report changes through local broadcasts, which the receiver turns into a rebuild of only
 * the affected section plus a fresh check of whether the add button should show.
 */
package com.ralnerio.hub;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralnerio.hub.adapters.AdapterBasicInfo;
import com.ralnerio.hub.adapters.AdapterCvExtra;
import com.ralnerio.hub.data.SharedPreference;
import com.ralnerio.hub.models.CVExtra;
import com.ralnerio.hub.models.Requirement;
import com.ralnerio.hub.models.Resume;
import com.ralnerio.hub.models.Skill;
import com.ralnerio.hub.models.Workshop;
import com.ralnerio.hub.utils.Tools;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.nex3z.flowlayout.FlowLayout;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Many resume text fields carry a visibility flag after a separator: "~" for gender, marital
 * status, DOB, blood group, email and contact, and "!`~" for summary, profile and both addresses.
 * A part is shown only when the text before the separator is non-empty and the flag after it is
 * "1". For example "O+~1" splits into ["O+", "1"] and shows, while "~0" splits into ["", "0"] and
 * stays hidden.
 */
public class ActivityCV extends AppCompatActivity {
    /**
     * Whose resume is displayed. Every section compares it with ActivityMain.me's username to
     * decide whether edit and add controls appear.
     */
    private String username;
    /**
     * Set by the caller for a resume being created. fetchCV then builds the resume from the
     * signed-in user's profile instead of the server's cv object, and each resumeUpdated broadcast
     * is followed by a resumeAdded broadcast.
     */
    private boolean firstEdit;
    /**
     * Per-section expand state for the five collapsible sections. These fields outlive a single
     * initCVExtras call, so a section rebuilt after a broadcast keeps showing either all entries
     * or only the first one, as it did before.
     */
    private boolean showMoreEducations = false;
    private boolean showMoreWorks = false;
    private boolean showMoreTrainings = false;
    private boolean showMoreAchievements = false;
    private boolean showMoreExtraActivities = false;
    /**
     * Every extra entry of the shown resume (educations, work, projects, trainings and others),
     * told apart by getType(). It is static, and fetchCV replaces it with a new list on each load.
     */
    public static ArrayList<CVExtra> cvExtrasList;
    /**
     * Shared parsed resume read by every section and by the add-button logic, so fetchCV must have
     * set it before any init method runs.
     */
    public static Resume resume;
    /**
     * Skills drawn as chips; fetchCV clears and refills it, and the add-skill dialog appends to
     * it.
     */
    public static ArrayList<Skill> skillList = new ArrayList<>();
    private ProgressDialog pdLoading;
    private FloatingActionButton fabAdd;
    /**
     * Created once in onCreate and registered in onResume for both update actions.
     */
    private BroadcastReceiver broadcastReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a connection nothing can be loaded, so the screen closes at once; the return
        // keeps init and the receiver setup from running.
        if (!Tools.isOnline(this)) {
            Toast.makeText(this, "No internet connection", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // Both extras are read before init because fetchCV, started from init, depends on them;
        // firstEdit defaults to false when absent.
        username = getIntent().getStringExtra("username");
        firstEdit = getIntent().getBooleanExtra("firstEdit", false);
        init();
        initBroadcastReceiver();
    }

    /**
     * Wires the three header buttons, shows the loading dialog and starts the CV request; the
     * sections stay unfilled until the response arrives.
     */
    private void init() {
        setContentView(R.layout.activity_cv);
        fabAdd = findViewById(R.id.fabAdd);
        fabAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPopupMenu(fabAdd);
            }
        });
        findViewById(R.id.ibBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        findViewById(R.id.ibDownload).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the viewed user's downloadable resume, with the URL built from the
                // username, in whatever app handles it.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://resumehub.example/" + username + "/resume/download")));
            }
        });
        // Both callbacks of fetchCV dismiss this dialog.
        pdLoading = new ProgressDialog(this, R.style.MyAlertDialogStyle);
        pdLoading.setTitle("Loading");
        pdLoading.setMessage("Please wait...");
        pdLoading.show();
        fetchCV();
    }

    /**
     * Builds the receiver only; registration happens in onResume. For resumeUpdated the intent
     * names the section in "type". Basic Info, Contact Details and Hobbies only need a redraw from
     * the shared resume. Any other type carries a CVExtra that is merged into cvExtrasList before
     * that section is redrawn.
     */
    private void initBroadcastReceiver() {
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction() != null) {
                    if (intent.getAction().equals("resumeUpdated")) {
                        String type = intent.getStringExtra("type");
                        boolean isEditState = intent.getBooleanExtra("isEditState", false);
                        CVExtra cvExtra = (CVExtra) intent.getSerializableExtra("cvExtra");
                        if (type != null) {
                            switch (type) {
                                case "Basic Info":
                                    initBasicInfo();
                                    break;
                                case "Contact Details":
                                    initContactDetails();
                                    break;
                                case "Hobbies":
                                    initHobbies();
                                    break;
                                default:
                                    // In edit state, the entry whose id matches the received one
                                    // is replaced in place and keeps its position; the loop walks
                                    // a copy and writes to the real list by index. Otherwise the
                                    // received entry is appended, and it lands wherever
                                    // getCVExtrasList's sort puts it.
                                    if (isEditState) {
                                        ArrayList<CVExtra> list = new ArrayList<>(cvExtrasList);
                                        for (CVExtra extra : list) {
                                            if (cvExtra != null && extra.getId() == cvExtra.getId()) {
                                                cvExtrasList.set(cvExtrasList.indexOf(extra), cvExtra);
                                            }
                                        }
                                    } else cvExtrasList.add(cvExtra);

                                    initCVExtras(type);
                                    break;
                            }
                            // While the resume is being created, every saved change also announces
                            // resumeAdded.
                            if (firstEdit) {
                                LocalBroadcastManager.getInstance(ActivityCV.this).sendBroadcast(new Intent("resumeAdded"));
                            }
                        }
                        // The add button is re-evaluated after every change, because adding or
                        // hiding an entry can fill or empty a section.
                        if (username.equals(ActivityMain.me.getUsername()) && showFabAdd()) {
                            fabAdd.show();
                        } else {
                            fabAdd.hide();
                        }
                    } else if (intent.getAction().equals("cvExtrasUpdated")) {
                        String type = intent.getStringExtra("type");
                        if (type != null) {
                            switch (type) {
                                case "Basic Info":
                                    initBasicInfo();
                                    break;
                                case "Contact Details":
                                    initContactDetails();
                                    break;
                                case "Project":
                                    initProjects();
                                    break;
                                case "Skill":
                                    initSkills();
                                    break;
                                case "Hobbies":
                                    initHobbies();
                                    break;
                                default:
                                    initCVExtras(type);
                                    break;
                            }
                        }
                        if (username.equals(ActivityMain.me.getUsername()) && showFabAdd()) {
                            fabAdd.show();
                        } else {
                            fabAdd.hide();
                        }
                    }
                }
            }
        };
    }

    /**
     * Replaces cvExtrasList with an empty list before the request, so sections cannot show entries
     * from an earlier load, then fetches the user's CV through getCV. On success it fills resume,
     * cvExtrasList and skillList from the response's cv, cv_extras and skills members and calls
     * loadData. A response without a body only closes the dialog.
     */
    private void fetchCV() {
        cvExtrasList = new ArrayList<>();
        Call<JsonObject> getCVCall = Tools.getApi(this).getCV(username, 0);
        getCVCall.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(@NonNull Call<JsonObject> call, @NonNull Response<JsonObject> response) {
                JsonObject jsonResponse = response.body();
                pdLoading.dismiss();
                if (jsonResponse != null) {
                    // A resume being created ignores the server's cv object and starts from the
                    // signed-in user. Name is the first name plus the last name when one is set,
                    // email and the profile link are visible, contact is filled but hidden, the
                    // other fields are empty and hidden, and hobbies are empty. Extras and skills
                    // below are still parsed from the response.
                    if (firstEdit) {
                        String fullName = ActivityMain.me.getFirstName();
                        // For example, first name A and last name B give "A B", while an empty
                        // last name leaves "A" with no trailing space.
                        if (!ActivityMain.me.getLastName().equals("")) {
                            fullName += " " + ActivityMain.me.getLastName();
                        }
                        resume = new Resume(ActivityMain.me.getSqlId(), fullName, "~0", "~0", "~0", "~0", "!`~0", ActivityMain.me.getEmail() + "~1", ActivityMain.me.getContact() + "~0", ActivityMain.me.getUsername() + "!`~1", "!`~0", "!`~0", "");
                    } else {
                        // The stored strings already carry their own visibility suffixes. The
                        // profile is the exception: it is composed here from the username and the
                        // integer show_profile, so show_profile 1 gives username + "!`~1".
                        JsonObject cvObject = jsonResponse.get("cv").getAsJsonObject();
                        resume = new Resume();
                        resume.setName(cvObject.get("name").getAsString());
                        resume.setGender(cvObject.get("gender").getAsString());
                        resume.setDob(cvObject.get("dob").getAsString());
                        resume.setmStatus(cvObject.get("m_status").getAsString());
                        resume.setBloodGroup(cvObject.get("blood").getAsString());
                        resume.setSummary(cvObject.get("summary").getAsString());
                        resume.setEmail(cvObject.get("email").getAsString());
                        resume.setContact(cvObject.get("contact").getAsString());
                        resume.setProfile(username + "!`~" + cvObject.get("show_profile").getAsInt());
                        resume.setcAddress(cvObject.get("c_address").getAsString());
                        resume.setpAddress(cvObject.get("p_address").getAsString());
                        resume.setHobbies(cvObject.get("hobbies").getAsString());
                    }
                    // Each cv_extras element becomes a CVExtra. Its type string decides which
                    // section lists it, and a visibility of 1 makes it count as shown. Its
                    // attachments become Requirement objects, with each attachment's cve_id stored
                    // through setQuantity.
                    JsonArray cvExtrasArray = jsonResponse.get("cv_extras").getAsJsonArray();
                    for (int i = 0; i < cvExtrasArray.size(); i++) {
                        JsonObject object = cvExtrasArray.get(i).getAsJsonObject();
                        CVExtra cvExtra = new CVExtra();
                        cvExtra.setId(object.get("id").getAsInt());
                        cvExtra.setTitle(object.get("title").getAsString());
                        cvExtra.setLogo(object.get("logo").getAsString());
                        cvExtra.setInstitute(object.get("institute").getAsString());
                        cvExtra.setBoard(object.get("board").getAsString());
                        cvExtra.setFrom_time(object.get("from_time").getAsString());
                        cvExtra.setTo_time(object.get("to_time").getAsString());
                        cvExtra.setMarks(object.get("marks").getAsString());
                        cvExtra.setM_marks(object.get("m_marks").getAsString());
                        cvExtra.setDescription(object.get("description").getAsString());
                        cvExtra.setType(object.get("type").getAsString());
                        cvExtra.setVisibility(object.get("visibility").getAsInt());
                        ArrayList<Requirement> attachments = new ArrayList<>();
                        for (int j = 0; j < object.get("attachments").getAsJsonArray().size(); j++) {
                            JsonObject attObject = object.get("attachments").getAsJsonArray().get(j).getAsJsonObject();
                            Requirement requirement = new Requirement();
                            requirement.setId(attObject.get("id").getAsInt());
                            requirement.setQuantity(attObject.get("cve_id").getAsString());
                            requirement.setTitle(attObject.get("title").getAsString());
                            requirement.setLink(attObject.get("link").getAsString());
                            attachments.add(requirement);
                        }
                        cvExtra.setAttachments(attachments);
                        cvExtrasList.add(cvExtra);
                    }
                    // skillList is static, so it is cleared before refilling to drop skills from
                    // an earlier load.
                    JsonArray skillsArray = jsonResponse.get("skills").getAsJsonArray();
                    skillList.clear();
                    for (int i = 0; i < skillsArray.size(); i++) {
                        JsonObject object = skillsArray.get(i).getAsJsonObject();
                        Skill skill = new Skill(
                                object.get("sid").getAsInt(),
                                object.get("title").getAsString(),
                                0,
                                0
                        );
                        skillList.add(skill);
                    }
                    // Sections are filled only after all three collections are ready, because
                    // showFabAdd and several sections read them together.
                    loadData();
                }
            }

            @Override
            public void onFailure(@NonNull Call<JsonObject> call, @NonNull Throwable t) {
                // A failed request closes the dialog and shows a message; the sections stay
                // unfilled.
                pdLoading.dismiss();
                Toast.makeText(ActivityCV.this, "Something went wrong", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Draws every section in screen order, then shows the add button for the owner when something
     * can still be added. This call only ever shows the button; it never hides it.
     */
    private void loadData() {
        initBasicInfo();
        initContactDetails();
        initCVExtras("Educations");
        initCVExtras("Work Experience");
        initProjects();
        initSkills();
        initCVExtras("Trainings and Certificates");
        initCVExtras("Achievements");
        initCVExtras("Extracurricular Activities");
        initHobbies();
        if (username.equals(ActivityMain.me.getUsername()) && showFabAdd()) {
            fabAdd.show();
        }
    }

    /**
     * Rebuilds the name, the two-column grid of personal details and the summary. Each call
     * creates a fresh adapter over a new list, so repeated calls from the receiver do not stack
     * rows. Personal details become Workshop items holding the value and its label. They are added
     * in the order gender, marital status, DOB, blood group, and only when visible.
     */
    private void initBasicInfo() {
        findViewById(R.id.cvBasicInfo).setVisibility(View.VISIBLE);
        TextInputLayout tilName = findViewById(R.id.tilName);
        RecyclerView rvBasicInfo = findViewById(R.id.rvBasicInfo);
        TextInputLayout tilSummary = findViewById(R.id.tilSummary);
        // Viewers other than the owner lose the edit icon; the owner's icon opens the single-item
        // editor for Basic Info.
        if (!username.equals(ActivityMain.me.getUsername())) {
            findViewById(R.id.ivEditBasicInfo).setVisibility(View.GONE);
        } else {
            findViewById(R.id.ivEditBasicInfo).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(ActivityCV.this, ActivityEditCVExtra.class);
                    intent.putExtra("type", "Basic Info");
                    startActivity(intent);
                }
            });
        }
        tilName.getEditText().setText(resume.getName());
        // Dropping the EditText background makes the name read as plain text rather than as an
        // input field.
        tilName.getEditText().setBackground(null);
        ArrayList<Workshop> bList = new ArrayList<>();
        AdapterBasicInfo mBasicAdapter = new AdapterBasicInfo(this, bList);
        rvBasicInfo.setLayoutManager(new GridLayoutManager(this, 2));
        rvBasicInfo.setItemAnimator(new DefaultItemAnimator());
        rvBasicInfo.setAdapter(mBasicAdapter);
        // For example, gender "Female~0" has text but a hidden flag, so no Gender row is added.
        if (!resume.getGender().split("~")[0].equals("") && resume.getGender().split("~")[1].equals("1")) {
            bList.add(new Workshop(resume.getGender().split("~")[0], "Gender", null, null, null, null));
        }
        if (!resume.getmStatus().split("~")[0].equals("") && resume.getmStatus().split("~")[1].equals("1")) {
            bList.add(new Workshop(resume.getmStatus().split("~")[0], "Marital Status", null, null, null, null));
        }
        if (!resume.getDob().split("~")[0].equals("") && resume.getDob().split("~")[1].equals("1")) {
            bList.add(new Workshop(resume.getDob().split("~")[0], "DOB", null, null, null, null));
        }
        if (!resume.getBloodGroup().split("~")[0].equals("") && resume.getBloodGroup().split("~")[1].equals("1")) {
            bList.add(new Workshop(resume.getBloodGroup().split("~")[0], "Blood Group", null, null, null, null));
        }
        // The summary uses the "!`~" separator instead of "~". "Short bio!`~1" shows "Short bio",
        // while "!`~0" hides the field.
        if (!resume.getSummary().split("!`~")[0].equals("") && resume.getSummary().split("!`~")[1].equals("1")) {
            tilSummary.setVisibility(View.VISIBLE);
            tilSummary.getEditText().setBackground(null);
            tilSummary.getEditText().setText(resume.getSummary().split("!`~")[0]);
        } else {
            tilSummary.setVisibility(View.GONE);
        }
    }

    /**
     * The card appears when the owner has a visible email or contact, or when anyone can see the
     * profile link or a non-empty visible permanent or current address. Email and contact rows are
     * shown to the owner only, so another viewer sees the card only through the other three parts.
     * Each row is set to VISIBLE or GONE on every call, so it tracks later edits.
     */
    private void initContactDetails() {
        if ((username.equals(ActivityMain.me.getUsername())
                && (!resume.getEmail().split("~")[0].equals("") && resume.getEmail().split("~")[1].equals("1")
                || !resume.getContact().split("~")[0].equals("") && resume.getContact().split("~")[1].equals("1")))
                || (resume.getProfile().split("!`~")[1].equals("1")
                || !resume.getpAddress().split("!`~")[0].equals("") && resume.getpAddress().split("!`~")[1].equals("1")
                || !resume.getcAddress().split("!`~")[0].equals("") && resume.getcAddress().split("!`~")[1].equals("1"))) {
            findViewById(R.id.cvContactDetails).setVisibility(View.VISIBLE);
            ImageView ivEmail = findViewById(R.id.ivEmail);
            TextView tvEmail = findViewById(R.id.tvEmail);
            ImageView ivContact = findViewById(R.id.ivContact);
            TextView tvContact = findViewById(R.id.tvContact);
            ImageView ivProfile = findViewById(R.id.ivProfile);
            TextView tvProfile = findViewById(R.id.tvProfile);
            TextInputLayout tilPAddress = findViewById(R.id.tilPAddress);
            TextInputLayout tilCAddress = findViewById(R.id.tilCAddress);
            if (!username.equals(ActivityMain.me.getUsername())) {
                findViewById(R.id.ivEditContactDetails).setVisibility(View.GONE);
            } else {
                findViewById(R.id.ivEditContactDetails).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(ActivityCV.this, ActivityEditCVExtra.class);
                        intent.putExtra("type", "Contact Details");
                        startActivity(intent);
                    }
                });
            }
            // Even a visible email stays hidden from anyone but the owner; the contact row below
            // follows the same rule.
            if (!resume.getEmail().split("~")[0].equals("") && resume.getEmail().split("~")[1].equals("1") && username.equals(ActivityMain.me.getUsername())) {
                ivEmail.setVisibility(View.VISIBLE);
                tvEmail.setVisibility(View.VISIBLE);
                tvEmail.setText(resume.getEmail().split("~")[0]);
            } else {
                ivEmail.setVisibility(View.GONE);
                tvEmail.setVisibility(View.GONE);
            }
            if (!resume.getContact().split("~")[0].equals("") && resume.getContact().split("~")[1].equals("1") && username.equals(ActivityMain.me.getUsername())) {
                ivContact.setVisibility(View.VISIBLE);
                tvContact.setVisibility(View.VISIBLE);
                tvContact.setText(resume.getContact().split("~")[0]);
            } else {
                ivContact.setVisibility(View.GONE);
                tvContact.setVisibility(View.GONE);
            }
            if (!resume.getProfile().split("!`~")[0].equals("") && resume.getProfile().split("!`~")[1].equals("1")) {
                ivProfile.setVisibility(View.VISIBLE);
                tvProfile.setVisibility(View.VISIBLE);
                // The link text is the username under resumehub.example, so username abc gives
                // resumehub.example/abc.
                tvProfile.setText("resumehub.example/" + resume.getProfile().split("!`~")[0]);
            } else {
                ivProfile.setVisibility(View.GONE);
                tvProfile.setVisibility(View.GONE);
            }
            // Addresses are trimmed before the emptiness test, so an address made only of spaces
            // is hidden.
            if (!resume.getpAddress().split("!`~")[0].trim().equals("") && resume.getpAddress().split("!`~")[1].equals("1")) {
                tilPAddress.setVisibility(View.VISIBLE);
                tilPAddress.getEditText().setBackground(null);
                tilPAddress.getEditText().setText(resume.getpAddress().split("!`~")[0]);
            } else {
                tilPAddress.setVisibility(View.GONE);
            }
            if (!resume.getcAddress().split("!`~")[0].trim().equals("") && resume.getcAddress().split("!`~")[1].equals("1")) {
                tilCAddress.setVisibility(View.VISIBLE);
                tilCAddress.getEditText().setBackground(null);
                tilCAddress.getEditText().setText(resume.getcAddress().split("!`~")[0]);
            } else {
                tilCAddress.setVisibility(View.GONE);
            }
        } else {
            findViewById(R.id.cvContactDetails).setVisibility(View.GONE);
        }
    }

    @SuppressLint("SetTextI18n")
    private void initCVExtras(String type) {
        if (getSizeOfCVExtra(type) == 0) {
            switch (type) {
                case "Educations":
                    findViewById(R.id.cvEducation).setVisibility(View.GONE);
                    break;
                case "Work Experience":
                    findViewById(R.id.cvWork).setVisibility(View.GONE);
                    break;
                case "Trainings and Certificates":
                    findViewById(R.id.cvTrainings).setVisibility(View.GONE);
                    break;
                case "Achievements":
                    findViewById(R.id.cvAchievements).setVisibility(View.GONE);
                    break;
                default:
                    findViewById(R.id.cvExtraActivities).setVisibility(View.GONE);
                    break;
            }
            return;
        }
        switch (type) {
            case "Educations":
                findViewById(R.id.cvEducation).setVisibility(View.VISIBLE);
                break;
            case "Work Experience":
                findViewById(R.id.cvWork).setVisibility(View.VISIBLE);
                break;
            case "Trainings and Certificates":
                findViewById(R.id.cvTrainings).setVisibility(View.VISIBLE);
                break;
            case "Achievements":
                findViewById(R.id.cvAchievements).setVisibility(View.VISIBLE);
                break;
            default:
                findViewById(R.id.cvExtraActivities).setVisibility(View.VISIBLE);
                break;
        }
        RecyclerView rvCVExtras;
        View viewShowMore;
        RelativeLayout rlShowMore;
        TextView tvShowMore;
        // One-element arrays let the click listener, which can only capture effectively final
        // locals, read the image picked by the switch and flip the same flag.
        final ImageView[] ivDropDown = new ImageView[1];
        ImageView ivAdd;
        ImageView ivEdit;
        switch (type) {
            case "Educations":
                rvCVExtras = findViewById(R.id.rvEducation);
                viewShowMore = findViewById(R.id.viewEducation);
                rlShowMore = findViewById(R.id.rlShowMoreEducation);
                tvShowMore = findViewById(R.id.tvShowMoreEducation);
                ivDropDown[0] = findViewById(R.id.ivDropDownEducation);
                ivAdd = findViewById(R.id.ivAddEducation);
                ivEdit = findViewById(R.id.ivEditEducation);
                break;
            case "Work Experience":
                rvCVExtras = findViewById(R.id.rvWork);
                viewShowMore = findViewById(R.id.viewWork);
                rlShowMore = findViewById(R.id.rlShowMoreWork);
                tvShowMore = findViewById(R.id.tvShowMoreWork);
                ivDropDown[0] = findViewById(R.id.ivDropDownWork);
                ivAdd = findViewById(R.id.ivAddWork);
                ivEdit = findViewById(R.id.ivEditWork);
                break;
            case "Trainings and Certificates":
                rvCVExtras = findViewById(R.id.rvTrainings);
                viewShowMore = findViewById(R.id.viewTrainings);
                rlShowMore = findViewById(R.id.rlShowMoreTrainings);
                tvShowMore = findViewById(R.id.tvShowMoreTrainings);
                ivDropDown[0] = findViewById(R.id.ivDropDownTrainings);
                ivAdd = findViewById(R.id.ivAddTraining);
                ivEdit = findViewById(R.id.ivEditTraining);
                break;
            case "Achievements":
                rvCVExtras = findViewById(R.id.rvAchievements);
                viewShowMore = findViewById(R.id.viewAchievements);
                rlShowMore = findViewById(R.id.rlShowMoreAchievements);
                tvShowMore = findViewById(R.id.tvShowMoreAchievements);
                ivDropDown[0] = findViewById(R.id.ivDropDownAchievements);
                ivAdd = findViewById(R.id.ivAddAchievement);
                ivEdit = findViewById(R.id.ivEditAchievement);
                break;
            default:
                rvCVExtras = findViewById(R.id.rvExtraActivities);
                viewShowMore = findViewById(R.id.viewExtraActivities);
                rlShowMore = findViewById(R.id.rlShowMoreExtraActivities);
                tvShowMore = findViewById(R.id.tvShowMoreExtraActivities);
                ivDropDown[0] = findViewById(R.id.ivDropDownExtraActivities);
                ivAdd = findViewById(R.id.ivAddExtraActivity);
                ivEdit = findViewById(R.id.ivEditExtraActivity);
                break;
        }
        // Non-owners see neither icon. For the owner, add opens the single-item editor in add
        // state and edit opens the list editor; a type of "Education" is sent as "Educations".
        if (!username.equals(ActivityMain.me.getUsername())) {
            ivAdd.setVisibility(View.GONE);
            ivEdit.setVisibility(View.GONE);
        } else {
            ivAdd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(ActivityCV.this, ActivityEditCVExtra.class);
                    intent.putExtra("type", type.equals("Education") ? "Educations" : type);
                    intent.putExtra("isEditState", false);
                    startActivity(intent);
                }
            });
            ivEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(ActivityCV.this, ActivityEditCVExtras.class);
                    intent.putExtra("type", type.equals("Education") ? "Educations" : type);
                    startActivity(intent);
                }
            });
        }
        ArrayList<CVExtra> list = new ArrayList<>();
        AdapterCvExtra mCVExtraAdapter = new AdapterCvExtra(this, list);
        rvCVExtras.setLayoutManager(new LinearLayoutManager(this));
        rvCVExtras.setItemAnimator(new DefaultItemAnimator());
        rvCVExtras.setAdapter(mCVExtraAdapter);
        // Starts from the section's stored expand flag: false lists only the first entry in sorted
        // order, true lists every visible entry.
        final boolean[] show = new boolean[1];
        switch (type) {
            case "Educations":
                show[0] = showMoreEducations;
                break;
            case "Work Experience":
                show[0] = showMoreWorks;
                break;
            case "Trainings and Certificates":
                show[0] = showMoreTrainings;
                break;
            case "Achievements":
                show[0] = showMoreAchievements;
                break;
            default:
                show[0] = showMoreExtraActivities;
                break;
        }
        list.addAll(getCVExtrasList(type, show[0]));
        mCVExtraAdapter.notifyDataSetChanged();
        // The toggle row appears only when there is something to collapse, meaning two or more
        // visible entries; with one entry, the collapsed and expanded lists are the same.
        if (getSizeOfCVExtra(type) > 1) {
            viewShowMore.setVisibility(View.VISIBLE);
            rlShowMore.setVisibility(View.VISIBLE);
        } else {
            viewShowMore.setVisibility(View.GONE);
            rlShowMore.setVisibility(View.GONE);
        }
        // Each click flips both this section's field and the captured copy, then updates the label
        // and the arrow (0 degrees collapsed, 180 expanded) and rebuilds the list. With three
        // visible educations, one click shows all three and a second click returns to the one with
        // the latest end time.
        rlShowMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (show[0]) {
                    switch (type) {
                        case "Educations":
                            showMoreEducations = false;
                            break;
                        case "Work Experience":
                            showMoreWorks = false;
                            break;
                        case "Trainings and Certificates":
                            showMoreTrainings = false;
                            break;
                        case "Achievements":
                            showMoreAchievements = false;
                            break;
                        default:
                            showMoreExtraActivities = false;
                            break;
                    }
                    show[0] = false;
                    tvShowMore.setText("Show More");
                    ivDropDown[0].setRotation(0);
                } else {
                    switch (type) {
                        case "Educations":
                            showMoreEducations = true;
                            break;
                        case "Work Experience":
                            showMoreWorks = true;
                            break;
                        case "Trainings and Certificates":
                            showMoreTrainings = true;
                            break;
                        case "Achievements":
                            showMoreAchievements = true;
                            break;
                        default:
                            showMoreExtraActivities = true;
                            break;
                    }
                    show[0] = true;
                    tvShowMore.setText("Show Less");
                    ivDropDown[0].setRotation(180);
                }
                // The list is emptied and announced before refilling, so the adapter sees the
                // removal and then the new contents.
                list.clear();
                mCVExtraAdapter.notifyDataSetChanged();
                list.addAll(getCVExtrasList(type, show[0]));
                mCVExtraAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Projects have no show-more toggle: every visible project is listed, in getCVExtrasList's
     * descending-id order. The card hides when no project is visible, even if hidden projects
     * exist.
     */
    private void initProjects() {
        if (getSizeOfCVExtra("Project") == 0) {
            findViewById(R.id.cvProjects).setVisibility(View.GONE);
        } else {
            findViewById(R.id.cvProjects).setVisibility(View.VISIBLE);
            RecyclerView rvProjects = findViewById(R.id.rvProjects);
            ImageView ivEditProjects = findViewById(R.id.ivEditProjects);
            if (!username.equals(ActivityMain.me.getUsername())) {
                ivEditProjects.setVisibility(View.GONE);
            } else {
                ivEditProjects.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(ActivityCV.this, ActivityEditCVExtras.class);
                        intent.putExtra("type", "Project");
                        startActivity(intent);
                    }
                });
            }
            ArrayList<CVExtra> list = new ArrayList<>(getCVExtrasList("Project", true));
            AdapterCvExtra mCVExtraAdapter = new AdapterCvExtra(this, list);
            rvProjects.setLayoutManager(new LinearLayoutManager(this));
            rvProjects.setItemAnimator(new DefaultItemAnimator());
            rvProjects.setAdapter(mCVExtraAdapter);
        }
    }

    /**
     * Skills come from skillList rather than cvExtrasList. The owner gets an add icon that opens
     * the quick-add dialog and an edit icon that opens the full list editor.
     */
    private void initSkills() {
        if (skillList.isEmpty()) {
            findViewById(R.id.cvSkills).setVisibility(View.GONE);
        } else {
            findViewById(R.id.cvSkills).setVisibility(View.VISIBLE);
            FlowLayout flowLayout = findViewById(R.id.flowLayout);
            ImageView ivAddSkill = findViewById(R.id.ivAddSkill);
            ImageView ivEditSkills = findViewById(R.id.ivEditSkills);
            if (!username.equals(ActivityMain.me.getUsername())) {
                ivAddSkill.setVisibility(View.GONE);
                ivEditSkills.setVisibility(View.GONE);
            } else {
                ivAddSkill.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showSkillDialog();
                    }
                });
                ivEditSkills.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(ActivityCV.this, ActivityEditCVExtras.class);
                        intent.putExtra("type", "Skill");
                        startActivity(intent);
                    }
                });
            }
            // Clearing first keeps repeated calls from duplicating chips; each skill then gets one
            // inflated chip, in list order.
            flowLayout.removeAllViews();
            for (Skill skill : skillList) {
                View layout = getLayoutInflater().inflate(R.layout.item_cv_skill, null);
                TextView tvSkill = layout.findViewById(R.id.textView);
                tvSkill.setText(skill.getTitle());
                flowLayout.addView(layout);
            }
        }
    }

    /**
     * Hobbies have no visibility suffix: the text is shown as it is, and an empty string hides the
     * card.
     */
    private void initHobbies() {
        if (resume.getHobbies().equals("")) {
            findViewById(R.id.cvHobbies).setVisibility(View.GONE);
        } else {
            findViewById(R.id.cvHobbies).setVisibility(View.VISIBLE);
            TextView tvHobbies = findViewById(R.id.tvHobbies);
            tvHobbies.setText(resume.getHobbies());
            if (!username.equals(ActivityMain.me.getUsername())) {
                findViewById(R.id.ivEditHobbies).setVisibility(View.GONE);
            } else {
                findViewById(R.id.ivEditHobbies).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(ActivityCV.this, ActivityEditCVExtra.class);
                        intent.putExtra("type", "Hobbies");
                        startActivity(intent);
                    }
                });
            }
        }
    }

    /**
     * Counts only entries of the type whose visibility is 1; sections, the add button and the add
     * menu treat a count of zero as an empty section.
     */
    private int getSizeOfCVExtra(String type) {
        int size = 0;
        for (CVExtra item : cvExtrasList) {
            if (item.getType().equals(type) && item.getVisibility() == 1)
                size++;
        }
        return size;
    }

    /**
     * Counts entries of the type whatever their visibility. The menu uses this count to open the
     * list editor when some entries exist, or the add editor when none do yet.
     */
    private int getTotalSizeOfCVExtra(String type) {
        int size = 0;
        for (CVExtra item : cvExtrasList) {
            if (item.getType().equals(type))
                size++;
        }
        return size;
    }

    /**
     * Returns the visible entries of a type, sorted by a rule chosen per type, then either all of
     * them or only the first. A caller asking for one entry must first make sure the type has a
     * visible entry, since list.get(0) throws on an empty list.
     */
    private ArrayList<CVExtra> getCVExtrasList(String type, boolean isAll) {
        ArrayList<CVExtra> list = new ArrayList<>();
        for (CVExtra item : cvExtrasList) {
            if (item.getType().equals(type) && item.getVisibility() == 1)
                list.add(item);
        }
        // Reversing the to_time-then-from_time comparison puts the latest end time first. The
        // strings compare character by character, so "2021" sorts ahead of "2019".
        if (type.equals("Educations")) {
            Collections.sort(list, Collections.reverseOrder(new Comparator<CVExtra>() {
                @Override
                public int compare(CVExtra a1, CVExtra a2) {
                    int retVal = a1.getTo_time().compareTo(a2.getTo_time());
                    if (retVal != 0) {
                        return retVal;
                    } else {
                        return a1.getFrom_time().compareTo(a2.getFrom_time());
                    }
                }
            }));
        } else if (type.equals("Skill")) {
            Collections.sort(list, Collections.reverseOrder(new Comparator<CVExtra>() {
                @Override
                public int compare(CVExtra a1, CVExtra a2) {
                    return a2.getId() - a1.getId();
                }
            }));
        } else if (!type.equals("Work Experience")) {
            Collections.sort(list, Collections.reverseOrder(new Comparator<CVExtra>() {
                @Override
                public int compare(CVExtra a1, CVExtra a2) {
                    return a1.getId() - a2.getId();
                }
            }));
        }
        if (isAll)
            return list;
        else {
            ArrayList<CVExtra> newList = new ArrayList<>();
            newList.add(list.get(0));
            return newList;
        }
    }

    // True while at least one section can still be added
    private boolean showFabAdd() {
        // Counts the sections the owner could still add, matching the items that showPopupMenu
        // leaves visible. Those are contact details when none of its five parts is visible, each
        // list section with no visible entry, skills when skillList is empty, hobbies when empty,
        // and projects as described below.
        int emptySections = 0;
        if ((resume.getEmail().split("~")[0].equals("") || !resume.getEmail().split("~")[1].equals("1"))
                && (resume.getContact().split("~")[0].equals("") || !resume.getContact().split("~")[1].equals("1"))
                && !resume.getProfile().split("!`~")[1].equals("1")
                && (resume.getpAddress().split("!`~")[0].equals("") || !resume.getpAddress().split("!`~")[1].equals("1"))
                && (resume.getcAddress().split("!`~")[0].equals("") || !resume.getcAddress().split("!`~")[1].equals("1"))) {
            emptySections++;
        }
        if (getSizeOfCVExtra("Educations") == 0)
            emptySections++;
        if (getSizeOfCVExtra("Work Experience") == 0)
            emptySections++;
        if (skillList.isEmpty())
            emptySections++;
        if (getSizeOfCVExtra("Trainings and Certificates") == 0)
            emptySections++;
        if (getSizeOfCVExtra("Achievements") == 0)
            emptySections++;
        if (getSizeOfCVExtra("Extracurricular Activities") == 0)
            emptySections++;
        if (resume.getHobbies().equals("")) {
            emptySections++;
        }
        // Projects count only when some exist but none is visible: two hidden projects add one
        // empty section, while zero projects add none.
        int totalProjects = 0;
        for (CVExtra item : cvExtrasList) {
            if (item.getType().equals("Project"))
                totalProjects++;
        }
        if (getSizeOfCVExtra("Project") == 0 && totalProjects > 0)
            emptySections++;

        return emptySections > 0;
    }

    /**
     * Builds the add menu from R.menu.resume and hides each item whose section already has
     * content. The code treats items 0 to 8 as contact details, education, work, projects, skills,
     * trainings, achievements, extracurricular activities and hobbies, in that order.
     */
    private void showPopupMenu(View view) {
        PopupMenu popupMenu = new PopupMenu(this, view);
        MenuInflater menuInflater = popupMenu.getMenuInflater();
        menuInflater.inflate(R.menu.resume, popupMenu.getMenu());
        if (!resume.getEmail().split("~")[0].equals("") && resume.getEmail().split("~")[1].equals("1")
                || !resume.getContact().split("~")[0].equals("") && resume.getContact().split("~")[1].equals("1")
                || resume.getProfile().split("!`~")[1].equals("1")
                || !resume.getpAddress().split("!`~")[0].equals("") && resume.getpAddress().split("!`~")[1].equals("1")
                || !resume.getcAddress().split("!`~")[0].equals("") && resume.getcAddress().split("!`~")[1].equals("1")) {
            // Any visible contact part counts as the section being present, so its item is hidden.
            popupMenu.getMenu().getItem(0).setVisible(false);
        }
        if (getSizeOfCVExtra("Educations") > 0)
            popupMenu.getMenu().getItem(1).setVisible(false);
        if (getSizeOfCVExtra("Work Experience") > 0)
            popupMenu.getMenu().getItem(2).setVisible(false);
        int totalProjects = 0;
        for (CVExtra item : cvExtrasList) {
            if (item.getType().equals("Project"))
                totalProjects++;
        }
        // The Projects item stays only when projects exist but none is visible, the same rule
        // showFabAdd applies.
        if (getSizeOfCVExtra("Project") > 0 || totalProjects == 0)
            popupMenu.getMenu().getItem(3).setVisible(false);
        if (!skillList.isEmpty())
            popupMenu.getMenu().getItem(4).setVisible(false);
        if (getSizeOfCVExtra("Trainings and Certificates") > 0)
            popupMenu.getMenu().getItem(5).setVisible(false);
        if (getSizeOfCVExtra("Achievements") > 0)
            popupMenu.getMenu().getItem(6).setVisible(false);
        if (getSizeOfCVExtra("Extracurricular Activities") > 0)
            popupMenu.getMenu().getItem(7).setVisible(false);
        if (!resume.getHobbies().equals(""))
            popupMenu.getMenu().getItem(8).setVisible(false);
        // Items are routed by title. Skills opens the list editor when cvExtrasList has any
        // Skill-type entry, and the quick dialog otherwise. Projects always opens the list editor.
        // Any other title is used as the entry type: it opens the list editor when entries of that
        // type exist, even hidden ones, and the add editor otherwise.
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getTitle().toString().equals("Skills")) {
                    if (getTotalSizeOfCVExtra("Skill") > 0) {
                        Intent intent = new Intent(ActivityCV.this, ActivityEditCVExtras.class);
                        intent.putExtra("type", "Skill");
                        startActivity(intent);
                    } else {
                        showSkillDialog();
                    }
                } else if (item.getTitle().toString().equals("Projects")) {
                    Intent intent = new Intent(ActivityCV.this, ActivityEditCVExtras.class);
                    intent.putExtra("type", "Project");
                    startActivity(intent);
                } else {
                    if (getTotalSizeOfCVExtra(item.getTitle().toString()) > 0) {
                        Intent intent = new Intent(ActivityCV.this, ActivityEditCVExtras.class);
                        // The title "Education" becomes the "Educations" type used by the lists;
                        // other titles pass unchanged.
                        intent.putExtra("type", item.getTitle().toString().equals("Education") ? "Educations" : item.getTitle().toString());
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(ActivityCV.this, ActivityEditCVExtra.class);
                        intent.putExtra("type", item.getTitle().toString().equals("Education") ? "Educations" : item.getTitle().toString());
                        intent.putExtra("isEditState", false);
                        startActivity(intent);
                    }
                }
                return true;
            }
        });
        popupMenu.show();
    }

    /**
     * Shows a dialog for typing one new skill, with suggestions taken from the skills stored in
     * SharedPreference and split on "~". Blank input only shows a message and keeps the dialog
     * open. Either a duplicate or a valid skill closes the dialog.
     */
    private void showSkillDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_add_keyword);
        TextView tvTitle = dialog.findViewById(R.id.tvTitle);
        final AutoCompleteTextView acTvKeyword = dialog.findViewById(R.id.acTvKeyword);
        TextView btnAdd = dialog.findViewById(R.id.btnAdd);
        tvTitle.setText("Add Skill");
        acTvKeyword.setHint("Skill");
        String skills = new SharedPreference(this).getSkills();
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, skills.split("~"));
        // Suggestions appear after the first typed character.
        acTvKeyword.setThreshold(1);
        acTvKeyword.setAdapter(arrayAdapter);
        btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (acTvKeyword.getText().toString().trim().length() == 0) {
                    Toast.makeText(ActivityCV.this, "Add a skill", Toast.LENGTH_SHORT).show();
                } else {
                    // The match is case-insensitive on trimmed text, so "Java " matches an
                    // existing "java" and nothing is sent.
                    boolean isValid = true;
                    for (Skill item : skillList) {
                        if (item.getTitle().toLowerCase().equals(acTvKeyword.getText().toString().trim().toLowerCase())) {
                            isValid = false;
                        }
                    }
                    if (isValid) {
                        final ProgressDialog progressDialog = new ProgressDialog(ActivityCV.this, R.style.MyAlertDialogStyle);
                        progressDialog.setMessage("Please wait...");
                        progressDialog.setCancelable(false);
                        progressDialog.show();
                        // Sends the trimmed skill with the current skill count as a string; the
                        // other arguments are passed as they stand.
                        final Call<ResponseBody> skillInsertCall = Tools.getApi(ActivityCV.this).updateBasicInfo(acTvKeyword.getText().toString().trim(), null, null, null, null, "" + skillList.size(), null, 6);
                        skillInsertCall.enqueue(new Callback<ResponseBody>() {
                            @Override
                            public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                                if (progressDialog.isShowing())
                                    progressDialog.dismiss();
                                // The body holds the new skill's id, which is parsed and used to
                                // append the skill before only the skills section is redrawn. A
                                // response without a body adds nothing. The text is read again
                                // here; the dialog is already dismissed by then, but its view
                                // still holds the input.
                                if (response.body() != null) {
                                    try {
                                        String id = response.body().string();
                                        skillList.add(new Skill(Integer.parseInt(id), acTvKeyword.getText().toString().trim(), 0, 0));
                                        initSkills();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }

                            @Override
                            public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                                if (progressDialog.isShowing())
                                    progressDialog.dismiss();
                                Toast.makeText(ActivityCV.this, "Something went wrong", Toast.LENGTH_SHORT).show();
                            }
                        });
                    } else {
                        Toast.makeText(ActivityCV.this, "Already added", Toast.LENGTH_SHORT).show();
                    }
                    // The dialog closes as soon as the request is queued, before any response
                    // arrives.
                    dialog.dismiss();
                }
            }
        });
        // Widens the dialog to nine tenths of the screen, dividing first: 1080 pixels give 108 * 9
        // = 972. The attributes are applied after show, and nothing is shown when the dialog has
        // no window.
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        if (dialog.getWindow() != null) {
            layoutParams.copyFrom(dialog.getWindow().getAttributes());
            layoutParams.width = (getResources().getDisplayMetrics().widthPixels / 10) * 9;
            dialog.show();
            dialog.getWindow().setAttributes(layoutParams);
        }
    }

    /**
     * Unregistering before registering keeps repeated resumes from adding the receiver twice. The
     * receiver is released only in onDestroy, so broadcasts also reach this screen while an editor
     * covers it, and the screen is already redrawn when the user returns.
     */
    @Override
    public void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, new IntentFilter("resumeUpdated"));
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, new IntentFilter("cvExtrasUpdated"));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
    }
}
