/*
 * Shows users in a RecyclerView as connection rows or invitation rows, chosen once by the type
 * given to the constructor, with a progress-bar row for any user whose privacies value is "1".
 * Binding fills each row from the User and from timestamps read through DatabaseHelper, and wires
 * taps to open a profile or a chat, or to start a connection action. Accepting, ignoring and
 * removing each post a network-stats update through the API from Tools. On the server's text reply
 * they update the local tables and tell the static FragmentInvitations callback to move or drop
 * the user, while a blocking progress dialog covers each request.
 */
package com.ralnerio.hub.adapters;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.PopupMenu;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.ralnerio.hub.ActivityChat;
import com.ralnerio.hub.ActivityChats;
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

/**
 * The list passed in is stored by reference, so the caller and this adapter share it, and
 * RecyclerView only redraws after the usual notify calls.
 */
public class AdapterNetwork extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Used for Glide, string resources, toasts, starting activities and building dialogs, so it
     * has to be a Context that can show dialogs, which in Android means an Activity.
     */
    private Context context;
    private ArrayList<User> userList;
    /**
     * 0 binds connection rows and 1 binds invitation rows. Any other value still gets view
     * holders, since onCreateViewHolder falls back to the progress-bar layout, but
     * onBindViewHolder leaves those rows as inflated.
     */
    private int type;
    /**
     * Opened per adapter instance. Rows read timestamps and chats from it, and the network
     * callbacks below delete and insert rows in it.
     */
    private DatabaseHelper db;

    /**
     * Holds the views of item_connection. Each id must exist in that layout, or findViewById gives
     * null and binding fails on first use.
     */
    public static class ConnectionsViewHolder extends RecyclerView.ViewHolder {
        private ImageView ivDp;
        private TextView tvName;
        private TextView tvHeadline;
        private TextView tvTimestamp;
        private ImageView ivOverflow;
        private TextView tvMessage;
        private RelativeLayout rlInfo;

        ConnectionsViewHolder(View view) {
            super(view);
            ivDp = (ImageView) view.findViewById(R.id.ivDp);
            tvName = (TextView) view.findViewById(R.id.tvName);
            tvHeadline = (TextView) view.findViewById(R.id.tvHeadline);
            tvTimestamp = (TextView) view.findViewById(R.id.tvTimestamp);
            ivOverflow = (ImageView) view.findViewById(R.id.ivOverflow);
            tvMessage = (TextView) view.findViewById(R.id.tvMessage);
            rlInfo = (RelativeLayout) view.findViewById(R.id.rlInfo);
        }
    }

    /**
     * Holds the views of item_invite, including the Accept and Ignore labels that drive
     * acceptInvitation and ignoreInvitation.
     */
    public static class InvitesViewHolder extends RecyclerView.ViewHolder {
        private ImageView ivDp;
        private TextView tvName;
        private TextView tvHeadline;
        private TextView tvMutualConnections;
        private TextView tvTimestamp;
        private TextView tvAccept;
        private TextView tvIgnore;
        private RelativeLayout rlInfo;

        InvitesViewHolder(View view) {
            super(view);
            ivDp = (ImageView) view.findViewById(R.id.ivDp);
            tvName = (TextView) view.findViewById(R.id.tvName);
            tvHeadline = (TextView) view.findViewById(R.id.tvHeadline);
            tvMutualConnections = (TextView) view.findViewById(R.id.tvMutualConnections);
            tvTimestamp = (TextView) view.findViewById(R.id.tvTimestamp);
            tvAccept = (TextView) view.findViewById(R.id.tvAccept);
            tvIgnore = (TextView) view.findViewById(R.id.tvIgnore);
            rlInfo = (RelativeLayout) view.findViewById(R.id.rlInfo);
        }
    }

    /**
     * Used for privacy rows and for any view type other than 0 or 1. It only exposes the progress
     * bar.
     */
    public static class OthersViewHolder extends RecyclerView.ViewHolder {
        ProgressBar pbLoading;

        OthersViewHolder(View view) {
            super(view);
            pbLoading = (ProgressBar) view.findViewById(R.id.pbLoading);
        }
    }

    public AdapterNetwork(Context context, ArrayList<User> userList, int type) {
        this.context = context;
        this.userList = userList;
        this.type = type;
        db = new DatabaseHelper(context);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Starts as null but every branch below assigns it, so the method never returns null.
        RecyclerView.ViewHolder viewHolder = null;

        // viewType comes from getItemViewType: 0 or 1 for normal rows, 3 for privacy rows, or
        // whatever other type value was passed in.
        if (viewType == 0) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_connection, parent, false);
            viewHolder = new ConnectionsViewHolder(view);
        } else if (viewType == 1) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_invite, parent, false);
            viewHolder = new InvitesViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_progress_bar, parent, false);
            viewHolder = new OthersViewHolder(view);
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder viewHolder, final int position) {
        final User user = userList.get(position);

        // This must stay identical to the test in getItemViewType, because the casts rely on it.
        // For example, with type 1 and privacies "1", getItemViewType returns 3, the holder is an
        // OthersViewHolder, and this branch casts to exactly that.
        if (user.getPrivacies() != null && user.getPrivacies().equals("1")) {
            OthersViewHolder holder = (OthersViewHolder) viewHolder;
            holder.pbLoading.setVisibility(View.VISIBLE);
        } else {
            // For rows that are not privacy rows the view type equals type, so the holder created
            // for position matches the cast chosen here.
            if (type == 0) {
                final ConnectionsViewHolder holder = (ConnectionsViewHolder) viewHolder;
                ImageView view = holder.ivDp;

                // getDp, getHeadline, getFirstName and getLastName are dereferenced directly, so
                // the User must carry non-null strings for them; an empty dp means no picture.
                if (!user.getDp().equals("")) {
                    // Holders are recycled, so the white oval set for a picture-less user must be
                    // cleared here, or it would stay behind the circle-cropped image.
                    view.setBackgroundResource(android.R.color.transparent);
                    Glide
                            .with(context)
                            .load(user.getDp())
                            .apply(new RequestOptions()
                                    .override(view.getWidth(), view.getHeight())
                                    .circleCrop()
                                    .placeholder(R.drawable.ic_user))
                            .into(view);
                } else {
                    // Setting both the background and the image resets any picture a recycled
                    // holder showed for an earlier user.
                    view.setBackgroundResource(R.drawable.bg_oval_white);
                    view.setImageResource(R.drawable.ic_user);
                }

                // A space is always inserted, so a user with first name "Ana" and empty last name
                // shows "Ana ".
                holder.tvName.setText(user.getFirstName().concat(" ").concat(user.getLastName()));
                // Headline text wins. With no headline, a college other than -1 gives a student or
                // faculty line chosen by getType: for example, headline "", college 5 and type 1
                // uses faculty_at with the college name. Otherwise the line is hidden.
                if (!user.getHeadline().equals("")) {
                    holder.tvHeadline.setVisibility(View.VISIBLE);
                    holder.tvHeadline.setText(user.getHeadline());
                } else if (user.getCollege() != -1) {
                    holder.tvHeadline.setVisibility(View.VISIBLE);

                    if (user.getType() == 0) {
                        holder.tvHeadline.setText(context.getString(R.string.student_at, user.getCollegeName()));
                    } else {
                        holder.tvHeadline.setText(context.getString(R.string.faculty_at, user.getCollegeName()));
                    }
                } else {
                    // Hiding explicitly matters because a recycled holder may still be visible
                    // with an older user's headline.
                    holder.tvHeadline.setVisibility(View.GONE);
                }

                // Category 0 is the one acceptInvitation inserts into when a connection is made,
                // so this shows the time since that insert.
                String timeElapsed = Tools.getTimeElapsed(db.getNSTimestamp(user.getSqlId(), 0));
                // getTimeElapsed may return null, and the connections row then shows "just now".
                // The invitations branch falls back the same way.
                if (timeElapsed == null) {
                    holder.tvTimestamp.setText(context.getString(R.string.connection_timestamp, "just now"));
                } else {
                    holder.tvTimestamp.setText(context.getString(R.string.connection_timestamp, timeElapsed));
                }

                // The info block and the avatar both open ActivityProfile with the user's SQL id
                // under "User Id".
                holder.rlInfo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(context, ActivityProfile.class);
                        intent.putExtra("User Id", user.getSqlId());
                        context.startActivity(intent);
                    }
                });

                holder.ivDp.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(context, ActivityProfile.class);
                        intent.putExtra("User Id", user.getSqlId());
                        context.startActivity(intent);
                    }
                });

                holder.tvMessage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Messaging is allowed only when the stored preference marks a beta user;
                        // everyone else gets a toast.
                        SharedPreference sp = new SharedPreference(context);
                        if (sp.isBetaUser()) {
                            // A null result means there is no local chat for this user, so a fresh
                            // Chat built from the user's fields is passed to ActivityChat.
                            Chat chat = db.getChat(user.getSqlId(), "Invite");
                            if (chat == null) {
                                Intent intent = new Intent(context, ActivityChat.class);
                                intent.putExtra("uid", user.getSqlId());
                                intent.putExtra("isConnection", true);
                                // Unlike the row title, the space is added only when a last name
                                // exists, so "Ana" stays "Ana".
                                String name = user.getFirstName()
                                        + (!user.getLastName().equals("") ? " " + user.getLastName() : "");
                                chat = new Chat(user.getSqlId(), name, user.getDp(), 0, 0, user.getHeadline(),
                                        "0000-00-00 00:00:00", "Chat", 0, 0, 0, 0);
                                intent.putExtra("chat", chat);
                                context.startActivity(intent);
                            } else {
                                // The chat is read again here. Status 0 opens the chats list; any
                                // other status opens ActivityInvites on its ignored list.
                                if (db.getChat(user.getSqlId(), "Invite").getStatus() == 0) {
                                    context.startActivity(new Intent(context, ActivityChats.class));
                                } else {
                                    Intent intent = new Intent(context, ActivityInvites.class);
                                    intent.putExtra("type", "Ignored Invites");
                                    context.startActivity(intent);
                                }
                            }
                        } else {
                            Toast.makeText(context, "Messaging feature has been disabled for now", Toast.LENGTH_SHORT).show();
                        }
                    }
                });

                holder.ivOverflow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // viewHolder is the same object as holder, so this passes the same
                        // overflow icon as the anchor for the popup.
                        showPopupWindow(((ConnectionsViewHolder) viewHolder).ivOverflow, user);
                    }
                });
            } else if (type == 1) {
                InvitesViewHolder holder = (InvitesViewHolder) viewHolder;
                ImageView view = holder.ivDp;

                if (!user.getDp().equals("")) {
                    view.setBackgroundResource(android.R.color.transparent);
                    Glide
                            .with(context)
                            .load(user.getDp())
                            .apply(new RequestOptions()
                                    .override(view.getWidth(), view.getHeight())
                                    .circleCrop()
                                    .placeholder(R.drawable.ic_user))
                            .into(view);
                } else {
                    view.setBackgroundResource(R.drawable.bg_oval_white);
                    view.setImageResource(R.drawable.ic_user);
                }

                holder.tvName.setText(user.getFirstName().concat(" ").concat(user.getLastName()));
                if (!user.getHeadline().equals("")) {
                    holder.tvHeadline.setVisibility(View.VISIBLE);
                    holder.tvHeadline.setText(user.getHeadline());
                } else if (user.getCollege() != -1) {
                    holder.tvHeadline.setVisibility(View.VISIBLE);

                    if (user.getType() == 0) {
                        holder.tvHeadline.setText(context.getString(R.string.student_at, user.getCollegeName()));
                    } else {
                        holder.tvHeadline.setText(context.getString(R.string.faculty_at, user.getCollegeName()));
                    }
                } else {
                    holder.tvHeadline.setVisibility(View.GONE);
                }

                // The mutual-connection count from the User is formatted through the
                // mutual_connections string.
                holder.tvMutualConnections.setText(context.getString(R.string.mutual_connections, user.getMutualConnections()));
                // Category 1 holds the invitation timestamp, the same category acceptInvitation
                // and ignoreInvitation delete. A null result falls back to "just now".
                String inviteElapsed = Tools.getTimeElapsed(db.getNSTimestamp(user.getSqlId(), 1));
                holder.tvTimestamp.setText(context.getString(R.string.invite_timestamp, inviteElapsed == null ? "just now" : inviteElapsed));
                holder.rlInfo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(context, ActivityProfile.class);
                        intent.putExtra("User Id", user.getSqlId());
                        context.startActivity(intent);
                    }
                });

                holder.ivDp.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(context, ActivityProfile.class);
                        intent.putExtra("User Id", user.getSqlId());
                        context.startActivity(intent);
                    }
                });

                // Accept and Ignore each send their own server request; the row is only removed
                // once a reply comes back.
                holder.tvAccept.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        acceptInvitation(user);
                    }
                });

                holder.tvIgnore.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ignoreInvitation(user);
                    }
                });
            }
        }
    }

    @Override
    public int getItemCount() {
        // One row per user, privacy rows included, so userList must not be null.
        return userList.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Returns 3 for privacy rows and the adapter's type for all others; onCreateViewHolder and
        // onBindViewHolder both depend on this split.
        User user = userList.get(position);
        if (user.getPrivacies() != null && user.getPrivacies().equals("1"))
            return 3;
        return type;
    }

    private void showPopupWindow(View view, final User user) {
        final PopupMenu popup = new PopupMenu(context, view);
        MenuInflater inflater = popup.getMenuInflater();
        // The listener below never checks which item was picked, so every item in the remove menu
        // leads to the same confirmation.
        inflater.inflate(R.menu.remove, popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // The popup is closed before the confirmation dialog opens, so only the dialog
                // stays on screen.
                popup.dismiss();
                new AlertDialog.Builder(context)
                        .setTitle("Remove connection")
                        .setMessage("Are you sure you want to remove this connection?")
                        .setPositiveButton("Proceed", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // The connection is only removed after the user confirms; Cancel
                                // does nothing beyond closing the dialog.
                                removeConnection(user);
                            }
                        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                }).show();
                // Returning true marks the menu click as handled.
                return true;
            }
        });
        popup.show();
    }

    private void acceptInvitation(final User user) {
        // A new non-cancelable dialog is shown for the length of the request and dismissed on both
        // response and failure.
        final ProgressDialog progressDialog = getProgressDialog();
        progressDialog.show();

        // Action code 1 is sent for accepting; ignoreInvitation sends 2 and removeConnection sends
        // 3 through the same call.
        Tools.getApi(context).updateNetworkStats(user.getSqlId(), 1).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                progressDialog.dismiss();
                // Retrofit gives a null body for unsuccessful HTTP responses, so then only the
                // dialog closes and nothing else changes.
                if (response.body() != null) {
                    try {
                        // The body can be read once, so its full text is read here and matched
                        // exactly. A reply other than the three cases closes the dialog with no
                        // message.
                        switch (response.body().string()) {
                            // The inviter withdrew, so the local invite rows in categories 1 and 3
                            // are deleted and the user leaves the invitations list.
                            case "Revoked":
                                db.deleteUserFromNS(user.getSqlId(), 1);
                                db.deleteUserFromNS(user.getSqlId(), 3);
                                // FragmentInvitations.callback is a static field and must be set
                                // before any reply arrives, or this line throws.
                                FragmentInvitations.callback.removeUserFromInvitations(user);
                                Toast.makeText(context, "User has cancelled the request", Toast.LENGTH_SHORT).show();
                                break;
                            case "Success":
                                db.deleteUserFromNS(user.getSqlId(), 1);
                                db.deleteUserFromNS(user.getSqlId(), 3);
                                // The current time is stored in the app's date_format pattern as
                                // the new category-0 row, which the connection rows later read
                                // back as the time the connection was made.
                                SimpleDateFormat timeFormat = new SimpleDateFormat(context.getString(R.string.date_format), Locale.getDefault());
                                db.insertNSUser(user.getSqlId(), timeFormat.format(new Date()), 0);
                                FragmentInvitations.callback.removeUserFromInvitations(user);
                                FragmentInvitations.callback.addUserToConnections(user);
                                // Local broadcasts let any registered receivers reload chats and
                                // messages now that the new connection may open messaging.
                                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("fetchChats"));
                                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("fetchMessages"));
                                Toast.makeText(context, "You are connected with " + user.getFirstName() + " now", Toast.LENGTH_SHORT).show();
                                break;
                            case "Failed":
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
                // On a network failure only the dialog closes, so the invitation stays and can be
                // tried again.
                progressDialog.dismiss();
            }
        });
    }

    /**
     * Follows the same flow as acceptInvitation but sends action code 2. Success only removes the
     * invite rows, without adding a connection.
     */
    private void ignoreInvitation(final User user) {
        final ProgressDialog progressDialog = getProgressDialog();
        progressDialog.show();

        Tools.getApi(context).updateNetworkStats(user.getSqlId(), 2).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                progressDialog.dismiss();
                if (response.body() != null) {
                    try {
                        switch (response.body().string()) {
                            case "Revoked":
                                db.deleteUserFromNS(user.getSqlId(), 1);
                                db.deleteUserFromNS(user.getSqlId(), 3);
                                FragmentInvitations.callback.removeUserFromInvitations(user);
                                Toast.makeText(context, "User has cancelled the request", Toast.LENGTH_SHORT).show();
                                break;
                            case "Success":
                                db.deleteUserFromNS(user.getSqlId(), 1);
                                db.deleteUserFromNS(user.getSqlId(), 3);
                                FragmentInvitations.callback.removeUserFromInvitations(user);
                                break;
                            // Here every reply other than Revoked and Success shows the generic
                            // error toast.
                            default:
                                Toast.makeText(context, "Something went wrong", Toast.LENGTH_SHORT).show();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                progressDialog.dismiss();
            }
        });
    }

    /**
     * Sends action code 3 and, on the replies below, deletes categories 0 and 3, the connection
     * side of the local tables.
     */
    private void removeConnection(final User user) {
        final ProgressDialog progressDialog = getProgressDialog();
        progressDialog.show();

        Tools.getApi(context).updateNetworkStats(user.getSqlId(), 3).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                progressDialog.dismiss();
                if (response.body() != null) {
                    try {
                        switch (response.body().string()) {
                            // Revoked clears the local rows and list entry just as Success does;
                            // only the toast text differs.
                            case "Revoked":
                                db.deleteUserFromNS(user.getSqlId(), 0);
                                db.deleteUserFromNS(user.getSqlId(), 3);
                                FragmentInvitations.callback.removeUserFromConnections(user);
                                Toast.makeText(context, "Something went wrong", Toast.LENGTH_SHORT).show();
                                break;
                            case "Success":
                                db.deleteUserFromNS(user.getSqlId(), 0);
                                db.deleteUserFromNS(user.getSqlId(), 3);
                                FragmentInvitations.callback.removeUserFromConnections(user);
                                Toast.makeText(context, "Connection removed", Toast.LENGTH_SHORT).show();
                                break;
                            default:
                                Toast.makeText(context, "Something went wrong", Toast.LENGTH_SHORT).show();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                progressDialog.dismiss();
            }
        });
    }

    /**
     * Builds a fresh dialog on each call. Because it cannot be cancelled, the back key does not
     * close it, and only the request callbacks dismiss it.
     */
    private ProgressDialog getProgressDialog() {
        ProgressDialog dialog = new ProgressDialog(context, R.style.MyAlertDialogStyle);
        dialog.setMessage("Please wait...");
        dialog.setCancelable(false);
        return dialog;
    }
}
