/*
 * Runs a five-tab form for adding or editing a project and sends it to the server through the
 * Retrofit API that Tools returns. The tab fragments and this activity share the form's values
 * through static fields. Publish and back both check the form. A new project goes through
 * continuePosting, which creates the project and then posts every credit, requirement and
 * attachment, counting the replies in postCount. An existing project goes through updateProject.
 * Picked or captured files come back in onActivityResult and are either handed to the attachments
 * tab or sent by UploadFile, and the names of replaced or uploaded files are tracked so
 * unlinkFiles can ask the server to remove them.
 */
package com.ralnerio.hub;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.ralnerio.hub.adapters.AdapterViewPager;
import com.ralnerio.hub.data.DatabaseHelper;
import com.ralnerio.hub.fragments.FragmentAddAttachments;
import com.ralnerio.hub.fragments.FragmentAddCredits;
import com.ralnerio.hub.fragments.FragmentAddDescription;
import com.ralnerio.hub.fragments.FragmentAddOverview;
import com.ralnerio.hub.fragments.FragmentAddRequirements;
import com.ralnerio.hub.models.Change;
import com.ralnerio.hub.models.Credits;
import com.ralnerio.hub.models.Project;
import com.ralnerio.hub.models.Requirement;
import com.ralnerio.hub.utils.FileUtils;
import com.ralnerio.hub.utils.Tools;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Expects the intent extras Edit, Pid, Owner and Status; init calls status.equals, so Status must
 * be present.
 */
public class ActivityAddProject extends AppCompatActivity {
    /**
     * These flags are static so the tab fragments can read them. Statics outlive an activity
     * instance, so onCreate resets every one of them on each launch.
     */
    public static boolean isEditActivity, successLoad = true, loadFromDevice = false;
    /**
     * Serialized to JSON and sent with every updateProject call, then cleared once the server
     * accepts it.
     */
    public static ArrayList<Change> changeList;
    /**
     * An empty string means the field is unset. The form checks compare against "" and do not test
     * for null.
     */
    public static String pid, owner, status, category = "", subCategory = "", projectStage = "", coverLink = "";
    /**
     * Holds the description as HTML. The form checks strip a fixed set of tags from it before
     * counting words.
     */
    public static String htmlData = "";
    /**
     * Sent as one string with the tags joined by "~".
     */
    public static ArrayList<String> tagList = new ArrayList<>();
    /**
     * checkRequirements treats a list with exactly one credit as part of an untouched form, so one
     * entry is what an empty draft holds.
     */
    public static ArrayList<Credits> creditList = new ArrayList<>();
    /**
     * dismissLoadingDialog closes the loading dialog only once this count is below 1.
     */
    public static int loadCount = 0;
    /**
     * unlinkFileList collects server file names that the project no longer uses and that should be
     * removed on save. uploadedFileList collects files uploaded in this session and is removed on
     * Discard.
     */
    public static ArrayList<String> unlinkFileList, uploadedFileList;
    /**
     * type is the picker purpose stored by requestPermissions ("CI", "Attachment" and so on).
     * error holds the message of the last form check, or null when the form is complete. filename
     * is the upload name built from the current time.
     */
    private String type, error, filename, mySqlId;
    /**
     * Status at launch. It never changes, so updateProject can tell when an edit moves a project
     * from "U" to "P".
     */
    private String originalStatus;
    /**
     * Set by cameraIntent before the camera starts, or from the picker result, and read later by
     * UploadFile or the attachments tab.
     */
    private Uri uri;
    private FragmentAddDescription fragmentAddDescription;
    private FragmentAddOverview fragmentAddOverview;
    private FragmentAddAttachments fragmentAddAttachments;
    /**
     * pdPublishing covers one save or publish request and its child posts. pdLoading covers the
     * initial load in edit mode.
     */
    private ProgressDialog pdPublishing, pdLoading;
    private DatabaseHelper db;
    /**
     * Number of credit, requirement and attachment posts still waiting for a reply after a project
     * is created.
     */
    private int postCount = 0;
    private FragmentAddRequirements fragmentAddRequirements;

    public ActivityAddProject() {
    }

    /**
     * Resets all shared statics before anything reads them. In edit mode the layout is built first
     * and, if the device is online, a loading dialog opens for dismissLoadingDialog to close. In
     * add mode a Pid of "New" marks a draft already on the device. Any other Pid inserts a blank
     * local project row before the layout is built.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isEditActivity = getIntent().getBooleanExtra("Edit", false);
        pid = getIntent().getStringExtra("Pid");
        owner = getIntent().getStringExtra("Owner");
        // Both fields start from the same extra, but status is rewritten while saving and
        // originalStatus is not.
        originalStatus = status = getIntent().getStringExtra("Status");
        unlinkFileList = new ArrayList<>();
        uploadedFileList = new ArrayList<>();
        changeList = new ArrayList<>();
        category = "";
        subCategory = "";
        projectStage = "";
        coverLink = "";
        htmlData = "";
        tagList = new ArrayList<>();
        creditList = new ArrayList<>();
        loadCount = 0;
        successLoad = true;
        loadFromDevice = false;
        db = new DatabaseHelper(ActivityAddProject.this);
        // Used as the owner argument when a new project is created in continuePosting.
        mySqlId = db.getProfile().getSqlId();
        if (isEditActivity) {
            init();
            // When offline, the form opens without the loading dialog and shows only a toast.
            if (!Tools.isOnline(ActivityAddProject.this)) {
                Toast.makeText(ActivityAddProject.this, "No internet connection", Toast.LENGTH_SHORT).show();
            } else {
                successLoad = true;
                // The count that dismissLoadingDialog waits to fall below 1.
                loadCount = 4;
                pdLoading = getProgressDialog();
                pdLoading.setTitle("Loading");
                pdLoading.show();
            }
        } else {
            // Marks that the local draft should be loaded instead of inserting another local row.
            if (pid != null && pid.equals("New")) {
                loadFromDevice = true;
            } else {
                // Creates the local row keyed "New". continuePosting and checkRequirements delete
                // it by that key once the project reaches the server or is abandoned empty.
                Project project = new Project();
                project.setPid("New");
                db.insertProject(project);
            }
            init();
        }
    }

    /**
     * Inflates the pager layout, sets the header title and button label, builds the tabs and wires
     * publish, back and tab-change listeners.
     */
    private void init() {
        setContentView(R.layout.activity_view_pager);
        String screenTitle = "Add Project";
        if (isEditActivity) {
            screenTitle = "Edit Project";
        }
        ((TextView) findViewById(R.id.tvNTitle)).setText(screenTitle);
        // A published project is saved in place, so the button reads "Save Changes" instead of
        // "Publish".
        if (status.equals("P")) {
            ((TextView) findViewById(R.id.tvPublish)).setText("Save Changes");
        } else {
            ((TextView) findViewById(R.id.tvPublish)).setText("Publish");
        }
        ConstraintLayout constraintLayout = findViewById(R.id.bottomSheet);
        ViewPager viewPager = findViewById(R.id.viewpager);
        setupViewPager(viewPager);
        TabLayout tabLayout = findViewById(R.id.tabLayout);
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setLayoutParams(new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.WRAP_CONTENT));
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        // Copies the current constraints, anchors the tab strip below the title with a 20 dp gap
        // and at the parent's start, and applies them back.
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(constraintLayout);
        constraintSet.connect(R.id.tabLayout, ConstraintSet.TOP, R.id.tvNTitle, ConstraintSet.BOTTOM, getResources().getDimensionPixelOffset(R.dimen.padding_20_dp));
        constraintSet.connect(R.id.tabLayout, ConstraintSet.START, 0, ConstraintSet.START, 0);
        constraintSet.applyTo(constraintLayout);
        findViewById(R.id.tvPublish).setVisibility(View.VISIBLE);
        findViewById(R.id.tvPublish).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                publishProject();
            }
        });
        findViewById(R.id.ibNBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // In add mode, every tab switch asks the overview tab to save its fields. The draft
        // therefore keeps the overview data before the user moves on.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                if (!isEditActivity)
                    fragmentAddOverview.saveProjectOverview();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    /**
     * The order of addFragment calls sets the tab order.
     */
    private void setupViewPager(ViewPager viewPager) {
        fragmentAddOverview = new FragmentAddOverview();
        FragmentAddCredits fragmentAddCredits = new FragmentAddCredits();
        fragmentAddRequirements = new FragmentAddRequirements();
        fragmentAddDescription = new FragmentAddDescription();
        fragmentAddAttachments = new FragmentAddAttachments();
        AdapterViewPager adapter = new AdapterViewPager(getSupportFragmentManager());
        adapter.addFragment(fragmentAddOverview, "Overview");
        adapter.addFragment(fragmentAddCredits, "Credits");
        adapter.addFragment(fragmentAddRequirements, "Requirements");
        adapter.addFragment(fragmentAddDescription, "Description");
        adapter.addFragment(fragmentAddAttachments, "Attachments");
        viewPager.setAdapter(adapter);
        // With five pages, a limit of 5 keeps every fragment alive, so publishProject can read
        // fields from any tab without it being on screen.
        viewPager.setOffscreenPageLimit(5);
    }

    /**
     * Checks the form, then picks a save path by mode and status. The checks run from lowest to
     * highest priority and each overwrites error, so the last failing check wins. For example,
     * with an empty title and no cover image, error ends as the title message.
     */
    private void publishProject() {
        ArrayList<String> editTextFields = fragmentAddOverview.getEditTextValues();
        String title = editTextFields.get(0), summary = editTextFields.get(1);
        error = null;
        // Strip formatting tags so only the words of the description are counted
        String plainText = htmlData;
        plainText = plainText.replace("&nbsp;", "");
        plainText = plainText.replace("<br>", "");
        plainText = plainText.replace("<h3>", "");
        plainText = plainText.replace("</h3>", "");
        plainText = plainText.replace("<b>", "");
        plainText = plainText.replace("</b>", "");
        plainText = plainText.replace("<i>", "");
        plainText = plainText.replace("</i>", "");
        plainText = plainText.replace("<u>", "");
        plainText = plainText.replace("</u>", "");
        plainText = plainText.replace("<sub>", "");
        plainText = plainText.replace("</sub>", "");
        plainText = plainText.replace("<sup>", "");
        plainText = plainText.replace("</sup>", "");
        plainText = plainText.replace("<strike>", "");
        plainText = plainText.replace("</strike>", "");
        plainText = plainText.replace("<b>", "");
        plainText = plainText.replace("</b>", "");
        // The description tab counts the words in the stripped text. Below 150 words the form is
        // incomplete.
        int wordCount = fragmentAddDescription.getWordCount(plainText);
        if (wordCount < 150)
            error = "Please provide a description of at least 150 words";
        // The copies keep the posting loops fixed even if the fragments change their own lists
        // while requests are pending.
        ArrayList<Requirement> attachmentList = new ArrayList<>(fragmentAddAttachments.getAttachmentList());
        ArrayList<Requirement> requirementList = new ArrayList<>(fragmentAddRequirements.getRequirementList());
        if (coverLink.equals(""))
            error = "Please include the cover image";
        if (requirementList.size() < 1)
            error = "Please add at least one requirement";
        if (projectStage.equals(""))
            error = "Please select project stage";
        if (subCategory.equals(""))
            error = "Please mention the subcategory";
        if (category.equals(""))
            error = "Please mention the category";
        if (title.equals("")) {
            error = "Please give title to your project";
        }
        // The title shows whether the form is complete and will be published, or incomplete and
        // only saved.
        pdPublishing = getProgressDialog();
        if (error == null)
            pdPublishing.setTitle("Publishing Project");
        else
            pdPublishing.setTitle("Saving Project");
        pdPublishing.show();
        // A new project always goes to the server. continuePosting decides "P" or "U" from error.
        if (!isEditActivity) {
            checkSubscription(title, summary, htmlData, requirementList, attachmentList, 0);
        } else {
            if (error == null) {
                // A complete draft ("U") is promoted through case 1. A project that is already
                // published is updated with status "P".
                if (originalStatus.equals("U")) {
                    checkSubscription(title, summary, htmlData, requirementList, attachmentList, 1);
                } else {
                    status = "P";
                    updateProject(title, summary, htmlData, false);
                }
            } else {
                // A published project is not saved with missing fields: the message is shown and
                // the dialog closed. An unpublished one is saved as it is.
                if (status.equals("P")) {
                    Toast.makeText(ActivityAddProject.this, error, Toast.LENGTH_SHORT).show();
                    if (pdPublishing != null && pdPublishing.isShowing())
                        pdPublishing.dismiss();
                } else {
                    if (originalStatus.equals("U")) {
                        checkSubscription(title, summary, htmlData, requirementList, attachmentList, 2);
                    } else {
                        updateProject(title, summary, htmlData, false);
                    }
                }
            }
        }
    }

    /**
     * Routes by caseNo. 0 creates the project. 1 sets status to "P" and updates. 2 updates and
     * keeps the current status. Any other value sends nothing.
     */
    public void checkSubscription(String title, String summary, String description, ArrayList<Requirement> requirementList, ArrayList<Requirement> attachmentList, int caseNo) {
        if (caseNo == 0) {
            continuePosting(title, summary, description, requirementList, attachmentList, false);
        } else if (caseNo == 1) {
            status = "P";
            updateProject(title, summary, htmlData, false);
        } else if (caseNo == 2) {
            updateProject(title, summary, htmlData, false);
        }
    }

    /**
     * Creates the project on the server, then fans out one request per credit, requirement and
     * attachment under the new pid. The last reply closes the dialog in the post methods.
     */
    private void continuePosting(String title, String summary, String description, ArrayList<Requirement> requirementList, ArrayList<Requirement> attachmentList, boolean backPressed) {
        // Joins tags with "~": ["a","b","c"] gives "a~b~c", one tag gives just that tag, and no
        // tags give "".
        StringBuilder projectTags = new StringBuilder();
        if (tagList.size() > 0) {
            projectTags.append(tagList.get(0));
            if (tagList.size() > 1) {
                for (int i = 1; i < tagList.size(); i++) {
                    projectTags.append("~").append(tagList.get(i));
                }
            }
        }
        // A complete form sent from Publish becomes "P". Anything incomplete, or sent from the
        // back button, is stored as draft "U".
        if (error == null && !backPressed)
            status = "P";
        else
            status = "U";
        // The first argument is the signed-in profile's id and the change list is null, since a
        // new project has no edits to record.
        Call<ResponseBody> call = Tools.getApi(ActivityAddProject.this).postProject(mySqlId, title, summary, coverLink, category, subCategory, projectStage, projectTags.toString(), description, status, null, 8);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.body() != null) {
                    try {
                        // The reply body is the new project's pid, or "Exists" when the server
                        // refuses to create it.
                        String pid = response.body().string();
                        if (pid.equals("Exists")) {
                            if (pdPublishing != null && pdPublishing.isShowing())
                                pdPublishing.dismiss();
                            Toast.makeText(ActivityAddProject.this, "Something went wrong", Toast.LENGTH_SHORT).show();
                        } else {
                            // The full total is added before any child request is sent, so a fast
                            // reply cannot bring the count below 1 early. With 1 credit, 2
                            // requirements and 1 attachment the count is 4, and the fourth reply
                            // closes the dialog.
                            postCount += creditList.size();
                            postCount += requirementList.size();
                            postCount += attachmentList.size();
                            for (Credits credits : creditList) {
                                postCredits(credits.getUid(), credits.getName(), pid, credits.getContribution(), credits.getPermission(), backPressed);
                            }
                            for (Requirement requirement : requirementList) {
                                postRequirements(requirement.getTitle(), requirement.getDescription(), requirement.getType(), requirement.getQuantity(), pid, backPressed);
                            }
                            for (Requirement attachment : attachmentList) {
                                postAttachments(attachment.getTitle(), attachment.getDescription(), attachment.getType(), attachment.getQuantity(), attachment.getLink(), pid, backPressed);
                            }
                            // Only a published project calls decrementProjectsLeft; drafts do not.
                            if (status.equals("P")) {
                                decrementProjectsLeft();
                            }
                            // Replaced files are removed now that the stored project points at
                            // their successors.
                            unlinkFiles(unlinkFileList);
                            // The project now lives on the server, so the local draft row is
                            // dropped.
                            db.deleteProject("New");
                            // After a publish, later saves in this instance take the update path
                            // under the server's pid.
                            if (!backPressed) {
                                isEditActivity = true;
                                ActivityAddProject.pid = pid;
                            }
                            // unlinkFiles builds its JSON before returning, so clearing the list
                            // here does not change what was sent.
                            unlinkFileList.clear();
                            uploadedFileList.clear();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        if (pdPublishing != null && pdPublishing.isShowing())
                            pdPublishing.dismiss();
                        Toast.makeText(ActivityAddProject.this, "Something went wrong", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    if (pdPublishing != null && pdPublishing.isShowing())
                        pdPublishing.dismiss();
                    Toast.makeText(ActivityAddProject.this, "Something went wrong", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                if (pdPublishing != null && pdPublishing.isShowing())
                    pdPublishing.dismiss();
                Toast.makeText(ActivityAddProject.this, "Something went wrong", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Shows a payment prompt sized to nine tenths of the screen width and opens ActivitySubscribe
     * with the amount, credits and type.
     */
    private void showDialogPackDetails(final String type, final int credits) {
        final Dialog dialog = new Dialog(ActivityAddProject.this);
        dialog.setContentView(R.layout.dialog_payment_done);
        TextView tvDetails = dialog.findViewById(R.id.tvDetails), tvFinish = dialog.findViewById(R.id.tvContinue);
        int amount;
        // "Yearly" sets an amount of 100, and every other type sets 20.
        if (type.equals("Yearly")) {
            tvDetails.setText(getResources().getString(R.string.pack_subscription));
            amount = 100;
        } else {
            tvDetails.setText(getResources().getString(R.string.project_subscription));
            amount = 20;
        }
        tvFinish.setText("Continue to Pay");
        final int amount1 = amount;
        tvFinish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intentSubscribe = new Intent(ActivityAddProject.this, ActivitySubscribe.class);
                intentSubscribe.putExtra("Amount", amount1);
                intentSubscribe.putExtra("Credits", credits);
                intentSubscribe.putExtra("Type", type);
                startActivity(intentSubscribe);
                dialog.dismiss();
            }
        });
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        if (dialog.getWindow() != null) {
            layoutParams.copyFrom(dialog.getWindow().getAttributes());
            // Integer math divides first: a width of 1080 px gives 108 * 9 = 972 px.
            layoutParams.width = getResources().getDisplayMetrics().widthPixels / 10 * 9;
            // The width is applied after show(), once the window has its attributes.
            dialog.show();
            dialog.getWindow().setAttributes(layoutParams);
        }
    }

    /**
     * Posts one credit under pid with the current status. Each reply lowers postCount, and the
     * reply that brings it below 1 ends the whole save.
     */
    private void postCredits(String uid, String name, final String pid, String contribution, final int permission, final boolean backPressed) {
        Call<ResponseBody> call = Tools.getApi(ActivityAddProject.this).postCredits(pid, uid, name, contribution, permission, status, 9);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                postCount--;
                if (postCount < 1) {
                    if (pdPublishing != null && pdPublishing.isShowing())
                        pdPublishing.dismiss();
                    // From the back button the form saved as a draft and closes. After a complete
                    // publish it closes with "Project added". Otherwise it stays open and shows
                    // the message of the failed check.
                    if (backPressed) {
                        Toast.makeText(ActivityAddProject.this, "Changes saved", Toast.LENGTH_SHORT).show();
                        finish();
                    } else if (error == null) {
                        Toast.makeText(ActivityAddProject.this, "Project added", Toast.LENGTH_LONG).show();
                        finish();
                    } else {
                        Toast.makeText(ActivityAddProject.this, error, Toast.LENGTH_LONG).show();
                    }
                    // Tells listeners in the app to reload the user's project list.
                    LocalBroadcastManager.getInstance(ActivityAddProject.this).sendBroadcast(new Intent("fetchMyProjects"));
                }
            }

            // Failures also count down so the dialog still closes, but they show no toast and send
            // no broadcast.
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                postCount--;
                if (postCount < 1)
                    if (pdPublishing != null && pdPublishing.isShowing())
                        pdPublishing.dismiss();
            }
        });
    }

    /**
     * Posts one requirement with a null link. Its completion handling matches postCredits and
     * shares the same postCount.
     */
    private void postRequirements(String title, String description, String type, String quantity, final String pid, final boolean backPressed) {
        Call<ResponseBody> call = Tools.getApi(ActivityAddProject.this).postRequirements(pid, title, description, quantity, type, null, 10);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                postCount--;
                if (postCount < 1) {
                    if (pdPublishing != null && pdPublishing.isShowing())
                        pdPublishing.dismiss();
                    if (backPressed) {
                        Toast.makeText(ActivityAddProject.this, "Changes saved", Toast.LENGTH_SHORT).show();
                        finish();
                    } else if (error == null) {
                        Toast.makeText(ActivityAddProject.this, "Project added", Toast.LENGTH_LONG).show();
                        finish();
                    } else {
                        Toast.makeText(ActivityAddProject.this, error, Toast.LENGTH_LONG).show();
                    }
                    LocalBroadcastManager.getInstance(ActivityAddProject.this).sendBroadcast(new Intent("fetchMyProjects"));
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                postCount--;
                if (postCount < 1)
                    if (pdPublishing != null && pdPublishing.isShowing())
                        pdPublishing.dismiss();
            }
        });
    }

    /**
     * Attachments use the requirements endpoint with their link and a different numeric argument.
     * They count down the same postCount.
     */
    private void postAttachments(String title, String description, String type, String quantity, String link, final String pid, final boolean backPressed) {
        Call<ResponseBody> call = Tools.getApi(ActivityAddProject.this).postRequirements(pid, title, description, quantity, type, link, 11);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                postCount--;
                if (postCount < 1) {
                    if (pdPublishing != null && pdPublishing.isShowing())
                        pdPublishing.dismiss();
                    if (backPressed) {
                        Toast.makeText(ActivityAddProject.this, "Changes saved", Toast.LENGTH_SHORT).show();
                        finish();
                    } else if (error == null) {
                        Toast.makeText(ActivityAddProject.this, "Project added", Toast.LENGTH_LONG).show();
                        finish();
                    } else {
                        Toast.makeText(ActivityAddProject.this, error, Toast.LENGTH_LONG).show();
                    }
                    LocalBroadcastManager.getInstance(ActivityAddProject.this).sendBroadcast(new Intent("fetchMyProjects"));
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                postCount--;
                if (postCount < 1)
                    if (pdPublishing != null && pdPublishing.isShowing())
                        pdPublishing.dismiss();
            }
        });
    }

    /**
     * Sends the whole form for an existing project together with the recorded changes. On success
     * it removes replaced files and closes or stays open depending on status and backPressed.
     */
    private void updateProject(final String title, final String summary, final String description, final boolean backPressed) {
        // Gson turns the list into a JSON array; an empty list gives "[]".
        String jsonChanges = new Gson().toJson(changeList);
        StringBuilder projectTags = new StringBuilder();
        if (tagList.size() > 0) {
            projectTags.append(tagList.get(0));
            if (tagList.size() > 1) {
                for (int i = 1; i < tagList.size(); i++) {
                    projectTags.append("~").append(tagList.get(i));
                }
            }
        }
        // Unlike creation, the first argument here is the project's pid.
        Call<ResponseBody> call = Tools.getApi(ActivityAddProject.this).postProject(pid, title, summary, coverLink, category, subCategory, projectStage, projectTags.toString(), description, status, jsonChanges, 17);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // Success here means an HTTP 2xx status. The body is not read.
                if (response.isSuccessful()) {
                    if (pdPublishing != null && pdPublishing.isShowing())
                        pdPublishing.dismiss();
                    changeList.clear();
                    LocalBroadcastManager.getInstance(ActivityAddProject.this).sendBroadcast(new Intent("fetchMyProjects"));
                    unlinkFiles(unlinkFileList);
                    // Only a draft that becomes published in this save calls
                    // decrementProjectsLeft.
                    if (originalStatus.equals("U") && status.equals("P")) {
                        decrementProjectsLeft();
                    }
                    // A published project closes after the update. A draft closes silently when
                    // saved from back, or else stays open with the failed-check message.
                    if (status.equals("P")) {
                        finish();
                        Toast.makeText(ActivityAddProject.this, "Project updated", Toast.LENGTH_SHORT).show();
                    } else {
                        if (backPressed) {
                            finish();
                        } else {
                            Toast.makeText(ActivityAddProject.this, error, Toast.LENGTH_SHORT).show();
                            // The uploads are now part of the saved project, so Discard should no
                            // longer remove them.
                            unlinkFileList.clear();
                            uploadedFileList.clear();
                        }
                    }
                } else {
                    if (pdPublishing != null && pdPublishing.isShowing())
                        pdPublishing.dismiss();
                    Toast.makeText(ActivityAddProject.this, "Something went wrong", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                if (pdPublishing != null && pdPublishing.isShowing())
                    pdPublishing.dismiss();
                Toast.makeText(ActivityAddProject.this, "Something went wrong", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Stores the picker purpose in type for the result handlers, then asks Dexter for storage and
     * camera permissions. Only when all are granted does it offer camera or file.
     */
    public void requestPermissions(final String intentFor) {
        type = intentFor;
        Dexter.withActivity(this)
                .withPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA)
                .withListener(new MultiplePermissionsListener() {
                    @Override
                    public void onPermissionsChecked(MultiplePermissionsReport report) {
                        if (report.areAllPermissionsGranted()) {
                            final CharSequence[] items = new CharSequence[]{"Take Photo", "Choose File"};
                            AlertDialog.Builder builder = new AlertDialog.Builder(ActivityAddProject.this);
                            builder.setTitle("Add File");
                            builder.setItems(items, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int item) {
                                    if (items[item].equals("Take Photo")) {
                                        cameraIntent();
                                    } else if (items[item].equals("Choose File")) {
                                        // "CI" picks from the image gallery; every other purpose
                                        // uses the document picker.
                                        if (intentFor.equals("CI")) {
                                            galleryIntent();
                                        } else {
                                            fileIntent();
                                        }
                                    }
                                }
                            });
                            builder.show();
                        }
                        // Checked separately from the grant. If any permission is permanently
                        // denied, the user is sent toward settings, because the system will not
                        // ask again.
                        if (report.isAnyPermissionPermanentlyDenied()) {
                            showSettingsDialog();
                        }
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                        // Asks again at once without showing an explanation first.
                        token.continuePermissionRequest();
                    }
                }).onSameThread().check();
    }

    /**
     * Explains why permissions are needed and offers to open the app's settings page; Cancel only
     * closes the dialog.
     */
    private void showSettingsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Need Permissions");
        builder.setMessage("This app needs permissions to use this feature. You can grant them in app settings.");
        builder.setPositiveButton("Go to Settings", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                openSettings();
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    /**
     * Opens the system details screen for this app's own package, where permissions can be
     * changed.
     */
    private void openSettings() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", "com.ralnerio.hub", null);
        intent.setData(uri);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Request code 0 routes the result to onSelectFromGalleryResult.
     */
    private void galleryIntent() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, "Select Image"), 0);
    }

    /**
     * Runs only if some app can handle image capture. The photo is written to a time-named .jpg in
     * a public folder named after the app, shared through the FileProvider URI.
     * onCaptureImageResult then reads the same uri and filename fields.
     */
    private void cameraIntent() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (intent.resolveActivity(ActivityAddProject.this.getPackageManager()) != null) {
            uri = null;
            filename = null;
            filename = System.currentTimeMillis() + ".jpg";
            Tools.createDirIfNotExists(getString(R.string.app_name));
            uri = FileProvider.getUriForFile(ActivityAddProject.this, "com.ralnerio.hub.provider", new File(Environment.getExternalStoragePublicDirectory(getString(R.string.app_name)) + "/" + filename));
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            startActivityForResult(intent, 1);
        }
    }

    /**
     * Request code 2 routes the result to onFileSelectedResult. On KitKat and later any type is
     * allowed, limited by the MIME list to office documents, images, plain text and PDF; older
     * versions allow images only.
     */
    private void fileIntent() {
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            i.setType("*/*");
            String[] mimeTypes = {"application/msword", "application/vnd.openxmlformats-officedocument.wordprocessingml.document", "application/vnd.ms-powerpoint", "application/vnd.openxmlformats-officedocument.presentationml.presentation", "application/vnd.ms-excel", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", "image/*", "text/plain", "application/pdf"};
            i.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
        } else {
            i.setType("image/*");
            i.setAction(Intent.ACTION_GET_CONTENT);
        }
        startActivityForResult(Intent.createChooser(i, "Select File"), 2);
    }

    /**
     * Request code 100 shows the camera-or-file chooser again using the stored type. Other results
     * are handled only when RESULT_OK, so a cancelled picker does nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 100 && resultCode == RESULT_OK) {
            final CharSequence[] items = new CharSequence[]{"Take Photo", "Choose File"};
            AlertDialog.Builder builder = new AlertDialog.Builder(ActivityAddProject.this);
            builder.setTitle("Add File");
            builder.setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int item) {
                    if (items[item].equals("Take Photo")) {
                        cameraIntent();
                    } else if (items[item].equals("Choose File")) {
                        if (type.equals("CI")) {
                            galleryIntent();
                        } else {
                            fileIntent();
                        }
                    }
                }
            });
            builder.show();
        } else if (resultCode == RESULT_OK) {
            if (requestCode == 0)
                onSelectFromGalleryResult(data);
            else if (requestCode == 1) {
                onCaptureImageResult();
            } else if (requestCode == 2)
                onFileSelectedResult(data);
        }
    }

    /**
     * Gallery picks are always named as .jpg. "CI" uploads at once, "Attachment" is handed to the
     * attachments tab, and other purposes are ignored.
     */
    @SuppressLint("StaticFieldLeak")
    private void onSelectFromGalleryResult(Intent data) {
        if (data != null) {
            uri = null;
            filename = null;
            uri = data.getData();
            filename = System.currentTimeMillis() + ".jpg";
            switch (type) {
                case "CI":
                    new UploadFile().execute();
                    break;
                case "Attachment":
                    fragmentAddAttachments.setUploadFile(uri, filename);
                    break;
            }
        }
    }

    /**
     * Uses the uri and filename that cameraIntent set before the camera started.
     */
    private void onCaptureImageResult() {
        switch (type) {
            case "CI":
            case "Description":
                new UploadFile().execute();
                break;

            case "Attachment":
                fragmentAddAttachments.setUploadFile(uri, filename);
                break;
        }
    }

    /**
     * Maps the picked file's extension to one of five upload suffixes. Any extension not listed
     * becomes ".pdf"; for example, "pptx" gives ".ppt" and a name like "<millis>.ppt".
     */
    @SuppressLint("StaticFieldLeak")
    private void onFileSelectedResult(Intent data) {
        if (data != null) {
            try {
                uri = null;
                filename = null;
                uri = data.getData();
                String ext = FileUtils.getExtension(getApplicationContext(), uri);
                // A null extension throws in this switch and lands in the catch, so the pick is
                // dropped with a message.
                switch (ext) {
                    case "jpg":
                    case "jpeg":
                    case "bmp":
                    case "gif":
                    case "webp":
                    case "tiff":
                    case "png":
                        ext = ".jpg";
                        break;
                    case "doc":
                    case "docx":
                        ext = ".doc";
                        break;
                    case "txt":
                        ext = ".txt";
                        break;
                    case "ppt":
                    case "pptx":
                        ext = ".ppt";
                        break;
                    case "xls":
                    case "xlsx":
                        ext = ".xls";
                        break;
                    case "pdf":
                    default:
                        ext = ".pdf";
                        break;
                }
                // The current time in milliseconds gives each upload a distinct name.
                filename = System.currentTimeMillis() + ext;
                // "CI" and "Description" upload at once. "Attachment" goes to the attachments tab,
                // which handles its own upload.
                switch (type) {
                    case "CI":
                    case "Description":
                        new UploadFile().execute();
                        break;
                    case "Attachment":
                        fragmentAddAttachments.setUploadFile(uri, filename);
                        break;
                }
            } catch (Exception e) {
                Toast.makeText(ActivityAddProject.this, "Unable to process file. Please select another file", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Prepares the multipart file part off the main thread, then on the main thread sends it and
     * applies the server's reply according to type.
     */
    @SuppressLint("StaticFieldLeak")
    public class UploadFile extends AsyncTask<Void, Void, String> {
        /**
         * Built in doInBackground and read in onPostExecute. It stays null when the file is
         * rejected.
         */
        MultipartBody.Part multipartBody = null;
        private ProgressDialog pdUploading;
        private String uploadError;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pdUploading = getProgressDialog();
            pdUploading.show();
        }

        @Override
        protected String doInBackground(Void... voids) {
            if (uri != null) {
                String filePath = FileUtils.getPath(ActivityAddProject.this, uri);
                // A URI with no resolvable file path cannot be read as a File, so the pick is
                // rejected with a message.
                if (filePath == null) {
                    uploadError = "Unable to process file. Please select another image from device";
                } else {
                    File file = new File(filePath);
                    // The limit is 5 * 1024 * 1024 = 5,242,880 bytes, checked on the original file
                    // before any compression.
                    if (file.length() > 5 * 1024 * 1024) {
                        uploadError = "File size too large";
                    } else {
                        String ext = FileUtils.getExtension(getApplicationContext(), uri);
                        switch (ext) {
                            case "jpg":
                            case "jpeg":
                            case "bmp":
                            case "gif":
                            case "webp":
                            case "tiff":
                            case "png":
                                File imageFile;
                                // Images over 700000 bytes are passed to compressImage with that
                                // size. Smaller images are sent as they are.
                                if (file.length() > 700000) {
                                    imageFile = Tools.compressImage(ActivityAddProject.this, filePath, 700000, false);
                                } else {
                                    imageFile = file;
                                }
                                RequestBody requestBody = RequestBody.create(MediaType.parse("image/*"), imageFile);
                                multipartBody = MultipartBody.Part.createFormData("file", filename, requestBody);
                                break;
                            default:
                                // Non-images are sent unchanged with a wildcard media type.
                                RequestBody otherFormats = RequestBody.create(MediaType.parse("*/*"), file);
                                multipartBody = MultipartBody.Part.createFormData("file", filename, otherFormats);
                                break;
                        }
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String data) {
            if (uploadError != null) {
                Toast.makeText(ActivityAddProject.this, uploadError, Toast.LENGTH_SHORT).show();
                pdUploading.dismiss();
            } else {
                Call<ResponseBody> call = Tools.getApi(ActivityAddProject.this).uploadFile(multipartBody, 0);
                call.enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        if (response.body() != null) {
                            try {
                                // The body is the name or link of the stored file, or "Failed".
                                final String addedFileName = response.body().string();
                                if (addedFileName.equals("Failed"))
                                    Toast.makeText(ActivityAddProject.this, "Something went wrong", Toast.LENGTH_SHORT).show();
                                else {
                                    switch (type) {
                                        case "CI":
                                            // A new cover replaces the old one. The old file's
                                            // name, the text after the last "/", is queued for
                                            // removal on save, and the new one is recorded so
                                            // Discard can remove it. A link ending in "/c1.jpg"
                                            // gives "c1.jpg".
                                            if (!coverLink.equals(""))
                                                unlinkFileList.add(coverLink.substring(coverLink.lastIndexOf("/") + 1));
                                            coverLink = addedFileName;
                                            uploadedFileList.add(coverLink.substring(coverLink.lastIndexOf("/") + 1));
                                            fragmentAddOverview.setCover(uri);
                                            break;
                                        case "Attachment":
                                            // The attachments tab receives the stored name with
                                            // the marker "F".
                                            fragmentAddAttachments.addAttachment(addedFileName, "F");
                                            break;
                                    }
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        // Closes the dialog whether or not a body arrived or could be read.
                        pdUploading.dismiss();
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        pdUploading.dismiss();
                        Toast.makeText(ActivityAddProject.this, "Something went wrong", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
    }

    /**
     * Builds a progress dialog that the user cannot cancel, so it stays until the request
     * finishes. Callers change the default "Uploading" title as needed.
     */
    private ProgressDialog getProgressDialog() {
        ProgressDialog pdUploading = new ProgressDialog(this, R.style.MyAlertDialogStyle);
        pdUploading.setTitle("Uploading");
        pdUploading.setMessage("Please wait...");
        pdUploading.setCancelable(false);
        return pdUploading;
    }

    /**
     * In edit mode the user chooses. Yes saves through checkRequirements, and Discard removes this
     * session's uploads and leaves without saving. In add mode the form is always saved as a
     * draft.
     */
    @Override
    public void onBackPressed() {
        if (isEditActivity) {
            new AlertDialog.Builder(ActivityAddProject.this)
                    .setMessage("Do you want to save the changes?")
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            checkRequirements();
                        }

                    })
                    .setNegativeButton("Discard", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            unlinkFiles(uploadedFileList);
                            finish();
                        }
                    })
                    .show();
        } else {
            checkRequirements();
        }
    }

    /**
     * Runs the same checks as publishProject but saves with backPressed set, so a new project is
     * stored as a draft and the activity closes once the save completes. A form that is still
     * untouched is dropped without any server call.
     */
    private void checkRequirements() {
        ArrayList<String> editTextFields = fragmentAddOverview.getEditTextValues();
        String title = editTextFields.get(0), summary = editTextFields.get(1);
        error = null;
        // Strip formatting tags so only the words of the description are counted
        String plainText = htmlData;
        plainText = plainText.replace("&nbsp;", "");
        plainText = plainText.replace("<br>", "");
        plainText = plainText.replace("<h3>", "");
        plainText = plainText.replace("</h3>", "");
        plainText = plainText.replace("<b>", "");
        plainText = plainText.replace("</b>", "");
        plainText = plainText.replace("<i>", "");
        plainText = plainText.replace("</i>", "");
        plainText = plainText.replace("<u>", "");
        plainText = plainText.replace("</u>", "");
        plainText = plainText.replace("<sub>", "");
        plainText = plainText.replace("</sub>", "");
        plainText = plainText.replace("<sup>", "");
        plainText = plainText.replace("</sup>", "");
        plainText = plainText.replace("<strike>", "");
        plainText = plainText.replace("</strike>", "");
        plainText = plainText.replace("<b>", "");
        plainText = plainText.replace("</b>", "");
        int wordCount = fragmentAddDescription.getWordCount(plainText);
        if (wordCount < 150)
            error = "Please provide a description of at least 150 words";
        ArrayList<Requirement> attachmentList = new ArrayList<>(fragmentAddAttachments.getAttachmentList());
        ArrayList<Requirement> requirementList = new ArrayList<>(fragmentAddRequirements.getRequirementList());
        if (coverLink.equals(""))
            error = "Please include the cover image";
        if (requirementList.size() < 1)
            error = "Please add at least one requirement";
        if (projectStage.equals(""))
            error = "Please select project stage";
        if (subCategory.equals(""))
            error = "Please mention the subcategory";
        if (category.equals(""))
            error = "Please mention the category";
        if (title.equals("")) {
            error = "Please give title to your project";
        }
        // Untouched means empty title, summary, cover and description, no requirements or
        // attachments, and exactly one credit.
        if (title.equals("") && summary.equals("") && coverLink.equals("") && htmlData.equals("") && creditList.size() == 1 && attachmentList.isEmpty() && requirementList.isEmpty()) {
            db.deleteProject("New");
            finish();
        } else {
            pdPublishing = getProgressDialog();
            pdPublishing.setTitle("Saving Project");
            pdPublishing.show();
            // continuePosting with backPressed true always stores status "U".
            if (!isEditActivity) {
                continuePosting(title, summary, htmlData, requirementList, attachmentList, true);
            } else {
                // A complete form keeps its current status. An incomplete published project is not
                // saved, and an incomplete draft is saved as it is.
                if (error == null) {
                    updateProject(title, summary, htmlData, true);
                } else {
                    if (status.equals("P")) {
                        Toast.makeText(ActivityAddProject.this, error, Toast.LENGTH_SHORT).show();
                        if (pdPublishing != null && pdPublishing.isShowing())
                            pdPublishing.dismiss();
                    } else {
                        updateProject(title, summary, htmlData, true);
                    }
                }
            }
        }
    }

    /**
     * Sends the names as a JSON array and clears the given list only after a reply arrives, so a
     * failed call keeps the names. An empty list sends nothing.
     */
    private void unlinkFiles(final ArrayList<String> list) {
        if (list.isEmpty())
            return;
        // The JSON is built now, so callers may clear the list right after this returns without
        // changing the request.
        String json = new Gson().toJson(list);
        Call<ResponseBody> unlinkCall = Tools.getApi(ActivityAddProject.this).unlinkFile(json, 1);
        unlinkCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                list.clear();
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {

            }
        });
    }

    /**
     * Calls the unlink endpoint with a null list and a different numeric argument. The reply is
     * ignored either way.
     */
    private void decrementProjectsLeft() {
        Call<ResponseBody> picsCall = Tools.getApi(ActivityAddProject.this).unlinkFile(null, 6);
        picsCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {

            }
        });
    }

    /**
     * Closes the loading dialog once the pending count is below 1. If any load cleared
     * successLoad, a toast is shown and the activity finishes, since the form cannot be edited.
     */
    public void dismissLoadingDialog() {
        if (loadCount < 1) {
            // pdLoading exists only when onCreate opened it in edit mode while online.
            pdLoading.dismiss();
            if (!successLoad) {
                Toast.makeText(ActivityAddProject.this, "Something went wrong", Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    }

    /**
     * Asks the description tab to refresh its content from the shared data.
     */
    public void setHtmlData() {
        fragmentAddDescription.setData();
    }
}
