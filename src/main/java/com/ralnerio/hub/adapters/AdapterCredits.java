/*
 * Binds a list of Credits into RecyclerView rows in one of two modes, chosen by whether a
 * FragmentAddCredits is supplied. With no fragment the rows use a read-only item layout; with a
 * fragment they use a card layout whose options menu sends Edit and Remove back to that fragment.
 * The local profile's SQL id is read once in the constructor and compared with owner to decide
 * which options a card offers. Tapping a name or headline opens that user's profile, and tapping
 * the picture opens it full screen.
 */
package com.ralnerio.hub.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.ralnerio.hub.ActivityExplore;
import com.ralnerio.hub.ActivityFullscreenImage;
import com.ralnerio.hub.ActivityProfile;
import com.ralnerio.hub.R;
import com.ralnerio.hub.data.DatabaseHelper;
import com.ralnerio.hub.fragments.FragmentAddCredits;
import com.ralnerio.hub.models.Credits;

import java.util.ArrayList;

public class AdapterCredits extends RecyclerView.Adapter<AdapterCredits.MyViewHolder> {


    private ArrayList<Credits> creditList;
    private Context context;
    private FragmentAddCredits fragmentAddCredits;
    /**
     * owner is the SQL id of the list's owner, and mySqlId is the SQL id of the profile stored on
     * this device; most permission checks compare the two.
     */
    private String owner, mySqlId;

    public AdapterCredits(FragmentAddCredits fragmentAddCredits, Context context, ArrayList<Credits> creditList, String owner) {
        this.fragmentAddCredits = fragmentAddCredits;
        this.context = context;
        this.creditList = creditList;
        this.owner = owner;

        // The profile is read only here, so a profile change after construction is not seen until
        // a new adapter is built.
        DatabaseHelper databaseHelper = new DatabaseHelper(context);
        mySqlId = databaseHelper.getProfile().getSqlId();
    }

    @NonNull
    @Override
    public AdapterCredits.MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View itemView;

        // A null fragment selects the read-only layout. The same null check later decides whether
        // the options button gets wired.
        if (fragmentAddCredits == null) {
            itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_credits, parent, false);
        } else {
            itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_credits, parent, false);
        }

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull AdapterCredits.MyViewHolder holder, int position) {
        final Credits credits = creditList.get(position);

        // An empty picture link falls back to the default icon on an outlined background. Both
        // branches reset the background and image because recycled holders keep whatever the
        // previous row set.
        if (!credits.getDp().equals("")) {
            holder.ivDp.setBackgroundResource(android.R.color.transparent);
            Glide.with(context).load(credits.getDp()).apply(new RequestOptions().override(holder.ivDp.getWidth(), holder.ivDp.getHeight()).circleCrop().placeholder(R.drawable.ic_user)).into(holder.ivDp);
        } else {
            holder.ivDp.setBackgroundResource(R.drawable.bg_oval_stroke);
            holder.ivDp.setImageResource(R.drawable.ic_user);
        }
        holder.tvName.setText(credits.getName());
        holder.tvHeadline.setText(credits.getHeadline());
        // With no contribution in card mode, an unapproved entry shows its status and keeps the
        // title's space as INVISIBLE, while an approved one collapses both. In list mode both
        // collapse. When a contribution is present, the status shows whenever isApproved is 0, in
        // either mode.
        if (credits.getContribution().equals("")) {
            holder.tvContribution.setVisibility(View.GONE);
            if (fragmentAddCredits != null) {
                if (credits.getIsApproved() == 0) {
                    holder.tvStatus.setVisibility(View.VISIBLE);
                    holder.tvContributionTitle.setVisibility(View.INVISIBLE);
                } else {
                    holder.tvStatus.setVisibility(View.GONE);
                    holder.tvContributionTitle.setVisibility(View.GONE);
                }
            } else {
                holder.tvStatus.setVisibility(View.GONE);
                holder.tvContributionTitle.setVisibility(View.GONE);
            }
        } else {
            holder.tvContributionTitle.setVisibility(View.VISIBLE);
            holder.tvContribution.setVisibility(View.VISIBLE);
            holder.tvContribution.setText(credits.getContribution());
            if (credits.getIsApproved() == 0) {
                holder.tvStatus.setVisibility(View.VISIBLE);
            } else {
                holder.tvStatus.setVisibility(View.GONE);
            }
        }

        holder.tvName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When hosted by ActivityExplore, each tap is counted under the tag "C" before any
                // navigation.
                if (context instanceof ActivityExplore) {
                    ((ActivityExplore) context).addClick("C");
                }
                // An empty uid means the credit has no linked profile, so the tap only counts the
                // click.
                if (!credits.getUid().equals("")) {
                    Intent intent = new Intent(context, ActivityProfile.class);
                    intent.putExtra("User Id", credits.getUid());
                    context.startActivity(intent);
                }
            }
        });

        holder.tvHeadline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (context instanceof ActivityExplore) {
                    ((ActivityExplore) context).addClick("C");
                }
                if (!credits.getUid().equals("")) {
                    Intent intent = new Intent(context, ActivityProfile.class);
                    intent.putExtra("User Id", credits.getUid());
                    context.startActivity(intent);
                }
            }
        });

        holder.ivDp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the picture only when one exists, and passes the credit's name plus ".jpg"
                // as the image name.
                if (!credits.getDp().equals("")) {
                    Intent intent = new Intent(context, ActivityFullscreenImage.class);
                    intent.putExtra("Link", credits.getDp());
                    intent.putExtra("Image Name", credits.getName() + ".jpg");
                    intent.putExtra("Item", "Gallery");
                    context.startActivity(intent);
                }
            }
        });

        if (fragmentAddCredits != null) {

            holder.ivOptions.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showPopupMenu(holder.ivOptions, credits, position);
                }
            });

            // The owner sees options on every card. Other users see them on every card except the
            // owner's own entry. For example, with owner "7" and the local id "9", a card with uid
            // "7" hides its options and one with uid "12" shows them.
            if (mySqlId.equals(owner)) {
                holder.ivOptions.setVisibility(View.VISIBLE);
            } else {
                if (credits.getUid().equals(owner)) {
                    holder.ivOptions.setVisibility(View.GONE);
                } else {
                    holder.ivOptions.setVisibility(View.VISIBLE);
                }
            }
        }

    }

    @Override
    public int getItemCount() {
        return creditList.size();
    }

    /**
     * Builds the per-card menu from R.menu.options and adjusts item visibility by index, so
     * reordering that menu resource changes which entries these lines hide.
     */
    private void showPopupMenu(ImageView view, final Credits credits, final int position) {
        // inflate menu
        PopupMenu popup = new PopupMenu(context, view);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.options, popup.getMenu());

        // The item at index 1 is hidden in every case.
        popup.getMenu().getItem(1).setVisible(false);

        // The item at index 2 appears only when the local user owns the list and the credit is not
        // the owner's own, or has a null uid.
        if (owner.equals(mySqlId)) {
            if (credits.getUid() != null) {
                if (credits.getUid().equals(owner)) {
                    popup.getMenu().getItem(2).setVisible(false);
                } else {
                    popup.getMenu().getItem(2).setVisible(true);
                }
            } else {
                popup.getMenu().getItem(2).setVisible(true);
            }
        } else {
            popup.getMenu().getItem(2).setVisible(false);
        }

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {

                // Actions are matched by the item's title text, so renaming "Edit" or "Remove" in
                // resources silently disables that action.
                switch (menuItem.getTitle().toString()) {

                    case "Edit":
                        fragmentAddCredits.showEditDialog(credits, true, position);
                        break;

                    case "Remove":
                        fragmentAddCredits.removeContribution(credits, position);
                        break;
                }

                return true;
            }
        });
        popup.show();
    }

    public static class MyViewHolder extends RecyclerView.ViewHolder {

        private ImageView ivDp, ivOptions;
        private TextView tvName, tvHeadline, tvContributionTitle, tvContribution, tvStatus;

        public MyViewHolder(@NonNull View itemView) {
            super(itemView);

            ivDp = itemView.findViewById(R.id.ivDp);
            tvName = itemView.findViewById(R.id.tvName);
            tvHeadline = itemView.findViewById(R.id.tvHeadline);
            tvContributionTitle = itemView.findViewById(R.id.tvContributionTitle);
            tvContribution = itemView.findViewById(R.id.tvContribution);
            ivOptions = itemView.findViewById(R.id.ivOptions);
            tvStatus = itemView.findViewById(R.id.tvStatus);
        }
    }
}
