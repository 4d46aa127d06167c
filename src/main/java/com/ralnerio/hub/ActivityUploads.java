/*
 * Shows the signed-in user's own uploads in a list and lets them add or edit papers, faculty
 * entries, notices and gallery images, or delete items. onCreate reads the profile id, then init
 * fetches the uploads and the college's subjects over Retrofit, and the floating button opens a
 * menu of upload kinds filtered by profile type and enabled features. Each kind opens a dialog
 * whose widgets and picked-file URIs live in shared fields; requestPermissions, the pickers and
 * onActivityResult fill those fields, and submit handlers or AsyncTask subclasses read them to
 * build multipart requests. Successful replies change uploadList and refresh the adapter, and
 * local broadcasts from other screens add or replace rows.
 */
package com.ralnerio.hub;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import android.text.util.Linkify;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.ralnerio.hub.adapters.AdapterSpinner;
import com.ralnerio.hub.adapters.AdapterUploads;
import com.ralnerio.hub.data.DatabaseHelper;
import com.ralnerio.hub.models.Upload;
import com.ralnerio.hub.utils.FileUtils;
import com.ralnerio.hub.utils.Tools;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Most fields are shared by whichever dialog is open: each show method rebinds ivUpload,
 * tvFilename and the form views, so picker callbacks and upload tasks act on the most recently
 * opened dialog. The type field chosen before requestPermissions decides which URI slot a picker
 * result lands in and which chooser is offered.
 */
public class ActivityUploads extends AppCompatActivity {
    /**
     * The dialog currently open. Success callbacks dismiss it, which also fires its dismiss
     * listener, and those listeners clear the picked URI and filename so a pick never carries over
     * to the next dialog.
     */
    private Dialog dialog;
    private TextView tvEmpty;
    /**
     * Backing list of the adapter. New items go in at index 0 so the newest appear first, while
     * edits replace the entry at the adapter position the caller passed in, so that position must
     * still match this list.
     */
    private ArrayList<Upload> uploadList;
    private AdapterUploads adapterUploads;
    private BroadcastReceiver broadcastReceiver;
    /**
     * pdLoading is created once in init and dismissed by both startup requests. pdUploading is
     * rebuilt by getProgressDialogUploading before each upload or delete, and the AsyncTasks and
     * callbacks show and dismiss whatever instance it holds at that time.
     */
    private ProgressDialog pdLoading, pdUploading;
    private RecyclerView recyclerView;
    private DatabaseHelper db;
    /**
     * mySqlId is read once from the stored profile. subjectTitle and uploadBranch hold the spinner
     * picks and start at placeholder strings the submit handlers reject. filename is set only by
     * cameraIntent; the paper tasks and UpdateNotice reuse it as the multipart file name, and
     * dismiss listeners reset it to null.
     */
    private String mySqlId, subjectTitle, uploadBranch, filename;
    /**
     * Views of the current dialog, written when a dialog opens and read later by
     * onSelectFromGalleryResult and onCaptureImageResult to show the preview and the file name.
     */
    private ImageView ivUpload;
    private TextView tvFilename, btnUpload;
    private EditText etTitle, etDetails;
    private TextInputLayout tilName, tilDesignation, tilEmail, tilContact;
    /**
     * One URI slot per picked-file kind, filled according to type. A null slot means nothing new
     * was picked: the insert flows refuse to submit, while the edit tasks treat it as keeping the
     * stored file.
     */
    private Uri uriImage, uriPaper, uriCV;
    /**
     * Output location handed to the camera app; it only becomes uriImage or uriPaper after the
     * capture returns OK, so a cancelled capture leaves the earlier pick in place.
     */
    private Uri uriCamera;
    /**
     * -1 until a choice is made, 0 for the major radio button and 1 for the minor one. The paper
     * submit handler sets it from the radio group and both paper tasks send it and store it in
     * iField1.
     */
    private int majorMinor;
    private int type; // 0 - Image, 1 - CV, 2 -Paper
    /**
     * Distinct subjects of the college, null until fetchAllSubjects succeeds. The paper dialog
     * works on a sorted copy, so the placeholder entry and ordering never reach this list.
     */
    ArrayList<String> allSubjectList;

    /**
     * The database must exist before init, because init and the popup menu read the profile, the
     * features and the branches from it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        db = new DatabaseHelper(this);
        mySqlId = db.getProfile().getSqlId();
        init();
        initBroadcastReceiver();
    }

    /**
     * Builds the list and starts both network loads: the uploads only when online, otherwise a
     * snackbar, and the subjects in every case. The adapter is attached before the fetch so the
     * notify call in its callback redraws the list.
     */
    private void init() {
        setContentView(R.layout.activity_cp_rv);
        ((TextView) findViewById(R.id.tvTitle)).setText(getString(R.string.my_uploads));
        tvEmpty = findViewById(R.id.tvEmpty);
        tvEmpty.setText("No uploads yet");
        recyclerView = findViewById(R.id.recyclerView);
        final FloatingActionButton fabAdd = findViewById(R.id.fabAdd);
        uploadList = new ArrayList<>();
        adapterUploads = new AdapterUploads(this, uploadList);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapterUploads);
        // Created before fetchUploads because that method shows it immediately; fetchAllSubjects
        // dismisses the same dialog, so it hides as soon as the first of the two requests
        // completes.
        pdLoading = getProgressDialog();
        if (Tools.isOnline(getApplicationContext()))
            fetchUploads();
        else
            showSnackBar();
        fabAdd.show();
        fabAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPopupMenu(fabAdd);
            }
        });
        findViewById(R.id.ibBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // Runs even when offline, in which case its failure callback shows a toast and the paper
        // dialog later offers only the placeholder subject.
        fetchAllSubjects();
    }

    /**
     * Only builds the receiver; onResume registers it for three actions. Each action carries a
     * serialized Upload under the extra key read below, and the handlers change uploadList
     * directly because the broadcasts arrive on the main thread.
     */
    private void initBroadcastReceiver() {
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action != null) {
                    // addedCommittee and addedDoc prepend the sent item exactly as a local insert
                    // does, so the new entry shows at the top.
                    if (action.equals("addedCommittee")) {
                        Upload cu = (Upload) intent.getSerializableExtra("Committee");
                        uploadList.add(0, cu);
                        adapterUploads.notifyDataSetChanged();
                    } else if (action.equals("updatedCommittee")) {
                        Upload temp = (Upload) intent.getSerializableExtra("Committee");
                        for (Upload u : uploadList) {
                            if (temp != null) {
                                if (u.getId() == temp.getId()) {
                                    int index = uploadList.indexOf(u);
                                    uploadList.set(index, temp);
                                    adapterUploads.notifyDataSetChanged();
                                }
                            }
                        }
                    } else if (action.equals("addedDoc")) {
                        Upload cu = (Upload) intent.getSerializableExtra("Doc");
                        uploadList.add(0, cu);
                        adapterUploads.notifyDataSetChanged();
                    }
                }
            }
        };
    }

    /**
     * Visibility is decided by item position while clicks are dispatched by title, so both the
     * order of items in the uploads menu resource and their titles must stay as this method
     * expects.
     */
    private void showPopupMenu(View view) {
        // inflate menu
        PopupMenu popup = new PopupMenu(this, view);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.uploads, popup.getMenu());
        // Profile type 2 counts as admin; any other type hides items 1 and 2 before the feature
        // checks run, and a feature check can hide item 1 again without effect.
        boolean isAdmin = false;
        if (db.getProfile().getType() == 2)
            isAdmin = true;
        if (!isAdmin) {
            popup.getMenu().getItem(1).setVisible(false);
            popup.getMenu().getItem(2).setVisible(false);
        }
        // Features are a tilde-separated list of single letters: Q enables item 0, F item 1, C
        // item 3 and G item 5. For example 'Q~G' keeps papers and gallery and hides items 1 and 3;
        // an empty string hides all four. Item 4 is not gated by either check.
        String[] features = db.getFeatures().split("~");
        boolean papers = false, faculty = false, committees = false, gallery = false;
        for (String s : features) {
            if (s.equals("Q"))
                papers = true;
            if (s.equals("F"))
                faculty = true;
            if (s.equals("C"))
                committees = true;
            if (s.equals("G"))
                gallery = true;
        }
        if (!papers)
            popup.getMenu().getItem(0).setVisible(false);
        if (!faculty)
            popup.getMenu().getItem(1).setVisible(false);
        if (!committees)
            popup.getMenu().getItem(3).setVisible(false);
        if (!gallery)
            popup.getMenu().getItem(5).setVisible(false);
        // Matches the clicked item's title against string resources, with 'Doc-Box' compared as a
        // literal. The dialogs get null, false and -1 here, meaning a new entry with no list
        // position.
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                String value = item.getTitle().toString();
                if (value.equals(getString(R.string.papers)))
                    showDialogAddPaper(null, false, -1);
                else if (value.equals(getString(R.string.faculty)))
                    showDialogAddFaculty(null, false, -1);
                else if (value.equals(getString(R.string.committees)))
                    startActivity(new Intent(ActivityUploads.this, ActivityAddCommittee.class));
                else if (value.equals(getString(R.string.notice)))
                    showDialogSendNotice(null, false, -1);
                else if (value.equals(getString(R.string.gallery)))
                    showDialogAddGallery();
                else if (value.equals("Doc-Box"))
                    startActivity(new Intent(ActivityUploads.this, ActivityAddDoc.class));
                // Returning true tells the popup the click was consumed, whichever branch ran or
                // if none matched.
                return true;
            }
        });
        popup.show();
    }

    /**
     * Fetches the user's uploads and appends each JSON row to uploadList, copying ten string
     * fields and two int fields by key. Every key read below must be present and non-null in each
     * row, because JsonObject.get returns null for a missing key before the conversion call.
     */
    private void fetchUploads() {
        pdLoading.show();
        Call<JsonObject> call = Tools.getApi(getApplicationContext()).getUploads(mySqlId, 8);
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                JsonObject jsonObject = response.body();
                // A null body, as Retrofit gives for a non-success status, leaves the list
                // untouched; the loading dialog is still dismissed below.
                if (jsonObject != null) {
                    JsonArray jsonArray = jsonObject.get("uploads").getAsJsonArray();
                    for (int i = 0; i < jsonArray.size(); i++) {
                        JsonObject object = jsonArray.get(i).getAsJsonObject();
                        Upload upload = new Upload();
                        upload.setId(object.get("id").getAsInt());
                        upload.setType(object.get("type").getAsInt());
                        upload.setStatus(object.get("status").getAsInt());
                        upload.setField1(object.get("field_1").getAsString());
                        upload.setField2(object.get("field_2").getAsString());
                        upload.setField3(object.get("field_3").getAsString());
                        upload.setField4(object.get("field_4").getAsString());
                        upload.setField5(object.get("field_5").getAsString());
                        upload.setField6(object.get("field_6").getAsString());
                        upload.setField7(object.get("field_7").getAsString());
                        upload.setField8(object.get("field_8").getAsString());
                        upload.setField9(object.get("field_9").getAsString());
                        upload.setField10(object.get("field_10").getAsString());
                        upload.setiField1(object.get("i_field_1").getAsInt());
                        upload.setiField2(object.get("i_field_2").getAsInt());
                        // Rows are appended in the order the server sends them, unlike local
                        // inserts which go to the top.
                        uploadList.add(upload);
                    }
                    adapterUploads.notifyDataSetChanged();
                    checkEmpty();
                }
                pdLoading.dismiss();
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                pdLoading.dismiss();
                String message = t.getMessage();
                if (message != null)
                    if (message.toLowerCase().contains("end of input"))
                        tvEmpty.setVisibility(View.VISIBLE);
                    else
                        Toast.makeText(ActivityUploads.this, "Something went wrong", Toast.LENGTH_SHORT).show();
                else
                    Toast.makeText(ActivityUploads.this, "Something went wrong", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Opens the paper form for a new paper (upload null, edit false) or to edit the entry at
     * position. Picks go to uriPaper through type 2, and submit validates in order: file for new
     * papers, subject, then major/minor, before starting InsertPaper or UpdatePaper.
     */
    public void showDialogAddPaper(final Upload upload, final boolean edit, final int position) {
        dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_add_paper);
        // Clearing uriPaper and filename on dismiss keeps a file chosen in this dialog from being
        // sent by the next one.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface arg0) {
                uriPaper = null;
                filename = null;
            }
        });
        TextView tvNote = dialog.findViewById(R.id.tvNote);
        final Spinner spinner = dialog.findViewById(R.id.spSubject);
        ivUpload = dialog.findViewById(R.id.ivUpload);
        TextView btnSubmit = dialog.findViewById(R.id.btnUpload);
        tvFilename = dialog.findViewById(R.id.tvFilename);
        final TextView tvSubject = dialog.findViewById(R.id.tvSubject);
        final RadioGroup radioGroup = dialog.findViewById(R.id.radioGroup);
        // Reset so a choice from an earlier dialog cannot pass validation; the submit handler
        // derives the value from the radio group again anyway.
        majorMinor = -1; // Reset to undefined
        pdUploading = getProgressDialogUploading();
        String note = "Note:"
                + " You will be notified once your submission is approved";
        tvNote.setText(note, TextView.BufferType.SPANNABLE);
        Spannable s1 = (Spannable) tvNote.getText();
        ForegroundColorSpan f1 = new ForegroundColorSpan(getResources().getColor(R.color.colorBlack));
        // Colours everything after 'Note:'. The text is 59 characters long, 'Note:' being 5 and
        // the sentence 54, so the span 5 to 59 ends exactly at its length. Changing the wording
        // means changing 59, because an end past the length makes setSpan throw.
        s1.setSpan(f1, 5, 59, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spinner.setVisibility(View.VISIBLE);
        tvSubject.setVisibility(View.INVISIBLE);
        // Copied so that sorting and the placeholder at index 0 leave allSubjectList alone; e.g.
        // [Physics, Algebra] becomes [Choose Subject, Algebra, Physics]. If subjects have not
        // arrived yet the spinner offers only the placeholder.
        final ArrayList<String> list = allSubjectList != null ? new ArrayList<>(allSubjectList) : new ArrayList<String>();
        Collections.sort(list);
        list.add(0, "Choose Subject");
        AdapterSpinner adapterSpinner = new AdapterSpinner(this, null, list);
        spinner.setAdapter(adapterSpinner);
        // Starts at the placeholder so submit refuses until a real subject is picked; the listener
        // below replaces it on every selection.
        subjectTitle = "Choose Subject";
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                subjectTitle = list.get(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        if (edit) {
            // Selects the stored subject by its index in the sorted list that includes the
            // placeholder. iField1 of 1 restores the minor button and any other value the major
            // one.
            int position_subject = list.indexOf(upload.getField1());
            spinner.setSelection(position_subject);
            if (upload.getiField1() == 1) {
                majorMinor = 1;
                radioGroup.check(R.id.rbMinor);
            } else {
                majorMinor = 0;
                radioGroup.check(R.id.rbMajor);
            }
            // iField2 of 0 marks an image paper, since the paper tasks store 1 for PDFs and 0 for
            // everything else, so only image papers get a preview loaded from the stored link.
            if (upload.getiField2() == 0) {
                RequestOptions options = new RequestOptions().override(ivUpload.getWidth(), ivUpload.getHeight());
                Glide.with(getApplicationContext())
                        .load(upload.getField3())
                        .apply(options)
                        .into(ivUpload);
            }
        }
        ivUpload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // type 2 makes the picker result fill uriPaper and lets the chooser's file option
                // accept both images and PDFs.
                type = 2;
                requestPermissions();
            }
        });
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Tools.isOnline(getApplicationContext())) {
                    // Editing without a new file is allowed; UpdatePaper then keeps the stored
                    // link instead of sending a file part.
                    if (!edit && uriPaper == null) {
                        Toast.makeText(ActivityUploads.this, "Please select a file to upload", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (subjectTitle.equals("Choose Subject")) {
                        Toast.makeText(ActivityUploads.this, "Choose a subject first", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Read from the radio group at submit time: rbMajor gives 0, rbMinor 1, and no
                    // selection -1, which is refused just below.
                    int checkedId = radioGroup.getCheckedRadioButtonId();
                    if (checkedId == R.id.rbMajor)
                        majorMinor = 0;
                    else if (checkedId == R.id.rbMinor)
                        majorMinor = 1;
                    else
                        majorMinor = -1;
                    if (majorMinor == -1) {
                        Toast.makeText(ActivityUploads.this, "Select major/minor", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // The title and message are set on the fresh pdUploading before the task's
                    // onPreExecute shows it.
                    if (edit) {
                        pdUploading.setTitle("Updating Paper");
                        pdUploading.setMessage("Please wait while we update the paper");
                        new UpdatePaper(upload, position).execute();
                    } else {
                        pdUploading.setTitle("Uploading Paper");
                        pdUploading.setMessage("Please wait while we upload the paper");
                        new InsertPaper().execute();
                    }
                } else {
                    Toast.makeText(ActivityUploads.this, "No internet connection", Toast.LENGTH_SHORT).show();
                }
            }
        });
        // Sizes the dialog to 90% of the screen width with integer division done first: 1080 px
        // gives 1080 / 10 * 9 = 972, and 1085 px also gives 972. Copying the window's attributes
        // first means only the width changes.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        if (dialog.getWindow() != null) {
            lp.copyFrom(dialog.getWindow().getAttributes());
            lp.width = getResources().getDisplayMetrics().widthPixels / 10 * 9;
            dialog.show();
            dialog.getWindow().setAttributes(lp);
        }
    }

    /**
     * Read-only card for a faculty entry: field1 is the name, field5 the designation, field6 the
     * email, field7 the phone and field3 the CV link. An empty email or phone is shown as N/A.
     */
    public void showDialogFacultyView(final Upload upload) {
        dialog = new Dialog(this);
        dialog.setContentView(R.layout.card_faculty);
        TextView tvName = dialog.findViewById(R.id.tvName);
        TextView tvPosition = dialog.findViewById(R.id.tvPosition);
        TextView tvMail = dialog.findViewById(R.id.tvMail);
        TextView tvContact = dialog.findViewById(R.id.tvContact);
        TextView tvCv = dialog.findViewById(R.id.tvCV);
        tvName.setText(upload.getField1());
        tvPosition.setText(upload.getField5());
        if (upload.getField6().equals(""))
            tvMail.setText("N/A");
        else
            tvMail.setText(upload.getField6());
        if (upload.getField7().equals(""))
            tvContact.setText("N/A");
        else
            tvContact.setText(upload.getField7());
        // Linkify turns the shown email and phone number into tappable links for the mail and
        // dialer apps.
        Linkify.addLinks(tvMail, Linkify.EMAIL_ADDRESSES);
        Linkify.addLinks(tvContact, Linkify.PHONE_NUMBERS);
        // Without a CV link the button is hidden, so its click handler only runs when field3 is
        // non-empty.
        if (upload.getField3().equals("")) {
            tvCv.setVisibility(View.GONE);
        } else {
            tvCv.setText("More Info");
        }
        tvCv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On Lollipop and later the PDF opens in the in-app viewer, whose name extra is
                // the link's last path segment, e.g. '.../cv/42.pdf' gives '42.pdf'; older
                // versions hand the link to any app that can view it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    Intent intent = new Intent(ActivityUploads.this, ActivityPdfViewer.class);
                    intent.putExtra("Faculty Name", upload.getField3().substring(upload.getField3().lastIndexOf("/") + 1));
                    intent.putExtra("Item", "Faculty");
                    intent.putExtra("Link", upload.getField3());
                    startActivity(intent);
                } else {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(upload.getField3()));
                    startActivity(i);
                }
            }
        });
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        if (dialog.getWindow() != null) {
            lp.copyFrom(dialog.getWindow().getAttributes());
            lp.width = getResources().getDisplayMetrics().widthPixels / 10 * 9;
            dialog.show();
            dialog.getWindow().setAttributes(lp);
        }
    }

    /**
     * Faculty form for a new entry or for editing the one at position. type 1 makes the CV picker
     * open a PDF chooser directly. The branch spinner shows display names, while field8 and the
     * server use abbreviations converted through the database.
     */
    public void showDialogAddFaculty(final Upload upload, final boolean edit, final int position) {
        dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_faculty);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface arg0) {
                // Clearing uriCV keeps a CV picked here from being attached by the next faculty
                // dialog.
                uriCV = null;
            }
        });
        Spinner spinner = dialog.findViewById(R.id.spBranch);
        tilName = dialog.findViewById(R.id.tilName);
        tilDesignation = dialog.findViewById(R.id.tilDesignation);
        tilEmail = dialog.findViewById(R.id.tilEmail);
        tilContact = dialog.findViewById(R.id.tilContact);
        tvFilename = dialog.findViewById(R.id.tvFilename);
        TextView tvUploadCv = dialog.findViewById(R.id.tvUploadCv);
        btnUpload = dialog.findViewById(R.id.btnUpload);
        tvUploadCv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                type = 1;
                requestPermissions();
            }
        });
        // Branches come from the database as a tilde-separated list behind the placeholder; e.g.
        // 'Computer~Civil' gives [Select Branch, Computer, Civil].
        final ArrayList<String> list = new ArrayList<>();
        list.add("Select Branch");
        String branches = db.getBranches("Faculty Branches");
        list.addAll(Arrays.asList(branches.split("~")));
        AdapterSpinner adapterSpinner = new AdapterSpinner(this, null, list);
        spinner.setAdapter(adapterSpinner);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                uploadBranch = list.get(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        if (edit) {
            // field8 holds the abbreviation, so it is mapped back to the display name before
            // looking up its spinner index. uploadBranch is assigned directly so submit sees the
            // stored branch.
            String branchname = db.getBranchName(upload.getField8(), "Faculty Branches");
            int position_branch = list.indexOf(branchname);
            spinner.setSelection(position_branch);
            uploadBranch = branchname;
            tilName.getEditText().setText(upload.getField1());
            tilDesignation.getEditText().setText(upload.getField5());
            tilEmail.getEditText().setText(upload.getField6());
            tilContact.getEditText().setText(upload.getField7());
        } else
            uploadBranch = "Select Branch";
        btnUpload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in this order: branch, name, designation; email and phone may stay
                // empty. The online check comes last, so validation messages show even offline.
                if (uploadBranch.equals("Select Branch")) {
                    Toast.makeText(ActivityUploads.this, "Choose a branch first", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (tilName.getEditText().getText().toString().trim().equals("")) {
                    Toast.makeText(ActivityUploads.this, "Enter a name", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (tilDesignation.getEditText().getText().toString().trim().equals("")) {
                    Toast.makeText(ActivityUploads.this, "Enter a designation", Toast.LENGTH_SHORT).show();
                    return;
                }
                // A fresh progress dialog per submit. Inserts keep its default faculty title and
                // message; updates replace them.
                if (Tools.isOnline(ActivityUploads.this)) {
                    pdUploading = getProgressDialogUploading();
                    if (edit) {
                        pdUploading.setTitle("Updating Faculty");
                        pdUploading.setMessage("Please wait while we update the faculty");
                        updateFaculty(upload, position);
                    } else
                        insertFaculty();
                } else
                    Toast.makeText(ActivityUploads.this, "No internet connection", Toast.LENGTH_SHORT).show();
            }
        });
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        if (dialog.getWindow() != null) {
            lp.copyFrom(dialog.getWindow().getAttributes());
            lp.width = getResources().getDisplayMetrics().widthPixels / 10 * 9;
            dialog.show();
            dialog.getWindow().setAttributes(lp);
        }
    }

    /**
     * Sends a new faculty entry as text parts plus an optional CV PDF part. On a reply of the form
     * 'id~link' it prepends a local entry built from the form, so the list shows it while approval
     * is pending; the reply 'Error' leaves the dialog open for another try.
     */
    private void insertFaculty() {
        pdUploading.show();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(getString(R.string.date_format), Locale.getDefault());
        final String currentTimeStamp = simpleDateFormat.format(new Date());
        RequestBody sqlId = RequestBody.create(MediaType.parse("text/plain"), mySqlId);
        RequestBody name = RequestBody.create(MediaType.parse("text/plain"), tilName.getEditText().getText().toString().trim());
        RequestBody image_link = RequestBody.create(MediaType.parse("text/plain"), "");
        RequestBody designation = RequestBody.create(MediaType.parse("text/plain"), tilDesignation.getEditText().getText().toString().trim());
        RequestBody email = RequestBody.create(MediaType.parse("text/plain"), tilEmail.getEditText().getText().toString().trim());
        RequestBody phone = RequestBody.create(MediaType.parse("text/plain"), tilContact.getEditText().getText().toString().trim());
        RequestBody timeStamp = RequestBody.create(MediaType.parse("text/plain"), currentTimeStamp);
        // A branch name the database does not know yields null, which is sent as an empty
        // abbreviation.
        String branchAbbrv = db.getBranchAbbreviation(uploadBranch, "Faculty Branches");
        if (branchAbbrv == null)
            branchAbbrv = "";
        RequestBody branch = RequestBody.create(MediaType.parse("text/plain"), branchAbbrv);
        MultipartBody.Part part = null;
        if (uriCV != null) {
            // FileUtils resolves the content URI to a file path. The part name is the current time
            // in milliseconds plus '.pdf', not the picked file's own name.
            File file = new File(FileUtils.getPath(this, uriCV));
            RequestBody fileBody = RequestBody.create(MediaType.parse("application/pdf"), file);
            part = MultipartBody.Part.createFormData("file", System.currentTimeMillis() + ".pdf", fileBody);
        }
        // Copied into a final local so the callback can store the abbreviation in the new entry.
        final String finalBranch = branchAbbrv;
        Tools.getApi(this)
                .insertFaculty(sqlId, 0, 0, null, db.getProfile().getCollege(), name, image_link, part, timeStamp, branch, designation, email, phone, 0, 3).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                try {
                    if (response.body() != null) {
                        // string() reads the whole body and can throw IOException, caught below;
                        // pdUploading is dismissed after the try in every onResponse path.
                        String responseString = response.body().string();
                        if (responseString.equals("Error")) {
                            Toast.makeText(ActivityUploads.this, "Something went wrong", Toast.LENGTH_SHORT).show();
                        } else {
                            // The reply is split on '~' with limit -1 so an empty link survives:
                            // '42~' gives ['42', ''] and the id 42. The entry is built with 3, the
                            // same value passed last to insertFaculty, and with the trimmed form
                            // values and the branch abbreviation.
                            Upload upload = new Upload(
                                    Integer.parseInt(responseString.split("~", -1)[0]),
                                    3, 0,
                                    tilName.getEditText().getText().toString().trim(),
                                    null,
                                    responseString.split("~", -1)[1],
                                    currentTimeStamp,
                                    tilDesignation.getEditText().getText().toString().trim(),
                                    tilEmail.getEditText().getText().toString().trim(),
                                    tilContact.getEditText().getText().toString().trim(),
                                    finalBranch, null, null, 0, 0);
                            uploadList.add(0, upload);
                            adapterUploads.notifyDataSetChanged();
                            // Scrolls to the new first row; dismissing the dialog afterwards
                            // clears uriCV through its listener.
                            recyclerView.scrollToPosition(0);
                            checkEmpty();
                            Toast.makeText(ActivityUploads.this, "Your request has been sent for approval.", Toast.LENGTH_LONG).show();
                            dialog.dismiss();
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                pdUploading.dismiss();
            }

            @Override
            public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                pdUploading.dismiss();
                Toast.makeText(ActivityUploads.this, "Something went wrong", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Writes the edited form values into the existing Upload first, so the request and the local
     * row share them, then sends an update for its id. On success the reply body becomes field3
     * and only the row at position is redrawn.
     */
    private void updateFaculty(final Upload upload, final int position) {
        pdUploading.show();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(getString(R.string.date_format), Locale.getDefault());
        String currentTimeStamp = simpleDateFormat.format(new Date());
        upload.setField1(tilName.getEditText().getText().toString().trim());
        upload.setField5(tilDesignation.getEditText().getText().toString().trim());
        upload.setField6(tilEmail.getEditText().getText().toString().trim());
        upload.setField7(tilContact.getEditText().getText().toString().trim());
        RequestBody sqlId = RequestBody.create(MediaType.get("text/plain"), mySqlId);
        RequestBody name = RequestBody.create(MediaType.parse("text/plain"), upload.getField1());
        RequestBody imageLink = RequestBody.create(MediaType.parse("text/plain"), upload.getField3());
        RequestBody designation = RequestBody.create(MediaType.parse("text/plain"), upload.getField5());
        RequestBody email = RequestBody.create(MediaType.parse("text/plain"), upload.getField6());
        RequestBody phone = RequestBody.create(MediaType.parse("text/plain"), upload.getField7());
        RequestBody timeStamp = RequestBody.create(MediaType.parse("text/plain"), currentTimeStamp);
        // This local filename shadows the activity field of the same name. It carries the stored
        // link with its URL prefix removed, leaving the path relative to that prefix.
        RequestBody filename = RequestBody.create(MediaType.parse("text/plain"), upload.getField3().replace("https://uploads.example/", ""));
        String branchAbbrv = db.getBranchAbbreviation(uploadBranch, "Faculty Branches");
        if (branchAbbrv == null)
            branchAbbrv = "";
        RequestBody branch = RequestBody.create(MediaType.parse("text/plain"), branchAbbrv);
        upload.setField8(branchAbbrv);
        // With a new CV the link part is emptied and the old path stays in filename; without one
        // the link keeps the stored URL and filename is emptied. Exactly one of the two carries
        // the old value.
        MultipartBody.Part part = null;
        if (uriCV != null) {
            File file = new File(FileUtils.getPath(this, uriCV));
            RequestBody fileBody = RequestBody.create(MediaType.parse("application/pdf"), file);
            part = MultipartBody.Part.createFormData("file", System.currentTimeMillis() + ".pdf", fileBody);
            imageLink = RequestBody.create(MediaType.parse("text/plain"), "");
        } else
            filename = RequestBody.create(MediaType.parse("text/plain"), "");
        Tools.getApi(this)
                .insertFaculty(sqlId, upload.getId(), 0, filename, -1, name, imageLink, part, timeStamp, branch, designation, email, phone, 2, 3).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                if (response.body() != null) {
                    try {
                        String responseString = response.body().string();
                        // Dismissed before the reply is checked, so every branch below starts with
                        // the progress hidden; on 'Error' the form stays open.
                        pdUploading.dismiss();
                        if (responseString.equals("Error")) {
                            Toast.makeText(ActivityUploads.this, "Something went wrong", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        dialog.dismiss();
                        Toast.makeText(ActivityUploads.this, "Update Successful", Toast.LENGTH_SHORT).show();
                        // The reply is the entry's link after the update and replaces field3
                        // before the row is redrawn.
                        upload.setField3(responseString);
                        uploadList.set(position, upload);
                        adapterUploads.notifyItemChanged(position);
                        checkEmpty();
                    } catch (IOException e) {
                        e.printStackTrace();
                        pdUploading.dismiss();
                        Toast.makeText(ActivityUploads.this, "Something went wrong", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    pdUploading.dismiss();
                    Toast.makeText(ActivityUploads.this, "Something went wrong", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                pdUploading.dismiss();
                Toast.makeText(ActivityUploads.this, "Something went wrong", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Notice form for a new notice or for editing the one at position. The image is optional and
     * is picked with type 0 into uriImage. Only a non-empty trimmed title is required before
     * SendNotice or UpdateNotice runs.
     */
    public void showDialogSendNotice(final Upload upload, final boolean edit, final int position) {
        dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_add_notification);
        // Clearing uriImage and filename on dismiss keeps an image from this dialog out of the
        // next notice or gallery upload.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface arg0) {
                uriImage = null;
                filename = null;
            }
        });
        TextView tvNote = dialog.findViewById(R.id.tvNote);
        ivUpload = dialog.findViewById(R.id.ivUpload);
        TextView btnSend = dialog.findViewById(R.id.btnSend);
        tvFilename = dialog.findViewById(R.id.tvFilename);
        etDetails = dialog.findViewById(R.id.etDetails);
        etTitle = dialog.findViewById(R.id.etTitle);
        pdUploading = getProgressDialogUploading();
        ivUpload.setImageResource(R.drawable.ic_select_image);
        String note = "Note:"
                + " You will be notified once your notification is approved";
        tvNote.setText(note, TextView.BufferType.SPANNABLE);
        Spannable s1 = (Spannable) tvNote.getText();
        ForegroundColorSpan f1 = new ForegroundColorSpan(getResources().getColor(R.color.colorBlack));
        // 'notification' is two letters longer than 'submission', so the text is 61 characters and
        // the span ends at 61.
        s1.setSpan(f1, 5, 61, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ivUpload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                type = 0;
                requestPermissions();
            }
        });
        if (edit) {
            etTitle.setText(upload.getField1());
            etDetails.setText(upload.getField5());
            // Only a stored image link is previewed, and the button reads Save in edit mode.
            if (!upload.getField3().equals("")) {
                RequestOptions options = new RequestOptions().override(ivUpload.getWidth(), ivUpload.getHeight());
                Glide.with(getApplicationContext())
                        .load(upload.getField3())
                        .apply(options)
                        .into(ivUpload);
            }
            btnSend.setText("Save");
        }
        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (etTitle.getText().toString().trim().length() == 0) {
                    Toast.makeText(ActivityUploads.this, "Add a title for this notification", Toast.LENGTH_SHORT).show();
                } else if (Tools.isOnline(getApplicationContext())) {
                    // A fresh progress dialog per send, titled for the chosen path before the task
                    // shows it.
                    pdUploading = getProgressDialogUploading();
                    if (edit) {
                        pdUploading.setTitle("Updating Notice");
                        pdUploading.setMessage("Please wait while we update the notice");
                        new UpdateNotice(upload, position).execute();
                    } else {
                        pdUploading.setTitle("Uploading Notice");
                        pdUploading.setMessage("Please wait while we upload your notice");
                        new SendNotice().execute();
                    }
                } else {
                    Toast.makeText(ActivityUploads.this, "No internet connection", Toast.LENGTH_SHORT).show();
                }
            }
        });
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        if (dialog.getWindow() != null) {
            lp.copyFrom(dialog.getWindow().getAttributes());
            lp.width = getResources().getDisplayMetrics().widthPixels / 10 * 9;
            dialog.show();
            dialog.getWindow().setAttributes(lp);
        }
    }

    /**
     * Reuses the paper layout with the subject, major/minor and file name views hidden, leaving
     * only the image picker and the upload button. An image is required, and InsertGallery sends
     * it.
     */
    public void showDialogAddGallery() {
        dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_add_paper);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface arg0) {
                uriImage = null;
                filename = null;
            }
        });
        TextView tvNote = dialog.findViewById(R.id.tvNote);
        ivUpload = dialog.findViewById(R.id.ivUpload);
        btnUpload = dialog.findViewById(R.id.btnUpload);
        tvFilename = dialog.findViewById(R.id.tvFilename);
        ivUpload.setImageResource(R.drawable.ic_select_image);
        View spSubject = dialog.findViewById(R.id.spSubject);
        View tvSubject = dialog.findViewById(R.id.tvSubject);
        View radioGroup = dialog.findViewById(R.id.radioGroup);
        View rlSubject = dialog.findViewById(R.id.rlSubject);
        // These views must exist in the paper layout, since they are hidden without null checks.
        spSubject.setVisibility(View.GONE);
        tvSubject.setVisibility(View.GONE);
        radioGroup.setVisibility(View.GONE);
        rlSubject.setVisibility(View.GONE);
        // Hidden at first; a later pick still makes it visible with the file name, because
        // onSelectFromGalleryResult does that for every dialog.
        tvFilename.setVisibility(View.GONE);
        // Built with the faculty defaults; InsertGallery sets its own title and message before
        // showing it.
        pdUploading = getProgressDialogUploading();
        String note = "Note:"
                + " You will be notified once your submission is approved";
        tvNote.setText(note, TextView.BufferType.SPANNABLE);
        Spannable s1 = (Spannable) tvNote.getText();
        ForegroundColorSpan f1 = new ForegroundColorSpan(getResources().getColor(R.color.colorBlack));
        s1.setSpan(f1, 5, 59, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ivUpload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                type = 0;
                requestPermissions();
            }
        });
        btnUpload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Tools.isOnline(getApplicationContext())) {
                    // The check guarantees InsertGallery a non-null uriImage, which it reads
                    // without a check of its own.
                    if (uriImage == null) {
                        Toast.makeText(ActivityUploads.this, "Please select an image to upload", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    new InsertGallery().execute();
                } else {
                    Toast.makeText(ActivityUploads.this, "No internet connection", Toast.LENGTH_SHORT).show();
                }
            }
        });
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        if (dialog.getWindow() != null) {
            lp.copyFrom(dialog.getWindow().getAttributes());
            lp.width = getResources().getDisplayMetrics().widthPixels / 10 * 9;
            dialog.show();
            dialog.getWindow().setAttributes(lp);
        }
    }

    /**
     * Asks for confirmation before deleteItem; Cancel only closes the alert.
     */
    public void showDeleteAlertBox(final Upload upload, final int position) {
        new AlertDialog.Builder(this)
                .setTitle("Delete Upload")
                .setMessage("Are you sure you want to delete this item?")
                .setPositiveButton("Proceed", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        deleteItem(upload, position);
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                    }
                })
                .show();
    }

    /**
     * Deletes the entry by id and sends its stored file path, field3 with the URL prefix removed.
     * For type 4 items with a non-empty field6 a second path comes from field6. Both 'Success' and
     * 'Not Found' remove the row at position, so an item already gone on the server also
     * disappears locally.
     */
    public void deleteItem(final Upload upload, final int position) {
        pdUploading = getProgressDialogUploading();
        pdUploading.setTitle("Deleting Item");
        pdUploading.setMessage("Please wait while we delete this item");
        pdUploading.show();
        String gFilename = "";
        if (upload.getType() == 4 && !upload.getField6().equals(""))
            gFilename = upload.getField6().replace("https://uploads.example/", "");
        Call<ResponseBody> call = Tools.getApi(this).deleteItem(upload.getId(), upload.getField3().replace("https://uploads.example/", ""), gFilename, 7);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.body() != null) {
                    try {
                        String responseString = response.body().string();
                        if (responseString.equals("Not Found") || responseString.equals("Success")) {
                            Toast.makeText(ActivityUploads.this, "Deleted Successful", Toast.LENGTH_SHORT).show();
                            // position comes from the caller and must still index this entry;
                            // later rows shift up, which the full refresh redraws.
                            uploadList.remove(position);
                            adapterUploads.notifyDataSetChanged();
                            checkEmpty();
                        } else {
                            Toast.makeText(ActivityUploads.this, "Something went wrong", Toast.LENGTH_SHORT).show();
                        }
                    } catch (IOException e) {
                        // A failed body read shows no toast; the dialog is still dismissed below.
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(ActivityUploads.this, "Something went wrong", Toast.LENGTH_SHORT).show();
                }
                pdUploading.dismiss();
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                pdUploading.dismiss();
                Toast.makeText(ActivityUploads.this, "Something went wrong", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Requests storage and camera together, then shows the picker that fits type: type 1 opens the
     * PDF chooser directly, other types get a Take Photo or Choose file choice, where Choose file
     * uses fileIntent for type 2 and galleryIntent otherwise. type must be set before calling.
     */
    private void requestPermissions() {
        Dexter.withActivity(this)
                .withPermissions(
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.CAMERA
                )
                .withListener(new MultiplePermissionsListener() {
                    @Override
                    public void onPermissionsChecked(MultiplePermissionsReport report) {
                        if (report.areAllPermissionsGranted()) {
                            if (type == 1)
                                galleryIntent();
                            else {
                                final CharSequence[] items = {"Take Photo", "Choose file"};
                                AlertDialog.Builder builder = new AlertDialog.Builder(ActivityUploads.this);
                                builder.setTitle("Add File");
                                builder.setItems(items, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int item) {
                                        if (items[item].equals("Take Photo"))
                                            cameraIntent();
                                        else if (items[item].equals("Choose file")) {
                                            if (type == 2)
                                                fileIntent();
                                            else
                                                galleryIntent();
                                        }
                                    }
                                });
                                builder.show();
                            }
                        }
                        // Checked apart from the grant result, so any permanently denied
                        // permission leads to the settings prompt whether or not the others were
                        // granted.
                        if (report.isAnyPermissionPermanentlyDenied()) {
                            showSettingsDialog();
                        }
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                        // Continues the request without showing an explanation first.
                        token.continuePermissionRequest();
                    }
                })
                .onSameThread()
                .check();
    }

    /**
     * Offers the app's settings page, since permanently denied permissions can only be granted
     * there.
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
     * Opens this app's details page in system settings. The package literal must match the
     * installed package for the right page to open.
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
     * Runs only if some app handles image capture. The photo goes to '<millis>.jpg' in the public
     * directory named after the app, exposed through the FileProvider authority, and the name
     * stays in filename so later uploads reuse it. Request code 1 routes the result to
     * onCaptureImageResult.
     */
    private void cameraIntent() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (intent.resolveActivity(getPackageManager()) != null) {
            filename = System.currentTimeMillis() + ".jpg";
            // The directory must exist before the camera app writes into it.
            Tools.createDirIfNotExists(getString(R.string.app_name));
            File file = new File(Environment.getExternalStoragePublicDirectory(getString(R.string.app_name)) + "/" + filename);
            uriCamera = FileProvider.getUriForFile(this, "com.ralnerio.hub.provider", file);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uriCamera);
            startActivityForResult(intent, 1);
        }
    }

    /**
     * type 0 asks for images and type 1 for PDFs; every caller reaches it with one of those two.
     * Request code 0 routes the pick to onSelectFromGalleryResult.
     */
    private void galleryIntent() {
        Intent intent = new Intent();
        if (type == 0)
            intent.setType("image/*");
        else if (type == 1)
            intent.setType("application/pdf");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, "Select File"), 0);
    }

    private void fileIntent() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        String[] mimeTypes = {"image/*", "application/pdf"};
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
        startActivityForResult(Intent.createChooser(intent, "Select File"), 0);
    }

    /**
     * Stores the picked URI in the slot for type, then previews it: a 'pdf' extension shows the
     * PDF icon, anything else is decoded to a bitmap and loaded into ivUpload. The label shows the
     * last path segment, or 'File Selected' when that segment has no dot.
     */
    private void onSelectFromGalleryResult(Intent data) {
        if (data != null) {
            String tempFilename = null;
            // Stays empty when the URI is null, and an empty extension is handled as not a PDF.
            String extension = "";
            if (type == 0) {
                uriImage = data.getData();
                if (uriImage != null) {
                    tempFilename = FileUtils.getPath(getApplicationContext(), uriImage);
                    extension = FileUtils.getExtension(getApplicationContext(), uriImage);
                }
            } else if (type == 1) {
                uriCV = data.getData();
                if (uriCV != null) {
                    tempFilename = FileUtils.getPath(getApplicationContext(), uriCV);
                    extension = FileUtils.getExtension(getApplicationContext(), uriCV);
                }
            } else {
                uriPaper = data.getData();
                if (uriPaper != null) {
                    tempFilename = FileUtils.getPath(getApplicationContext(), uriPaper);
                    extension = FileUtils.getExtension(getApplicationContext(), uriPaper);
                }
            }
            if (ivUpload != null) {
                if (extension.equals("pdf")) {
                    ivUpload.setImageResource(R.drawable.ic_pdf);
                    ivUpload.setBackgroundResource(R.drawable.bg_image_message);
                } else {
                    try {
                        // getBitmap reads the whole image through the content resolver; an
                        // IOException only skips the preview, while the URI stays selected for
                        // upload.
                        Bitmap bm = MediaStore.Images.Media.getBitmap(getApplicationContext().getContentResolver(), data.getData());
                        RequestOptions options = new RequestOptions().override(ivUpload.getWidth(), ivUpload.getHeight());
                        Glide.with(getApplicationContext())
                                .load(bm)
                                .apply(options)
                                .placeholder(R.drawable.ic_file_selected)
                                .into(ivUpload);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            if (tempFilename != null) {
                // '/storage/Download/notes.pdf' gives 'notes.pdf'. A path without '/' is used
                // whole, since lastIndexOf returns -1 and the substring starts at 0.
                String name = tempFilename.substring(tempFilename.lastIndexOf("/") + 1);
                if (!name.contains(".")) {
                    tvFilename.setVisibility(View.VISIBLE);
                    tvFilename.setText("File Selected");
                } else {
                    tvFilename.setVisibility(View.VISIBLE);
                    tvFilename.setText(name);
                }
            }
        }
    }

    /**
     * The camera wrote its image to the URI that cameraIntent chose; only now does it become the
     * slot for this type, so a cancelled capture keeps the previous pick.
     */
    private void onCaptureImageResult() {
        // type 1 never reaches the camera, because both choosers send it straight to the PDF
        // picker, so every non-zero type here is a paper.
        if (type == 0) {
            uriImage = uriCamera;
            Glide.with(getApplicationContext()).load(uriImage).into(ivUpload);
        } else {
            uriPaper = uriCamera;
            Glide.with(getApplicationContext()).load(uriPaper).into(ivUpload);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A successful result on request code 100 reopens the same chooser that requestPermissions
        // shows once permissions are granted, and it uses the current type.
        if (requestCode == 100 && resultCode == RESULT_OK) {
            if (type == 1)
                galleryIntent();
            else {
                final CharSequence[] items = {"Take Photo", "Choose file"};
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Add File");
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        if (items[item].equals("Take Photo"))
                            cameraIntent();
                        else if (items[item].equals("Choose file")) {
                            if (type == 2)
                                fileIntent();
                            else
                                galleryIntent();
                        }
                    }
                });
                builder.show();
            }
        }
        // Only OK results are handled: 0 is a file pick and 1 a camera capture. A cancelled
        // capture leaves uriCamera unused and the previous pick in place.
        if (resultCode == RESULT_OK) {
            if (requestCode == 0)
                onSelectFromGalleryResult(data);
            else if (requestCode == 1)
                onCaptureImageResult();
        }
    }

    /**
     * Collects the college's subjects from rows that each hold a tilde list, keeping the first
     * occurrence of each name: rows 'Math~Physics' and 'Physics~Chem' give [Math, Physics, Chem].
     * The list is replaced only when a body arrives; the paper dialog sorts its own copy.
     */
    private void fetchAllSubjects() {
        Call<JsonObject> call = Tools.getApi(this).getAllSubjects(db.getProfile().getCollege(), 9);
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                JsonObject jsonObject = response.body();
                if (jsonObject != null) {
                    allSubjectList = new ArrayList<>();
                    JsonArray subjectArray = jsonObject.get("subjects").getAsJsonArray();
                    for (int i = 0; i < subjectArray.size(); i++) {
                        JsonObject object = subjectArray.get(i).getAsJsonObject();
                        String subjects = object.get("subjects").getAsString();
                        String[] subjectArr = subjects.split("~");
                        for (String subject : subjectArr)
                            if (!allSubjectList.contains(subject))
                                allSubjectList.add(subject);
                    }
                } else Toast.makeText(ActivityUploads.this, "Something went wrong", Toast.LENGTH_SHORT).show();
                // Dismisses the dialog fetchUploads showed; whichever request finishes first hides
                // it.
                pdLoading.dismiss();
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                pdLoading.dismiss();
                String message = t.getMessage();
                // An 'end of input' failure is reported as not available yet instead of the
                // generic error.
                if (message != null && message.toLowerCase().contains("end of input"))
                    Toast.makeText(ActivityUploads.this, "Not available yet", Toast.LENGTH_SHORT).show();
                else
                    Toast.makeText(ActivityUploads.this, "Something went wrong", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Builds a fresh non-cancelable spinner dialog, stores it in pdUploading and returns it, so
     * callers that assign the result store the same object again. The title and message default to
     * the faculty insert text; other flows set their own before showing it.
     */
    private ProgressDialog getProgressDialogUploading() {
        pdUploading = new ProgressDialog(this, R.style.MyAlertDialogStyle);
        pdUploading.setTitle("Adding Faculty");
        pdUploading.setMessage("Please wait while we add the faculty");
        pdUploading.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pdUploading.setCancelable(false);
        pdUploading.setIndeterminate(true);
        return pdUploading;
    }

    /**
     * Not cancelable, so it stays until one of the startup callbacks dismisses it.
     */
    private ProgressDialog getProgressDialog() {
        ProgressDialog pd = new ProgressDialog(this, R.style.MyAlertDialogStyle);
        pd.setTitle("Loading your Uploads");
        pd.setMessage("Please wait...");
        pd.setCancelable(false);
        return pd;
    }

    /**
     * Shown instead of fetching the uploads when init finds no connection.
     */
    private void showSnackBar() {
        Snackbar.make(findViewById(android.R.id.content), "No internet connection", Snackbar.LENGTH_SHORT).show();
    }

    /**
     * Unregistering first keeps repeated resumes from registering the receiver again for the same
     * actions; the three filters match the actions handled in initBroadcastReceiver.
     */
    @Override
    protected void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, new IntentFilter("addedCommittee"));
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, new IntentFilter("updatedCommittee"));
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, new IntentFilter("addedDoc"));
    }

    /**
     * The receiver stays registered while paused or stopped, so broadcasts from the add screens
     * still reach the list; it is removed only here.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
    }

    /**
     * Toggles the empty-state text after every change to uploadList.
     */
    private void checkEmpty() {
        if (uploadList.isEmpty()) {
            tvEmpty.setVisibility(View.VISIBLE);
        } else {
            tvEmpty.setVisibility(View.GONE);
        }
    }

    /**
     * Edits an existing notice in three steps: onPreExecute reads the form on the UI thread and
     * copies title and details into the Upload, doInBackground prepares an optional new image off
     * the UI thread, and onPostExecute sends the request whose reply becomes the stored link.
     */
    public class UpdateNotice extends AsyncTask<Void, Void, String> {
        private Upload upload;
        private int position;
        private RequestBody rbTitle, rbSender, rbFilename, rbLink, rbTimestamp, rbDetails;
        private MultipartBody.Part part = null;

        UpdateNotice(Upload upload, int position) {
            this.upload = upload;
            this.position = position;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // pdUploading was titled by the submit handler before execute.
            pdUploading.show();
            String mySqlId = db.getProfile().getSqlId();
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(getString(R.string.date_format), Locale.getDefault());
            String currentTimeStamp = simpleDateFormat.format(new Date());
            upload.setField1(etTitle.getText().toString().trim());
            upload.setField5(etDetails.getText().toString().trim());
            rbTitle = RequestBody.create(MediaType.parse("text/plain"), upload.getField1());
            rbSender = RequestBody.create(MediaType.parse("text/plain"), mySqlId);
            // rbLink starts as the stored URL and rbFilename as its path without the URL prefix;
            // doInBackground clears one of them.
            rbLink = RequestBody.create(MediaType.parse("text/plain"), upload.getField3());
            rbDetails = RequestBody.create(MediaType.parse("text/plain"), upload.getField5());
            rbTimestamp = RequestBody.create(MediaType.parse("text/plain"), currentTimeStamp);
            rbFilename = RequestBody.create(MediaType.parse("text/plain"), upload.getField3().replace("https://uploads.example/", ""));
        }

        @Override
        protected String doInBackground(Void... params) {
            // With a new image the link part is emptied and the old path kept; without one the
            // filename part is emptied, the same pairing as in updateFaculty.
            if (uriImage != null) {
                String picturePath = FileUtils.getPath(ActivityUploads.this, uriImage);
                // Images over 700000 bytes are compressed toward that size first: a 2 MB photo is
                // compressed, a 500 KB one is sent as is.
                int max_size = 700000;
                File file = new File(picturePath);
                if (file.length() > max_size)
                    file = Tools.compressImage(ActivityUploads.this, picturePath, max_size, false);
                RequestBody fileRequest = RequestBody.create(MediaType.parse("image/*"), file);
                // Uses the activity's filename, which is set after a camera capture in this
                // dialog, so that name is reused; otherwise a new '<millis>.jpg' name is made.
                if (filename == null)
                    filename = System.currentTimeMillis() + ".jpg";
                part = MultipartBody.Part.createFormData("file", filename, fileRequest);
                rbLink = RequestBody.create(MediaType.parse("text/plain"), "");
            } else {
                rbFilename = RequestBody.create(MediaType.parse("text/plain"), "");
            }
            // The result is not used; onPostExecute only needs the fields set above.
            return null;
        }

        @Override
        protected void onPostExecute(String file_path) {
            // Runs on the UI thread once the file part is ready, and Retrofit delivers its
            // callbacks on the main thread, so the list and dialogs are changed directly.
            Tools.getApi(ActivityUploads.this)
                    .insertNotice(upload.getId(), db.getProfile().getCollege(), rbTitle, rbSender, rbFilename, rbLink, part, rbTimestamp, rbDetails, 2, 5)
                    .enqueue(new Callback<ResponseBody>() {
                        @Override
                        public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                            if (response.body() != null) {
                                try {
                                    String responseString = response.body().string();
                                    pdUploading.dismiss();
                                    if (responseString.equals("Error")) {
                                        Toast.makeText(ActivityUploads.this, "Something went wrong", Toast.LENGTH_SHORT).show();
                                        return;
                                    }
                                    // The reply is the notice's link after the update and replaces
                                    // field3 before the row at position is redrawn.
                                    upload.setField3(responseString);
                                    uploadList.set(position, upload);
                                    adapterUploads.notifyItemChanged(position);
                                    checkEmpty();
                                    // Dismissing the form also clears uriImage and filename
                                    // through its listener.
                                    dialog.dismiss();
                                    Toast.makeText(ActivityUploads.this, "Update Successful", Toast.LENGTH_SHORT).show();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    pdUploading.dismiss();
                                    Toast.makeText(ActivityUploads.this, "Something went wrong", Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                pdUploading.dismiss();
                                Toast.makeText(ActivityUploads.this, "Something went wrong", Toast.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                            pdUploading.dismiss();
                            Toast.makeText(ActivityUploads.this, "Something went wrong", Toast.LENGTH_SHORT).show();
                        }
                    });
        }
    }

    /**
     * Creates a notice: onPreExecute captures title, details, sender id and a timestamp,
     * doInBackground attaches the image only when one was picked, and onPostExecute sends it. On
     * an 'id~link' reply a non-cancelable success alert appears, and the local row is added only
     * when its Ok is tapped.
     */
    public class SendNotice extends AsyncTask<Void, Void, String> {
        /**
         * This filename shadows the activity field and nothing assigns it before doInBackground,
         * so each notice image gets a fresh '<millis>.jpg' name, even after a camera capture.
         */
        private String mySqlId, currentDate, filename;
        private RequestBody rbTitle, rbSender, rbLink, rbTimestamp, rbDetails;
        private MultipartBody.Part part = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pdUploading.show();
            mySqlId = db.getProfile().getSqlId();
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(getString(R.string.date_format), Locale.getDefault());
            currentDate = simpleDateFormat.format(new Date());
            rbTitle = RequestBody.create(MediaType.parse("text/plain"), etTitle.getText().toString().trim());
            rbSender = RequestBody.create(MediaType.parse("text/plain"), mySqlId);
            // A new notice has no stored link yet, so the link part is empty.
            rbLink = RequestBody.create(MediaType.parse("text/plain"), "");
            rbDetails = RequestBody.create(MediaType.parse("text/plain"), etDetails.getText().toString().trim());
            rbTimestamp = RequestBody.create(MediaType.parse("text/plain"), currentDate);
        }

        @Override
        protected String doInBackground(Void... params) {
            if (uriImage != null) {
                String picturePath = FileUtils.getPath(ActivityUploads.this, uriImage);
                int max_size = 700000;
                File file = new File(picturePath);
                if (file.length() > max_size)
                    file = Tools.compressImage(ActivityUploads.this, picturePath, max_size, false);
                RequestBody fileRequest = RequestBody.create(MediaType.parse("image/*"), file);
                if (filename == null)
                    filename = System.currentTimeMillis() + ".jpg";
                part = MultipartBody.Part.createFormData("file", filename, fileRequest);
            }
            return null;
        }

        @Override
        protected void onPostExecute(String file_path) {
            Tools.getApi(ActivityUploads.this)
                    .insertNotice(0, db.getProfile().getCollege(), rbTitle, rbSender, null, rbLink, part, rbTimestamp, rbDetails, 0, 5)
                    .enqueue(new Callback<ResponseBody>() {
                        @Override
                        public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                            if (response.body() != null) {
                                try {
                                    final String responseString = response.body().string();
                                    if (responseString.equals("Error")) {
                                        pdUploading.dismiss();
                                        Toast.makeText(ActivityUploads.this, "Something went wrong", Toast.LENGTH_SHORT).show();
                                    } else {
                                        pdUploading.dismiss();
                                        new AlertDialog.Builder(ActivityUploads.this)
                                                .setTitle("Success")
                                                .setMessage("Your notification has been sent for approval. It will be added soon")
                                                .setCancelable(false)
                                                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialogInterface, int which) {
                                                        // The form is dismissed here, after the alert, so it
                                                        // stays behind the success message until Ok is
                                                        // tapped.
                                                        dialog.dismiss();
                                                        // A reply '57~path' gives id 57 and the link 'path';
                                                        // the rest comes from the current form, the sender
                                                        // id and the timestamp captured in onPreExecute.
                                                        Upload upload = new Upload(
                                                                Integer.parseInt(responseString.split("~", -1)[0]),
                                                                5, 0,
                                                                etTitle.getText().toString(),
                                                                mySqlId,
                                                                responseString.split("~", -1)[1],
                                                                currentDate,
                                                                etDetails.getText().toString().trim(),
                                                                null, null, null, null, null, 0, 0);
                                                        uploadList.add(0, upload);
                                                        adapterUploads.notifyDataSetChanged();
                                                        recyclerView.scrollToPosition(0);
                                                        checkEmpty();
                                                    }
                                                }).show();
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    pdUploading.dismiss();
                                    Toast.makeText(ActivityUploads.this, "Something went wrong", Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                pdUploading.dismiss();
                                Toast.makeText(ActivityUploads.this, "Something went wrong", Toast.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                            pdUploading.dismiss();
                            Toast.makeText(ActivityUploads.this, "Something went wrong", Toast.LENGTH_SHORT).show();
                        }
                    });
        }
    }

    /**
     * Edits a paper: onPreExecute copies subject, major/minor and a new timestamp into the Upload,
     * doInBackground decides the format and builds the file part if a new file was picked, and
     * onPostExecute sends the update and stores the reply as the link.
     */
    public class UpdatePaper extends AsyncTask<Void, Void, String> {
        private Upload upload;
        private int position;
        /**
         * 0 for an image and 1 for a PDF, starting from the entry's stored value so an edit
         * without a new file keeps it.
         */
        private int format;
        private RequestBody rbTitle, rbTimestamp, rbCredits, rbLink, rbFilename;
        private MultipartBody.Part part = null;

        UpdatePaper(Upload upload, int position) {
            this.upload = upload;
            this.position = position;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pdUploading.show();
            String sqlId = db.getProfile().getSqlId();
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(getString(R.string.date_format), Locale.getDefault());
            String currentTimeStamp = simpleDateFormat.format(new Date());
            upload.setiField1(majorMinor);
            upload.setField1(subjectTitle);
            upload.setField4(currentTimeStamp);
            rbTitle = RequestBody.create(MediaType.parse("text/plain"), subjectTitle);
            rbTimestamp = RequestBody.create(MediaType.parse("text/plain"), currentTimeStamp);
            rbCredits = RequestBody.create(MediaType.parse("text/plain"), String.valueOf(sqlId));
            rbLink = RequestBody.create(MediaType.parse("text/plain"), upload.getField3());
            // rbLink holds the stored URL and rbFilename its path without the URL prefix;
            // doInBackground empties one of them.
            rbFilename = RequestBody.create(MediaType.parse("text/plain"), upload.getField3().replace("https://uploads.example/", ""));
        }

        @Override
        protected String doInBackground(Void... params) {
            format = upload.getiField2();
            if (uriPaper != null) {
                String picturePath = FileUtils.getPath(ActivityUploads.this, uriPaper);
                int max_size = 700000;
                File file = new File(picturePath);
                String extension = FileUtils.getExtension(ActivityUploads.this, uriPaper);
                // A 'pdf' extension gives format 1 and a '.pdf' name; anything else counts as an
                // image, format 0, is compressed above 700000 bytes and gets a '.jpg' name.
                format = 1;
                String fileExtension = ".jpg";
                if (!extension.equals("pdf")) {
                    format = 0;
                    if (file.length() > max_size)
                        file = Tools.compressImage(ActivityUploads.this, picturePath, max_size, false);
                } else {
                    fileExtension = ".pdf";
                }
                RequestBody fileRequest = RequestBody.create(MediaType.parse("*/*"), file);
                if (filename == null)
                    filename = System.currentTimeMillis() + fileExtension;
                // Written into the Upload so the refreshed row and a later edit's preview check
                // match what was sent.
                upload.setiField2(format);
                part = MultipartBody.Part.createFormData("file", filename, fileRequest);
                rbLink = RequestBody.create(MediaType.parse("text/plain"), "");
            } else {
                // Without a new file the filename part is emptied and rbLink keeps the stored URL.
                rbFilename = RequestBody.create(MediaType.parse("text/plain"), "");
            }
            return null;
        }

        @Override
        protected void onPostExecute(String file_path) {
            // majorMinor is read from the activity field at send time; the submit handler set it
            // before execute.
            Tools.getApi(ActivityUploads.this)
                    .insertPaper(upload.getId(), rbFilename, -1, rbTitle, rbCredits, rbLink, part, rbTimestamp, majorMinor, format, 2, 1)
                    .enqueue(new Callback<ResponseBody>() {
                        @Override
                        public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                            if (response.body() != null) {
                                try {
                                    final String responseString = response.body().string();
                                    if (responseString.equals("Error")) {
                                        pdUploading.dismiss();
                                        Toast.makeText(ActivityUploads.this, "Something went wrong", Toast.LENGTH_SHORT).show();
                                    } else {
                                        pdUploading.dismiss();
                                        // The reply is the paper's link after the update; only the
                                        // row at position is redrawn.
                                        upload.setField3(responseString);
                                        uploadList.set(position, upload);
                                        adapterUploads.notifyItemChanged(position);
                                        checkEmpty();
                                        dialog.dismiss();
                                        Toast.makeText(ActivityUploads.this, "Update Successful", Toast.LENGTH_SHORT).show();
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    pdUploading.dismiss();
                                    Toast.makeText(ActivityUploads.this, "Something went wrong", Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                pdUploading.dismiss();
                                Toast.makeText(ActivityUploads.this, "Something went wrong", Toast.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                            pdUploading.dismiss();
                            Toast.makeText(ActivityUploads.this, "Something went wrong", Toast.LENGTH_SHORT).show();
                        }
                    });
        }
    }

    /**
     * Uploads one gallery image: onPreExecute sets the dialog text and the text parts,
     * doInBackground compresses and attaches uriImage, and onPostExecute sends it, adding the new
     * row after the success alert's Ok.
     */
    public class InsertGallery extends AsyncTask<Void, Void, String> {
        private String currentDate;
        private RequestBody rbTimestamp, rbCredits, rbLink;
        /**
         * Shadows the activity's filename and starts null, so every gallery image gets a fresh
         * '<millis>.jpg' name, camera captures included.
         */
        private String filename;
        private MultipartBody.Part part = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pdUploading.setTitle("Uploading Image");
            pdUploading.setMessage("Please wait...");
            pdUploading.show();
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(getString(R.string.date_format), Locale.getDefault());
            currentDate = simpleDateFormat.format(new Date());
            rbTimestamp = RequestBody.create(MediaType.parse("text/plain"), currentDate);
            rbCredits = RequestBody.create(MediaType.parse("text/plain"), mySqlId);
            rbLink = RequestBody.create(MediaType.parse("text/plain"), "");
        }

        @Override
        protected String doInBackground(Void... params) {
            // uriImage is non-null here because the upload button refuses to start the task
            // without it.
            String picturePath = FileUtils.getPath(ActivityUploads.this, uriImage);
            int max_size = 700000;
            File file = new File(picturePath);
            // Same 700000-byte limit as the other image uploads; smaller files are sent unchanged.
            if (file.length() > max_size)
                file = Tools.compressImage(ActivityUploads.this, picturePath, max_size, false);
            RequestBody fileRequest = RequestBody.create(MediaType.parse("image/*"), file);
            if (filename == null)
                filename = System.currentTimeMillis() + ".jpg";
            part = MultipartBody.Part.createFormData("file", filename, fileRequest);
            return null;
        }

        @Override
        protected void onPostExecute(String file_path) {
            Tools.getApi(ActivityUploads.this)
                    .insertGallery(db.getProfile().getCollege(), rbCredits, rbLink, part, rbTimestamp, 0, 6)
                    .enqueue(new Callback<ResponseBody>() {
                        @Override
                        public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                            if (response.body() != null) {
                                try {
                                    final String responseString = response.body().string();
                                    if (responseString.equals("Error")) {
                                        pdUploading.dismiss();
                                        Toast.makeText(ActivityUploads.this, "Something went wrong", Toast.LENGTH_SHORT).show();
                                    } else {
                                        pdUploading.dismiss();
                                        new AlertDialog.Builder(ActivityUploads.this)
                                                .setTitle("Success")
                                                .setMessage("Your photo has been sent for approval. It will be added soon")
                                                .setCancelable(false)
                                                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialogInterface, int which) {
                                                        dialog.dismiss();
                                                        // The row carries the reply's id and link, the
                                                        // profile's first name and the timestamp from
                                                        // onPreExecute.
                                                        Upload upload = new Upload(
                                                                Integer.parseInt(responseString.split("~", -1)[0]),
                                                                6, 0,
                                                                null,
                                                                db.getProfile().getFirstName(),
                                                                responseString.split("~", -1)[1],
                                                                currentDate,
                                                                null,
                                                                null, null, null, null,
                                                                null, 0, 0);
                                                        uploadList.add(0, upload);
                                                        adapterUploads.notifyDataSetChanged();
                                                        recyclerView.scrollToPosition(0);
                                                        checkEmpty();
                                                    }
                                                }).show();
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    pdUploading.dismiss();
                                    Toast.makeText(ActivityUploads.this, "Something went wrong", Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                pdUploading.dismiss();
                                Toast.makeText(ActivityUploads.this, "Something went wrong", Toast.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                            pdUploading.dismiss();
                            Toast.makeText(ActivityUploads.this, "Something went wrong", Toast.LENGTH_SHORT).show();
                        }
                    });
        }
    }

    /**
     * Uploads a new paper with the chosen subject, major/minor and detected format; the file is
     * required, since the submit handler checks uriPaper before execute.
     */
    public class InsertPaper extends AsyncTask<Void, Void, String> {
        private RequestBody rbTitle, rbTimestamp, rbCredits, rbLink;
        private String currentDate;
        private int format;
        private MultipartBody.Part part = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pdUploading.show();
            String mySqlId = db.getProfile().getSqlId();
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(getString(R.string.date_format), Locale.getDefault());
            currentDate = simpleDateFormat.format(new Date());
            rbTitle = RequestBody.create(MediaType.parse("text/plain"), subjectTitle);
            rbTimestamp = RequestBody.create(MediaType.parse("text/plain"), currentDate);
            rbCredits = RequestBody.create(MediaType.parse("text/plain"), mySqlId);
            rbLink = RequestBody.create(MediaType.parse("text/plain"), "");
        }

        @Override
        protected String doInBackground(Void... params) {
            String picturePath = FileUtils.getPath(ActivityUploads.this, uriPaper);
            int max_size = 700000;
            File file = new File(picturePath);
            String extension = FileUtils.getExtension(ActivityUploads.this, uriPaper);
            // A 'pdf' extension keeps format 1 and the '.pdf' suffix; any other extension switches
            // to format 0, '.jpg' and compression above 700000 bytes.
            format = 1;
            String fileExtension = ".jpg";
            if (!extension.equals("pdf")) {
                format = 0;
                if (file.length() > max_size)
                    file = Tools.compressImage(ActivityUploads.this, picturePath, max_size, false);
            } else {
                fileExtension = ".pdf";
            }
            // Uses the activity's filename after a camera capture; otherwise the extension chosen
            // above decides the new name, e.g. '<millis>.pdf'.
            if (filename == null)
                filename = System.currentTimeMillis() + fileExtension;
            RequestBody fileRequest = RequestBody.create(MediaType.parse("*/*"), file);
            part = MultipartBody.Part.createFormData("file", filename, fileRequest);
            return null;
        }

        @Override
        protected void onPostExecute(String file_path) {
            // majorMinor and format are read when the request is built, after doInBackground has
            // set format.
            Tools.getApi(ActivityUploads.this)
                    .insertPaper(0, null, db.getProfile().getCollege(), rbTitle, rbCredits, rbLink, part, rbTimestamp, majorMinor, format, 0, 1)
                    .enqueue(new Callback<ResponseBody>() {
                        @Override
                        public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                            if (response.body() != null) {
                                try {
                                    final String responseString = response.body().string();
                                    if (responseString.equals("Error")) {
                                        pdUploading.dismiss();
                                        Toast.makeText(ActivityUploads.this, "Something went wrong", Toast.LENGTH_SHORT).show();
                                    } else {
                                        pdUploading.dismiss();
                                        new AlertDialog.Builder(ActivityUploads.this)
                                                .setTitle("Success")
                                                .setMessage("Your paper has been sent for approval. It will be added soon")
                                                .setCancelable(false)
                                                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialogInterface, int which) {
                                                        dialog.dismiss();
                                                        // The row reuses subjectTitle, majorMinor and format
                                                        // as sent. subjectTitle is read when Ok is tapped,
                                                        // after the dismiss listener ran, but that listener
                                                        // only clears uriPaper and filename.
                                                        Upload upload = new Upload(
                                                                Integer.parseInt(responseString.split("~", -1)[0]),
                                                                1, 0,
                                                                subjectTitle,
                                                                db.getProfile().getFirstName(),
                                                                responseString.split("~", -1)[1],
                                                                currentDate,
                                                                null,
                                                                null, null, null, null,
                                                                null, majorMinor, format);
                                                        uploadList.add(0, upload);
                                                        adapterUploads.notifyDataSetChanged();
                                                        recyclerView.scrollToPosition(0);
                                                        checkEmpty();
                                                    }
                                                }).show();
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    pdUploading.dismiss();
                                    Toast.makeText(ActivityUploads.this, "Something went wrong", Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                pdUploading.dismiss();
                                Toast.makeText(ActivityUploads.this, "Something went wrong", Toast.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                            pdUploading.dismiss();
                            Toast.makeText(ActivityUploads.this, "Something went wrong", Toast.LENGTH_SHORT).show();
                        }
                    });
        }
    }
}
