/*
 * Binds a list of Project rows to a RecyclerView that mixes project cards with a loading row,
 * choosing the layout from each row's description value. Each card shows its cover either as an
 * image through Glide or as a page in a WebView, along with the title, likes and views. Taps on
 * the cover or title open ActivityExplore. An options popup uses the profile id read once at
 * construction to decide which items to show. Its Edit choice runs an AsyncTask that launches
 * ActivityAddProject, and its other choices call back into the owning FragmentProfile.
 */
package com.ralnerio.hub.adapters;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.PopupMenu;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.ralnerio.hub.ActivityAddProject;
import com.ralnerio.hub.ActivityExplore;
import com.ralnerio.hub.FragmentProfile;
import com.ralnerio.hub.R;
import com.ralnerio.hub.data.DatabaseHelper;
import com.ralnerio.hub.models.Project;

import java.util.ArrayList;

public class AdapterProject extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Held by reference, not copied, so the caller's later changes show up once the adapter is
     * notified.
     */
    private ArrayList<Project> projectList;
    private Context context;
    /**
     * Profile id from the local database, compared with each project's uid to decide which popup
     * items appear.
     */
    private String mySqlId;
    /**
     * May be null; a null value hides the options icon and turns the taps that open
     * ActivityExplore into no-ops.
     */
    private FragmentProfile fragmentProfile;

    public AdapterProject(FragmentProfile fragmentProfile, Context context, ArrayList<Project> projectList) {
        this.fragmentProfile = fragmentProfile;
        this.context = context;
        this.projectList = projectList;
        // Read once here, so a later change to the stored profile is not seen by this adapter.
        mySqlId = new DatabaseHelper(context).getProfile().getSqlId();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Types 0 and 2 share the card layout and every other type gets the progress bar; this
        // must match getItemViewType and the holder casts in onBindViewHolder, which branch on the
        // same description values.
        if (viewType == 0 || viewType == 2) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_project, parent, false);
            return new ProjectViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_progress_bar, parent, false);
            return new OthersViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, final int position) {
        final Project project = projectList.get(position);

        // A description of "1" marks the loading placeholder row
        if (project.getDescription() != null && project.getDescription().equals("1")) {
            ((OthersViewHolder) holder).pbLoading.setVisibility(View.VISIBLE);
        } else {
            // Type-2 cards take half the screen width, e.g. 540 px on a 1080 px wide display;
            // RecyclerView recycles holders per view type, so this width stays within type-2
            // holders.
            if (project.getDescription() != null && project.getDescription().equals("2")) {
                ((ProjectViewHolder) holder).clMain.getLayoutParams().width = context.getResources().getDisplayMetrics().widthPixels / 2;
            }

            // With no cover link, the WebView is hidden and the app logo fills the thumbnail
            // instead.
            if (project.getCoverLink() == null || project.getCoverLink().equals("")) {
                ((ProjectViewHolder) holder).webView.setVisibility(View.INVISIBLE);
                Glide.with(context)
                        .load(R.drawable.ic_logo)
                        .into(((ProjectViewHolder) holder).ivThumbnail);
            } else {
                // Links on the media host that contain .jpg load as still images; any other link
                // is appended to the video page address and shown in the WebView.
                if (project.getCoverLink().contains("https://media.example/")
                        && project.getCoverLink().contains(".jpg")) {
                    ((ProjectViewHolder) holder).webView.setVisibility(View.INVISIBLE);

                    // Requests a decode at the thumbnail's current measured size, with a light
                    // grey placeholder shown while loading.
                    RequestOptions requestOptions = new RequestOptions()
                            .override(((ProjectViewHolder) holder).ivThumbnail.getWidth(), ((ProjectViewHolder) holder).ivThumbnail.getHeight())
                            .placeholder(R.color.colorLightGrey);
                    Glide.with(context)
                            .load(project.getCoverLink())
                            .apply(requestOptions)
                            .into(((ProjectViewHolder) holder).ivThumbnail);
                } else {
                    ((ProjectViewHolder) holder).webView.setWebViewClient(new WebViewClient() {
                        @Override
                        public boolean shouldOverrideUrlLoading(WebView view, String url) {
                            // Returning false keeps every navigated URL inside this WebView rather
                            // than handing it to another app.
                            return false;
                        }
                    });
                    ((ProjectViewHolder) holder).webView.getSettings().setJavaScriptEnabled(true);
                    ((ProjectViewHolder) holder).webView.loadUrl("https://media.example/video/link=" + project.getCoverLink());
                    ((ProjectViewHolder) holder).webView.setVisibility(View.VISIBLE);
                }
            }

            if (project.getTitle() == null || project.getTitle().equals("")) {
                ((ProjectViewHolder) holder).tvTitle.setText("Untitled Project");
            } else {
                ((ProjectViewHolder) holder).tvTitle.setText(project.getTitle());
            }

            ((ProjectViewHolder) holder).tvLikes.setText(String.valueOf(project.getLikes()));
            ((ProjectViewHolder) holder).tvViews.setText(String.valueOf(project.getViews()));

            if (fragmentProfile == null) {
                ((ProjectViewHolder) holder).ivOptions.setVisibility(View.GONE);
            } else {
                ((ProjectViewHolder) holder).ivOptions.setVisibility(View.VISIBLE);
            }

            ((ProjectViewHolder) holder).ivOptions.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passes the position captured at bind time, which the Remove action hands on
                    // to the fragment.
                    showPopupMenu(((ProjectViewHolder) holder).ivOptions, project.getPid(), project.getUid(), project.getStatus(), project.getType(), position);
                }
            });

            ((ProjectViewHolder) holder).ivThumbnail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only when a profile fragment hosts the list and the status equals "P" does a
                    // tap open ActivityExplore with the project's Pid and Uid; any other status
                    // does nothing.
                    if (fragmentProfile != null && project.getStatus() != null
                            && project.getStatus().equals("P")) {
                        Intent intent = new Intent(context, ActivityExplore.class);
                        intent.putExtra("Pid", project.getPid());
                        intent.putExtra("Uid", project.getUid());
                        context.startActivity(intent);
                    }
                }
            });

            ((ProjectViewHolder) holder).webView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Acts on the finger lift only, so a press that has not ended does not start
                    // navigation.
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        if (fragmentProfile != null && project.getStatus() != null
                                && project.getStatus().equals("P")) {
                            Intent intent = new Intent(context, ActivityExplore.class);
                            intent.putExtra("Pid", project.getPid());
                            intent.putExtra("Uid", project.getUid());
                            context.startActivity(intent);
                        }
                    }
                    // Returning false leaves the event unconsumed, so the WebView still receives
                    // the touch.
                    return false;
                }
            });

            ((ProjectViewHolder) holder).tvTitle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (fragmentProfile != null && project.getStatus() != null
                            && project.getStatus().equals("P")) {
                        Intent intent = new Intent(context, ActivityExplore.class);
                        intent.putExtra("Pid", project.getPid());
                        intent.putExtra("Uid", project.getUid());
                        context.startActivity(intent);
                    }
                }
            });
        }
    }

    /**
     * Uses the same markers as onBindViewHolder: "1" gives 1, "2" gives 2, and null or any other
     * description gives 0.
     */
    @Override
    public int getItemViewType(int position) {
        if (projectList.get(position).getDescription() != null
                && projectList.get(position).getDescription().equals("1")) {
            return 1;
        } else if (projectList.get(position).getDescription() != null
                && projectList.get(position).getDescription().equals("2")) {
            return 2;
        } else {
            return 0;
        }
    }

    @Override
    public int getItemCount() {
        return projectList.size();
    }

    /**
     * Toggles menu items by index 0 and 1, so the order of items in the options menu resource
     * matters; any further items keep their resource visibility.
     */
    private void showPopupMenu(ImageView ivPopup, String pid, String userId, String status, int type, int position) {
        PopupMenu popupMenu = new PopupMenu(context, ivPopup);
        popupMenu.getMenuInflater().inflate(R.menu.options, popupMenu.getMenu());

        if (userId != null) {
            // Owner's project: both items are shown, then the second is hidden again when the
            // status is null or "U".
            if (userId.equals(mySqlId)) {
                popupMenu.getMenu().getItem(0).setVisible(true);
                popupMenu.getMenu().getItem(1).setVisible(true);

                if (status == null) {
                    popupMenu.getMenu().getItem(1).setVisible(false);
                } else if (status.equals("U")) {
                    popupMenu.getMenu().getItem(1).setVisible(false);
                } else {
                    popupMenu.getMenu().getItem(1).setVisible(true);
                }
            } else {
                // Someone else's project: the first item appears only for type 1, and the second
                // never does.
                if (type == 1) {
                    popupMenu.getMenu().getItem(0).setVisible(true);
                } else {
                    popupMenu.getMenu().getItem(0).setVisible(false);
                }

                popupMenu.getMenu().getItem(1).setVisible(false);
            }
        } else {
            // With no owner id, both items are hidden.
            popupMenu.getMenu().getItem(0).setVisible(false);
            popupMenu.getMenu().getItem(1).setVisible(false);
        }

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Actions are matched by title text, so a renamed title in resources stops its
                // branch from running; unmatched titles still return true and consume the click.
                switch (item.getTitle().toString()) {
                    case "Edit":
                        // A null status is passed on as "U", the same value that hides the second
                        // item for owners.
                        if (status == null) {
                            new OpenEditProjectActivity(pid, userId, "U")
                                    .execute();
                        } else {
                            new OpenEditProjectActivity(pid, userId, status)
                                    .execute();
                        }
                        break;
                    case "Change Visibility":
                        // fragmentProfile is set whenever this runs, because the options icon is
                        // only visible when it is non-null.
                        fragmentProfile.showDialogProjectPrivacy(pid);
                        break;
                    case "Remove":
                        fragmentProfile.removeProject(pid, userId, status, position);
                        break;
                }
                return true;
            }
        });
        popupMenu.show();
    }

    public static class ProjectViewHolder extends RecyclerView.ViewHolder {
        private ImageView ivOptions, ivThumbnail;
        private TextView tvTitle, tvViews, tvLikes;
        private WebView webView;
        private ConstraintLayout clMain;

        ProjectViewHolder(View view) {
            super(view);
            ivThumbnail = view.findViewById(R.id.ivThumbnail);
            webView = view.findViewById(R.id.webView);
            tvTitle = view.findViewById(R.id.tvTitle);
            tvViews = view.findViewById(R.id.tvViews);
            tvLikes = view.findViewById(R.id.tvLikes);
            ivOptions = view.findViewById(R.id.ivOptions);
            clMain = view.findViewById(R.id.clMain);
        }
    }

    public static class OthersViewHolder extends RecyclerView.ViewHolder {
        ProgressBar pbLoading;

        OthersViewHolder(View view) {
            super(view);
            pbLoading = view.findViewById(R.id.pbLoading);
        }
    }

    /**
     * Shows a progress dialog on the UI thread, returns null from doInBackground at once, and then
     * starts ActivityAddProject from onPostExecute with the captured pid, owner and status.
     */
    public class OpenEditProjectActivity extends AsyncTask<Void, Void, String> {
        private String pid, owner, status;
        private ProgressDialog progressDialog;

        OpenEditProjectActivity(String pid, String owner, String status) {
            this.pid = pid;
            this.owner = owner;
            this.status = status;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Created here on the UI thread and dismissed in onPostExecute right after the
            // activity is started.
            progressDialog = new ProgressDialog(context);
            progressDialog.setTitle("Loading");
            progressDialog.setMessage("Please wait..");
            progressDialog.show();
        }

        @Override
        protected String doInBackground(Void... voids) {
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            Intent intent = new Intent(context, ActivityAddProject.class);

            // pid must be non-null here; the literal "New" sets Edit to false, and any other pid
            // sets it to true.
            if (pid.equals("New")) {
                intent.putExtra("Edit", false);
            } else {
                intent.putExtra("Edit", true);
            }

            intent.putExtra("Owner", owner);
            intent.putExtra("Pid", pid);
            intent.putExtra("Status", status);
            context.startActivity(intent);
            progressDialog.dismiss();
        }
    }
}
