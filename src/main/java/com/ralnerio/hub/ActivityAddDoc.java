/*
 * Builds the screen for submitting a document with a title, a description, attachments and a list
 * of branch and semester visibility rules. Attachments are either files uploaded to the server as
 * soon as they are picked or plain links typed into a dialog, and both end up as strings in the
 * shared files list shown by the attachment grid. Spinner picks set branch and semester, and the
 * visibility button turns them into labels in visibilityList. insertDoc encodes both lists into
 * delimited strings, posts them, and broadcasts the returned document locally. Uploaded files are
 * unlinked on the server when an attachment is removed or the user backs out.
 */
package com.ralnerio.hub;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralnerio.hub.adapters.AdapterDocAttachment;
import com.ralnerio.hub.adapters.AdapterSpinner;
import com.ralnerio.hub.data.DatabaseHelper;
import com.ralnerio.hub.models.Upload;
import com.ralnerio.hub.utils.FileUtils;
import com.ralnerio.hub.utils.Tools;
import com.google.gson.Gson;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.nex3z.flowlayout.FlowLayout;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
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
 * Holds the form state across callbacks; the lists and selections below are only changed on the UI
 * thread by listeners and Retrofit callbacks.
 */
public class ActivityAddDoc extends AppCompatActivity {

    /**
     * Read both at validation time and again when building the local copy after the server
     * answers.
     */
    private EditText etTitle, etDescription;
    /**
     * files holds server-returned upload paths and typed links in display order and is the same
     * list the attachment adapter renders, while visibilityList holds labels such as "CSE, 3rd
     * Sem" or "All Branches, All Semesters" that insertDoc later encodes.
     */
    private ArrayList<String> files = new ArrayList<>(), visibilityList = new ArrayList<>();
    private DatabaseHelper db;
    /**
     * Defaults match the first item of each spinner, so a visibility can be added before any
     * selection event fires.
     */
    private String branch = "All Branches", semester = "All";

    /**
     * The database helper is created before init because init reads the branch list from it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        db = new DatabaseHelper(this);
        init();
    }

    /**
     * Wires every view once: the clickable attachment text, the attachment grid, both spinners,
     * the visibility chips and the submit button.
     */
    private void init() {
        setContentView(R.layout.activity_add_doc);
        etTitle = findViewById(R.id.etTitle);
        etDescription = findViewById(R.id.etDetails);
        TextView tvAttach = findViewById(R.id.tvAttach);
        Spinner spBranch = findViewById(R.id.spBranch);
        Spinner spYear = findViewById(R.id.spYear);
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        FlowLayout flowLayout = findViewById(R.id.flowLayout);

        // The span offsets below index into this exact literal, so editing the text means
        // recomputing them; for example "Image" starts at index 7 and "PDF" occupies 15 to 18.
        SpannableString span = new SpannableString("Attach Image | PDF | Docx | PPT | Link");
        ClickableSpan imageSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                requestPermissions("Image");
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setColor(getResources().getColor(R.color.colorPrimary));
            }
        };
        // Offsets 7 to 13 cover "Image " with its trailing space; each span's end index is
        // exclusive.
        span.setSpan(imageSpan, 7, 13, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        ClickableSpan pdfSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                requestPermissions("Pdf");
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setColor(getResources().getColor(R.color.colorPrimary));
            }
        };
        span.setSpan(pdfSpan, 15, 18, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        ClickableSpan docSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                requestPermissions("Doc");
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setColor(getResources().getColor(R.color.colorPrimary));
            }
        };
        span.setSpan(docSpan, 20, 25, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        ClickableSpan pptSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                requestPermissions("Ppt");
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setColor(getResources().getColor(R.color.colorPrimary));
            }
        };
        span.setSpan(pptSpan, 27, 31, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        ClickableSpan linkSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                showDialogAdd();
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setColor(getResources().getColor(R.color.colorPrimary));
            }
        };
        // The Link span opens the text dialog directly instead of asking for storage permissions,
        // since nothing is read from the device.
        span.setSpan(linkSpan, 33, 38, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        tvAttach.setText(span);
        // LinkMovementMethod is what makes the ClickableSpans react to taps; without it the text
        // only shows colour.
        tvAttach.setMovementMethod(LinkMovementMethod.getInstance());
        // The adapter shares the files list by reference, so every add or remove on files must be
        // followed by notifyDataSetChanged.
        adapterAttachment = new AdapterDocAttachment(this, files);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 4));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapterAttachment);

        // Spinner positions map one to one onto this list, with the synthetic "All Branches" entry
        // at index 0 followed by the database branches split on "~".
        final ArrayList<String> list = new ArrayList<>();
        list.add("All Branches");
        list.addAll(Arrays.asList(db.getBranches("Branches").split("~")));
        spBranch.setAdapter(new AdapterSpinner(this, null, list));
        spBranch.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                branch = list.get(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // The first character of each semester label ("1" for "1st") is what the visibility logic
        // and the encoding in insertDoc rely on.
        final String[] stringArray = new String[]{"All", "1st", "2nd", "3rd", "4th", "5th", "6th", "7th", "8th"};
        spYear.setAdapter(new AdapterSpinner(this, stringArray, null));
        spYear.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                semester = stringArray[position];
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        findViewById(R.id.tvAddVisibility).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Builds the display label, for example branch "CSE" with semester "3rd" gives
                // "CSE, 3rd Sem", and "All" gives "CSE, All Semesters".
                final String visibility = branch + ", " + (semester.equals("All") ? "All Semesters" : semester + " Sem");
                if (visibilityList.contains(visibility)) {
                    return;
                }
                // The global rule replaces everything else, and the chip redraw below then hides
                // the pickers so nothing can be added on top of it.
                if (visibility.equals("All Branches, All Semesters")) {
                    visibilityList.clear();
                    visibilityList.add(visibility);
                } else {
                    // A semester for all branches drops every entry containing that semester
                    // digit; with "CSE, 3rd Sem" and "IT, 5th Sem" present, adding 3rd removes
                    // only the CSE entry.
                    if (branch.equals("All Branches") && !semester.equals("All")) {
                        for (String str : new ArrayList<>(visibilityList)) {
                            if (str.contains(semester.substring(0, 1))) {
                                visibilityList.remove(str);
                            }
                        }
                        visibilityList.add(visibility);
                    } else if (!visibility.contains("All Semesters")) {
                        if (visibilityList.contains(branch + ", All Semesters")) {
                            return;
                        }
                        if (visibilityList.contains("All Branches, " + semester + " Sem")) {
                            return;
                        }
                        // Also skipped when any existing label already contains this one as a
                        // substring.
                        boolean add = true;
                        for (String string : visibilityList) {
                            if (string.contains(visibility)) {
                                add = false;
                                break;
                            }
                        }
                        if (add) {
                            visibilityList.add(visibility);
                        }
                    } else {
                        // Remaining case is one branch for all semesters, which drops every entry
                        // mentioning that branch before adding itself.
                        for (String str : new ArrayList<>(visibilityList)) {
                            if (str.contains(branch)) {
                                visibilityList.remove(str);
                            }
                        }
                        visibilityList.add(visibility);
                    }
                }

                // The chips are rebuilt from visibilityList after every change so the view order
                // always matches the list.
                flowLayout.removeAllViews();
                for (String string : visibilityList) {
                    @SuppressLint("InflateParams")
                    final View v = getLayoutInflater().inflate(R.layout.item_keyword, null);
                    final TextView textView = v.findViewById(R.id.tvKeyword);
                    textView.setText(string);
                    flowLayout.addView(v);
                    // Each chip removes its own label from the list, and if the global rule is
                    // gone the pickers and add button become visible again.
                    v.findViewById(R.id.ivRemove).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v2) {
                            flowLayout.removeView(v);
                            visibilityList.remove(textView.getText().toString());
                            if (!visibilityList.contains("All Branches, All Semesters")) {
                                findViewById(R.id.rlBranch).setVisibility(View.VISIBLE);
                                findViewById(R.id.rlYear).setVisibility(View.VISIBLE);
                                findViewById(R.id.tvAddVisibility).setVisibility(View.VISIBLE);
                            }
                        }
                    });
                }
                // When the global rule is present the pickers and add button are hidden.
                if (visibilityList.contains("All Branches, All Semesters")) {
                    findViewById(R.id.rlBranch).setVisibility(View.GONE);
                    findViewById(R.id.rlYear).setVisibility(View.GONE);
                    findViewById(R.id.tvAddVisibility).setVisibility(View.GONE);
                }
            }
        });
        findViewById(R.id.tvAdd).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                insertDoc();
            }
        });
    }

    /**
     * Collects a link in a dialog and appends it to files as an attachment, without any upload.
     */
    private void showDialogAdd() {
        // custom dialog
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_add_keyword);

        final AutoCompleteTextView acTvKeyword = dialog.findViewById(R.id.acTvKeyword);
        final TextView btnAdd = dialog.findViewById(R.id.btnAdd);

        ((TextView) dialog.findViewById(R.id.tvTitle)).setText("Add Link");
        acTvKeyword.setHint("Link");
        acTvKeyword.requestFocus();
        btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Blank input simply closes the dialog without adding anything.
                if (acTvKeyword.getText().toString().trim().length() == 0) {
                    dialog.dismiss();
                    return;
                }
                // Duplicate links are ignored so the same string never appears twice in files.
                if (!files.contains(acTvKeyword.getText().toString().trim())) {
                    files.add(acTvKeyword.getText().toString().trim());
                    adapterAttachment.notifyDataSetChanged();
                }
                dialog.dismiss();
                Tools.hideKeyboard(ActivityAddDoc.this);
            }
        });
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        if (dialog.getWindow() != null) {
            layoutParams.copyFrom(dialog.getWindow().getAttributes());
            // Width is set to nine tenths of the screen, computed with integer division first, so
            // a 1080 pixel screen gives 108 × 9 = 972.
            layoutParams.width = getResources().getDisplayMetrics().widthPixels / 10 * 9;
            dialog.show();
            // The attributes are applied after show, once the dialog window is attached.
            dialog.getWindow().setAttributes(layoutParams);
        }
    }

    /**
     * Removes one attachment from the list and the grid, then asks the server to unlink just that
     * entry through unlinkFiles.
     */
    public void removeAttachment(int position) {
        String localPath = files.get(position);
        files.remove(position);
        adapterAttachment.notifyDataSetChanged();

        ArrayList<String> arrayList = new ArrayList<>();
        arrayList.add(localPath);
        unlinkFiles(arrayList);
    }

    /**
     * Resolves the picked content Uri to a local file path, uploads it as multipart form data
     * under fileName, and on success appends the server's reply to files.
     */
    private void uploadFile(Uri fileUri, String fileName) {
        String path = FileUtils.getPath(this, fileUri);
        // A Uri that cannot be resolved to a file path stops the upload before any dialog appears.
        if (path == null) {
            Toast.makeText(this, "Unable to process file. Please select another image from device", Toast.LENGTH_SHORT).show();
            return;
        }

        final ProgressDialog progressDialog = new ProgressDialog(this, R.style.MyAlertDialogStyle);
        progressDialog.setTitle("Uploading");
        progressDialog.setMessage("Please wait...");
        progressDialog.setCancelable(false);
        progressDialog.show();

        File file = new File(path);
        MultipartBody.Part body = MultipartBody.Part.createFormData("file", fileName, RequestBody.create(MediaType.parse("*/*"), file));
        // The limit is 5242880 bytes, which is 5 × 1024 × 1024 and matches the 5 MB in the
        // message; the progress dialog is dismissed before returning.
        if (file.length() > 5242880) {
            progressDialog.dismiss();
            Toast.makeText(this, "File size too large. Max. file size is 5 MB", Toast.LENGTH_SHORT).show();
            return;
        }

        // The upload runs asynchronously and the non-cancelable progress dialog blocks the form
        // until a callback dismisses it.
        Call<ResponseBody> call = Tools.getApi(this).uploadAttachment(body, 11);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // A null body, as Retrofit returns for an unsuccessful HTTP status, adds nothing
                // and only dismisses the dialog.
                if (response.body() != null) {
                    try {
                        String responseString = response.body().string();
                        // The literal reply "Failed" marks a rejected upload; any other reply is
                        // taken as the stored file reference and becomes a new attachment.
                        if (responseString.equals("Failed")) {
                            Toast.makeText(ActivityAddDoc.this, "Something went wrong", Toast.LENGTH_SHORT).show();
                        } else {
                            files.add(responseString);
                            adapterAttachment.notifyDataSetChanged();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                progressDialog.dismiss();
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                progressDialog.dismiss();
                Toast.makeText(ActivityAddDoc.this, "Something went wrong", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Validates the form, encodes visibility and attachments, and posts the document; every
     * validation failure shows a toast and sends nothing.
     */
    private void insertDoc() {
        if (etTitle.getText().toString().trim().equals("")) {
            Toast.makeText(this, "Enter a title", Toast.LENGTH_SHORT).show();
            return;
        }
        if (etDescription.getText().toString().trim().equals("")) {
            Toast.makeText(this, "Enter a description", Toast.LENGTH_SHORT).show();
            return;
        }
        // Requiring at least one file and one visibility rule also guarantees the trailing
        // delimiters trimmed below exist.
        if (files.isEmpty()) {
            Toast.makeText(this, "Attach at least one attachment", Toast.LENGTH_SHORT).show();
            return;
        }
        if (visibilityList.isEmpty()) {
            Toast.makeText(this, "Select visibility", Toast.LENGTH_SHORT).show();
            return;
        }

        // Encodes each rule as a branch part and a semester part joined by "~": "AA" alone for
        // everything, "A3" for all branches in 3rd, the branch abbreviation plus "A" for all
        // semesters, and the abbreviation plus the digit otherwise.
        StringBuilder sbVisibility = new StringBuilder();
        if (visibilityList.contains("All Branches, All Semesters")) {
            sbVisibility.append("AA");
        } else {
            for (int i = 0; i < visibilityList.size(); i++) {
                if (visibilityList.get(i).contains("All Branches")) {
                    // The semester digit is the first character after ", ", so "All Branches, 5th
                    // Sem" becomes "A5".
                    sbVisibility.append("A").append(visibilityList.get(i).split(", ")[1].substring(0, 1)).append("~");
                } else if (visibilityList.get(i).contains("All Semesters")) {
                    sbVisibility.append(db.getBranchAbbreviation(visibilityList.get(i).split(", ")[0], "Branches")).append("A").append("~");
                } else {
                    sbVisibility.append(db.getBranchAbbreviation(visibilityList.get(i).split(", ")[0], "Branches")).append(visibilityList.get(i).split(", ")[1].substring(0, 1)).append("~");
                }
            }
            // Drops the final "~"; for ["All Branches, 3rd Sem", "CSE, All Semesters"] the result
            // is "A3~" followed by CSE's abbreviation and "A".
            sbVisibility.setLength(sbVisibility.length() - 1);
        }

        // Attachments are joined with the three-character separator "!`~", and the last one is
        // trimmed off so ["a", "b"] becomes "a!`~b".
        StringBuilder sbFiles = new StringBuilder();
        for (String s : files) {
            sbFiles.append(s).append("!`~");
        }
        sbFiles.setLength(sbFiles.length() - 3);

        final ProgressDialog progressDialog = new ProgressDialog(this, R.style.MyAlertDialogStyle);
        progressDialog.setTitle("Adding");
        progressDialog.setMessage("Please wait...");
        progressDialog.setCancelable(false);
        progressDialog.show();

        // The current time is formatted with the app's date_format string in the device's default
        // locale and sent alongside the form values.
        Call<ResponseBody> call = Tools.getApi(this).insertDoc(db.getCollegeId(), db.getProfile().getSqlId(), etTitle.getText().toString().trim(), etDescription.getText().toString().trim(), sbFiles.toString(), sbVisibility.toString(), new SimpleDateFormat(getString(R.string.date_format), Locale.getDefault()).format(new Date()), 0, 10);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.body() != null) {
                    try {
                        String responseString = response.body().string();
                        // The response body is read as the new document's numeric id (any other
                        // body is shown as a failure below), and the local copy is built from the
                        // same encoded strings that were sent.
                        final Upload upload = new Upload(Integer.parseInt(responseString), 8, 0, etTitle.getText().toString(), db.getProfile().getSqlId(), sbFiles.toString(), new SimpleDateFormat(getString(R.string.date_format), Locale.getDefault()).format(new Date()), etDescription.getText().toString().trim(), sbVisibility.toString(), null, null, null, null, 0, 0);

                        // Listeners registered for "addedDoc" receive the new Upload as the "Doc"
                        // extra, within this process only.
                        Intent intent = new Intent("addedDoc");
                        intent.putExtra("Doc", upload);
                        LocalBroadcastManager.getInstance(ActivityAddDoc.this).sendBroadcast(intent);

                        // Finishing through this dialog leaves the uploaded files on the server,
                        // unlike the back button, which unlinks them.
                        new AlertDialog.Builder(ActivityAddDoc.this)
                                .setTitle("Success")
                                .setMessage("Your request has been sent for approval. It will be processed soon")
                                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        finish();
                                    }
                                })
                                .show();
                    } catch (IOException | NumberFormatException e) {
                        e.printStackTrace();
                        Toast.makeText(ActivityAddDoc.this, "Something went wrong", Toast.LENGTH_SHORT).show();
                    }
                }
                progressDialog.dismiss();
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                progressDialog.dismiss();
                Toast.makeText(ActivityAddDoc.this, "Something went wrong", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Asks for storage read and write permission, then opens the picker matching selectedOption
     * once both are granted.
     */
    public void requestPermissions(final String selectedOption) {
        Dexter.withActivity(this)
                .withPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .withListener(new MultiplePermissionsListener() {
                    @Override
                    public void onPermissionsChecked(MultiplePermissionsReport report) {
                        // check if all permissions are granted
                        if (report.areAllPermissionsGranted()) {
                            // Only the four file options are handled here; any other value does
                            // nothing even when permission is granted.
                            switch (selectedOption) {
                                case "Image":
                                    imageIntent();
                                    break;
                                case "Pdf":
                                    pdfIntent();
                                    break;

                                case "Doc":
                                    docIntent();
                                    break;

                                case "Ppt":
                                    pptIntent();
                                    break;
                            }
                        }

                        // check for permanent denial of any permission
                        if (report.isAnyPermissionPermanentlyDenied()) {
                            // show alert dialog navigating to Settings
                            showSettingsDialog();
                        }
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                        // The request continues straight away without showing a custom rationale
                        // first.
                        token.continuePermissionRequest();
                    }

                }).onSameThread().check();
    }

    /**
     * Showing Alert Dialog with Settings option
     */
    private void showSettingsDialog() {
        // Shown only after a permanent denial, since the system will no longer prompt and the user
        // must enable access by hand.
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

    // navigating user to app settings
    private void openSettings() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // Builds a "package" Uri so the system opens this package's own details page.
        Uri uri = Uri.fromParts("package", "com.ralnerio.hub", null);
        intent.setData(uri);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Each picker asks for openable content and uses request code 2; the generic type with
     * EXTRA_MIME_TYPES narrows the choices to images.
     */
    private void imageIntent() {
        Intent chooseFile = new Intent(Intent.ACTION_GET_CONTENT);
        chooseFile.addCategory(Intent.CATEGORY_OPENABLE);
        chooseFile.setType("*/*");
        String[] mimeTypes = {"image/*"};
        chooseFile.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
        chooseFile.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(chooseFile, "Select File"), 2);
    }

    /**
     * PDFs are filtered by setting the MIME type directly, with no extra list.
     */
    private void pdfIntent() {
        Intent chooseFile = new Intent(Intent.ACTION_GET_CONTENT);
        chooseFile.addCategory(Intent.CATEGORY_OPENABLE);
        chooseFile.setType("application/pdf");
        startActivityForResult(Intent.createChooser(chooseFile, "Select File"), 2);
    }

    private void docIntent() {
        Intent chooseFile = new Intent(Intent.ACTION_GET_CONTENT);
        chooseFile.addCategory(Intent.CATEGORY_OPENABLE);
        chooseFile.setType("*/*");
        String[] mimeTypes = {"application/msword", "application/vnd.openxmlformats-officedocument.wordprocessingml.document"};
        chooseFile.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
        chooseFile.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(chooseFile, "Select File"), 2);
    }

    private void pptIntent() {
        Intent chooseFile = new Intent(Intent.ACTION_GET_CONTENT);
        chooseFile.addCategory(Intent.CATEGORY_OPENABLE);
        chooseFile.setType("*/*");
        String[] mimeTypes = {"application/vnd.ms-powerpoint", "application/vnd.openxmlformats-officedocument.presentationml.presentation"};
        chooseFile.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
        chooseFile.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(chooseFile, "Select File"), 2);
    }

    /**
     * Every picker shares request code 2, so only the result code is checked before handling the
     * chosen file.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {
            onFileSelectedResult(data);
        }
    }

    /**
     * Maps the picked file's extension onto one of four upload suffixes and names the upload with
     * the current millisecond count, for example "1234567890123.jpg".
     */
    private void onFileSelectedResult(Intent data) {
        if (data != null) {
            try {
                Uri uri = data.getData();
                // If the extension lookup returns null, the switch throws and the empty catch
                // below stops the upload silently.
                String path = FileUtils.getExtension(getApplicationContext(), uri);
                String name;
                switch (path) {
                    case "jpg":
                    case "jpeg":
                    case "bmp":
                    case "gif":
                    case "webp":
                    case "tiff":
                    case "png":
                        // All listed image formats are uploaded under the ".jpg" suffix.
                        name = ".jpg";
                        break;
                    case "doc":
                    case "docx":
                        name = ".doc";
                        break;
                    case "ppt":
                    case "pptx":
                        name = ".ppt";
                        break;
                    default:
                        // Any extension not listed above, including "pdf", falls through to
                        // ".pdf".
                        name = ".pdf";
                        break;
                }
                uploadFile(uri, System.currentTimeMillis() + name);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Assigned in init and shared by the upload, link and removal paths, which all notify it after
     * changing files.
     */
    private AdapterDocAttachment adapterAttachment;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Backing out sends every current attachment to unlinkFiles, so an unsubmitted form leaves
        // nothing behind.
        unlinkFiles(files);
    }

    /**
     * Reduces each entry to the text after its last "/" (so "a/b/c.pdf" becomes "c.pdf") and posts
     * the names as a JSON array; an empty list sends no request.
     */
    private void unlinkFiles(ArrayList<String> files) {
        if (files.isEmpty()) {
            return;
        }
        ArrayList<String> arrayList = new ArrayList<>();
        for (String str : files) {
            arrayList.add(str.substring(str.lastIndexOf("/") + 1));
        }
        Gson gson = new Gson();
        // The request is fire-and-forget: both callbacks are empty, so neither the outcome nor any
        // error reaches the user.
        Call<ResponseBody> call = Tools.getApi(this).unlinkFiles(gson.toJson(arrayList), 12);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {

            }
        });
    }
}
