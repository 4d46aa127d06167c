/*
 * Shows each subject name from the list as a RecyclerView row inflated from item_syllabus. Only
 * the title is bound; the thumbnail is looked up but left as the layout defines it.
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

import com.ralnerio.hub.R;

import java.util.ArrayList;

public class AdapterSyllabus extends RecyclerView.Adapter<AdapterSyllabus.MyViewHolder> {

    private Context context;
    private ArrayList<String> subjectList;

    public AdapterSyllabus(Context context, ArrayList<String> subjectList) {
        this.context = context;
        this.subjectList = subjectList;
    }

    /**
     * Looks the views up once per holder, so binding only sets text.
     */
    class MyViewHolder extends RecyclerView.ViewHolder{

        ImageView ivThumbnail;
        TextView tvTitle;

        MyViewHolder(View view){
            super(view);

            tvTitle = view.findViewById(R.id.tvTitle);
            ivThumbnail = view.findViewById(R.id.ivThumbnail);
        }
    }

    @NonNull
    @Override
    public AdapterSyllabus.MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_syllabus, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull AdapterSyllabus.MyViewHolder holder, int position) {
        // Rows are read by position directly from subjectList, so that list must stay in step with
        // the change notifications sent to this adapter.
        String subject = subjectList.get(position);
        holder.tvTitle.setText(subject);
    }

    @Override
    public int getItemCount() {
        return subjectList.size();
    }
}
