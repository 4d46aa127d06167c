/*
 * Edits one section of the résumé held in ActivityCV.resume, chosen by the "type" string in the
 * launching intent: basic info, contact details, hobbies, or one entry of a list section carried
 * as a CVExtra. onCreate reads the intent, init inflates the matching form into llMain, and each
 * init method fills its form and wires its own Save button. Each Save sends the values through
 * Tools.getApi and, once the server answers, updates the local copy, sends a local "resumeUpdated"
 * broadcast and finishes. List entries can carry a logo and attachments: requestPermissions leads
 * to a camera, gallery or document picker, and onActivityResult routes the result by request code.
 * setUploadFile then previews the file in the attachment dialog, or UploadFile sends it and stores
 * the returned link. The fields uri, filename and fileType carry state between these steps, so a
 * pick must set them before the upload reads them.
 */
package com.ralnerio.hub;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.InputType;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.ralnerio.hub.adapters.AdapterCVAttachments;
import com.ralnerio.hub.models.CVExtra;
import com.ralnerio.hub.models.Requirement;
import com.ralnerio.hub.utils.FileUtils;
import com.ralnerio.hub.utils.Tools;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * One instance edits a single section: init branches on type once, and each Save handler closes
 * over the views of that section's form.
 */
public class ActivityEditCVExtra extends AppCompatActivity {

    /**
     * Container that receives the chosen form layout; each init method adds exactly one inflated
     * view to it.
     */
    private LinearLayout llMain;
    /**
     * Entry being edited or added in list sections. In add mode onCreate replaces it with a blank
     * one, so getters return empty strings rather than null. Save writes the form values into it
     * before validation, and the server reply then overwrites its id, logo and attachments.
     */
    private CVExtra cvExtra;
    /**
     * type selects the section and goes into every broadcast. fileType records what the next
     * picked file is for ("Logo", or "Attachment" plus the dialog position) and is read again when
     * a pick or upload finishes. filename is the name given to the upload part and shown in the
     * dialog.
     */
    private String type, fileType, filename;
    /**
     * True when editing an existing entry, which is also the default when the extra is absent;
     * false means add, and then an empty id is sent on save.
     */
    private boolean isEditState;
    /**
     * Working list of the entry's attachments shown in the grid. Dialog saves and finished uploads
     * edit it, and only the server reply on save replaces cvExtra's list.
     */
    private ArrayList<Requirement> attachmentList;
    /**
     * File currently chosen for upload. It is reset to null each time the attachment dialog opens
     * or its remove button is tapped, and the dialog's Save treats null as no file chosen.
     */
    private Uri uri;
    /**
     * Camera output location reserved before the camera starts. It is copied into uri only when
     * the capture comes back with RESULT_OK, so a cancelled capture leaves uri unchanged.
     */
    private Uri uriPending;
    /**
     * Generated file name matching uriPending; it is copied into filename together with it.
     */
    private String pendingFilename;
    /**
     * Attachment dialog currently open; the upload callback dismisses it after a file attachment
     * is stored.
     */
    private Dialog dialog;
    /**
     * ivLogo is the entry's logo. ivThumbnail and ivRemove belong to the attachment dialog and are
     * reassigned each time that dialog is built.
     */
    private ImageView ivLogo, ivThumbnail, ivRemove;
    /**
     * Title and link inputs of the attachment dialog. They are kept as fields because
     * setUploadFile and the upload callback read them after showAttachmentDialog has returned.
     */
    private TextInputLayout tilTitle, tilLink;
    /**
     * Dialog views switched by setUploadFile and the remove button: a chosen file hides the link
     * input and the "or" label and shows the file's name.
     */
    private TextView tvOr, tvFilename;
    /**
     * Adapter over attachmentList; each change to the list below is followed by a notify call on
     * this adapter.
     */
    private AdapterCVAttachments adapterCVAttachments;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        type = getIntent().getStringExtra("type");
        // The cast needs the extra to hold a CVExtra. Its value is used only in edit mode, because
        // add mode replaces it on the next lines.
        cvExtra = (CVExtra) getIntent().getSerializableExtra("cvExtra");
        // Because the default is true, an intent without this extra opens in edit mode and must
        // then carry a cvExtra.
        isEditState = getIntent().getBooleanExtra("isEditState",true);
        // Blank entry with empty strings and an empty attachment list, so initCVExtras can call
        // getLogo().equals and copy the attachments without null checks.
        if(!isEditState) cvExtra = new CVExtra(0,"","","","","","","","","","",new ArrayList<Requirement>(),1);

        // init must run after type, cvExtra and isEditState are set, because it branches on type
        // and the list form reads the entry.
        init();
    }

    private void init() {
        setContentView(R.layout.layout_linear);

        llMain = findViewById(R.id.llMain);

        findViewById(R.id.clEdtResumeToolbar).setVisibility(View.VISIBLE);

        // Switching on a String throws NullPointerException when type is null, so the intent must
        // supply it. Any value not listed here, such as "Educations", falls through to the
        // list-entry form.
        switch (type){
            case "Basic Info": initBasicInfo(); break;
            case "Contact Details": initContactDetails(); break;
            case "Hobbies": initHobbies(); break;
            default: initCVExtras(); break;
        }

        // The toolbar's back button goes through onBackPressed, so it shows the same discard
        // prompt as the system back key.
        findViewById(R.id.ibEditResumeBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    private void initBasicInfo() {
        // The form's views can be found with the activity's findViewById only after addView has
        // attached the inflated layout to llMain.
        View inflatedView = getLayoutInflater().inflate(R.layout.layout_edit_basic_info,null);
        llMain.addView(inflatedView);

        ((TextView)findViewById(R.id.tvEditResumeTitle)).setText("Edit Basic Info");

        final TextInputLayout tilName = findViewById(R.id.tilName);
        final TextInputLayout tilGender = findViewById(R.id.tilGender);
        CheckBox cbGender = findViewById(R.id.cbGender);
        final TextInputLayout tilDob = findViewById(R.id.tilDob);
        CheckBox cbDob = findViewById(R.id.cbDob);
        final TextInputLayout tilMStatus = findViewById(R.id.tilMStatus);
        CheckBox cbMStatus = findViewById(R.id.cbMStatus);
        final TextInputLayout tilBloodGroup = findViewById(R.id.tilBloodGroup);
        CheckBox cbBloodGroup = findViewById(R.id.cbBloodGroup);
        final TextInputLayout tilSummary = findViewById(R.id.tilSummary);
        CheckBox cbSummary = findViewById(R.id.cbSummary);

        // Stored values are split on "~": "Male~1" fills the field with "Male" and ticks cbGender
        // because part 1 is "1", while "~0" gives an empty field and an unticked box. Each value
        // must contain the separator followed by its flag, otherwise index 1 is out of bounds.
        if(tilName.getEditText() != null) tilName.getEditText().setText(ActivityCV.resume.getName());
        if(tilGender.getEditText() != null) tilGender.getEditText().setText(ActivityCV.resume.getGender().split("~")[0]);
        if(ActivityCV.resume.getGender().split("~")[1].equals("1")) cbGender.setChecked(true);
        if(tilDob.getEditText() != null) tilDob.getEditText().setText(ActivityCV.resume.getDob().split("~")[0]);
        if(ActivityCV.resume.getDob().split("~")[1].equals("1")) cbDob.setChecked(true);
        if(tilMStatus.getEditText() != null) tilMStatus.getEditText().setText(ActivityCV.resume.getmStatus().split("~")[0]);
        if(ActivityCV.resume.getmStatus().split("~")[1].equals("1")) cbMStatus.setChecked(true);
        if(tilBloodGroup.getEditText() != null) tilBloodGroup.getEditText().setText(ActivityCV.resume.getBloodGroup().split("~")[0]);
        if(ActivityCV.resume.getBloodGroup().split("~")[1].equals("1")) cbBloodGroup.setChecked(true);
        // The summary uses the longer "!`~" separator. Saving must use that same separator, or the
        // flag will not be found the next time the form loads.
        if(tilSummary.getEditText() != null) tilSummary.getEditText().setText(ActivityCV.resume.getSummary().split("!`~")[0]);
        if(ActivityCV.resume.getSummary().split("!`~")[1].equals("1")) cbSummary.setChecked(true);

        // Gender, marital status and blood group are chosen from popup menus. The listener is set
        // on the inner EditText, so it fires when the field itself is tapped.
        tilGender.getEditText().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPopupWindow(tilGender, "Gender");
            }
        });

        tilDob.getEditText().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens on today's date each time, not on the stored date of birth.
                final Calendar c = Calendar.getInstance();
                DatePickerDialog datePickerDialog = new DatePickerDialog(ActivityEditCVExtra.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year,
                                          int monthOfYear, int dayOfMonth) {
                        // The stored text is the day, a space, the first three characters of the
                        // name Tools.getMonthFromInt returns for the zero-based month, a space,
                        // and the year. substring(0,3) requires that name to have at least three
                        // characters.
                        tilDob.getEditText().setText(String.valueOf(dayOfMonth).concat(" ")
                                        .concat(Tools.getMonthFromInt(monthOfYear).substring(0,3))
                                        .concat(" ").concat(String.valueOf(year)));
                    }
                }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));

                // Dates after now cannot be picked as a date of birth.
                datePickerDialog.getDatePicker().setMaxDate(System.currentTimeMillis());
                datePickerDialog.show();
            }
        });

        tilMStatus.getEditText().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPopupWindow(tilMStatus, "Marital Status");
            }
        });

        tilBloodGroup.getEditText().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPopupWindow(tilBloodGroup, "Blood Group");
            }
        });

        findViewById(R.id.tvEditResumeSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the name is required. Every other field may be empty and is then saved as
                // "~0" or "~1".
                if(tilName.getEditText().getText().toString().trim().equals("")){
                    Toast.makeText(ActivityEditCVExtra.this, "Enter your name", Toast.LENGTH_SHORT).show();
                    return;
                }

                final ProgressDialog progressDialog = getProgressDialog();
                progressDialog.show();

                // The name is trimmed but the other texts are sent as typed, each with its 0/1
                // flag appended exactly as the load code splits it. The hobbies argument is null
                // here; initHobbies uses the same API method with the other fields null instead.
                Tools.getApi(ActivityEditCVExtra.this).updateBasicInfo(tilName.getEditText().getText().toString().trim(),
                        tilGender.getEditText().getText().toString() + "~" + (cbGender.isChecked()?1:0),
                        tilMStatus.getEditText().getText().toString() + "~" + (cbMStatus.isChecked()?1:0),
                        tilDob.getEditText().getText().toString() + "~" + (cbDob.isChecked()?1:0),
                        tilBloodGroup.getEditText().getText().toString() + "~" + (cbBloodGroup.isChecked()?1:0),
                        tilSummary.getEditText().getText().toString() + "!`~" + (cbSummary.isChecked()?1:0),
                        null,
                        1).enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        // Retrofit calls onResponse for any HTTP reply, including error status
                        // codes, so the local copy below is updated whenever the server answers at
                        // all.
                        if(progressDialog.isShowing()) progressDialog.dismiss();

                        // The shared resume receives the same encoded strings that were sent, so
                        // the next time this screen opens it splits them the same way.
                        ActivityCV.resume.setName(tilName.getEditText().getText().toString().trim());
                        ActivityCV.resume.setGender(tilGender.getEditText().getText().toString() + "~" + (cbGender.isChecked()?1:0));
                        ActivityCV.resume.setDob(tilDob.getEditText().getText().toString() + "~" + (cbDob.isChecked()?1:0));
                        ActivityCV.resume.setmStatus(tilMStatus.getEditText().getText().toString() + "~" + (cbMStatus.isChecked()?1:0));
                        ActivityCV.resume.setBloodGroup(tilBloodGroup.getEditText().getText().toString() + "~" + (cbBloodGroup.isChecked()?1:0));
                        ActivityCV.resume.setSummary(tilSummary.getEditText().getText().toString() + "!`~" + (cbSummary.isChecked()?1:0));

                        // The local broadcast carries only the section type; the new values
                        // themselves are already in ActivityCV.resume.
                        Intent intent = new Intent("resumeUpdated");
                        intent.putExtra("type",type);
                        LocalBroadcastManager.getInstance(ActivityEditCVExtra.this).sendBroadcast(intent);

                        Toast.makeText(ActivityEditCVExtra.this, "Update Successful", Toast.LENGTH_SHORT).show();

                        finish();
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        if(progressDialog.isShowing()) progressDialog.dismiss();
                        // On network failure the form stays open with what was typed, so Save can
                        // be tapped again.
                        Toast.makeText(ActivityEditCVExtra.this, "Something went wrong", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    /**
     * Shows a popup menu anchored to the field and writes the chosen item's title into it.
     * menuName picks the menu: "Gender" and "Marital Status" each have their own, and any other
     * name gets the blood-group menu. An item titled "Select" clears the field instead, so a
     * stored value can be emptied.
     */
    private void showPopupWindow(final TextInputLayout textInputLayout, String menuName) {
        //Creating the instance of PopupMenu
        final PopupMenu popup = new PopupMenu(ActivityEditCVExtra.this, textInputLayout);

        //Inflating the Popup using xml file
        int resource;
        if(menuName.equals("Gender")) resource = R.menu.gender;
        else if(menuName.equals("Marital Status")) resource = R.menu.m_status;
        else resource = R.menu.blood_groups;
        popup.getMenuInflater().inflate(resource, popup.getMenu());

        //registering popup with OnMenuItemClickListener
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                popup.dismiss();

                if(textInputLayout.getEditText() != null){
                    if(item.getTitle().equals("Select"))
                        textInputLayout.getEditText().setText("");
                    else
                        textInputLayout.getEditText().setText(item.getTitle());
                }

                return true;
            }
        });

        popup.show(); //showing popup menu
    }

    /**
     * Fills the contact form from ActivityCV.resume and saves it back. Email and contact number
     * use "~" and the profile and both addresses use "!`~" before their 0/1 flag. The profile name
     * is only displayed here; Save sends just its flag and keeps the stored name.
     */
    private void initContactDetails() {
        View inflatedView = getLayoutInflater().inflate(R.layout.layout_edit_contact_details,null);
        llMain.addView(inflatedView);

        ((TextView)findViewById(R.id.tvEditResumeTitle)).setText("Edit Contact Details");

        final EditText etEmail = findViewById(R.id.etEmail);
        CheckBox cbEmail = findViewById(R.id.cbEmail);
        final EditText etContact = findViewById(R.id.etContact);
        CheckBox cbContact = findViewById(R.id.cbContact);
        final CheckBox cbProfile = findViewById(R.id.cbProfile);
        final EditText etPAddress = findViewById(R.id.etPAddress);
        CheckBox cbPAddress = findViewById(R.id.cbPAddress);
        final EditText etCAddress = findViewById(R.id.etCAddress);
        CheckBox cbCAddress = findViewById(R.id.cbCAddress);
        final CheckBox cbSame = findViewById(R.id.cbSame);

        etEmail.setText(ActivityCV.resume.getEmail().split("~")[0]);
        etContact.setText(ActivityCV.resume.getContact().split("~")[0]);
        ((TextView)findViewById(R.id.tvProfile)).setText("profilehub.example/" + ActivityCV.resume.getProfile().split("!`~")[0]);
        etPAddress.setText(ActivityCV.resume.getpAddress().split("!`~")[0]);
        etCAddress.setText(ActivityCV.resume.getcAddress().split("!`~")[0]);
        if(ActivityCV.resume.getEmail().split("~")[1].equals("1")) cbEmail.setChecked(true);
        if(ActivityCV.resume.getContact().split("~")[1].equals("1")) cbContact.setChecked(true);
        if(ActivityCV.resume.getProfile().split("!`~")[1].equals("1")) cbProfile.setChecked(true);
        if(ActivityCV.resume.getpAddress().split("!`~")[1].equals("1")) cbPAddress.setChecked(true);
        if(ActivityCV.resume.getcAddress().split("!`~")[1].equals("1")) cbCAddress.setChecked(true);

        // Shows a note that the username is changed in Settings, because this form has no input
        // for it.
        findViewById(R.id.ivInfo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(ActivityEditCVExtra.this, R.style.MyAlertDialogStyle)
                        .setMessage("You can change username by going to Settings")
                        .setPositiveButton("Ok", null)
                        .show();
            }
        });

        // Ticking "same" hides the current-address input. Its text is kept but ignored on save,
        // which copies the permanent address instead.
        cbSame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(((CompoundButton)v).isChecked()){
                    etCAddress.setVisibility(View.GONE);
                }
                else{
                    etCAddress.setVisibility(View.VISIBLE);
                }
            }
        });

        findViewById(R.id.tvEditResumeSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String cAddress = etCAddress.getText().toString().trim();
                // With cbSame ticked, the permanent address is saved as the current one as well,
                // whatever the hidden field still holds.
                if(cbSame.isChecked()){
                    cAddress = etPAddress.getText().toString().trim();
                }

                final ProgressDialog progressDialog = getProgressDialog();
                progressDialog.show();

                // Effectively final copy, so the callback stores exactly the current address that
                // was sent.
                final String finalCAddress = cAddress;
                // The name is resent unchanged from the stored resume, and the profile argument is
                // only the 0/1 flag.
                Tools.getApi(ActivityEditCVExtra.this).updateContactDetails(ActivityCV.resume.getName(),
                        etEmail.getText().toString().trim() + "~" + (cbEmail.isChecked()?1:0),
                        etContact.getText().toString().trim() + "~" + (cbContact.isChecked()?1:0),
                        cbProfile.isChecked()?1:0,
                        etPAddress.getText().toString().trim() + "!`~" + (cbPAddress.isChecked()?1:0),
                        cAddress + "!`~" + (cbCAddress.isChecked()?1:0),
                        2).enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        if(progressDialog.isShowing()) progressDialog.dismiss();

                        ActivityCV.resume.setEmail(etEmail.getText().toString().trim() + "~" + (cbEmail.isChecked()?1:0));
                        ActivityCV.resume.setContact(etContact.getText().toString().trim() + "~" + (cbContact.isChecked()?1:0));
                        // The profile keeps its stored name part and takes the new flag, e.g.
                        // "user1!`~0" with the box ticked becomes "user1!`~1".
                        ActivityCV.resume.setProfile(ActivityCV.resume.getProfile().split("!`~")[0] + "!`~" + (cbProfile.isChecked()?1:0));
                        ActivityCV.resume.setpAddress(etPAddress.getText().toString().trim() + "!`~" + (cbPAddress.isChecked()?1:0));
                        // Stores finalCAddress, the value actually sent, rather than reading the
                        // current-address field again, which may be hidden.
                        ActivityCV.resume.setcAddress(finalCAddress + "!`~" + (cbCAddress.isChecked()?1:0));

                        Intent intent = new Intent("resumeUpdated");
                        intent.putExtra("type",type);
                        LocalBroadcastManager.getInstance(ActivityEditCVExtra.this).sendBroadcast(intent);

                        Toast.makeText(ActivityEditCVExtra.this, "Update Successful", Toast.LENGTH_SHORT).show();

                        finish();
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        if(progressDialog.isShowing()) progressDialog.dismiss();
                        Toast.makeText(ActivityEditCVExtra.this, "Something went wrong", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    /**
     * Builds the form for one list entry. Every list section shares one layout: the first switch
     * relabels, hides or restricts fields for the type, and the second fills them in edit mode.
     * The listeners below handle logo uploads, attachments, the "present" box, the date pickers
     * and Save, which validates per type and sends the entry with its attachments as JSON.
     */
    private void initCVExtras() {
        View inflatedView = getLayoutInflater().inflate(R.layout.layout_edit_cv_extras,null);
        llMain.addView(inflatedView);

        ivLogo = findViewById(R.id.ivLogo);
        ImageView ivEditLogo = findViewById(R.id.ivEditLogo);
        final TextInputLayout tilCVTitle = findViewById(R.id.tilCVTitle);
        final TextInputLayout tilInstitute = findViewById(R.id.tilInstitute);
        final TextView tvInstituteAsterisk = findViewById(R.id.tvInstituteAsterisk);
        final TextInputLayout tilBoard = findViewById(R.id.tilBoard);
        final CheckBox cbPresent = findViewById(R.id.cbPresent);
        final TextInputLayout tilFromTime = findViewById(R.id.tilFromTime);
        final TextView tvFromAsterisk = findViewById(R.id.tvFromAsterisk);
        final TextInputLayout tilToTime = findViewById(R.id.tilToTime);
        final TextView tvToAsterisk = findViewById(R.id.tvToAsterisk);
        final TextInputLayout tilMarks = findViewById(R.id.tilMarks);
        final TextInputLayout tilMMarks = findViewById(R.id.tilMMarks);
        final TextInputLayout tilDescription = findViewById(R.id.tilDescription);
        RecyclerView rvAttachments = findViewById(R.id.rvAttachments);

        String title;
        // The title starts with the mode and each type then appends its own label; a type not
        // listed below keeps only "Edit " or "Add ".
        if(isEditState) title = "Edit "; else title = "Add ";

        // getLogo must not return null here; the blank entry used in add mode holds "". When a
        // logo URL exists, the placeholder background is cleared and the image is loaded
        // circle-cropped.
        if(!cvExtra.getLogo().equals("")){
            ivLogo.setBackgroundResource(android.R.color.transparent);
            Glide.with(getApplicationContext()).load(cvExtra.getLogo())
                    .apply(new RequestOptions().override(ivLogo.getWidth(),ivLogo.getHeight()).circleCrop().placeholder(R.drawable.ic_college))
                    .into(ivLogo);
        }

        switch (type) {
            // Education uses typed years, limited to four characters and shown without a calendar
            // icon. The from-time click handler opens a picker only for work, training and
            // achievements.
            case "Educations":
                title += "Education";
                tilCVTitle.setHint("Course");
                tilFromTime.setHint("Start Year");
                tilToTime.setHint("End Year");
                tilFromTime.getEditText().setFilters(new InputFilter[] {new InputFilter.LengthFilter(4)});
                tilToTime.getEditText().setFilters(new InputFilter[] {new InputFilter.LengthFilter(4)});
                tilFromTime.setEndIconDrawable(null);
                tilToTime.setEndIconDrawable(null);
                tilMarks.setVisibility(View.VISIBLE);
                tilMMarks.setVisibility(View.VISIBLE);
                // The start year is optional for education, so its required marker is hidden; only
                // the end year is checked on save.
                tvFromAsterisk.setVisibility(View.GONE);
                break;
            // Work dates come only from the picker. The inputs are made non-focusable, so a tap
            // reaches the click listener instead of opening the keyboard.
            case "Work Experience":
                title += type;
                tilCVTitle.setHint("Designation");
                tilInstitute.setHint("Organization");
                tilBoard.setHint("Location");
                cbPresent.setVisibility(View.VISIBLE);
                tilFromTime.getEditText().setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                tilFromTime.getEditText().setFocusable(false);
                tilToTime.getEditText().setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                tilToTime.getEditText().setFocusable(false);
                break;
            // Training reuses the "present" box with the label "Ongoing". Ticking it still writes
            // "Present" into the to-field, which is the value edit mode checks for.
            case "Trainings and Certificates":
                title += "Training";
                tilInstitute.setHint("Organization");
                tilBoard.setHint("Location");
                cbPresent.setVisibility(View.VISIBLE);
                cbPresent.setText("Ongoing");
                ivLogo.setVisibility(View.GONE);
                ivEditLogo.setVisibility(View.GONE);
                tilFromTime.getEditText().setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                tilFromTime.getEditText().setFocusable(false);
                tilToTime.getEditText().setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                tilToTime.getEditText().setFocusable(false);
                break;
            // An achievement has a single date, held in the from-field with the label "Date";
            // institute, board, to-date and logo are hidden.
            case "Achievements":
                title += "Achievement";
                tilCVTitle.setHint("Title");
                tilFromTime.setHint("Date");
                ivLogo.setVisibility(View.GONE);
                ivEditLogo.setVisibility(View.GONE);
                tilInstitute.setVisibility(View.GONE);
                tvInstituteAsterisk.setVisibility(View.GONE);
                tilBoard.setVisibility(View.GONE);
                tilToTime.setVisibility(View.GONE);
                tvToAsterisk.setVisibility(View.GONE);
                tilFromTime.getEditText().setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                tilFromTime.getEditText().setFocusable(false);
                break;
            // Extracurricular keeps only the event, an optional organization and a typed
            // four-character year. The required markers on institute and year are hidden, and only
            // the title is validated.
            case "Extracurricular Activities":
                title += "Extracurricular";
                tilCVTitle.setHint("Event");
                tilInstitute.setHint("Organization");
                tilFromTime.setHint("Year");
                tvInstituteAsterisk.setVisibility(View.GONE);
                tilBoard.setVisibility(View.GONE);
                tvFromAsterisk.setVisibility(View.GONE);
                tilToTime.setVisibility(View.GONE);
                tvToAsterisk.setVisibility(View.GONE);
                ivLogo.setVisibility(View.GONE);
                ivEditLogo.setVisibility(View.GONE);
                tilFromTime.getEditText().setFilters(new InputFilter[] {new InputFilter.LengthFilter(4)});
                tilFromTime.setEndIconDrawable(null);
                break;
        }

        ((TextView)findViewById(R.id.tvEditResumeTitle)).setText(title);

        // In edit mode the stored values are copied into the fields that are visible for the type.
        if(isEditState){
            switch (type) {
                case "Educations":
                    tilCVTitle.getEditText().setText(cvExtra.getTitle());
                    tilInstitute.getEditText().setText(cvExtra.getInstitute());
                    tilFromTime.getEditText().setText(cvExtra.getFrom_time());
                    tilToTime.getEditText().setText(cvExtra.getTo_time());
                    tilMarks.getEditText().setText(cvExtra.getMarks());
                    tilMMarks.getEditText().setText(cvExtra.getM_marks());
                    break;
                case "Work Experience":
                    tilCVTitle.getEditText().setText(cvExtra.getTitle());
                    tilInstitute.getEditText().setText(cvExtra.getInstitute());
                    tilFromTime.getEditText().setText(cvExtra.getFrom_time());
                    tilToTime.getEditText().setText(cvExtra.getTo_time());
                    // A stored to-time of exactly "Present" ticks the box and hides the calendar
                    // icon and the required marker, the same state the box's own listener sets.
                    if(cvExtra.getTo_time().equals("Present")){
                        cbPresent.setChecked(true);
                        tilToTime.setEndIconDrawable(null);
                        tvToAsterisk.setVisibility(View.GONE);
                    }
                    break;
                case "Trainings and Certificates":
                    tilCVTitle.getEditText().setText(cvExtra.getTitle());
                    tilInstitute.getEditText().setText(cvExtra.getInstitute());
                    tilFromTime.getEditText().setText(cvExtra.getFrom_time());
                    tilToTime.getEditText().setText(cvExtra.getTo_time());
                    if(cvExtra.getTo_time().equals("Present")){
                        cbPresent.setChecked(true);
                        tilToTime.setEndIconDrawable(null);
                        tvToAsterisk.setVisibility(View.GONE);
                    }
                    break;
                case "Achievements":
                    tilCVTitle.getEditText().setText(cvExtra.getTitle());
                    // Achievements and extracurricular entries keep their single date in to_time,
                    // so it is shown in the from-field; Save writes it back the same way round.
                    tilFromTime.getEditText().setText(cvExtra.getTo_time());
                    break;
                case "Extracurricular Activities":
                    tilCVTitle.getEditText().setText(cvExtra.getTitle());
                    tilInstitute.getEditText().setText(cvExtra.getInstitute());
                    tilFromTime.getEditText().setText(cvExtra.getTo_time());
                    break;
            }
            // Board and description are filled for every type, including types whose board field
            // is hidden, so a hidden stored value is sent back unchanged on save.
            tilBoard.getEditText().setText(cvExtra.getBoard());
            tilDescription.getEditText().setText(cvExtra.getDescription());
        }

        // ArrayList's copy constructor makes a new list, so adding or removing attachments leaves
        // cvExtra's list alone until a save succeeds. The Requirement objects inside are shared,
        // so editing one changes it in both lists.
        attachmentList = new ArrayList<>(cvExtra.getAttachments());
        adapterCVAttachments = new AdapterCVAttachments(this, attachmentList, false);
        // Attachments are shown in a grid of three columns.
        rvAttachments.setLayoutManager(new GridLayoutManager(this, 3));
        rvAttachments.setItemAnimator(new DefaultItemAnimator());
        rvAttachments.setAdapter(adapterCVAttachments);

        // Logo picks set fileType to "Logo", so the result handlers upload at once instead of
        // previewing the file in the dialog.
        ivEditLogo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fileType = "Logo";
                requestPermissions();
            }
        });

        // -1 opens the dialog for a new attachment; an index opens it to edit that item.
        findViewById(R.id.ivAddAttachment).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAttachmentDialog(-1);
            }
        });

        // Ticking the box writes "Present" as the to-time and hides its icon and marker. Unticking
        // clears the field and restores both, so a date must be picked again.
        cbPresent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(((CompoundButton)v).isChecked()){
                    tilToTime.setEndIconDrawable(null);
                    tilToTime.getEditText().setText("Present");
                    tvToAsterisk.setVisibility(View.GONE);
                }
                else{
                    tilToTime.setEndIconDrawable(R.drawable.ic_calendar);
                    tilToTime.getEditText().setText("");
                    tvToAsterisk.setVisibility(View.VISIBLE);
                }
            }
        });

        tilFromTime.getEditText().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only these three types use a picker. For education and extracurricular the field
                // is typed, and a tap does nothing more.
                if(type.equals("Work Experience") || type.equals("Trainings and Certificates") || type.equals("Achievements")){
                    final Calendar c = Calendar.getInstance();
                    DatePickerDialog datePickerDialog = new DatePickerDialog(ActivityEditCVExtra.this, new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker view, int year,
                                              int monthOfYear, int dayOfMonth) {
                            tilFromTime.getEditText().setText(String.valueOf(dayOfMonth).concat(" ")
                                            .concat(Tools.getMonthFromInt(monthOfYear).substring(0,3))
                                            .concat(" ").concat(String.valueOf(year)));
                        }
                    }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));

                    // The start date may not be after the end: with no end date, or with
                    // "Present", the limit is now. Otherwise the limit is the end text converted
                    // by Tools.getMilliseconds, whose string result is parsed with Long.parseLong.
                    if(tilToTime.getEditText().getText().toString().equals("Present") || tilToTime.getEditText().getText().toString().equals("")){
                        datePickerDialog.getDatePicker().setMaxDate(System.currentTimeMillis());
                    }
                    else{
                        datePickerDialog.getDatePicker().setMaxDate(Long.parseLong(Tools.getMilliseconds(tilToTime.getEditText().getText().toString())));
                    }
                    datePickerDialog.show();
                }
            }
        });

        tilToTime.getEditText().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With the box ticked, the to-time stays "Present" and no picker opens.
                if(cbPresent.isChecked()) return;
                // Achievements are left out because their to-field is hidden.
                if(type.equals("Work Experience") || type.equals("Trainings and Certificates")){
                    final Calendar c = Calendar.getInstance();
                    DatePickerDialog datePickerDialog = new DatePickerDialog(ActivityEditCVExtra.this, new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker view, int year,
                                              int monthOfYear, int dayOfMonth) {
                            tilToTime.getEditText().setText(String.valueOf(dayOfMonth).concat(" ")
                                    .concat(Tools.getMonthFromInt(monthOfYear).substring(0,3))
                                    .concat(" ").concat(String.valueOf(year)));
                            // Picking an end date for work experience also leaves the box
                            // unticked.
                            if(type.equals("Work Experience")) cbPresent.setChecked(false);
                        }
                    }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));

                    // End dates may range from the chosen start date up to now; with no start
                    // date, only the upper limit applies.
                    datePickerDialog.getDatePicker().setMaxDate(System.currentTimeMillis());
                    if(!tilFromTime.getEditText().getText().toString().equals(""))
                        datePickerDialog.getDatePicker().setMinDate(Long.parseLong(Tools.getMilliseconds(tilFromTime.getEditText().getText().toString())));
                    datePickerDialog.getDatePicker().setMaxDate(System.currentTimeMillis());
                    datePickerDialog.show();
                }
            }
        });

        findViewById(R.id.tvEditResumeSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null logo becomes "", so the request below gets a string and later equals
                // calls on it work.
                if(cvExtra.getLogo() == null) cvExtra.setLogo("");
                cvExtra.setTitle(tilCVTitle.getEditText().getText().toString().trim());
                cvExtra.setInstitute(tilInstitute.getEditText().getText().toString().trim());
                cvExtra.setBoard(tilBoard.getEditText().getText().toString().trim());
                // For the two single-date types, the form's only date, in tilFromTime, is stored
                // as to_time and the hidden to-field's text as from_time. The edit-mode fill reads
                // to_time back into tilFromTime, so the pair stays consistent.
                if(type.equals("Achievements") || type.equals("Extracurricular Activities")){
                    cvExtra.setFrom_time(tilToTime.getEditText().getText().toString().trim());
                    cvExtra.setTo_time(tilFromTime.getEditText().getText().toString().trim());
                }
                else{
                    cvExtra.setFrom_time(tilFromTime.getEditText().getText().toString().trim());
                    cvExtra.setTo_time(tilToTime.getEditText().getText().toString().trim());
                }
                // Marks are read for every type. The fill sets them only for education, so other
                // types send whatever those hidden fields hold, which is empty unless typed there.
                cvExtra.setMarks(tilMarks.getEditText().getText().toString().trim());
                cvExtra.setM_marks(tilMMarks.getEditText().getText().toString().trim());
                cvExtra.setDescription(tilDescription.getEditText().getText().toString().trim());

                // Gson turns the working list into a JSON array of the Requirement fields, which
                // is sent as a single string.
                String attachments = new Gson().toJson(attachmentList);

                // Validation runs after the values were written into cvExtra, so a rejected save
                // leaves those edits in cvExtra. Each failed check shows a toast and returns
                // before any request is made.
                switch (type){
                    case "Educations":
                        // Education requires the course, the institute and the end year; the start
                        // year may be left blank.
                        if(cvExtra.getTitle().equals("")){
                            Toast.makeText(ActivityEditCVExtra.this, "Enter course", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        else if(cvExtra.getInstitute().equals("")){
                            Toast.makeText(ActivityEditCVExtra.this, "Enter institute", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        else if(cvExtra.getTo_time().equals("")){
                            Toast.makeText(ActivityEditCVExtra.this, "Specify end year", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        break;
                    case "Work Experience":
                        if(cvExtra.getTitle().equals("")){
                            Toast.makeText(ActivityEditCVExtra.this, "Enter designation", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        else if(cvExtra.getInstitute().equals("")){
                            Toast.makeText(ActivityEditCVExtra.this, "Enter organization", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        else if(cvExtra.getFrom_time().equals("")){
                            Toast.makeText(ActivityEditCVExtra.this, "Select from date", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        else if(cvExtra.getTo_time().equals("")){
                            Toast.makeText(ActivityEditCVExtra.this, "Select to date", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        break;
                    case "Trainings and Certificates":
                        if(cvExtra.getTitle().equals("")){
                            Toast.makeText(ActivityEditCVExtra.this, "Enter title", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        else if(cvExtra.getInstitute().equals("")){
                            Toast.makeText(ActivityEditCVExtra.this, "Enter organization", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        else if(cvExtra.getFrom_time().equals("")){
                            Toast.makeText(ActivityEditCVExtra.this, "Select from date", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        else if(cvExtra.getTo_time().equals("")){
                            Toast.makeText(ActivityEditCVExtra.this, "Select to date", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        break;
                    case "Achievements":
                        // The achievement's date is checked through to_time, where Save stored it
                        // above.
                        if(cvExtra.getTitle().equals("")){
                            Toast.makeText(ActivityEditCVExtra.this, "Enter title", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        else if(cvExtra.getTo_time().equals("")){
                            Toast.makeText(ActivityEditCVExtra.this, "Select date", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        break;
                    case "Extracurricular Activities":
                        if(cvExtra.getTitle().equals("")){
                            Toast.makeText(ActivityEditCVExtra.this, "Enter event name", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        break;
                }

                final ProgressDialog progressDialog = getProgressDialog();
                progressDialog.show();

                // The type is stored on the entry, so it is both sent and carried in the
                // broadcast.
                cvExtra.setType(type);

                // Empty for a new entry; in edit mode it is the numeric id as text, e.g. id 42
                // gives "42".
                String cveId = "";

                if(isEditState){
                    cveId += cvExtra.getId();
                }

                // Each entry field goes as a separate argument, with the attachments as JSON, and
                // the reply is parsed as a JSON object rather than read as plain text.
                Tools.getApi(ActivityEditCVExtra.this).updateCVExtra(cveId,
                        cvExtra.getTitle(),
                        cvExtra.getLogo(),
                        cvExtra.getInstitute(),
                        cvExtra.getBoard(),
                        cvExtra.getFrom_time(),
                        cvExtra.getTo_time(),
                        cvExtra.getMarks(),
                        cvExtra.getM_marks(),
                        cvExtra.getDescription(),
                        cvExtra.getType(),
                        attachments,
                        4).enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        if (progressDialog.isShowing()) progressDialog.dismiss();

                        // The attachment list is rebuilt from the reply, so each item carries the
                        // id, title and link the server returned. If the body is null, the entry
                        // gets an empty list and keeps its previous id and logo.
                        ArrayList<Requirement> attachmentList = new ArrayList<>();
                        JsonObject jsonObject = response.body();
                        if(jsonObject != null){
                            // The reply must contain attachments, cve_id and logo, and each
                            // attachment must contain id, title and link. JsonObject.get returns
                            // null for an absent key, and the chained getAs call would then throw.
                            JsonArray attachments = jsonObject.get("attachments").getAsJsonArray();
                            for(int i=0; i < attachments.size(); i++){
                                JsonObject attachment = attachments.get(i).getAsJsonObject();
                                Requirement requirement = new Requirement();
                                requirement.setId(attachment.get("id").getAsInt());
                                requirement.setTitle(attachment.get("title").getAsString());
                                requirement.setLink(attachment.get("link").getAsString());
                                attachmentList.add(requirement);
                            }

                            // The server's id replaces the local one, so an added entry, which
                            // starts with id 0, receives its real id here.
                            cvExtra.setId(jsonObject.get("cve_id").getAsInt());
                            cvExtra.setLogo(jsonObject.get("logo").getAsString());
                        }
                        cvExtra.setAttachments(attachmentList);

                        // Unlike the other sections, this broadcast carries the whole saved entry
                        // and whether it was added or edited.
                        Intent intent = new Intent("resumeUpdated");
                        intent.putExtra("type",type);
                        intent.putExtra("cvExtra",cvExtra);
                        intent.putExtra("isEditState",isEditState);
                        LocalBroadcastManager.getInstance(ActivityEditCVExtra.this).sendBroadcast(intent);

                        // cleanResumeFiles is requested after every successful entry save as well
                        // as on discard.
                        cleanResumeFiles();
                        finish();
                    }

                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        if (progressDialog.isShowing()) progressDialog.dismiss();
                        Toast.makeText(ActivityEditCVExtra.this, "Something went wrong", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    /**
     * Edits the hobbies text, which is stored plainly with no flag suffix. It is saved through the
     * basic-info API method with the other fields null.
     */
    private void initHobbies() {
        View inflatedView = getLayoutInflater().inflate(R.layout.item_hobbies,null);
        llMain.addView(inflatedView);

        ((TextView)findViewById(R.id.tvEditResumeTitle)).setText("Edit Hobbies");
        final EditText etHobbies = findViewById(R.id.etHobbies);

        etHobbies.setText(ActivityCV.resume.getHobbies());
        // Places the cursor after the existing text. The length is taken from the same string that
        // was set, so it is always in range.
        etHobbies.setSelection(ActivityCV.resume.getHobbies().length());

        findViewById(R.id.tvEditResumeSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final ProgressDialog progressDialog = getProgressDialog();
                progressDialog.show();

                Tools.getApi(ActivityEditCVExtra.this).updateBasicInfo(ActivityCV.resume.getName(),
                        null, null, null, null, null,
                        etHobbies.getText().toString().trim(),
                        8)
                        .enqueue(new Callback<ResponseBody>() {
                            @Override
                            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                                if(progressDialog.isShowing()) progressDialog.dismiss();

                                // Stored trimmed, matching the text that was sent.
                                ActivityCV.resume.setHobbies(etHobbies.getText().toString().trim());

                                Intent intent = new Intent("resumeUpdated");
                                intent.putExtra("type",type);
                                LocalBroadcastManager.getInstance(ActivityEditCVExtra.this).sendBroadcast(intent);

                                Toast.makeText(ActivityEditCVExtra.this, "Update Successful", Toast.LENGTH_SHORT).show();

                                finish();
                            }

                            @Override
                            public void onFailure(Call<ResponseBody> call, Throwable t) {
                                if(progressDialog.isShowing()) progressDialog.dismiss();
                                Toast.makeText(ActivityEditCVExtra.this, "Something went wrong", Toast.LENGTH_SHORT).show();
                            }
                        });
            }
        });
    }

    /**
     * Builds a new wait dialog on every call; callers show it and dismiss it themselves. It cannot
     * be cancelled with back or an outside tap, so it stays until a callback dismisses it.
     */
    private ProgressDialog getProgressDialog() {
        ProgressDialog pd = new ProgressDialog(this, R.style.MyAlertDialogStyle);
        pd.setMessage("Please wait...");
        pd.setCancelable(false);
        return pd;
    }

    /**
     * Opens the add or edit dialog for one attachment: position -1 adds, and any other value must
     * be a valid index into attachmentList. An attachment is either a typed link or an uploaded
     * file. Save with a link stores it at once; Save with only a file runs UploadFile, whose
     * callback stores the returned link. The dialog's views go into fields because setUploadFile
     * and UploadFile use them after this method returns.
     */
    public void showAttachmentDialog(final int position) {
        dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_attachment);
        // Back and outside taps do not close it; only Save or Cancel do.
        dialog.setCancelable(false);

        // Clears any file left from an earlier dialog, so Save starts with no file chosen.
        uri = null;
        TextView tvTitle = dialog.findViewById(R.id.tvTitle);
        tilTitle = dialog.findViewById(R.id.tilTitle);
        tilLink = dialog.findViewById(R.id.tilLink);
        ivThumbnail = dialog.findViewById(R.id.ivThumbnail);
        tvFilename = dialog.findViewById(R.id.tvFilename);
        tvOr = dialog.findViewById(R.id.tvOr);
        LinearLayout llUpload = dialog.findViewById(R.id.llUpload);
        TextView tvSave = dialog.findViewById(R.id.tvSave);
        TextView tvCancel = dialog.findViewById(R.id.tvCancel);
        ivRemove = dialog.findViewById(R.id.ivRemove);

        // The brief input is not used for attachments.
        dialog.findViewById(R.id.tilBrief).setVisibility(View.GONE);

        if(position == -1) {
            tvTitle.setText("Add Attachment");
        }
        else{
            Requirement requirement = attachmentList.get(position);

            tvTitle.setText("Edit Attachment");
            tilTitle.getEditText().setText(requirement.getTitle());
            // Editing fills the title and the stored link; a file attachment is also shown by its
            // link, so saving it unchanged keeps that link.
            tilLink.getEditText().setText(requirement.getLink());
        }

        llUpload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is encoded into fileType, e.g. "Attachment-1" for a new item or
                // "Attachment2" for item 2, and UploadFile parses it back.
                fileType = "Attachment" + position;
                requestPermissions();
            }
        });

        // Remove drops the chosen file and brings back the link input.
        ivRemove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ivThumbnail.setVisibility(View.GONE);
                tvFilename.setVisibility(View.GONE);
                ivRemove.setVisibility(View.GONE);

                uri = null;
                tilLink.setVisibility(View.VISIBLE);
                tvOr.setVisibility(View.VISIBLE);
            }
        });

        tvSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String title = "";
                if(tilTitle.getEditText() != null) title = tilTitle.getEditText().getText().toString().trim();
                if(title.equals("")){
                    Toast.makeText(ActivityEditCVExtra.this, "Enter a title", Toast.LENGTH_SHORT).show();
                    return;
                }

                String link = "";
                if(tilLink.getEditText() != null) link = tilLink.getEditText().getText().toString().trim();
                // A typed link takes precedence over a chosen file. With neither, a toast asks for
                // one and the dialog stays open.
                if(link.equals("") && ActivityEditCVExtra.this.uri == null){
                    Toast.makeText(ActivityEditCVExtra.this, "Insert a file or a link", Toast.LENGTH_SHORT).show();
                }
                else if(link.equals("")){
                    // File only: the dialog stays open until the upload callback stores the item
                    // and dismisses it.
                    new UploadFile().execute();
                }
                else{
                    // Link only: the item is stored right away without an id; ids come from the
                    // server's reply when the entry is saved.
                    if(position == -1){
                        Requirement requirement = new Requirement();
                        requirement.setTitle(title);
                        requirement.setLink(link);

                        attachmentList.add(requirement);
                        adapterCVAttachments.notifyDataSetChanged();
                    }
                    else{
                        Requirement requirement = attachmentList.get(position);
                        requirement.setTitle(title);
                        requirement.setLink(link);

                        // Editing changes the shared Requirement in place and refreshes only that
                        // cell.
                        adapterCVAttachments.notifyItemChanged(position);
                    }
                    dialog.dismiss();
                }
            }
        });

        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // The width is nine tenths of the screen using integer division: 1080 pixels gives
        // 1080/10*9 = 972, and 1085 gives 108*9 = 972 as well.
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        if(dialog.getWindow() != null) {
            layoutParams.copyFrom(dialog.getWindow().getAttributes());
            layoutParams.width = getResources().getDisplayMetrics().widthPixels/10 * 9;
            // The layout params are applied after show, to the window the dialog is now
            // displaying.
            dialog.show();
            dialog.getWindow().setAttributes(layoutParams);
        }
    }

    /**
     * Removes the item at position from the working list and redraws the whole grid; position must
     * be a valid index. The removal reaches the server only with the next successful save of the
     * entry.
     */
    public void removeAttachment(int position){
        attachmentList.remove(position);
        adapterCVAttachments.notifyDataSetChanged();
    }

    /**
     * Asks for storage and camera permissions through Dexter, then offers Take Photo or Choose
     * File. fileType must be set before the call, because the chooser uses it to choose a gallery
     * pick for logos and a document pick for attachments.
     */
    public void requestPermissions(){
        Dexter.withActivity(ActivityEditCVExtra.this)
                .withPermissions(
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.CAMERA
                ).withListener(new MultiplePermissionsListener() {
            @Override
            public void onPermissionsChecked(MultiplePermissionsReport report) {
                // check if all permissions are granted
                if (report.areAllPermissionsGranted()) {
                    // The labels are compared as text in the click handler, so renaming one means
                    // changing it in both places.
                    final CharSequence[] items = {"Take Photo", "Choose File"};
                    AlertDialog.Builder builder = new AlertDialog.Builder(ActivityEditCVExtra.this);
                    builder.setTitle("Add File");
                    builder.setItems(items, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int item) {
                            if (items[item].equals("Take Photo")) {
                                cameraIntent();
                            } else if (items[item].equals("Choose File")) {
                                if(fileType.equals("Logo")){
                                    galleryIntent();
                                }
                                else{
                                    fileIntent();
                                }
                            }
                        }
                    });
                    builder.show();
                }
                // check for permanent denial of any permission
                if (report.isAnyPermissionPermanentlyDenied()) {
                    // show alert dialog navigating to Settings
                    showSettingsDialog();
                }
            }

            @Override
            public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                // Goes straight on to the system prompt without showing an explanation first.
                token.continuePermissionRequest();
            }
        }).onSameThread()
                .check();
    }

    /**
     * Shown when any permission was permanently denied. The system prompt will not appear again,
     * so the app's settings page is the only way to grant it.
     */
    private void showSettingsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(ActivityEditCVExtra.this);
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

    //navigating user to app settings
    private void openSettings() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The package name is a literal here and must match the application id for the right
        // settings page to open.
        Uri uri = Uri.fromParts("package", "com.ralnerio.hub", null);
        intent.setData(uri);
        // NEW_TASK starts the settings screen as a task of its own.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Picks a single image for the logo; the result returns with request code 0.
     */
    private void galleryIntent() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, "Select Image"), 0);
    }

    /**
     * Starts the camera with request code 1 only when some app can handle the capture intent;
     * otherwise nothing happens.
     */
    private void cameraIntent() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (intent.resolveActivity(getPackageManager()) != null) {
            // The camera returns no data, so onCaptureImageResult takes the uri and filename
            // set here. The photo is written as "<millis>.jpg" in the app-name folder of public
            // external storage. The FileProvider authority must match the provider declared for
            // the app.
            pendingFilename = System.currentTimeMillis() + ".jpg";
            Tools.createDirIfNotExists(getString(R.string.app_name));
            uriPending = FileProvider.getUriForFile(ActivityEditCVExtra.this,
                    "com.ralnerio.hub.provider",
                    new File(Environment.getExternalStoragePublicDirectory(getString(R.string.app_name)) + "/" + pendingFilename));
            // EXTRA_OUTPUT tells the camera to write the photo into the file behind uriPending.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uriPending);
            startActivityForResult(intent, 1);
        }
    }

    private void fileIntent() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            intent.setType("*/*");
            String[] mimeTypes = {"application/msword",
                    "application/vnd.openxmlformats-officedocument.wordprocessingml.document", // .doc & .docx
                    "application/vnd.ms-powerpoint",
                    "application/vnd.openxmlformats-officedocument.presentationml.presentation", // .ppt & .pptx
                    "application/vnd.ms-excel",
                    "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", // .xls & .xlsx
                    "image/*",
                    "text/plain",
                    "application/pdf"};
            intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
        } else {
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
        }

        startActivityForResult(Intent.createChooser(intent, "Select File"), 2);
    }

    /**
     * Routes picker results by request code: 0 gallery, 1 camera, 2 document. A result other than
     * RESULT_OK, such as a cancelled pick, is ignored, leaving uri and filename as they were.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 100 with an OK result shows the same Take Photo / Choose File chooser that
        // requestPermissions shows after a grant.
        if(requestCode == 100 && resultCode == Activity.RESULT_OK){
            final CharSequence[] items = {"Take Photo", "Choose File"};
            AlertDialog.Builder builder = new AlertDialog.Builder(ActivityEditCVExtra.this);
            builder.setTitle("Add File");
            builder.setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int item) {
                    if (items[item].equals("Take Photo")) {
                        cameraIntent();
                    } else if (items[item].equals("Choose File")) {
                        if(fileType.equals("Logo")){
                            galleryIntent();
                        }
                        else{
                            fileIntent();
                        }
                    }
                }
            });
            builder.show();
        }
        else if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 0) {
                onSelectFromGalleryResult(data);
            } else if (requestCode == 1) {
                onCaptureImageResult();
            } else if (requestCode == 2) {
                onFileSelectedResult(data);
            }
        }
    }

    /**
     * Gallery results are always named "<millis>.jpg". A logo is uploaded at once, while an
     * attachment is only previewed in the dialog.
     */
    private void onSelectFromGalleryResult(Intent data) {
        if (data != null) {
            uri = null;
            filename = null;

            uri = data.getData();
            filename = System.currentTimeMillis() + ".jpg";

            if(fileType != null){
                if(fileType.equals("Logo")){
                    new UploadFile().execute();
                }
                else{
                    setUploadFile();
                }
            }
        }
    }

    /**
     * Uses the uri and name that cameraIntent reserved; the result intent is not read at all.
     */
    private void onCaptureImageResult() {
        uri = uriPending;
        filename = pendingFilename;
        if(fileType != null){
            if(fileType.equals("Logo")){
                new UploadFile().execute();
            }
            else{
                setUploadFile();
            }
        }
    }

    /**
     * Names the document with the current milliseconds plus a suffix chosen from its extension,
     * then previews it in the dialog.
     */
    private void onFileSelectedResult(Intent data) {
        if (data != null) {
            uri = null;
            filename = null;

            uri = data.getData();
            String extension = FileUtils.getExtension(getApplicationContext(), uri);
            // Map the extension to the suffix used for the upload file name
            if(extension.equals("jpg") || extension.equals("jpeg") || extension.equals("bmp") || extension.equals("gif")
                    || extension.equals("webp") || extension.equals("tiff") || extension.equals("png")) {
                // Each listed image format gets the .jpg suffix, e.g. "photo.png" is uploaded as
                // "<millis>.jpg".
                extension = ".jpg";
            } else {
                switch(extension){
                    case "docx":
                    case "doc":
                        extension = ".doc";
                        break;
                    case "pptx":
                    case "ppt":
                        extension = ".ppt";
                        break;
                    case "xlsx":
                    case "xls":
                        extension = ".xls";
                        break;
                    case "txt":
                        extension = ".txt";
                        break;
                    // Any other extension, including pdf itself, gets .pdf. The suffix changes
                    // only the name given to the upload, not the bytes sent.
                    default:
                        extension = ".pdf";
                }
            }
            filename = System.currentTimeMillis() + extension;
            setUploadFile();
        }
    }

    /**
     * Checks the chosen file and switches the attachment dialog from link mode to file mode,
     * showing an icon for the file type and the generated filename. It needs uri to be set and the
     * dialog views to have been built by showAttachmentDialog. It uploads nothing; the upload
     * starts when the dialog's Save runs UploadFile.
     */
    public void setUploadFile() {
        String path = FileUtils.getPath(ActivityEditCVExtra.this, uri);
        // A uri that FileUtils cannot map to a file path is rejected before any view is changed.
        if(path == null){
            Toast.makeText(ActivityEditCVExtra.this,"Unable to process file. Please select another image from device",Toast.LENGTH_SHORT).show();
            return;
        }
        long newSize = new File(path).length();

        // 5242880 bytes is 5 × 1024 × 1024, so a 6,000,000-byte file is refused here and the
        // dialog stays in link mode.
        if(newSize > 5242880){
            Toast.makeText(ActivityEditCVExtra.this,"File size too large",Toast.LENGTH_SHORT).show();
            return;
        }

        // Any typed link is cleared, because the dialog's Save would otherwise prefer the link
        // over the file.
        if(tilLink.getEditText() != null) tilLink.getEditText().setText("");

        tilLink.setVisibility(View.GONE);
        tvOr.setVisibility(View.GONE);
        ivThumbnail.setVisibility(View.VISIBLE);
        tvFilename.setVisibility(View.VISIBLE);
        ivRemove.setVisibility(View.VISIBLE);

        int resource;
        // The icon follows the real extension while filename uses the mapped suffix, e.g.
        // "report.docx" shows the doc icon and is named "<millis>.doc".
        String extention = FileUtils.getExtension(ActivityEditCVExtra.this, uri);

        switch(extention){
            case "doc":
            case "docx":
                resource = R.drawable.ic_doc;
                break;
            case "ppt":
            case "pptx":
                resource = R.drawable.ic_ppt;
                break;
            case "xls":
            case "xlsx":
                resource = R.drawable.ic_xls;
                break;
            case "txt":
                resource = R.drawable.ic_txt;
                break;
            case "pdf":
                resource = R.drawable.ic_pdf;
                break;
            // Images and any type not listed share the image icon.
            default:
                resource = R.drawable.ic_image;
                break;
        }

        Glide.with(getApplicationContext()).load(resource).override(ivThumbnail.getWidth()).into(ivThumbnail);

        tvFilename.setText(filename);
    }

    /**
     * Uploads the file at uri as a multipart part named "file", using the current filename. The
     * file is checked and prepared off the main thread in doInBackground. onPostExecute then
     * enqueues the request, and the reply, a link to the stored file, becomes the logo or an
     * attachment depending on fileType.
     */
    public class UploadFile extends AsyncTask<Void, Void, String> {

        /**
         * Stays null unless uri is set when doInBackground runs.
         */
        private MultipartBody.Part part = null;
        private ProgressDialog pdUploading;
        /**
         * Set by doInBackground when the file cannot be used; onPostExecute then shows it and
         * sends no request.
         */
        private String uploadError;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shown on the main thread before the background step. It is dismissed by
            // onPostExecute on an error, or later by the request callbacks.
            pdUploading = getProgressDialog();
            pdUploading.show();
        }

        @Override
        protected String doInBackground(Void... Void) {

            if(uri != null) {
                // Repeats the path and size checks of setUploadFile, because a logo pick goes
                // straight to UploadFile without passing through setUploadFile.
                String Path = FileUtils.getPath(ActivityEditCVExtra.this, uri);

                if(Path == null){
                    uploadError = "Unable to process file. Please select another image from device";
                    return null;
                }

                File file = new File(Path);
                long newSize = file.length();

                if(newSize > 5242880){
                    uploadError = "File size too large";
                    return null;
                }

                String extension = FileUtils.getExtension(getApplicationContext(), uri);
                if(extension.equals("jpg") || extension.equals("jpeg") || extension.equals("bmp") || extension.equals("gif")
                        || extension.equals("webp") || extension.equals("tiff") ||  extension.equals("png")) {
                    // Only images are compressed before upload
                    if(newSize > 700000) {
                        // Images over 700000 bytes are replaced by the file Tools.compressImage
                        // returns for that limit; smaller images, e.g. 650000 bytes, are sent
                        // unchanged.
                        file = Tools.compressImage(ActivityEditCVExtra.this, Path, 700000, false);
                    }
                    RequestBody fileReqBody = RequestBody.create(MediaType.parse("image/*"), file);
                    part = MultipartBody.Part.createFormData("file", ActivityEditCVExtra.this.filename, fileReqBody);
                } else {
                    RequestBody fileReqBody = RequestBody.create(MediaType.parse("*/*"), file);
                    part = MultipartBody.Part.createFormData("file", ActivityEditCVExtra.this.filename, fileReqBody);
                }
            }

            // Always returns null; the outcome is passed on through part and uploadError.
            return null;
        }

        @Override
        protected void onPostExecute(final String s) {

            // An error from the background step is shown and no request is sent.
            if(uploadError != null){
                Toast.makeText(ActivityEditCVExtra.this,uploadError,Toast.LENGTH_SHORT).show();
                pdUploading.dismiss();
                return;
            }

            // Retrofit on Android runs these callbacks on the main thread, which the view and list
            // updates below rely on.
            Tools.getApi(ActivityEditCVExtra.this).uploadCVFile(part,3).enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    if(response.body() != null){
                        try {
                            // The body is plain text: "Failed" reports a server-side failure, and
                            // any other text is taken as the link to the stored file.
                            String link = response.body().string();
                            if(link.equals("Failed")){
                                Toast.makeText(ActivityEditCVExtra.this, "Something went wrong", Toast.LENGTH_SHORT).show();
                            }
                            else{
                                // For a logo, the link is stored in cvExtra and sent with the next
                                // Save, while the preview loads the local uri rather than the
                                // link.
                                if (fileType.equals("Logo")) {
                                    cvExtra.setLogo(link);

                                    Glide.with(getApplicationContext()).load(uri)
                                            .apply(new RequestOptions().override(ivLogo.getWidth()).circleCrop())
                                            .into(ivLogo);
                                }
                                else if(fileType.contains("Attachment")) {
                                    String title = "";

                                    if(tilTitle.getEditText() != null) title = tilTitle.getEditText().getText().toString().trim();
                                    // Reverses the encoding made in showAttachmentDialog: -1
                                    // appends a new item, and any other value updates that index.
                                    int position = Integer.parseInt(fileType.replace("Attachment", ""));

                                    if(position == -1){
                                        Requirement requirement = new Requirement();
                                        requirement.setTitle(title);
                                        requirement.setLink(link);
                                        attachmentList.add(requirement);

                                        adapterCVAttachments.notifyDataSetChanged();
                                    }
                                    else{
                                        Requirement requirement = attachmentList.get(position);
                                        requirement.setTitle(title);
                                        requirement.setLink(link);

                                        adapterCVAttachments.notifyItemChanged(position);
                                    }

                                    // The dialog closes only after a file attachment is stored. On
                                    // "Failed" or a read error it stays open, so Save can be tried
                                    // again.
                                    dialog.dismiss();
                                }
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                            Toast.makeText(ActivityEditCVExtra.this, "Something went wrong", Toast.LENGTH_SHORT).show();
                        }
                    }
                    // This dismisses the progress dialog for an empty body, a "Failed" reply and a
                    // success alike. An IOException while reading the body is logged and reported.
                    pdUploading.dismiss();
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    // A network failure keeps the dialog and the chosen file, so Save can be
                    // tapped again.
                    pdUploading.dismiss();
                    Toast.makeText(ActivityEditCVExtra.this, "Something went wrong", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Back never leaves at once; it asks first. "Continue Posting" only closes the prompt, while
     * "Discard" requests cleanResumeFiles and finishes without saving anything.
     */
    @Override
    public void onBackPressed() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("This will discard any unsaved changes");
        builder.setPositiveButton("Continue Posting", null);
        builder.setNegativeButton("Discard", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                cleanResumeFiles();
                finish();
            }
        });
        builder.show();
    }

    /**
     * Sends a request through updateBasicInfo with every field null and the code 9, without
     * waiting for it. Both callbacks are empty, so neither success nor failure is reported, and a
     * finish that follows does not wait for the reply.
     */
    public void cleanResumeFiles(){
        Tools.getApi(ActivityEditCVExtra.this).updateBasicInfo(null, null, null, null, null, null, null, 9)
                .enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {}

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {}
                });
    }
}
