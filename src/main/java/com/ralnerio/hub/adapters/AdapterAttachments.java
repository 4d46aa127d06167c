/*
 * Shows a list of Requirement attachments and opens each one in a viewer chosen by its file type.
 * Behaviour splits on whether a FragmentAddAttachments was passed. With one, rows use the card
 * layout, clicks go to the fragment's openFile and an options menu offers edit and remove. With
 * null, rows use the plain item layout and the adapter's own openFile launches the viewer. The
 * Requirement quantity field carries the file type string throughout, and it picks both the icon
 * and the way the file is opened.
 */
package com.ralnerio.hub.adapters;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.PopupMenu;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.ralnerio.hub.ActivityExplore;
import com.ralnerio.hub.ActivityFullscreenImage;
import com.ralnerio.hub.ActivityPdfViewer;
import com.ralnerio.hub.R;
import com.ralnerio.hub.fragments.FragmentAddAttachments;
import com.ralnerio.hub.models.Requirement;

import java.util.ArrayList;

public class AdapterAttachments extends RecyclerView.Adapter<AdapterAttachments.MyViewHolder> {

    /**
     * Null switches the adapter into the plain mode: no options menu, and files open through this
     * class.
     */
    private FragmentAddAttachments fragmentAddAttachments;
    private Context context;
    private ArrayList<Requirement> attachmentList;

    public AdapterAttachments(FragmentAddAttachments fragmentAddAttachments, Context context, ArrayList<Requirement> attachmentList) {
        this.fragmentAddAttachments = fragmentAddAttachments;
        this.context = context;
        this.attachmentList = attachmentList;
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        private ImageView ivThumbnail;
        private TextView tvTitle;
        private TextView tvBrief;
        private ImageView ivOptions;
        private ConstraintLayout clTitle;
        private ConstraintLayout clBrief;

        public MyViewHolder(View itemView) {
            super(itemView);
            ivThumbnail = itemView.findViewById(R.id.ivThumbnail);
            tvTitle = itemView.findViewById(R.id.tvTitle);
            tvBrief = itemView.findViewById(R.id.tvBrief);
            ivOptions = itemView.findViewById(R.id.ivOptions);
            clTitle = itemView.findViewById(R.id.clTitle);
            clBrief = itemView.findViewById(R.id.clBrief);
        }
    }

    /**
     * The layout is picked per holder from the fragment field, which is only set in the
     * constructor, so every holder in one adapter gets the same layout.
     */
    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = (fragmentAddAttachments == null) ?
                LayoutInflater.from(parent.getContext()).inflate(R.layout.item_attachment, parent, false) :
                LayoutInflater.from(parent.getContext()).inflate(R.layout.card_attachment, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final MyViewHolder holder, final int position) {
        final Requirement requirement = attachmentList.get(position);
        // Any type not listed below, including "Link", keeps the link icon.
        int resource = R.drawable.ic_link;

        switch (requirement.getQuantity()) {
            case "Image":
                resource = R.drawable.ic_image;
                break;
            case "Pdf":
                resource = R.drawable.ic_pdf;
                break;
            case "Doc":
                resource = R.drawable.ic_doc;
                break;
            case "Ppt":
                resource = R.drawable.ic_ppt;
                break;
            case "Xls":
                resource = R.drawable.ic_xls;
                break;
            case "Txt":
                resource = R.drawable.ic_txt;
                break;
        }

        // Loads the icon through Glide, sized to the thumbnail's current width.
        Glide.with(context).load(resource).apply(new RequestOptions().override(holder.ivThumbnail.getWidth())).into(holder.ivThumbnail);
        holder.tvTitle.setText(requirement.getTitle());
        holder.tvBrief.setText(requirement.getDescription());

        // Both branches are needed because a recycled holder may still have the brief hidden from
        // an earlier row.
        if (requirement.getDescription().equals(""))
            holder.clBrief.setVisibility(View.GONE);
        else
            holder.clBrief.setVisibility(View.VISIBLE);

        // The title and brief areas get identical click handling, so a tap on either opens the
        // file.
        holder.clTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (fragmentAddAttachments != null)
                    fragmentAddAttachments.openFile(requirement.getLink(), requirement.getQuantity());
                else
                    openFile(requirement.getLink(), requirement.getQuantity());
            }
        });

        holder.clBrief.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (fragmentAddAttachments != null)
                    fragmentAddAttachments.openFile(requirement.getLink(), requirement.getQuantity());
                else
                    openFile(requirement.getLink(), requirement.getQuantity());
            }
        });

        // The options listener is only attached in fragment mode; since the mode is fixed per
        // adapter, no recycled holder carries a listener from the other mode.
        if (fragmentAddAttachments != null) {
            holder.ivOptions.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showPopupMenu(holder.ivOptions, requirement, position);
                }
            });
        }
    }


    @Override
    public int getItemCount() {
        return attachmentList.size();
    }

    /**
     * The chosen action is matched by the menu item's title text, so the titles in the options
     * menu must read exactly "Edit" or "Remove". Any other item does nothing but still reports the
     * click as handled by returning true. The position passed on is the one captured when the row
     * was bound.
     */
    private void showPopupMenu(View view, final Requirement requirement, final int position) {
        // inflate menu
        PopupMenu popup = new PopupMenu(context, view);
        final MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.options, popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getTitle().toString()) {
                    case "Edit":
                        fragmentAddAttachments.showEditDialog(requirement, requirement.getType(), true, position);
                        break;
                    case "Remove":
                        fragmentAddAttachments.removeRequirement(requirement, position);
                }
                return true;
            }
        });
        popup.show();
    }

    /**
     * Records a click of kind "A" when hosted by ActivityExplore, then routes by type. Only the
     * default branch catches ActivityNotFoundException; the Image, Pdf and Link branches start
     * their activity without a catch.
     */
    private void openFile(String link, String type) {
        if (context instanceof ActivityExplore)
            ((ActivityExplore) context).addClick("A");

        switch (type) {
            case "Image":
                Intent intent = new Intent(context, ActivityFullscreenImage.class);
                intent.putExtra("Link", link);
                intent.putExtra("Image Name", link.substring(link.lastIndexOf("/") + 1));
                intent.putExtra("Item", "Gallery");
                context.startActivity(intent);
                break;

            case "Pdf":
                Intent pdfIntent = new Intent(context, ActivityPdfViewer.class);
                pdfIntent.putExtra("Link", link);
                pdfIntent.putExtra("Item", "File");
                pdfIntent.putExtra("Paper Name", link.substring(link.lastIndexOf("/") + 1));
                context.startActivity(pdfIntent);
                break;

            case "Link":
                if (!link.startsWith("http://") && !link.startsWith("https://"))
                    link = "http://" + link;
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
                break;

            default:
                Intent docIntent = new Intent(Intent.ACTION_VIEW);

                // Office and text types get an explicit MIME type so matching apps are offered;
                // any other type sends only the URI and leaves the system to infer it.
                switch (type) {
                    case "Doc":
                        docIntent.setDataAndType(Uri.parse(link), "application/msword");
                        break;
                    case "Ppt":
                        docIntent.setDataAndType(Uri.parse(link), "application/vnd.ms-powerpoint");
                        break;
                    case "Xls":
                        docIntent.setDataAndType(Uri.parse(link), "application/vnd.ms-excel");
                        break;
                    case "Txt":
                        docIntent.setDataAndType(Uri.parse(link), "text/plain");
                        break;
                    default:
                        docIntent.setData(Uri.parse(link));
                }
                try {
                    context.startActivity(docIntent);
                } catch (ActivityNotFoundException e) {
                    // Shown in place of a crash when no installed app handles the intent.
                    Toast.makeText(context, "No app found that could open this type of file", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }
}
