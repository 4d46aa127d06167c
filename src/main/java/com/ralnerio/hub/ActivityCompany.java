/*
 * Shows a company profile for the name passed in the "c_name" intent extra. onCreate stores that
 * name and calls fetchCompany, which shows a blocking progress dialog and requests the company
 * through Tools.getApi. When the response has a body, the first element of its "company" array
 * becomes the shared jsonObject, and each "team" entry becomes a Credits row in userList. Only
 * after that does init set the layout, fill the views and attach the click handlers. init and
 * sendRequest both read jsonObject, so they depend on a successful fetch having run first.
 */
package com.ralnerio.hub;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.ralnerio.hub.adapters.AdapterCredits;
import com.ralnerio.hub.models.Credits;
import com.ralnerio.hub.utils.Tools;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ActivityCompany extends AppCompatActivity {

    /**
     * The single company record taken from the response. It is null until fetchCompany's callback
     * sets it, and the apply handler later writes "is_requested" back into it.
     */
    private JsonObject jsonObject;
    /**
     * Filled with one entry per team member before init passes it to the adapter, so the list
     * already holds its data when it is first shown.
     */
    private ArrayList<Credits> userList = new ArrayList<>();
    private String cName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getStringExtra returns null when the extra is absent. The value is used both as the
        // fetch key and in the shared link.
        cName = getIntent().getStringExtra("c_name");
        fetchCompany();
    }

    /**
     * Called only from the success path of fetchCompany. Because setContentView happens here, the
     * activity shows no layout until the company data has arrived.
     */
    private void init() {
        setContentView(R.layout.activity_company);

        TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
        ImageView ivThumbnail = (ImageView) findViewById(R.id.ivThumbnail);
        TextView tvName = (TextView) findViewById(R.id.tvName);
        TextView tvAddress = (TextView) findViewById(R.id.tvAddress);
        TextView tvIndustry = (TextView) findViewById(R.id.tvIndustry);
        TextView tvType = (TextView) findViewById(R.id.tvType);
        LinearLayout llWebLink = (LinearLayout) findViewById(R.id.llWebLink);
        TextView tvViews = (TextView) findViewById(R.id.tvViews);
        TextView tvConnections = (TextView) findViewById(R.id.tvConnections);
        TextView tvAllowed = (TextView) findViewById(R.id.tvAllowed);
        TextView tvAboutProgram = (TextView) findViewById(R.id.tvAboutProgram);
        TextView tvResponsibilities = (TextView) findViewById(R.id.tvResponsibilities);
        TextView tvApply = (TextView) findViewById(R.id.tvApply);

        // With an empty logo, the bundled company icon is loaded with padding_20_dp on every side.
        // Otherwise the URL is loaded, and the same icon serves as the placeholder.
        if(jsonObject.get("logo").getAsString().equals("")){
            int padding = getResources().getDimensionPixelOffset(R.dimen.padding_20_dp);

            ivThumbnail.setPadding(padding,padding,padding,padding);

            Glide.with(getApplicationContext())
                    .load(R.drawable.ic_company)
                    .into(ivThumbnail);
        }else{
            Glide.with(getApplicationContext())
                    .load(jsonObject.get("logo").getAsString())
                    .apply(new RequestOptions().override(ivThumbnail.getWidth()))
                    .placeholder(R.drawable.ic_company)
                    .into(ivThumbnail);
        }

        tvTitle.setText("Company Profile");
        tvName.setText(jsonObject.get("name").getAsString());
        tvAddress.setText(jsonObject.get("address").getAsString());
        tvIndustry.setText(jsonObject.get("industry").getAsString());
        tvType.setText(jsonObject.get("type").getAsString());

        // An empty industry hides both the value and its heading, so no blank row is left behind.
        if(jsonObject.get("industry").getAsString().equals("")){
            tvIndustry.setVisibility(View.GONE);
            findViewById(R.id.tvIndustryTitle).setVisibility(View.GONE);
        }

        // The view count and its label share one TextView, separated by a newline.
        String views = jsonObject.get("views").getAsString()+"\nPage Views";

        Spannable span = new SpannableString(views);

        // The span covers the last 10 characters, which is exactly "Page Views". For example, "42"
        // gives "42\nPage Views", 13 characters long, so characters 3 to 13 are colored
        // near-black.
        span.setSpan(new ForegroundColorSpan(Color.rgb(17,17,17)), views.length()-10, views.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        tvViews.setText(span);

        tvAllowed.setText(jsonObject.get("vision").getAsString());
        tvAboutProgram.setText(jsonObject.get("about").getAsString());

        // An empty "others" only hides the section; the list below is still built. split on an
        // empty string returns one empty element, so index 0 exists.
        if(jsonObject.get("others").getAsString().equals("")){
            findViewById(R.id.tvResponsibilitiesTitle).setVisibility(View.GONE);
            tvResponsibilities.setVisibility(View.GONE);
        }

        // "others" holds '~'-separated entries, shown as a bulleted list
        String[] sResponsibilities = jsonObject.get("others").getAsString().split("~");

        StringBuilder sb_res = new StringBuilder();
        sb_res.append("\u2022").append(" ").append(sResponsibilities[0]);

        // Each later entry is placed on a new line with its own bullet. For example,
        // "Design~Testing" becomes "• Design" and "• Testing" on two lines.
        for(int i = 1; i < sResponsibilities.length;i++){
            sb_res.append("\n").append("\u2022").append(" ").append(sResponsibilities[i]);
        }

        tvResponsibilities.setText(sb_res.toString());

        AdapterCredits adapter = new AdapterCredits(null, this, userList, "null");

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerView);

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);

        // A company the user has already requested opens with the button in its sent look.
        if(jsonObject.get("is_requested").getAsInt() == 1){
            tvApply.setText("Request Sent");
            tvApply.setBackgroundResource(R.drawable.bg_rounded_image);
            tvApply.setTextColor(getResources().getColor(R.color.colorBlack));
        }

        llWebLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String url = jsonObject.get("web_link").getAsString();

                if (!url.contains("http://") && !url.contains("https://")) {
                    url = "https://" + url;
                }

                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

                startActivity(i);
            }
        });

        // Opens the system share sheet with a plain-text profile link built from cName.
        tvConnections.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);

                intent.putExtra(Intent.EXTRA_TEXT, "https://portal.example/company/"+ cName);
                intent.setType("text/plain");
                startActivity(intent);
            }
        });

        findViewById(R.id.ibBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        tvApply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tvApply.setText("Request Sent");
                tvApply.setBackgroundResource(R.drawable.bg_rounded_image);
                tvApply.setTextColor(getResources().getColor(R.color.colorBlack));

                // The button always switches to the sent look. The request goes out only while the
                // flag is 0, and the flag is set to 1 once it is sent.
                if(jsonObject.get("is_requested").getAsInt() == 0) {
                    sendRequest();
                    jsonObject.addProperty("is_requested", 1);
                }
            }
        });
    }

    /**
     * The dialog cannot be cancelled, so the user waits until one of the callbacks dismisses it.
     */
    private void fetchCompany(){
        final ProgressDialog progressDialog = new ProgressDialog(this, R.style.MyAlertDialogStyle);
        progressDialog.setTitle("Loading");
        progressDialog.setMessage("Please wait...");
        progressDialog.setCancelable(false);
        progressDialog.show();

        Tools.getApi(this).getCompany(cName, 11).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                JsonObject jsonObject = response.body();
                // A null body, which Retrofit gives for error responses, skips init entirely. Only
                // the dialog is dismissed, leaving the screen without content.
                if(jsonObject!=null){
                    JsonArray array = jsonObject.get("company").getAsJsonArray();

                    // Only the first company in the array is used; any others are ignored.
                    ActivityCompany.this.jsonObject = array.get(0).getAsJsonObject();

                    // Each member maps name, and designation as the headline, plus dp.
                    // Contribution and uid are set to empty strings.
                    for (int i = 0; i < ActivityCompany.this.jsonObject.get("team").getAsJsonArray().size(); i++) {
                        JsonObject obj = ActivityCompany.this.jsonObject.get("team").getAsJsonArray().get(i).getAsJsonObject();

                        Credits credits = new Credits();
                        credits.setName(obj.get("name").getAsString());
                        credits.setHeadline(obj.get("designation").getAsString());
                        credits.setDp(obj.get("dp").getAsString());
                        credits.setContribution("");
                        credits.setUid("");
                        ActivityCompany.this.userList.add(credits);
                    }

                    init();
                }

                // Dismissal comes after init, so the dialog covers the whole time the views are
                // being populated.
                if(progressDialog.isShowing()){ progressDialog.dismiss(); }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if(progressDialog.isShowing()){ progressDialog.dismiss(); }
                // A failed call leaves no layout set, so the toast is the only feedback.
                Toast.makeText(ActivityCompany.this, "Something went wrong", Toast.LENGTH_SHORT).show();
            }
        });
    }
    /**
     * Fire-and-forget: both callbacks are empty, so the server's answer and any failure are
     * ignored. The local flag has already been set to 1 by the caller.
     */
    private void sendRequest(){
        Tools.getApi(this).sendRequest(jsonObject.get("cid").getAsString(), 18).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {

            }
        });
    }
}
