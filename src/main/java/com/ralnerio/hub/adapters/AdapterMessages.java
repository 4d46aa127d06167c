/*
 * Feeds a chat screen's RecyclerView from a list of Message rows, drawing each row as a sent or
 * received bubble, a loading row, or a date or unread-messages header. Attachments are looked for
 * under the app's Chats/Files folder on external storage, with a Sent subfolder for the user's
 * own. A received attachment that is not there yet shows a blurred thumbnail or a file icon with a
 * download button. That button starts a DownloadFileToDevice task on the thread pool and records
 * it in hmDownloading by link, so the stop button can cancel it and onPostExecute can drop it and
 * redraw the row from the saved file. All bubble and image sizes derive from the width given to
 * the constructor, and the selection list is passed in and only read.
 */
package com.ralnerio.hub.adapters;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.ralnerio.hub.R;
import com.ralnerio.hub.data.DatabaseHelper;
import com.ralnerio.hub.models.Message;
import com.ralnerio.hub.utils.Tools;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import jp.wasabeef.blurry.Blurry;

/**
 * Uses MessagesViewHolder for bubbles, InfoViewHolder for headers and a progress-bar holder for
 * loading rows, chosen by the value getItemViewType returns.
 */
public class AdapterMessages extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    /**
     * Read by position in getItemCount, getItemViewType and onBindViewHolder, so changes to it
     * must be followed by a RecyclerView notify call to keep positions consistent.
     */
    private ArrayList<Message> messageList;
    /**
     * Consulted only when an image is tapped: while it holds any message, taps recolour the row
     * instead of starting a download.
     */
    private ArrayList<Message> selectedMessageList;
    /**
     * Two thirds of the constructor's width, e.g. 1080 gives 720, so image boxes range from 270
     * (3/8) to 540 (3/4) pixels.
     */
    private final int width;
    private DatabaseHelper db;
    /**
     * The local profile's id, compared with each message's sender to pick the own or other layout
     * and the Sent/ subfolder.
     */
    private String mySqlId;

    /**
     * Running downloads keyed by attachment link: the download button puts them, and the stop
     * button or the task's onPostExecute removes them. A second task for the same link replaces
     * the earlier entry.
     */
    private HashMap<String, DownloadFileToDevice> hmDownloading;

    public AdapterMessages(Context context, ArrayList<Message> messageList, ArrayList<Message> selectedMessageList, int width) {
        this.context = context;
        this.messageList = messageList;
        this.selectedMessageList = selectedMessageList;
        this.width = width * 2 / 3;
        hmDownloading = new HashMap<>();
        db = new DatabaseHelper(context);
        // Read once here, so every later comparison uses the profile id as it was when the adapter
        // was built.
        mySqlId = db.getProfile().getSqlId();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Each value from getItemViewType picks a layout; 5 reuses AdapterFeed's holder type, and
        // any unmatched value, including 0 for headers, falls through to InfoViewHolder.
        if (viewType == 1) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_my_message, parent, false);
            return new MessagesViewHolder(view);
        } else if (viewType == 2) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_user_message, parent, false);
            return new MessagesViewHolder(view);
        } else if (viewType == 3) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_my_image_message, parent, false);
            return new MessagesViewHolder(view);
        } else if (viewType == 4) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_user_image_message, parent, false);
            return new MessagesViewHolder(view);
        } else if (viewType == 5) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_progress_bar, parent, false);
            return new AdapterFeed.OthersViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_message_info, parent, false);
            return new InfoViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, final int position) {
        // Get message details
        Message message = messageList.get(position);

        // Holders are never recycled, so the Glide callback and download task that capture this
        // holder's views keep drawing into this message's row and not into a reused one.
        holder.setIsRecyclable(false);

        // Bind views
        if (message.getType().equals("Message")) {
            // Type "Message" always maps to view type 1 or 2, both built as MessagesViewHolder, so
            // this cast holds.
            MessagesViewHolder Holder = (MessagesViewHolder) holder;

            // Set max width
            Holder.tvMessage.setMaxWidth(width);

            // If link is empty, it's a pure message
            if (message.getLink().equals("")) {
                // The stored data is passed through Tools.decryptText before it is shown.
                Holder.tvMessage.setVisibility(View.VISIBLE);
                Holder.ivImage.setVisibility(View.GONE);
                String decryptedMessage = Tools.decryptText(message.getData());
                Holder.tvMessage.setText(decryptedMessage);
            } else {
                // The check is case-sensitive, so only links ending in lowercase .jpg are drawn as
                // pictures; every other link takes the file branch below.
                if (message.getLink().endsWith(".jpg")) {
                    Holder.tvMessage.setVisibility(View.GONE);
                    Holder.ivImage.setVisibility(View.VISIBLE);


                    // Own attachments are looked for in Sent/, received ones directly in
                    // Chats/Files, which is where DownloadFileToDevice saves them.
                    String filePath = Environment.getExternalStorageDirectory().getAbsolutePath()
                            + "/"
                            + context.getString(R.string.app_name)
                            + "/Chats/Files/"
                            + (message.getFromUser().equals(mySqlId) ? "Sent/" : "")
                            + message.getLink();

                    File file = new File(filePath);

                    if (file.exists()) {
                        Holder.ivDownload.setVisibility(View.GONE);

                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // This first decode reads only the dimensions, without allocating pixels,
                        // so the box and sample rate can be chosen before the real decode.
                        options.inJustDecodeBounds = true;
                        BitmapFactory.decodeFile(filePath, options);
                        int imageHeight = options.outHeight;
                        int imageWidth = options.outWidth;

                        int imageSize;

                        // The square box follows the shorter side, clamped between 3/8 and 3/4 of
                        // width; with width 720, a 400x800 photo gets max(400, 270) = 400 and a
                        // 2000x1000 one gets 540.
                        if (imageWidth <= imageHeight) {
                            imageSize = imageWidth < width * 3 / 4 ?
                                    Math.max(imageWidth, width * 3 / 8) :
                                    width * 3 / 4;
                        } else {
                            imageSize = imageHeight < width * 3 / 4 ?
                                    Math.max(imageHeight, width * 3 / 8) :
                                    width * 3 / 4;
                        }

                        options.inJustDecodeBounds = false;
                        // With a 256 target a 3000x4000 photo gets a sample size of 8 and decodes
                        // at 375x500, which keeps memory low for a small box.
                        options.inSampleSize = calculateInSampleSize(imageHeight, imageWidth, 256);

                        Holder.ivImage.getLayoutParams().width = imageSize;
                        Holder.ivImage.getLayoutParams().height = imageSize;

                        // Glide receives a Bitmap decoded here at the reduced sample size, so the
                        // file is read a second time.
                        Glide.with(context)
                                .load(BitmapFactory.decodeFile(filePath, options))
                                .placeholder(R.drawable.ic_loading)
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                .into(Holder.ivImage);
                    } else if (message.getFromUser().equals(mySqlId)) {
                        // An own image missing from Sent/ has no download path, so it shows the
                        // not-found icon without a download button.
                        Holder.ivDownload.setVisibility(View.GONE);
                        Holder.ivImage.getLayoutParams().width = width * 3 / 8;
                        Holder.ivImage.getLayoutParams().height = width * 3 / 8;
                        Holder.ivImage.setImageResource(R.drawable.ic_not_found);
                    } else {
                        // A received image not yet on disk gets a minimum-size box and the loading
                        // icon until the tiny_size thumbnail arrives from the file server.
                        Holder.ivImage.getLayoutParams().width = width * 3 / 8;
                        Holder.ivImage.getLayoutParams().height = width * 3 / 8;
                        Holder.ivImage.setImageResource(R.drawable.ic_loading);

                        Glide.with(context)
                                .asBitmap()
                                .load("https://chat-files.example/user_data/" +
                                        message.getFromUser() +
                                        "/chats/tiny_size/"
                                        + message.getLink())
                                .into(new SimpleTarget<Bitmap>() {
                                    @Override
                                    public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {

                                        // The box is resized by the same clamp as the on-disk
                                        // case, but from the thumbnail's own dimensions.
                                        int x = resource.getWidth();
                                        int y = resource.getHeight();

                                        int imageSize;

                                        if (x <= y) {
                                            imageSize = x < AdapterMessages.this.width * 3 / 4 ?
                                                    Math.max(x, AdapterMessages.this.width * 3 / 8) :
                                                    AdapterMessages.this.width * 3 / 4;
                                        } else {
                                            imageSize = y < AdapterMessages.this.width * 3 / 4 ?
                                                    Math.max(y, AdapterMessages.this.width * 3 / 8) :
                                                    AdapterMessages.this.width * 3 / 4;
                                        }

                                        Holder.ivImage.getLayoutParams().width = imageSize;
                                        Holder.ivImage.getLayoutParams().height = imageSize;

                                        // Blurry draws a blurred copy of the thumbnail
                                        // asynchronously; only now is the download button shown,
                                        // so an image tap can forward to it.
                                        Blurry.with(context).async().from(resource).into(Holder.ivImage);

                                        Holder.ivDownload.setVisibility(View.VISIBLE);
                                    }
                                });
                    }
                } else {
                    // Non-image attachments always get an icon in a minimum-size box rather than a
                    // preview.
                    Holder.tvMessage.setVisibility(View.GONE);
                    Holder.ivImage.setVisibility(View.VISIBLE);

                    String filePath = Environment.getExternalStorageDirectory().getAbsolutePath()
                            + "/"
                            + context.getString(R.string.app_name)
                            + "/Chats/Files/"
                            + (message.getFromUser().equals(mySqlId) ? "Sent/" : "")
                            + message.getLink();

                    File file = new File(filePath);

                    if (file.exists()) {
                        // A file already on disk shows the pdf icon for .pdf links and the generic
                        // icon for any other extension.
                        Holder.ivDownload.setVisibility(View.GONE);

                        Holder.ivImage.getLayoutParams().width = width * 3 / 8;
                        Holder.ivImage.getLayoutParams().height = width * 3 / 8;

                        if (message.getLink().endsWith(".pdf")) {
                            Holder.ivImage.setImageResource(R.drawable.ic_pdf);
                        } else {
                            Holder.ivImage.setImageResource(R.drawable.ic_file);
                        }
                    } else if (message.getFromUser().equals(mySqlId)) {
                        Holder.ivDownload.setVisibility(View.GONE);
                        Holder.ivImage.getLayoutParams().width = width * 3 / 8;
                        Holder.ivImage.getLayoutParams().height = width * 3 / 8;
                        Holder.ivImage.setImageResource(R.drawable.ic_not_found);
                    } else {
                        // A received file not on disk gets the download button; FIT_XY stretches
                        // the icon to fill the square box.
                        Holder.ivDownload.setVisibility(View.VISIBLE);
                        Holder.ivImage.getLayoutParams().width = width * 3 / 8;
                        Holder.ivImage.getLayoutParams().height = width * 3 / 8;
                        Holder.ivImage.setScaleType(ImageView.ScaleType.FIT_XY);

                        if (message.getLink().endsWith(".pdf")) {
                            Holder.ivImage.setImageResource(R.drawable.ic_pdf);
                        } else {
                            Holder.ivImage.setImageResource(R.drawable.ic_file);
                        }
                    }
                }
            }

            Holder.ivImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // In selection mode a tap only recolours the row: transparent if this message
                    // is in the list, the unselected tab colour otherwise; the list itself is not
                    // changed here.
                    if (!selectedMessageList.isEmpty()) {
                        if (selectedMessageList.contains(message)) {
                            Holder.clMain.setBackgroundColor(context.getResources().getColor(android.R.color.transparent));
                        } else {
                            Holder.clMain.setBackgroundColor(context.getResources().getColor(R.color.colorTabUnselected));
                        }
                    } else {

                        if (message.getFromUser().equals(mySqlId)) {
                            String exportPath = Environment.getExternalStorageDirectory().getAbsolutePath()
                                    + "/"
                                    + context.getString(R.string.app_name)
                                    + "/Chats/Files/"
                                    + "Sent/"
                                    + "/"
                                    + message.getLink();
                        } else {
                            String exportPath = Environment.getExternalStorageDirectory().getAbsolutePath()
                                    + "/"
                                    + context.getString(R.string.app_name)
                                    + "/Chats/Files/"
                                    + "/"
                                    + message.getLink();
                        }

                        // The download button's listener switches the row to loading and starts
                        // the download.
                        if (Holder.ivDownload.getVisibility() == View.VISIBLE) {
                            Holder.ivDownload.performClick();
                        }
                    }
                }
            });

            Holder.ivImage.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Returning true consumes the long press, so no click is delivered after it.
                    return true;
                }
            });

            Holder.tvMessage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });

            Holder.tvMessage.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    return true;
                }
            });

            Holder.clMain.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });

            Holder.clMain.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    return true;
                }
            });

            Holder.ivDownload.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Swaps the button for the progress bar and stop button; onPostExecute or the
                    // stop button swaps them back.
                    Holder.ivDownload.setVisibility(View.GONE);
                    Holder.pbLoading.setVisibility(View.VISIBLE);
                    Holder.ivStop.setVisibility(View.VISIBLE);
                    // Format 1 takes the image branch and 2 the pdf branch of onPostExecute;
                    // any other link shows the generic file icon.
                    DownloadFileToDevice task = new DownloadFileToDevice(Holder.pbLoading, Holder.ivDownload, Holder.ivStop, Holder.ivImage, message.getLink().endsWith(".jpg") ? 1 : message.getLink().endsWith(".pdf") ? 2 : 0, message.getFromUser());
                    // Registered before the task starts, so the stop button can find it by link
                    // even while it is still queued.
                    hmDownloading.put(message.getLink(), task);
                    // The thread pool lets several attachments download at once instead of queuing
                    // on AsyncTask's serial executor; params[0] is the full_size URL and params[1]
                    // the link, which becomes the saved file name.
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                            "https://chat-files.example/user_data/" +
                                    message.getFromUser() +
                                    "/chats/full_size/"
                                    + message.getLink(),
                            message.getLink());
                }
            });

            Holder.ivStop.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Holder.ivDownload.setVisibility(View.VISIBLE);
                    Holder.pbLoading.setVisibility(View.GONE);
                    Holder.ivStop.setVisibility(View.GONE);

                    // Only a task still in the map is cancelled; once onPostExecute has removed
                    // it, a tap here just resets the views.
                    DownloadFileToDevice task = hmDownloading.get(message.getLink());
                    if (task != null) {
                        hmDownloading.remove(message.getLink());
                        // cancel(true) may interrupt the download thread, and AsyncTask then calls
                        // onCancelled instead of onPostExecute, so the map entry is removed above
                        // rather than there.
                        task.cancel(true);
                        File file = new File(Environment.getExternalStorageDirectory(),
                                context.getString(R.string.app_name)
                                        + "/Chats/Files/"
                                        + message.getLink());
                        File baseDir = new File(Environment.getExternalStorageDirectory(),
                                context.getString(R.string.app_name) + "/Chats/Files");
                        // The partial file is deleted only when the link resolves inside
                        // Chats/Files, so a link containing ../ cannot delete files elsewhere.
                        if (isInsideDir(baseDir, file)) {
                            file.delete();
                        }
                    }
                }
            });

            // Set message time
            Date dateObj;
            try {
                // Parses with the app's stored date format and shows only the clock time, e.g.
                // 3:07 PM; a timestamp that fails to parse leaves the view's existing text.
                dateObj = new SimpleDateFormat(context.getString(R.string.date_format), Locale.getDefault()).parse(message.getTimestamp());
                String time = new SimpleDateFormat("h:mm a", Locale.getDefault()).format(dateObj);
                ((MessagesViewHolder) holder).tvTimestamp.setText(time);
            } catch (ParseException ignored) {
            }

            // "S" shows seen, "D" delivered, an empty status sent, and any other value the uploads
            // icon.
            switch (message.getStatus()) {
                case "S":
                    Holder.ivStatus.setImageResource(R.drawable.ic_seen);
                    break;
                case "D":
                    Holder.ivStatus.setImageResource(R.drawable.ic_delivered);
                    break;
                case "":
                    Holder.ivStatus.setImageResource(R.drawable.ic_sent);
                    break;
                default:
                    Holder.ivStatus.setImageResource(R.drawable.ic_uploads);
                    break;
            }
        } else if (holder instanceof InfoViewHolder) {
            // Get timestamp
            final String timestamp = message.getData();

            // Header rows carry their text in data: text containing "Unread Message" becomes a
            // padded banner, and anything else is treated as a timestamp.
            if (timestamp.contains("Unread Message")) {
                int top = context.getResources().getDimensionPixelOffset(R.dimen.padding_5_dp);
                int side = context.getResources().getDimensionPixelOffset(R.dimen.padding_15_dp);
                int bottom = context.getResources().getDimensionPixelOffset(R.dimen.padding_5_dp);
                ((InfoViewHolder) holder).tvTitle.setBackgroundResource(R.drawable.bg_uploads);
                ((InfoViewHolder) holder).tvTitle.setPadding(side, top, side, bottom);
                ((InfoViewHolder) holder).tvTitle.setTextColor(context.getResources().getColor(R.color.colorBlack));
                ((InfoViewHolder) holder).tvTitle.setText(timestamp);
            }
            else {
                int date = Tools.getDateFromString(timestamp);
                // Both are days on the local calendar, so dayDiff counts the days from the header's
                // date to today, across months and years.
                int dayDiff = Tools.getDateFromString(Tools.getSqlDateTime(context)) - date;
                String title;
                // A difference of 0 or 1 becomes Today or Yesterday; any larger or negative
                // difference falls back to Tools.getFormattedTimestampChat.
                if (dayDiff == 0) {
                    title = "Today";
                } else if (dayDiff == 1) {
                    title = "Yesterday";
                } else {
                    title = Tools.getFormattedTimestampChat(timestamp);
                }
                ((InfoViewHolder) holder).tvTitle.setBackgroundResource(0);
                ((InfoViewHolder) holder).tvTitle.setPadding(0, 10, 0, 10);
                ((InfoViewHolder) holder).tvTitle.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                ((InfoViewHolder) holder).tvTitle.setText(title);
            }
        }
    }

    /**
     * Holder for header rows, holding only the title text.
     */
    static class InfoViewHolder extends RecyclerView.ViewHolder {
        TextView tvTitle;
        InfoViewHolder(@NonNull View itemView) {
            super(itemView);
            tvTitle = itemView.findViewById(R.id.tvTitle);
        }
    }

    @Override
    public int getItemCount() {
        return messageList.size();
    }

    /**
     * Returns 1 for own messages, 2 for others' messages, 5 for loading rows and 0 for any other
     * type, which onCreateViewHolder turns into a header.
     */
    @Override
    public int getItemViewType(int position) {
        String view = messageList.get(position).getType();
        String fromUser = messageList.get(position).getFromUser();

        if (view.equals("Message")) {
            if (fromUser.equals(mySqlId)) {
                return 1;
            } else {
                return 2;
            }
        } else if (view.equals("Loading")) {
            return 5;
        } else {
            return 0;
        }
    }

    /**
     * Shared holder for all bubble layouts; each field is looked up by the same id in whichever
     * layout was inflated.
     */
    public static class MessagesViewHolder extends RecyclerView.ViewHolder {

        ConstraintLayout clMain;
        TextView tvMessage, tvTimestamp;
        ImageView ivImage, ivDownload, ivStop, ivStatus;
        ProgressBar pbLoading;

        MessagesViewHolder(@NonNull View itemView) {
            super(itemView);

            clMain = itemView.findViewById(R.id.clMain);
            tvMessage = itemView.findViewById(R.id.tvMessage);
            ivImage = itemView.findViewById(R.id.ivImage);
            ivStatus = itemView.findViewById(R.id.ivStatus);
            tvTimestamp = itemView.findViewById(R.id.tvTimestamp);
            pbLoading = itemView.findViewById(R.id.pbLoading);
            ivDownload = itemView.findViewById(R.id.ivDownload);
            ivStop = itemView.findViewById(R.id.ivStop);
        }
    }

    /**
     * Shares the file through the app's FileProvider authority and grants read and write on that
     * content Uri to each package the ACTION_VIEW query returns before starting the viewer; no
     * MIME type is set.
     */
    private void openPdf(File file) {
        Uri path = FileProvider.getUriForFile(context, "com.ralnerio.hub.provider", file);

        Intent i = new Intent(Intent.ACTION_VIEW);
        List<ResolveInfo> resInfoList = context.getPackageManager().queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo resolveInfo : resInfoList) {
            String packageName = resolveInfo.activityInfo.packageName;
            context.grantUriPermission(packageName, path, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }

        i.setData(path);
        context.startActivity(i);
    }

    private void openFile(File file, int format) {
        Uri path;

        // From Android M the file is passed as a FileProvider content Uri; older versions get a
        // plain file Uri.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            path = FileProvider.getUriForFile(context, "com.ralnerio.hub.provider", file);
        } else {
            path = Uri.fromFile(file);
        }

        Intent i = new Intent(Intent.ACTION_VIEW);
        // Formats 3 to 6 pick Word, PowerPoint, Excel or plain text; any other value leaves the
        // intent without data or type.
        if (format == 3) {
            i.setDataAndType(path, "application/msword");
        } else if (format == 4) {
            i.setDataAndType(path, "application/vnd.ms-powerpoint");
        } else if (format == 5) {
            i.setDataAndType(path, "application/vnd.ms-excel");
        } else if (format == 6) {
            i.setDataAndType(path, "text/plain");
        }
        // Lets the receiving app read the content Uri for as long as it holds the intent.
        i.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // When no installed app handles the intent, a short toast is shown instead of crashing.
        try {
            context.startActivity(i);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(context, "Application not found", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns a power of two that puts the longer decoded side in the range from reqHeight up to
     * twice reqHeight; if both sides are at or under reqHeight it returns 1. For 3000x4000 at 256
     * the halves 1500x2000 shrink by 2, 4 and 8 until 187 and 250 both fall under 256, giving 8.
     */
    private static int calculateInSampleSize(int height, int width, int reqHeight) {
        int inSampleSize = 1;

        if (height > reqHeight || width > reqHeight) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Double inSampleSize while either halved dimension still reaches the requested size
            while ((halfHeight / inSampleSize) >= reqHeight
                    || (halfWidth / inSampleSize) >= reqHeight) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /**
     * Downloads one attachment into Chats/Files while driving the row's progress bar; the flags
     * below are set in doInBackground and read in onPostExecute to choose what the user sees.
     */
    private class DownloadFileToDevice extends AsyncTask<String, String, Void> {

        private File file;
        private String filename;
        /**
         * Set once the read loop ends normally or breaks on cancellation; stays false when an
         * exception is thrown.
         */
        private boolean success = false;
        private boolean cancelled = false;
        /**
         * Marks a failure whose exception text names FileNotFound; onPostExecute treats it
         * silently.
         */
        private boolean fileNotFound = false;
        private boolean isOnline = true;
        /**
         * 1 for images, 2 for pdfs and 0 for other files, as chosen by the download button.
         */
        private int format;
        private String user;

        private ProgressBar pbDownload;
        private ImageView ivDownload, ivStop, ivImage;

        private DownloadFileToDevice(ProgressBar progressBar, ImageView download,
                                     ImageView stop, ImageView image, int format,
                                     String user) {
            pbDownload = progressBar;
            ivDownload = download;
            ivStop = stop;
            ivImage = image;
            this.format = format;
            this.user = user;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(String... params) {
            // If the folder cannot be created, nothing is attempted and, with every flag at its
            // default, onPostExecute shows the download failure toast.
            if (Tools.createDirIfNotExists(context.getString(R.string.app_name) + "/Chats/Files")) {
                filename = params[1];
                file = new File(Environment.getExternalStorageDirectory(),
                        context.getString(R.string.app_name) + "/Chats/Files/" + params[1]);

                File baseDir = new File(Environment.getExternalStorageDirectory(),
                        context.getString(R.string.app_name) + "/Chats/Files");
                // Links that resolve outside Chats/Files, for example through ../, are refused
                // before any network access, and onPostExecute reports them as failed downloads.
                if (!isInsideDir(baseDir, file)) {
                    return null;
                }

                // The offline check runs before connecting, so onPostExecute can show a specific
                // toast instead of the generic failure.
                if (!Tools.isOnline(context)) {
                    isOnline = false;
                    return null;
                }

                HttpURLConnection urlConnection = null;
                InputStream inputStream = null;
                FileOutputStream fileOutputStream = null;
                try {
                    URL url = new URL(params[0]);

                    urlConnection = (HttpURLConnection) url.openConnection();

                    urlConnection.setRequestMethod("GET");
                    urlConnection.connect();

                    inputStream = urlConnection.getInputStream();

                    int totalSize = urlConnection.getContentLength();

                    fileOutputStream = new FileOutputStream(file);
                    int bufferLength;
                    byte[] buffer = new byte[1024];
                    long total = 0;

                    while ((bufferLength = inputStream.read(buffer)) != -1) {
                        total += bufferLength;
                        // The percentage uses long arithmetic so that total*100 cannot overflow;
                        // for example, 512000 of 1024000 bytes publishes 50.
                        publishProgress("" + (int) ((total * 100) / totalSize));
                        fileOutputStream.write(buffer, 0, bufferLength);
                        // Checked after each 1 KB chunk, so a cancel stops the copy within one
                        // buffer.
                        if (isCancelled()) break;
                    }

                    fileOutputStream.close();
                    inputStream.close();

                    // Also reached after a cancel-triggered break, so success alone does not mean
                    // the file is complete; the cancelled flag marks that case.
                    success = true;

                    if (isCancelled()) {
                        cancelled = true;
                    }
                } catch (Exception e) {
                    // HttpURLConnection throws FileNotFoundException from getInputStream for a 404
                    // response, and matching the exception text picks that case out.
                    if (e.toString().toLowerCase().contains("filenotfound")) {
                        fileNotFound = true;
                    }
                    e.printStackTrace();
                } finally {
                    // Closes the streams again for the exception path, where the close calls above
                    // were skipped, and removes the partial file when success is still false.
                    closeQuietly(fileOutputStream);
                    closeQuietly(inputStream);
                    if (urlConnection != null) {
                        urlConnection.disconnect();
                    }
                    if (!success) {
                        file.delete();
                    }
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(String... params) {
            // Runs on the main thread and turns the percentage string back into the bar's progress
            // value.
            pbDownload.setProgress(Integer.parseInt(params[0]));
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // Every outcome first restores the idle download button; the success branches below
            // hide it again.
            pbDownload.setVisibility(View.GONE);
            ivStop.setVisibility(View.GONE);
            ivDownload.setVisibility(View.VISIBLE);

            // Unless folder creation failed, filename is the link this task was registered under,
            // so this removes its own map entry.
            hmDownloading.remove(filename);

            if (!isOnline) {
                Toast.makeText(context, "No internet connection", Toast.LENGTH_SHORT).show();
            } else if (fileNotFound) {
            } else if (success) {
                // A downloaded image is added to the gallery by a media scan and drawn into the
                // row as in the bind step, but decoded for a 128 target.
                if (format == 1) {
                    ivDownload.setVisibility(View.GONE);
                    String filePath = Environment.getExternalStorageDirectory().getAbsolutePath()
                            + "/"
                            + context.getString(R.string.app_name)
                            + "/Chats/Files/"
                            + filename;

                    addImageToGallery(filePath);

                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(filePath, options);
                    int imageHeight = options.outHeight;
                    int imageWidth = options.outWidth;

                    int imageSize;

                    // This is the same clamp as in onBindViewHolder, written out: a side at or
                    // above 3/4 of width caps the box, a side at or below 3/8 raises it to that
                    // floor, and otherwise the side itself is used.
                    if (imageWidth <= imageHeight) {
                        if (imageWidth >= width * 3 / 4) {
                            imageSize = width * 3 / 4;
                        } else if (imageWidth <= width * 3 / 8) {
                            imageSize = width * 3 / 8;
                        } else {
                            imageSize = imageWidth;
                        }
                    } else {
                        if (imageHeight >= width * 3 / 4) {
                            imageSize = width * 3 / 4;
                        } else if (imageHeight <= width * 3 / 8) {
                            imageSize = width * 3 / 8;
                        } else {
                            imageSize = imageHeight;
                        }
                    }

                    options.inJustDecodeBounds = false;
                    options.inSampleSize = calculateInSampleSize(imageHeight, imageWidth, 128);

                    ivImage.getLayoutParams().width = imageSize;
                    ivImage.getLayoutParams().height = imageSize;

                    Glide.with(context)
                            .load(BitmapFactory.decodeFile(filePath, options))
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .placeholder(R.drawable.ic_loading)
                            .into(ivImage);
                } else {
                    // Other formats get the same fixed-size icon as a file already on disk.
                    ivDownload.setVisibility(View.GONE);
                    ivImage.getLayoutParams().width = width * 3 / 8;
                    ivImage.getLayoutParams().height = width * 3 / 8;

                    if (format == 2) {
                        ivImage.setImageResource(R.drawable.ic_pdf);
                    } else {
                        ivImage.setImageResource(R.drawable.ic_file);
                    }
                }
            } else {
                // The failure toast covers exceptions and refused paths; a run marked cancelled
                // stays quiet.
                if (!cancelled) {
                    Toast.makeText(context, "Unable to download", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Compares canonical paths, which resolve .. and symbolic links; the appended separator stops
     * a sibling such as Files2 from matching Files. An IOException counts as outside.
     */
    private static boolean isInsideDir(File dir, File file) {
        try {
            String base = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Accepts null and swallows close errors, so the finally block can call it on streams that
     * were never opened or are already closed.
     */
    private static void closeQuietly(Closeable closeable) {
        if (closeable == null) return;
        try {
            closeable.close();
        } catch (IOException ignored) {
        }
    }

    /**
     * Asks the media scanner, through a broadcast with a file Uri, to index the saved image so
     * gallery apps can list it.
     */
    private void addImageToGallery(final String filePath) {
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);

        File f = new File(filePath);
        Uri contentUri = Uri.fromFile(f);
        intent.setData(contentUri);

        context.sendBroadcast(intent);
    }

    /**
     * Holder containing only the loading row's progress bar.
     */
    public static class OthersViewHolder extends RecyclerView.ViewHolder {

        ProgressBar pbLoading;

        OthersViewHolder(@NonNull View itemView) {
            super(itemView);

            pbLoading = itemView.findViewById(R.id.pbLoading);
        }
    }
}
