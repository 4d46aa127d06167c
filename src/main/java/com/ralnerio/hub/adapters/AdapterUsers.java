/*
 * Binds a list of User records into one RecyclerView that mixes three row layouts: person rows,
 * company rows and a progress-bar row, chosen per item by getItemViewType and inflated by
 * onCreateViewHolder. The constructor reads the local profile's sql id once. Binding compares each
 * person with that id and with network states stored in DatabaseHelper to decide whether the row
 * offers Connect, Message or a grey Request Sent label. The adapter-wide type integer picks the
 * secondary text, the row width and whether a close icon appears. Connect taps go through
 * sendInvite, whose server reply updates both the local database and the tapped row. Close taps
 * report to the server through updateSuggestion and ask FragmentInvitations to drop the user.
 */
package com.ralnerio.hub.adapters;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.ralnerio.hub.ActivityChat;
import com.ralnerio.hub.ActivityChats;
import com.ralnerio.hub.ActivityCompany;
import com.ralnerio.hub.ActivityInvites;
import com.ralnerio.hub.ActivityProfile;
import com.ralnerio.hub.R;
import com.ralnerio.hub.data.DatabaseHelper;
import com.ralnerio.hub.data.SharedPreference;
import com.ralnerio.hub.fragments.FragmentInvitations;
import com.ralnerio.hub.models.Chat;
import com.ralnerio.hub.models.User;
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

public class AdapterUsers extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    private ArrayList<User> userList;
    /**
     * Mode chosen by the caller for the whole list; the values acted on are 0, 1, 2, 4, 5, 7 and
     * 8, and any other value leaves the secondary text hidden.
     */
    private int type;
    private DatabaseHelper db;
    /**
     * Sql id of the local profile from DatabaseHelper; a row whose user has this id hides its
     * mutual, connect and message views.
     */
    private String myId;

    public AdapterUsers(Context context, ArrayList<User> userList, int type) {
        this.context = context;
        this.userList = userList;
        this.type = type;
        db = new DatabaseHelper(context);
        myId = db.getProfile().getSqlId();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // View type codes match getItemViewType: 0 is a person, 1 is the progress bar and 2 is a
        // company; any other value also falls to the company layout.
        if (viewType == 0) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_person, parent, false);
            return new UsersViewHolder(v);
        } else if (viewType == 1) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_progress_bar, parent, false);
            return new OthersViewHolder(v);
        } else {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_company, parent, false);
            return new CompaniesViewHolder(v);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Branch order here repeats getItemViewType exactly, so each cast below matches the holder
        // created for this position; changing one check without the other would throw
        // ClassCastException.
        final User user = userList.get(position);
        if (user.getPrivacies() != null && user.getPrivacies().equals("1")) {
            ((OthersViewHolder) holder).pbLoading.setVisibility(View.VISIBLE);
        } else if (user.getType() == 3) {
            // Holders are recycled, so both branches reset padding and background: a logo is drawn
            // edge to edge on a transparent background, while the fallback icon gets 30 px of
            // padding on a white rectangle.
            if (!user.getDp().equals("")) {
                ((CompaniesViewHolder) holder).ivDp.setPadding(0, 0, 0, 0);
                ((CompaniesViewHolder) holder).ivDp.setBackgroundResource(android.R.color.transparent);
                // Glide sizes the request to the view's current width and height and shows the
                // company icon until the image arrives.
                Glide.with(context).load(user.getDp()).apply(new RequestOptions().override(((CompaniesViewHolder) holder).ivDp.getWidth(),
                        ((CompaniesViewHolder) holder).ivDp.getHeight()).placeholder(R.drawable.ic_company))
                        .into(((CompaniesViewHolder) holder).ivDp);
            } else {
                ((CompaniesViewHolder) holder).ivDp.setPadding(30, 30, 30, 30);
                ((CompaniesViewHolder) holder).ivDp.setBackgroundResource(R.drawable.bg_rectangle_white);
                ((CompaniesViewHolder) holder).ivDp.setImageResource(R.drawable.ic_company);
            }
            ((CompaniesViewHolder) holder).tvName.setText(user.getFirstName());
            ((CompaniesViewHolder) holder).tvHeadline.setText(user.getHeadline());
            ((CompaniesViewHolder) holder).llInfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, ActivityCompany.class);
                    // The company screen is keyed by the username, not the sql id.
                    intent.putExtra("c_name", user.getUsername());
                    context.startActivity(intent);
                }
            });
        } else {
            // Same reset as for companies, but person pictures are cropped to a circle and fall
            // back to the user icon on a white oval.
            if (!user.getDp().equals("")) {
                ((UsersViewHolder) holder).ivDp.setBackgroundResource(android.R.color.transparent);
                Glide.with(context).load(user.getDp()).apply(new RequestOptions().override(((UsersViewHolder) holder).ivDp.getWidth(),
                        ((UsersViewHolder) holder).ivDp.getHeight()).circleCrop().placeholder(R.drawable.ic_user))
                        .into(((UsersViewHolder) holder).ivDp);
            } else {
                ((UsersViewHolder) holder).ivDp.setBackgroundResource(R.drawable.bg_oval_white);
                ((UsersViewHolder) holder).ivDp.setImageResource(R.drawable.ic_user);
            }
            ((UsersViewHolder) holder).tvName.setText(user.getFirstName().concat(" ").concat(user.getLastName()));
            // Headline fallback chain: the user's own headline; else, when college is not -1, a
            // student or faculty line built from the college name (user type 0 counts as student,
            // any other type as faculty); else a fixed generic label.
            if (!user.getHeadline().equals("")) {
                ((UsersViewHolder) holder).tvHeadline.setVisibility(View.VISIBLE);
                ((UsersViewHolder) holder).tvHeadline.setText(user.getHeadline());
            } else if (user.getCollege() != -1) {
                ((UsersViewHolder) holder).tvHeadline.setVisibility(View.VISIBLE);
                if (user.getType() == 0) {
                    ((UsersViewHolder) holder).tvHeadline.setText(context.getString(R.string.student_at, user.getCollegeName()));
                } else {
                    ((UsersViewHolder) holder).tvHeadline.setText(context.getString(R.string.faculty_at, user.getCollegeName()));
                }
            } else {
                ((UsersViewHolder) holder).tvHeadline.setVisibility(View.VISIBLE);
                ((UsersViewHolder) holder).tvHeadline.setText("GrowVation User");
            }
            // The secondary line depends on the adapter type: 1 and 2 pass referralCode to
            // Tools.getTimeElapsed, and 4 and 5 read it as a '~'-separated keyword list, so
            // 'java~sql' is shown as 'java, sql'.
            if (type == 0) {
                ((UsersViewHolder) holder).tvMutualConnections.setVisibility(View.VISIBLE);
                ((UsersViewHolder) holder).tvMutualConnections.setText(context.getString(R.string.mutual_connections, user.getMutualConnections()));
            } else if (type == 1 || type == 2) {
                ((UsersViewHolder) holder).tvMutualConnections.setVisibility(View.VISIBLE);
                ((UsersViewHolder) holder).tvMutualConnections.setText(Tools.getTimeElapsed(user.getReferralCode()));
            } else if (type == 4 || type == 5) {
                // Only types 4 and 7 set a width on the layout params, half and a third of the
                // screen; on a 1080 px screen type 4 gives 540 px and type 7 gives 360 px.
                if (type == 4) {
                    ((UsersViewHolder) holder).llMain.getLayoutParams().width = context.getResources().getDisplayMetrics().widthPixels / 2;
                }
                ((UsersViewHolder) holder).tvMutualConnections.setVisibility(View.VISIBLE);
                ((UsersViewHolder) holder).tvMutualConnections.setText(context.getString(R.string.keywords_matched_2, user.getReferralCode().replaceAll("~", ", ")));
            } else if (type == 7) {
                ((UsersViewHolder) holder).tvMutualConnections.setVisibility(View.GONE);
                ((UsersViewHolder) holder).llMain.getLayoutParams().width = context.getResources().getDisplayMetrics().widthPixels / 3;
            } else {
                ((UsersViewHolder) holder).tvMutualConnections.setVisibility(View.GONE);
            }
            // Each branch sets visibility, text and background of both buttons because recycled
            // holders keep the previous row's state. State 0 is what sendInvite stores after
            // 'Success', and state 3 after 'Invitation Sent' or 'Already sent'. So connected users
            // see Message and pending invites see Request Sent.
            if (user.getSqlId().equals(myId)) {
                ((UsersViewHolder) holder).tvMutualConnections.setVisibility(View.GONE);
                ((UsersViewHolder) holder).tvConnect.setVisibility(View.INVISIBLE);
                ((UsersViewHolder) holder).tvMessage.setVisibility(View.GONE);
                ((UsersViewHolder) holder).tvMessage.setText("Message");
            } else if (db.userExistInNS(user.getSqlId(), 0)) {
                ((UsersViewHolder) holder).tvConnect.setVisibility(View.GONE);
                ((UsersViewHolder) holder).tvMessage.setVisibility(View.VISIBLE);
                ((UsersViewHolder) holder).tvMessage.setText("Message");
                ((UsersViewHolder) holder).tvMessage.setBackground(((UsersViewHolder) holder).messageBackground);
            } else if (db.userExistInNS(user.getSqlId(), 3)) {
                ((UsersViewHolder) holder).tvMessage.setVisibility(View.VISIBLE);
                ((UsersViewHolder) holder).tvMessage.setText("Request Sent");
                ((UsersViewHolder) holder).tvMessage.setBackground(context.getResources().getDrawable(R.drawable.bg_stroke_grey));
                ((UsersViewHolder) holder).tvConnect.setVisibility(View.GONE);
            } else {
                ((UsersViewHolder) holder).tvConnect.setVisibility(View.VISIBLE);
                ((UsersViewHolder) holder).tvMessage.setVisibility(View.GONE);
                ((UsersViewHolder) holder).tvMessage.setText("Message");
                ((UsersViewHolder) holder).tvMessage.setBackground(((UsersViewHolder) holder).messageBackground);
            }
            // Only type 8 shows the close icon; INVISIBLE rather than GONE keeps its space in the
            // row.
            if (type == 8) {
                ((UsersViewHolder) holder).ivClose.setVisibility(View.VISIBLE);
            } else {
                ((UsersViewHolder) holder).ivClose.setVisibility(View.INVISIBLE);
            }
            ((UsersViewHolder) holder).llInfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, ActivityProfile.class);
                    // ActivityProfile receives the sql id under the key 'User Id'.
                    intent.putExtra("User Id", user.getSqlId());
                    context.startActivity(intent);
                }
            });
            ((UsersViewHolder) holder).tvConnect.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // In type 8 the connect tap also calls updateSuggestion with accept 1 for the
                    // user's id, not the sql id, before sending the invite.
                    if (type == 8) {
                        updateSuggestion(user.getId(), 1);
                    }
                    sendInvite(user.getSqlId(), (UsersViewHolder) holder);
                }
            });
            ((UsersViewHolder) holder).tvMessage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The label doubles as state: taps on a 'Request Sent' button fall through and
                    // do nothing.
                    if (((UsersViewHolder) holder).tvMessage.getText().toString().equals("Message")) {   //To -> chat activity
                        // Messaging is gated on the beta flag in SharedPreference; without it only
                        // a toast is shown.
                        if (new SharedPreference(context).isBetaUser()) {
                            // A null Invite chat opens ActivityChat with a fresh Chat built from
                            // the user; a stored one with status 0 opens the chats list, and any
                            // other status opens the ignored-invites screen.
                            if (db.getChat(user.getSqlId(), "Invite") == null) {
                                Intent intent = new Intent(context, ActivityChat.class);
                                intent.putExtra("uid", user.getSqlId());
                                intent.putExtra("isConnection", true);
                                Chat chat;
                                // The display name is the first name alone when the last name is
                                // empty, otherwise first and last joined by one space.
                                chat = new Chat(user.getSqlId(), user.getFirstName() + (user.getLastName().equals("") ? "" : " " + user.getLastName()),
                                        user.getDp(), 0, 0, user.getHeadline(),
                                        "0000-00-00 00:00:00", "Chat", 0, 0, 0, 0);
                                intent.putExtra("chat", chat);
                                context.startActivity(intent);
                            } else if (db.getChat(user.getSqlId(), "Invite").getStatus() == 0) {   //To -> chats screen
                                context.startActivity(new Intent(context, ActivityChats.class));
                            } else {   //To -> Ignored invites
                                Intent intent = new Intent(context, ActivityInvites.class);
                                intent.putExtra("type", "Ignored Invites");
                                context.startActivity(intent);
                            }
                        } else    //Not a beta user
                            Toast.makeText(context, "Messaging feature has been disabled for now", Toast.LENGTH_SHORT).show();
                    }
                }
            });
            ((UsersViewHolder) holder).ivClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reports a dismissal with accept 0, then removes the user through the static
                    // callback on FragmentInvitations, which must be set before this tap.
                    updateSuggestion(user.getId(), 0);
                    FragmentInvitations.callback.removeUserFromSuggestions(user);
                }
            });
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Same checks and order as onBindViewHolder: privacies equal to '1' marks the loading row
        // before the user type is looked at, user type 3 is a company, and everything else is a
        // person.
        User user = userList.get(position);
        if (user.getPrivacies() != null && user.getPrivacies().equals("1")) {
            return 1;
        } else if (user.getType() == 3) {
            return 2;
        } else {
            return 0;
        }
    }

    @Override
    public int getItemCount() {
        return userList.size();
    }

    /**
     * Sends action 4 for the given sql id through Tools.getApi and updates the row and the local
     * network table from the plain-text reply. A non-cancelable progress dialog covers the call
     * and is dismissed in both callbacks.
     */
    private void sendInvite(final String uid, final UsersViewHolder holder) {    //SQL_ID
        final ProgressDialog progressDialog = getProgressDialog();
        progressDialog.show();
        Tools.getApi(context).updateNetworkStats(uid, 4).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                progressDialog.dismiss();
                // A null body leaves the row untouched; reading the body can throw IOException,
                // which is only logged.
                if (response.body() != null) {
                    try {
                        switch (response.body().string()) {
                            // Stores the user locally with state 3 and today's date in
                            // R.string.date_format. The row switches to the grey Request Sent
                            // label, matching what onBindViewHolder shows after a rebind.
                            case "Invitation Sent":
                                db.insertNSUser(uid, new SimpleDateFormat(context.getString(R.string.date_format), Locale.getDefault()).format(new Date()), 3);
                                holder.tvMessage.setVisibility(View.VISIBLE);
                                holder.tvMessage.setText("Request Sent");
                                holder.tvMessage.setBackground(context.getResources().getDrawable(R.drawable.bg_stroke_grey));
                                holder.tvConnect.setVisibility(View.GONE);
                                Toast.makeText(context, "Request sent", Toast.LENGTH_SHORT).show();
                                break;
                            // Replaces any state-1 entry with state 0, so later binds show
                            // Message.
                            case "Success":
                                holder.tvConnect.setVisibility(View.GONE);
                                holder.tvMessage.setVisibility(View.VISIBLE);
                                db.deleteUserFromNS(uid, 1);
                                db.insertNSUser(uid, new SimpleDateFormat(context.getString(R.string.date_format), Locale.getDefault()).format(new Date()), 0);
                                Toast.makeText(context, "You are connected now", Toast.LENGTH_SHORT).show();
                                break;
                            // Only the buttons change; nothing is written locally.
                            case "Already connected":
                                holder.tvConnect.setVisibility(View.GONE);
                                holder.tvMessage.setVisibility(View.VISIBLE);
                                break;
                            // Handled the same as 'Invitation Sent', including the toast.
                            case "Already sent":
                                db.insertNSUser(uid, new SimpleDateFormat(context.getString(R.string.date_format), Locale.getDefault()).format(new Date()), 3);
                                holder.tvMessage.setVisibility(View.VISIBLE);
                                holder.tvMessage.setText("Request Sent");
                                holder.tvMessage.setBackground(context.getResources().getDrawable(R.drawable.bg_stroke_grey));
                                holder.tvConnect.setVisibility(View.GONE);
                                Toast.makeText(context, "Request sent", Toast.LENGTH_SHORT).show();
                                break;
                            // Any other reply restores the Connect button.
                            default:
                                holder.tvConnect.setVisibility(View.VISIBLE);
                                holder.tvMessage.setVisibility(View.GONE);
                                Toast.makeText(context, "Something went wrong", Toast.LENGTH_SHORT).show();
                                break;
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                progressDialog.dismiss();
                Toast.makeText(context, "Something went wrong", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Report on a suggestion with no result handling: accept is 1 from a connect tap and 0 from
     * the close icon, and both callbacks are empty, so failures are not surfaced.
     */
    private void updateSuggestion(int suggestionId, int accept) {
        Tools.getApi(context).updateSuggestion(suggestionId, accept, 12).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
            }
        });
    }

    /**
     * Each call builds a new dialog; setCancelable(false) stops back presses from dismissing it
     * before the reply.
     */
    private ProgressDialog getProgressDialog() {
        ProgressDialog pd = new ProgressDialog(context, R.style.MyAlertDialogStyle);
        pd.setMessage("Please wait...");
        pd.setCancelable(false);
        return pd;
    }

    public static class UsersViewHolder extends RecyclerView.ViewHolder {

        private ImageView ivDp;
        private TextView tvName, tvHeadline, tvMutualConnections, tvConnect, tvMessage;
        private LinearLayout llMain, llInfo;
        private ImageView ivClose;
        private Drawable messageBackground;

        UsersViewHolder(View itemView) {
            super(itemView);
            ivDp = itemView.findViewById(R.id.ivDp);
            tvName = itemView.findViewById(R.id.tvName);
            tvHeadline = itemView.findViewById(R.id.tvHeadline);
            tvMutualConnections = itemView.findViewById(R.id.tvMutualConnections);
            tvConnect = itemView.findViewById(R.id.tvConnect);
            tvMessage = itemView.findViewById(R.id.tvMessage);
            llMain = itemView.findViewById(R.id.llMain);
            llInfo = itemView.findViewById(R.id.llInfo);
            ivClose = itemView.findViewById(R.id.ivClose);
            // Background from the inflated layout, kept so binding can restore it on a recycled
            // row after the grey Request Sent stroke replaced it.
            messageBackground = tvMessage.getBackground();
        }
    }

    public static class OthersViewHolder extends RecyclerView.ViewHolder {

        ProgressBar pbLoading;

        OthersViewHolder(View itemView) {
            super(itemView);
            pbLoading = itemView.findViewById(R.id.pbLoading);
        }
    }

    public static class CompaniesViewHolder extends RecyclerView.ViewHolder {

        private ImageView ivDp;
        private TextView tvName, tvHeadline;
        private LinearLayout llInfo;

        CompaniesViewHolder(View itemView) {
            super(itemView);
            ivDp = itemView.findViewById(R.id.ivDp);
            tvName = itemView.findViewById(R.id.tvName);
            tvHeadline = itemView.findViewById(R.id.tvHeadline);
            llInfo = itemView.findViewById(R.id.llInfo);
        }
    }
    
}
