/*
 * Shows each attachment in a RecyclerView row as a type icon and a title, with both icon and title
 * opening the attachment's link. The link's extension decides the rest: jpg opens a full screen
 * image activity, pdf opens a PDF viewer activity, doc/ppt/xls/txt go to an ACTION_VIEW intent
 * with a MIME type, and anything else is opened as a web address. Unless hidden, the options icon
 * opens a popup whose Edit and Remove call back into the hosting ActivityEditCVExtra with the row
 * position. The adapter reads the caller's list directly on every bind and count.
 */
package com.ralnerio.hub.adapters;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.ralnerio.hub.ActivityEditCVExtra;
import com.ralnerio.hub.ActivityFullscreenImage;
import com.ralnerio.hub.ActivityPdfViewer;
import com.ralnerio.hub.R;
import com.ralnerio.hub.models.Requirement;

import java.util.ArrayList;

public class AdapterCVAttachments extends RecyclerView.Adapter<AdapterCVAttachments.MyViewHolder> {

    private Context context;
    private ArrayList<Requirement> attachmentList;
    /**
     * When true, the options icon is GONE on every row, so the Edit/Remove popup cannot be
     * reached.
     */
    private boolean hideOptions;

    public AdapterCVAttachments(Context context, ArrayList<Requirement> attachmentList, boolean hideOptions) {
        this.context = context;
        this.attachmentList = attachmentList;
        this.hideOptions = hideOptions;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_cv_attachment, parent, false);

        return new MyViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull AdapterCVAttachments.MyViewHolder holder, int position) {
        Requirement attachment = attachmentList.get(position);

        // The extension is the text after the last dot, so "docs/cv.pdf" gives "pdf". With no dot,
        // lastIndexOf returns -1, the substring starts at 0, and the whole link becomes the
        // extension. Matching is case sensitive, so "CV.PDF" gives "PDF", which falls to -1 and
        // the link icon.
        String extension = attachment.getLink().substring(attachment.getLink().lastIndexOf(".") + 1);
        int attachmentType;
        switch (extension) {
            case "jpg":
                attachmentType = 0;
                break;
            case "pdf":
                attachmentType = 1;
                break;
            case "doc":
                attachmentType = 2;
                break;
            case "ppt":
                attachmentType = 3;
                break;
            case "xls":
                attachmentType = 4;
                break;
            case "txt":
                attachmentType = 5;
                break;
            default:
                attachmentType = -1;
        }

        // Each type code from the switch above maps to one bundled icon, and -1 maps to the
        // generic link icon.
        int drawableId;
        switch (attachmentType) {
            case 0:
                drawableId = R.drawable.ic_image;
                break;
            case 1:
                drawableId = R.drawable.ic_pdf;
                break;
            case 2:
                drawableId = R.drawable.ic_doc;
                break;
            case 3:
                drawableId = R.drawable.ic_ppt;
                break;
            case 4:
                drawableId = R.drawable.ic_xls;
                break;
            case 5:
                drawableId = R.drawable.ic_txt;
                break;
            default:
                drawableId = R.drawable.ic_link;
        }
        // Loads the local drawable through Glide, sized to the thumbnail view's current width.
        Glide.with(context)
                .load(drawableId)
                .apply(new RequestOptions().override(holder.ivThumbnail.getWidth()))
                .into(holder.ivThumbnail);

        // Visibility is set on every bind in both branches, so a recycled holder never keeps
        // another state.
        if (hideOptions) {
            holder.ivOptions.setVisibility(View.GONE);
        } else {
            holder.ivOptions.setVisibility(View.VISIBLE);
        }

        holder.tvTitle.setText(attachment.getTitle());

        holder.tvTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openFile(attachment.getLink());
            }
        });

        holder.ivThumbnail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openFile(attachment.getLink());
            }
        });

        holder.ivOptions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes the position captured when this row was bound, and the hosting activity
                // uses it as the list index.
                showPopupMenu(holder.ivOptions, position);
            }
        });

    }

    private void openFile(String fileUrl) {
        // Only jpg and pdf are routed to in-app activities. Every other extension, including
        // doc/ppt/xls/txt, drops into the default branch.
        String extension = fileUrl.substring(fileUrl.lastIndexOf(".") + 1);
        int fileType;
        switch (extension) {
            case "jpg":
                fileType = 0;
                break;
            case "pdf":
                fileType = 1;
                break;
            default:
                fileType = -1;
        }

        switch (fileType) {
            case 0:
                // Open the image in full screen mode
                Intent intent = new Intent(context, ActivityFullscreenImage.class);
                intent.putExtra("Link", fileUrl);
                // The image name is the text after the last slash, so "a/b/photo.jpg" gives
                // "photo.jpg".
                intent.putExtra("Image Name", fileUrl.substring(fileUrl.lastIndexOf("/") + 1));
                intent.putExtra("Item", "Gallery");
                context.startActivity(intent);
                break;
            case 1:
                // Open PDF file
                Intent pdfIntent = new Intent(context, ActivityPdfViewer.class);
                pdfIntent.putExtra("Link", fileUrl);
                pdfIntent.putExtra("Item", "File");
                pdfIntent.putExtra("Paper Name", fileUrl.substring(fileUrl.lastIndexOf("/") + 1));
                context.startActivity(pdfIntent);
                break;
            default:
                // Open other supported formats in respective apps
                Intent defaultIntent = new Intent(Intent.ACTION_VIEW);
                // Takes the extension again as the text after the last dot. By this point it is
                // neither jpg nor pdf.
                String fileExtension = fileUrl.substring(fileUrl.lastIndexOf(".") + 1);
                switch (fileExtension) {
                    case "doc":
                        defaultIntent.setDataAndType(Uri.parse(fileUrl), "application/msword");
                        break;
                    case "ppt":
                        defaultIntent.setDataAndType(Uri.parse(fileUrl), "application/vnd.ms-powerpoint");
                        break;
                    case "xls":
                        defaultIntent.setDataAndType(Uri.parse(fileUrl), "application/vnd.ms-excel");
                        break;
                    case "txt":
                        defaultIntent.setDataAndType(Uri.parse(fileUrl), "text/plain");
                        break;
                    default:
                        // If the file format is not supported, open the default link in web browser
                        if (!fileUrl.startsWith("http://") && !fileUrl.startsWith("https://")) {
                            fileUrl = "http://" + fileUrl;
                        }
                        defaultIntent.setData(Uri.parse(fileUrl));
                        break;
                }
                // Only this external launch is wrapped. If no installed app accepts the data and
                // type, ActivityNotFoundException is caught and a toast is shown instead of a
                // crash.
                try {
                    context.startActivity(defaultIntent);
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(context, "No app found that could open this type of file", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    @Override
    public int getItemCount() {
        // Read live from the caller's list, so the count follows whatever that list holds at the
        // time.
        return attachmentList.size();
    }

    /**
     * Looks up the thumbnail, title and options views once per inflated row, so binding can reuse
     * them.
     */
    public static class MyViewHolder extends RecyclerView.ViewHolder {

        private ImageView ivThumbnail;
        private TextView tvTitle;
        private ImageView ivOptions;

        public MyViewHolder (View v) {
            super(v);

            ivThumbnail = v.findViewById(R.id.ivThumbnail);
            tvTitle = v.findViewById(R.id.tvTitle);
            ivOptions = v.findViewById(R.id.ivOptions);

        }
    }

    /**
     * Anchors the popup to the options icon and inflates the options menu. Items are matched by
     * their visible title text "Edit" and "Remove", so these strings must equal the menu's titles.
     * Each action runs only when the context is an ActivityEditCVExtra; otherwise nothing happens.
     * Either way the click is reported as handled.
     */
    private void showPopupMenu(ImageView imageView, final int position) {
        PopupMenu popupMenu = new PopupMenu(context, imageView);
        popupMenu.getMenuInflater().inflate(R.menu.options, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                String title = menuItem.getTitle().toString();
                if (title.equals("Edit")) {
                    // Handle edit action
                    if (context instanceof ActivityEditCVExtra) {
                        ((ActivityEditCVExtra) context).showAttachmentDialog(position);
                    }
                } else if (title.equals("Remove")) {
                    // Handle remove action
                    if (context instanceof ActivityEditCVExtra) {
                        ((ActivityEditCVExtra) context).removeAttachment(position);
                    }
                }
                return true;
            }
        });
        popupMenu.show();
    }


}
