/*
 * Renders a flat list of Review rows in which each row's type string picks its layout: "C", "R"
 * and "WC" use the review layout, "LR" and "LC" use a single clickable text row, and any other
 * type gets a progress bar. getItemViewType maps those strings to view types 0, 1 and 2,
 * onCreateViewHolder inflates the matching holder, and onBindViewHolder fills it again using the
 * same type checks. User actions such as like, reply, post, remove and load more go to the hosting
 * ActivityExplore when the context is one, together with the row's bind-time position. The like
 * toggle also updates the Review object and its row in place. The viewer id and the project owner
 * id decide whether the options icon is shown.
 */
package com.ralnerio.hub.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.PopupMenu;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.ralnerio.hub.ActivityExplore;
import com.ralnerio.hub.R;
import com.ralnerio.hub.models.Review;
import com.ralnerio.hub.utils.Tools;

import java.util.ArrayList;
import java.util.List;

public class AdapterReviews extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Display order follows this list, and the type string of each entry decides its view type.
     */
    private List<Review> reviewList;
    private Context context;
    /**
     * mySqlId is compared against each review's uid and against projectOwner to decide whether the
     * options icon appears.
     */
    private String projectOwner, mySqlId;

    /**
     * The list is kept by reference, so changes the caller makes to it appear once the adapter is
     * notified.
     */
    public AdapterReviews(Context context, ArrayList<Review> reviewList, String mySqlId, String projectOwner) {
        this.context = context;
        this.reviewList = reviewList;
        this.mySqlId = mySqlId;
        this.projectOwner = projectOwner;
    }

    // ViewHolder for Review
    public static class ReviewViewHolder extends RecyclerView.ViewHolder {
        TextView tvName, tvHeadline, tvTimestamp, tvData, tvLikes, tvReplies, tvPost;
        ImageView ivDp, ivOptions, ivLike, ivReply;
        RelativeLayout rlComment, rlStats;
        EditText etReview;
        ConstraintLayout clMain;

        /**
         * Looks up every review-row view once per inflated item_review. tvLikes is bound to the
         * view with id tvLike.
         */
        ReviewViewHolder(View view) {
            super(view);
            tvName = view.findViewById(R.id.tvName);
            tvHeadline = view.findViewById(R.id.tvHeadline);
            tvTimestamp = view.findViewById(R.id.tvTimestamp);
            ivDp = view.findViewById(R.id.ivDp);
            tvTimestamp = view.findViewById(R.id.tvTimestamp);
            tvData = view.findViewById(R.id.tvData);
            tvReplies = view.findViewById(R.id.tvReplies);
            tvPost = view.findViewById(R.id.tvPost);
            ivOptions = view.findViewById(R.id.ivOptions);
            ivReply = view.findViewById(R.id.ivReply);
            rlComment = view.findViewById(R.id.rlComment);
            etReview = view.findViewById(R.id.etReview);
            tvLikes = view.findViewById(R.id.tvLike);
            ivLike = view.findViewById(R.id.ivLike);
            clMain = view.findViewById(R.id.clMain);
            rlStats = view.findViewById(R.id.rlStats);
        }
    }

    // ViewHolder for OtherView
    public static class OtherViewHolder extends RecyclerView.ViewHolder {
        TextView textView;

        /**
         * One text line serves both the "Load previous replies" row and the "Load more reviews"
         * row.
         */
        OtherViewHolder(View view) {
            super(view);
            textView = view.findViewById(R.id.tvSubject);
        }
    }

    // ViewHolder for ProgressBar
    public static class ProgressViewHolder extends RecyclerView.ViewHolder {
        ProgressBar pbLoading;

        ProgressViewHolder(View view) {
            super(view);
            pbLoading = view.findViewById(R.id.pbLoading);
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // viewType comes from getItemViewType. 0 inflates a review row, 1 inflates the text row
        // from item_spinner, and any other value inflates a progress bar.
        if (viewType == 0) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_review, parent, false);
            return new ReviewViewHolder(view);
        } else if (viewType == 1) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_spinner, parent, false);
            return new OtherViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_progress_bar, parent, false);
            return new ProgressViewHolder(view);
        }
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // A row whose type matches none of the five handled strings binds nothing, so a progress
        // row shows its layout as inflated.
        Review review = reviewList.get(position);

        // The casts to ReviewViewHolder in this branch rely on getItemViewType returning 0 for
        // exactly these three types.
        if (review.getType().equals("C") || review.getType().equals("R") || review.getType().equals("WC")) {
            // A top-level comment ("C") shows the reply count and reply icon and puts the avatar
            // at the parent's start with margin 0. Constraints are set on every bind because a
            // reused holder may still carry the indent from a reply row.
            if (review.getType().equals("C")) {
                ((ReviewViewHolder) holder).tvReplies.setVisibility(View.VISIBLE);
                ((ReviewViewHolder) holder).ivReply.setVisibility(View.VISIBLE);

                // clone copies clMain's current constraints, so applyTo changes only the avatar's
                // width, top and start links.
                ConstraintSet constraintSet = new ConstraintSet();
                constraintSet.clone(((ReviewViewHolder) holder).clMain);

                final int width = context.getResources().getDimensionPixelOffset(R.dimen.width_50dp);
                constraintSet.constrainWidth(((ReviewViewHolder) holder).ivDp.getId(), width);
                constraintSet.connect(((ReviewViewHolder) holder).ivDp.getId(), ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP);
                constraintSet.connect(((ReviewViewHolder) holder).ivDp.getId(), ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START, 0);
                constraintSet.applyTo(((ReviewViewHolder) holder).clMain);
            } else {
                ((ReviewViewHolder) holder).tvReplies.setVisibility(View.GONE);
                ((ReviewViewHolder) holder).ivReply.setVisibility(View.GONE);

                // Replies are indented from the start of the parent
                ConstraintSet constraintSet = new ConstraintSet();
                constraintSet.clone(((ReviewViewHolder) holder).clMain);
                final int width = context.getResources().getDimensionPixelOffset(R.dimen.width_50dp);
                constraintSet.constrainWidth(((ReviewViewHolder) holder).ivDp.getId(), width);
                // Reply ("R") and write-comment ("WC") rows hide the reply controls and move the
                // avatar's start edge right by margin_80_dp.
                final int margin = context.getResources().getDimensionPixelOffset(R.dimen.margin_80_dp);
                constraintSet.connect(((ReviewViewHolder) holder).ivDp.getId(), ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP);
                constraintSet.connect(((ReviewViewHolder) holder).ivDp.getId(), ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START, margin);
                constraintSet.applyTo(((ReviewViewHolder) holder).clMain);
            }

            // A "WC" row is an input row: it shows rlComment, which holds etReview and tvPost,
            // hides the text, time and stats, and turns options into a close icon at 0.45 scale.
            // Other types restore all of these so a reused holder drops the input look.
            if (review.getType().equals("WC")) {
                ((ReviewViewHolder) holder).rlComment.setVisibility(View.VISIBLE);
                ((ReviewViewHolder) holder).tvData.setVisibility(View.GONE);
                ((ReviewViewHolder) holder).tvTimestamp.setVisibility(View.GONE);
                ((ReviewViewHolder) holder).rlStats.setVisibility(View.GONE);
                ((ReviewViewHolder) holder).ivOptions.setScaleX(0.45f);
                ((ReviewViewHolder) holder).ivOptions.setScaleY(0.45f);
                ((ReviewViewHolder) holder).ivOptions.setImageResource(R.drawable.ic_close_black);
            } else {
                ((ReviewViewHolder) holder).rlComment.setVisibility(View.GONE);
                ((ReviewViewHolder) holder).tvData.setVisibility(View.VISIBLE);
                ((ReviewViewHolder) holder).tvTimestamp.setVisibility(View.VISIBLE);
                ((ReviewViewHolder) holder).rlStats.setVisibility(View.VISIBLE);
                ((ReviewViewHolder) holder).ivOptions.setScaleX(0.6f);
                ((ReviewViewHolder) holder).ivOptions.setScaleY(0.6f);
                ((ReviewViewHolder) holder).ivOptions.setImageResource(R.drawable.ic_ellipsis);
            }

            // Options show when the viewer wrote the review or owns the project. Example: mySqlId
            // "12" with uid "7" and projectOwner "12" gives VISIBLE, and with projectOwner "9"
            // gives GONE.
            if (review.getUid().equals(mySqlId) || projectOwner.equals(mySqlId))
                ((ReviewViewHolder) holder).ivOptions.setVisibility(View.VISIBLE);
            else
                ((ReviewViewHolder) holder).ivOptions.setVisibility(View.GONE);

            ImageView imageView = ((ReviewViewHolder) holder).ivDp;

            // An empty dp string gets the stroked oval background and the user icon. Otherwise the
            // background is cleared and Glide loads a circle-cropped image, with the user icon as
            // placeholder.
            if (!review.getDp().equals("")) {
                imageView.setBackgroundResource(android.R.color.transparent);
                Glide.with(context).load(review.getDp())
                        .apply(new RequestOptions().override(imageView.getWidth(), imageView.getHeight()).circleCrop().placeholder(R.drawable.ic_user))
                        .into(imageView);
            } else {
                imageView.setBackgroundResource(R.drawable.bg_oval_stroke);
                imageView.setImageResource(R.drawable.ic_user);
            }

            ((ReviewViewHolder) holder).tvName.setText(review.getName());

            // Visibility is set in both branches because holders are reused across rows with and
            // without headlines.
            if (review.getHeadline().equals("")) {
                ((ReviewViewHolder) holder).tvHeadline.setVisibility(View.GONE);
            } else {
                ((ReviewViewHolder) holder).tvHeadline.setVisibility(View.VISIBLE);
                ((ReviewViewHolder) holder).tvHeadline.setText(review.getHeadline());
            }

            // Any " ago" text is removed before the value is formatted into invite_timestamp, so
            // "3h ago" becomes "3h". A null result goes into getString unchanged.
            String cTime = Tools.getTimeElapsed(review.getTimestamp());
            if (cTime != null)
                cTime = cTime.replace(" ago", "");

            ((ReviewViewHolder) holder).tvTimestamp.setText(context.getString(R.string.invite_timestamp, cTime));
            ((ReviewViewHolder) holder).tvData.setText(review.getData());
            ((ReviewViewHolder) holder).tvLikes.setText(String.valueOf(review.getLikeCount()));
            ((ReviewViewHolder) holder).tvReplies.setText(String.valueOf(review.getReplyCount()));

            // 0 means not liked. Any other value shows the blue icon.
            if (review.getIsLiked() == 0)
                ((ReviewViewHolder) holder).ivLike.setImageResource(R.drawable.ic_like);
            else
                ((ReviewViewHolder) holder).ivLike.setImageResource(R.drawable.ic_like_blue);

            ((ReviewViewHolder) holder).ivOptions.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Closing a "WC" row asks the activity to remove it with id "-1" and a null
                    // uid. Other rows open the options popup.
                    if (review.getType().equals("WC")) {
                        if (context instanceof ActivityExplore)
                            ((ActivityExplore) context).removeReview("-1", null, review.getType(), position);
                    } else
                        showPopupMenu(((ReviewViewHolder) holder).ivOptions, review.getId(), review.getUid(), review.getType(), position);
                }
            });

            ((ReviewViewHolder) holder).ivLike.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The model is updated right after the activity call, without reading any
                    // result from it. Example: not liked with count 4 becomes liked with 5, and a
                    // second tap returns it to 4. The Review lives in reviewList, so later rebinds
                    // show the new state.
                    if (review.getIsLiked() == 0) {
                        if (context instanceof ActivityExplore)
                            ((ActivityExplore) context).toggleReviewLike(review.getId(), true);
                        review.setIsLiked(1);
                        review.setLikeCount(review.getLikeCount() + 1);
                        ((ReviewViewHolder) holder).ivLike.setImageResource(R.drawable.ic_like_blue);
                    } else {
                        if (context instanceof ActivityExplore)
                            ((ActivityExplore) context).toggleReviewLike(review.getId(), false);
                        review.setIsLiked(0);
                        review.setLikeCount(review.getLikeCount() - 1);
                        ((ReviewViewHolder) holder).ivLike.setImageResource(R.drawable.ic_like);
                    }

                    ((ReviewViewHolder) holder).tvLikes.setText(String.valueOf(review.getLikeCount()));
                }
            });

            ((ReviewViewHolder) holder).ivReply.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The reply icon and the reply count text both call replyToReview with the
                    // review id and the bind-time position.
                    if (context instanceof ActivityExplore)
                        ((ActivityExplore) context).replyToReview(review.getId(), position);
                }
            });

            ((ReviewViewHolder) holder).tvReplies.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (context instanceof ActivityExplore)
                        ((ActivityExplore) context).replyToReview(review.getId(), position);
                }
            });

            ((ReviewViewHolder) holder).tvPost.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Sends the row's cid and the trimmed etReview text. Empty text is not checked
                    // here.
                    if (context instanceof ActivityExplore) {
                        ((ActivityExplore) context).addReply(review.getCid(), ((ReviewViewHolder) holder).etReview.getText().toString().trim(), position);
                    }
                }
            });
        } else if (review.getType().equals("LR") || review.getType().equals("LC")) {
            // "Load previous replies" is indented by margin_65_dp and passes the cid, reply count
            // and like count stored on this placeholder Review to fetchMoreReplies.
            if (review.getType().equals("LR")) {
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                int margin = context.getResources().getDimensionPixelOffset(R.dimen.margin_65_dp);
                lp.leftMargin = margin;
                ((OtherViewHolder) holder).textView.setLayoutParams(lp);
                ((OtherViewHolder) holder).textView.setGravity(Gravity.START);
                ((OtherViewHolder) holder).textView.setText("Load previous replies");

                ((OtherViewHolder) holder).textView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (context instanceof ActivityExplore) {
                            ((ActivityExplore) context).fetchMoreReplies(review.getCid(), review.getReplyCount(), review.getLikeCount(), position);
                        }
                    }
                });
            } else {
                // New LayoutParams with margin 0 undo the indent a reused "LR" holder may carry.
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                int margin = 0;
                lp.leftMargin = margin;
                ((OtherViewHolder) holder).textView.setLayoutParams(lp);
                ((OtherViewHolder) holder).textView.setGravity(Gravity.CENTER);
                ((OtherViewHolder) holder).textView.setText("Load more reviews");

                ((OtherViewHolder) holder).textView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (context instanceof ActivityExplore) {
                            ((ActivityExplore) context).fetchReviews(true, position);
                        }
                    }
                });
            }

            ((OtherViewHolder) holder).textView.setTextSize(TypedValue.COMPLEX_UNIT_MM, 2);
            ((OtherViewHolder) holder).textView.setTextColor(context.getResources().getColor(R.color.colorPrimary));
            ((OtherViewHolder) holder).textView.setTypeface(ResourcesCompat.getFont(context, R.font.montserrat_semi_bold));
        }
    }

    @Override
    public int getItemCount() {
        return reviewList.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Example: "R" maps to 0, "LC" maps to 1, and any other string, such as a progress row's
        // type, maps to 2.
        if (reviewList.get(position).getType().equals("C") || reviewList.get(position).getType().equals("R") || reviewList.get(position).getType().equals("WC"))
            return 0;
        else if (reviewList.get(position).getType().equals("LR") || reviewList.get(position).getType().equals("LC"))
            return 1;

        return 2;
    }

    /**
     * Item 0 of the options menu is hidden. Only an item titled "Remove" calls removeReview, and
     * every click returns true, which consumes it.
     */
    private void showPopupMenu(View view, final String id, final String uid, final String type, final int position) {
        final PopupMenu popup = new PopupMenu(context, view);
        popup.getMenuInflater().inflate(R.menu.options, popup.getMenu());
        popup.getMenu().getItem(0).setVisible(false);

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                popup.dismiss();

                if (item.getTitle().toString().equals("Remove") && context instanceof ActivityExplore)
                    ((ActivityExplore) context).removeReview(id, uid, type, position);

                return true;
            }
        });

        popup.show();
    }
}
