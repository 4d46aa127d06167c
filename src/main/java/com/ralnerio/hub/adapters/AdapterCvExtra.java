/*
 * Binds CVExtra records, which are sections of a CV, into RecyclerView rows where the type string
 * decides which fields appear. The type values checked are "Project", "Educations", "Work
 * Experience" and "Extracurricular Activities". Each bind builds one summary line from the dates
 * and marks, loads the logo either as a Glide image or as an embedded page in a WebView, and nests
 * a three-column grid of attachments. Every visibility is set on each branch because holders are
 * recycled between types.
 */
package com.ralnerio.hub.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.ralnerio.hub.R;
import com.ralnerio.hub.models.CVExtra;

import java.util.ArrayList;

public class AdapterCvExtra extends RecyclerView.Adapter<AdapterCvExtra.MyViewHolder> {

    private ArrayList<CVExtra> cvExtraList;
    private Context context;

    public AdapterCvExtra(Context context, ArrayList<CVExtra> cvExtraList) {
        this.context = context;
        this.cvExtraList = cvExtraList;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_cv_extra, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
        CVExtra cvExtra = cvExtraList.get(position);

        holder.tvTitle.setText(cvExtra.getTitle());

        // For a project, the institute slot shows "from • to" instead of the institute, but only
        // when the institute is non-empty.
        if (cvExtra.getInstitute().equals("")) {
            holder.tvInstitute.setVisibility(View.GONE);
        } else {
            holder.tvInstitute.setVisibility(View.VISIBLE);
            if (cvExtra.getType().equals("Project")) {
                holder.tvInstitute.setText(cvExtra.getFrom_time() + " \u2022 " + cvExtra.getTo_time());
            } else {
                holder.tvInstitute.setText(cvExtra.getInstitute());
            }
        }

        // The board line is never shown for projects, even when a board is set.
        if (cvExtra.getBoard().equals("")) {
            holder.tvBoard.setVisibility(View.GONE);
        } else {
            if (cvExtra.getType().equals("Project")) {
                holder.tvBoard.setVisibility(View.GONE);
            } else {
                holder.tvBoard.setVisibility(View.VISIBLE);
                holder.tvBoard.setText(cvExtra.getBoard());
            }
        }

        // The duration line is hidden for projects, and hidden for extracurricular activities
        // without an end time. Every other type shows it.
        if (cvExtra.getType().equals("Project")) {
            holder.tvDuration.setVisibility(View.GONE);
        } else if (cvExtra.getType().equals("Extracurricular Activities")) {
            if (cvExtra.getTo_time().equals("")) {
                holder.tvDuration.setVisibility(View.GONE);
            } else {
                holder.tvDuration.setVisibility(View.VISIBLE);
            }
        } else {
            holder.tvDuration.setVisibility(View.VISIBLE);
        }

        // Joins the parts with " - " between the dates and " • " before the marks, and adds "/
        // max" only when marks exist. For example, "2019", "2021", "85", "100" gives "2019 - 2021
        // • 85 / 100". An empty start gives "2021 • 85 / 100", and no dates at all gives "85 /
        // 100".
        String time;

        if (cvExtra.getFrom_time().equals("")) {
            time = "";
        } else {
            time = "" + cvExtra.getFrom_time();
        }
        if (!cvExtra.getTo_time().equals("")) {
            time = time + (cvExtra.getFrom_time().equals("") ? "" : " - ") + cvExtra.getTo_time();
        }

        if (!cvExtra.getMarks().equals("")) {
            time = time + ((cvExtra.getFrom_time().equals("") && cvExtra.getTo_time().equals("")) ? "" : " \u2022 ") + cvExtra.getMarks();
        }

        if (!cvExtra.getM_marks().equals("") && !cvExtra.getMarks().equals("")) {
            time = time + " / " + cvExtra.getM_marks();
        }

        holder.tvDuration.setText(time);

        if (cvExtra.getDescription().equals("")) {
            holder.tvDescription.setVisibility(View.GONE);
        } else {
            holder.tvDescription.setVisibility(View.VISIBLE);
            holder.tvDescription.setText(cvExtra.getDescription());
        }

        // A logo area appears only for education, work experience and projects, and only projects
        // may show the WebView.
        if (cvExtra.getType().equals("Educations") || cvExtra.getType().equals("Work Experience") || cvExtra.getType().equals("Project")) {
            holder.ivLogo.setVisibility(View.VISIBLE);
            if (cvExtra.getType().equals("Project")) {
                holder.webView.setVisibility(View.VISIBLE);
            } else {
                holder.webView.setVisibility(View.GONE);
            }
        } else {
            holder.ivLogo.setVisibility(View.GONE);
            holder.webView.setVisibility(View.GONE);
        }

        final ImageView ivLogo = holder.ivLogo;
        // A project logo on the app host ending in ".jpg" loads as an image. Any other project
        // link is appended to the host's video path and opened in the WebView with JavaScript on,
        // replacing the logo.
        if (!cvExtra.getLogo().equals("")) {
            if (cvExtra.getType().equals("Project")) {
                if (cvExtra.getLogo().contains("https://app-host.example/") && cvExtra.getLogo().contains(".jpg")) {
                    ivLogo.setBackgroundResource(android.R.color.transparent);
                    holder.webView.setVisibility(View.GONE);
                    Glide.with(context).load(cvExtra.getLogo()).apply(new RequestOptions().override(holder.ivLogo.getWidth(), holder.ivLogo.getHeight()).placeholder(R.color.colorLightGrey)).into(holder.ivLogo);
                } else {
                    holder.webView.setWebViewClient(new WebViewClient() {
                        // Returning false keeps link navigation inside this WebView.
                        @Override
                        public boolean shouldOverrideUrlLoading(WebView view, String url) {
                            return false;
                        }
                    });
                    holder.webView.getSettings().setJavaScriptEnabled(true);
                    holder.webView.loadUrl("https://app-host.example/video/link=" + cvExtra.getLogo());
                    holder.webView.setVisibility(View.VISIBLE);
                    ivLogo.setVisibility(View.GONE);
                }
            } else {
                ivLogo.setBackgroundResource(android.R.color.transparent);
                Glide.with(context).load(cvExtra.getLogo()).apply(new RequestOptions().override(ivLogo.getWidth(), ivLogo.getHeight()).placeholder(R.drawable.ic_college)).into(ivLogo);
            }
            // A loaded logo fills the view without padding, while the placeholder below is inset
            // by the 8dp margin.
            ivLogo.setPadding(0, 0, 0, 0);
        } else {
            int p = context.getResources().getDimensionPixelOffset(R.dimen.margin_8_dp);
            ivLogo.setPadding(p, p, p, p);
            holder.webView.setVisibility(View.GONE);
            ivLogo.setBackgroundResource(R.drawable.bg_popularity);
            ivLogo.setImageResource(R.drawable.ic_college);
        }

        if (cvExtra.getAttachments().isEmpty()) {
            holder.rvAttachments.setVisibility(View.GONE);
        } else {
            holder.rvAttachments.setVisibility(View.VISIBLE);

            // Each bind creates a new attachments adapter over a copy of the list, laid out in a
            // three-column grid.
            ArrayList attachmentsArrayList = new ArrayList<>(cvExtra.getAttachments());
            AdapterCVAttachments adapterCVAttachments = new AdapterCVAttachments(context, attachmentsArrayList, true);
            RecyclerView.LayoutManager layoutManager = new GridLayoutManager(context, 3);
            holder.rvAttachments.setLayoutManager(layoutManager);
            holder.rvAttachments.setItemAnimator(new DefaultItemAnimator());
            holder.rvAttachments.setAdapter(adapterCVAttachments);

        }

        // The first row has no divider above it, and every later row shows one.
        if (position == 0) {
            holder.viewDivider.setVisibility(View.GONE);
        } else {
            holder.viewDivider.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        return cvExtraList.size();
    }

    public static class MyViewHolder extends RecyclerView.ViewHolder {

        TextView tvTitle, tvInstitute, tvBoard, tvDuration, tvDescription;
        RecyclerView rvAttachments;
        public ImageView ivLogo;
        private View viewDivider;
        private WebView webView;

        MyViewHolder(@NonNull View itemView) {
            super(itemView);

            viewDivider = itemView.findViewById(R.id.view);
            ivLogo = itemView.findViewById(R.id.ivLogo);
            webView = itemView.findViewById(R.id.webView);
            tvTitle = itemView.findViewById(R.id.tvTitle);
            tvInstitute = itemView.findViewById(R.id.tvInstitute);
            tvBoard = itemView.findViewById(R.id.tvBoard);
            tvDuration = itemView.findViewById(R.id.tvDuration);
            tvDescription = itemView.findViewById(R.id.tvDescription);
            rvAttachments = itemView.findViewById(R.id.rvAttachments);
        }
    }
}
