/*
 * Feeds Credits entries into an ArrayAdapter-backed list of selectable users, with each row
 * showing a round picture, a name and a headline. Tapping a row passes that Credits object to
 * FragmentAddCredits.setCredit, which is how a user is picked from the list.
 */
package com.ralnerio.hub.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.ralnerio.hub.R;
import com.ralnerio.hub.fragments.FragmentAddCredits;
import com.ralnerio.hub.models.Credits;

import java.util.ArrayList;

public class AdapterCreditsUser extends ArrayAdapter {

    private Context context;
    private ArrayList<Credits> userList;
    private FragmentAddCredits fragmentAddCredits;

    public AdapterCreditsUser(FragmentAddCredits fragmentAddCredits, Context context, int resource, ArrayList<Credits> userList) {
        super(context, resource, userList);

        this.context = context;
        this.userList = userList;
        this.fragmentAddCredits = fragmentAddCredits;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        View itemView = view;

        // Reuses the recycled row when one is given and inflates a new one only otherwise, so
        // every field below must be set on each call.
        if (itemView == null) {
            itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_credits_user, parent, false);
        }

        final Credits credits = userList.get(position);

        ImageView ivDp = itemView.findViewById(R.id.ivDp);
        TextView tvName = itemView.findViewById(R.id.tvName);
        TextView tvHeadline = itemView.findViewById(R.id.tvHeadline);

        // Same picture rule as the credits list: a non-empty link is circle-cropped through Glide,
        // and an empty one shows the default icon on an outlined background.
        if (!credits.getDp().equals("")) {
            ivDp.setBackgroundResource(android.R.color.transparent);
            Glide.with(context).load(credits.getDp()).apply(new RequestOptions().override(ivDp.getWidth(), ivDp.getHeight()).circleCrop().placeholder(R.drawable.ic_user)).into(ivDp);
        } else {
            ivDp.setBackgroundResource(R.drawable.bg_oval_stroke);
            ivDp.setImageResource(R.drawable.ic_user);
        }
        tvName.setText(credits.getName());
        tvHeadline.setText(credits.getHeadline());

        // The listener is replaced on every bind, so a recycled row always reports the credit at
        // its current position.
        itemView.findViewById(R.id.rlMain).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragmentAddCredits.setCredit(credits);
            }
        });


        return itemView;
    }

    /**
     * Returns the typed Credits from the adapter's own list rather than the raw item of the
     * untyped superclass.
     */
    @Nullable
    @Override
    public Credits getItem(int position) {
        return userList.get(position);
    }

    @Override
    public int getCount() {
        return userList.size();
    }
}
