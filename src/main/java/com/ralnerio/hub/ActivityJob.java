/*
 * Shows one job or internship posting, fetched from the server by the id in the launching intent,
 * and lets the user apply to it. onCreate reads the "jid" extra and the local profile id, and
 * fetchJob requests the posting. Only after a non-null response does it store the "job" object in
 * jsonObject, fill detailList from "details" and call init, which inflates the layout and binds
 * every field and click handler. The apply button either opens the company's own link or runs
 * checkApplyRequirements, which may show a profile-completion dialog or a suggestion dialog before
 * apply sends the request. apply updates the button optimistically, and restoreApply puts it back
 * when the request fails.
 */
package com.ralnerio.hub;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.ralnerio.hub.adapters.AdapterJobDetails;
import com.ralnerio.hub.data.DatabaseHelper;
import com.ralnerio.hub.models.Job;
import com.ralnerio.hub.utils.Tools;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Arrays;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ActivityJob extends AppCompatActivity {

    /**
     * Filled by fetchJob from the response's "details" array before init runs; init hides the
     * more-details card when it is still empty.
     */
    private ArrayList<Job> detailList = new ArrayList<>();

    /**
     * The "job" object of the fetch response. It stays null until fetchJob's onResponse sets it,
     * so init and every click handler it installs depend on that order.
     */
    private JsonObject jsonObject;

    /**
     * Posting id from the "jid" intent extra; -1 when the extra is absent, which makes onCreate
     * close the screen.
     */
    private int jid;
    /**
     * Sent as the second argument of the fetch request in fetchJob.
     */
    private String mySqlId;

    /**
     * Starts false, so the first tap on ivShowMore expands the about section.
     */
    private boolean isProfileVisible = false;

    /**
     * Compared exactly and case-sensitively with the posting's title in checkApplyRequirements; a
     * match plus a "project" requirement leads to the technical suggestion dialog.
     */
    private ArrayList<String> technicalList = new ArrayList<>(Arrays.asList("App Development", "Web Development", "Data Scientist", "Product Design", "Internet of Things (IoT)"));
    /**
     * Same exact title match as technicalList, but paired with a "video" requirement and the
     * non-technical suggestion dialog.
     */
    private ArrayList<String> nonTechnicalList = new ArrayList<>(Arrays.asList("Marketing", "Sales", "Business Development", "Graphic Designing", "Management"));

    /**
     * Kept as a field because apply and restoreApply change its label and style outside init.
     */
    private TextView tvApply;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        jid = getIntent().getIntExtra("jid", -1);

        DatabaseHelper databaseHelper = new DatabaseHelper(this);
        // The profile id is read before the jid check, so this lookup runs even when the screen is
        // about to close.
        mySqlId = databaseHelper.getProfile().getSqlId();

        // No layout has been set at this point, so a missing id closes a blank activity.
        if(jid == -1) {
            finish();
        }
        else {
            // The content view is set only later, inside init, so until the response arrives the
            // user sees just the progress dialog.
            fetchJob();
        }
    }

    private void init() {
        // Inflated here rather than in onCreate, so every findViewById below works only after this
        // call.
        setContentView(R.layout.activity_job);

        ImageView ivThumbnail = findViewById(R.id.ivThumbnail);

        TextView tvName = findViewById(R.id.tvName);

        final LinearLayout llWebLink = findViewById(R.id.llWebLink);
        final TextView tvWebLink = findViewById(R.id.tvWebLink);

        final TextView tvAboutTitle = findViewById(R.id.tvAboutTitle);
        final TextView tvAbout = findViewById(R.id.tvAbout);

        final ImageView ivShowMore = findViewById(R.id.ivShowMore);

        final TextView tvTitleTitle = findViewById(R.id.tvTitleTitle);

        TextView tvJobTitle = findViewById(R.id.tvJobTitle);
        TextView tvDuration = findViewById(R.id.tvDuration);
        TextView tvLocation = findViewById(R.id.tvLocation);
        TextView tvTimestamp = findViewById(R.id.tvTimestamp);
        TextView tvDeadline = findViewById(R.id.tvDeadline);
        TextView tvStipend = findViewById(R.id.tvStipend);
        TextView tvPositions = findViewById(R.id.tvPositions);

        TextView tvAllowed = findViewById(R.id.tvAllowed);
        TextView tvResponsibilities = findViewById(R.id.tvResponsibilities);
        TextView tvLearning = findViewById(R.id.tvLearning);
        TextView tvRewards = findViewById(R.id.tvRewards);
        TextView tvSelection = findViewById(R.id.tvSelection);

        WebView webView = findViewById(R.id.webView);

        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        // The "company" field holds a JSON object encoded as a string, not a nested object. An
        // empty string leaves company null, which selects the fallback path for the name, about
        // text, logo, apply label, web link and share text.
        final JsonObject company;
        if(!jsonObject.get("company").getAsString().equals(""))
            company = new Gson().fromJson(jsonObject.get("company").getAsString(), new TypeToken<JsonObject>(){}.getType());
        else
            company = null;

        tvApply = findViewById(R.id.tvApply);

        // Logo source order: the company's logo, then the posting's own "logo", else a padded
        // placeholder drawable.
        if(company != null)
            Glide.with(getApplicationContext()).load(company.get("logo").getAsString()).apply(new RequestOptions().override(ivThumbnail.getWidth())).into(ivThumbnail);
        else if(!jsonObject.get("logo").getAsString().equals("")) {
            Glide.with(getApplicationContext()).load(jsonObject.get("logo").getAsString()).apply(new RequestOptions().override(ivThumbnail.getWidth())).into(ivThumbnail);
        }
        else {
            // Only the placeholder gets padding_20_dp on all four sides, so it sits inset inside
            // the thumbnail.
            int padding_20_dp = getResources().getDimensionPixelOffset(R.dimen.padding_20_dp);
            ivThumbnail.setPadding(padding_20_dp, padding_20_dp, padding_20_dp, padding_20_dp);
            Glide.with(getApplicationContext()).load(R.drawable.ic_company).into(ivThumbnail);
        }

        // With a company record the about section and its toggle are hidden while the web link is
        // shown, so the toggle below cannot be reached in this case.
        if(company != null) {
            tvName.setText(company.get("name").getAsString());

            findViewById(R.id.tvAboutTitle).setVisibility(View.GONE);
            tvAbout.setVisibility(View.GONE);

            ivShowMore.setVisibility(View.GONE);

            llWebLink.setVisibility(View.VISIBLE);
        }
        else {
            tvName.setText(jsonObject.get("name").getAsString());
            tvAbout.setText(jsonObject.get("company_about").getAsString());
        }

        // Rotation 270 marks the collapsed state and 90 the expanded one; the web link, about
        // title and about text are hidden or shown together.
        ivShowMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isProfileVisible) {
                    ivShowMore.setRotation(270);
                    isProfileVisible = false;

                    llWebLink.setVisibility(View.GONE);
                    tvAboutTitle.setVisibility(View.GONE);
                    tvAbout.setVisibility(View.GONE);
                }
                else {
                    ivShowMore.setRotation(90);
                    isProfileVisible = true;

                    llWebLink.setVisibility(View.VISIBLE);
                    tvAboutTitle.setVisibility(View.VISIBLE);
                    tvAbout.setVisibility(View.VISIBLE);
                }
            }
        });

        // is_job 0 means an internship; any other value is labelled as a job.
        tvTitleTitle.setText(jsonObject.get("is_job").getAsInt() == 0 ? "Internship Opening" : "Job Opening");
        tvJobTitle.setText(jsonObject.get("title").getAsString());

        // Only the exact strings "0 Months" or "0 Weeks" hide the duration row with its title and
        // colon; any other value is shown verbatim.
        if(jsonObject.get("duration").getAsString().equals("0 Months") || jsonObject.get("duration").getAsString().equals("0 Weeks")) {
            tvDuration.setVisibility(View.GONE);

            findViewById(R.id.tvDurationTitle).setVisibility(View.GONE);
            findViewById(R.id.tvDurationColon).setVisibility(View.GONE);
        }
        else
            tvDuration.setText(jsonObject.get("duration").getAsString());

        // Compared with the literal text "null", so only that string hides the location row with
        // its title and colon.
        if(jsonObject.get("location").getAsString().equals("null")) {
            tvLocation.setVisibility(View.GONE);

            findViewById(R.id.tvLocationTitle).setVisibility(View.GONE);
            findViewById(R.id.tvLocationColon).setVisibility(View.GONE);
        }
        else
            tvLocation.setText(jsonObject.get("location").getAsString());

        // The date gets " 00:00:00" appended before Tools.getFormattedTimestamp formats it; any
        // text from the first " at " onward is dropped.
        String timestamp = "Posted On\n" + Tools.getFormattedTimestamp(jsonObject.get("timestamp").getAsString() + " 00:00:00").split(" at ")[0];
        SpannableString spannableString = new SpannableString(timestamp);
        // The span starts just after "Posted On": indexOf("On") is 7, so it starts at 9 and covers
        // the newline and the date, drawing the date in near-black while the label keeps the
        // view's colour.
        spannableString.setSpan(new ForegroundColorSpan(Color.rgb(17, 17, 17)), timestamp.indexOf("On") + 2, timestamp.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvTimestamp.setText(spannableString);

        String deadline = "Deadline\n" + Tools.getFormattedTimestamp(jsonObject.get("deadline").getAsString() +  " 00:00:00").split(" at ")[0];
        SpannableString spannableString1 = new SpannableString(deadline);
        // indexOf("line") in "Deadline\n…" is 4, so the span starts at 8, right after the label,
        // and colours only the date part.
        spannableString1.setSpan(new ForegroundColorSpan(Color.rgb(17, 17, 17)), deadline.indexOf("line") + 4, deadline.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvDeadline.setText(spannableString1);

        // Stipend is "amount~period", or "fixed~x amount~period" for performance based ones
        String s_type = jsonObject.get("s_type").getAsString();
        String stipend = jsonObject.get("stipend").getAsString();
        // An empty amount before the first space and "~" hides the whole row, including its title
        // and colon, unless s_type is "Performance Based".
        if(!s_type.equals("Performance Based") && stipend.split(" ")[0].split("~")[0].equals("")) {
            tvStipend.setVisibility(View.GONE);

            findViewById(R.id.tvStipendTitle).setVisibility(View.GONE);
            findViewById(R.id.tvStipendColon).setVisibility(View.GONE);
        }
        else {
            // With s_type "Fixed", "5000~Month" becomes "Rs. 5000 per Month": the amount is the
            // text before the first "~" and the period the text after it, up to any next "~".
            switch (s_type) {
                case "Fixed":
                    tvStipend.setText("Rs. " + stipend.split("~")[0] + " per " + stipend.split("~")[1]);
                    break;
                // The first space-separated token carries the fixed amount and the second the
                // variable one. "2000~Month 500~lead" gives "Rs. 2000 plus Rs. 500 per lead",
                // while "~Month 500~lead" has an empty fixed amount and gives "Rs. 500 per lead".
                case "Performance Based":
                    tvStipend.setText(stipend.split(" ")[0].split("~")[0].equals("") ? "Rs. " + stipend.split(" ")[1].split("~")[0] + " per " + stipend.split(" ")[1].split("~")[1] : "Rs. " + stipend.split(" ")[0].split("~")[0] + " plus Rs. " + stipend.split(" ")[1].split("~")[0] + " per " + stipend.split(" ")[1].split("~")[1]);
                    break;
                case "Unpaid":
                    tvStipend.setText("Unpaid");
                    break;
                // An unrecognised s_type leaves the row visible but with empty text.
                default:
                    tvStipend.setText("");
                    break;
            }
        }

        // -1 hides the positions row with its title and colon; every other value, including 0, is
        // shown as text.
        if(jsonObject.get("openings").getAsInt() == -1) {
            tvPositions.setVisibility(View.GONE);

            findViewById(R.id.tvPositionsTitle).setVisibility(View.GONE);
            findViewById(R.id.tvPositionsColon).setVisibility(View.GONE);
        }
        else
            tvPositions.setText(jsonObject.get("openings").getAsString());

        // A non-empty video id loads the portal's video page with the id appended. Returning false
        // from shouldOverrideUrlLoading keeps link navigation inside this WebView, and JavaScript
        // is enabled for that page. The view is made visible only in this branch.
        if(!jsonObject.get("video").getAsString().equals("")) {
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    return false;
                }
            });
            webView.getSettings().setJavaScriptEnabled(true);
            webView.loadUrl("https://jobs-portal.example/video/job/link=" + jsonObject.get("video").getAsString());
            webView.setVisibility(View.VISIBLE);
        }

        // The whole card is hidden only when all five list fields are empty; otherwise each empty
        // field hides just its own title and text below.
        if(jsonObject.get("allowed").getAsString().equals("") && jsonObject.get("responsibilities").getAsString().equals("") &&
                jsonObject.get("learnings").getAsString().equals("") && jsonObject.get("rewards").getAsString().equals("") &&
                jsonObject.get("selection").getAsString().equals(""))
            findViewById(R.id.cvOthers).setVisibility(View.GONE);

        // List fields are separated by "!`~" and shown as bullet points
        if(jsonObject.get("allowed").getAsString().equals("")) {
            findViewById(R.id.tvAllowedTitle).setVisibility(View.GONE);
            findViewById(R.id.tvAllowed).setVisibility(View.GONE);
        }
        else {
            StringBuilder allowed = new StringBuilder();
            // The value is split on "!`~" again on every pass. "A!`~B" becomes "• A\n• B", one
            // bullet per part with a newline only between bullets.
            for(int i = 0; i < jsonObject.get("allowed").getAsString().split("!`~").length; i++) {
                if(i > 0)
                    allowed.append("\n");
                allowed.append("• ").append(jsonObject.get("allowed").getAsString().split("!`~")[i]);
            }
            tvAllowed.setText(allowed.toString());
        }

        if(jsonObject.get("responsibilities").getAsString().equals("")) {
            findViewById(R.id.tvResponsibilitiesTitle).setVisibility(View.GONE);
            findViewById(R.id.tvResponsibilities).setVisibility(View.GONE);
        }
        else {
            StringBuilder responsibilities = new StringBuilder();
            // Built the same way as the allowed list: one bullet per "!`~" part,
            // newline-separated.
            for(int i = 0; i < jsonObject.get("responsibilities").getAsString().split("!`~").length; i++) {
                if(i > 0)
                    responsibilities.append("\n");
                responsibilities.append("• ").append(jsonObject.get("responsibilities").getAsString().split("!`~")[i]);
            }
            tvResponsibilities.setText(responsibilities.toString());
        }

        if(jsonObject.get("learnings").getAsString().equals("")) {
            findViewById(R.id.tvLearningTitle).setVisibility(View.GONE);
            findViewById(R.id.tvLearning).setVisibility(View.GONE);
        }
        else {
            StringBuilder learnings = new StringBuilder();
            // String.split drops trailing empty parts, so a value ending in the separator adds no
            // empty bullet.
            for(int i = 0; i < jsonObject.get("learnings").getAsString().split("!`~").length; i++) {
                if(i > 0)
                    learnings.append("\n");
                learnings.append("• ").append(jsonObject.get("learnings").getAsString().split("!`~")[i]);
            }
            tvLearning.setText(learnings.toString());
        }

        if(jsonObject.get("rewards").getAsString().equals("")) {
            findViewById(R.id.tvRewardsTitle).setVisibility(View.GONE);
            findViewById(R.id.tvRewards).setVisibility(View.GONE);
        }
        else {
            StringBuilder rewards = new StringBuilder();
            // A value made only of separators splits into zero parts and leaves the text empty
            // while its title stays visible.
            for(int i = 0; i < jsonObject.get("rewards").getAsString().split("!`~").length; i++) {
                if(i > 0)
                    rewards.append("\n");
                rewards.append("• ").append(jsonObject.get("rewards").getAsString().split("!`~")[i]);
            }
            tvRewards.setText(rewards.toString());
        }

        if(jsonObject.get("selection").getAsString().equals("")) {
            findViewById(R.id.tvSelectionTitle).setVisibility(View.GONE);
            findViewById(R.id.tvSelection).setVisibility(View.GONE);
        }
        else {
            StringBuilder selection = new StringBuilder();
            // A leading separator keeps an empty first part, so "!`~A" shows a bare "• " line
            // before "• A".
            for(int i = 0; i < jsonObject.get("selection").getAsString().split("!`~").length; i++) {
                if(i > 0)
                    selection.append("\n");
                selection.append("• ").append(jsonObject.get("selection").getAsString().split("!`~")[i]);
            }
            tvSelection.setText(selection.toString());
        }

        // detailList is filled before init runs, so this check sees the fetched details.
        if(detailList.isEmpty())
            findViewById(R.id.cvMoreDetails).setVisibility(View.GONE);
        else {
            AdapterJobDetails detailsAdapter = new AdapterJobDetails(detailList);
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
            recyclerView.setItemAnimator(new DefaultItemAnimator());
            recyclerView.setAdapter(detailsAdapter);
        }

        // Plain string comparison with Tools.getSqlDate(): the button is hidden when the deadline
        // sorts before that value, and a deadline equal to it keeps the button.
        if(jsonObject.get("deadline").getAsString().compareTo(Tools.getSqlDate()) < 0)
            tvApply.setVisibility(View.GONE);

        // The label is set even when the button was just hidden.
        if(company != null)
            tvApply.setText("Apply");
        else
            tvApply.setText("Quick Apply");

        // is_applied 1 overrides the label with "Applied" and the grey style; the click handler
        // below treats that text as the already-applied state.
        if(jsonObject.get("is_applied").getAsInt() == 1) {
            tvApply.setText("Applied");
            tvApply.setBackgroundResource(R.drawable.bg_rounded_image);
            tvApply.setTextColor(getResources().getColor(R.color.colorBlack));
        }

        // Only the posting's own "logo" field opens the fullscreen viewer, never the company logo;
        // the file name comes from the heading text, e.g. "Job Opening_logo.jpg".
        ivThumbnail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!jsonObject.get("logo").getAsString().equals("")) {
                    Intent intent = new Intent(ActivityJob.this, ActivityFullscreenImage.class);
                    intent.putExtra("Link", jsonObject.get("logo").getAsString());
                    intent.putExtra("Image Name", tvTitleTitle.getText().toString() + "_logo.jpg");
                    intent.putExtra("Item", "Gallery");
                    startActivity(intent);
                }
            }
        });

        // The link text turns dark grey for 50 ms as tap feedback, then goes back to colorPrimary.
        llWebLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url;
                tvWebLink.setTextColor(Color.DKGRAY);
                if(company != null)
                    url = company.get("website").getAsString();
                else
                    url = jsonObject.get("web_link").getAsString();

                if (!url.startsWith("http://") && !url.startsWith("https://"))
                    url = "http://" + url;

                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        tvWebLink.setTextColor(getResources().getColor(R.color.colorPrimary));
                    }
                }, 50);
            }
        });

        // Taps are ignored while the label reads "Applied", so the label text doubles as the
        // applied flag.
        tvApply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!tvApply.getText().toString().equals("Applied")) {
                    if (company != null)
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(company.get("link").getAsString())));
                    else
                        checkApplyRequirements();
                }
            }
        });

        findViewById(R.id.ibBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The posting's company name and title become slugs: spaces and slashes turn into hyphens
        // and the text is lowercased, so "Alpha Beta", "UI/UX Intern" and jid 42 give
        // ".../alpha-beta/ui-ux-intern/42".
        findViewById(R.id.ibShare).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name;
                if(company != null)
                    name = company.get("name").getAsString();
                else
                    name = jsonObject.get("name").getAsString();

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                // The id in the link comes from the response's "jid" field, not from the intent
                // extra.
                sendIntent.putExtra(Intent.EXTRA_TEXT, "https://jobs-portal.example/opportunities/" + name.replaceAll(" ", "-").replaceAll("/", "-").toLowerCase() + "/" + jsonObject.get("title").getAsString().replaceAll(" ", "-").replaceAll("/", "-").toLowerCase() + "/" + jsonObject.get("jid").getAsInt());
                sendIntent.setType("text/plain");
                startActivity(sendIntent);
            }
        });
    }

    private void fetchJob() {
        // Not cancelable, so the user waits until one of the callbacks dismisses it.
        final ProgressDialog progressDialog = new ProgressDialog(this, R.style.MyAlertDialogStyle);
        progressDialog.setMessage("Please wait...");
        progressDialog.setCancelable(false);
        progressDialog.show();

        // Sends the posting id and the local profile id; the other filter arguments are null.
        Tools.getApi(this).search(String.valueOf(jid), mySqlId, null, null, null, null, null, null, 0, 10).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // Retrofit leaves the body null for unsuccessful responses, which takes the
                // closing branch below.
                com.google.gson.JsonObject body = response.body();

                if(body != null) {

                    jsonObject = body.get("job").getAsJsonObject();

                    JsonArray details = body.get("details").getAsJsonArray();

                    for(int i = 0; i < details.size(); i++) {
                        com.google.gson.JsonObject detail = details.get(i).getAsJsonObject();
                        // Each detail becomes a Job with id 0 and only a heading and description
                        // set; its other fields are null or 0.
                        detailList.add(new Job(0, detail.get("heading").getAsString(), detail.get("description").getAsString(), null, null, null, null, 0));
                    }

                    // Dismissed before init so the inflated layout is not covered by the dialog.
                    if(progressDialog.isShowing())
                        progressDialog.dismiss();

                    init();
                }
                else {
                    if(progressDialog.isShowing())
                        progressDialog.dismiss();

                    // A missing body closes the screen without any message.
                    finish();
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if(progressDialog.isShowing())
                    progressDialog.dismiss();

                // A network failure also closes the screen silently.
                finish();
            }
        });
    }

    /**
     * Fetches the list of requirement names and picks one of four outcomes: the completion dialog,
     * one of two suggestion dialogs, or a direct apply.
     */
    private void checkApplyRequirements() {

        final ProgressDialog progressDialog = new ProgressDialog(this, R.style.MyAlertDialogStyle);
        progressDialog.setMessage("Please wait...");
        progressDialog.setCancelable(false);
        progressDialog.show();

        // No posting or user id is sent with this request.
        Tools.getApi(this).search(null, null, null, null, null, null, null, null, 0, 14).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                JsonObject body = response.body();

                if (body != null) {
                    JsonArray array = body.get("requirements").getAsJsonArray();
                    ArrayList<String> requirements = new ArrayList<>();


                    for(int i = 0; i < array.size(); i++)
                        requirements.add(array.get(i).getAsString());

                    // Order matters: missing profile items, from the server's "cv" and "skill"
                    // entries or an empty contact, picture or headline on ActivityMain.me, take
                    // priority. Only then do the project and video suggestions apply, and titles
                    // found in neither list go straight to apply.
                    if(requirements.contains("cv") || requirements.contains("skill") || ActivityMain.me.getContact().trim().equals("") || ActivityMain.me.getDp().equals("") || ActivityMain.me.getHeadline().trim().equals(""))
                        showDialog(requirements);
                    else if(technicalList.contains(jsonObject.get("title").getAsString()) && requirements.contains("project"))
                        showSuggestionDialog(true);
                    else if(nonTechnicalList.contains(jsonObject.get("title").getAsString()) && requirements.contains("video"))
                        showSuggestionDialog(false);
                    else
                        apply();
                }

                // Dismissed after the chosen dialog or apply call has started; a null body only
                // closes the progress dialog, without a toast.
                if(progressDialog.isShowing())
                    progressDialog.dismiss();
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if(progressDialog.isShowing())
                    progressDialog.dismiss();

                Toast.makeText(ActivityJob.this, "Something went wrong", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void apply() {
        // The label, style and refreshJobs broadcast are applied up front. If the request fails,
        // the button is restored and refreshJobs is sent again.
        final CharSequence previousText = tvApply.getText();
        // The pre-tap text, background and text colours are kept so restoreApply can put the
        // button back exactly as it was.
        final Drawable previousBackground = tvApply.getBackground();
        final ColorStateList previousTextColors = tvApply.getTextColors();

        tvApply.setText("Applied");

        tvApply.setBackgroundResource(R.drawable.bg_rounded_image);
        tvApply.setTextColor(getResources().getColor(R.color.colorBlack));

        LocalBroadcastManager.getInstance(ActivityJob.this).sendBroadcast(new Intent("refreshJobs"));

        // Sends only the posting id; the user arguments are null.
        Tools.getApi(ActivityJob.this).search(String.valueOf(jid), null, null, null, null, null, null, null, 0, 11).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // Any successful status keeps the "Applied" state; the response body is not read.
                if(!response.isSuccessful())
                    restoreApply(previousText, previousBackground, previousTextColors);
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                restoreApply(previousText, previousBackground, previousTextColors);
            }
        });
    }

    /**
     * Reverts the button and broadcasts refreshJobs again so receivers reload after the failed
     * apply, then tells the user.
     */
    private void restoreApply(CharSequence text, Drawable background, ColorStateList textColors) {
        tvApply.setText(text);
        tvApply.setBackground(background);
        tvApply.setTextColor(textColors);

        LocalBroadcastManager.getInstance(ActivityJob.this).sendBroadcast(new Intent("refreshJobs"));
        Toast.makeText(ActivityJob.this, "Something went wrong", Toast.LENGTH_SHORT).show();
    }

    private void showDialog(ArrayList<String> requirements) {
        final Dialog dialog = new Dialog(ActivityJob.this);
        dialog.setContentView(R.layout.dialog_apply_requirements);

        // This runs only when at least one of the conditions below holds, each of which appends
        // text, so sb is never empty at the substring(1) call.
        StringBuilder sb = new StringBuilder();

        if(ActivityMain.me.getDp().equals(""))
            sb.append("\n\n• Profile Picture");
        if(ActivityMain.me.getHeadline().trim().equals(""))
            sb.append("\n\n• Headline");
        if(ActivityMain.me.getContact().trim().equals(""))
            sb.append("\n\n• Phone Number");
        if(requirements.contains("skill"))
            sb.append("\n\n• Top 3 Skills");
        if(requirements.contains("cv"))
            sb.append("\n\n• CV");

        TextView tvDetails2 = dialog.findViewById(R.id.tvDetails2);
        // Every item starts with "\n\n" and substring(1) drops one newline, so a missing picture
        // alone gives "\n• Profile Picture".
        tvDetails2.setText(sb.toString().substring(1));

        TextView tvContinue = dialog.findViewById(R.id.tvContinue);
        // Continue closes the dialog and this screen, then broadcasts completeProfile.
        tvContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                finish();
                LocalBroadcastManager.getInstance(ActivityJob.this).sendBroadcast(new Intent("completeProfile"));
            }
        });

        WindowManager.LayoutParams wmlp = new WindowManager.LayoutParams();

        if (dialog.getWindow() != null) {
            wmlp.copyFrom(dialog.getWindow().getAttributes());
            // Integer division runs first: 1080 px gives 108 * 9 = 972, and 1085 px also gives
            // 972.
            wmlp.width = ((getResources().getDisplayMetrics().widthPixels) / 10) * 9;

            // The dialog is shown only when it has a window, and the new width is applied after
            // show.
            dialog.show();
            dialog.getWindow().setAttributes(wmlp);
        }
    }

    /**
     * technical picks the project image, text and "Add Project" action; otherwise the intro video
     * variant that opens ActivityEditProfile.
     */
    private void showSuggestionDialog(final boolean technical) {
        final Dialog dialog = new Dialog(ActivityJob.this);
        dialog.setContentView(R.layout.dialog_apply_technical);

        ImageView ivThumbnail = dialog.findViewById(R.id.ivThumbnail);

        // The override size is read from the dialog's view before the dialog is shown.
        if(technical)
            Glide.with(this).load(R.drawable.img_project).apply(new RequestOptions().override(ivThumbnail.getWidth(), ivThumbnail.getHeight())).into(ivThumbnail);
        else
            Glide.with(this).load(R.drawable.img_intro_video).apply(new RequestOptions().override(ivThumbnail.getWidth(), ivThumbnail.getHeight())).into(ivThumbnail);

        TextView tvDetails = dialog.findViewById(R.id.tvDetails);
        tvDetails.setText(getResources().getString(technical ? R.string.technical : R.string.non_technical));

        TextView tvContinue = dialog.findViewById(R.id.tvContinue);
        tvContinue.setText(technical ? "Add Project" : "Add Intro Video");
        // Continue only navigates and dismisses; it does not apply, so the user must return and
        // tap apply again.
        tvContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(technical) {
                    Intent intent = new Intent(ActivityJob.this, ActivityAddProject.class);
                    intent.putExtra("Status", "U");
                    intent.putExtra("Owner", ActivityMain.me.getSqlId());
                    startActivity(intent);
                }
                else
                    startActivity(new Intent(ActivityJob.this, ActivityEditProfile.class));
                dialog.dismiss();
            }
        });

        TextView tvSkip = dialog.findViewById(R.id.tvSkip);
        // Skip applies right away, calling apply before the dialog is dismissed.
        tvSkip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                apply();
                dialog.dismiss();
            }
        });

        WindowManager.LayoutParams wmlp = new WindowManager.LayoutParams();

        if (dialog.getWindow() != null) {
            wmlp.copyFrom(dialog.getWindow().getAttributes());
            // Unlike showDialog, this dialog spans the full screen width.
            wmlp.width = (getResources().getDisplayMetrics().widthPixels);

            dialog.show();
            dialog.getWindow().setAttributes(wmlp);
        }
    }
}
