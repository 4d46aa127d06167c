/*
 * Shows a list of Notification records in a RecyclerView, picking one of four row layouts from
 * each record's type string and filling it with text, an avatar or logo loaded through Glide, and
 * a background that depends on the seen flag. getItemViewType sorts type strings into groups 0 to
 * 3, onCreateViewHolder builds the matching holder class, and onBindViewHolder casts to that
 * class, so the three must agree on which strings go together. Invite, contributor and jury rows
 * carry buttons that start Retrofit calls through Tools.getApi. On the server's answer, the
 * callbacks update DatabaseHelper tables, mark the notice with Tools.setNoticeSeen and ask
 * FragmentNotifications.callbackNotification to redraw the row at the bound position. The
 * notification list belongs to the caller and is read in place.
 */
package com.ralnerio.hub.adapters;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.ralnerio.hub.ActivityExplore;
import com.ralnerio.hub.ActivityProfile;
import com.ralnerio.hub.ActivitySubscribe;
import com.ralnerio.hub.FragmentNotifications;
import com.ralnerio.hub.R;
import com.ralnerio.hub.data.DatabaseHelper;
import com.ralnerio.hub.models.Notification;
import com.ralnerio.hub.utils.Tools;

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
 * RecyclerView adapter over a mixed list; the base holder type is the generic
 * RecyclerView.ViewHolder because four unrelated holder classes are returned and then cast back
 * during binding.
 */
public class AdapterNotifications extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Stored by reference from the constructor, so size and contents always reflect the caller's
     * list; positions given to callbacks and to notificationList.get are indices into this same
     * list.
     */
    private ArrayList<Notification> notificationList;
    private Context context;
    /**
     * Used during binding, for button visibility and headline text on NI rows, and in server
     * callbacks, to move a user between numbered NS lists.
     */
    private DatabaseHelper db;

    /**
     * Keeps the given context for inflating resources, starting activities, showing toasts and
     * dialogs, and building the DatabaseHelper.
     */
    public AdapterNotifications(Context context, ArrayList<Notification> notificationList) {
        this.context = context;
        this.notificationList = notificationList;
        db = new DatabaseHelper(context);
    }

    /**
     * Maps the number from getItemViewType to a layout and holder: 0 gives item_notice with
     * GNViewHolder, 1 gives item_invite with NIViewHolder, 2 gives item_progress_bar with
     * OthersViewHolder, and any other value gives item_notice_2 with CAViewHolder. For example,
     * "NP" returns 1 and so gets an NIViewHolder.
     */
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == 0) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_notice, parent, false);
            return new GNViewHolder(view);
        } else if (viewType == 1) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_invite, parent, false);
            return new NIViewHolder(view);
        } else if (viewType == 2) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_progress_bar, parent, false);
            return new OthersViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_notice_2, parent, false);
            return new CAViewHolder(view);
        }
    }

    /**
     * Reads the record at position and switches on its type string again. Each case casts the
     * holder to the class that getItemViewType chose for that string, so moving a string between
     * groups in one place without the other would throw a ClassCastException here. Holders are
     * recycled, so each case sets backgrounds, images, visibility and listeners on every bind
     * instead of relying on earlier values. A type string with no case here leaves the row's views
     * as they were.
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Final so the anonymous click listeners below can capture this record.
        final Notification notification = notificationList.get(position);

        switch (notification.getType()) {
            case "CA":
            case "PV":
            case "SE":
            case "PU":
            case "AP":
            case "CP":
            case "LP":
            case "RC":
            case "LC":
            case "NO":
            case "NC":
            case "NH":
            case "OR":
            case "NJ":
                // Seen flag 0 highlights the row with colorTabUnselected, and every other value
                // clears the background. The same rule is repeated for the GN, UA, JA/JS and
                // hackathon-style groups.
                if (notification.getIsSeen() == 0) {
                    ((CAViewHolder) holder).rlMain.setBackgroundColor(ContextCompat.getColor(context, R.color.colorTabUnselected));
                } else {
                    ((CAViewHolder) holder).rlMain.setBackgroundColor(ContextCompat.getColor(context, android.R.color.transparent));
                }

                CAViewHolder caViewHolder = (CAViewHolder) holder;
                ImageView profileImage = caViewHolder.ivDp;
                // The link is compared with equals, so it must be non-null for these types. An
                // empty link skips Glide and shows a bundled icon instead.
                if (!notification.getLink().equals("")) {
                    // Company-sent notices show a rectangular logo instead of a round avatar
                    if ((notification.getType().equals("PV") || notification.getType().equals("NO") || notification.getType().equals("NC") ||
                            notification.getType().equals("NH") || notification.getType().equals("OR") || notification.getType().equals("NJ")) &&
                            notification.getCommentId().equals("C")) {
                        // Company-style logo: a 60dp square with uneven margins and no padding.
                        // Layout params, background and padding are all replaced because the same
                        // ImageView may have been given the round-avatar settings on an earlier
                        // bind.
                        profileImage.setBackgroundResource(R.drawable.bg_rectangle_white);
                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(context.getResources().getDimensionPixelOffset(R.dimen.margin_60_dp), context.getResources().getDimensionPixelOffset(R.dimen.margin_60_dp));
                        params.leftMargin = context.getResources().getDimensionPixelOffset(R.dimen.margin_10_dp);
                        params.rightMargin = context.getResources().getDimensionPixelOffset(R.dimen.margin_8_dp);
                        params.topMargin = context.getResources().getDimensionPixelOffset(R.dimen.margin_8_dp);
                        params.bottomMargin = context.getResources().getDimensionPixelOffset(R.dimen.margin_10_dp);
                        profileImage.setLayoutParams(params);
                        profileImage.setPadding(0, 0, 0, 0);

                        // No crop is applied, so the logo keeps its shape. ic_company shows while
                        // loading or if the load does not complete.
                        Glide.with(context)
                                .load(notification.getLink())
                                .apply(new RequestOptions().override(profileImage.getWidth(), profileImage.getHeight()).placeholder(R.drawable.ic_company))
                                .into(profileImage);
                    } else {
                        // Round-avatar layout: an image_size_12 square with 8dp side padding,
                        // followed by a circleCrop load with ic_user as the placeholder.
                        profileImage.setBackgroundResource(android.R.color.transparent);
                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(context.getResources().getDimensionPixelOffset(R.dimen.image_size_12), context.getResources().getDimensionPixelOffset(R.dimen.image_size_12));
                        params.leftMargin = context.getResources().getDimensionPixelOffset(R.dimen.margin_4_dp);
                        params.topMargin = context.getResources().getDimensionPixelOffset(R.dimen.margin_2_dp);
                        params.bottomMargin = context.getResources().getDimensionPixelOffset(R.dimen.margin_4_dp);
                        profileImage.setLayoutParams(params);
                        profileImage.setPadding(context.getResources().getDimensionPixelOffset(R.dimen.margin_8_dp), 0, context.getResources().getDimensionPixelOffset(R.dimen.margin_8_dp), 0);

                        Glide.with(context)
                                .load(notification.getLink())
                                .apply(new RequestOptions().override(profileImage.getWidth(), profileImage.getHeight()).circleCrop().placeholder(R.drawable.ic_user))
                                .into(profileImage);
                    }
                } else {
                    // Cancels any Glide request still aimed at this recycled view, so a late image
                    // for an earlier row cannot overwrite the static icon set below.
                    Glide.with(context).clear(profileImage);
                    // Uses the same type-and-commentId test as above, choosing a rectangular
                    // company icon or an oval user icon when there is no link.
                    if ((notification.getType().equals("PV") || notification.getType().equals("NO") || notification.getType().equals("NC") ||
                            notification.getType().equals("NH") || notification.getType().equals("OR") || notification.getType().equals("NJ")) &&
                            notification.getCommentId().equals("C")) {
                        profileImage.setBackgroundResource(R.drawable.bg_rectangle_white);
                        profileImage.setImageResource(R.drawable.ic_company);

                    } else {
                        profileImage.setBackgroundResource(R.drawable.bg_oval_white);
                        profileImage.setImageResource(R.drawable.ic_user);
                    }
                }

                caViewHolder.tvName.setText(notification.getTitle());
                // Each of the fourteen types in the outer case has a branch here. SE adds the
                // details text, so details "Java" becomes "endorsed you in Java". NC and OR set
                // full sentences that do not read on from the name.
                switch (notification.getType()) {
                    case "PV":
                        caViewHolder.tvLastMessage.setText("viewed your profile.");
                        break;

                    case "CA":
                        caViewHolder.tvLastMessage.setText("accepted your connection request.");
                        break;

                    case "SE":
                        String field = "endorsed you in " + notification.getDetails();
                        caViewHolder.tvLastMessage.setText(field);
                        break;

                    case "PU":
                        caViewHolder.tvLastMessage.setText("used your promo.");
                        break;

                    case "AP":
                        caViewHolder.tvLastMessage.setText("added a new project.");
                        break;

                    case "LP":
                        caViewHolder.tvLastMessage.setText("liked your project.");
                        break;

                    case "CP":
                        caViewHolder.tvLastMessage.setText("added a review on your project.");
                        break;

                    case "LC":
                        caViewHolder.tvLastMessage.setText("liked your review.");
                        break;

                    case "RC":
                        caViewHolder.tvLastMessage.setText("replied to your review.");
                        break;

                    case "NO":
                        caViewHolder.tvLastMessage.setText("sent you a shortlisting offer letter.");
                        break;

                    case "NC":
                        caViewHolder.tvLastMessage.setText("Congratulations! You received the Internship certificate.");
                        break;

                    case "NH":
                        caViewHolder.tvLastMessage.setText("sent you an offer letter.");
                        break;

                    case "OR":
                        caViewHolder.tvLastMessage.setText("You were not selected for the internship.");
                        break;

                    case "NJ":
                        caViewHolder.tvLastMessage.setText("posted new internship opportunity.");
                        break;
                }
                // The elapsed-time text from Tools.getTimeElapsed is placed inside the
                // invite_timestamp format string.
                caViewHolder.tvTimestamp.setText(context.getString(R.string.invite_timestamp, Tools.getTimeElapsed(notification.getTimestamp())));
                break;

            // GN rows always show the college icon and the raw title. Unlike most other rows, the
            // time is shown without the invite_timestamp wrapper.
            case "GN":
                if (notification.getIsSeen() == 0) {
                    ((GNViewHolder) holder).rlMain.setBackgroundColor(ContextCompat.getColor(context, R.color.colorTabUnselected));
                } else {
                    ((GNViewHolder) holder).rlMain.setBackgroundColor(ContextCompat.getColor(context, android.R.color.transparent));
                }

                GNViewHolder ctViewHolder = (GNViewHolder) holder;
                ctViewHolder.ivThumbnail.setImageResource(R.drawable.ic_college);
                ctViewHolder.tvTitle.setText(notification.getTitle());
                ctViewHolder.tvTimestamp.setText(Tools.getTimeElapsed(notification.getTimestamp()));
                break;

            // Builds the title from the details text: details "Resume" gives "Your Resume upload
            // request has been approved".
            case "UA":
                if (notification.getIsSeen() == 0) {
                    ((GNViewHolder) holder).rlMain.setBackgroundColor(ContextCompat.getColor(context, R.color.colorTabUnselected));
                } else {
                    ((GNViewHolder) holder).rlMain.setBackgroundColor(ContextCompat.getColor(context, android.R.color.transparent));
                }

                GNViewHolder gnViewHolder = (GNViewHolder) holder;
                gnViewHolder.ivThumbnail.setImageResource(R.drawable.ic_college);

                String fetchedString = "Your " + notification.getDetails() + " upload request has been approved";
                gnViewHolder.tvTitle.setText(fetchedString);
                gnViewHolder.tvTimestamp.setText(Tools.getTimeElapsed(notification.getTimestamp()));
                break;

            // NI rows share item_invite with NP and JI. This case therefore sets every view it
            // uses, including the mutual-connections line that the other two hide.
            case "NI":
                NIViewHolder niViewHolder = (NIViewHolder) holder;
                ImageView ivDp = niViewHolder.ivDp;
                if (!notification.getLink().equals("")) {
                    ivDp.setBackgroundResource(android.R.color.transparent);
                    Glide.with(context)
                            .load(notification.getLink())
                            .apply(new RequestOptions().override(ivDp.getWidth(), ivDp.getHeight()).circleCrop().placeholder(R.drawable.ic_user))
                            .into(ivDp);
                } else {
                    // Same recycling guard as the CA branch: the pending Glide load is cleared
                    // before the static icon is set.
                    Glide.with(context).clear(ivDp);
                    ivDp.setBackgroundResource(R.drawable.bg_oval_white);
                    ivDp.setImageResource(R.drawable.ic_user);
                }
                niViewHolder.tvName.setText(notification.getTitle());
                String fetchedMsg;
                // Here commentId carries the count text, so commentId "3" displays "3 mutual
                // connections".
                fetchedMsg = notification.getCommentId() + " mutual connections";
                niViewHolder.tvMutualConnections.setText(fetchedMsg);
                niViewHolder.tvMutualConnections.setVisibility(View.VISIBLE);
                niViewHolder.tvTimestamp.setText(context.getString(R.string.invite_timestamp, Tools.getTimeElapsed(notification.getTimestamp())));
                // Seen flag 2 hides both buttons and clears the highlight. For other values,
                // buttons depend on two NS-list lookups run against the database on every bind,
                // and the highlight depends on the flag being 1 (cleared) or not (highlighted).
                if (notification.getIsSeen() == 2) {
                    niViewHolder.rlMain.setBackgroundColor(ContextCompat.getColor(context, android.R.color.transparent));
                    niViewHolder.tvAccept.setVisibility(View.GONE);
                    niViewHolder.tvIgnore.setVisibility(View.GONE);
                } else {
                    // Actions only while the sender is still a pending invite and not yet a connection
                    if (!db.userExistInNS(notification.getFromUser(), 0) && db.userExistInNS(notification.getFromUser(), 1)) {
                        niViewHolder.tvAccept.setVisibility(View.VISIBLE);
                        niViewHolder.tvIgnore.setVisibility(View.VISIBLE);
                    } else {
                        niViewHolder.tvAccept.setVisibility(View.GONE);
                        niViewHolder.tvIgnore.setVisibility(View.GONE);
                    }
                    if (notification.getIsSeen() == 1) {
                        niViewHolder.rlMain.setBackgroundColor(ContextCompat.getColor(context, android.R.color.transparent));
                    } else {
                        niViewHolder.rlMain.setBackgroundColor(ContextCompat.getColor(context, R.color.colorTabUnselected));
                    }
                }

                // Default headline. If the sender is found in NS list 0, it becomes "Connected "
                // followed by the elapsed time since the timestamp stored for that user in list 0.
                fetchedMsg = "sent you an invitation to connect.";
                if (db.userExistInNS(notification.getFromUser(), 0)) {
                    fetchedMsg = "Connected " + Tools.getTimeElapsed(db.getNSTimestamp(notification.getFromUser(), 0));
                }
                niViewHolder.tvHeadline.setText(fetchedMsg);
                // The avatar and the info area both open ActivityProfile with the sender's id
                // under "User Id". They are set again on each bind because the JI case clears them
                // on this holder class.
                niViewHolder.ivDp.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(context, ActivityProfile.class);
                        intent.putExtra("User Id", notification.getFromUser());
                        context.startActivity(intent);
                    }
                });
                // Passes the bind-time position so the server callback can ask the fragment to
                // redraw this row.
                niViewHolder.tvAccept.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        acceptInvitation(notification.getFromUser(), notification.getTitle(), position);
                        // The row is marked 2 by acceptInvitation once the server reports success
                        // or a revoked request.
                    }
                });
                niViewHolder.tvIgnore.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Sends the ignore request. The row is redrawn only after the server
                        // answers "Revoked" or "Success".
                        ignoreInvitation(notification.getFromUser(), position);
                    }
                });
                niViewHolder.rlInfo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(context, ActivityProfile.class);
                        intent.putExtra("User Id", notification.getFromUser());
                        context.startActivity(intent);
                    }
                });
                break;

            // NP rows reuse the invite layout without a mutual count. The accept and ignore
            // buttons follow only the seen flag, with no NS-list lookup as in NI.
            case "NP":
                NIViewHolder contributorViewHolder = (NIViewHolder) holder;
                ImageView contributorDp = contributorViewHolder.ivDp;
                if (!notification.getLink().equals("")) {
                    contributorDp.setBackgroundResource(android.R.color.transparent);
                    Glide.with(context)
                            .load(notification.getLink())
                            .apply(new RequestOptions().override(contributorDp.getWidth(), contributorDp.getHeight()).circleCrop().placeholder(R.drawable.ic_user))
                            .into(contributorDp);
                } else {
                    contributorDp.setBackgroundResource(R.drawable.bg_oval_white);
                    contributorDp.setImageResource(R.drawable.ic_user);
                }
                contributorViewHolder.tvName.setText(notification.getTitle());
                fetchedMsg = "added you as a contributor to their project.";
                contributorViewHolder.tvHeadline.setText(fetchedMsg);
                contributorViewHolder.tvMutualConnections.setVisibility(View.GONE);
                contributorViewHolder.tvTimestamp.setText(context.getString(R.string.invite_timestamp, Tools.getTimeElapsed(notification.getTimestamp())));
                if (notification.getIsSeen() == 2) {
                    contributorViewHolder.rlMain.setBackgroundColor(ContextCompat.getColor(context, android.R.color.transparent));
                    contributorViewHolder.tvAccept.setVisibility(View.GONE);
                    contributorViewHolder.tvIgnore.setVisibility(View.GONE);
                } else {
                    contributorViewHolder.tvAccept.setVisibility(View.VISIBLE);
                    contributorViewHolder.tvIgnore.setVisibility(View.VISIBLE);
                    if (notification.getIsSeen() == 1) {
                        contributorViewHolder.rlMain.setBackgroundColor(ContextCompat.getColor(context, android.R.color.transparent));
                    } else {
                        contributorViewHolder.rlMain.setBackgroundColor(ContextCompat.getColor(context, R.color.colorTabUnselected));
                    }
                }

                // Accept posts the project to the portfolio through checkSubscription. The notice
                // is marked 1 right after that method returns, before the server replies, whatever
                // the outcome. The mark is only sent while the in-memory flag is still 0, which
                // avoids a repeat call for rows already seen.
                contributorViewHolder.tvAccept.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        checkSubscription(notification.getPid(), position);
                        if (notification.getIsSeen() == 0)
                            Tools.setNoticeSeen(context, notification.getNid(), 1);
                    }
                });
                // Ignore hands the project id and position to the fragment's static callback,
                // which must already be set when the button is tapped.
                contributorViewHolder.tvIgnore.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FragmentNotifications.callbackNotification.ignoreContribution(notification.getPid(), position);
                        if (notification.getIsSeen() == 0)
                            Tools.setNoticeSeen(context, notification.getNid(), 1);
                    }
                });
                // The avatar and the info area both open ActivityExplore with the project id under
                // "Pid" and the sender under "Uid", and mark the notice seen as the buttons do.
                contributorViewHolder.ivDp.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(context, ActivityExplore.class);
                        intent.putExtra("Pid", notification.getPid());
                        intent.putExtra("Uid", notification.getFromUser());
                        context.startActivity(intent);
                        if (notification.getIsSeen() == 0)
                            Tools.setNoticeSeen(context, notification.getNid(), 1);
                    }
                });
                contributorViewHolder.rlInfo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(context, ActivityExplore.class);
                        intent.putExtra("Pid", notification.getPid());
                        intent.putExtra("Uid", notification.getFromUser());
                        context.startActivity(intent);
                        if (notification.getIsSeen() == 0)
                            Tools.setNoticeSeen(context, notification.getNid(), 1);
                    }
                });
                break;

            // JI rows load the link with no empty check, no crop and a grey placeholder. Only the
            // accept button is used.
            case "JI":
                NIViewHolder juryViewHolder = (NIViewHolder) holder;
                ImageView juryDp = juryViewHolder.ivDp;
                juryDp.setBackgroundResource(android.R.color.transparent);
                Glide.with(context)
                        .load(notification.getLink())
                        .apply(new RequestOptions().override(juryDp.getWidth(), juryDp.getHeight()).placeholder(R.color.colorLightGrey))
                        .into(juryDp);
                juryViewHolder.tvName.setText(notification.getTitle());
                fetchedMsg = "You have been invited as jury.";
                juryViewHolder.tvHeadline.setText(fetchedMsg);
                juryViewHolder.tvMutualConnections.setVisibility(View.GONE);
                juryViewHolder.tvTimestamp.setText(context.getString(R.string.invite_timestamp, Tools.getTimeElapsed(notification.getTimestamp())));
                // Flag 2 hides accept. Otherwise accept is shown, and flag 1 or another value
                // picks the background as in the other invite rows.
                if (notification.getIsSeen() == 2) {
                    juryViewHolder.rlMain.setBackgroundColor(ContextCompat.getColor(context, android.R.color.transparent));
                    juryViewHolder.tvAccept.setVisibility(View.GONE);
                } else {
                    juryViewHolder.tvAccept.setVisibility(View.VISIBLE);
                    if (notification.getIsSeen() == 1) {
                        juryViewHolder.rlMain.setBackgroundColor(ContextCompat.getColor(context, android.R.color.transparent));
                    } else {
                        juryViewHolder.rlMain.setBackgroundColor(ContextCompat.getColor(context, R.color.colorTabUnselected));
                    }
                }
                // Ignore is always hidden for jury rows, whatever the flag.
                juryViewHolder.tvIgnore.setVisibility(View.GONE);
                // Removes listeners that an NI or NP bind may have left on this recycled holder.
                // Without this, tapping a jury row's avatar or info area would open the profile or
                // project of an earlier row.
                juryViewHolder.ivDp.setOnClickListener(null);
                juryViewHolder.rlInfo.setOnClickListener(null);

                // Passes the notice id, the inviter and the title, which acceptJuryInvitation uses
                // as the hackathon name in its toast.
                juryViewHolder.tvAccept.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        acceptJuryInvitation(notification.getNid(), notification.getFromUser(), notification.getTitle(), position);
                    }
                });
                break;

            case "JA":
            case "JS":
                // JA and JS rows use the CA layout with a round avatar, and add their own message
                // below.
                CAViewHolder juryViewHolder1 = (CAViewHolder) holder;

                if (notification.getIsSeen() == 0) {
                    ((CAViewHolder) holder).rlMain.setBackgroundColor(ContextCompat.getColor(context, R.color.colorTabUnselected));
                } else {
                    ((CAViewHolder) holder).rlMain.setBackgroundColor(ContextCompat.getColor(context, android.R.color.transparent));
                }

                ImageView juryDp1 = juryViewHolder1.ivDp;
                // Resets the avatar to round layout. FIT_CENTER is set explicitly because the
                // hackathon-style group sets FIT_XY on this same holder class.
                if (!notification.getLink().equals("")) {
                    juryDp1.setBackgroundResource(android.R.color.transparent);
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(context.getResources().getDimensionPixelOffset(R.dimen.image_size_12), context.getResources().getDimensionPixelOffset(R.dimen.image_size_12));
                    params.leftMargin = context.getResources().getDimensionPixelOffset(R.dimen.margin_4_dp);
                    params.topMargin = context.getResources().getDimensionPixelOffset(R.dimen.margin_2_dp);
                    params.bottomMargin = context.getResources().getDimensionPixelOffset(R.dimen.margin_4_dp);
                    juryDp1.setLayoutParams(params);
                    juryDp1.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    juryDp1.setPadding(context.getResources().getDimensionPixelOffset(R.dimen.margin_8_dp), 0, context.getResources().getDimensionPixelOffset(R.dimen.margin_8_dp), 0);

                    Glide.with(context)
                            .load(notification.getLink())
                            .apply(new RequestOptions().override(juryDp1.getWidth(), juryDp1.getHeight()).circleCrop().placeholder(R.drawable.ic_user))
                            .into(juryDp1);
                } else {
                    // With no link, the oval background and user icon are set directly. No Glide
                    // clear is issued in this branch.
                    juryDp1.setBackgroundResource(R.drawable.bg_oval_white);
                    juryDp1.setImageResource(R.drawable.ic_user);
                }

                juryViewHolder1.tvName.setText(notification.getTitle());
                switch (notification.getType()) {
                    case "JA":
                        juryViewHolder1.tvLastMessage.setText("accepted your invitation as jury.");
                        break;

                    case "JS":
                        juryViewHolder1.tvLastMessage.setText("has submitted the scores.");
                        break;
                }
                juryViewHolder1.tvTimestamp.setText(context.getString(R.string.invite_timestamp, Tools.getTimeElapsed(notification.getTimestamp())));
                break;

            // Hackathon-style rows always use the 60dp rectangular box. FIT_XY stretches the image
            // to fill it, and the link is loaded unconditionally with a grey placeholder and no
            // crop.
            case "SS":
            case "SC":
            case "RD":
            case "HP":
            case "RE":
            case "BW":
                CAViewHolder hackViewHolder = (CAViewHolder) holder;

                if (notification.getIsSeen() == 0) {
                    ((CAViewHolder) holder).rlMain.setBackgroundColor(ContextCompat.getColor(context, R.color.colorTabUnselected));
                } else {
                    ((CAViewHolder) holder).rlMain.setBackgroundColor(ContextCompat.getColor(context, android.R.color.transparent));
                }

                ImageView hackDp = hackViewHolder.ivDp;
                hackDp.setBackgroundResource(R.drawable.bg_rectangle_white);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(context.getResources().getDimensionPixelOffset(R.dimen.margin_60_dp), context.getResources().getDimensionPixelOffset(R.dimen.margin_60_dp));
                params.leftMargin = context.getResources().getDimensionPixelOffset(R.dimen.margin_10_dp);
                params.rightMargin = context.getResources().getDimensionPixelOffset(R.dimen.margin_8_dp);
                params.topMargin = context.getResources().getDimensionPixelOffset(R.dimen.margin_8_dp);
                params.bottomMargin = context.getResources().getDimensionPixelOffset(R.dimen.margin_10_dp);
                hackDp.setLayoutParams(params);
                hackDp.setPadding(0, 0, 0, 0);
                hackDp.setScaleType(ImageView.ScaleType.FIT_XY);
                Glide.with(context)
                        .load(notification.getLink())
                        .apply(new RequestOptions().override(hackDp.getWidth(), hackDp.getHeight()).placeholder(R.color.colorLightGrey))
                        .into(hackDp);

                hackViewHolder.tvName.setText(notification.getTitle());
                // SC shows the details text verbatim. BW wraps it, so details "First Place" gives
                // "Congratulations on securing First Place title."; the other four use fixed
                // sentences.
                switch (notification.getType()) {
                    case "SS":
                        hackViewHolder.tvLastMessage.setText("Submission of projects has been started.");
                        break;

                    case "SC":
                        hackViewHolder.tvLastMessage.setText(notification.getDetails());
                        break;

                    case "RD":
                        hackViewHolder.tvLastMessage.setText("Results has been declared.");
                        break;

                    case "HP":
                        hackViewHolder.tvLastMessage.setText("Your hackathon is now live.");
                        break;

                    case "RE":
                        hackViewHolder.tvLastMessage.setText("Registration has been closed.");
                        break;

                    case "BW":
                        fetchedMsg = "Congratulations on securing " + notification.getDetails() + " title.";
                        hackViewHolder.tvLastMessage.setText(fetchedMsg);
                        break;
                }
                hackViewHolder.tvTimestamp.setText(context.getString(R.string.invite_timestamp, Tools.getTimeElapsed(notification.getTimestamp())));
                break;

            // Loading is a list entry used as a footer placeholder. Binding only makes its
            // progress bar visible.
            case "Loading":
                OthersViewHolder nLoadingViewHolder = (OthersViewHolder) holder;
                nLoadingViewHolder.pbLoading.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * The count includes any "Loading" placeholder entries, since they sit in the same list.
     */
    @Override
    public int getItemCount() {
        return notificationList.size();
    }

    /**
     * Groups type strings by holder class: GN and UA give 0, NI, NP and JI give 1, Loading gives
     * 2, and every other string gives 3, including the CA, JA/JS and hackathon groups. A switch on
     * a String throws a NullPointerException for a null type, so getType must never return null.
     */
    @Override
    public int getItemViewType(int position) {
        switch (notificationList.get(position).getType()) {
            case "GN":
            case "UA":
                return 0;

            case "NI":
            case "NP":
            case "JI":
                return 1;

            case "Loading":
                return 2;

            default:
                return 3;
        }
    }

    /**
     * Invitation accept request to server
     * @param fromId    ID of the user to whom the request belongs to
     * @param position  position of the notification in the list
     */
    private void acceptInvitation(final String fromId, final String name, final int position) {
        // The dialog cannot be cancelled, so the user cannot start a second request on this row
        // while one is pending. Both callbacks dismiss it.
        final ProgressDialog pb = getProgressDialog();
        pb.show();
        // The notice id is read before the asynchronous call, so the callback marks this notice
        // even if the list changes in the meantime.
        final int nid = notificationList.get(position).getNid();
        // Sends the sender's id with action value 1. The reply body is read as plain text, and
        // only "Revoked", "Failed" and "Success" are acted on. Any other text, or a null body
        // (which Retrofit returns for non-2xx responses), only closes the dialog.
        Tools.getApi(context).updateNetworkStats(fromId, 1).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                pb.dismiss();
                if (response.body() != null) {
                    try {
                        // string() reads and consumes the body, so it is read once into a local
                        // variable before matching. A read error is only printed.
                        String string = response.body().string();
                        switch (string) {
                            // The sender withdrew the request: the notice is marked 2, the user is
                            // removed from NS lists 1 and 3, and the row is redrawn with its
                            // buttons hidden.
                            case "Revoked":
                                Tools.setNoticeSeen(context, nid, 2);
                                db.deleteUserFromNS(fromId, 1);
                                db.deleteUserFromNS(fromId, 3);
                                FragmentNotifications.callbackNotification.setInviteStatus(position);
                                Toast.makeText(context, "User has cancelled the request", Toast.LENGTH_SHORT).show();
                                break;

                            case "Failed":
                                Toast.makeText(context, "Something went wrong", Toast.LENGTH_SHORT).show();
                                break;

                            // The local tables are changed before the fragment redraws the row.
                            // The rebind then finds the user in list 0 and shows "Connected …"
                            // instead of the invitation text. The date is formatted with the
                            // date_format string resource in the default locale. The local
                            // broadcasts ask any listeners for "fetchChats" and "fetchMessages" to
                            // reload.
                            case "Success":
                                db.deleteUserFromNS(fromId, 1);
                                db.deleteUserFromNS(fromId, 3);
                                db.insertNSUser(fromId, new SimpleDateFormat(context.getString(R.string.date_format), Locale.getDefault()).format(new Date()), 0);
                                Tools.setNoticeSeen(context, nid, 2);

                                FragmentNotifications.callbackNotification.setInviteStatus(position);
                                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("fetchChats"));
                                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("fetchMessages"));
                                Toast.makeText(context, "You are connected with " + name + " now", Toast.LENGTH_SHORT).show();
                                break;
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            // A network failure only closes the dialog. No notice or table is changed, so the
            // buttons stay and the user can tap again.
            @Override
            public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                pb.dismiss();
            }
        });
    }

    /**
     * Invitation ignore request
     * @param fromId ID of the user to whom the request belongs to
     * @param position Position of the notification in the list
     */
    private void ignoreInvitation(final String fromId, final int position) {
        // Same flow as acceptInvitation but with action value 2. The notice id is again captured
        // before the call.
        final ProgressDialog pb = getProgressDialog();
        pb.show();
        final int nid = notificationList.get(position).getNid();
        Tools.getApi(context).updateNetworkStats(fromId, 2).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                pb.dismiss();
                if (response.body() != null) {
                    try {
                        String string = response.body().string();
                        // Unlike acceptInvitation, any reply other than "Revoked" or "Success",
                        // including "Failed", reaches the default toast.
                        switch (string) {
                            case "Revoked":
                                Tools.setNoticeSeen(context, nid, 2);
                                db.deleteUserFromNS(fromId, 1);
                                db.deleteUserFromNS(fromId, 3);
                                FragmentNotifications.callbackNotification.setInviteStatus(position);
                                Toast.makeText(context, "User has cancelled the request", Toast.LENGTH_SHORT).show();
                                break;

                            // Ignoring removes the user from lists 1 and 3 but adds nothing to
                            // list 0. No toast or broadcast is sent.
                            case "Success":
                                db.deleteUserFromNS(fromId, 1);
                                db.deleteUserFromNS(fromId, 3);
                                Tools.setNoticeSeen(context, nid, 2);
                                FragmentNotifications.callbackNotification.setInviteStatus(position);
                                break;

                            default:
                                Toast.makeText(context, "Something went wrong", Toast.LENGTH_SHORT).show();
                                break;
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                pb.dismiss();
            }
        });
    }

    /**
     * Asks the server to add a project
     * into the user's portfolio.
     *
     * @param pid ID of the project to be added in portfolio.
     */
    private void checkSubscription(final String pid, final int position) {
        // The offline check happens before any dialog is shown, so an offline tap only produces a
        // toast and starts no request.
        if (context != null) {
            if (!Tools.isOnline(context)) {
                Toast.makeText(context, "No internet connection", Toast.LENGTH_SHORT).show();
                return;
            }
        }
        // Built inline with the same style, message and non-cancellable setting as
        // getProgressDialog, then shown at once.
        final ProgressDialog progressDialog = new ProgressDialog(context, R.style.MyAlertDialogStyle);
        progressDialog.setMessage("Please wait...");
        progressDialog.setCancelable(false);
        progressDialog.show();

        // Success is judged only by the HTTP status. The body is never read.
        Tools.getApi(context).postCredits(pid, null, null, null, 0, null, 42).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                progressDialog.dismiss();
                if (response.isSuccessful()) {
                    Toast.makeText(context, "Added to Portfolio", Toast.LENGTH_SHORT).show();
                    if (progressDialog.isShowing())
                        progressDialog.dismiss();
                    // On success the fragment redraws the row and a local "fetchMyProjects"
                    // broadcast asks the project list to reload. Marking the notice seen is left
                    // to the click handler.
                    FragmentNotifications.callbackNotification.setInviteStatus(position);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("fetchMyProjects"));
                } else {
                    Toast.makeText(context, "Something went wrong", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                progressDialog.dismiss();
                Toast.makeText(context, "Something went wrong", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Shows the details of the package opted,
     * inside a dialog.
     *
     * @param type  Type of the package
     */
    private void showDialogPackDetails(final String type, final int credits) {
        // Builds a dialog_payment_done dialog. "Yearly" selects the pack_subscription text and
        // amount 100, and any other type selects project_subscription and amount 20.
        final Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.dialog_payment_done);

        TextView tvDetails = dialog.findViewById(R.id.tvDetails);
        TextView tvContinue = dialog.findViewById(R.id.tvContinue);
        final int amount;
        switch (type) {
            case "Yearly":
                tvDetails.setText(context.getResources().getString(R.string.pack_subscription));
                amount = 100;
                break;

            default:
                tvDetails.setText(context.getResources().getString(R.string.project_subscription));
                amount = 20;
                break;
        }

        tvContinue.setText("Continue to Pay");
        // Continue opens ActivitySubscribe with amount, credits, type and the fromPaymentsActivity
        // flag, then closes the dialog.
        tvContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, ActivitySubscribe.class);
                intent.putExtra("Amount", amount);
                intent.putExtra("Credits", credits);
                intent.putExtra("Type", type);
                intent.putExtra("fromPaymentsActivity", true);
                context.startActivity(intent);
                dialog.dismiss();
            }
        });

        // The width is nine tenths of the screen using integer division: 1080 pixels gives 1080/10
        // = 108, times 9 = 972. The dialog is shown and resized only when it has a window.
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        if (dialog.getWindow() != null) {
            layoutParams.copyFrom(dialog.getWindow().getAttributes());
            layoutParams.width = (int) (context.getResources().getDisplayMetrics().widthPixels / 10) * 9;
            dialog.show();
            dialog.getWindow().setAttributes(layoutParams);
        }
    }

    /**
     * Asks the server to decrement the projects left
     * for the subscription.
     */
    private void decrementProjectsLeft() {
        // Sends unlinkFile with a null first argument and the value 6. Both callbacks are empty,
        // so the result and any failure are ignored.
        Tools.getApi(context).unlinkFile(null, 6).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {

            }

            @Override
            public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {

            }
        });
    }

    /**
     * Notify the current user's jury acceptance
     * invitation to a hackathon.
     *
     * @param nid       Notification ID from server
     * @param to        ID of the user who sent the invitation
     * @param hackName  Name of the hackathon
     * @param pos       Position of the notification in the ArrayList
     */
    private void acceptJuryInvitation(final int nid, final String to, final String hackName,
                                      final int pos) {
        // Shown before the request and closed in both callbacks.
        final ProgressDialog progressDialog = getProgressDialog();
        progressDialog.show();

        // The notice is marked 2 only once the server call succeeds.
        // The local profile's first name is sent as the accepting juror's name.
        String name = db.getProfile().getFirstName();
        // Sends the inviter's id and the local first name with the value 15. Success is judged by
        // HTTP status alone.
        Tools.getApi(context).acceptInvitation(to, name, 15).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                progressDialog.dismiss();
                if (response.isSuccessful()) {
                    // Marks the notice 2 and asks the fragment to redraw position pos. The JI bind
                    // hides accept for flag 2.
                    Tools.setNoticeSeen(context, nid, 2);
                    FragmentNotifications.callbackNotification.setInviteStatus(pos);
                    Toast.makeText(context, "You have approved to be a jury at " + hackName + " hackathon", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(context, "Something went wrong", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                progressDialog.dismiss();
                Toast.makeText(context, "Something went wrong", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Returns the dialog unshown, so each caller decides when to show it. Being non-cancellable,
     * it stays until a callback dismisses it.
     */
    private ProgressDialog getProgressDialog() {
        final ProgressDialog progressDialog = new ProgressDialog(context, R.style.MyAlertDialogStyle);
        progressDialog.setMessage("Please wait...");
        progressDialog.setCancelable(false);
        return progressDialog;
    }

    /**
     * Views of item_notice, used by GN and UA rows.
     */
    public static class GNViewHolder extends RecyclerView.ViewHolder {
        private RelativeLayout rlMain;
        private ImageView ivThumbnail;
        private TextView tvTitle;
        private TextView tvTimestamp;

        GNViewHolder(View view) {
            super(view);
            rlMain = view.findViewById(R.id.rlMain);
            ivThumbnail = view.findViewById(R.id.ivThumbnail);
            tvTitle = view.findViewById(R.id.tvTitle);
            tvTimestamp = view.findViewById(R.id.tvTimestamp);
        }
    }

    /**
     * Views of item_invite. NI, NP and JI rows share this holder, so each of those bind cases
     * resets the visibility and listeners it uses.
     */
    public static class NIViewHolder extends RecyclerView.ViewHolder {
        private ConstraintLayout rlMain;
        private ImageView ivDp;
        private TextView tvName, tvHeadline, tvMutualConnections;
        private TextView tvTimestamp, tvAccept, tvIgnore;
        private RelativeLayout rlInfo;

        NIViewHolder(View view) {
            super(view);
            rlMain = view.findViewById(R.id.rlMain);
            ivDp = view.findViewById(R.id.ivDp);
            tvName = view.findViewById(R.id.tvName);
            tvHeadline = view.findViewById(R.id.tvHeadline);
            tvMutualConnections = view.findViewById(R.id.tvMutualConnections);
            tvTimestamp = view.findViewById(R.id.tvTimestamp);
            tvAccept = view.findViewById(R.id.tvAccept);
            tvIgnore = view.findViewById(R.id.tvIgnore);
            rlInfo = view.findViewById(R.id.rlInfo);
        }
    }

    /**
     * Views of item_notice_2, used by every type outside groups 0 to 2. Binding replaces ivDp's
     * layout params, padding and scale type depending on the row's type.
     */
    public static class CAViewHolder extends RecyclerView.ViewHolder {
        public ImageView ivDp;
        TextView tvName;
        TextView tvLastMessage;
        TextView tvTimestamp;
        private RelativeLayout rlMain;

        CAViewHolder(View view) {
            super(view);
            rlMain = view.findViewById(R.id.rlMain);
            ivDp = view.findViewById(R.id.ivDp);
            tvName = view.findViewById(R.id.tvName);
            tvLastMessage = view.findViewById(R.id.tvLastMessage);
            tvTimestamp = view.findViewById(R.id.tvTimestamp);
        }
    }

    /**
     * Holds only the progress bar of the "Loading" placeholder row.
     */
    public static class OthersViewHolder extends RecyclerView.ViewHolder {
        ProgressBar pbLoading;

        OthersViewHolder(View view) {
            super(view);
            pbLoading = view.findViewById(R.id.pbLoading);
        }
    }
}
