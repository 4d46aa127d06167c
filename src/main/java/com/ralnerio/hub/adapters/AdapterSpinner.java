/*
 * Supplies spinner rows from either a string array or a list, and uses the array whenever it is
 * non-null. Each row is a fresh item_spinner view whose text is set in the Montserrat font.
 */
package com.ralnerio.hub.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.ralnerio.hub.R;

import java.util.ArrayList;

public class AdapterSpinner extends BaseAdapter {

    private String[] stringArray;
    private LayoutInflater layoutInflater;
    private Context context;
    private ArrayList<String> list;

    public AdapterSpinner(Context context, String [] stringArray, ArrayList<String> list) {
        this.context = context;
        this.stringArray = stringArray;
        this.list = list;
        layoutInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        // The count uses the same choice of source as getView, so the two sources are never mixed.
        // At least one of them must be non-null.
        return stringArray != null ? stringArray.length : list.size();
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A new row is inflated on every call instead of reusing convertView, so each returned
        // view stands alone.
        convertView = layoutInflater.inflate(R.layout.item_spinner, null);
        TextView tvSubject = (TextView) convertView.findViewById(R.id.tvSubject);
        tvSubject.setTypeface(ResourcesCompat.getFont(context, R.font.montserrat));
        if(stringArray != null)
            tvSubject.setText(stringArray[position]);
        else
            tvSubject.setText(list.get(position));
        return convertView;
    }
}
