/*
 * Edits the overview part of a project, meaning title, description, category and sub category,
 * stage, tags and a cover image, and copies every choice into static fields of ActivityAddProject,
 * where the rest of the add flow reads them. The form itself is inflated one main-thread message
 * after the view is created. init then binds the views, wires the spinners, stage tiles and tag
 * chips, and fills the form, either from the server when editing or from the local draft row
 * stored under the id "New". Tags travel as one "~"-joined string both ways. saveProjectOverview
 * and saveCoverLink write the current state back to that draft row. Because init runs late,
 * getEditTextValues and saveProjectOverview check for views or a database that are not bound yet.
 */
package com.ralnerio.hub.fragments;

import android.app.Dialog;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.ralnerio.hub.ActivityAddProject;
import com.ralnerio.hub.ActivityMain;
import com.ralnerio.hub.R;
import com.ralnerio.hub.adapters.AdapterSpinner;
import com.ralnerio.hub.data.DatabaseHelper;
import com.ralnerio.hub.data.SharedPreference;
import com.ralnerio.hub.models.Project;
import com.ralnerio.hub.utils.Tools;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.nex3z.flowlayout.FlowLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Serves as the one click listener for the five stage tiles, the add-tag icon and the edit-cover
 * icon. Each tile stores a short stage code: I, D25, D50, D75 or L.
 */
public class FragmentAddOverview extends Fragment implements View.OnClickListener {

    private TextInputLayout tilTitle, tilDescription, tilSubCategory;
    private Spinner spCategory, spSubCategory;
    private ConstraintLayout clSubCategory, clIdeation, clD25, clD50, clD75, clComplete;
    private ImageView ivIdeation, ivD25, ivD50, ivD75, ivComplete, ivAddTag, ivCover, ivEditCover;
    private TextView tvIdeation, tvD25, tvD50, tvD75, tvComplete, tvNoTag, tvNoCover;
    private FlowLayout flowLayout;
    /**
     * Index 0 of both lists holds a placeholder prompt. A selected position of 0 therefore means
     * no choice, and a looked-up index of 0 is treated as not found.
     */
    private ArrayList<String> categoryList, subCategoryList;
    private AdapterSpinner adapterSubCategory;
    /**
     * One-shot flag. While it is false, the next non-placeholder category selection only sets it
     * back to true and does not rebuild the sub category list. This lets a list and selection
     * restored by fetchProjectOverview or loadLastSavedChanges survive the listener event that
     * their setSelection call triggers.
     */
    private boolean subCategorySet = true;
    private ScrollView scrollView;
    /**
     * Stays null until init runs, which saveProjectOverview checks before writing.
     */
    private DatabaseHelper db;
    private SharedPreference sharedPreference;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only a wrapper layout is inflated here. The real form is added into its llMain container
        // in onViewCreated.
        return inflater.inflate(R.layout.layout_linear, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Posting delays inflating the form and binding the fields until the current main-thread
        // message has finished, so every view field is still null before then. init has to run
        // after the form is added, because it looks every view up under the same root view.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                ((LinearLayout) view.findViewById(R.id.llMain)).addView(getLayoutInflater().inflate(R.layout.fragment_add_overview, null));

                init(view);
            }
        });
    }

    private void init(View view) {

        db = new DatabaseHelper(getContext());
        sharedPreference = new SharedPreference(getContext());

        scrollView = view.findViewById(R.id.scrollView);
        tilTitle = view.findViewById(R.id.tilTitle);
        tilDescription = view.findViewById(R.id.tilDescription);
        spCategory = view.findViewById(R.id.spCategory);
        spSubCategory = view.findViewById(R.id.spSubCategory);
        clSubCategory = view.findViewById(R.id.clSubCategory);
        tilSubCategory = view.findViewById(R.id.tilSubCategory);
        clIdeation = view.findViewById(R.id.clIdeation);
        ivIdeation = view.findViewById(R.id.ivIdeation);
        tvIdeation = view.findViewById(R.id.tvIdeation);
        clD25 = view.findViewById(R.id.clD25);
        ivD25 = view.findViewById(R.id.ivD25);
        tvD25 = view.findViewById(R.id.tvD25);
        clD50 = view.findViewById(R.id.clD50);
        ivD50 = view.findViewById(R.id.ivD50);
        tvD50 = view.findViewById(R.id.tvD50);
        clD75 = view.findViewById(R.id.clD75);
        ivD75 = view.findViewById(R.id.ivD75);
        tvD75 = view.findViewById(R.id.tvD75);
        clComplete = view.findViewById(R.id.clComplete);
        ivComplete = view.findViewById(R.id.ivComplete);
        tvComplete = view.findViewById(R.id.tvComplete);
        flowLayout = view.findViewById(R.id.flowLayout);
        ivAddTag = view.findViewById(R.id.ivAddTag);
        tvNoTag = view.findViewById(R.id.tvNoTag);
        ivCover = view.findViewById(R.id.ivCover);
        ivEditCover = view.findViewById(R.id.ivEditCover);
        tvNoCover = view.findViewById(R.id.tvNoCover);

        categoryList = new ArrayList<>();
        categoryList.add("Select Category");
        // The preference holds all category names in one "~"-separated string, so "Civil~Others"
        // gives the list placeholder, Civil, Others. A null or empty preference leaves only the
        // placeholder, and the category spinner then offers nothing else.
        if (sharedPreference.getProjectCategories() != null && !sharedPreference.getProjectCategories().equals("")) {
            categoryList.addAll(Arrays.asList(sharedPreference.getProjectCategories().split("~")));
        }
        AdapterSpinner adapter = new AdapterSpinner(getContext(), null, categoryList);
        spCategory.setAdapter(adapter);

        subCategoryList = new ArrayList<>();
        subCategoryList.add("Select Sub Category");
        // The adapter is built over the same list object that the category listener later clears
        // and refills before it sets a fresh adapter.
        adapterSubCategory = new AdapterSpinner(getContext(), null, subCategoryList);
        spSubCategory.setAdapter(adapterSubCategory);

        spCategory.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Picking the placeholder clears the shared category and shrinks the sub category
                // spinner back to its single placeholder entry.
                if (position == 0) {
                    ActivityAddProject.category = "";
                    subCategoryList.clear();
                    subCategoryList.add("Select Sub Category");
                    adapterSubCategory = new AdapterSpinner(getContext(), null, subCategoryList);
                    spSubCategory.setAdapter(adapterSubCategory);
                } else {
                    // The shared category is stored even when the flag below makes this event skip
                    // the list rebuild.
                    ActivityAddProject.category = categoryList.get(position);
                    if (subCategorySet) {
                        if (categoryList.get(position).equals("Others")) {//if others is selected, then display the text input field for sub category
                            ActivityAddProject.subCategory = "";
                            clSubCategory.setVisibility(View.INVISIBLE);
                            tilSubCategory.setVisibility(View.VISIBLE);
                            // Focus moves to the free-text field so the user can type a sub
                            // category for Others right away.
                            tilSubCategory.getEditText().requestFocus();
                        } else {
                            clSubCategory.setVisibility(View.VISIBLE);
                            tilSubCategory.setVisibility(View.GONE);
                            subCategoryList.clear();
                            subCategoryList.add("Select Sub Category");
                            // Entries are filtered with startsWith on the chosen category name, so
                            // only sub categories saved under that category appear. The previous
                            // sub category is cleared because the list it came from has just been
                            // replaced.
                            if (sharedPreference.getProjectSubCategories() != null && !sharedPreference.getProjectSubCategories().equals("")) {
                                for (String subCategory : sharedPreference.getProjectSubCategories().split("~")) {
                                    if (subCategory.startsWith(categoryList.get(position))) {
                                        subCategoryList.add(subCategory.replaceFirst(categoryList.get(position) + "_", ""));
                                    }
                                }
                            }
                            ActivityAddProject.subCategory = "";
                            AdapterSpinner adapterSubCategory = new AdapterSpinner(getContext(), null, subCategoryList);
                            spSubCategory.setAdapter(adapterSubCategory);
                        }
                    } else {
                        // A restore set the flag to false before selecting this category, so
                        // exactly one event is skipped and later user changes rebuild the list
                        // again.
                        subCategorySet = true;
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        spSubCategory.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position == 0) {
                    ActivityAddProject.subCategory = "";
                } else {
                    // The stored value is the short display name taken from the list, without the
                    // category prefix and underscore.
                    ActivityAddProject.subCategory = subCategoryList.get(position);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Only used for the Others category, where the sub category is typed freely. Each change
        // overwrites the shared value with the whole current text, so it always matches the field.
        tilSubCategory.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                ActivityAddProject.subCategory = s.toString();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        clIdeation.setOnClickListener(this);
        clD25.setOnClickListener(this);
        clD50.setOnClickListener(this);
        clD75.setOnClickListener(this);
        clComplete.setOnClickListener(this);
        ivAddTag.setOnClickListener(this);
        ivEditCover.setOnClickListener(this);

        // All five tiles start in the unselected look, and a restore below may then highlight the
        // saved stage.
        resetStages();

        // Edit mode takes priority, so the server copy is loaded even when a local draft also
        // exists.
        if (ActivityAddProject.isEditActivity) {
            fetchProjectOverview();
        } else if (ActivityAddProject.loadFromDevice) {
            loadLastSavedChanges();
        }
    }

    @Override
    public void onClick(View v) {
        // Each stage case first resets all tiles so only one stays highlighted. It then paints the
        // chosen tile in the primary colour, swaps in the blue outline 5 ms later to give a short
        // flash, recolours its icon and text, and stores its stage code.
        switch (v.getId()) {
            case R.id.clIdeation:
                resetStages();
                clIdeation.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        clIdeation.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_rectangle_blue_transparent));
                    }
                }, 5);
                ivIdeation.setImageResource(R.drawable.ic_ideation_blue);
                tvIdeation.setTextColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
                ActivityAddProject.projectStage = "I";
                break;

            case R.id.clD25:
                resetStages();
                clD25.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        clD25.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_rectangle_blue_transparent));
                    }
                }, 5);
                ivD25.setImageResource(R.drawable.ic_25_blue);
                tvD25.setTextColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
                ActivityAddProject.projectStage = "D25";
                break;

            case R.id.clD50:
                resetStages();
                clD50.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        clD50.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_rectangle_blue_transparent));
                    }
                }, 5);
                ivD50.setImageResource(R.drawable.ic_50_blue);
                tvD50.setTextColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
                ActivityAddProject.projectStage = "D50";
                break;

            case R.id.clD75:
                resetStages();
                clD75.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        clD75.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_rectangle_blue_transparent));
                    }
                }, 5);
                ivD75.setImageResource(R.drawable.ic_75_blue);
                tvD75.setTextColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
                ActivityAddProject.projectStage = "D75";
                break;

            case R.id.clComplete:
                resetStages();
                clComplete.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        clComplete.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_rectangle_blue_transparent));
                    }
                }, 5);
                ivComplete.setImageResource(R.drawable.ic_complete_blue);
                tvComplete.setTextColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
                // fetchProjectOverview and loadLastSavedChanges read these same codes back in
                // their switch statements.
                ActivityAddProject.projectStage = "L";
                break;

            case R.id.ivAddTag:
                // The add icon is hidden by checkTagEmpty at five tags, so this dialog can only be
                // opened while fewer are present.
                showDialogAdd();
                break;

            case R.id.ivEditCover:
                // The guard skips the request while the fragment is detached. The activity
                // receives the code "CI" to identify the request.
                if (getActivity() != null) {
                    ((ActivityAddProject) getActivity()).requestPermissions("CI");
                }
                break;
        }
    }

    private void fetchProjectOverview() {

        // The call runs asynchronously, and its callbacks touch the views, so init must have bound
        // them first. Every outcome decrements ActivityAddProject.loadCount once and asks the
        // activity to dismiss its loading dialog, and both failure paths also clear successLoad.
        Call<JsonObject> call = Tools.getApi(getContext()).getProject(ActivityAddProject.pid, 13);

        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

                // Retrofit gives a null body for an unsuccessful status, which the else branch
                // below treats as a failed load.
                JsonObject result = response.body();
                if (result != null) {
                    final JsonObject jsonObject = result.get("project").getAsJsonObject();

                    tilTitle.getEditText().setText(jsonObject.get("title").getAsString());
                    tilDescription.getEditText().setText(jsonObject.get("description").getAsString());

                    subCategorySet = false;//keeps the category listener from resetting the sub category list when the category is selected below

                    // A matching name sets its index through indexOf, which returns the first
                    // equal entry, so with duplicate names the first one wins. A category missing
                    // from the local list leaves the index at 0, and the spinner is not moved.
                    int indexCategory = 0;
                    for (String category : categoryList) {
                        if (category.equals(jsonObject.get("category").getAsString())) {
                            indexCategory = categoryList.indexOf(category);
                        }
                    }
                    if (indexCategory != 0) {
                        spCategory.setSelection(indexCategory);
                        ActivityAddProject.category = jsonObject.get("category").getAsString();
                        // For Others, the saved text is put into the free-text field, whose
                        // TextWatcher copies it into subCategory again.
                        if (ActivityAddProject.category.equals("Others")) {
                            ActivityAddProject.subCategory = jsonObject.get("sub_category").getAsString();
                            clSubCategory.setVisibility(View.INVISIBLE);
                            tilSubCategory.setVisibility(View.VISIBLE);
                            tilSubCategory.getEditText().setText(ActivityAddProject.subCategory);
                        } else {
                            clSubCategory.setVisibility(View.VISIBLE);
                            tilSubCategory.setVisibility(View.GONE);
                            // The list is rebuilt here instead of in the category listener, which
                            // the cleared flag makes skip this selection.
                            subCategoryList.clear();
                            subCategoryList.add("Select Sub Category");
                            if (sharedPreference.getProjectSubCategories() != null && !sharedPreference.getProjectSubCategories().equals("")) {
                                for (String subCategory : sharedPreference.getProjectSubCategories().split("~")) {
                                    if (subCategory.startsWith(ActivityAddProject.category)) {
                                        // The shown name is what follows the "Category_" part.
                                        // Example: "Civil_Bridges" gives "Bridges", and
                                        // "Civil_Road_Works" gives "Road_Works".
                                        subCategoryList.add(subCategory.replaceFirst(ActivityAddProject.category + "_", ""));
                                    }
                                }
                            }
                            // A new adapter over the refilled list lets the spinner show the
                            // entries of this category.
                            adapterSubCategory = new AdapterSpinner(getContext(), null, subCategoryList);
                            spSubCategory.setAdapter(adapterSubCategory);

                            int indexSubCategory = 0;
                            for (String subCategory : subCategoryList) {
                                if (subCategory.equals(jsonObject.get("sub_category").getAsString())) {
                                    indexSubCategory = subCategoryList.indexOf(subCategory);
                                }
                            }
                            // If the saved name is not in the rebuilt list, the spinner stays on
                            // the placeholder. A found name is selected 400 ms later and then
                            // written to subCategory, after the selection events caused by the new
                            // category and adapter have run.
                            if (indexSubCategory != 0) {
                                final int finalIndexSubCategory = indexSubCategory;
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        spSubCategory.setSelection(finalIndexSubCategory);
                                        ActivityAddProject.subCategory = jsonObject.get("sub_category").getAsString();
                                    }
                                }, 400);
                            }
                        }
                    } else {
                        // No category was selected, so no listener event will consume the flag. It
                        // is restored so the next user choice rebuilds the list.
                        subCategorySet = true;
                    }

                    // Same highlight as a tile click but without the flash. An unknown code leaves
                    // the tiles and projectStage as they were.
                    switch (jsonObject.get("stage").getAsString()) {
                        case "I":
                            resetStages();
                            clIdeation.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_rectangle_blue_transparent));
                            ivIdeation.setImageResource(R.drawable.ic_ideation_blue);
                            tvIdeation.setTextColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
                            ActivityAddProject.projectStage = "I";
                            break;

                        case "D25":
                            resetStages();
                            clD25.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_rectangle_blue_transparent));
                            ivD25.setImageResource(R.drawable.ic_25_blue);
                            tvD25.setTextColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
                            ActivityAddProject.projectStage = "D25";
                            break;

                        case "D50":
                            resetStages();
                            clD50.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_rectangle_blue_transparent));
                            ivD50.setImageResource(R.drawable.ic_50_blue);
                            tvD50.setTextColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
                            ActivityAddProject.projectStage = "D50";
                            break;
                        case "D75":
                            resetStages();
                            clD75.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_rectangle_blue_transparent));
                            ivD75.setImageResource(R.drawable.ic_75_blue);
                            tvD75.setTextColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
                            ActivityAddProject.projectStage = "D75";
                            break;

                        case "L":
                            resetStages();
                            clComplete.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_rectangle_blue_transparent));
                            ivComplete.setImageResource(R.drawable.ic_complete_blue);
                            tvComplete.setTextColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
                            ActivityAddProject.projectStage = "L";
                            break;
                    }

                    // override with a single size asks Glide for a square of the view's current
                    // width, so a width of 600 px loads the image at 600 by 600.
                    Glide.with(getContext()).load(jsonObject.get("cover_link").getAsString()).apply(new RequestOptions().override(ivCover.getWidth())).into(ivCover);
                    ivCover.setVisibility(View.VISIBLE);
                    tvNoCover.setVisibility(View.GONE);
                    // The icon switches to an edit icon because a cover is now present. Both the
                    // server and draft paths do this.
                    ivEditCover.setImageResource(R.drawable.ic_edit);
                    ActivityAddProject.coverLink = jsonObject.get("cover_link").getAsString();

                    // The server sends tags as one string such as "a~b~c". Each piece becomes a
                    // chip in the flow layout and an entry in tagList, and the entries are
                    // appended to tagList without clearing it first.
                    String tagData = jsonObject.get("tags").getAsString();
                    if (!tagData.equals("")) {
                        for (int i = 0; i < tagData.split("~").length; i++) {
                            final View v = getLayoutInflater().inflate(R.layout.item_keyword, null);
                            ((TextView) v.findViewById(R.id.tvKeyword)).setText(tagData.split("~")[i]);
                            flowLayout.addView(v);
                            ActivityAddProject.tagList.add(tagData.split("~")[i]);
                            checkTagEmpty();
                            v.findViewById(R.id.ivRemove).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Removing a chip drops the first tagList entry equal to its
                                    // text, then updates the add icon and the empty message.
                                    flowLayout.removeView(v);
                                    ActivityAddProject.tagList.remove(((TextView) v.findViewById(R.id.tvKeyword)).getText().toString());
                                    checkTagEmpty();
                                }
                            });
                        }
                    }
                    // Runs once more after the loop, so that the empty-tags message shows when the
                    // server sent an empty string.
                    checkTagEmpty();

                    // The body is handed over through the shared htmlData field before setHtmlData
                    // is called, so these two steps must stay in this order.
                    ActivityAddProject.htmlData = jsonObject.get("data").getAsString();
                    if (getActivity() != null) {
                        ((ActivityAddProject) getActivity()).setHtmlData();
                    }

                    // The draft row is written only when not in edit mode, so an edit does not
                    // overwrite the "New" draft.
                    if (!ActivityAddProject.isEditActivity) {
                        saveProjectOverview();
                        saveCoverLink();
                    }

                    // Decrementing here, and in each failure path, keeps one decrement per call
                    // for whichever outcome occurs.
                    ActivityAddProject.loadCount--;

                    if (getActivity() != null) {
                        ((ActivityAddProject) getActivity()).dismissLoadingDialog();
                    }

                } else {
                    ActivityAddProject.loadCount--;
                    ActivityAddProject.successLoad = false;

                    if (getActivity() != null) {
                        ((ActivityAddProject) getActivity()).dismissLoadingDialog();
                    }
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // A network failure is handled like an empty response: the load counts as finished
                // but unsuccessful.
                ActivityAddProject.loadCount--;
                ActivityAddProject.successLoad = false;

                if (getActivity() != null) {
                    ((ActivityAddProject) getActivity()).dismissLoadingDialog();
                }
            }
        });
    }

    private void showDialogAdd() {

        // A blank entry only closes the dialog. A tag equal to one already present, compared after
        // trimming, closes it without adding a chip.
        final Dialog dialog = new Dialog(getContext());
        dialog.setContentView(R.layout.dialog_add_keyword);
        final AutoCompleteTextView acTvKeyword = dialog.findViewById(R.id.acTvKeyword);
        TextView btnAdd = dialog.findViewById(R.id.btnAdd);
        TextView tvTitle = dialog.findViewById(R.id.tvTitle);
        tvTitle.setText("Add Tag");

        acTvKeyword.setHint("Tag");

        // Suggestions come from ActivityMain.allTagList and appear from the first typed character,
        // as set by the threshold of 1.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, ActivityMain.allTagList);
        acTvKeyword.setThreshold(1);
        acTvKeyword.setAdapter(adapter);
        acTvKeyword.requestFocus();

        btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (acTvKeyword.getText().toString().trim().length() == 0) {
                    dialog.dismiss();
                } else {
                    //only add the chip if the same tag is not already added
                    if (!ActivityAddProject.tagList.contains(acTvKeyword.getText().toString().trim())) {
                        final View v = getLayoutInflater().inflate(R.layout.item_keyword, null);
                        ((TextView) v.findViewById(R.id.tvKeyword)).setText(acTvKeyword.getText().toString().trim());
                        flowLayout.addView(v);
                        // The trimmed text is used for the duplicate check, the chip label and the
                        // list entry, so removing a chip by its label finds the same string.
                        ActivityAddProject.tagList.add(acTvKeyword.getText().toString().trim());
                        checkTagEmpty();
                        v.findViewById(R.id.ivRemove).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                flowLayout.removeView(v);
                                ActivityAddProject.tagList.remove(((TextView) v.findViewById(R.id.tvKeyword)).getText().toString());
                                checkTagEmpty();
                            }
                        });
                    }
                    // The dialog closes and the keyboard hides for both new and duplicate tags.
                    dialog.dismiss();
                    if (getActivity() != null) {
                        Tools.hideKeyboard(getActivity());
                    }
                }
            }
        });

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        if (dialog.getWindow() != null) {
            lp.copyFrom(dialog.getWindow().getAttributes());
            // Integer division runs first, so a 1080 px wide screen gives 1080 / 10 * 9 = 972 px
            // and a 1079 px screen gives 107 * 9 = 963 px.
            lp.width = getResources().getDisplayMetrics().widthPixels / 10 * 9;
            // The width is applied after show. When the dialog has no window, it is never shown.
            dialog.show();
            dialog.getWindow().setAttributes(lp);
        }
    }

    /**
     * Always returns exactly two entries, the trimmed title and then the trimmed description.
     * Before init has bound the fields, both entries are empty strings. saveProjectOverview reads
     * them by index 0 and 1.
     */
    public ArrayList<String> getEditTextValues() {
        ArrayList<String> textValues = new ArrayList<>();
        if (tilTitle != null && tilDescription != null && tilTitle.getEditText() != null && tilDescription.getEditText() != null) {
            textValues.add(tilTitle.getEditText().getText().toString().trim());
            textValues.add(tilDescription.getEditText().getText().toString().trim());
        } else {
            textValues.add("");
            textValues.add("");
        }

        return textValues;
    }

    /**
     * Shows the chosen image at the cover view's current width and height, switches the icon to
     * edit mode and scrolls to the bottom. Outside edit mode it then writes the draft cover data.
     * saveCoverLink stores ActivityAddProject.coverLink, which this method does not change.
     */
    public void setCover(Uri uri) {
        ivCover.setVisibility(View.VISIBLE);
        tvNoCover.setVisibility(View.GONE);
        if (getActivity() != null) {
            Glide.with(getActivity()).load(uri).override(ivCover.getWidth(), ivCover.getHeight()).into(ivCover);
        }
        ivEditCover.setImageResource(R.drawable.ic_edit);
        // Posted so the scroll runs after the newly visible cover is laid out, letting the scroll
        // range include it.
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.fullScroll(ScrollView.FOCUS_DOWN);
            }
        });

        if (!ActivityAddProject.isEditActivity) {
            saveCoverLink();
        }
    }

    /**
     * Paints every tile in the unselected grey look with base icons and black text. Nothing
     * happens while the fragment is not attached to a context.
     */
    private void resetStages() {
        if (getContext() != null) {
            clIdeation.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_rectangle_grey_bold));
            ivIdeation.setImageResource(R.drawable.ic_ideation);
            tvIdeation.setTextColor(ContextCompat.getColor(getContext(), R.color.colorBlack));
            clD25.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_rectangle_grey_bold));
            ivD25.setImageResource(R.drawable.ic_25);
            tvD25.setTextColor(ContextCompat.getColor(getContext(), R.color.colorBlack));
            clD50.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_rectangle_grey_bold));
            ivD50.setImageResource(R.drawable.ic_50);
            tvD50.setTextColor(ContextCompat.getColor(getContext(), R.color.colorBlack));
            clD75.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_rectangle_grey_bold));
            ivD75.setImageResource(R.drawable.ic_75);
            tvD75.setTextColor(ContextCompat.getColor(getContext(), R.color.colorBlack));
            clComplete.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_rectangle_grey_bold));
            ivComplete.setImageResource(R.drawable.ic_complete);
            tvComplete.setTextColor(ContextCompat.getColor(getContext(), R.color.colorBlack));
        }
    }

    /**
     * The no-tag message shows only for an empty list. The add icon hides only when exactly five
     * tags are present, so with 0 to 4 tags it stays visible.
     */
    private void checkTagEmpty() {
        if (ActivityAddProject.tagList.isEmpty()) {
            tvNoTag.setVisibility(View.VISIBLE);
            ivAddTag.setVisibility(View.VISIBLE);
        } else {
            if (ActivityAddProject.tagList.size() == 5) {
                ivAddTag.setVisibility(View.GONE);
            } else {
                ivAddTag.setVisibility(View.VISIBLE);
            }
            tvNoTag.setVisibility(View.GONE);
        }
    }

    /**
     * Restores the unsaved draft stored under the id "New". Each part is applied only when the
     * draft holds a value for it, so an empty draft leaves the form as init set it up.
     */
    private void loadLastSavedChanges() {
        Project project = db.getProject("New");
        if (project.getTitle() != null) {
            tilTitle.getEditText().setText(project.getTitle());
        }
        if (project.getDescription() != null) {
            tilDescription.getEditText().setText(project.getDescription());
        }
        if (project.getCategory() != null) {
            // The flag is cleared only when a non-empty sub category was saved. Without one, the
            // category listener rebuilds the list as usual.
            if (project.getSubCategory() != null && !project.getSubCategory().equals("")) {
                subCategorySet = false;
            }
            int indexCategory = 0;
            for (String category : categoryList) {
                if (category.equals(project.getCategory())) {
                    indexCategory = categoryList.indexOf(category);
                }
            }
            // A found category is selected and stored. A missing one restores the flag, because no
            // selection event will consume it.
            if (indexCategory != 0) {
                spCategory.setSelection(indexCategory);
                ActivityAddProject.category = project.getCategory();
            } else {
                subCategorySet = true;
            }
            // This check reads the shared category, which the branch above updates only when the
            // saved name was found in the list.
            if (ActivityAddProject.category.equals("Others")) {
                clSubCategory.setVisibility(View.INVISIBLE);
                tilSubCategory.setVisibility(View.VISIBLE);
                if (project.getSubCategory() != null) {
                    tilSubCategory.getEditText().setText(project.getSubCategory());
                }
            } else {
                clSubCategory.setVisibility(View.VISIBLE);
                tilSubCategory.setVisibility(View.GONE);
                // A null saved sub category skips the rebuild and leaves the list to the category
                // listener.
                if (project.getSubCategory() != null) {
                    subCategoryList.clear();
                    subCategoryList.add("Select Sub Category");
                    if (sharedPreference.getProjectSubCategories() != null && !sharedPreference.getProjectSubCategories().equals("")) {
                        for (String subCategory : sharedPreference.getProjectSubCategories().split("~")) {
                            if (subCategory.startsWith(ActivityAddProject.category)) {
                                subCategoryList.add(subCategory.replaceFirst(ActivityAddProject.category + "_", ""));
                            }
                        }
                    }
                    // The rebuilt list gets a fresh adapter so the spinner shows only this
                    // category's entries.
                    adapterSubCategory = new AdapterSpinner(getContext(), null, subCategoryList);
                    spSubCategory.setAdapter(adapterSubCategory);
                    int indexSubCategory = 0;
                    for (String subCategory : subCategoryList) {
                        if (subCategory.equals(project.getSubCategory())) {
                            indexSubCategory = subCategoryList.indexOf(subCategory);
                        }
                    }
                    if (indexSubCategory != 0) {
                        final int finalIndexSubCategory = indexSubCategory;
                        // Applied after the category's selection events, as in fetchProjectOverview, so
                        // that none of them resets the restored sub category.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                spSubCategory.setSelection(finalIndexSubCategory);
                                ActivityAddProject.subCategory = project.getSubCategory();
                            }
                        }, 400);
                    }
                }

            }
        }
        // Uses the same stage codes as the tile clicks. A null or unknown code leaves every tile
        // in its reset look.
        if (project.getStage() != null) {
            switch (project.getStage()) {
                case "I":
                    resetStages();
                    clIdeation.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_rectangle_blue_transparent));
                    ivIdeation.setImageResource(R.drawable.ic_ideation_blue);
                    tvIdeation.setTextColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
                    ActivityAddProject.projectStage = "I";
                    break;

                case "D25":
                    resetStages();
                    clD25.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_rectangle_blue_transparent));
                    ivD25.setImageResource(R.drawable.ic_25_blue);
                    tvD25.setTextColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
                    ActivityAddProject.projectStage = "D25";
                    break;

                case "D50":
                    resetStages();
                    clD50.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_rectangle_blue_transparent));
                    ivD50.setImageResource(R.drawable.ic_50_blue);
                    tvD50.setTextColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
                    ActivityAddProject.projectStage = "D50";
                    break;
                case "D75":
                    resetStages();
                    clD75.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_rectangle_blue_transparent));
                    ivD75.setImageResource(R.drawable.ic_75_blue);
                    tvD75.setTextColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
                    ActivityAddProject.projectStage = "D75";
                    break;

                case "L":
                    resetStages();
                    clComplete.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_rectangle_blue_transparent));
                    ivComplete.setImageResource(R.drawable.ic_complete_blue);
                    tvComplete.setTextColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
                    ActivityAddProject.projectStage = "L";
                    break;
            }
        }
        // A null or empty link keeps the no-cover message and leaves coverLink unchanged.
        if (project.getCoverLink() != null && !project.getCoverLink().equals("")) {
            Glide.with(getContext()).load(project.getCoverLink()).apply(new RequestOptions().override(ivCover.getWidth())).into(ivCover);
            ivCover.setVisibility(View.VISIBLE);
            tvNoCover.setVisibility(View.GONE);
            ivEditCover.setImageResource(R.drawable.ic_edit);
            ActivityAddProject.coverLink = project.getCoverLink();
        }
        // Same chip building as for server tags. checkTagEmpty also runs after the loop, so a
        // stored empty string still shows the no-tag message.
        if (project.getTags() != null) {
            if (!project.getTags().equals("")) {
                for (int i = 0; i < project.getTags().split("~").length; i++) {
                    final View v = getLayoutInflater().inflate(R.layout.item_keyword, null);
                    ((TextView) v.findViewById(R.id.tvKeyword)).setText(project.getTags().split("~")[i]);
                    flowLayout.addView(v);
                    ActivityAddProject.tagList.add(project.getTags().split("~")[i]);
                    checkTagEmpty();
                    v.findViewById(R.id.ivRemove).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            flowLayout.removeView(v);
                            ActivityAddProject.tagList.remove(((TextView) v.findViewById(R.id.tvKeyword)).getText().toString());
                            checkTagEmpty();
                        }
                    });
                }
            }
            checkTagEmpty();
        }
        if (project.getData() != null) {
            // As in the server path, htmlData is set before the activity's setHtmlData reads it.
            ActivityAddProject.htmlData = project.getData();
            if (getActivity() != null) {
                ((ActivityAddProject) getActivity()).setHtmlData();
            }
        }
        // Both lists are stored as JSON string arrays such as ["x","y"]. Their entries are
        // appended to the shared lists rather than replacing them.
        if (project.getUploadList() != null) {
            ArrayList<String> tempList = new Gson().fromJson(project.getUploadList(), new TypeToken<List<String>>(){}.getType());
            ActivityAddProject.uploadedFileList.addAll(tempList);
        }
        if (project.getUnlinkList() != null) {
            ArrayList<String> tempList = new Gson().fromJson(project.getUnlinkList(), new TypeToken<List<String>>(){}.getType());
            ActivityAddProject.unlinkFileList.addAll(tempList);
        }
    }

    /**
     * Writes the form's current state to the draft row "New". Title and description come from
     * getEditTextValues, and category, sub category and stage come from the shared static fields.
     */
    public void saveProjectOverview() {

        Project project = new Project();
        project.setPid("New");

        ArrayList<String> textValues = getEditTextValues();
        project.setTitle(textValues.get(0));
        project.setDescription(textValues.get(1));

        project.setCategory(ActivityAddProject.category);
        project.setSubCategory(ActivityAddProject.subCategory);
        project.setStage(ActivityAddProject.projectStage);

        StringBuilder tag = new StringBuilder();
        // Joins the tags with "~", the format the loaders split on: ["a","b","c"] becomes "a~b~c",
        // a single tag stays as it is, and no tags give an empty string.
        if (ActivityAddProject.tagList.size() > 0) {
            tag.append(ActivityAddProject.tagList.get(0));
            if (ActivityAddProject.tagList.size() > 1) {
                for (int i = 1; i < ActivityAddProject.tagList.size(); i++) {
                    tag.append("~").append(ActivityAddProject.tagList.get(i));
                }
            }
        }

        project.setTags(tag.toString());

        // Skips the write until init has created the database helper, since the activity can call
        // this method before then.
        if (db != null) {
            db.updateProjectOverview(project);
        }
    }

    private void saveCoverLink() {
        // The three shared file lists are serialized as JSON arrays. Together with the shared
        // cover link, they go into the "New" row.
        String uploadList = new Gson().toJson(ActivityAddProject.uploadedFileList);
        String unlinkList = new Gson().toJson(ActivityAddProject.unlinkFileList);
        String cloudinaryIdList = new Gson().toJson(ActivityAddProject.changeList);

        // Unlike saveProjectOverview, this call does not check db for null, so it relies on init
        // having run.
        db.updateCoverLink("New", ActivityAddProject.coverLink, uploadList, unlinkList, cloudinaryIdList);
    }
}
