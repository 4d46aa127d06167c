/*
 * Binds a list of Job entries into a RecyclerView, where entries whose timestamp is "1" become
 * progress-bar rows and every other entry becomes a job card. A card shows its logo, company,
 * title and location, and sets its apply button to one of three states from the deadline and
 * applied flag. Clicking apply on an "Extract Company" job opens the link held in the company
 * JSON. Other jobs go through checkApplyRequirements, which fetches the requirements and then
 * shows a dialog listing missing profile items, shows a dialog suggesting a project or intro
 * video, or calls apply directly. A successful apply asks ActivityOpportunities to update the row
 * by its bound position.
 */
package com.ralnerio.hub.adapters;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.ralnerio.hub.ActivityAddProject;
import com.ralnerio.hub.ActivityEditProfile;
import com.ralnerio.hub.ActivityJob;
import com.ralnerio.hub.ActivityOpportunities;
import com.ralnerio.hub.R;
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

import static com.ralnerio.hub.ActivityMain.me;

public class AdapterJobs extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The adapter keeps the caller's list itself, not a copy, so changes made to it elsewhere
     * appear here once the adapter is notified.
     */
    private ArrayList<Job> jobList;
    private Context context;

    /**
     * The job title is matched exactly and case-sensitively against this list and the next one; a
     * title in neither list never triggers the suggestion dialog.
     */
    private ArrayList<String> technicalList = new ArrayList<>(Arrays.asList("App Development", "Web Development", "Data Scientist", "Product Design", "Internet of Things (IoT)"));
    private ArrayList<String> nonTechnicalList = new ArrayList<>(Arrays.asList("Marketing", "Sales", "Business Development", "Graphic Designing", "Management"));

    public AdapterJobs(Context context, ArrayList<Job> jobList) {
        this.context = context;
        this.jobList = jobList;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;
        // View types 0 and 2 inflate a job card and any other value inflates the progress-bar row;
        // getItemViewType only produces 0 or 1.
        switch (viewType) {
            case 0:
            case 2:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_job, parent, false);
                return new JobViewHolder(view);
            default:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_progress_bar, parent, false);
                return new OthersViewHolder(view);
        }
    }

    /**
     * Caches the card's views once per inflated row, so binding does not repeat findViewById
     * calls.
     */
    public static class JobViewHolder extends RecyclerView.ViewHolder {

        private ConstraintLayout clMain;
        private ImageView ivThumbnail;
        private TextView tvTitle, tvCompanyName, tvLocation, tvApply;

        JobViewHolder(View view) {
            super(view);

            this.clMain = view.findViewById(R.id.clMain);
            this.ivThumbnail = view.findViewById(R.id.ivThumbnail);
            this.tvTitle = view.findViewById(R.id.tvTitle);
            this.tvCompanyName = view.findViewById(R.id.tvCompanyName);
            this.tvLocation = view.findViewById(R.id.tvLocation);
            this.tvApply = view.findViewById(R.id.tvApply);
        }
    }

    /**
     * Holder for the placeholder row, which holds only a progress bar.
     */
    public static class OthersViewHolder extends RecyclerView.ViewHolder {

        ProgressBar pbLoading;

        OthersViewHolder(View view) {
            super(view);

            pbLoading = view.findViewById(R.id.pbLoading);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, final int position) {

        // The job is captured as final so the click listeners created below read this row's data
        // when they fire.
        final Job job = jobList.get(position);

        // A timestamp of "1" marks a placeholder entry, and getItemViewType uses the same test, so
        // the cast to OthersViewHolder matches the holder created for that row.
        if (job.getTimestamp().equals("1")) {
            ((OthersViewHolder) viewHolder).pbLoading.setVisibility(View.VISIBLE);
        } else {
            // For these jobs, the company field is a JSON object string rather than a plain name,
            // and it must hold string members "name" and "logo", plus "link" for the apply click.
            if (job.getLogo().equals("Extract Company")) {
                JsonObject jsonObject = new Gson().fromJson(job.getCompany(), new TypeToken<JsonObject>() {
                }.getType());
                ((JobViewHolder) viewHolder).tvCompanyName.setText(jsonObject.get("name").getAsString());

                JobViewHolder holder = ((JobViewHolder) viewHolder);

                // An empty logo gets the padded grey placeholder icon; otherwise the logo URL is
                // loaded with Glide.
                if (jsonObject.get("logo").getAsString().equals("")) {
                    int padding = context.getResources().getDimensionPixelOffset(R.dimen.padding_20_dp);
                    holder.ivThumbnail.setPadding(padding, padding, padding, padding);
                    holder.ivThumbnail.setBackgroundResource(R.drawable.bg_rectangle_grey);

                    Glide.with(context).load(R.drawable.ic_company).into(holder.ivThumbnail);
                } else {
                    // Holders are recycled, so the padding and grey background a previous binding
                    // may have set must be reset here before a real logo is shown.
                    holder.ivThumbnail.setPadding(0, 0, 0, 0);
                    holder.ivThumbnail.setBackgroundResource(android.R.color.transparent);

                    Glide.with(context).load(jsonObject.get("logo").getAsString()).apply(new RequestOptions().override(holder.ivThumbnail.getWidth())).into(holder.ivThumbnail);
                }
            } else {
                // Same logo logic as above, but the logo URL and the company name are read
                // directly from the job's fields.
                if (job.getLogo().equals("")) {
                    int padding = context.getResources().getDimensionPixelOffset(R.dimen.padding_20_dp);
                    ((JobViewHolder) viewHolder).ivThumbnail.setPadding(padding, padding, padding, padding);
                    ((JobViewHolder) viewHolder).ivThumbnail.setBackgroundResource(R.drawable.bg_rectangle_grey);

                    Glide.with(context).load(R.drawable.ic_company).into(((JobViewHolder) viewHolder).ivThumbnail);
                } else {
                    ((JobViewHolder) viewHolder).ivThumbnail.setPadding(0, 0, 0, 0);
                    ((JobViewHolder) viewHolder).ivThumbnail.setBackgroundResource(android.R.color.transparent);

                    Glide.with(context).load(job.getLogo()).apply(new RequestOptions().override(((JobViewHolder) viewHolder).ivThumbnail.getWidth())).into(((JobViewHolder) viewHolder).ivThumbnail);
                }
                ((JobViewHolder) viewHolder).tvCompanyName.setText(job.getCompany());
            }

            ((JobViewHolder) viewHolder).tvTitle.setText(job.getTitle());

            // The literal string "null" hides the location. The else branch makes it visible
            // again, because a recycled holder may still have it hidden.
            if (job.getLocation().equals("null"))
                ((JobViewHolder) viewHolder).tvLocation.setVisibility(View.GONE);
            else {
                ((JobViewHolder) viewHolder).tvLocation.setVisibility(View.VISIBLE);
                ((JobViewHolder) viewHolder).tvLocation.setText(job.getLocation());
            }

            // A deadline ordered before Tools.getSqlDate() shows "Closed" and clears the apply
            // listener.
            if (job.getDeadline().compareTo(Tools.getSqlDate()) < 0) {
                ((JobViewHolder) viewHolder).tvApply.setText("Closed");
                ((JobViewHolder) viewHolder).tvApply.setBackground(context.getDrawable(R.drawable.bg_rounded_image));
                ((JobViewHolder) viewHolder).tvApply.setTextColor(Color.BLACK);
                ((JobViewHolder) viewHolder).tvApply.setOnClickListener(null);
            } else if (job.getIsApplied() == 0) {
                // "Extract Company" jobs read "Apply" and open an external link, while all others
                // read "Quick Apply" and go through the requirements check.
                if (job.getLogo().equals("Extract Company")) {
                    ((JobViewHolder) viewHolder).tvApply.setText("Apply");
                } else {
                    ((JobViewHolder) viewHolder).tvApply.setText("Quick Apply");
                }
                ((JobViewHolder) viewHolder).tvApply.setBackground(context.getDrawable(R.drawable.bg_rounded_button));
                ((JobViewHolder) viewHolder).tvApply.setTextColor(Color.WHITE);
                ((JobViewHolder) viewHolder).tvApply.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // "Closed" and "Applied" rows clear this listener. Checking the text
                        // stops a second application before the row is rebound.
                        if (((JobViewHolder) viewHolder).tvApply.getText().toString().equals("Applied")) {
                            return;
                        }

                        // The company JSON is parsed again at click time, and its "link" string is
                        // opened with an ACTION_VIEW intent.
                        if (job.getLogo().equals("Extract Company")) {
                            JsonObject jsonObject = new Gson().fromJson(job.getCompany(), new TypeToken<JsonObject>() {
                            }.getType());
                            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(jsonObject.get("link").getAsString())));
                        } else {
                            // The adapter position captured at bind time is passed through to
                            // apply, which uses it to update the row.
                            checkApplyRequirements(job.getJid(), job.getTitle(), position);
                        }
                    }
                });
            } else {
                ((JobViewHolder) viewHolder).tvApply.setText("Applied");
                ((JobViewHolder) viewHolder).tvApply.setBackground(context.getDrawable(R.drawable.bg_rounded_image));
                ((JobViewHolder) viewHolder).tvApply.setTextColor(Color.BLACK);
                ((JobViewHolder) viewHolder).tvApply.setOnClickListener(null);
            }

            ((JobViewHolder) viewHolder).clMain.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap anywhere on the card opens ActivityJob, passing the job id under the
                    // "jid" extra.
                    Intent intent = new Intent(context, ActivityJob.class);
                    intent.putExtra("jid", job.getJid());
                    context.startActivity(intent);
                }
            });
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Returns 1 for placeholder entries and 0 for jobs, matching the switch in
        // onCreateViewHolder.
        return jobList.get(position).getTimestamp().equals("1") ? 1 : 0;
    }

    @Override
    public int getItemCount() {
        return jobList.size();
    }

    /**
     * Shows a non-cancelable progress dialog, fetches this account's apply requirements, and then
     * chooses between the missing-items dialog, the suggestion dialog and a direct apply. The jid
     * and position are only forwarded to apply.
     */
    private void checkApplyRequirements(final int jid, final String title, final int position) {

        final ProgressDialog progressDialog = new ProgressDialog(context, R.style.MyAlertDialogStyle);
        progressDialog.setMessage("Please wait...");
        progressDialog.setCancelable(false);
        progressDialog.show();

        // The body of this search call is read for a "requirements" array of strings.
        Call<JsonObject> call = Tools.getApi(context).search(null, null, null, null, null, null, null, null, 0, 14);
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // On a null body, no dialog and no toast appear; only the progress dialog is
                // dismissed.
                JsonObject result = response.body();

                if (result != null) {
                    JsonArray jsonArray = result.get("requirements").getAsJsonArray();
                    ArrayList<String> requirements = new ArrayList<>();
                    for (int i = 0; i < jsonArray.size(); i++)
                        requirements.add(jsonArray.get(i).getAsString());

                    // Applying goes ahead only when neither "cv" nor "skill" is required and the
                    // me object's contact, dp and headline are all non-blank. For example, with
                    // requirements ["project"], all three profile fields set and the title "App
                    // Development", the technical suggestion dialog is shown. The same
                    // requirements with the title "Sales" lead straight to apply.
                    if (!requirements.contains("cv") && !requirements.contains("skill") && !me.getContact().trim().equals("") && !me.getDp().equals("") && !me.getHeadline().trim().equals("")) {
                        if (technicalList.contains(title) && requirements.contains("project")) {
                            showSuggestionDialog(jid, position, true);
                        } else if (nonTechnicalList.contains(title) && requirements.contains("video")) {
                            showSuggestionDialog(jid, position, false);
                        } else {
                            apply(jid, position);
                        }
                    } else {
                        // Any missing profile field, or a "cv" or "skill" requirement, routes to
                        // the dialog that lists what to complete.
                        showDialog(requirements);
                    }
                }
                // Dismissed after the branch above, so any dialog it opened appears as the
                // progress dialog closes; the isShowing check stops a second dismiss.
                if (progressDialog.isShowing())
                    progressDialog.dismiss();
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (progressDialog.isShowing())
                    progressDialog.dismiss();
                Toast.makeText(context, "Something went wrong", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * The row is marked through ActivityOpportunities once the request succeeds. With any other
     * context, no row is updated.
     */
    private void apply(int jid, final int position) {
        Call<JsonObject> call = Tools.getApi(context).search(String.valueOf(jid), null, null, null, null, null, null, null, 0, 11);
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // Success requires both a 2xx status and a non-null body; anything else shows the
                // generic error toast.
                if (response.isSuccessful() && response.body() != null) {
                    // Only ActivityOpportunities exposes updateJob, which receives the position
                    // captured when the row was bound.
                    if (context instanceof ActivityOpportunities)
                        ((ActivityOpportunities) context).updateJob(position);
                } else {
                    Toast.makeText(context, "Something went wrong", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                Toast.makeText(context, "Something went wrong", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Builds a bulleted list of missing items, each prefixed with two newlines. For example, an
     * empty dp and a "cv" requirement produce "\n\n• Profile Picture\n\n• CV". The substring(1)
     * below drops the first newline, so the list starts after a single line break.
     */
    private void showDialog(final ArrayList<String> requirements) {
        final Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.dialog_apply_requirements);

        StringBuilder details = new StringBuilder();
        if (me.getDp().equals(""))
            details.append("\n\n\u2022 Profile Picture");
        if (me.getHeadline().trim().equals(""))
            details.append("\n\n\u2022 Headline");
        if (me.getContact().trim().equals(""))
            details.append("\n\n\u2022 Phone Number");
        if (requirements.contains("skill"))
            details.append("\n\n\u2022 Top 3 Skills");
        if (requirements.contains("cv"))
            details.append("\n\n\u2022 CV");

        ((TextView) dialog.findViewById(R.id.tvDetails2)).setText(details.toString().substring(1));

        // Continue closes the dialog, finishes the host activity if it is ActivityOpportunities,
        // and sends a local broadcast with action "completeProfile" for any receiver registered in
        // this process.
        dialog.findViewById(R.id.tvContinue).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (context instanceof ActivityOpportunities)
                    ((ActivityOpportunities) context).finish();
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("completeProfile"));
            }
        });

        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        if (dialog.getWindow() != null) {
            layoutParams.copyFrom(dialog.getWindow().getAttributes());
            // Integer division runs first, giving 90% of the screen width rounded down to a
            // multiple of 9. For example, 1085 px gives 108 * 9 = 972 px.
            layoutParams.width = context.getResources().getDisplayMetrics().widthPixels / 10 * 9;

            dialog.show();
            // The widened copy of the window attributes is applied after show(), so it replaces
            // the window's layout while the dialog is on screen.
            dialog.getWindow().setAttributes(layoutParams);
        }
    }

    /**
     * Offers a project for technical titles or an intro video for non-technical ones before
     * applying. Continue opens the matching screen without applying, while Skip applies right
     * away.
     */
    private void showSuggestionDialog(final int jid, final int position, final boolean technical) {
        final Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.dialog_apply_technical);

        ImageView ivThumbnail = dialog.findViewById(R.id.ivThumbnail);
        // Both branches size the request to the ImageView's current width and height and differ
        // only in the drawable they load.
        if (technical) {
            RequestOptions requestOptions = new RequestOptions()
                    .override(ivThumbnail.getWidth(), ivThumbnail.getHeight());

            Glide.with(context).load(R.drawable.img_project).apply(requestOptions).into(ivThumbnail);
        } else {
            RequestOptions requestOptions = new RequestOptions()
                    .override(ivThumbnail.getWidth(), ivThumbnail.getHeight());

            Glide.with(context).load(R.drawable.img_intro_video).apply(requestOptions).into(ivThumbnail);
        }

        ((TextView) dialog.findViewById(R.id.tvDetails)).setText(context.getResources().getString(technical ? R.string.technical : R.string.non_technical));
        ((TextView) dialog.findViewById(R.id.tvContinue)).setText(technical ? "Add Project" : "Add Intro Video");

        dialog.findViewById(R.id.tvContinue).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The technical choice opens ActivityAddProject with "Status" and "Owner" extras,
                // and the other opens ActivityEditProfile.
                if (technical) {
                    Intent intent = new Intent(context, ActivityAddProject.class);
                    intent.putExtra("Status", "U");
                    intent.putExtra("Owner", me.getSqlId());
                    context.startActivity(intent);
                } else {
                    context.startActivity(new Intent(context, ActivityEditProfile.class));
                }
                dialog.dismiss();
            }
        });

        dialog.findViewById(R.id.tvSkip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // apply only enqueues the request, so the dialog closes at once and the row
                // updates when the response arrives.
                apply(jid, position);
                dialog.dismiss();
            }
        });

        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        if (dialog.getWindow() != null) {
            layoutParams.copyFrom(dialog.getWindow().getAttributes());
            // Unlike the 90% width in showDialog, this dialog spans the full screen width.
            layoutParams.width = context.getResources().getDisplayMetrics().widthPixels;

            dialog.show();
            dialog.getWindow().setAttributes(layoutParams);
        }
    }
}
