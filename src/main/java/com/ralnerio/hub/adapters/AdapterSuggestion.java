/*
 * Pages profile-completion cards in a ViewPager, one page per key in suggestionList. Each key
 * ("cv", "headline", "dp", "skills", or anything else, which is treated as the phone-number case)
 * picks the image, title, details and button label. The button opens either the CV screen or the
 * profile editor. Because getItemPosition returns POSITION_NONE, a data-set notification rebuilds
 * every page from the current list.
 */
package com.ralnerio.hub.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.ralnerio.hub.ActivityCV;
import com.ralnerio.hub.ActivityEditProfile;
import com.ralnerio.hub.ActivityMain;
import com.ralnerio.hub.R;

import java.util.ArrayList;

public class AdapterSuggestion extends PagerAdapter {

    private Context context;
    private ArrayList<String> suggestionList;

    public AdapterSuggestion(Context context, ArrayList<String> suggestionList) {
        this.context = context;
        this.suggestionList = suggestionList;
    }


    @Override
    public int getCount() {
        return suggestionList.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Each page is keyed by its own root view, which instantiateItem both adds to the
        // container and returns.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View itemView = layoutInflater.inflate(R.layout.item_suggestion, container, false);
        ImageView ivThumbnail = itemView.findViewById(R.id.ivThumbnail);
        TextView tvTitle = itemView.findViewById(R.id.tvTitle);
        TextView tvDetails = itemView.findViewById(R.id.tvDetails);
        TextView tvButton = itemView.findViewById(R.id.tvButton);

        final String suggestion = suggestionList.get(position);
        int imageSource;

        // Any key other than the four named ones gets the phone-number image, matching the last
        // branch of each text chain below.
        switch (suggestion){
            case "cv":
                imageSource = R.drawable.img_cv;
                break;

            case "headline":
                imageSource = R.drawable.img_headline;
                break;

            case "dp":
                imageSource = R.drawable.img_dp;
                break;

            case "skills":
                imageSource = R.drawable.img_skills;
                break;

                default:
                    imageSource = R.drawable.img_phone_number;
                    break;
        }
        Glide.with(context)
                .load(imageSource)
                .apply(new RequestOptions().override(ivThumbnail.getWidth(), ivThumbnail.getHeight()))
                .into(ivThumbnail);

        // The nested conditionals must stay in the same key order as the switch so that the image
        // and the text agree for each key.
        tvTitle.setText(suggestion.equals("cv") ? "Add your CV" :
                suggestion.equals("headline") ? "Add your headline":
                suggestion.equals("dp") ? "Add your profile picture" :
                suggestion.equals("skills") ? "Add top three skills" : "Add your contact number");

        tvDetails.setText(suggestion.equals("cv") ? "Explain your background with a detailed CV" :
                suggestion.equals("headline") ? "Headline helps to distinguish yourself and creates first impression":
                suggestion.equals("dp") ? "A professional profile picture helps you stand out" :
                suggestion.equals("skills") ? "Your top skills help companies to identify and shortlist you" : "To be shared with companies if you're shortlisted");

        tvButton.setText(suggestion.equals("cv") ? "Update Cv" :
                suggestion.equals("headline") ? "Add Headline":
                suggestion.equals("dp") ? "Add Profile Picture" :
                suggestion.equals("skills") ? "Add Top 3 Skills" : "Add Phone Number");

        tvButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(suggestion.equals("cv")){
                    Intent intent = new Intent(context, ActivityCV.class);
                    // firstEdit is added only when the user's CV count is zero; the username is
                    // always sent to the CV screen.
                    if(ActivityMain.me.getCvCount() == 0)
                        intent.putExtra("firstEdit", true);
                    intent.putExtra("username", ActivityMain.me.getUsername());
                    context.startActivity(intent);
                }else
                    context.startActivity(new Intent(context, ActivityEditProfile.class));
            }
        });

        container.addView(itemView);
        return itemView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The cast relies on the root of item_suggestion being a ConstraintLayout, since the
        // object is the view that instantiateItem returned.
        container.removeView((ConstraintLayout)object);
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
}
