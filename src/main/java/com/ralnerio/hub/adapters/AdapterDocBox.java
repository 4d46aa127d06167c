/*
 * Binds DocBox items to rows with a title and an optional description, hiding the description when
 * it is empty. The adapter holds the caller's list and sets no click handling of its own.
 */
package com.ralnerio.hub.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ralnerio.hub.R;
import com.ralnerio.hub.models.DocBox;

import java.util.ArrayList;

/**
 * Doc-Box rows. Taps are handled by the host's RecyclerTouchListener.
 */
public class AdapterDocBox extends RecyclerView.Adapter<AdapterDocBox.MyViewHolder> {

    private ArrayList<DocBox> docBoxList;

    public AdapterDocBox(ArrayList<DocBox> docBoxList) {
        this.docBoxList = docBoxList;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_doc_box, parent, false);
        return new MyViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
        DocBox docBox = docBoxList.get(position);
        holder.tvTitle.setText(docBox.getTitle());
        // An empty description collapses its view, and the else branch restores it on recycled
        // rows; getDescription() must not be null.
        if (docBox.getDescription().equals("")) {
            holder.tvDescription.setVisibility(View.GONE);
        } else {
            holder.tvDescription.setVisibility(View.VISIBLE);
            holder.tvDescription.setText(docBox.getDescription());
        }
    }

    @Override
    public int getItemCount() {
        return docBoxList.size();
    }

    static class MyViewHolder extends RecyclerView.ViewHolder {

        TextView tvTitle, tvDescription;

        MyViewHolder(View v) {
            super(v);
            tvTitle = v.findViewById(R.id.tvTitle);
            tvDescription = v.findViewById(R.id.tvDescription);
        }
    }
}
