package com.ralnerio.hub.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.ralnerio.hub.ActivityChats;
import com.ralnerio.hub.ActivityFullscreenImage;
import com.ralnerio.hub.ActivityInvites;
import com.ralnerio.hub.ActivityProfile;
import com.ralnerio.hub.R;
import com.ralnerio.hub.models.Chat;
import com.ralnerio.hub.utils.Tools;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * One list holds three kinds of rows chosen by Chat.getType(): "Chat" rows, "Invite" rows, and any
 * other type as a plain title row.
 */
public class AdapterChats extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private ArrayList<Chat> chatList;
    private ArrayList<Chat> selectedChatList;
    private Context context;

    public AdapterChats(Context context, ArrayList<Chat> chatList, ArrayList<Chat> selectedChatList) {
        this.context = context;
        this.chatList = chatList;
        this.selectedChatList = selectedChatList;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // These view types must match getItemViewType: 0 for Chat, 1 for Invite, and anything else
        // for the title layout.
        if (viewType == 0) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chat, parent, false);
            return new ChatsViewHolder(v);
        } else if (viewType == 1){
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chat_invite, parent, false);
            return new InvitesViewHolder(v);
        } else {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_message_info, parent, false);
            return new TitleViewHolder(v);
        }

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        final Chat chat = chatList.get(position);
        // A type other than these three still gets a TitleViewHolder from getItemViewType but is
        // left unbound here, so it shows whatever the recycled view last held.
        switch (chat.getType()) {
            // Info rows show getLastMessage as stored, while Chat rows pass it through
            // Tools.decryptText.
            case "Info":
                TitleViewHolder titleViewHolder = (TitleViewHolder) holder;
                titleViewHolder.textView.setText(chat.getLastMessage());

                break;
            case "Invite":
                final InvitesViewHolder invitesViewHolder = (InvitesViewHolder) holder;
                // getDp() must not be null because equals is called on it; an empty string means
                // there is no picture. Both branches reset the background, since a recycled holder
                // may carry the other state.
                if (!chat.getDp().equals("")) {
                    invitesViewHolder.ivDp.setBackgroundResource(android.R.color.transparent);
                    Glide
                            .with(context)
                            .load(chat.getDp())
                            .apply(new RequestOptions()
                                    .override(invitesViewHolder.ivDp.getWidth(), invitesViewHolder.ivDp.getHeight())
                                    .circleCrop()
                                    .placeholder(R.drawable.ic_user))
                            .into(invitesViewHolder.ivDp);
                } else {
                    invitesViewHolder.ivDp.setBackgroundResource(R.drawable.bg_oval_white);
                    invitesViewHolder.ivDp.setImageResource(R.drawable.ic_user);
                }

                invitesViewHolder.tvName.setText(chat.getName());

                invitesViewHolder.tvName.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intentProfile = new Intent(context, ActivityProfile.class);
                        intentProfile.putExtra("User Id", chat.getUid());
                        context.startActivity(intentProfile);
                    }
                });
                invitesViewHolder.ivDp.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intentProfile = new Intent(context, ActivityProfile.class);
                        intentProfile.putExtra("User Id", chat.getUid());
                        context.startActivity(intentProfile);
                    }
                });

                // Status 0 shows separate Accept and Ignore buttons. Any other status hides Accept
                // and restyles the Ignore view as a filled "Accept" label.
                if (chat.getStatus() == 0) {
                    invitesViewHolder.tvAccept.setVisibility(View.VISIBLE);
                    invitesViewHolder.tvIgnore.setText("Ignore");
                    invitesViewHolder.tvIgnore.setTextColor(Color.BLACK);
                    invitesViewHolder.tvIgnore.setBackgroundResource(R.drawable.bg_stroke);
                    invitesViewHolder.tvAccept.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Accept and ignore are forwarded by position only to ActivityChats or
                            // ActivityInvites; in any other context a tap does nothing.
                            if (context instanceof ActivityChats) {
                                ((ActivityChats) context).acceptChatInvite(position);
                            } else if (context instanceof ActivityInvites) {
                                ((ActivityInvites) context).acceptChatInvite(position);
                            }
                        }
                    });
                    invitesViewHolder.tvIgnore.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (context instanceof ActivityChats) {
                                ((ActivityChats) context).ignoreChatInvite(position);
                            } else if (context instanceof ActivityInvites) {
                                ((ActivityInvites) context).ignoreChatInvite(position);
                            }
                        }
                    });
                } else {
                    invitesViewHolder.tvAccept.setVisibility(View.GONE);
                    invitesViewHolder.tvIgnore.setText("Accept");
                    invitesViewHolder.tvIgnore.setTextColor(Color.WHITE);
                    invitesViewHolder.tvIgnore.setBackgroundResource(R.drawable.bg_rounded_button);
                    invitesViewHolder.tvIgnore.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (context instanceof ActivityInvites)
                                ((ActivityInvites) context).acceptChatInvite(position);
                        }
                    });

                }

                // This replaces the profile-opening listener set on ivDp above, so tapping the
                // picture opens it full screen, and only when a picture link exists.
                invitesViewHolder.ivDp.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!chat.getDp().equals("")) {
                            Intent intent = new Intent(context, ActivityFullscreenImage.class);
                            intent.putExtra("Link", chat.getDp());
                            intent.putExtra("Image Name", chat.getDp().substring(chat.getDp().lastIndexOf("/") + 1));
                            intent.putExtra("Item", "Gallery");
                            context.startActivity(intent);
                        }
                    }
                });


                break;
            case "Chat":
                // Selection is tested with Chat.equals through contains, and selected rows get a
                // tinted background. The else branch clears the tint left by a recycled holder.
                if (selectedChatList.contains(chat)) {
                    ((ChatsViewHolder) holder).rlMain.setBackgroundColor(context.getResources().getColor(R.color.colorTabUnselected));
                } else {
                    ((ChatsViewHolder) holder).rlMain.setBackgroundColor(context.getResources().getColor(android.R.color.transparent));
                }



                ChatsViewHolder chatsViewHolder = (ChatsViewHolder) holder;

                chatsViewHolder.tvName.setText(chat.getName());

                chatsViewHolder.tvLastMessage.setText(Tools.decryptText(chat.getLastMessage()));

                if (!chat.getDp().equals("")) {
                    chatsViewHolder.ivDp.setBackgroundResource(android.R.color.transparent);
                    Glide
                            .with(context)
                            .load(chat.getDp())
                            .apply(new RequestOptions()
                                    .override(chatsViewHolder.ivDp.getWidth(), chatsViewHolder.ivDp.getHeight())
                                    .circleCrop()
                                    .placeholder(R.drawable.ic_user))
                            .into(chatsViewHolder.ivDp);
                } else {
                    chatsViewHolder.ivDp.setBackgroundResource(R.drawable.bg_oval_white);
                    chatsViewHolder.ivDp.setImageResource(R.drawable.ic_user);
                }

                // An unread count takes precedence: the mute icon appears only when there are no
                // unread messages and the chat is muted.
                if (chat.getCount() == 0) {
                    chatsViewHolder.tvCount.setVisibility(View.GONE);
                    if (chat.getIsMuted() == 0) {
                        chatsViewHolder.ivMute.setVisibility(View.GONE);
                    } else {
                        chatsViewHolder.ivMute.setVisibility(View.VISIBLE);
                    }
                } else {
                    chatsViewHolder.tvCount.setVisibility(View.VISIBLE);
                    chatsViewHolder.ivMute.setVisibility(View.GONE);
                    chatsViewHolder.tvCount.setText(String.valueOf(chat.getCount()));
                }

                // The status dot needs all three: Tools.isOnline true, status 1, and the chat not
                // blocked.
                if (Tools.isOnline(context) && chat.getStatus() == 1 && chat.getIsBlocked() == 0) {
                    chatsViewHolder.ivStatus.setVisibility(View.VISIBLE);
                } else {
                    chatsViewHolder.ivStatus.setVisibility(View.GONE);
                }

                // A null timestamp or the all-zero value "0000-00-00 00:00:00" leaves the time
                // text blank.
                String timestamp = chat.getTimestamp();
                if (timestamp != null) {
                    if (!timestamp.equals("0000-00-00 00:00:00")) {
                        int date = Tools.getDateFromString(timestamp);
                        int today = Tools.getDateFromString(Tools.getSqlDateTime(context));
                        // Days on the local calendar are compared: a chat from today uses the
                        // elapsed-time text and one from the day before shows "Yesterday".
                        if (today - date == 0) {
                            String time = Tools.getTimeElapsed(timestamp);
                            // Elapsed text replaces the timestamp only when it is in secs, minutes
                            // or hours; otherwise the raw stored string is shown.
                            if (time !=null && (time.contains("secs") || time.contains("minute") || time.contains("hour"))) {
                                timestamp = time;
                            }
                        } else if (today - date == 1) {
                            timestamp = "Yesterday";
                        } else {
                            try {
                                // Older entries are re-parsed with the R.string.date_format
                                // pattern and shown as two-digit day, month and year separated by
                                // dots. If parsing fails, the raw stored string is shown.
                                Date dateObj =new SimpleDateFormat(context.getString(R.string.date_format), Locale.getDefault()).parse(chat.getTimestamp());
                                if (dateObj != null) {
                                    timestamp = new SimpleDateFormat("dd.MM.yy", Locale.getDefault()).format(dateObj);
                                }
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                        }
                        chatsViewHolder.tvTimestamp.setText(timestamp);
                    } else {
                        chatsViewHolder.tvTimestamp.setText("");
                    }
                } else {
                    chatsViewHolder.tvTimestamp.setText("");
                }

                chatsViewHolder.rlMain.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opening a chat is only wired up when the host is ActivityChats.
                        if (context instanceof ActivityChats) {
                            ((ActivityChats) context).openActivityChat(position);
                        }
                    }
                });

                chatsViewHolder.ivDp.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!chat.getDp().equals("")) {
                            Intent intent = new Intent(context, ActivityFullscreenImage.class);
                            intent.putExtra("Link", chat.getDp());
                            intent.putExtra("Image Name", chat.getDp().substring(chat.getDp().lastIndexOf("/") + 1));
                            intent.putExtra("Item", "Gallery");
                            context.startActivity(intent);
                        }
                    }
                });
                break;
        }
    }

    @Override
    public int getItemCount() {
        return chatList.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The type string decides the layout, and onBindViewHolder casts the holder by that same
        // string, so the two mappings must stay aligned.
        Chat chat = chatList.get(position);
        switch (chat.getType()) {
            case "Chat":
                return 0;
            case "Invite":
                return 1;
            default:
                return 2;
        }
    }

    public static class ChatsViewHolder extends RecyclerView.ViewHolder {

        ImageView ivDp;
        ImageView ivStatus;
        ImageView ivMute;
        public TextView tvName;
        public TextView tvLastMessage;
        public TextView tvTimestamp;
        public TextView tvCount;
        private RelativeLayout rlMain;

        ChatsViewHolder(View v) {
            super(v);

            ivDp = v.findViewById(R.id.ivDp);
            ivStatus = v.findViewById(R.id.ivStatus);
            tvName = v.findViewById(R.id.tvName);
            tvLastMessage = v.findViewById(R.id.tvLastMessage);
            tvCount = v.findViewById(R.id.tvCount);
            tvTimestamp = v.findViewById(R.id.tvTimestamp);
            ivMute = v.findViewById(R.id.ivMute);
            rlMain = v.findViewById(R.id.rlMain);

        }
    }

    public static class InvitesViewHolder extends RecyclerView.ViewHolder {

        ImageView ivDp;
        TextView tvName;
        TextView tvLastMessage;
        TextView tvAccept;
        TextView tvIgnore;

        InvitesViewHolder(View v) {
            super(v);

            tvName = v.findViewById(R.id.tvName);
            ivDp = v.findViewById(R.id.ivDp);
            tvLastMessage = v.findViewById(R.id.tvLastMessage);
            tvAccept = v.findViewById(R.id.tvAccept);
            tvIgnore = v.findViewById(R.id.tvIgnore);
        }
    }

    public static class TitleViewHolder extends RecyclerView.ViewHolder {

        TextView textView;
        ImageView ivDelete;

        TitleViewHolder(View v) {
            super(v);

            textView = v.findViewById(R.id.tvSubject);
            ivDelete = v.findViewById(R.id.ivDelete);
        }
    }
}
