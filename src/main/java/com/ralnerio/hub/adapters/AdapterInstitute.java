/*
 * Supplies institute names to an AutoCompleteTextView using a row layout that also has a picture
 * and a headline, which are hidden here. Its filter ignores the typed text and always returns the
 * whole list, so the drop-down shows exactly what the caller put in nameList before notifying.
 */
package com.ralnerio.hub.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.ralnerio.hub.R;

import java.util.ArrayList;

/**
 * Drop-down of institute names for an AutoCompleteTextView. The caller filters the list itself,
 * so the filter here keeps every item.
 */
public class AdapterInstitute extends ArrayAdapter<String> {

    /**
     * Row layout id, kept so getView can inflate it; it must contain tvName, ivDp and tvHeadline.
     */
    private int resource;
    private ArrayList<String> nameList;

    public AdapterInstitute(Context context, int resource, ArrayList<String> nameList) {
        super(context, resource, nameList);
        this.resource = resource;
        this.nameList = nameList;
    }

    @NonNull
    @Override
    public View getView(int position, View view, @NonNull ViewGroup parent) {
        View itemView = view;
        // The hidden views are set only on first inflation; reused rows come from the same layout
        // and stay hidden.
        if (itemView == null) {
            itemView = LayoutInflater.from(parent.getContext()).inflate(resource, parent, false);
            // The row layout is shared with the user picker; only the name is used here.
            itemView.findViewById(R.id.ivDp).setVisibility(View.GONE);
            itemView.findViewById(R.id.tvHeadline).setVisibility(View.GONE);
        }
        ((TextView) itemView.findViewById(R.id.tvName)).setText(nameList.get(position));
        return itemView;
    }

    @NonNull
    @Override
    public Filter getFilter() {
        // A new Filter is returned on each call, with no state kept between calls.
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // The constraint is ignored: for any input, the results are the full list and its
                // size.
                FilterResults results = new FilterResults();
                results.values = nameList;
                results.count = nameList.size();
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Runs on the UI thread after filtering and only redraws the drop-down from
                // nameList.
                notifyDataSetChanged();
            }
        };
    }
}
