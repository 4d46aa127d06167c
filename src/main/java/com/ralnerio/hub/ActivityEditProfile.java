/*
 * Lets the user edit their stored profile and send it to the server. On start it fills the form
 * fields and a reorderable skill list from the local database. Edits stay in memory until Done:
 * the skill list, the skills removed this session, the picked picture URI and the field values.
 * UpdateProfile then builds the multipart text parts on the UI thread and prepares the picture
 * file off it. It sends one request and, on success, replaces the local skills with the server's
 * list, saves the profile, broadcasts "profileUpdated" and closes.
 */
package com.ralnerio.hub;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.ralnerio.hub.adapters.AdapterSkills;
import com.ralnerio.hub.data.DatabaseHelper;
import com.ralnerio.hub.data.SharedPreference;
import com.ralnerio.hub.models.Skill;
import com.ralnerio.hub.models.User;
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
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Nothing is written to the database while editing; the profile and skills are saved only inside
 * the success branch of the server reply.
 */
public class ActivityEditProfile extends AppCompatActivity
{
    /**
     * Picture picked in this session, from the gallery or the camera; while it stays null, the
     * upload sends no file part and an empty filename.
     */
    private Uri uriDp;
    /**
     * Content URI given to the camera app as its output target; it is copied into uriDp only when
     * the capture returns OK.
     */
    private Uri uriCamera;
    private ImageView ivDp;
    /**
     * A millisecond timestamp plus ".jpg", set when a picture is picked, and used as the multipart
     * file name on upload.
     */
    private String filename;
    /**
     * Profile loaded in init; UpdateProfile writes the form values into it, and it is stored back
     * only after a successful reply.
     */
    private User user;
    private DatabaseHelper db;
    /**
     * Skills as shown by the adapter; their order here is the order numbered and sent to the
     * server.
     */
    private ArrayList<Skill> skillList;
    private AdapterSkills adapterSkills;
    private TextInputLayout tilName, tilHeadline, tilCurrentLocation, tilIntroVideo, tilSecEmail, tilContact;
    /**
     * Skills taken out this session; it is sent as the removed list, and re-adding a title pulls
     * the entry back out so it keeps its sid and count.
     */
    private ArrayList<Skill> removeList = new ArrayList<>();
    private TextView tvAddEmail;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The helper must exist before init, which reads the profile and the skills from it.
        db = new DatabaseHelper(this);
        init();
    }

    private void init()
    {
        setContentView(R.layout.activity_edit_profile);

        ivDp = findViewById(R.id.ivDp);
        tilName = findViewById(R.id.tilName);
        tilHeadline = findViewById(R.id.tilHeadline);
        tilCurrentLocation = findViewById(R.id.tilCurrentLocation);
        tilIntroVideo = findViewById(R.id.tilIntroVideo);
        TextView tvEmail = findViewById(R.id.tvEmail);
        tvAddEmail = findViewById(R.id.tvAddEmail);
        tilSecEmail = findViewById(R.id.tilSecEmail);
        tilContact = findViewById(R.id.tilContact);
        ImageView ivAddSkill = findViewById(R.id.ivAddSkill);

        user = db.getProfile();

        // An empty dp string means no picture link, so the placeholder drawable is shown instead.
        if (!user.getDp().equals("")) {
            Glide.with(getApplicationContext()).load(user.getDp())
                    .apply(new RequestOptions().override(ivDp.getWidth(),ivDp.getHeight()).circleCrop())
                    .placeholder(R.drawable.ic_user_2).into(ivDp);
        } else {
            Glide.with(getApplicationContext()).load(R.drawable.ic_user_2)
                    .apply(new RequestOptions().override(ivDp.getWidth(),ivDp.getHeight()).circleCrop())
                    .into(ivDp);
        }

        String fullName = user.getFirstName();

        // Builds "First Last" and leaves out the space when the last name is empty; on save the
        // text is split at the first space, so "Ann Marie Lee" becomes first "Ann" and last "Marie
        // Lee".
        if (!user.getLastName().equals(""))
            fullName = fullName.concat(" ").concat(user.getLastName());

        tilName.getEditText().setText(fullName);
        tilHeadline.getEditText().setText(user.getHeadline());
        tilCurrentLocation.getEditText().setText(user.getCurrentLocation());
        tilIntroVideo.getEditText().setText(user.getIntroVideo());
        tilContact.getEditText().setText(user.getContact());

        // "Email:  " is eight characters with its two spaces, so the span from 0 to 8 colours only
        // the label black and leaves the address in the view's own colour.
        String email = "Email:  " + user.getEmail();
        SpannableString spannableString = new SpannableString(email);
        ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(Color.rgb(0, 0, 0));
        spannableString.setSpan(foregroundColorSpan, 0, 8, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvEmail.setText(spannableString);

        // Works on a copy of the database list, so adds, removals and moves touch only memory
        // until the save succeeds.
        skillList = new ArrayList<>(db.getAllSkills());
        adapterSkills = new AdapterSkills(this, skillList, 1);

        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapterSkills);

        // The secondary email field stays hidden unless a value is stored; tvAddEmail reveals it,
        // and a field that is still hidden and empty saves as an empty string.
        if (user.getsEmail().equals("")) {
            tilSecEmail.setVisibility(View.GONE);
            tvAddEmail.setVisibility(View.VISIBLE);
        } else {
            tilSecEmail.setVisibility(View.VISIBLE);
            tvAddEmail.setVisibility(View.GONE);
            tilSecEmail.getEditText().setText(user.getsEmail());
        }

        tvAddEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                tvAddEmail.setVisibility(View.GONE);
                tilSecEmail.setVisibility(View.VISIBLE);
            }
        });

        ivDp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // Opens the full-screen view only for a stored link; a picture picked but not yet
                // uploaded is not in user.getDp(), so it is not shown there.
                if (!user.getDp().equals("")) {
                    Intent intent = new Intent(ActivityEditProfile.this, ActivityFullscreenImage.class);
                    intent.putExtra("Link", user.getDp());
                    intent.putExtra("Image Name", "My Dp.jpg");
                    intent.putExtra("Item", "Gallery");
                    startActivity(intent);
                }
            }
        });

        ivAddSkill.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                showDialogAdd();
            }
        });

        // Goes through the permission check first; the image source dialog appears only after all
        // requested permissions are granted.
        findViewById(R.id.ivEdit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                requestPermissions();
            }
        });

        findViewById(R.id.tvDone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // Only the name is required; every other field may be left empty and is sent as an
                // empty string.
                if (tilName.getEditText().getText().toString().trim().equals(""))
                    Toast.makeText(ActivityEditProfile.this, "Enter your full name", Toast.LENGTH_SHORT).show();
                else
                    new UpdateProfile().execute();
            }
        });

        findViewById(R.id.ibBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });

        findViewById(R.id.ivInfo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                Dialog dialog = new Dialog(ActivityEditProfile.this);
                dialog.setContentView(R.layout.dialog_text);
                TextView textView = dialog.findViewById(R.id.textView);
                textView.setText(getString(R.string.embed_video));

                WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
                if (dialog.getWindow() != null) {
                    layoutParams.copyFrom(dialog.getWindow().getAttributes());
                    // Dialog width is nine tenths of the screen, with integer division first: 1080
                    // px gives 108 * 9 = 972, and 1085 px also gives 972.
                    layoutParams.width = getResources().getDisplayMetrics().widthPixels / 10 * 9;
                    // The dialog is shown before the attributes are applied, so the width set
                    // above takes effect on the displayed window.
                    dialog.show();
                    dialog.getWindow().setAttributes(layoutParams);
                }
            }
        });
    }

    /**
     * Shows a dialog with an autocomplete box for one skill title. It rejects blank input and
     * titles already in the list, ignoring case. A title found in removeList is restored with its
     * earlier sid and count; otherwise it is added as a new skill with sid 0.
     */
    private void showDialogAdd()
    {
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_add_keyword);

        TextView tvTitle = dialog.findViewById(R.id.tvTitle);
        final AutoCompleteTextView acTvKeyword = dialog.findViewById(R.id.acTvKeyword);
        TextView btnAdd = dialog.findViewById(R.id.btnAdd);

        tvTitle.setText("Add Skill");
        acTvKeyword.setHint("Skill");

        SharedPreference pref = new SharedPreference(this);
        // Suggestions are stored as one string with entries separated by "~".
        String[] arraySuggestions = pref.getSkills().split("~");
        ArrayAdapter<String> suggestionsAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, arraySuggestions);
        // A threshold of 1 makes suggestions appear after the first typed character.
        acTvKeyword.setThreshold(1);
        acTvKeyword.setAdapter(suggestionsAdapter);

        btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // Whitespace-only input is rejected, and the early return leaves the dialog open
                // so the user can type again.
                if (acTvKeyword.getText().toString().trim().length() == 0) {
                    Toast.makeText(ActivityEditProfile.this, "Add a skill", Toast.LENGTH_SHORT).show();
                    return;
                } else {
                    boolean proceed = true;

                    // The comparison is on trimmed, lower-cased text, so "Java " and "java" count
                    // as the same skill; the loop does not stop at the first match.
                    for (Skill s : skillList) {
                        if (s.getTitle().toLowerCase().equals(acTvKeyword.getText().toString().trim().toLowerCase()))
                            proceed = false;
                    }

                    if (proceed) {
                        // Without a break, the last matching entry in removeList wins if the same
                        // title was removed more than once.
                        Skill foundSkill = null;
                        for (Skill s : removeList) {
                            if (s.getTitle().toLowerCase().equals(acTvKeyword.getText().toString().trim().toLowerCase()))
                                foundSkill = s;
                        }
                        if (foundSkill != null) {
                            skillList.add(new Skill(foundSkill.getSid(), foundSkill.getTitle(), foundSkill.geteCount(), 0));
                            removeList.remove(foundSkill);
                        } else {
                            skillList.add(new Skill(0, acTvKeyword.getText().toString().trim(), 0, 0));
                        }

                    } else {
                        Toast.makeText(ActivityEditProfile.this, "Already added", Toast.LENGTH_SHORT).show();
                    }
                }
                // Runs for both an added skill and a duplicate, so the dialog closes in either
                // case after the toast.
                adapterSkills.notifyDataSetChanged();

                dialog.dismiss();

                hideKeyboard();
            }
        });

        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        if (dialog.getWindow() != null) {
            layoutParams.copyFrom(dialog.getWindow().getAttributes());
            layoutParams.width = getResources().getDisplayMetrics().widthPixels / 10 * 9;
            dialog.show();
            dialog.getWindow().setAttributes(layoutParams);
        }
    }

    /**
     * pos must be the skill's current index in skillList. The skill object is kept in removeList
     * so the server receives the removal and a later re-add can restore it.
     */
    public void removeSkill(Skill skill, int pos)
    {
        skillList.remove(pos);
        adapterSkills.notifyDataSetChanged();

        removeList.add(skill);
    }

    /**
     * Moves the skill one place earlier: with pos 2, the skill goes to index 1 and the old index 1
     * moves to 2. pos must be at least 1, and the new order decides the numbering sent on save.
     */
    public void shiftUp(Skill skill, int pos)
    {
        skillList.remove(pos);
        skillList.add(pos - 1, skill);

        adapterSkills.notifyDataSetChanged();
    }

    /**
     * Mirror of shiftUp; pos must be at most size - 2, so that pos + 1 is still a valid insert
     * index after the removal.
     */
    public void shiftDown(Skill skill, int pos)
    {
        skillList.remove(pos);
        skillList.add(pos + 1, skill);

        adapterSkills.notifyDataSetChanged();
    }

    /**
     * Requests storage read and write and camera access in one Dexter check; onSameThread delivers
     * the listener calls on the calling thread, where the dialogs are built.
     */
    private void requestPermissions()
    {
        Dexter.withActivity(this)
                .withPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.CAMERA)
                .withListener(new MultiplePermissionsListener() {
                    @Override
                    public void onPermissionsChecked(MultiplePermissionsReport multiplePermissionsReport)
                    {
                        // check if all permissions are granted
                        if (multiplePermissionsReport.areAllPermissionsGranted()) {
                            // show dialog for adding image
                            final CharSequence[] items = {"Take Photo", "Choose from Gallery"};

                            AlertDialog.Builder builder = new AlertDialog.Builder(ActivityEditProfile.this);
                            builder.setTitle("Add Image");
                            builder.setItems(items, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i)
                                {
                                    if (items[i].equals("Take Photo")) {
                                        // camera intent
                                        cameraIntent();
                                    } else if (items[i].equals("Choose from Gallery")) {
                                        // gallery intent
                                        galleryIntent();
                                    }
                                }
                            });
                            builder.show();
                        }

                        // check for permanent denial of any permission
                        if (multiplePermissionsReport.isAnyPermissionPermanentlyDenied()) {
                            // permission is denied permanently, navigate user to app settings
                            showSettingsDialog();
                        }
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> list, PermissionToken permissionToken)
                    {
                        // Continues the request without a custom rationale, so the system prompt
                        // is shown again.
                        permissionToken.continuePermissionRequest();
                    }
                }).onSameThread().check();
    }

    private void showSettingsDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Need Permissions");
        builder.setMessage("This app needs permissions to use this feature. You can grant them in app settings.");
        builder.setPositiveButton("Go to Settings", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.cancel();
                openSettings();
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.cancel();
            }
        });
        builder.show();
    }

    // navigating user to app settings
    private void openSettings()
    {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // A package URI for this app's id opens its own details screen, where the user can grant
        // the permissions.
        Uri uri = Uri.fromParts("package", "com.ralnerio.hub", null);
        intent.setData(uri);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    // camera intent
    private void cameraIntent()
    {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // Launches only when some app can handle image capture; otherwise the tap does nothing.
        if (intent.resolveActivity(getPackageManager()) != null) {
            filename = System.currentTimeMillis() + ".jpg";

            // The directory is created first so that the output file path exists; the authority
            // string must match a FileProvider declared for the app.
            Tools.createDirIfNotExists(getString(R.string.app_name));
            uriCamera = FileProvider.getUriForFile(this, "com.ralnerio.hub.provider", new File(
                    Environment.getExternalStoragePublicDirectory(
                            getString(R.string.app_name)) + "/" + filename));

            intent.putExtra(MediaStore.EXTRA_OUTPUT, uriCamera);
            // Request code 1 marks a camera result and 0 a gallery result; onActivityResult
            // dispatches on these two values.
            startActivityForResult(intent, 1);
        }
    }

    // gallery intent
    private void galleryIntent()
    {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, "Select Image"), 0);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // An OK result with request code 100 reopens the same "Take Photo" / "Choose from Gallery"
        // choice.
        if (requestCode == 100) {
            if (resultCode == RESULT_OK) {
                final CharSequence[] items = {"Take Photo", "Choose from Gallery"};

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Add Image");
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i)
                    {
                        if (items[i].equals("Take Photo")) {
                            // camera intent
                            cameraIntent();
                        } else if (items[i].equals("Choose from Gallery")) {
                            // gallery intent
                            galleryIntent();
                        }
                    }
                });
                builder.show();
            }
        }

        // The camera result carries no data to read. The picture is already at the uriCamera set
        // before launch.
        if (resultCode == RESULT_OK) {
            if (requestCode == 0) {
                onSelectFromGalleryResult(data);
            } else if (requestCode == 1) {
                onCaptureImageResult();
            }
        }
    }

    /**
     * Stores the returned content URI as the new picture and decodes a bitmap only to preview it;
     * the upload later resolves uriDp to a file path itself. On an IOException, uriDp and filename
     * are already set but the preview is unchanged.
     */
    private void onSelectFromGalleryResult(Intent data)
    {
        Bitmap bm = null;

        if (data != null) {
            uriDp = data.getData();
            filename = System.currentTimeMillis() + ".jpg";

            try {
                bm = MediaStore.Images.Media.getBitmap(getContentResolver(), data.getData());
                ivDp.setBackgroundResource(android.R.color.transparent);
                Glide.with(getApplicationContext()).load(bm)
                        .apply(new RequestOptions().override(ivDp.getWidth(),ivDp.getHeight()).circleCrop())
                        .into(ivDp);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void onCaptureImageResult()
    {
        // The capture was written to uriCamera before launch, so that URI becomes the picture to
        // upload and preview.
        uriDp = uriCamera;
        Glide.with(getApplicationContext()).load(uriDp)
                .apply(new RequestOptions().override(ivDp.getWidth(),ivDp.getHeight()).circleCrop())
                .into(ivDp);
    }

    /**
     * Hides the soft keyboard when the focused view is an EditText with a window token. Otherwise
     * it sets the window's soft input mode to always hidden.
     */
    public void hideKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);

        View focusedView = getCurrentFocus();
        if (inputMethodManager != null && focusedView != null && focusedView.getWindowToken() != null && EditText.class.isAssignableFrom(focusedView.getClass())) {
            inputMethodManager.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
        }
        else {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }
    }

    private ProgressDialog getProgressDialog()
    {
        ProgressDialog progressDialog = new ProgressDialog(this, R.style.MyAlertDialogStyle);
        progressDialog.setTitle("Updating");
        progressDialog.setMessage("Please wait...");
        // Not cancelable, so the user cannot leave it while the upload runs; each result path of
        // UpdateProfile dismisses it.
        progressDialog.setCancelable(false);
        return progressDialog;
    }

    /**
     * Runs in three phases. onPreExecute reads the views and builds the text parts on the UI
     * thread. doInBackground turns the picked picture into a file part off that thread.
     * onPostExecute sends the request and handles the reply. The success flag carries the image
     * outcome from the second phase to the third.
     */
    public class UpdateProfile extends AsyncTask<Void, Void, String>
    {
        private boolean success = true;
        private ProgressDialog progressDialog;
        private RequestBody rbMyId, rbFName, rbLName, rbLocation, rbVideo, rbLink, rbFilename, rbSkills, rbHeadline,
                rbSEmail, rbContact, rbRemovedSkills;
        private MultipartBody.Part part = null;

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            progressDialog = getProgressDialog();
            progressDialog.show();

            // A fresh database read, used here only for the account's SQL id.
            User user = db.getProfile();
            rbMyId = RequestBody.create(MediaType.parse("text/plain"), user.getSqlId());
            // A limit of 2 keeps everything after the first space as the last name; a single word
            // gives a one-element array and an empty last name.
            String[] names = tilName.getEditText().getText().toString().trim().split(" ", 2);
            rbFName = RequestBody.create(MediaType.parse("text/plain"), names[0]);
            String lname = "";

            if (names.length > 1)
                lname = names[1];

            rbLName = RequestBody.create(MediaType.parse("text/plain"), lname);
            ActivityEditProfile.this.user.setFirstName(names[0]);
            ActivityEditProfile.this.user.setLastName(lname);

            ActivityEditProfile.this.user.setHeadline(tilHeadline.getEditText().getText().toString().trim());
            rbHeadline = RequestBody.create(MediaType.parse("text/plain"), ActivityEditProfile.this.user.getHeadline());

            ActivityEditProfile.this.user.setCurrentLocation(tilCurrentLocation.getEditText().getText().toString().trim());
            rbLocation = RequestBody.create(MediaType.parse("text/plain"), ActivityEditProfile.this.user.getCurrentLocation());

            ActivityEditProfile.this.user.setIntroVideo(tilIntroVideo.getEditText().getText().toString().trim());
            rbVideo = RequestBody.create(MediaType.parse("text/plain"), ActivityEditProfile.this.user.getIntroVideo());

            // Starts as the current link; doInBackground replaces it with an empty string when a
            // new picture is attached.
            rbLink = RequestBody.create(MediaType.parse("text/plain"), ActivityEditProfile.this.user.getDp());

            ActivityEditProfile.this.user.setsEmail(tilSecEmail.getEditText().getText().toString().trim());
            rbSEmail = RequestBody.create(MediaType.parse("text/plain"), ActivityEditProfile.this.user.getsEmail());

            ActivityEditProfile.this.user.setContact(tilContact.getEditText().getText().toString().trim());
            rbContact = RequestBody.create(MediaType.parse("text/plain"), ActivityEditProfile.this.user.getContact());

            // The existing link with a fixed server prefix stripped; when no new picture was
            // picked, doInBackground replaces it with an empty string.
            rbFilename = RequestBody.create(MediaType.parse("text/plain"), ActivityEditProfile.this.user.getDp().replace("https://server.example/", ""));

            // The new list holds the same Skill objects, so the numbering below also changes the
            // entries in skillList.
            ArrayList<Skill> list = new ArrayList<>(skillList);

            for (int i = 0; i < list.size(); i++) {
                // Each skill's field is set to its position, so three skills get 0, 1 and 2,
                // encoding the displayed order for the server.
                list.get(i).setIsEndorsed(i);
            }

            String skillsArray = new Gson().toJson(list);

            rbSkills = RequestBody.create(MediaType.parse("text/plain"), skillsArray);

            String removeArray = new Gson().toJson(removeList);

            // An empty removal list is sent as an empty string rather than a JSON array.
            if (removeList.isEmpty()) {
                rbRemovedSkills = RequestBody.create(MediaType.parse("text/plain"), "");
            } else {
                rbRemovedSkills = RequestBody.create(MediaType.parse("text/plain"), removeArray);
            }
        }

        protected String doInBackground(Void... params)
        {
            if (uriDp != null) {
                // File access and compression run here, off the main thread.
                String currImgPath = FileUtils.getPath(ActivityEditProfile.this, uriDp);

                // An unresolvable path sets success to false, and onPostExecute then shows an
                // error without sending anything.
                if (currImgPath == null) {
                    success = false;
                }
                else {
                    // Size limit in bytes: a 1,500,000-byte file is passed to Tools.compressImage
                    // with this limit, while a 500,000-byte file is sent unchanged.
                    final int sizeDp = 700000;
                    File file = new File(currImgPath);

                    if (file.length() > sizeDp) {
                        file = Tools.compressImage(ActivityEditProfile.this, currImgPath, sizeDp, false);
                    }

                    RequestBody image = RequestBody.create(MediaType.parse("image/*"), file);
                    // The picture goes in the form field "file" under the name chosen when it was
                    // picked.
                    part = MultipartBody.Part.createFormData("file", filename, image);

                    // With a new file attached, the old link is sent empty, while rbFilename still
                    // carries the old stripped name.
                    rbLink = RequestBody.create(MediaType.parse("text/plain"), "");
                    success = true;
                }
            } else {
                rbFilename = RequestBody.create(MediaType.parse("text/plain"), "");
            }

            return null;
        }

        protected void onPostExecute(String s)
        {
            // Stops before any network call when the picked image could not be turned into a file.
            if (!success) {
                Toast.makeText(ActivityEditProfile.this, "Unable to process image", Toast.LENGTH_SHORT).show();
                progressDialog.dismiss();
                return;
            }

            // The call is asynchronous; the progress dialog stays up until one of the two
            // callbacks dismisses it.
            Tools.getApi(ActivityEditProfile.this).updateProfile(rbMyId, rbFilename, rbFName, rbLName,
                    rbLink, part, rbLocation, rbVideo, rbSkills, rbHeadline, rbSEmail, rbContact, rbRemovedSkills,
                    14)
                    .enqueue(new Callback<JsonObject>() {
                        @Override
                        public void onResponse(Call<JsonObject> call, Response<JsonObject> response)
                        {
                            // Retrofit returns a null body for a non-successful HTTP response,
                            // which falls to the generic error below.
                            JsonObject resp = response.body();
                            if (resp != null) {

                                if (progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                }

                                // A "Failed" result is reported to the user as a contact number
                                // already taken; nothing is saved and the screen stays open.
                                if (resp.get("result").getAsString().equals("Failed")) {
                                    Toast.makeText(ActivityEditProfile.this,
                                            "This contact number is already registered with another account",
                                            Toast.LENGTH_SHORT).show();
                                } else {
                                    // Local skills are replaced wholesale with the server's list,
                                    // so new skills sent with sid 0 pick up the ids and counts the
                                    // server returns.
                                    db.deleteAllSkills();
                                    skillList.clear();
                                    JsonArray jsonArray = resp.get("skills").getAsJsonArray();

                                    for (int i = 0; i < jsonArray.size(); i++) {
                                        JsonObject jsonObject = jsonArray.get(i).getAsJsonObject();
                                        Skill skill = new Skill(jsonObject.get("sid").getAsInt(), jsonObject.get("title").getAsString(),
                                                jsonObject.get("e_count").getAsInt(), 0);
                                        skillList.add(skill);
                                        db.insertSkills(skill);
                                    }
                                    adapterSkills.notifyDataSetChanged();

                                    Toast.makeText(ActivityEditProfile.this, "Update Successful", Toast.LENGTH_SHORT).show();
                                    // The picture link comes from the reply, so a freshly uploaded
                                    // picture is stored as the server's link.
                                    user.setDp(resp.get("dp").getAsString());
                                    db.updateProfile(user);
                                    // Lets any receiver registered for "profileUpdated" reload the
                                    // saved profile before this screen closes.
                                    LocalBroadcastManager.getInstance(ActivityEditProfile.this)
                                            .sendBroadcast(new Intent("profileUpdated"));
                                    finish();
                                }
                            }
                            else {
                                if (progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                }
                                Toast.makeText(ActivityEditProfile.this, "Something went wrong", Toast.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        public void onFailure(Call<JsonObject> call, Throwable t) {
                            // On a network failure the form keeps its edits and nothing is written
                            // locally, so the user can press Done again.
                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                            Toast.makeText(ActivityEditProfile.this, "Something went wrong", Toast.LENGTH_SHORT).show();
                        }
                    });
        }
    }
}
