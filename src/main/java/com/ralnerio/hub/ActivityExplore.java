/*
 * Shows one project in stages (overview, credits, requirements, attachments, then reviews) and
 * lets the viewer like, save, share and discuss it. The four section requests start together in
 * init, but each section is drawn only after the one before it is on screen: every fetch callback
 * sets its own "loaded" flag and draws only if the previous section's "shown" flag is set, while
 * every set method ends by drawing the next section if its data has already arrived. Reviews and
 * replies live in one flat list of typed rows ("C" comment, "R" reply, "LR" more replies, "LC"
 * more comments, "L" loading, "WC" write reply), and the public review methods edit that list by
 * position and then rebuild or notify the adapter. Time spent on the page is measured from
 * watchTime, saved through SharedPreference in onPause, restored in onResume and reported when the
 * user goes back.
 */
package com.ralnerio.hub;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.ralnerio.hub.adapters.AdapterAttachments;
import com.ralnerio.hub.adapters.AdapterCredits;
import com.ralnerio.hub.adapters.AdapterRequirements;
import com.ralnerio.hub.adapters.AdapterReviews;
import com.ralnerio.hub.data.DatabaseHelper;
import com.ralnerio.hub.data.SharedPreference;
import com.ralnerio.hub.models.Credits;
import com.ralnerio.hub.models.Requirement;
import com.ralnerio.hub.models.Review;
import com.ralnerio.hub.models.User;
import com.ralnerio.hub.utils.Tools;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Fields below are shared between the asynchronous callbacks and the set methods; callbacks are
 * delivered on the main thread by Retrofit on Android, so no locking is used.
 */
public class ActivityExplore extends AppCompatActivity {

    /**
     * Holds only approved credits, with the entry whose uid matches the Uid extra placed first and
     * the rest kept in server order.
     */
    private ArrayList<Credits> creditList = new ArrayList<>();
    /**
     * Requirements are split by their type code: "H" goes here, "S" to softwareList and "O" to
     * otherList; any other code is dropped.
     */
    private ArrayList<Requirement> hardwareList = new ArrayList<>();
    private ArrayList<Requirement> softwareList = new ArrayList<>();
    private ArrayList<Requirement> otherList = new ArrayList<>();
    /**
     * Attachments are split by type: "Code", "S", "CAD" and "O" fill these four lists in order;
     * other types are dropped.
     */
    private ArrayList<Requirement> codeList = new ArrayList<>();
    private ArrayList<Requirement> schematicList = new ArrayList<>();
    private ArrayList<Requirement> CADList = new ArrayList<>();
    private ArrayList<Requirement> otherAttachmentList = new ArrayList<>();
    /**
     * The flat review list that every review method indexes into; row positions given by callers
     * are positions in this list.
     */
    private ArrayList<Review> reviewList = new ArrayList<>();
    private RecyclerView rvReviews;
    private AdapterReviews adapterReviews;
    /**
     * owner is taken in setCredits from the first credit with permission 0 and, with title, is
     * needed before the share button does anything.
     */
    private String pid, owner, uid, mySqlId, title, myDp, myName, myHeadline;
    /**
     * currentReviewCount is the number of top-level comments loaded so far and doubles as the
     * paging offset; reviewCount is the server total; the two positions are -1 when no list needs
     * a broadcast.
     */
    private int positionInFeed, currentReviewCount = 0, reviewCount, likeCount, positionInSaved;
    private TextView tvLikeCount, tvLikes;
    /**
     * Each section has a loaded flag set by its fetch and a shown flag set by its set method; the
     * pair decides which side triggers drawing of the next section.
     */
    private boolean scrollToReviews, creditsLoaded = false, requirementsLoaded = false,
            attachmentsLoaded = false, reviewsLoaded = false, overviewShown = false, creditsShown = false,
            requirementsShown = false, attachmentsShown = false, storeWatchTime = true;
    /**
     * Holds a start time in milliseconds, shifted back in onResume by time counted before a pause
     * so that now minus watchTime gives the whole visit.
     */
    private long watchTime = 0;
    private LinearLayout llMain;
    private ProgressBar pbOverView, pbCredits, pbRequirements, pbAttachments, pbReviews;
    /**
     * Both are 0 or 1 as sent by the server and are flipped locally by toggleLike and toggleSave.
     */
    private int isLiked, isSaved;
    private ImageView ivLikes, ivSave;
    private EditText etReview;
    private SharedPreference sharedPreference;
    private NestedScrollView nestedScrollView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Check connection
        if (!Tools.isOnline(ActivityExplore.this)) {
            Toast.makeText(ActivityExplore.this, "No internet connection",
                    Toast.LENGTH_SHORT).show();
            ActivityExplore.this.finish();
            return;
        }

        // onPause and onResume only touch this after overviewShown is true, which the early-finish
        // path never reaches.
        sharedPreference = new SharedPreference(this);

        // Get input data
        pid = getIntent().getStringExtra("Pid");
        uid = getIntent().getStringExtra("Uid");
        // Default -1 means the screen was not opened from that list, and every broadcast aimed at
        // it is skipped.
        positionInFeed = getIntent().getIntExtra("Position", -1);
        positionInSaved = getIntent().getIntExtra("Position in Saved", -1);
        scrollToReviews = getIntent().getBooleanExtra("Scroll to Reviews", false);

        // Get local profile data
        DatabaseHelper databaseHelper = new DatabaseHelper(ActivityExplore.this);
        // The local profile supplies the viewer's id, name, picture and headline, used when
        // drawing the review box and when adding reviews or replies locally.
        User profile = databaseHelper.getProfile();
        mySqlId = profile.getSqlId();
        myDp = profile.getDp();
        myName = profile.getFirstName();
        // An empty last name leaves the first name alone; otherwise the two are joined with one
        // space.
        if (!profile.getLastName().equals(""))
            myName = profile.getFirstName() + " " + profile.getLastName();
        myHeadline = profile.getHeadline();

        // Called only when online, so the layout and requests below exist only for a live session.
        init();
    }

    /**
     * Builds the base layout and starts all four section fetches at once; their callbacks may
     * arrive in any order and are put in sequence by the flags.
     */
    private void init() {
        setContentView(R.layout.layout_linear);
        llMain = findViewById(R.id.llMain);
        ivSave = findViewById(R.id.ivSave);
        nestedScrollView = findViewById(R.id.nestedScrollView);
        findViewById(R.id.cvToolbar).setVisibility(View.VISIBLE);

        // Add default views
        View child = getLayoutInflater().inflate(R.layout.layout_overview, null);
        // The four section layouts are added in display order; the reviews layout is added later
        // by setAttachments so it lands last.
        llMain.addView(child);
        child = getLayoutInflater().inflate(R.layout.layout_credits, null);
        llMain.addView(child);
        child = getLayoutInflater().inflate(R.layout.layout_requirements, null);
        llMain.addView(child);
        child = getLayoutInflater().inflate(R.layout.layout_attachments, null);
        llMain.addView(child);

        // Fetch data
        pbOverView = findViewById(R.id.pbOverview);
        // pbOverView is looked up before the requests start because the overview callbacks use it;
        // the other progress bars are looked up only when the previous section is shown, which is
        // why their failure callbacks check for null.
        fetchProjectOverview();
        fetchCredits();
        fetchRequirements();
        fetchAttachments();

        // Click Listeners

        // Back Button
        findViewById(R.id.ibBack).setOnClickListener(new View.OnClickListener() {
            // Routes through onBackPressed so the time report in that method also runs for the
            // toolbar button.
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // Share Button
        findViewById(R.id.ivShare).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // title comes from setOverview and owner from setCredits; until both are known a
                // tap does nothing.
                if (title != null && owner != null) {
                    Intent shareIntent = new Intent();
                    shareIntent.setAction(Intent.ACTION_SEND);
                    // Spaces become hyphens and text is lowercased; the title also has slashes
                    // turned into hyphens, so an owner "My Team" and a title "Arm v2/Kit" give
                    // "my-team" and "arm-v2-kit" in the path, followed by pid.
                    shareIntent.putExtra(Intent.EXTRA_TEXT, "https://projecthub.example/" +
                            owner.replaceAll(" ", "-").toLowerCase() + "/project/" +
                            title.replaceAll(" ", "-").replaceAll("/", "-").toLowerCase() + "/" + pid);
                    shareIntent.setType("text/plain");
                    // Request code 100 is matched in onActivityResult, where a RESULT_OK result
                    // records the share on the server.
                    startActivityForResult(shareIntent, 100);
                }
            }
        });

        // Save Button
        ivSave.setOnClickListener(new View.OnClickListener() {
            // Save can be tapped before the overview arrives; toggleSave then flips from the
            // initial isSaved value of 0.
            @Override
            public void onClick(View view) {
                toggleSave();
            }
        });

    }

    /**
     * The response's "project" object feeds setOverview, after which the visit is recorded; if the
     * body is null or the call fails, overviewShown stays false, so the later sections wait on it
     * and are not drawn.
     */
    private void fetchProjectOverview() {
        // Fetch complete details of a project from the server
        Call<JsonObject> call = Tools.getApi(ActivityExplore.this)
                .getReviews(pid, 0, 13);
        // Success draws the overview before recording the view, so the broadcast in addProjectView
        // goes out only once the page has content.
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                JsonObject jsonObject = response.body();
                if (jsonObject != null) {
                    JsonObject project = jsonObject.get("project").getAsJsonObject();
                    setOverview(project);
                    addProjectView();
                } else {
                    // A null body (for example an error status) only hides the spinner and shows a
                    // toast.
                    pbOverView.setVisibility(View.GONE);
                    Toast.makeText(ActivityExplore.this, "Something went wrong",
                            Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                pbOverView.setVisibility(View.GONE);
                Toast.makeText(ActivityExplore.this, "Something went wrong",
                        Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Keeps credits with is_approved equal to 1 and moves those whose uid equals the Uid extra to
     * the front: server order A, B(matching uid), C gives B, A, C.
     */
    private void fetchCredits() {
        // Fetch credits of a project from the server
        Call<JsonObject> call = Tools.getApi(ActivityExplore.this).getProject(pid, 14);
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                JsonObject jsonObject = response.body();
                if (jsonObject != null) {
                    JsonArray credits = jsonObject.get("credits").getAsJsonArray();
                    // Non-matching credits wait here so they can be appended after all matching
                    // ones.
                    ArrayList<Credits> tempList = new ArrayList<>();
                    for (int i = 0; i < credits.size(); i++) {
                        JsonObject credit = credits.get(i).getAsJsonObject();
                        if (credit.get("is_approved").getAsInt() == 1) {
                            Credits model = new Credits();
                            model.setId(credit.get("id").getAsInt());
                            model.setUid(credit.get("uid").getAsString());
                            model.setName(credit.get("name").getAsString());
                            model.setHeadline(credit.get("headline").getAsString());
                            model.setDp(credit.get("dp").getAsString());
                            model.setContribution(credit.get("description").getAsString());
                            model.setPermission(credit.get("permission").getAsInt());
                            model.setIsApproved(credit.get("is_approved").getAsInt());
                            // More than one matching credit keeps their relative order at the
                            // front.
                            if (model.getUid().equals(uid))
                                creditList.add(model);
                            else
                                tempList.add(model);
                        }
                    }
                    creditList.addAll(tempList);
                }
                // Set even when the body is null, so an empty credits section still lets the chain
                // move on to requirements.
                creditsLoaded = true;
                // If the overview is not shown yet, setOverview calls setCredits itself once it
                // finishes.
                if (overviewShown)
                    setCredits();
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // pbCredits is null until setOverview has run.
                if (pbCredits != null)
                    pbCredits.setVisibility(View.GONE);
                Toast.makeText(ActivityExplore.this, "Failed to load credits",
                        Toast.LENGTH_SHORT).show();
                // A failed request still counts as loaded so the later sections are not blocked.
                creditsLoaded = true;
                if (overviewShown)
                    setCredits();
            }
        });
    }

    /**
     * Same pattern as fetchCredits: fills the three requirement lists, sets requirementsLoaded,
     * and draws only if the credits section is already shown.
     */
    private void fetchRequirements() {
        // Fetch requirements of a project from the server
        Call<JsonObject> call = Tools.getApi(ActivityExplore.this).getProject(pid, 15);
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                JsonObject jsonObject = response.body();
                if (jsonObject != null) {
                    JsonArray requirements = jsonObject.get("requirements").getAsJsonArray();
                    for (int i = 0; i < requirements.size(); i++) {
                        JsonObject requirement = requirements.get(i).getAsJsonObject();
                        Requirement model = new Requirement();
                        model.setId(requirement.get("id").getAsInt());
                        model.setTitle(requirement.get("title").getAsString());
                        model.setDescription(requirement.get("description").getAsString());
                        model.setQuantity(requirement.get("quantity").getAsString());
                        model.setType(requirement.get("type").getAsString());
                        // A type outside "H", "S" and "O" is skipped, so the row is neither
                        // counted nor shown.
                        switch (model.getType()) {
                            case "H":
                                hardwareList.add(model);
                                break;
                            case "S":
                                softwareList.add(model);
                                break;
                            case "O":
                                otherList.add(model);
                                break;
                        }
                    }
                }
                // Otherwise setCredits calls setRequirements when it finishes.
                requirementsLoaded = true;
                if (creditsShown)
                    setRequirements();
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // pbRequirements exists only after setCredits has run.
                if(pbRequirements!=null)
                    pbRequirements.setVisibility(View.GONE);
                Toast.makeText(ActivityExplore.this, "Failed to load requirements",
                        Toast.LENGTH_SHORT).show();
                requirementsLoaded = true;
                if (creditsShown)
                    setRequirements();
            }
        });
    }

    /**
     * Attachments reuse the Requirement model: "brief" goes into description, "format" into
     * quantity and "link" into link.
     */
    private void fetchAttachments() {
        // Fetch attachments of a project from the server
        Call<JsonObject> call = Tools.getApi(ActivityExplore.this).getProject(pid, 16);
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                JsonObject jsonObject = response.body();
                if (jsonObject != null) {
                    JsonArray attachments = jsonObject.get("attachments").getAsJsonArray();
                    for (int i = 0; i < attachments.size(); i++) {
                        JsonObject attachment = attachments.get(i).getAsJsonObject();
                        Requirement model = new Requirement();
                        model.setId(attachment.get("id").getAsInt());
                        model.setTitle(attachment.get("title").getAsString());
                        model.setDescription(attachment.get("brief").getAsString());
                        model.setType(attachment.get("type").getAsString());
                        model.setQuantity(attachment.get("format").getAsString());
                        model.setLink(attachment.get("link").getAsString());
                        // Sorting relies on exact type strings; "S" here means the schematics
                        // list, unlike in requirements.
                        switch (model.getType()) {
                            case "Code":
                                codeList.add(model);
                                break;
                            case "S":
                                schematicList.add(model);
                                break;
                            case "CAD":
                                CADList.add(model);
                                break;
                            case "O":
                                otherAttachmentList.add(model);
                                break;
                        }
                    }
                }
                // Drawn now only if requirements are already on screen; otherwise setRequirements
                // calls setAttachments.
                attachmentsLoaded = true;
                if (requirementsShown)
                    setAttachments();
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if(pbAttachments!=null)
                    pbAttachments.setVisibility(View.GONE);
                Toast.makeText(ActivityExplore.this, "Failed to load attachments",
                        Toast.LENGTH_SHORT).show();
                attachmentsLoaded = true;
                if (requirementsShown)
                    setAttachments();
            }
        });
    }

    /**
     * With load false and pos -1 this is the first page started from setOverview; with load true,
     * pos is the "LC" row, which is turned into a loading row until the reply arrives.
     */
    public void fetchReviews(boolean load, int pos) {
        if (load) {
            // Switching the row to "L" and notifying lets the adapter show a loading state in
            // place of the load-more row.
            reviewList.get(pos).setType("L");
            adapterReviews.notifyItemChanged(pos);
        }
        // Fetch comments of a project from the server
        Call<JsonObject> call = Tools.getApi(ActivityExplore.this).getReviews(pid, currentReviewCount, 27);
        // The request uses currentReviewCount as the offset, so every added or removed top-level
        // comment must also move that counter.
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                JsonObject jsonObject = response.body();
                if (jsonObject != null) {
                    // Removes the loading row before new comments are appended at the end of the
                    // list.
                    if (pos != -1) {
                        reviewList.remove(pos);
                        adapterReviews = new AdapterReviews(ActivityExplore.this, reviewList, mySqlId, uid);
                        rvReviews.setAdapter(adapterReviews);
                    }
                    JsonArray reviews = jsonObject.get("reviews").getAsJsonArray();
                    for (int i = 0; i < reviews.size(); i++) {
                        JsonObject reviewObject = reviews.get(i).getAsJsonObject();
                        Review model = new Review();
                        // Each comment is read from the server object and added as a "C" row,
                        // counted toward currentReviewCount; replies are not counted.
                        model.setId(reviewObject.get("id").getAsString());
                        model.setUid(reviewObject.get("uid").getAsString());
                        model.setData(reviewObject.get("data").getAsString());
                        model.setTimestamp(reviewObject.get("timestamp").getAsString());
                        // The display name joins first and last name only when the last name is
                        // not empty.
                        String name = reviewObject.get("first_name").getAsString();
                        if (!reviewObject.get("last_name").getAsString().equals(""))
                            name += " " + reviewObject.get("last_name").getAsString();
                        model.setName(name);
                        model.setHeadline(reviewObject.get("headline").getAsString());
                        model.setDp(reviewObject.get("dp").getAsString());
                        model.setLikeCount(reviewObject.get("like_count").getAsInt());
                        model.setReplyCount(reviewObject.get("reply_count").getAsInt());
                        model.setIsLiked(reviewObject.get("is_liked").getAsInt());
                        model.setType("C");
                        reviewList.add(model);
                        currentReviewCount++;
                        // Replies are walked from the last array entry to the first, so they are
                        // appended in reverse server order under their comment.
                        if (reviewObject.get("reply_count").getAsInt() > 0) {
                            JsonArray replies = reviewObject.get("replies").getAsJsonArray();
                            for (int j = replies.size() - 1; j >= 0; j--) {
                                JsonObject replyObject = replies.get(j).getAsJsonObject();
                                model = new Review();
                                model.setId(replyObject.get("id").getAsString());
                                model.setCid(replyObject.get("cid").getAsString());
                                model.setUid(replyObject.get("uid").getAsString());
                                model.setData(replyObject.get("data").getAsString());
                                model.setTimestamp(replyObject.get("timestamp").getAsString());
                                name = replyObject.get("first_name").getAsString();
                                if (!replyObject.get("last_name").getAsString().equals(""))
                                    name += " " + replyObject.get("last_name").getAsString();
                                model.setName(name);
                                model.setHeadline(replyObject.get("headline").getAsString());
                                model.setDp(replyObject.get("dp").getAsString());
                                model.setLikeCount(replyObject.get("like_count").getAsInt());
                                model.setIsLiked(replyObject.get("is_liked").getAsInt());
                                model.setType("R");
                                reviewList.add(model);
                            }
                            // With more than two replies, an "LR" row is put just after the
                            // comment and before its replies: reviewList.size() - replies.size()
                            // is that slot. It stores the comment id as cid, the total in
                            // replyCount and the number already loaded in the likeCount field.
                            if (reviewObject.get("reply_count").getAsInt() > 2) {
                                model = new Review();
                                model.setCid(reviewObject.get("id").getAsString());
                                model.setType("LR");
                                model.setReplyCount(reviewObject.get("reply_count").getAsInt());
                                // For a comment with reply_count 5 and 2 replies returned, the
                                // rows become C, LR(5, 2), R, R.
                                model.setLikeCount(replies.size());
                                reviewList.add(reviewList.size() - replies.size(), model);
                            }
                        }
                    }
                    // Adds an "LC" row when more comments remain: with reviewCount 30 and 10
                    // loaded, the row appears; this depends on setOverview setting reviewCount
                    // before this call.
                    if (currentReviewCount < reviewCount) {
                        Review model = new Review();
                        model.setType("LC");
                        reviewList.add(model);
                    }
                }
                // Only the first page feeds the section chain; later pages just extend the list.
                if (!load) {
                    reviewsLoaded = true;
                    if (attachmentsShown)
                        setReviews();
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // On failure reviewsLoaded stays false, so setReviews is not reached from this
                // path, and a load-more row keeps its "L" type.
                if(pbReviews!=null)
                    pbReviews.setVisibility(View.GONE);
                Toast.makeText(ActivityExplore.this, "Failed to load reviews",
                        Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Fills the overview from the project object, wires its listeners, starts the first review
     * page and then hands on to the credits section.
     */
    private void setOverview(JsonObject project) {
        TextView tvTitle = findViewById(R.id.tvTitle);
        TextView tvShortDescription = findViewById(R.id.tvShortDescription);
        TextView tvCategory = findViewById(R.id.tvCategory);
        TextView tvSubCategory = findViewById(R.id.tvSubCategory);
        ImageView ivMain = findViewById(R.id.ivMain);
        WebView webView = findViewById(R.id.webView);
        TextView tvStage = findViewById(R.id.tvStage);
        TextView tvTags = findViewById(R.id.tvTags);
        TextView tvViews = findViewById(R.id.tvViews);
        tvLikes = findViewById(R.id.tvLikes);
        ivLikes = findViewById(R.id.ivLikes);
        tvLikeCount = findViewById(R.id.tvLikeCount);

        // Stored for the share link built in init.
        title = project.get("title").getAsString();
        tvTitle.setText(project.get("title").getAsString());
        tvShortDescription.setText(project.get("description").getAsString());
        tvCategory.setText(project.get("category").getAsString());
        tvSubCategory.setText(project.get("sub_category").getAsString());
        // An empty description hides its text view.
        if (project.get("description").getAsString().equals(""))
            tvShortDescription.setVisibility(View.GONE);

        // Stage codes map I, D25, D50, D75 and L to these labels in order; any other code leaves
        // the stage text as the layout has it.
        String[] stage_array = {"Ideation", "Development 25%",
                "Development 50%", "Development 75%", "Completed"};
        switch (project.get("stage").getAsString()) {
            case "I":
                tvStage.setText(stage_array[0]);
                break;
            case "D25":
                tvStage.setText(stage_array[1]);
                break;
            case "D50":
                tvStage.setText(stage_array[2]);
                break;
            case "D75":
                tvStage.setText(stage_array[3]);
                break;
            case "L":
                tvStage.setText(stage_array[4]);
                break;
        }

        String coverLink = project.get("cover_link").getAsString();
        // A link to the site's own host that contains ".jpg" is shown as an image through Glide;
        // anything else is played in the web view.
        if (coverLink.contains("https://projecthub.example/") && coverLink.contains(".jpg")) {
            // INVISIBLE rather than GONE keeps the web view's space in the layout while the image
            // shows.
            webView.setVisibility(View.INVISIBLE);
            Glide
                    .with(getApplicationContext())
                    .load(coverLink)
                    .apply(new RequestOptions().override(ivMain.getWidth()))
                    .placeholder(R.color.colorLightGrey)
                    .into(ivMain);
        } else {
            // Returning false lets the web view load further navigation itself instead of passing
            // it to another app.
            webView.setWebViewClient(new WebViewClient() {
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    return false;
                }
            });
            webView.getSettings().setJavaScriptEnabled(true);
            // The cover link is appended to a page on the site, with JavaScript enabled so that
            // page can run.
            webView.loadUrl("https://projecthub.example/video/explore/link=" + coverLink);
            webView.setVisibility(View.VISIBLE);
        }

        // Tags arrive joined by "~"; "iot~arduino" becomes "#iot   #arduino   ", each tag with a
        // hash and three trailing spaces.
        String tags = project.get("tags").getAsString();
        if (!tags.equals("")) {
            tvTags.setVisibility(View.VISIBLE);
            StringBuilder stringBuilder = new StringBuilder();
            for (int i = 0; i < tags.split("~").length; i++) {
                stringBuilder.append("#");
                stringBuilder.append(tags.split("~")[i]);
                stringBuilder.append("   ");
            }
            tvTags.setText(stringBuilder.toString());
        } else
            tvTags.setVisibility(View.GONE);

        // likeCount, reviewCount, isLiked and isSaved are kept in fields because the like, save
        // and review methods update them later.
        int viewCount = project.get("view_count").getAsInt();
        likeCount = project.get("like_count").getAsInt();
        reviewCount = project.get("review_count").getAsInt();
        isLiked = project.get("is_liked").getAsInt();
        isSaved = project.get("is_saved").getAsInt();

        // Must come after reviewCount is set, since the first page compares currentReviewCount
        // against it to decide on an "LC" row.
        fetchReviews(false, -1);

        // The shown view count is one higher than the server value when uid differs from the local
        // profile id.
        if (!uid.equals(mySqlId))
            viewCount++;
        tvViews.setText(String.valueOf(viewCount));
        tvLikes.setText(String.valueOf(likeCount));

        tvLikeCount.setText(likeCount + " Likes");

        // The like icon follows isLiked: 0 shows the plain icon, anything else the blue one; the
        // save icon follows isSaved the same way.
        if (isLiked == 0)
            ivLikes.setImageResource(R.drawable.ic_like);
        else
            ivLikes.setImageResource(R.drawable.ic_like_blue);

        if (isSaved == 0)
            ivSave.setImageResource(R.drawable.ic_save);
        else
            ivSave.setImageResource(R.drawable.ic_saved);

        // Click Listeners

        // Like Button
        ivLikes.setOnClickListener(new View.OnClickListener() {
            // toggleLike updates the count and icon locally and then tells the server.
            @Override
            public void onClick(View view) {
                toggleLike();
            }
        });

        // Project Image
        ivMain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the full-screen viewer with the cover link and the name pid plus ".jpg".
                Intent intent = new Intent(ActivityExplore.this, ActivityFullscreenImage.class);
                intent.putExtra("Link", project.get("cover_link").getAsString());
                intent.putExtra("Image Name", pid + ".jpg");
                intent.putExtra("Item", "Gallery");
                startActivity(intent);
            }
        });

        // Like Count
        tvLikeCount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Records a click with source "L" before opening the likes screen, which gets pid
                // and the current likeCount.
                addClick("L");
                Intent intent = new Intent(ActivityExplore.this, ActivityPopularity.class);
                intent.putExtra("Pid", pid);
                intent.putExtra("Like Count", likeCount);
                startActivity(intent);
            }
        });

        // Hide/Show Views
        findViewById(R.id.clOverviewMain).setVisibility(View.VISIBLE);
        pbOverView.setVisibility(View.GONE);
        // From here the credits fetch may draw directly, and watch time starts counting.
        overviewShown = true;
        watchTime = System.currentTimeMillis();
        // pbCredits is looked up only now, which is why fetchCredits checks it for null on
        // failure.
        pbCredits = findViewById(R.id.pbCredits);
        pbCredits.setVisibility(View.VISIBLE);
        // If credits arrived first, draw them now; otherwise the fetch callback does it.
        if (creditsLoaded)
            setCredits();
    }

    /**
     * Draws approved credits when any exist, picks the owner name and moves the chain on to
     * requirements whether or not the list was empty.
     */
    private void setCredits() {
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        // With no credits the credits title and card stay hidden but the chain still goes on.
        if (!creditList.isEmpty()) {
            AdapterCredits adapterCredits = new AdapterCredits(null, ActivityExplore.this, creditList, null);
            recyclerView.setLayoutManager(new LinearLayoutManager(ActivityExplore.this));
            recyclerView.setItemAnimator(new DefaultItemAnimator());
            recyclerView.addItemDecoration(new DividerItemDecoration(ActivityExplore.this, DividerItemDecoration.VERTICAL));
            recyclerView.setAdapter(adapterCredits);

            // Hide/Show Views
            findViewById(R.id.tvCredits).setVisibility(View.VISIBLE);
            findViewById(R.id.cvCreditsMain).setVisibility(View.VISIBLE);
        }
        // The shown flag is set only after drawing so a late requirements fetch does not draw
        // before this section.
        pbCredits.setVisibility(View.GONE);
        creditsShown = true;
        // owner is the name of the first credit with permission 0; with none, owner stays null and
        // sharing stays off.
        for (Credits credit : creditList) {
            if (credit.getPermission() == 0) {
                owner = credit.getName();
                break;
            }
        }
        // The requirements spinner and the description spinner show until setRequirements runs.
        pbRequirements = findViewById(R.id.pbRequirements);
        pbRequirements.setVisibility(View.VISIBLE);
        findViewById(R.id.pbDescription).setVisibility(View.VISIBLE);
        if (requirementsLoaded)
            setRequirements();
    }

    /**
     * Shows each non-empty requirement list in its own RecyclerView, loads the description page,
     * and moves on to attachments.
     */
    private void setRequirements() {
        // Each of the three lists is handled the same way; an empty list leaves its title and
        // RecyclerView hidden.
        if (!hardwareList.isEmpty()) {
            RecyclerView recyclerView = findViewById(R.id.rvHardware);
            AdapterRequirements adapterRequirements = new AdapterRequirements(null, ActivityExplore.this, hardwareList);
            recyclerView.setLayoutManager(new LinearLayoutManager(ActivityExplore.this));
            recyclerView.setItemAnimator(new DefaultItemAnimator());
            recyclerView.addItemDecoration(new DividerItemDecoration(ActivityExplore.this, DividerItemDecoration.VERTICAL));
            recyclerView.setAdapter(adapterRequirements);

            // Hide/Show Views
            findViewById(R.id.tvHardware).setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.VISIBLE);
        }

        if (!softwareList.isEmpty()) {
            RecyclerView recyclerView = findViewById(R.id.rvSoftware);
            AdapterRequirements adapterRequirements = new AdapterRequirements(null, ActivityExplore.this, softwareList);
            recyclerView.setLayoutManager(new LinearLayoutManager(ActivityExplore.this));
            recyclerView.setItemAnimator(new DefaultItemAnimator());
            recyclerView.addItemDecoration(new DividerItemDecoration(ActivityExplore.this, DividerItemDecoration.VERTICAL));
            recyclerView.setAdapter(adapterRequirements);

            // Hide/Show Views
            findViewById(R.id.tvSoftware).setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.VISIBLE);
        }

        if (!otherList.isEmpty()) {
            RecyclerView recyclerView = findViewById(R.id.rvOthers);
            AdapterRequirements adapterRequirements = new AdapterRequirements(null, ActivityExplore.this, otherList);
            recyclerView.setLayoutManager(new LinearLayoutManager(ActivityExplore.this));
            recyclerView.setItemAnimator(new DefaultItemAnimator());
            recyclerView.addItemDecoration(new DividerItemDecoration(ActivityExplore.this, DividerItemDecoration.VERTICAL));
            recyclerView.setAdapter(adapterRequirements);

            // Hide/Show Views
            findViewById(R.id.tvOthers).setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.VISIBLE);
        }

        // The description is a web page for this pid with JavaScript on.
        WebView webView = findViewById(R.id.webViewDescription);
        webView.setWebViewClient(new WebViewClient() {
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return false;
            }
        });
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl("https://projecthub.example/description/" + pid);
        // This client hides the description spinner once the page's content first becomes visible.
        webView.setWebViewClient(new WebViewClient() {
            public void onPageCommitVisible(WebView view, String url) {
                findViewById(R.id.pbDescription).setVisibility(View.GONE);
            }
        });

        // Hide/Show Views
        findViewById(R.id.tvRequirements).setVisibility(View.VISIBLE);
        // The requirements card and description are shown even when all three lists are empty.
        findViewById(R.id.cvRequirementsMain).setVisibility(View.VISIBLE);
        findViewById(R.id.tvDescriptionTitle).setVisibility(View.VISIBLE);
        webView.setVisibility(View.VISIBLE);
        pbRequirements.setVisibility(View.GONE);
        requirementsShown = true;
        // pbAttachments exists only from here, which fetchAttachments checks on failure.
        pbAttachments = findViewById(R.id.pbAttachments);
        pbAttachments.setVisibility(View.VISIBLE);
        // If attachments arrived first they are drawn now; otherwise their callback does it.
        if (attachmentsLoaded)
            setAttachments();
    }

    /**
     * Draws any non-empty attachment lists; both branches then add the reviews layout and start
     * the reviews step, so the reviews section appears with or without attachments.
     */
    private void setAttachments() {
        // With all four lists empty the attachments title and card stay hidden.
        if (!codeList.isEmpty() || !schematicList.isEmpty() ||
                !CADList.isEmpty() || !otherAttachmentList.isEmpty()) {
            if (!codeList.isEmpty()) {
                RecyclerView recyclerView = findViewById(R.id.rvCode);
                AdapterAttachments adapterAttachments = new AdapterAttachments(null, ActivityExplore.this, codeList);
                recyclerView.setLayoutManager(new LinearLayoutManager(ActivityExplore.this));
                recyclerView.setItemAnimator(new DefaultItemAnimator());
                recyclerView.addItemDecoration(new DividerItemDecoration(ActivityExplore.this, DividerItemDecoration.VERTICAL));
                recyclerView.setAdapter(adapterAttachments);

                // Hide/Show Views
                findViewById(R.id.tvCode).setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.VISIBLE);
            }

            if (!schematicList.isEmpty()) {
                RecyclerView recyclerView = findViewById(R.id.rvSchematics);
                AdapterAttachments adapterAttachments = new AdapterAttachments(null, ActivityExplore.this, schematicList);
                recyclerView.setLayoutManager(new LinearLayoutManager(ActivityExplore.this));
                recyclerView.setItemAnimator(new DefaultItemAnimator());
                recyclerView.addItemDecoration(new DividerItemDecoration(ActivityExplore.this, DividerItemDecoration.VERTICAL));
                recyclerView.setAdapter(adapterAttachments);

                // Hide/Show Views
                findViewById(R.id.tvSchematics).setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.VISIBLE);
            }

            if (!CADList.isEmpty()) {
                RecyclerView recyclerView = findViewById(R.id.rvCAD);
                AdapterAttachments adapterAttachments = new AdapterAttachments(null, ActivityExplore.this, CADList);
                recyclerView.setLayoutManager(new LinearLayoutManager(ActivityExplore.this));
                recyclerView.setItemAnimator(new DefaultItemAnimator());
                recyclerView.addItemDecoration(new DividerItemDecoration(ActivityExplore.this, DividerItemDecoration.VERTICAL));
                recyclerView.setAdapter(adapterAttachments);

                // Hide/Show Views
                findViewById(R.id.tvCAD).setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.VISIBLE);
            }

            if (!otherAttachmentList.isEmpty()) {
                RecyclerView recyclerView = findViewById(R.id.rvOtherAttachments);
                AdapterAttachments adapterAttachments = new AdapterAttachments(null, ActivityExplore.this, otherAttachmentList);
                recyclerView.setLayoutManager(new LinearLayoutManager(ActivityExplore.this));
                recyclerView.setItemAnimator(new DefaultItemAnimator());
                recyclerView.addItemDecoration(new DividerItemDecoration(ActivityExplore.this, DividerItemDecoration.VERTICAL));
                recyclerView.setAdapter(adapterAttachments);

                // Hide/Show Views
                findViewById(R.id.tvOtherAttachments).setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.VISIBLE);
            }

            // Hide/Show Views
            findViewById(R.id.tvAttachments).setVisibility(View.VISIBLE);
            // Shown only when at least one attachment exists.
            findViewById(R.id.cvAttachmentsMain).setVisibility(View.VISIBLE);
            pbAttachments.setVisibility(View.GONE);
            // Set before inflating so a review page arriving later draws through setReviews.
            attachmentsShown = true;
            // The reviews layout is inflated only here, so rvReviews, etReview and pbReviews
            // cannot be found before this point.
            View child = getLayoutInflater().inflate(R.layout.layout_reviews, null);
            llMain.addView(child);
            pbReviews = findViewById(R.id.pbReviews);
            pbReviews.setVisibility(View.VISIBLE);
            if (reviewsLoaded)
                setReviews();
        } else {
            // Same hand-off as above, without showing the attachments card.
            pbAttachments.setVisibility(View.GONE);
            attachmentsShown = true;
            View child = getLayoutInflater().inflate(R.layout.layout_reviews, null);
            llMain.addView(child);
            pbReviews = findViewById(R.id.pbReviews);
            pbReviews.setVisibility(View.VISIBLE);
            if (reviewsLoaded)
                setReviews();
        }
    }

    /**
     * Binds reviewList to a new adapter, shows the write box with the viewer's picture, optionally
     * scrolls to the section and wires posting.
     */
    private void setReviews() {
        // rvReviews and adapterReviews are first set here; the review methods that rebuild or
        // notify the adapter rely on them.
        rvReviews = findViewById(R.id.rvReviews);
        // The adapter is given the list itself, so later edits to reviewList go through rebuilding
        // it or notifying it.
        adapterReviews = new AdapterReviews(ActivityExplore.this, reviewList, mySqlId, uid);
        RecyclerView.LayoutManager mLayoutManagerFiles = new LinearLayoutManager(ActivityExplore.this);
        rvReviews.setLayoutManager(mLayoutManagerFiles);
        rvReviews.setItemAnimator(new DefaultItemAnimator());
        rvReviews.setAdapter(adapterReviews);
        etReview = findViewById(R.id.etReview);
        ImageView ivMyDp = findViewById(R.id.ivMyDp);

        // Hide/Show Views
        findViewById(R.id.tvReviews).setVisibility(View.VISIBLE);
        findViewById(R.id.clWriteReview).setVisibility(View.VISIBLE);
        findViewById(R.id.view).setVisibility(View.VISIBLE);
        findViewById(R.id.rvReviews).setVisibility(View.VISIBLE);
        pbReviews.setVisibility(View.GONE);
        // The divider view is hidden when there are no review rows.
        if (reviewList.isEmpty())
            findViewById(R.id.view).setVisibility(View.GONE);
        else {
            findViewById(R.id.view).setVisibility(View.VISIBLE);
            rvReviews.setVisibility(View.VISIBLE);
        }
        // An empty picture link shows the default icon on an oval outline; otherwise Glide loads
        // it cropped to a circle.
        if (!myDp.equals("")) {
            ivMyDp.setBackgroundResource(android.R.color.transparent);
            com.bumptech.glide.Glide.with(getApplicationContext())
                    .load(myDp)
                    .apply(new RequestOptions()
                            .override(ivMyDp.getWidth(), ivMyDp.getHeight())
                            .circleCrop()
                            .placeholder(R.drawable.ic_user))
                    .into(ivMyDp);
        } else {
            ivMyDp.setBackgroundResource(R.drawable.bg_oval_stroke);
            ivMyDp.setImageResource(R.drawable.ic_user);
        }

        // The scroll is posted so it runs after layout, when clReviewMain has a real top position.
        if (scrollToReviews) {
            final ConstraintLayout clReviewMain = findViewById(R.id.clReviewMain);
            clReviewMain.post(new Runnable() {
                @Override
                public void run() {
                    nestedScrollView.smoothScrollTo(0, clReviewMain.getTop());
                }
            });
        }

        // Click Listener

        // Post Review
        findViewById(R.id.tvPost).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimmed text that is empty is ignored, so whitespace alone posts nothing.
                String data = etReview.getText().toString().trim();
                if (data.equals(""))
                    return;

                // Add review
                addReview(data);

                // Hide keyboard
                Tools.hideKeyboard(ActivityExplore.this);
            }
        });
    }

    /**
     * Records the visit on the server without reading the result, then tells the feed this item
     * was viewed when a feed position was given.
     */
    private void addProjectView() {
        // Add view to the server database
        Call<ResponseBody> call = Tools.getApi(this).postCredits(pid, null, null,
                null, 0, null, 26);
        // Both callbacks are empty, so a failed view record goes unnoticed.
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
            }
        });
        // Send broadcast
        if (positionInFeed != -1) {
            // The broadcast carries only the feed position.
            Intent intent = new Intent("projectViewed");
            intent.putExtra("Position", positionInFeed);
            LocalBroadcastManager.getInstance(ActivityExplore.this).sendBroadcast(intent);
        }
    }

    /**
     * Flips the like state and count on screen first, then informs the feed and the server; the
     * server result is ignored, so local state is not rolled back on failure.
     */
    public void toggleLike() {
        // Liking with likeCount 4 shows 5 and "5 Likes"; unliking from 5 returns to 4.
        if (isLiked == 0) {
            isLiked = 1;
            likeCount++;
            ivLikes.setImageResource(R.drawable.ic_like_blue);
        } else {
            isLiked = 0;
            likeCount--;
            ivLikes.setImageResource(R.drawable.ic_like);
        }
        // Both like count views are updated together so they stay equal.
        tvLikes.setText(String.valueOf(likeCount));
        tvLikeCount.setText(likeCount + " Likes");
        // Send a broadcast to update like in Feed
        if (positionInFeed != -1) {
            // Only the position and a change flag are sent, not the new state.
            Intent intent = new Intent("likeProject");
            intent.putExtra("Position", positionInFeed);
            intent.putExtra("Change in Feed", true);
            LocalBroadcastManager.getInstance(ActivityExplore.this).sendBroadcast(intent);
        }
        // Add like/unlike to the server database
        Call<ResponseBody> call;
        // The request differs only by its last argument, chosen by the new isLiked value.
        if (isLiked == 1) {
            call = Tools.getApi(this).postCredits(pid, null, null,
                    null, 0, null, 21);
        } else {
            call = Tools.getApi(this).postCredits(pid, null, null,
                    null, 0, null, 22);
        }
        // Result ignored, as with the other fire-and-forget calls here.
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
            }
        });
    }

    /**
     * Flips the saved state and icon, then informs the feed list, the saved list and the server,
     * without waiting for the server.
     */
    public void toggleSave() {
        if (isSaved == 0) {
            isSaved = 1;
            ivSave.setImageResource(R.drawable.ic_saved);
        }
        else {
            isSaved = 0;
            ivSave.setImageResource(R.drawable.ic_save);
        }
        // Send a broadcast to update save in Feed
        if (positionInFeed != -1) {
            // The feed receives only the position and a change flag.
            Intent intent = new Intent("saveProject");
            intent.putExtra("Position", positionInFeed);
            intent.putExtra("Change in Feed", true);
            LocalBroadcastManager.getInstance(ActivityExplore.this).sendBroadcast(intent);
        }
        // Send a broadcast to update save in Saved
        if (positionInSaved != -1) {
            // The saved list gets Remove true when the project is now unsaved and false when it is
            // saved again.
            Intent intent = new Intent("saveProjectInSaved");
            intent.putExtra("Position", positionInSaved);
            if (isSaved == 0)
                intent.putExtra("Remove", true);
            else
                intent.putExtra("Remove", false);
            LocalBroadcastManager.getInstance(ActivityExplore.this).sendBroadcast(intent);
        }
        // Add save/remove to the server database
        Call<ResponseBody> call;
        // The request differs only by its last argument, chosen by the new isSaved value.
        if (isSaved == 1) {
            call = Tools.getApi(this).postCredits(pid, null, null,
                    null, 0, null, 24);
        } else {
            call = Tools.getApi(this).postCredits(pid, null, null,
                    null, 0, null, 25);
        }
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
            }
        });
    }

    /**
     * Posts a top-level review and, on a reply containing "Success", adds it as a "C" row at the
     * top of the list.
     */
    private void addReview(String review) {
        // Check network connectivity
        if (!Tools.isOnline(ActivityExplore.this)) {
            Toast.makeText(ActivityExplore.this, "No internet connection",
                    Toast.LENGTH_SHORT).show();
            return;
        }

        // The keyboard is hidden here as well as by the caller after this returns.
        Tools.hideKeyboard(ActivityExplore.this);

        // Show progress dialog
        final ProgressDialog progressDialog = new ProgressDialog(ActivityExplore.this, R.style.MyAlertDialogStyle);
        progressDialog.setMessage("Please wait...");
        // Not cancelable, so the user cannot act on the list while the request is out; each
        // outcome branch below dismisses it.
        progressDialog.setCancelable(false);
        progressDialog.show();

        // Add a review/comment on the server
        Call<ResponseBody> call = Tools.getApi(ActivityExplore.this).postCredits(pid,
                null, "", review, 0, null, 28);
        // The review text is sent with pid; the caller has already checked it is not empty.
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // A null body dismisses the dialog without a message.
                if (response.body() != null) {
                    try {
                        String responseText = response.body().string();
                        // Any body text containing "Success" counts as success.
                        if (responseText.contains("Success")) {
                            Review model = new Review();
                            // The id is the text after its first seven characters: a reply of
                            // "Success123" gives "123".
                            model.setId(responseText.substring(7));
                            model.setUid(mySqlId);
                            model.setData(review);
                            // The timestamp is the device's current time in the app's date format,
                            // not a server value.
                            model.setTimestamp(new SimpleDateFormat(getString(R.string.date_format), Locale.getDefault()).format(new Date()));
                            model.setName(myName);
                            model.setDp(myDp);
                            model.setHeadline(myHeadline);
                            model.setType("C");
                            // New reviews go to index 0, above loaded comments.
                            reviewList.add(0, model);
                            // Both counters move so the next page offset skips the row just added
                            // and the "LC" test stays consistent.
                            currentReviewCount++;
                            reviewCount++;
                            // The adapter is rebuilt over the same list instead of being notified
                            // of one insert.
                            adapterReviews = new AdapterReviews(ActivityExplore.this, reviewList, mySqlId, uid);
                            rvReviews.setAdapter(adapterReviews);
                            findViewById(R.id.view).setVisibility(View.VISIBLE);
                            rvReviews.setVisibility(View.VISIBLE);
                            etReview.setText("");
                            // With only this row in the list the page scrolls fully down.
                            if (reviewList.size() == 1) // First review
                                nestedScrollView.fullScroll(View.FOCUS_DOWN);
                            // Tells the feed to add one to its review count for this position.
                            if (positionInFeed != -1) { // Update review count in Feed
                                Intent intent = new Intent("incrementReviewCount");
                                intent.putExtra("Position", positionInFeed);
                                LocalBroadcastManager.getInstance(ActivityExplore.this).sendBroadcast(intent);
                            }
                        } else {
                            // Text without "Success" shows a toast and leaves the list unchanged.
                            Toast.makeText(ActivityExplore.this, "Something went wrong",
                                    Toast.LENGTH_SHORT).show();
                        }
                        progressDialog.dismiss();
                    } catch (IOException e) {
                        // A failure reading the body still dismisses the dialog.
                        progressDialog.dismiss();
                        e.printStackTrace();
                    }
                } else {
                    progressDialog.dismiss();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // Network failure leaves the list unchanged.
                progressDialog.dismiss();
                Toast.makeText(ActivityExplore.this, "Something went wrong",
                        Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Removes a review or reply at position along with every row whose cid equals rid, which
     * covers a comment's replies and its "LR" and "WC" rows.
     */
    public void removeReview(final String rid, final String userId, final String type, final int position) {

        // An id of "-1" is removed only locally, with no dialog and no request; counters are not
        // changed on this path.
        if (rid.equals("-1")) { // Not yet uploaded to the server
            reviewList.remove(position);
            // Iterates over a copy because removing from reviewList while looping over it would
            // throw ConcurrentModificationException.
            ArrayList<Review> tempList = new ArrayList<>(reviewList);
            for (Review model : tempList) {
                if (model.getCid() != null && model.getCid().equals(rid))
                    reviewList.remove(model);
            }
            adapterReviews = new AdapterReviews(ActivityExplore.this, reviewList, mySqlId, uid);
            rvReviews.setAdapter(adapterReviews);
        } else { // Uploaded to the server
            // Show confirmation dialog
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(ActivityExplore.this);
            // Rows with a real id need the user's confirmation first.
            alertDialog.setMessage("Are you sure you want to remove this review?");
            // The online check runs only after confirmation, so an offline tap still shows the
            // dialog.
            alertDialog.setPositiveButton("Proceed", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                    // Check internet connection
                    if (!Tools.isOnline(ActivityExplore.this)) {
                        Toast.makeText(ActivityExplore.this, "No internet connection",
                                Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // Show progress dialog
                    final ProgressDialog progressDialog =
                            new ProgressDialog(ActivityExplore.this, R.style.MyAlertDialogStyle);
                    progressDialog.setMessage("Please wait...");
                    progressDialog.setCancelable(false);
                    progressDialog.show();

                    // Remove review/comment from the server
                    Call<ResponseBody> call = Tools.getApi(ActivityExplore.this).postCredits(rid,
                            userId, ActivityExplore.this.uid, type, 0, null, 29);
                    // The request carries rid, the author's userId, this screen's uid and the row
                    // type.
                    call.enqueue(new Callback<ResponseBody>() {
                        @Override
                        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                            // Only a successful status changes the list; any other status just
                            // closes the progress dialog.
                            if (response.isSuccessful()) {
                                reviewList.remove(position);
                                // Only "C" rows move the comment counters, keeping the paging
                                // offset in line with loaded top-level comments.
                                if (type.equals("C")) {
                                    currentReviewCount--;
                                    reviewCount--;
                                }
                                // Removes the comment's child rows after the row itself, again
                                // over a copy of the list.
                                ArrayList<Review> tempList = new ArrayList<>(reviewList);
                                for (Review model : tempList) {
                                    if (model.getCid() != null && model.getCid().equals(rid))
                                        reviewList.remove(model);
                                }
                                adapterReviews = new AdapterReviews(ActivityExplore.this, reviewList, mySqlId, uid);
                                rvReviews.setAdapter(adapterReviews);
                                // The divider hides once the list becomes empty.
                                if (reviewList.isEmpty())
                                    findViewById(R.id.view).setVisibility(View.GONE);
                                else {
                                    findViewById(R.id.view).setVisibility(View.VISIBLE);
                                    rvReviews.setVisibility(View.VISIBLE);
                                }
                            }
                            // Dismissed after either status.
                            progressDialog.dismiss();
                        }

                        @Override
                        public void onFailure(Call<ResponseBody> call, Throwable t) {
                            progressDialog.dismiss();
                            Toast.makeText(ActivityExplore.this, "Something went wrong",
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            })
                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                        // Does nothing; the button still closes the dialog.
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .show();
        }
    }

    /**
     * Posts a reply to comment cid and, on success, puts the new "R" row at position, replacing
     * the row there, then raises the parent comment's reply count.
     */
    public void addReply(final String cid, final String reply, final int position) {

        // Check network connectivity
        if (!Tools.isOnline(ActivityExplore.this)) {
            Toast.makeText(ActivityExplore.this, "No internet connection",
                    Toast.LENGTH_SHORT).show();
            return;
        }

        Tools.hideKeyboard(ActivityExplore.this);

        // Show progress dialog
        final ProgressDialog progressDialog = new ProgressDialog(ActivityExplore.this, R.style.MyAlertDialogStyle);
        progressDialog.setMessage("Please wait...");
        progressDialog.setCancelable(false);
        progressDialog.show();

        // Add a reply on the server
        Call<ResponseBody> call = Tools.getApi(ActivityExplore.this).postCredits(pid, null, cid,
                reply, 0, null, 35);
        // The reply is sent with pid and the parent comment id.
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.body() != null) {
                    try {
                        String responseText = response.body().string();
                        if (responseText.contains("Success")) {
                            Review model = new Review();
                            // The id comes from the text after the first seven characters, as in
                            // addReview.
                            model.setId(responseText.substring(7));
                            model.setUid(mySqlId);
                            model.setCid(cid);
                            model.setData(reply);
                            model.setTimestamp(
                                    new SimpleDateFormat(getString(R.string.date_format),
                                            Locale.getDefault()).format(new Date()));
                            model.setName(myName);
                            model.setDp(myDp);
                            model.setHeadline(myHeadline);
                            model.setType("R");
                            // set replaces rather than inserts, so the row at position, such as
                            // the write box, becomes the reply.
                            reviewList.set(position, model);
                            adapterReviews.notifyItemChanged(position);
                            // Every row whose id equals cid gets its reply count raised by one and
                            // is redrawn at its index.
                            for (Review review : reviewList) {
                                if (review.getId() != null && review.getId().equals(cid)) {
                                    review.setReplyCount(review.getReplyCount() + 1);
                                    adapterReviews.notifyItemChanged(reviewList.indexOf(review));
                                }
                            }
                        } else {
                            Toast.makeText(ActivityExplore.this, "Something went wrong",
                                    Toast.LENGTH_SHORT).show();
                        }
                        progressDialog.dismiss();
                    } catch (IOException e) {
                        progressDialog.dismiss();
                        e.printStackTrace();
                    }
                } else {
                    progressDialog.dismiss();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                progressDialog.dismiss();
                Toast.makeText(ActivityExplore.this, "Something went wrong",
                        Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Sends a like or unlike for review rid, chosen by isLiked; nothing local changes here and the
     * result is ignored.
     */
    public void toggleReviewLike(final String rid, boolean isLiked) {

        Call<ResponseBody> call;
        if (isLiked)
            call = Tools.getApi(this).postCredits(pid, null, rid, null, 0, null, 30);
        else
            call = Tools.getApi(this).postCredits(pid, null, rid, null, 0, null, 31);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
            }
        });
    }

    /**
     * Inserts a "WC" row for the viewer under comment cid, after that comment's existing replies,
     * then scrolls the page down.
     */
    public void replyToReview(final String cid, int position) {
        Review model = new Review();
        model.setUid(mySqlId);
        model.setName(myName);
        model.setHeadline(myHeadline);
        model.setDp(myDp);
        model.setCid(cid);
        model.setType("WC");
        // Scanning starts just below the comment and stops at the next "C" or "LC" row or at the
        // end of the list.
        int newPosition = position + 1;
        if (newPosition < reviewList.size()) {
            Review review = reviewList.get(newPosition);
            // For rows [C, R, R, C] and position 0, the scan stops at index 3, so the write row
            // goes just before the next comment.
            while (!review.getType().equals("C") && !review.getType().equals("LC")) {
                if (newPosition >= reviewList.size()) {
                    newPosition--;
                    break;
                }
                newPosition++;
                if (newPosition >= reviewList.size())
                    break;
                review = reviewList.get(newPosition);
            }
            // Inserting at the end index appends, which is the case when the scan ran off the end.
            reviewList.add(newPosition, model);
            adapterReviews = new AdapterReviews(ActivityExplore.this, reviewList, mySqlId, uid);
            rvReviews.setAdapter(adapterReviews);
        } else {
            // When the comment is the last row, the write row is appended.
            reviewList.add(newPosition, model);
            adapterReviews = new AdapterReviews(ActivityExplore.this, reviewList, mySqlId, uid);
            rvReviews.setAdapter(adapterReviews);
        }
        // Posted to the main thread queue so the scroll runs after the adapter swap has been laid
        // out.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                nestedScrollView.fullScroll(View.FOCUS_DOWN);
            }
        });
    }

    /**
     * Loads more replies for comment cid starting at offset loaded; position is the "LR" row,
     * shown as loading until the reply arrives.
     */
    public void fetchMoreReplies(final String cid, int replyCount, final int loaded, final int position) {
        reviewList.get(position).setType("L");
        adapterReviews.notifyItemChanged(position);
        // The offset is the count of replies already loaded, which the "LR" row kept in its
        // likeCount field.
        Call<JsonObject> call = Tools.getApi(ActivityExplore.this).getReviews(cid, loaded, 34);
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                JsonObject jsonObject = response.body();
                if (jsonObject != null) {
                    // Removes the "LR" row so new replies take its slot directly under the
                    // comment.
                    reviewList.remove(position);
                    adapterReviews = new AdapterReviews(ActivityExplore.this, reviewList, mySqlId, uid);
                    rvReviews.setAdapter(adapterReviews);
                    // Each reply goes one slot further down, so fetched replies sit in reverse
                    // server order above the ones shown before.
                    int updatedPosition = position;
                    JsonArray replies = jsonObject.get("replies").getAsJsonArray();
                    for (int j = replies.size() - 1; j >= 0; j--) {
                        JsonObject replyObject = replies.get(j).getAsJsonObject();
                        Review model = new Review();
                        model.setId(replyObject.get("id").getAsString());
                        model.setCid(replyObject.get("cid").getAsString());
                        model.setUid(replyObject.get("uid").getAsString());
                        model.setData(replyObject.get("data").getAsString());
                        model.setTimestamp(replyObject.get("timestamp").getAsString());
                        String name = replyObject.get("first_name").getAsString();
                        if (!replyObject.get("last_name").getAsString().equals(""))
                            name += " " + replyObject.get("last_name").getAsString();
                        model.setName(name);
                        model.setHeadline(replyObject.get("headline").getAsString());
                        model.setDp(replyObject.get("dp").getAsString());
                        model.setLikeCount(replyObject.get("like_count").getAsInt());
                        model.setIsLiked(replyObject.get("is_liked").getAsInt());
                        model.setType("R");
                        reviewList.add(updatedPosition, model);
                        updatedPosition++;
                    }
                    // More remain when loaded plus fetched is below the total: with replyCount 7,
                    // loaded 2 and 3 fetched, 5 is below 7, so a new "LR" row with likeCount 5
                    // goes back at position.
                    if (loaded + replies.size() < replyCount) {
                        Review model = new Review();
                        model.setCid(cid);
                        model.setType("LR");
                        model.setReplyCount(replyCount);
                        model.setLikeCount(loaded + replies.size());
                        reviewList.add(position, model);
                    }
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // On failure the row keeps its "L" type.
                Toast.makeText(ActivityExplore.this, "Something went wrong",
                        Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Records a share only for request code 100 with a RESULT_OK result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 100) {
            if (resultCode == RESULT_OK) {
                addShare();
            }
        }
    }

    /**
     * Records a click on the project with the given source text; the result is ignored.
     */
    public void addClick(String source) {
        Call<ResponseBody> call = Tools.getApi(this).postCredits(pid, null, "",
                "", 0, source, 39);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
            }
        });
    }

    /**
     * Records a share for pid; the result is ignored.
     */
    public void addShare() {
        Call<ResponseBody> call = Tools.getApi(this).unlinkFile(pid, 40);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
            }
        });
    }

    /**
     * Reports time on the page when the overview was shown, then clears saved watch time so a
     * later resume does not reuse it.
     */
    @Override
    public void onBackPressed() {
        // The default handling runs first; the report below still runs after it.
        super.onBackPressed();
        if (overviewShown) {
            // Elapsed milliseconds since watchTime, which onResume may have shifted to include
            // time before a pause.
            long timeSpent = System.currentTimeMillis() - watchTime;
            Call<ResponseBody> call = Tools.getApi(this).postCredits(pid, null, "", "",
                    0, String.valueOf(timeSpent), 41);
            call.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                }
            });
            // Stops the onPause that follows from saving watch time again.
            storeWatchTime = false;
            // Clears the stored value so onResume does not restore it.
            sharedPreference.setWatchTime(null);
            finish();
        }
    }

    /**
     * Restores watch time saved by onPause, so time counted before a pause carries over.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (overviewShown) {
            // The stored value has the form "pid~elapsed"; the part after "~" is the elapsed time.
            if (sharedPreference != null && sharedPreference.getWatchTime() != null) {
                // Saved "p~5000" and resumed at time T gives watchTime T - 5000; back pressed at T
                // + 2000 reports 7000.
                watchTime = System.currentTimeMillis() -
                        Long.parseLong(sharedPreference.getWatchTime().split("~")[1]);
            }
        }
    }

    /**
     * Saves elapsed watch time while the overview is shown, unless onBackPressed has already
     * reported it.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (storeWatchTime) {
            if (overviewShown) {
                long timeSpent = System.currentTimeMillis() - watchTime;
                // Stored as pid, "~", then milliseconds, the form onResume splits.
                sharedPreference.setWatchTime(pid + "~" + timeSpent);
            }
        }
    }

}
