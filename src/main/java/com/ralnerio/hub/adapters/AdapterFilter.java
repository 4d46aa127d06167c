/*
 * One row layout serves two modes, chosen by the type string. In "showCheckbox" mode, each row is
 * a checkbox whose state mirrors the static ActivityAddFilter.selectedFilterList and writes
 * changes back into it. In every other mode, each row shows the value as text, with a remove
 * control that passes the current position and the type to ActivityFilters.removeFilter.
 */
package com.ralnerio.hub.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ralnerio.hub.ActivityAddFilter;
import com.ralnerio.hub.ActivityFilters;
import com.ralnerio.hub.R;

import java.util.ArrayList;

/**
 * Filter values. With type "showCheckbox" each row is a checkbox that adds or removes its value in
 * ActivityAddFilter.selectedFilterList; any other type is the filter's label, and each row is a
 * chosen value with a remove control that calls back ActivityFilters.
 */
public class AdapterFilter extends RecyclerView.Adapter<AdapterFilter.MyViewHolder> {

    private Context context;
    private ArrayList<String> filterList;
    /**
     * Either "showCheckbox" or the label of the filter; it is also passed back on removal so that
     * ActivityFilters knows which list to change.
     */
    private String type;

    public AdapterFilter(Context context, ArrayList<String> filterList, String type) {
        this.context = context;
        this.filterList = filterList;
        this.type = type;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_filter, parent, false);
        return new MyViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull final MyViewHolder holder, int position) {
        final String item = filterList.get(position);
        if (type.equals("showCheckbox")) {
            holder.tvName.setVisibility(View.GONE);
            holder.ivRemove.setVisibility(View.GONE);
            holder.cbFilter.setVisibility(View.VISIBLE);
            // The listener is cleared first so that restoring a recycled row's state does not
            // change the selection.
            holder.cbFilter.setOnCheckedChangeListener(null);
            holder.cbFilter.setText(item);
            // The checked state comes from the static selection, so a checkbox stays correct after
            // scrolling or when the selection was built elsewhere.
            holder.cbFilter.setChecked(ActivityAddFilter.selectedFilterList.contains(item));
            holder.cbFilter.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                    // The contains check keeps a value from being added twice; remove drops its
                    // first occurrence.
                    if (!checked)
                        ActivityAddFilter.selectedFilterList.remove(item);
                    else if (!ActivityAddFilter.selectedFilterList.contains(item))
                        ActivityAddFilter.selectedFilterList.add(item);
                }
            });
        } else {
            // Each mode sets all three views' visibility, because a recycled row may have been
            // bound in the other mode.
            holder.cbFilter.setVisibility(View.GONE);
            holder.tvName.setVisibility(View.VISIBLE);
            holder.ivRemove.setVisibility(View.VISIBLE);
            holder.tvName.setText(item);
            holder.ivRemove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Taps do nothing when the host is not ActivityFilters or the row has no
                    // current position.
                    if (context instanceof ActivityFilters && holder.getAdapterPosition() != RecyclerView.NO_POSITION)
                        ((ActivityFilters) context).removeFilter(holder.getAdapterPosition(), type);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return filterList.size();
    }

    static class MyViewHolder extends RecyclerView.ViewHolder {

        CheckBox cbFilter;
        TextView tvName;
        ImageView ivRemove;

        MyViewHolder(View v) {
            super(v);
            cbFilter = v.findViewById(R.id.cbFilter);
            tvName = v.findViewById(R.id.tvName);
            ivRemove = v.findViewById(R.id.ivRemove);
        }
    }
}
