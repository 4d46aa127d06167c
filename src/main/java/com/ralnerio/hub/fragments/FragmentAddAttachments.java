/*
 * Lets a user add, edit, remove and open project attachments, kept in four lists by type ("Code",
 * "S", "CAD", "O"), each shown in its own RecyclerView. The real content is inflated 500 ms after
 * the view exists. The lists are then filled either from the server, when ActivityAddProject is in
 * edit mode, or from the local draft stored under "New". One shared set of dialog fields is set up
 * by showEditDialog, changed by setUploadFile, and used by addAttachment, so only one dialog's
 * state exists at a time. Every change also updates the static uploadedFileList, unlinkFileList
 * and changeList on ActivityAddProject, and outside edit mode the whole state is written back to
 * the draft.
 */
package com.ralnerio.hub.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.ralnerio.hub.ActivityAddProject;
import com.ralnerio.hub.ActivityFullscreenImage;
import com.ralnerio.hub.ActivityPdfViewer;
import com.ralnerio.hub.R;
import com.ralnerio.hub.adapters.AdapterAttachments;
import com.ralnerio.hub.data.DatabaseHelper;
import com.ralnerio.hub.models.Change;
import com.ralnerio.hub.models.Project;
import com.ralnerio.hub.models.Requirement;
import com.ralnerio.hub.utils.FileUtils;
import com.ralnerio.hub.utils.Tools;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FragmentAddAttachments extends Fragment implements View.OnClickListener {

    /**
     * Created in init and used only for the draft row keyed "New", both to load it and to save it.
     */
    private DatabaseHelper db;
    /**
     * The single attachment dialog. showEditDialog replaces it on each call, and addAttachment
     * dismisses it.
     */
    private Dialog dialog;
    private ImageView ivThumbnail, ivRemove;
    private TextInputLayout tilTitle, tilBrief, tilLink;
    private TextView tvCodeTitle, tvSchematicTitle, tvCADTitle, tvOtherAttachments, tvFilename, tvOr;
    private ScrollView scrollView;
    private RecyclerView rvCode, rvSchematic, rvCAD, rvOtherAttachments;
    private AdapterAttachments adapterCode, adapterSchematic, adapterCAD, adapterOther;
    /**
     * Each list is the same object its adapter holds, so add, set and remove on a list show up
     * once the adapter is notified. An item's type string decides which list it belongs to.
     */
    private ArrayList<Requirement> codeList, schematicList, CADList, otherList;

    /**
     * The picked file that still has to be uploaded. When it is non-null, Save uploads it instead
     * of saving a link. A new dialog, the remove button and addAttachment all clear it.
     */
    private Uri uri;
    /**
     * The item being edited, or null for a new one. addAttachment and removeRequirement use its
     * old title, description and link to find its pending insert in changeList.
     */
    private Requirement previousItem;
    /**
     * Index of the edited item within the list for uploadType. It is -1 for a new attachment, and
     * addAttachment uses it only when previousType is non-null.
     */
    private int position = -1;
    /**
     * Server id of the edited item, passed into the rebuilt Requirement so an edit keeps its id.
     * It stays -1 for new items and for items not yet on the server.
     */
    private int previousId = -1;
    /**
     * previousType is null for a new attachment, "L" when editing a link and "F" when editing a
     * file. addAttachment combines it with the new type. format is set by setUploadFile or by the
     * Save handler before addAttachment reads it.
     */
    private String uploadType, format, previousType, previousLink;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflates only an empty container. The attachment layout is added into llMain later, in
        // onViewCreated.
        return inflater.inflate(R.layout.layout_linear, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Until this delayed Runnable runs, every view field, list and adapter is still null.
        // getAttachmentList checks codeList for this case and returns an empty list.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                ((LinearLayout) view.findViewById(R.id.llMain)).addView(getLayoutInflater().inflate(R.layout.fragment_add_attachments, null));
                // init has to run first, because both loaders below add to the lists and notify
                // the adapters it creates.
                init(view);
                // If neither static flag is set, the four lists stay empty and the user starts
                // from scratch.
                if (ActivityAddProject.isEditActivity)      // load attachments fetched online
                    fetchAttachments();
                else if (ActivityAddProject.loadFromDevice)    // if loading from device load last saved changes
                    loadLastSavedChanges();
            }
        }, 500);
    }

    private void init(View view) {
        db = new DatabaseHelper(getContext());

        scrollView = view.findViewById(R.id.scrollView);
        tvCodeTitle = view.findViewById(R.id.tvCodeTitle);
        tvSchematicTitle = view.findViewById(R.id.tvSchematicTitle);
        tvCADTitle = view.findViewById(R.id.tvCADTitle);
        tvOtherAttachments = view.findViewById(R.id.tvOtherTitle);
        rvCode = view.findViewById(R.id.rvCode);
        rvSchematic = view.findViewById(R.id.rvSchematic);
        rvCAD = view.findViewById(R.id.rvCAD);
        rvOtherAttachments = view.findViewById(R.id.rvOtherAttachments);

        // The adapters receive this fragment as well as the context and the list, so an adapter
        // can call back into it.
        codeList = new ArrayList<>();
        adapterCode = new AdapterAttachments(this, getContext(), codeList);
        schematicList = new ArrayList<>();
        adapterSchematic = new AdapterAttachments(this, getContext(), schematicList);
        CADList = new ArrayList<>();
        adapterCAD = new AdapterAttachments(this, getContext(), CADList);
        otherList = new ArrayList<>();
        adapterOther = new AdapterAttachments(this, getContext(), otherList);

        // Each RecyclerView gets its own LinearLayoutManager, because a layout manager cannot be
        // attached to two RecyclerViews at once.
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getContext());
        rvCode.setLayoutManager(mLayoutManager);
        rvCode.setItemAnimator(new DefaultItemAnimator());
        rvCode.setAdapter(adapterCode);
        mLayoutManager = new LinearLayoutManager(getContext());
        rvSchematic.setLayoutManager(mLayoutManager);
        rvSchematic.setItemAnimator(new DefaultItemAnimator());
        rvSchematic.setAdapter(adapterSchematic);
        mLayoutManager = new LinearLayoutManager(getContext());
        rvCAD.setLayoutManager(mLayoutManager);
        rvCAD.setItemAnimator(new DefaultItemAnimator());
        rvCAD.setAdapter(adapterCAD);
        mLayoutManager = new LinearLayoutManager(getContext());
        rvOtherAttachments.setLayoutManager(mLayoutManager);
        rvOtherAttachments.setItemAnimator(new DefaultItemAnimator());
        rvOtherAttachments.setAdapter(adapterOther);

        // All four add cards go through onClick, which opens the dialog in add mode for the
        // matching type.
        view.findViewById(R.id.cvAddCode).setOnClickListener(this);
        view.findViewById(R.id.cvAddSchematic).setOnClickListener(this);
        view.findViewById(R.id.cvAddCAD).setOnClickListener(this);
        view.findViewById(R.id.cvAddOtherAttachments).setOnClickListener(this);
    }

    private void fetchAttachments() {
        // Fetches the project given by ActivityAddProject.pid, passing 16 as the second argument.
        // The callback runs on the main thread, so it can touch the lists and adapters directly.
        Call<JsonObject> call = Tools.getApi(getContext()).getProject(ActivityAddProject.pid, 16);
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(@NonNull Call<JsonObject> call, @NonNull Response<JsonObject> response) {
                // A null body, such as one from an unsuccessful HTTP response, is handled as a
                // failed load in the else branch.
                JsonObject jsonObject = response.body();
                if (jsonObject != null) {
                    // Every entry must have id, title, brief, type, format and link. "brief" goes
                    // into description and "format" into quantity. An entry whose type matches
                    // none of the four cases is skipped.
                    JsonArray jsonArray = jsonObject.get("attachments").getAsJsonArray();
                    for (int i = 0; i < jsonArray.size(); i++) {
                        JsonObject object = jsonArray.get(i).getAsJsonObject();
                        Requirement requirement = new Requirement();
                        requirement.setId(object.get("id").getAsInt());
                        requirement.setTitle(object.get("title").getAsString());
                        requirement.setDescription(object.get("brief").getAsString());
                        requirement.setType(object.get("type").getAsString());
                        requirement.setQuantity(object.get("format").getAsString());
                        requirement.setLink(object.get("link").getAsString());
                        switch (requirement.getType()) {
                            case "Code":
                                codeList.add(requirement);
                                break;
                            case "S":
                                schematicList.add(requirement);
                                break;
                            case "CAD":
                                CADList.add(requirement);
                                break;
                            case "O":
                                otherList.add(requirement);
                                break;
                        }
                    }

                    // The adapters are notified once, after all entries have been sorted into
                    // their lists.
                    adapterCode.notifyDataSetChanged();
                    adapterSchematic.notifyDataSetChanged();
                    adapterCAD.notifyDataSetChanged();
                    adapterOther.notifyDataSetChanged();
                    // Each of the three outcomes decrements loadCount exactly once, so this fetch
                    // counts as one finished load. Only the null-body and failure paths also set
                    // successLoad to false.
                    ActivityAddProject.loadCount--;
                    // getActivity returns null if the fragment was detached before the response
                    // arrived, so the activity call is skipped.
                    if (getActivity() != null)
                        ((ActivityAddProject) getActivity()).dismissLoadingDialog();
                    if (!ActivityAddProject.isEditActivity)
                        saveAttachments();
                } else {
                    ActivityAddProject.loadCount--;
                    ActivityAddProject.successLoad = false;
                    if (getActivity() != null)
                        ((ActivityAddProject) getActivity()).dismissLoadingDialog();
                }
            }

            @Override
            public void onFailure(@NonNull Call<JsonObject> call, @NonNull Throwable t) {
                // A network or parse failure is counted as a finished but unsuccessful load, just
                // like a null body.
                ActivityAddProject.loadCount--;
                ActivityAddProject.successLoad = false;
                if (getActivity() != null)
                    ((ActivityAddProject) getActivity()).dismissLoadingDialog();
            }
        });
    }

    @Override
    public void onClick(View view) {
        // Each add card opens the dialog for a new item of its type: a null requirement, isEdit
        // false and position -1.
        switch (view.getId()) {
            case R.id.cvAddCode:
                showEditDialog(null, "Code", false, -1);
                break;
            case R.id.cvAddSchematic:
                showEditDialog(null, "S", false, -1);
                break;
            case R.id.cvAddCAD:
                showEditDialog(null, "CAD", false, -1);
                break;
            case R.id.cvAddOtherAttachments:
                showEditDialog(null, "O", false, -1);
                break;
        }
    }

    /**
     * A null requirement means a new attachment, and isEdit true requires a non-null requirement.
     * position is the index within the list for uploadType, and addAttachment later passes it to
     * set(), so that list must not change while the dialog is open. previousType, previousLink
     * and previousId are reset first so a new attachment keeps previousType null and id -1.
     */
    public void showEditDialog(final Requirement requirement, final String uploadType, boolean isEdit, int position) {
        // These fields are reset on every open so that nothing from an earlier dialog reaches
        // addAttachment. A new attachment keeps previousType null and previousId -1.
        previousType = null;
        previousLink = null;
        previousId = -1;
        previousItem = requirement;
        uri = null;
        this.position = -1;
        this.position = position;

        // The dialog cannot be cancelled, so it closes only through Cancel, which changes nothing,
        // or through addAttachment.
        dialog = new Dialog(getContext());
        dialog.setContentView(R.layout.dialog_attachment);
        dialog.setCancelable(false);

        TextView tvTitle = dialog.findViewById(R.id.tvTitle);
        tilTitle = dialog.findViewById(R.id.tilTitle);
        tilBrief = dialog.findViewById(R.id.tilBrief);
        tilLink = dialog.findViewById(R.id.tilLink);
        ivThumbnail = dialog.findViewById(R.id.ivThumbnail);
        tvFilename = dialog.findViewById(R.id.tvFilename);
        tvOr = dialog.findViewById(R.id.tvOr);
        LinearLayout llUpload = dialog.findViewById(R.id.llUpload);
        TextView tvSave = dialog.findViewById(R.id.tvSave);
        TextView tvCancel = dialog.findViewById(R.id.tvCancel);
        ivRemove = dialog.findViewById(R.id.ivRemove);

        // Kept in a field because addAttachment runs later, outside this call, and needs to know
        // which list to write to.
        this.uploadType = uploadType;
        // A type matching none of the cases leaves the title as it is in the layout.
        switch (uploadType) {
            case "Code":
                if (isEdit)
                    tvTitle.setText("Edit Code");
                else
                    tvTitle.setText("Add Code");
                break;
            case "S":
                if (isEdit)
                    tvTitle.setText("Edit Schematics/Diagrams");
                else
                    tvTitle.setText("Add Schematics/Diagrams");
                break;
            case "CAD":
                if (isEdit)
                    tvTitle.setText("Edit CAD or Parts");
                else
                    tvTitle.setText("Add CAD or Parts");
                break;
            case "O":
                if (isEdit)
                    tvTitle.setText("Edit Attachment");
                else
                    tvTitle.setText("Add Attachment");
                break;
        }

        if (isEdit) {
            // Fills in the stored title and description and places the cursor at the end of the
            // title.
            tilTitle.getEditText().setText(requirement.getTitle());
            tilBrief.getEditText().setText(requirement.getDescription());
            tilTitle.getEditText().setSelection(requirement.getTitle().length());
            previousId = requirement.getId();
            // The quantity field holds the format, and "Link" marks a link attachment, which is
            // shown in the editable link field.
            if (requirement.getQuantity().equals("Link")) {
                tilLink.getEditText().setText(requirement.getLink());
                previousType = "L";     // link type
            } else {
                // A file attachment hides the link field and the "or" label. Without a new file or
                // a removal, Save keeps the existing file.
                ivThumbnail.setVisibility(View.VISIBLE);
                ivRemove.setVisibility(View.VISIBLE);
                tilLink.setVisibility(View.GONE);
                tvOr.setVisibility(View.GONE);
                int resId;
                // Picks an icon by stored format. Any format not listed falls back to the link
                // icon.
                switch (requirement.getQuantity()) {
                    case "Image":
                        resId = R.drawable.ic_image;
                        break;
                    case "Pdf":
                        resId = R.drawable.ic_pdf;
                        break;
                    case "Doc":
                        resId = R.drawable.ic_doc;
                        break;
                    case "Ppt":
                        resId = R.drawable.ic_ppt;
                        break;
                    case "Xls":
                        resId = R.drawable.ic_xls;
                        break;
                    case "Txt":
                        resId = R.drawable.ic_txt;
                        break;
                    default:
                        resId = R.drawable.ic_link;
                        break;
                }
                // Glide loads the drawable resource into the thumbnail, with its size overridden
                // to the thumbnail's current width.
                Glide.with(getContext()).load(resId).
                        apply(new RequestOptions().override(ivThumbnail.getWidth())).into(ivThumbnail);
                // The old file link is kept so that addAttachment can put its file name on
                // unlinkFileList if the file is replaced.
                previousLink = requirement.getLink();
                previousType = "F";     // file type
            }
        }

        llUpload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Does not pick a file itself but asks the activity for permissions with the
                // "Attachment" tag. setUploadFile is the public entry point that fills the dialog
                // with a chosen file.
                if (getActivity() != null)
                    ((ActivityAddProject) getActivity()).requestPermissions("Attachment");
            }
        });

        ivRemove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removing the file leaves previousType unchanged. For example, if a file item is
                // edited, its file removed and a link typed, Save calls addAttachment(link, "L"),
                // which gives the key "FL" and puts the old file name on unlinkFileList.
                ivThumbnail.setVisibility(View.GONE);
                tvFilename.setVisibility(View.GONE);
                ivRemove.setVisibility(View.GONE);
                uri = null;
                tilLink.setVisibility(View.VISIBLE);
                tvOr.setVisibility(View.VISIBLE);
            }
        });

        ivThumbnail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the stored link of the item being edited, not a newly picked file. For a
                // new attachment, tapping does nothing.
                if (requirement != null) {
                    openFile(requirement.getLink(), requirement.getQuantity());
                }
            }
        });

        tvSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The title is required. After that, a typed link, a new file or a kept existing
                // file decides how the item is saved.
                if (tilTitle.getEditText().getText().toString().trim().equals("")) {
                    Toast.makeText(getContext(), "Enter a title", Toast.LENGTH_SHORT).show();
                } else {
                    String link = tilLink.getEditText().getText().toString().trim();
                    if (link.equals("") && uri == null) {    // link or file is empty
                        if (ivThumbnail.getVisibility() == View.VISIBLE) {    // thumbnail/icon is visible, meaning no new file is uploaded
                            format = requirement.getQuantity();     // keep the existing file format
                            link = requirement.getLink();    // keep the existing file link
                            previousType = "L";     // keeps the existing file out of unlinkFileList in addAttachment
                            // Because previousType was forced to "L", the key becomes "LL", which
                            // matches no case, so neither file list changes. The item keeps its
                            // old link and format.
                            addAttachment(link, "L");
                        } else {
                            Toast.makeText(getContext(), "Insert a file or a link", Toast.LENGTH_SHORT).show();
                        }
                    } else if (uri == null) {     // there is a link but no new file
                        // For a new link the key is "nullL", because Java turns a null String into
                        // "null" when concatenating. That matches no case, so nothing is recorded
                        // as uploaded.
                        format = "Link";
                        addAttachment(link, "L");
                    } else {     // there is a new file, upload it
                        // The upload runs in the activity's UploadFile task. This handler neither
                        // dismisses the dialog nor calls addAttachment.
                        if (getActivity() != null)
                            ((ActivityAddProject) getActivity()).new UploadFile().execute();
                    }
                }
            }
        });

        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        if (dialog.getWindow() != null) {
            layoutParams.copyFrom(dialog.getWindow().getAttributes());
            // The dialog is 90% of the screen width, with integer division done first. For
            // example, 1080 / 10 = 108 and 108 * 9 = 972 pixels, and a width of 1085 also gives
            // 972.
            layoutParams.width = getResources().getDisplayMetrics().widthPixels / 10 * 9;
            // The attributes are applied after show(). If the dialog has no window, it is never
            // shown.
            dialog.show();
            dialog.getWindow().setAttributes(layoutParams);
        }
    }

    // shows the picked file in the dialog and sets the attachment format from its extension
    public void setUploadFile(Uri uri, String name) {
        // Resolves the content URI to a file path so its size can be read from a File.
        String filePath = FileUtils.getPath(getContext(), uri);
        File file = new File(filePath);
        long fileSizeInBytes = file.length();
        // The limit is 5 * 1024 * 1024 = 5,242,880 bytes. A larger file is rejected with a toast,
        // and the dialog keeps its earlier file or link.
        if (fileSizeInBytes > 5 * 1024 * 1024) {     // max 5 MB
            Toast.makeText(getContext(), "File size too large", Toast.LENGTH_SHORT).show();
        } else {
            // An accepted file clears and hides the link field, so a file and a link are never
            // pending together, and Save then takes the upload path.
            this.uri = uri;
            tilLink.getEditText().setText("");
            tilLink.setVisibility(View.GONE);
            tvOr.setVisibility(View.GONE);
            ivThumbnail.setVisibility(View.VISIBLE);
            tvFilename.setVisibility(View.VISIBLE);
            ivRemove.setVisibility(View.VISIBLE);
            if (getContext() != null) {
                int resId;
                // Matching is exact, so only the listed lowercase extensions get their own format.
                // Every other extension, for example "zip" or "PNG", becomes "Image".
                switch (FileUtils.getExtension(getContext(), uri)) {
                    case "pdf":
                        format = "Pdf";
                        resId = R.drawable.ic_pdf;
                        break;
                    case "doc":
                    case "docx":
                        format = "Doc";
                        resId = R.drawable.ic_doc;
                        break;
                    case "ppt":
                    case "pptx":
                        format = "Ppt";
                        resId = R.drawable.ic_ppt;
                        break;
                    case "xls":
                    case "xlsx":
                        format = "Xls";
                        resId = R.drawable.ic_xls;
                        break;
                    case "txt":
                        format = "Txt";
                        resId = R.drawable.ic_txt;
                        break;
                    default:
                        format = "Image";
                        resId = R.drawable.ic_image;
                }
                Glide.with(getContext()).load(resId).apply(new RequestOptions().override(ivThumbnail.getWidth())).into(ivThumbnail);
                // tvFilename shows the name passed in by the caller, not one taken from the path.
                tvFilename.setText(name);
            }
        }
    }

    /**
     * Takes the final link, either a typed link or the location of an uploaded file, and the new
     * type ("L" or "F"). It updates the file bookkeeping, writes the item into its list, scrolls
     * to it, logs the change in edit mode and otherwise saves the draft.
     */
    public void addAttachment(String link, String newType) {
        dialog.dismiss();
        Tools.hideKeyboard(getActivity());

        uri = null;

        // Track uploaded files and files to be unlinked, keyed by previous type + new type
        // (L = link, F = file, null = new attachment)
        if (previousType != null || newType.equals("L")) {
            switch (previousType + newType) {
                case "FF":
                    // The file name is the text after the last "/". For example, ".../files/a.pdf"
                    // gives "a.pdf", and a link without "/" is kept whole because lastIndexOf
                    // returns -1.
                    ActivityAddProject.uploadedFileList.add(link.substring(link.lastIndexOf("/") + 1));
                    ActivityAddProject.unlinkFileList.add(previousLink.substring(previousLink.lastIndexOf("/") + 1));
                    break;
                case "FL":
                    ActivityAddProject.unlinkFileList.add(previousLink.substring(previousLink.lastIndexOf("/") + 1));
                    break;
                case "LF":
                    ActivityAddProject.uploadedFileList.add(link.substring(link.lastIndexOf("/") + 1));
                    break;
            }
        } else {
            ActivityAddProject.uploadedFileList.add(link.substring(link.lastIndexOf("/") + 1));
        }

        // The rebuilt item carries previousId, so an edited server item keeps its id while a new
        // one stays at -1. It also takes format from the field set earlier.
        Requirement item = new Requirement(previousId, tilTitle.getEditText().getText().toString().trim(),
                tilBrief.getEditText().getText().toString().trim(), uploadType, format, link);
        // A new item is appended to its list. An edit replaces the element at position, which must
        // still point to the same item as when the dialog opened.
        switch (item.getType()) {
            case "Code":
                if (previousType == null) {
                    codeList.add(item);
                    adapterCode.notifyDataSetChanged();
                } else {
                    codeList.set(position, item);
                    adapterCode.notifyItemChanged(position);
                    Toast.makeText(getContext(), "Update Successful", Toast.LENGTH_SHORT).show();
                }
                break;
            case "S":
                if (previousType == null) {
                    schematicList.add(item);
                    adapterSchematic.notifyDataSetChanged();
                } else {
                    schematicList.set(position, item);
                    adapterSchematic.notifyItemChanged(position);
                    Toast.makeText(getContext(), "Update Successful", Toast.LENGTH_SHORT).show();
                }
                break;
            case "CAD":
                if (previousType == null) {
                    CADList.add(item);
                    adapterCAD.notifyDataSetChanged();
                } else {
                    CADList.set(position, item);
                    adapterCAD.notifyItemChanged(position);
                    Toast.makeText(getContext(), "Update Successful", Toast.LENGTH_SHORT).show();
                }
                break;
            case "O":
                if (previousType == null) {
                    otherList.add(item);
                    adapterOther.notifyDataSetChanged();
                } else {
                    otherList.set(position, item);
                    adapterOther.notifyItemChanged(position);
                    Toast.makeText(getContext(), "Update Successful", Toast.LENGTH_SHORT).show();
                }
                break;
        }
        // Scrolls to the heading of the section that was just changed.
        scroll(item.getType());

        if (ActivityAddProject.isEditActivity) {     // log down changes if in edit mode
            // A new attachment is logged as an insert ("I") with id -1, carrying the values needed
            // to create it on the server.
            if (previousType == null) {
                Change change = new Change("I","A", -1, null, item.getTitle(),
                        item.getDescription(), format, item.getType(), link);
                ActivityAddProject.changeList.add(change);
            } else if (item.getId() == -1) {     // attachment added in this session, so update its pending insert
                // An item with id -1 exists only as a pending insert. Searching from the end, the
                // first insert whose title, description and link equal the old values is replaced,
                // so just one insert stays. If none matches, nothing is logged.
                for (int i = ActivityAddProject.changeList.size() - 1; i >= 0; i--) {
                    Change pending = ActivityAddProject.changeList.get(i);
                    if (pending.getId() == -1 && pending.getSection().equals("A") && pending.getTitle().equals(previousItem.getTitle())
                            && pending.getDescription().equals(previousItem.getDescription()) && pending.getLink().equals(previousItem.getLink())) {
                        ActivityAddProject.changeList.set(i, new Change("I","A", -1, null, item.getTitle(),
                                item.getDescription(), format, item.getType(), link));
                        break;
                    }
                }
            } else {
                // An item already on the server gets an update ("U") with its id. Editing it again
                // adds another update entry.
                Change change = new Change("U","A", item.getId(), null, item.getTitle(),
                        item.getDescription(), format, item.getType(), link);
                ActivityAddProject.changeList.add(change);
            }
        }
        // Reset so that a later save cannot carry this item's id into an unrelated attachment.
        previousId = -1;

        // Outside edit mode there is no change log to send, so the draft row holds the state.
        if (!ActivityAddProject.isEditActivity)     // keep the local draft of a new project up to date
            saveAttachments();
    }

    /**
     * Asks for confirmation, then removes the item at position from the list of its type. position
     * must be the item's index in that list.
     */
    public void removeRequirement(final Requirement attachment, final int position) {
        new AlertDialog.Builder(getContext())
                .setTitle("Remove Attachment")
                .setMessage("Are you sure you want to remove this item?")
                .setPositiveButton("Proceed", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        switch (attachment.getType()) {
                            case "Code":
                                // Removal is by index, so the adapter's position and the list must
                                // still agree when Proceed is tapped.
                                codeList.remove(position);
                                adapterCode.notifyDataSetChanged();
                                break;
                            case "S":
                                schematicList.remove(position);
                                adapterSchematic.notifyDataSetChanged();
                                break;
                            case "CAD":
                                CADList.remove(position);
                                adapterCAD.notifyDataSetChanged();
                                break;
                            case "O":
                                otherList.remove(position);
                                adapterOther.notifyDataSetChanged();
                                break;
                        }

                        // unlink the file of a removed file attachment
                        if (!attachment.getQuantity().equals("Link") && !attachment.getLink().equals("")) {
                            // Only the part after the last "/" goes onto unlinkFileList, the same
                            // as for files replaced in addAttachment.
                            ActivityAddProject.unlinkFileList.add(attachment.getLink().substring(attachment.getLink().lastIndexOf("/") + 1));
                        }

                        if (ActivityAddProject.isEditActivity) {     // log down changes if in edit mode

                            // look for a pending insert of the same attachment
                            int index = -1;
                            // Looks through pending inserts (id -1, section "A") for one with the
                            // same title, description and link as the removed item. If several
                            // match, the index from the last match is kept.
                            for (Change item : ActivityAddProject.changeList) {
                                if (item.getId() == -1 && item.getSection().equals("A") && item.getTitle().equals(attachment.getTitle())
                                        && item.getDescription().equals(attachment.getDescription()) && item.getLink().equals(attachment.getLink()))
                                    index = ActivityAddProject.changeList.indexOf(item);
                            }
                            // With no pending insert, the item is on the server, so a delete ("D")
                            // with its id is logged.
                            if (index == -1) {      // new deletion added to list
                                Change change = new Change("D", "A", attachment.getId(),
                                        null, null, null, null, null, null);
                                ActivityAddProject.changeList.add(change);
                            } else {        // attachment was added and deleted in this session, so drop its insert
                                // An item both added and removed in this session is never sent.
                                // Dropping its insert is enough, and no delete is logged.
                                ActivityAddProject.changeList.remove(index);
                            }
                        }

                        // Outside edit mode the draft is rewritten after every confirmed removal.
                        if (!ActivityAddProject.isEditActivity)
                            saveAttachments();
                    }})
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    // Cancel does nothing, and the dialog closes without any change.
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                }).show();
    }

    private void scroll(final String type) {
        // Posted so the scroll runs after the pending layout pass, when the section heading has
        // its updated position. A type that is not listed does not scroll.
        scrollView.post(new Runnable() {
            public void run() {
                switch (type) {
                    case "Code":
                        scrollView.scrollTo(0, tvCodeTitle.getTop());
                        break;
                    case "S":
                        scrollView.scrollTo(0, tvSchematicTitle.getTop());
                        break;
                    case "CAD":
                        scrollView.scrollTo(0, tvCADTitle.getTop());
                        break;
                    case "O":
                        scrollView.scrollTo(0, tvOtherAttachments.getTop());
                        break;
                }
            }
        });
    }

    public void openFile(String picUrl, String format) {
        // The format decides the viewer. Images open in the fullscreen image screen and PDFs in
        // the PDF viewer, each given the link and the file name taken after the last "/".
        if (format.equals("Image")) {
            Intent intent = new Intent(getContext(), ActivityFullscreenImage.class);
            intent.putExtra("Link", picUrl);
            intent.putExtra("Image Name", picUrl.substring(picUrl.lastIndexOf("/") + 1));
            intent.putExtra("Item", "Gallery");
            startActivity(intent);
        } else if (format.equals("Pdf")) {
            Intent intent = new Intent(getContext(), ActivityPdfViewer.class);
            intent.putExtra("Link", picUrl);
            intent.putExtra("Item", "File");
            intent.putExtra("Paper Name", picUrl.substring(picUrl.lastIndexOf("/") + 1));
            startActivity(intent);
        } else if (format.equals("Link")) {
            // Append http:// if the first part is missing
            if (!picUrl.startsWith("http://") && !picUrl.startsWith("https://"))
                picUrl = "http://" + picUrl;
            // For a link, the browser or another handler is chosen by the system through
            // ACTION_VIEW.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(picUrl)));
        } else {
            // Any other format opens through ACTION_VIEW with a MIME type that matches its format,
            // so the system can choose an app. An unknown format sets only the data URI. If no app
            // can handle it, a toast is shown instead of a crash.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            switch (format) {
                case "Doc":
                    intent.setDataAndType(Uri.parse(picUrl), "application/msword");
                    break;
                case "Ppt":
                    intent.setDataAndType(Uri.parse(picUrl), "application/vnd.ms-powerpoint");
                    break;
                case "Xls":
                    intent.setDataAndType(Uri.parse(picUrl), "application/vnd.ms-excel");
                    break;
                case "Txt":
                    intent.setDataAndType(Uri.parse(picUrl), "text/plain");
                    break;
                default:
                    intent.setData(Uri.parse(picUrl));
                    break;
            }
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(getContext(), "No app found that could open this type of file", Toast.LENGTH_SHORT).show();
            }
        }
    }

    public ArrayList<Requirement> getAttachmentList() {
        // Returns a new flat list in the order Code, S, CAD, O. Only codeList is checked, because
        // init creates all four lists together.
        ArrayList<Requirement> allList = new ArrayList<>();
        if (codeList != null) {
            allList.addAll(codeList);
            allList.addAll(schematicList);
            allList.addAll(CADList);
            allList.addAll(otherList);
        }
        return allList;
    }

    private void loadLastSavedChanges() {
        // Reads the draft row stored under "New". Only its attachments JSON is used here, and a
        // null value leaves the lists empty.
        Project lastSavedDetails = db.getProject("New");
        if (lastSavedDetails.getAttachments() != null) {
            Gson gson = new Gson();
            // The TypeToken keeps the generic List<Requirement> type, which Gson needs because of
            // type erasure. Entries whose type is none of the four cases are dropped below.
            ArrayList<Requirement> attachmentList = gson.fromJson(lastSavedDetails.getAttachments(), new TypeToken<List<Requirement>>(){}.getType());
            if (attachmentList != null) {
                for (Requirement attachment : attachmentList) {
                    switch (attachment.getType()) {
                        case "Code":
                            codeList.add(attachment);
                            break;
                        case "S":
                            schematicList.add(attachment);
                            break;
                        case "CAD":
                            CADList.add(attachment);
                            break;
                        case "O":
                            otherList.add(attachment);
                            break;
                    }
                }
                adapterCode.notifyDataSetChanged();
                adapterSchematic.notifyDataSetChanged();
                adapterCAD.notifyDataSetChanged();
                adapterOther.notifyDataSetChanged();
            }
        }
    }

    private void saveAttachments() {
        // Persist the attachment lists and the file/change logs to the local draft
        Gson gson = new Gson();
        // Writes the attachment list and the three static logs as JSON strings into the "New" row.
        // loadLastSavedChanges reads back only the attachment part.
        String requirements = gson.toJson(getAttachmentList());
        String uploadedFiles = gson.toJson(ActivityAddProject.uploadedFileList);
        String unlinkFiles = gson.toJson(ActivityAddProject.unlinkFileList);
        String changes = gson.toJson(ActivityAddProject.changeList);
        db.updateAttachments("New", requirements, uploadedFiles, unlinkFiles, changes);
    }

}
