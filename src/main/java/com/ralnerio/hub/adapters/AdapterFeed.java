/*
 * Shows a mixed list of Project entries in a RecyclerView, where each entry's type value picks one
 * of three rows: a full feed card, an add-project tile, or a loading spinner. getItemViewType
 * passes types 0 and 1 through and maps every other value to 2, onCreateViewHolder inflates the
 * matching layout, and onBindViewHolder casts the holder by testing the same type field for types
 * 0, 1 and 2. Binding a card fills its text, avatar, stage icon, cover image or embedded web page
 * and counters, then sets taps that open other screens with the project's ids as extras. Like and
 * save taps change the Project object in the shared list at once and then send a request through
 * the API from Tools without waiting for its answer.
 */
package com.ralnerio.hub.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.ralnerio.hub.ActivityAddProject;
import com.ralnerio.hub.ActivityExplore;
import com.ralnerio.hub.ActivityFullscreenImage;
import com.ralnerio.hub.ActivityPopularity;
import com.ralnerio.hub.ActivityProfile;
import com.ralnerio.hub.R;
import com.ralnerio.hub.data.DatabaseHelper;
import com.ralnerio.hub.models.Project;
import com.ralnerio.hub.utils.Tools;

import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AdapterFeed extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Used for Glide, resources, the API from Tools and for starting each screen opened from a
     * row; inflation uses the parent's context instead.
     */
    private Context context;
    /**
     * Holds the caller's list itself, not a copy, so the like and save flags changed here are
     * visible to the caller, and the caller must notify the adapter after changing the list.
     */
    private List<Project> projectList;
    /**
     * The signed-in user's id, read once from the local profile at construction and later sent as
     * the Owner extra of the add-project screen.
     */
    private String mySqlId;

    public AdapterFeed(Context context, ArrayList<Project> projectList){
        this.context = context;
        this.projectList = projectList;
        // The result of getProfile is used without a check, so constructing the adapter expects a
        // profile to be stored locally.
        DatabaseHelper databaseHelper = new DatabaseHelper(context);
        mySqlId = databaseHelper.getProfile().getSqlId();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // viewType comes from getItemViewType: 0 is the feed card, 1 the add tile, and any other
        // value the spinner row.
        if(viewType == 0) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_feed, parent, false);
            return new ProjectsViewHolder(itemView);
        }
        else if(viewType == 1){
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_add_project, parent, false);
            return new AddViewHolder(itemView);
        }
        else{
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_progress_bar, parent, false);
            return new OthersViewHolder(itemView);
        }
    }

    @SuppressLint("CheckResult")
    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, final int position) {

        // The click listeners below capture this Project object and this position, so they act on
        // the entry that was bound here.
        final Project project = projectList.get(position);

        // A spinner row only needs its bar made visible; it has no data or taps.
        if(project.getType() == 2){ // Progressbar
            ((OthersViewHolder)holder).pbLoading.setVisibility(View.VISIBLE);
        }

        else if(project.getType() ==1){ // Add Project
            ((AddViewHolder)holder).clAddProject.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Opens the add-project screen and passes the status value "U" and the current
                    // user's id as the owner.
                    Intent intent = new Intent(context, ActivityAddProject.class);
                    intent.putExtra("Status", "U");
                    intent.putExtra("Owner", mySqlId);
                    context.startActivity(intent);
                    ((AddViewHolder)holder).clAddProject.setBackgroundColor(context.getResources().getColor(R.color.colorLightGrey));
                    // The no-argument Handler uses the current thread's looper, which is the main
                    // thread inside a click, so the reset runs on the UI thread after 10 ms.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ((AddViewHolder)holder).clAddProject.setBackgroundColor(context.getResources().getColor(android.R.color.transparent));
                        }
                    }, 10);
                }
            });
        }

        else{ // Project
            // Reached for type 0, whose holder was inflated from item_feed, so the cast matches
            // that layout.
            ProjectsViewHolder viewHolder = (ProjectsViewHolder) holder;
            viewHolder.tvName.setText(project.getName());

            // getHeadline must not be null. Both branches set the visibility because holders are
            // recycled, and a headline hidden for one project would otherwise stay hidden for the
            // next.
            if(!project.getHeadline().equals("")){
                viewHolder.tvHeadline.setVisibility(View.VISIBLE);
                viewHolder.tvHeadline.setText(project.getHeadline());
            }
            else
                viewHolder.tvHeadline.setVisibility(View.GONE);

            // Relative text is used only when the timestamp falls on the same day as now, and only
            // when it reads in seconds, minutes or hours. Otherwise the formatted timestamp is
            // shown.
            if(project.getTimestamp()!=null && !project.getTimestamp().equals("")) {
                // Both the project's timestamp and the current time from Tools.getSqlDateTime go
                // through the same helper, so their results can be compared directly.
                int today = Tools.getDateFromString(project.getTimestamp());
                int day = Tools.getDateFromString(Tools.getSqlDateTime(context));
                // Only a difference of zero takes the relative branch; any other value shows the
                // formatted timestamp.
                if (day - today == 0) {
                    String timeElapsed = Tools.getTimeElapsed(project.getTimestamp());
                    // Tests the words in the elapsed text, so a value such as "3 hours" matches
                    // "hour" and is shown as is, while a null or non-matching value falls back to
                    // the formatted timestamp.
                    if(timeElapsed!=null && (timeElapsed.contains("secs") || timeElapsed.contains("minute") || timeElapsed.contains("hour") ))
                        viewHolder.tvTimestamp.setText(timeElapsed);
                    else
                        viewHolder.tvTimestamp.setText(Tools.getFormattedTimestamp(project.getTimestamp()));
                } else {
                    viewHolder.tvTimestamp.setText(Tools.getFormattedTimestamp(project.getTimestamp()));
                }
            }
            else{
                // Cleared so that a recycled row does not keep the previous project's time.
                viewHolder.tvTimestamp.setText("");
            }

            // getDp must not be null; an empty string means the project has no picture.
            if (!project.getDp().equals("")) {
                // Removes the white oval that the no-picture branch may have left on a recycled
                // holder.
                viewHolder.ivDp.setBackgroundResource(android.R.color.transparent);
                // Loads the picture cropped to a circle at the view's current size, with the user
                // icon shown until it arrives.
                Glide.with(context).load(project.getDp()).apply(new RequestOptions().override(viewHolder.ivDp.getWidth(), viewHolder.ivDp.getHeight()).circleCrop().placeholder(R.drawable.ic_user)).into(viewHolder.ivDp);
            }
            else {
                // With no picture the default user icon sits on a white oval background.
                viewHolder.ivDp.setBackgroundResource(R.drawable.bg_oval_white);
                viewHolder.ivDp.setImageResource(R.drawable.ic_user);
            }

            // Each case, including default, replaces -1, so setImageResource always gets a
            // drawable; any stage string other than the four listed shows the complete icon.
            int stageIcon = -1;
            // A switch on a null String throws NullPointerException, so getStage must not return
            // null.
            switch(project.getStage()){
                case "I":
                    stageIcon = R.drawable.ic_ideation;
                    break;
                case "D25":
                    stageIcon = R.drawable.ic_25;
                    break;
                case "D50":
                    stageIcon = R.drawable.ic_50;
                    break;
                case "D75":
                    stageIcon = R.drawable.ic_75;
                    break;
                default:
                    stageIcon = R.drawable.ic_complete;
                    break;
            }
            viewHolder.ivStage.setImageResource(stageIcon);

            viewHolder.tvTitle.setText(project.getTitle());

            // An empty description is hidden with GONE, so it leaves no blank gap in the card.
            if(project.getDescription().equals(""))
                viewHolder.tvDescription.setVisibility(View.GONE);

            else {
                viewHolder.tvDescription.setVisibility(View.VISIBLE);
                viewHolder.tvDescription.setText(project.getDescription());
            }

            // The cover counts as an image only when its link holds both the media host prefix and
            // ".jpg"; any other link is shown in the web view as a video page.
            if(project.getCoverLink().contains("https://media-host.example/")&&project.getCoverLink().contains(".jpg")){
                // INVISIBLE hides the web view but keeps its place in the layout.
                viewHolder.webView.setVisibility(View.INVISIBLE);
                Glide.with(context).load(project.getCoverLink()).apply(new RequestOptions().override(viewHolder.ivMain.getWidth(), viewHolder.ivMain.getHeight()).placeholder(R.color.colorLightGrey)).into(viewHolder.ivMain);
            }

            else {
                // Will handle internal loading of videos
                viewHolder.webView.setWebViewClient(new WebViewClient(){
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        // Returning false lets the WebView load each link itself rather than
                        // handing it to another app.
                        return false;
                    }
                });

                // Get WebView settings
                WebSettings webSettings = viewHolder.webView.getSettings();
                // The player page needs JavaScript, which is off by default in a WebView.
                webSettings.setJavaScriptEnabled(true);
                // The cover link is appended to the base address as given.
                viewHolder.webView.loadUrl("https://media-host.example/video/feed/link=" + project.getCoverLink());

                // Set WebView visibility to visible
                viewHolder.webView.setVisibility(View.VISIBLE);
            }

            // Eight branches cover each mix of zero and non-zero views, likes and comments. The
            // views counter shows when views is non-zero or when all three are zero (as "0"),
            // while likes and comments show only when non-zero. Each branch sets all six views, so
            // a recycled row is fully reset. For example, views 0, likes 3, comments 0 shows only
            // the likes counter with "3".
            if(project.getViews()==0 && project.getLikes()==0 && project.getComments()==0) {
                viewHolder.ivViews.setVisibility(View.VISIBLE);
                viewHolder.tvViews.setVisibility(View.VISIBLE);
                viewHolder.tvViews.setText(String.valueOf(project.getViews()));

                viewHolder.ivLikes.setVisibility(View.GONE);
                viewHolder.tvLikes.setVisibility(View.GONE);

                viewHolder.ivComments.setVisibility(View.GONE);
                viewHolder.tvReviews.setVisibility(View.GONE);
            }

            else if(project.getViews()!=0 && project.getLikes()==0 && project.getComments()==0) {
                viewHolder.ivViews.setVisibility(View.VISIBLE);
                viewHolder.tvViews.setVisibility(View.VISIBLE);
                viewHolder.tvViews.setText(String.valueOf(project.getViews()));

                viewHolder.ivLikes.setVisibility(View.GONE);
                viewHolder.tvLikes.setVisibility(View.GONE);

                viewHolder.ivComments.setVisibility(View.GONE);
                viewHolder.tvReviews.setVisibility(View.GONE);
            }

            else if(project.getViews()==0 && project.getLikes()!=0 && project.getComments()==0) {
                viewHolder.ivLikes.setVisibility(View.VISIBLE);
                viewHolder.tvLikes.setVisibility(View.VISIBLE);
                viewHolder.tvLikes.setText(String.valueOf(project.getLikes()));

                viewHolder.ivViews.setVisibility(View.GONE);
                viewHolder.tvViews.setVisibility(View.GONE);

                viewHolder.ivComments.setVisibility(View.GONE);
                viewHolder.tvReviews.setVisibility(View.GONE);
            }

            else if(project.getViews()==0 && project.getLikes()==0 && project.getComments()!=0) {
                viewHolder.ivComments.setVisibility(View.VISIBLE);
                viewHolder.tvReviews.setVisibility(View.VISIBLE);
                viewHolder.tvReviews.setText(String.valueOf(project.getComments()));

                viewHolder.ivViews.setVisibility(View.GONE);
                viewHolder.tvViews.setVisibility(View.GONE);

                viewHolder.ivLikes.setVisibility(View.GONE);
                viewHolder.tvLikes.setVisibility(View.GONE);
            }

            else if(project.getViews()!=0 && project.getLikes()!=0 && project.getComments()==0) {
                viewHolder.ivViews.setVisibility(View.VISIBLE);
                viewHolder.tvViews.setVisibility(View.VISIBLE);
                viewHolder.tvViews.setText(String.valueOf(project.getViews()));

                viewHolder.ivLikes.setVisibility(View.VISIBLE);
                viewHolder.tvLikes.setVisibility(View.VISIBLE);
                viewHolder.tvLikes.setText(String.valueOf(project.getLikes()));

                viewHolder.ivComments.setVisibility(View.GONE);
                viewHolder.tvReviews.setVisibility(View.GONE);
            }

            else if(project.getViews()!=0 && project.getLikes()==0 && project.getComments()!=0) {
                viewHolder.ivViews.setVisibility(View.VISIBLE);
                viewHolder.tvViews.setVisibility(View.VISIBLE);
                viewHolder.tvViews.setText(String.valueOf(project.getViews()));

                viewHolder.ivComments.setVisibility(View.VISIBLE);
                viewHolder.tvReviews.setVisibility(View.VISIBLE);
                viewHolder.tvReviews.setText(String.valueOf(project.getComments()));

                viewHolder.ivLikes.setVisibility(View.GONE);
                viewHolder.tvLikes.setVisibility(View.GONE);
            }

            else if(project.getViews()==0 && project.getLikes()!=0 && project.getComments()!=0) {
                viewHolder.ivLikes.setVisibility(View.VISIBLE);
                viewHolder.tvLikes.setVisibility(View.VISIBLE);
                viewHolder.tvLikes.setText(String.valueOf(project.getLikes()));

                viewHolder.ivComments.setVisibility(View.VISIBLE);
                viewHolder.tvReviews.setVisibility(View.VISIBLE);
                viewHolder.tvReviews.setText(String.valueOf(project.getComments()));

                viewHolder.ivViews.setVisibility(View.GONE);
                viewHolder.tvViews.setVisibility(View.GONE);
            }

            else {
                viewHolder.ivViews.setVisibility(View.VISIBLE);
                viewHolder.tvViews.setVisibility(View.VISIBLE);
                viewHolder.tvViews.setText(String.valueOf(project.getViews()));

                viewHolder.ivLikes.setVisibility(View.VISIBLE);
                viewHolder.tvLikes.setVisibility(View.VISIBLE);
                viewHolder.tvLikes.setText(String.valueOf(project.getLikes()));

                viewHolder.ivComments.setVisibility(View.VISIBLE);
                viewHolder.tvReviews.setVisibility(View.VISIBLE);
                viewHolder.tvReviews.setText(String.valueOf(project.getComments()));
            }

            // 0 means not liked; any other value shows the blue icon.
            if(project.getIsLiked()==0)
                viewHolder.ivLike.setImageResource(R.drawable.ic_like);

            else
                viewHolder.ivLike.setImageResource(R.drawable.ic_like_blue);

            // 0 means not saved; any other value shows the saved icon.
            if(project.getIsSaved()==0)
                viewHolder.ivSave.setImageResource(R.drawable.ic_save);

            else
                viewHolder.ivSave.setImageResource(R.drawable.ic_saved);

            // Opens the avatar full screen even when getDp is empty. The file name joins name, uid
            // and "_dp.jpg", so name "N" with uid 7 gives "N7_dp.jpg".
            viewHolder.ivDp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(context, ActivityFullscreenImage.class);
                    intent.putExtra("Link", project.getDp());
                    intent.putExtra("Image Name", project.getName() + project.getUid() + "_dp.jpg");
                    intent.putExtra("Item", "Gallery");
                    context.startActivity(intent);
                }
            });

            // The whole header opens the profile of the project's owner by uid.
            viewHolder.rlUser.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(context, ActivityProfile.class);
                    intent.putExtra("User Id", project.getUid());
                    context.startActivity(intent);
                }
            });

            // The cover image, title and description each open the same detail screen with the
            // project id, owner id and the position captured at bind time.
            viewHolder.ivMain.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(context, ActivityExplore.class);
                    intent.putExtra("Pid", project.getPid());
                    intent.putExtra("Uid", project.getUid());
                    intent.putExtra("Position", position);
                    context.startActivity(intent);
                }
            });

            viewHolder.tvTitle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(context, ActivityExplore.class);
                    intent.putExtra("Pid", project.getPid());
                    intent.putExtra("Uid", project.getUid());
                    intent.putExtra("Position", position);
                    context.startActivity(intent);
                }
            });

            viewHolder.tvDescription.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(context, ActivityExplore.class);
                    intent.putExtra("Pid", project.getPid());
                    intent.putExtra("Uid", project.getUid());
                    intent.putExtra("Position", position);
                    context.startActivity(intent);
                }
            });

            // Changes the state first and sends it afterwards: the flag flips, the count moves by
            // one and the icon swaps. With 4 likes, a tap while not liked gives 5 and the blue
            // icon, and a second tap returns to 4.
            viewHolder.ivLike.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(project.getIsLiked()==0) {
                        project.setIsLiked(1);
                        project.setLikes(project.getLikes() + 1);
                        ((ProjectsViewHolder)holder).ivLike.setImageResource(R.drawable.ic_like_blue);
                    }

                    else {
                        project.setIsLiked(0);
                        project.setLikes(project.getLikes() - 1);
                        ((ProjectsViewHolder)holder).ivLike.setImageResource(R.drawable.ic_like);
                    }

                    ((ProjectsViewHolder)holder).tvLikes.setText(String.valueOf(project.getLikes()));

                    // The likes counter follows the new count, so unliking from 1 to 0 hides it,
                    // as the binding rules above do; the views and comments counters are left as
                    // they were.
                    if(project.getLikes()>0) {
                        ((ProjectsViewHolder)holder).ivLikes.setVisibility(View.VISIBLE);
                        ((ProjectsViewHolder)holder).tvLikes.setVisibility(View.VISIBLE);
                    }

                    else {
                        ((ProjectsViewHolder)holder).ivLikes.setVisibility(View.GONE);
                        ((ProjectsViewHolder)holder).tvLikes.setVisibility(View.GONE);
                    }

                    // The last argument of postCredits is chosen from the flag after the flip, so
                    // it carries the new state.
                    Call<ResponseBody> updateLikesCall;
                    if(project.getIsLiked()==1)
                        updateLikesCall = Tools.getApi(context).postCredits(project.getPid(), null, null, null, 0, null, 21);
                    else
                        updateLikesCall = Tools.getApi(context).postCredits(project.getPid(), null, null, null, 0, null, 22);

                    // enqueue runs the request in the background. Both callbacks are empty, so the
                    // local change stays whether or not the server accepts it.
                    updateLikesCall.enqueue(new Callback<ResponseBody>() {
                        @Override
                        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                        }

                        @Override
                        public void onFailure(Call<ResponseBody> call, Throwable t) {

                        }
                    });
                }
            });

            // Works like the like toggle but has no counter: flip the flag, swap the icon, then
            // send the new state.
            viewHolder.ivSave.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(project.getIsSaved()==0) {
                        project.setIsSaved(1);
                        ((ProjectsViewHolder)holder).ivSave.setImageResource(R.drawable.ic_saved);
                    }

                    else {
                        project.setIsSaved(0);
                        ((ProjectsViewHolder)holder).ivSave.setImageResource(R.drawable.ic_save);
                    }

                    // As with likes, the code sent is chosen from the flag after it was flipped.
                    Call<ResponseBody> updateSavedCall;
                    if(project.getIsSaved() == 1)
                        updateSavedCall = Tools.getApi(context).postCredits(project.getPid(), null, null, null, 0, null, 24);
                    else
                        updateSavedCall = Tools.getApi(context).postCredits(project.getPid(), null, null, null, 0, null, 25);

                    // The answer is ignored here as well, so a failed request leaves the icon in
                    // its new state.
                    updateSavedCall.enqueue(new Callback<ResponseBody>() {
                        @Override
                        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                        }

                        @Override
                        public void onFailure(Call<ResponseBody> call, Throwable t) {

                        }
                    });
                }
            });

            // Opens the same detail screen as the cover, with an extra flag that asks it to scroll
            // to the reviews.
            viewHolder.ivComment.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(context, ActivityExplore.class);
                    intent.putExtra("Pid", project.getPid());
                    intent.putExtra("Uid", project.getUid());
                    intent.putExtra("Position", position);
                    intent.putExtra("Scroll to Reviews", true);
                    context.startActivity(intent);
                }
            });

            // The likes icon and its text both open the popularity screen with the current count,
            // including any taps made in this list.
            viewHolder.ivLikes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(context, ActivityPopularity.class);
                    intent.putExtra("Pid", project.getPid());
                    intent.putExtra("Like Count", project.getLikes());
                    context.startActivity(intent);
                }
            });

            viewHolder.tvLikes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(context, ActivityPopularity.class);
                    intent.putExtra("Pid", project.getPid());
                    intent.putExtra("Like Count", project.getLikes());
                    context.startActivity(intent);
                }
            });

            // The comments icon and its text do the same as the comment button.
            viewHolder.ivComments.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(context, ActivityExplore.class);
                    intent.putExtra("Pid", project.getPid());
                    intent.putExtra("Uid", project.getUid());
                    intent.putExtra("Position", position);
                    intent.putExtra("Scroll to Reviews", true);
                    context.startActivity(intent);
                }
            });

            viewHolder.tvReviews.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(context, ActivityExplore.class);
                    intent.putExtra("Pid", project.getPid());
                    intent.putExtra("Uid", project.getUid());
                    intent.putExtra("Position", position);
                    intent.putExtra("Scroll to Reviews", true);
                    context.startActivity(intent);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // The count includes add tiles and spinner rows, since they are entries in the same list.
        return projectList.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Types 0 and 1 keep their value and every other value becomes 2, so an unknown type is
        // inflated as a spinner row.
        if(projectList.get(position).getType()==0)
            return 0;

        else if(projectList.get(position).getType()==1)
            return 1;

        else
            return 2;
    }

    /**
     * Looks up each child view once when the card is inflated, so binding only sets values on the
     * cached references.
     */
    public static class ProjectsViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout rlUser;
        TextView tvName, tvHeadline, tvTimestamp;
        ImageView ivDp;
        TextView tvTitle, tvDescription;
        ImageView ivStage, ivMore, ivMain;
        WebView webView;
        TextView tvTags, tvViews, tvLikes, tvReviews;
        ImageView ivLike, ivComment, ivShare, ivSave, ivViews, ivLikes, ivComments;
        View viewSeparator;

        ProjectsViewHolder(View v) {
            super(v);
            rlUser = (RelativeLayout) v.findViewById(R.id.rlUser);
            tvName = (TextView) v.findViewById(R.id.tvName);
            tvHeadline = (TextView) v.findViewById(R.id.tvHeadline);
            tvTimestamp = (TextView) v.findViewById(R.id.tvTimestamp);
            ivDp = (ImageView) v.findViewById(R.id.ivDp);
            tvTitle = (TextView) v.findViewById(R.id.tvTitle);
            tvDescription = (TextView) v.findViewById(R.id.tvDescription);
            ivStage = (ImageView) v.findViewById(R.id.ivStage);
            ivMore = (ImageView) v.findViewById(R.id.ivMore);
            ivMain = (ImageView) v.findViewById(R.id.ivMain);
            webView = (WebView) v.findViewById(R.id.webView);
            tvTags = (TextView) v.findViewById(R.id.tvTags);
            tvViews = (TextView) v.findViewById(R.id.tvViews);
            tvLikes = (TextView) v.findViewById(R.id.tvLikes);
            tvReviews = (TextView) v.findViewById(R.id.tvReviews);
            ivLike = (ImageView) v.findViewById(R.id.ivLike);
            ivComment = (ImageView) v.findViewById(R.id.ivComment);
            ivShare = (ImageView) v.findViewById(R.id.ivShare);
            ivSave = (ImageView) v.findViewById(R.id.ivSave);
            ivViews = (ImageView) v.findViewById(R.id.ivViews);
            ivLikes = (ImageView) v.findViewById(R.id.ivLikes);
            // The comments counter icon is the layout's ivReviews view.
            ivComments = (ImageView) v.findViewById(R.id.ivReviews);
            viewSeparator = (View) v.findViewById(R.id.view);
        }
    }

    /**
     * Holds only the tile container, which takes the tap that opens the add-project screen.
     */
    public static class AddViewHolder extends RecyclerView.ViewHolder {
        ConstraintLayout clAddProject;

        AddViewHolder(View v) {
            super(v);
            clAddProject = (ConstraintLayout) v.findViewById(R.id.clAddProject);
        }
    }

    /**
     * Holds the progress bar shown while more entries are loaded.
     */
    public static class OthersViewHolder extends RecyclerView.ViewHolder {
        ProgressBar pbLoading;

        OthersViewHolder(View v) {
            super(v);
            pbLoading = (ProgressBar) v.findViewById(R.id.pbLoading);
        }
    }
}
