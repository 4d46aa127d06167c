/*
 * Shows a user's profile card beneath an embedded web page that loads their intro video. onCreate
 * takes the User and the skill list from the intent extras, shows a loading dialog, starts the
 * page load, and then fills in the text fields and the skill list. The main layout becomes
 * visible, and the dialog is dismissed, only when the page finishes loading. When the shown user
 * is the locally stored profile, the skills are reloaded from the local database instead of using
 * the intent's list.
 */
package com.ralnerio.hub;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralnerio.hub.adapters.AdapterSkills;
import com.ralnerio.hub.data.DatabaseHelper;
import com.ralnerio.hub.models.Skill;
import com.ralnerio.hub.models.User;
import com.ralnerio.hub.utils.Tools;

import java.util.ArrayList;
import java.util.Calendar;

public class ActivityVideo extends AppCompatActivity {

    private TextView tvName, tvHeadline, tvBranchYear, tvOrganization, tvCurrentLocation, tvNoSkill;
    private WebView webView;
    private ArrayList<Skill> skillList = new ArrayList<>();
    private ProgressDialog progressDialog;
    private DatabaseHelper db;
    private User user;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);

        db = new DatabaseHelper(this);
        user = (User) getIntent().getSerializableExtra("User");
        // Replaces the initial empty list with the list passed in. setData later clears and
        // refills this same object in place, so the adapter that holds it sees the change.
        skillList = (ArrayList<Skill>) getIntent().getSerializableExtra("Skill List");

        webView = findViewById(R.id.webView);
        progressDialog = new ProgressDialog(this, R.style.MyAlertDialogStyle);
        progressDialog.setTitle("Loading");
        progressDialog.setMessage("Please wait...");
        // The dialog stays up until onPageFinished dismisses it, or until onDestroy does if the
        // activity closes first.
        progressDialog.show();

        initWebView();

        initDetails();
    }

    private void initWebView() {
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // The profile content stays hidden until the video page has finished loading.
                findViewById(R.id.clMain).setVisibility(View.VISIBLE);
                if (progressDialog.isShowing())
                    progressDialog.dismiss();
            }

            // Returning false makes the WebView load every URL it navigates to itself, rather than
            // handing the URL to another app.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return false;
            }
        });
        webView.getSettings().setJavaScriptEnabled(true);
        // The intro video value from the User extra is appended to a fixed URL, so user must
        // already be set by onCreate.
        webView.loadUrl("https://brightpath.example/video/intro/link=" + user.getIntroVideo());
    }

    private void initDetails() {
        tvName = findViewById(R.id.tvName);
        tvHeadline = findViewById(R.id.tvHeadline);
        tvBranchYear = findViewById(R.id.tvBranchYear);
        tvOrganization = findViewById(R.id.tvOrganization);
        tvCurrentLocation = findViewById(R.id.tvCurrentLocation);
        tvNoSkill = findViewById(R.id.tvNoSkill);
        setData();
    }

    @SuppressLint("SetTextI18n")
    private void setData() {
        // The adapter keeps a reference to skillList, which is why the in-place refill further
        // down is followed by notifyDataSetChanged.
        AdapterSkills skillsAdapter = new AdapterSkills(this, skillList, 2);
        RecyclerView rvSkill = findViewById(R.id.recyclerView);
        rvSkill.setLayoutManager(new LinearLayoutManager(this));
        rvSkill.setItemAnimator(new DefaultItemAnimator());
        rvSkill.setAdapter(skillsAdapter);

        // The last name is added after a space only when it is non-empty. For example, "A" and "B"
        // give "A B", while "A" and "" give "A".
        String x = user.getFirstName();
        if (!user.getLastName().equals("")) {
            x = x.concat(" ").concat(user.getLastName());
        }
        tvName.setText(x);
        if (!user.getHeadline().equals("")) {
            tvHeadline.setVisibility(View.VISIBLE);
            tvHeadline.setText(user.getHeadline());
        }
        // Type 1 gets a fixed label. Otherwise, when a college is set (not -1), type 0 shows
        // branch and year and type 2 shows a faculty label. Any other type leaves tvBranchYear as
        // the layout sets it. With no college, the branch line is hidden and the organization is
        // shown, falling back to the college name.
        if (user.getType() == 1) {
            tvBranchYear.setText("BrightPath User");
        } else if (user.getCollege() != -1) {
            tvOrganization.setText(user.getCollegeName());
            if (user.getType() == 0) {
                // The calendar year minus 2000 minus startYear treats startYear as a two-digit
                // year. For example, startYear 20 in a year ending in 24 gives 4. Calendar.MONTH
                // is zero-based, hence the +1 below.
                int currentYear = (Calendar.getInstance().get(Calendar.YEAR) - user.getStartYear()) - 2000;
                int currentMonth = Calendar.getInstance().get(Calendar.MONTH) + 1;
                // "Passed Out" is checked first, so that value never reaches the substring parsing
                // below.
                if (user.getBranchSem().equals("Passed Out")) {
                    tvBranchYear.setText("Engineer");
                } else if (currentYear == 4) {
                    if (currentMonth > 6) {
                        tvBranchYear.setText("Engineer");
                    } else {
                        // branchSem is read as a three-character abbreviation followed by an
                        // integer; for example, "ABC3" gives "ABC" and 3. A shorter string makes
                        // substring throw, and a non-numeric tail makes parseInt throw.
                        String branch = Tools.getBranchFromAbbreviation(this, user.getBranchSem().substring(0, 3));
                        String sem = Tools.getYearFromInt(Integer.parseInt(user.getBranchSem().substring(3)));
                        tvBranchYear.setText(branch + " | " + sem);
                    }
                } else {
                    String branch = Tools.getBranchFromAbbreviation(this, user.getBranchSem().substring(0, 3));
                    String sem = Tools.getYearFromInt(Integer.parseInt(user.getBranchSem().substring(3)));
                    tvBranchYear.setText(branch + " | " + sem);
                }
            } else if (user.getType() == 2) {
                tvBranchYear.setText("Faculty at " + user.getCollegeName());
            }
        } else {
            tvBranchYear.setVisibility(View.GONE);
            if (!user.getOrganization().equals("")) {
                tvOrganization.setText(user.getOrganization());
            } else {
                tvOrganization.setText(user.getCollegeName());
            }
        }
        if (!user.getCurrentLocation().equals("")) {
            tvCurrentLocation.setVisibility(View.VISIBLE);
            tvCurrentLocation.setText(user.getCurrentLocation());
        }
        if (!user.getHeadline().equals("")) {
            tvHeadline.setVisibility(View.VISIBLE);
            tvHeadline.setText(user.getHeadline());
        }
        // If the viewed user has the same sql id as the local profile, the local database's skills
        // replace the passed-in list.
        if (db.getProfile().getSqlId().equals(user.getSqlId())) {
            skillList.clear();
            skillList.addAll(db.getAllSkills());
            skillsAdapter.notifyDataSetChanged();
        }
        // This check runs after the possible refill, so the empty-state label reflects the final
        // list.
        if (skillList.isEmpty()) {
            tvNoSkill.setVisibility(View.VISIBLE);
        } else {
            tvNoSkill.setVisibility(View.GONE);
        }
        // Set Typeface
        tvName.setTypeface(ResourcesCompat.getFont(getApplicationContext(), R.font.montserrat_semi_bold));
        tvHeadline.setTypeface(ResourcesCompat.getFont(getApplicationContext(), R.font.montserrat_semi_bold));
        tvBranchYear.setTypeface(ResourcesCompat.getFont(getApplicationContext(), R.font.montserrat));
        tvOrganization.setTypeface(ResourcesCompat.getFont(getApplicationContext(), R.font.montserrat));
        tvCurrentLocation.setTypeface(ResourcesCompat.getFont(getApplicationContext(), R.font.montserrat));
        tvNoSkill.setTypeface(ResourcesCompat.getFont(getApplicationContext(), R.font.montserrat));
        ((TextView) findViewById(R.id.tvSkillTitle)).setTypeface(ResourcesCompat.getFont(getApplicationContext(), R.font.montserrat_semi_bold));
    }

    @Override
    protected void onDestroy() {
        // Dismisses the dialog if it is still showing, for example when the user leaves before the
        // page finishes, so the dialog window does not outlive the activity.
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
        super.onDestroy();
    }

}
