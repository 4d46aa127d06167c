/*
 * Turns each attachment string into a grid cell whose icon comes from the text after the last '.'
 * and whose caption is the text after the last '/'. The remove control is shown and wired only
 * when the context is ActivityAddDoc, which gets the current adapter position; all other hosts get
 * a plain grid.
 */
package com.ralnerio.hub.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.ralnerio.hub.ActivityAddDoc;
import com.ralnerio.hub.R;

import java.util.ArrayList;

/**
 * Grid of Doc-Box files shown by type icon and file name. Taps are handled by the host; in
 * ActivityAddDoc each file also gets a remove control.
 */
public class AdapterDocAttachment extends RecyclerView.Adapter<AdapterDocAttachment.MyViewHolder> {

    private Context context;
    private ArrayList<String> attachmentList;

    public AdapterDocAttachment(Context context, ArrayList<String> attachmentList) {
        this.context = context;
        this.attachmentList = attachmentList;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_doc_attachment, parent, false);
        return new MyViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull final MyViewHolder holder, int position) {
        String link = attachmentList.get(position);

        // Matched like AdapterCVAttachments: the text after the last '.', case-sensitive; anything
        // else is shown as a link.
        int drawableId;
        // For "files/report.pdf" the suffix is "pdf", giving ic_pdf; "Photo.JPG" gives "JPG",
        // which matches no case and shows ic_link. A string with no '.' is compared whole, since
        // lastIndexOf returns -1.
        switch (link.substring(link.lastIndexOf(".") + 1)) {
            case "jpg":
                drawableId = R.drawable.ic_image;
                break;
            case "pdf":
                drawableId = R.drawable.ic_pdf;
                break;
            case "doc":
                drawableId = R.drawable.ic_doc;
                break;
            case "ppt":
                drawableId = R.drawable.ic_ppt;
                break;
            case "xls":
                drawableId = R.drawable.ic_xls;
                break;
            case "txt":
                drawableId = R.drawable.ic_txt;
                break;
            default:
                drawableId = R.drawable.ic_link;
        }
        // Glide loads the drawable into the recycled ImageView, replacing any earlier load for
        // that view.
        Glide.with(context).load(drawableId).into(holder.ivThumbnail);
        // For "files/report.pdf" the caption is "report.pdf"; a string with no '/' is shown whole.
        holder.tvTitle.setText(link.substring(link.lastIndexOf("/") + 1));

        if (context instanceof ActivityAddDoc) {
            holder.ivRemove.setVisibility(View.VISIBLE);
            holder.ivRemove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is checked at tap time because the cell may have been removed
                    // and be pending a layout.
                    if (holder.getAdapterPosition() != RecyclerView.NO_POSITION)
                        ((ActivityAddDoc) context).removeAttachment(holder.getAdapterPosition());
                }
            });
        } else {
            // Hidden explicitly so that a recycled cell cannot keep a visible remove control.
            holder.ivRemove.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return attachmentList.size();
    }

    static class MyViewHolder extends RecyclerView.ViewHolder {

        ImageView ivThumbnail, ivRemove;
        TextView tvTitle;

        MyViewHolder(View v) {
            super(v);
            ivThumbnail = v.findViewById(R.id.ivThumbnail);
            ivRemove = v.findViewById(R.id.ivRemove);
            tvTitle = v.findViewById(R.id.tvTitle);
        }
    }
}
