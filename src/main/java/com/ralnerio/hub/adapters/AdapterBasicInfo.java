/*
 * Renders each Workshop as one labelled text field, with getLogo supplying the hint and getName
 * the text in the field. The adapter only writes these values into the views and never reads edits
 * back.
 */
package com.ralnerio.hub.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ralnerio.hub.R;
import com.ralnerio.hub.models.Workshop;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;

public class AdapterBasicInfo extends RecyclerView.Adapter<AdapterBasicInfo.MyViewHolder> {

    private Context context;
    /**
     * Held by reference, so rows reflect the caller's list each time they bind.
     */
    private ArrayList<Workshop> itemList;

    public AdapterBasicInfo(Context context, ArrayList<Workshop> itemList) {
        this.context = context;
        this.itemList = itemList;
    }

    public static class MyViewHolder extends RecyclerView.ViewHolder {
        public TextInputLayout textInputLayout;

        MyViewHolder(View itemView) {
            super(itemView);
            textInputLayout = itemView.findViewById(R.id.textInputLayout);
        }
    }

    @NonNull
    @Override
    public AdapterBasicInfo.MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_basic_info, parent, false);
        return new AdapterBasicInfo.MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull AdapterBasicInfo.MyViewHolder holder, int position) {
        Workshop item = itemList.get(position);

        // getEditText returns null when the layout holds no EditText; the row is then left
        // unfilled rather than failing.
        if (holder.textInputLayout.getEditText() != null) {
            // Clearing the EditText background removes its default field styling, leaving the hint
            // and value on a plain row.
            holder.textInputLayout.getEditText().setBackground(null);
            holder.textInputLayout.setHint(item.getLogo());
            holder.textInputLayout.getEditText().setText(item.getName());
        }
    }

    @Override
    public int getItemCount() {
        return itemList.size();
    }

}
