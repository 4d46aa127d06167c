/*
 * Lets the user fill in a committee form, pick a logo and an optional cover image from the camera
 * or the gallery, and send everything as one multipart request. The Upload passed in the launching
 * intent decides the mode: when it is present the form is prefilled and UpdateCommittee runs,
 * otherwise InsertCommittee runs. Picked images flow from the permission check through the camera
 * or gallery intent to onActivityResult, which records their URIs in the shared fields that the
 * background tasks later read. Each task builds text parts on the UI thread, resolves and attaches
 * image files in the background, then enqueues the API call and sends a local broadcast on
 * success.
 */
package com.ralnerio.hub;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.ralnerio.hub.data.DatabaseHelper;
import com.ralnerio.hub.models.Upload;
import com.ralnerio.hub.utils.FileUtils;
import com.ralnerio.hub.utils.Tools;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.DexterError;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.PermissionRequestErrorListener;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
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
 * Only the fields below carry state between clicks, activity results and the upload tasks, so an
 * image picked earlier is still sent if the user edits the text afterwards.
 */
public class ActivityAddCommittee extends AppCompatActivity {

    /**
     * Null means a new committee is being created; non-null means an existing one is edited in
     * place and its changed copy is broadcast back on success.
     */
    private Upload upload;
    /**
     * Set just before the permission check to whichever of ivLogo or ivCover was tapped; the
     * result handlers compare its id to decide which slot the new image fills.
     */
    private ImageView imageView;
    private ImageView ivLogo, ivCover;
    private EditText etName, etDetails, etContact, etAboutTeam, etWebPageLink, etOtherInfo;
    private ProgressDialog pdUploading;
    private DatabaseHelper db;
    /**
     * Non-null only after the user picked a new image in this session; the tasks attach a file
     * part only for a non-null URI.
     */
    private Uri uriLogo, uriCover;
    /**
     * Generated as the current time in milliseconds plus ".jpg" and used as the multipart file
     * name sent to the server.
     */
    private String logoFilename, coverFilename;
    /**
     * Camera target kept apart from uriLogo and uriCover so that a cancelled capture leaves the
     * current selection untouched.
     */
    private Uri uriPending;
    private String pendingFilename;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_committee);

        // Reads the same "Committee" key that the success broadcasts use for their extra.
        upload = (Upload) getIntent().getSerializableExtra("Committee");
        db = new DatabaseHelper(this);

        init();
    }

    private void init() {
        ivLogo = findViewById(R.id.ivLogo);
        ivCover = findViewById(R.id.ivCover);
        etName = findViewById(R.id.etName);
        etDetails = findViewById(R.id.etDetails);
        etContact = findViewById(R.id.etContact);
        etAboutTeam = findViewById(R.id.etAboutTeam);
        etWebPageLink = findViewById(R.id.etWebPageLink);
        etOtherInfo = findViewById(R.id.etOtherInfo);
        TextView btnUpload = findViewById(R.id.btnUpload);

        findViewById(R.id.ibBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Both image views share one permission and picker flow; only the target stored in
        // imageView differs.
        ivLogo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                imageView = ivLogo;
                requestPermissions();
            }
        });

        ivCover.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                imageView = ivCover;
                requestPermissions();
            }
        });

        // The three watchers below only refresh a counter label on each change; the limits of
        // 4000, 200 and 500 are passed for display alongside the current length.
        etDetails.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                TextView tvCharCount = findViewById(R.id.tvDetailsCharCount);
                // For example, 37 typed characters format the char_count string with 37 and 4000.
                String charCount = getResources().getString(R.string.char_count, charSequence.length(), 4000);
                tvCharCount.setText(charCount);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        etAboutTeam.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                TextView tvCharCount = findViewById(R.id.tvAboutTeamCharCount);
                String charCount = getResources().getString(R.string.char_count, charSequence.length(), 200);
                tvCharCount.setText(charCount);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        etOtherInfo.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                TextView tvCharCount = findViewById(R.id.tvOtherInfoCharCount);
                String charCount = getResources().getString(R.string.char_count, charSequence.length(), 500);
                tvCharCount.setText(charCount);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // Edit mode: prefill the images and text from the existing Upload so unchanged values are
        // sent back as they were.
        if (upload != null) {
            Glide.with(this).load(upload.getField3())
                    .apply(new RequestOptions().override(ivLogo.getWidth(), ivLogo.getHeight()))
                    .into(ivLogo);

            // An empty getField6 leaves the cover placeholder and its "add cover" hint visible.
            if (!upload.getField6().equals("")) {
                Glide.with(this).load(upload.getField6())
                        .apply(new RequestOptions().override(ivCover.getWidth(), ivCover.getHeight()))
                        .into(ivCover);
                findViewById(R.id.tvAddCover).setVisibility(View.GONE);
            }

            etName.setText(upload.getField1());
            etDetails.setText(upload.getField5());
            etContact.setText(upload.getField7());
            etAboutTeam.setText(upload.getField8());
            etWebPageLink.setText(upload.getField9());
            etOtherInfo.setText(upload.getField10());
        }

        // Checks run in order and stop at the first failure: connectivity, name, details, contact,
        // then the logo, which is required only when creating because an edited committee keeps
        // its existing logo.
        btnUpload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Tools.isOnline(getApplicationContext())) {
                    if (etName.length() == 0) {
                        Toast.makeText(ActivityAddCommittee.this, "Enter name", Toast.LENGTH_SHORT).show();
                    } else if (etDetails.length() == 0) {
                        Toast.makeText(ActivityAddCommittee.this, "Enter details", Toast.LENGTH_SHORT).show();
                    }else if (etContact.length() == 0) {
                        Toast.makeText(ActivityAddCommittee.this, "Enter contact details", Toast.LENGTH_SHORT).show();
                    }else if (upload == null && uriLogo == null) {
                        Toast.makeText(ActivityAddCommittee.this, "Select an image for the committee", Toast.LENGTH_SHORT).show();
                    } else {
                        // The dialog is built with upload wording; the update branch overwrites
                        // its title and message before the task shows it.
                        pdUploading = getProgressDialogUploading();

                        if (upload != null) {
                            pdUploading.setTitle("Updating Committee");
                            pdUploading.setMessage("Please wait while we update the committee");
                            new UpdateCommittee().execute();
                        } else {
                            new InsertCommittee().execute();
                        }
                    }
                } else {
                    Toast.makeText(ActivityAddCommittee.this, "No internet connection", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void requestPermissions() {
        // All three permissions must be granted before the photo source dialog appears; if only
        // some are granted and none is permanently denied, the tap simply does nothing.
        Dexter.withActivity(this)
                .withPermissions(
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.CAMERA)
                .withListener(new MultiplePermissionsListener() {
                    @Override
                    public void onPermissionsChecked(MultiplePermissionsReport report) {
                        if (report.areAllPermissionsGranted()) {
                            final CharSequence[] items = {"Take Photo", "Choose from Library"};
                            AlertDialog.Builder builder = new AlertDialog.Builder(ActivityAddCommittee.this);
                            builder.setTitle("Add Photo");
                            builder.setItems(items, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int item) {
                                    if (items[item].equals("Take Photo")) {
                                        cameraIntent();
                                    } else if (items[item].equals("Choose from Library")) {
                                        galleryIntent();
                                    }
                                }
                            });
                            builder.show();
                        }

                        // Checked independently of the grant branch, so a permanent denial always
                        // leads to the settings prompt.
                        if (report.isAnyPermissionPermanentlyDenied()) {
                            // show alert dialog navigating to Settings
                            showSettingsDialog();
                        }
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                        // Continuing without a rationale makes the system prompt appear again on
                        // the next tap.
                        token.continuePermissionRequest();
                    }
                }).withErrorListener(new PermissionRequestErrorListener() {
            // Request errors are ignored, so the tap produces no visible result in that case.
            @Override
            public void onError(DexterError error) {
            }
        }).onSameThread().check();
    }

    /**
     * Offers a route to the system settings screen, since a permanently denied permission can no
     * longer be requested from inside the app.
     */
    private void showSettingsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Need Permissions");
        builder.setMessage("This app needs permission to use this feature. You can grant them in app settings.");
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
        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The "package" scheme URI points the details screen at this application.
        Uri uri = Uri.fromParts("package", getApplicationContext().getPackageName(), null);
        intent.setData(uri);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    private void galleryIntent() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        // Request code 0 marks a gallery pick in onActivityResult.
        startActivityForResult(Intent.createChooser(intent, "Select File"), 0);
    }

    private void cameraIntent() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // If no camera app can handle the intent, nothing is launched and no pending URI is set.
        if (intent.resolveActivity(getPackageManager()) != null) {

            // The millisecond timestamp name makes each capture a separate file in the app's
            // public folder, for example 1700000000000.jpg.
            String filename = System.currentTimeMillis() + ".jpg";
            Tools.createDirIfNotExists(getString(R.string.app_name));
            File photoFile = new File(Environment.getExternalStoragePublicDirectory(getString(R.string.app_name)) + "/" + filename);

            // The target URI is stored before the camera starts because the capture result carries
            // no data. onCaptureImageResult reloads the picture from this URI.
            // It becomes the logo or cover only when the capture succeeds.
            pendingFilename = filename;
            // The authority string must match a FileProvider declared for this app, or
            // getUriForFile throws.
            uriPending = FileProvider.getUriForFile(ActivityAddCommittee.this,
                    "com.ralnerio.hub.provider", photoFile);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uriPending);

            // Request code 1 marks a camera capture in onActivityResult.
            startActivityForResult(intent, 1);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are dropped, so the previous logo or cover selection stays
        // in place.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 0) {
                onSelectFromGalleryResult(data);
            } else if (requestCode == 1) {
                onCaptureImageResult();
            }
        }
    }

    private void onSelectFromGalleryResult(Intent data) {
        if (data != null) {
            try {
                // The gallery file's own name is not used; a fresh timestamp name with a .jpg
                // extension is sent instead.
                String filename = System.currentTimeMillis() + ".jpg";
                // The full bitmap is decoded only to display it; the upload later reads the file
                // through the stored URI.
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(getApplicationContext().getContentResolver(), data.getData());
                Glide.with(getApplicationContext()).load(bitmap).into(imageView);

                // Views are compared by id because imageView holds whichever of the two views was
                // tapped.
                if (imageView.getId() == ivLogo.getId()) {
                    uriLogo = data.getData();
                    logoFilename = filename;
                } else if (imageView.getId() == ivCover.getId()) {
                    uriCover = data.getData();
                    coverFilename = filename;
                    findViewById(R.id.tvAddCover).setVisibility(View.GONE);
                }
            } catch (IOException e) {
                // A decoding failure is only logged, leaving the previous URI and filename in
                // place.
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs only on RESULT_OK, so the pending URI is promoted to logo or cover only for a completed
     * capture.
     */
    private void onCaptureImageResult() {
        if (imageView.getId() == ivLogo.getId()) {
            uriLogo = uriPending;
            logoFilename = pendingFilename;
            // The single-argument override requests a square size equal to the view width, while
            // the cover below keeps the view's width and height.
            Glide.with(getApplicationContext()).load(uriLogo)
                    .apply(new RequestOptions().override(imageView.getWidth()))
                    .into(imageView);
        } else if (imageView.getId() == ivCover.getId()) {
            uriCover = uriPending;
            coverFilename = pendingFilename;
            Glide.with(getApplicationContext()).load(uriCover)
                    .apply(new RequestOptions().override(imageView.getWidth(), imageView.getHeight()))
                    .into(imageView);
            findViewById(R.id.tvAddCover).setVisibility(View.GONE);
        }
    }

    /**
     * Stores the dialog in pdUploading as well as returning it, because the tasks and their
     * callbacks use the field to show and dismiss it.
     */
    private ProgressDialog getProgressDialogUploading() {
        pdUploading = new ProgressDialog(this, R.style.MyAlertDialogStyle);
        pdUploading.setTitle("Uploading");
        pdUploading.setMessage("Please wait while we upload the committee");
        pdUploading.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Not cancelable, so it stays up until a callback dismisses it on success, error or
        // failure.
        pdUploading.setCancelable(false);
        pdUploading.setIndeterminate(true);
        return pdUploading;
    }

    /**
     * Edits the existing committee: copies the form into upload, attaches only the images that
     * were replaced, and on success broadcasts the updated Upload and closes.
     */
    public class UpdateCommittee extends AsyncTask<Void, Void, String> {
        private RequestBody rbMyId, rbName, rbLogo, rbTimestamp, rbDescription, rbCover, rbContact, rbAboutTeam, rbWebPageLink, rbOtherInfo, rbCoverFilename, rbFilename;
        /**
         * Stay null unless a new logo or cover was picked, so the request then carries no file
         * part for that image.
         */
        private MultipartBody.Part logoFile = null, coverFile = null;

        /**
         * Runs on the UI thread, so it reads the text fields here and writes them into upload
         * before any part is built from it.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            pdUploading.show();

            // The profile's id is sent as the first text part of every request.
            String mySqlId = db.getProfile().getSqlId();
            String currentDate = new SimpleDateFormat(getString(R.string.date_format), Locale.getDefault()).format(new Date());

            // Values are trimmed before being stored, so the broadcast copy matches what was sent.
            upload.setField1(etName.getText().toString().trim());

            upload.setField5(etDetails.getText().toString().trim());

            upload.setField7(etContact.getText().toString().trim());

            upload.setField8(etAboutTeam.getText().toString().trim());

            upload.setField9(etWebPageLink.getText().toString().trim());

            upload.setField10(etOtherInfo.getText().toString().trim());

            rbMyId = RequestBody.create(MediaType.parse("text/plain"), mySqlId);

            rbName = RequestBody.create(MediaType.parse("text/plain"), upload.getField1());

            // Starts as the current logo value; it is blanked in doInBackground when a new logo
            // file replaces it.
            rbLogo = RequestBody.create(MediaType.parse("text/plain"), upload.getField3());

            rbTimestamp = RequestBody.create(MediaType.parse("text/plain"), currentDate);

            rbDescription = RequestBody.create(MediaType.parse("text/plain"), upload.getField5());

            // Likewise carries the current cover value unless a new cover file is attached.
            rbCover = RequestBody.create(MediaType.parse("text/plain"), upload.getField6());

            rbContact = RequestBody.create(MediaType.parse("text/plain"), upload.getField7());

            rbAboutTeam = RequestBody.create(MediaType.parse("text/plain"), upload.getField8());

            rbWebPageLink = RequestBody.create(MediaType.parse("text/plain"), upload.getField9());

            rbOtherInfo = RequestBody.create(MediaType.parse("text/plain"), upload.getField10());
        }

        /**
         * Runs off the UI thread because resolving paths and compressing images touch the file
         * system.
         */
        @Override
        protected String doInBackground(Void... voids) {
            if (uriLogo != null) {
                String logoPath = FileUtils.getPath(ActivityAddCommittee.this, uriLogo);
                File compressedLogoFile = new File(logoPath);

                // Files over 150000 bytes are replaced by a compressed copy; a 400000-byte logo is
                // compressed, a 120000-byte one is sent as is.
                if (compressedLogoFile.length() > 150000)
                    compressedLogoFile = Tools.compressImage(ActivityAddCommittee.this, logoPath, 150000, false);

                RequestBody rbLogoFile = RequestBody.create(MediaType.parse("image/*"), compressedLogoFile);
                // With a new logo attached, the text logo value is sent empty.
                rbLogo = RequestBody.create(MediaType.parse("text/plain"), "");
                logoFile = MultipartBody.Part.createFormData("logo", logoFilename, rbLogoFile);
                // Sends the old logo's name with the upload URL prefix removed; without a new logo
                // this part is empty.
                rbFilename = RequestBody.create(MediaType.parse("text/plain"), upload.getField3().replace("https://uploads.example/", ""));
            } else
                rbFilename = RequestBody.create(MediaType.parse("text/plain"), "");

            if (uriCover != null) {
                String coverPath = FileUtils.getPath(ActivityAddCommittee.this, uriCover);
                File compressedCoverFile = new File(coverPath);

                // The cover threshold is 700000 bytes, with true passed as the last argument of
                // compressImage where the logo passes false.
                if (compressedCoverFile.length() > 700000)
                    compressedCoverFile = Tools.compressImage(ActivityAddCommittee.this, coverPath, 700000, true);

                RequestBody rbCoverFile = RequestBody.create(MediaType.parse("image/*"), compressedCoverFile);
                // As with the logo, a new cover file empties the text value and sends the old
                // cover name.
                rbCover = RequestBody.create(MediaType.parse("text/plain"), "");
                coverFile = MultipartBody.Part.createFormData("cover", coverFilename, rbCoverFile);
                rbCoverFilename = RequestBody.create(MediaType.parse("text/plain"), upload.getField6().replace("https://uploads.example/", ""));
            } else
                rbCoverFilename = RequestBody.create(MediaType.parse("text/plain"), "");

            // The result is unused; the built parts are read from the task's fields in
            // onPostExecute.
            return null;
        }

        /**
         * Back on the UI thread, passes upload.getId(), -1 and 2 where InsertCommittee passes 0,
         * the profile college and 0; the last argument is 4 in both.
         */
        @Override
        protected void onPostExecute(String s) {
            Tools.getApi(ActivityAddCommittee.this)
                    .insertCommittee(
                            rbMyId,
                            upload.getId(),
                            rbFilename,
                            rbCoverFilename,
                            -1,
                            rbName,
                            rbLogo,
                            logoFile,
                            rbTimestamp,
                            rbDescription,
                            rbCover,
                            coverFile,
                            rbContact,
                            rbAboutTeam,
                            rbWebPageLink,
                            rbOtherInfo,
                            2,
                            4)
                    .enqueue(new Callback<ResponseBody>() {
                        @Override
                        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                            try {
                                // A null body and a body equal to "Error" both end in the same
                                // generic message with the form left open.
                                if (response.body() != null) {
                                    String imagesPath = response.body().string();
                                    if (imagesPath.equals("Error")) {
                                        pdUploading.dismiss();
                                        Toast.makeText(ActivityAddCommittee.this, "Something went wrong", Toast.LENGTH_SHORT).show();
                                    } else {
                                        pdUploading.dismiss();
                                        // The reply holds the logo and cover values separated by
                                        // "~"; the limit of -1 keeps trailing empty parts, so "a~"
                                        // yields "a" and an empty cover rather than a missing
                                        // index.
                                        upload.setField3(imagesPath.split("~", -1)[0]);
                                        upload.setField6(imagesPath.split("~", -1)[1]);

                                        // Listeners registered for "updatedCommittee" receive the
                                        // edited Upload under the "Committee" key.
                                        Intent intent = new Intent("updatedCommittee");
                                        intent.putExtra("Committee", upload);
                                        LocalBroadcastManager.getInstance(ActivityAddCommittee.this).sendBroadcast(intent);
                                        finish();
                                        Toast.makeText(ActivityAddCommittee.this, "Update Successful.", Toast.LENGTH_LONG).show();
                                    }
                                } else {
                                    pdUploading.dismiss();
                                    Toast.makeText(ActivityAddCommittee.this, "Something went wrong", Toast.LENGTH_SHORT).show();
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                                pdUploading.dismiss();
                                Toast.makeText(ActivityAddCommittee.this, "Something went wrong", Toast.LENGTH_SHORT).show();
                            }
                        }

                        // Network or conversion failures dismiss the dialog and leave the form
                        // filled so the user can retry.
                        @Override
                        public void onFailure(Call<ResponseBody> call, Throwable t) {
                            pdUploading.dismiss();
                            Toast.makeText(ActivityAddCommittee.this, "Something went wrong", Toast.LENGTH_SHORT).show();
                        }
                    });
        }
    }

    /**
     * Creates a new committee: sends the trimmed form text with a required logo file and an
     * optional cover, then builds an Upload from the server reply.
     */
    public class InsertCommittee extends AsyncTask<Void, Void, String> {
        /**
         * Kept as fields so the Upload built in the callback uses the same id and timestamp that
         * were sent.
         */
        private String currentDate, mySqlId;
        private RequestBody rbMyId, rbName, rbLogo, rbTimestamp, rbDescription, rbCover, rbContact, rbAboutTeam, rbWebPageLink, rbOtherInfo;
        private MultipartBody.Part logoFile, coverFile = null;

        /**
         * The text values are read from the form directly, since there is no Upload to copy into.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            pdUploading.show();

            mySqlId = db.getProfile().getSqlId();
            currentDate = new SimpleDateFormat(getString(R.string.date_format), Locale.getDefault()).format(new Date());

            rbMyId = RequestBody.create(MediaType.parse("text/plain"), mySqlId);

            rbName = RequestBody.create(MediaType.parse("text/plain"), etName.getText().toString().trim());

            // Logo and cover text values are always empty here; images arrive only as file parts.
            rbLogo = RequestBody.create(MediaType.parse("text/plain"), "");

            rbTimestamp = RequestBody.create(MediaType.parse("text/plain"), currentDate);

            rbDescription = RequestBody.create(MediaType.parse("text/plain"), etDetails.getText().toString().trim());

            rbCover = RequestBody.create(MediaType.parse("text/plain"), "");

            rbContact = RequestBody.create(MediaType.parse("text/plain"), etContact.getText().toString().trim());

            rbAboutTeam = RequestBody.create(MediaType.parse("text/plain"), etAboutTeam.getText().toString().trim());

            rbWebPageLink = RequestBody.create(MediaType.parse("text/plain"), etWebPageLink.getText().toString().trim());

            rbOtherInfo = RequestBody.create(MediaType.parse("text/plain"), etOtherInfo.getText().toString().trim());
        }

        /**
         * Unlike the update path, no compression threshold is applied to either image.
         */
        @Override
        protected String doInBackground(Void... voids) {
            // uriLogo is non-null here because the upload button refuses to create a committee
            // without a logo.
            String logoPath = FileUtils.getPath(ActivityAddCommittee.this, uriLogo);
            File logoFileBody = new File(logoPath);

            RequestBody rbLogoFile = RequestBody.create(MediaType.parse("image/*"), logoFileBody);
            logoFile = MultipartBody.Part.createFormData("logo", logoFilename, rbLogoFile);

            // The cover part stays null when no cover was picked.
            if (uriCover != null) {
                String coverPath = FileUtils.getPath(ActivityAddCommittee.this, uriCover);
                File coverFileBody = new File(coverPath);

                RequestBody rbCoverFile = RequestBody.create(MediaType.parse("image/*"), coverFileBody);
                coverFile = MultipartBody.Part.createFormData("cover", coverFilename, rbCoverFile);
            }

            return null;
        }

        /**
         * Passes 0 and null filenames because there is no existing record or old image to name.
         */
        @Override
        protected void onPostExecute(String s) {
            Tools.getApi(ActivityAddCommittee.this)
                    .insertCommittee(
                            rbMyId,
                            0,
                            null,
                            null,
                            db.getProfile().getCollege(),
                            rbName,
                            rbLogo,
                            logoFile,
                            rbTimestamp,
                            rbDescription,
                            rbCover,
                            coverFile,
                            rbContact,
                            rbAboutTeam,
                            rbWebPageLink,
                            rbOtherInfo,
                            0,
                            4)
                    .enqueue(new Callback<ResponseBody>() {
                        @Override
                        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                            try {
                                if (response.body() != null) {
                                    // The reply holds three "~"-separated values: a numeric id
                                    // first, then the logo and cover; for example "17~x~" gives id
                                    // 17, logo "x" and an empty cover.
                                    String imagesPath = response.body().string();
                                    if (imagesPath.equals("Error")) {
                                        pdUploading.dismiss();
                                        Toast.makeText(ActivityAddCommittee.this, "Something went wrong", Toast.LENGTH_SHORT).show();
                                    } else {
                                        pdUploading.dismiss();

                                        // The form is read again here, so the broadcast copy
                                        // reflects the fields as they are when the reply arrives.
                                        Upload upload = new Upload(
                                                Integer.parseInt(imagesPath.split("~", -1)[0]),
                                                4,
                                                0,
                                                etName.getText().toString().trim(),
                                                String.valueOf(mySqlId),
                                                imagesPath.split("~", -1)[1],
                                                currentDate,
                                                etDetails.getText().toString().trim(),
                                                imagesPath.split("~", -1)[2],
                                                etContact.getText().toString().trim(),
                                                etAboutTeam.getText().toString().trim(),
                                                etWebPageLink.getText().toString().trim(),
                                                etOtherInfo.getText().toString().trim(),
                                                0,
                                                0);

                                        // Listeners registered for "addedCommittee" receive the
                                        // new Upload under the "Committee" key.
                                        Intent intent = new Intent("addedCommittee");
                                        intent.putExtra("Committee", upload);
                                        LocalBroadcastManager.getInstance(ActivityAddCommittee.this).sendBroadcast(intent);

                                        // Removes the files under the sent names from the app's
                                        // public folder, where cameraIntent writes its captures.
                                        new File(Environment.getExternalStoragePublicDirectory(getString(R.string.app_name)) + "/" + logoFilename).delete();
                                        new File(Environment.getExternalStoragePublicDirectory(getString(R.string.app_name)) + "/" + coverFilename).delete();

                                        // The activity stays open until the user acknowledges the
                                        // dialog, which then closes it.
                                        new AlertDialog.Builder(ActivityAddCommittee.this)
                                                .setTitle("Success")
                                                .setMessage("Your request has been sent for approval. It will be processed soon")
                                                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        finish();
                                                        Toast.makeText(ActivityAddCommittee.this, "Your request has been sent for approval.", Toast.LENGTH_LONG).show();
                                                    }
                                                })
                                                .show();
                                    }
                                } else {
                                    pdUploading.dismiss();
                                    Toast.makeText(ActivityAddCommittee.this, "Something went wrong", Toast.LENGTH_SHORT).show();
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                                pdUploading.dismiss();
                                Toast.makeText(ActivityAddCommittee.this, "Something went wrong", Toast.LENGTH_SHORT).show();
                            }
                        }

                        // Same handling as the update path: the dialog is dismissed and the form
                        // is kept.
                        @Override
                        public void onFailure(Call<ResponseBody> call, Throwable t) {
                            pdUploading.dismiss();
                            Toast.makeText(ActivityAddCommittee.this, "Something went wrong", Toast.LENGTH_SHORT).show();
                        }
                    });
        }
    }
}
