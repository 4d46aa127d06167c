/*
 * Feeds a ViewPager in one of four modes fixed by the type passed to the constructor. Type 0 shows
 * three built-in illustrations with captions from two parallel arrays. Type 1 shows remote banners
 * that log a hit through the API and open their link when tapped. Type 2 and any other value reuse
 * the PDF viewer layout as a black fullscreen image page, with a download button that hands
 * ActivitySlider a file name and link. Pages are built and added to the container in
 * instantiateItem and removed in destroyItem, and getItemPosition forces a full rebuild after data
 * changes.
 */
package com.ralnerio.hub.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.ralnerio.hub.ActivitySlider;
import com.ralnerio.hub.R;
import com.ralnerio.hub.models.Gallery;
import com.ralnerio.hub.utils.Tools;

import java.util.ArrayList;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AdapterBanner extends PagerAdapter {

    /**
     * Indexed by page position alongside mockUpInfos, so both arrays must keep the same length,
     * which getCount hard-codes as 3 for type 0.
     */
    private int[] mockUps = {R.drawable.ic_illus_explore, R.drawable.ic_illus_showcase, R.drawable.ic_illus_connect};
    private String[] mockUpInfos = {"Explore latest projects", "Showcase your Innovation", "Connect with like-minded people"};
    private Context context;
    private ArrayList<Gallery> bannerList;
    /**
     * Mode selector read on every page build and in getCount; it chooses one of the branches in
     * instantiateItem.
     */
    private int type;

    public AdapterBanner(Context context, ArrayList<Gallery> bannerList, int type) {
        this.context = context;
        this.bannerList = bannerList;
        this.type = type;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, final int position) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view;
        if (type == 0) {
            view = inflater.inflate(R.layout.item_banner, container, false);
            final ImageView ivBanner = view.findViewById(R.id.ivBanner);
            final TextView tvTitle = view.findViewById(R.id.tvTitle);

            tvTitle.setVisibility(View.VISIBLE);
            tvTitle.setText(mockUpInfos[position]);
            Glide.with(context).load(mockUps[position]).into(ivBanner);
            container.addView(view);
        } else if (type == 1) {
            view = inflater.inflate(R.layout.item_banner, container, false);
            final ImageView ivBanner = view.findViewById(R.id.ivBanner);
            // In this mode the image URL is read from getCredits(), while getLink() is the target
            // opened on tap. The placeholder shows until the load finishes, and corners are
            // rounded by the 8 dp margin dimension.
            RequestBuilder<Drawable> requestBuilder = Glide.with(context).load(bannerList.get(position).getCredits())
                    .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL).override(ivBanner.getWidth(), ivBanner.getHeight()).placeholder(R.drawable.default_banner).transform(new RoundedCorners(context.getResources().getDimensionPixelOffset(R.dimen.margin_8_dp))));
            requestBuilder.into(ivBanner);
            container.addView(view);
            ivBanner.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The hit is sent first and the browser is launched straight after, without
                    // waiting for the reply.
                    bannerOperations(bannerList.get(position).getId());
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(bannerList.get(position).getLink())));
                }
            });
        } else if (type == 2) {
            view = inflater.inflate(R.layout.activity_pdf_viewer, container, false);
            final ImageView ivFullscreen = view.findViewById(R.id.ivFullscreen);
            ivFullscreen.setBackgroundColor(Color.BLACK);
            final ImageView ivDownload = view.findViewById(R.id.ivDownload);
            TextView tvCredits = view.findViewById(R.id.tvCredits);

            ivFullscreen.setBackgroundColor(Color.BLACK);
            ivDownload.setImageResource(R.drawable.ic_download_white);
            ivDownload.setVisibility(View.VISIBLE);

            ivDownload.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The download only works when the host is an ActivitySlider; anywhere else
                    // the tap does nothing. The file name joins timestamp and id, so timestamp "T"
                    // and id 7 give "T_7.jpg".
                    if (context instanceof ActivitySlider)
                        ((ActivitySlider) context).requestPermissions(bannerList.get(position).getTimestamp() + "_" + bannerList.get(position).getId() + ".jpg", bannerList.get(position).getLink());
                }
            });

            // "Default" credits leave the label hidden; any other value is shown as "By: "
            // followed by the name.
            if (!bannerList.get(position).getCredits().equals("Default")) {
                tvCredits.setVisibility(View.VISIBLE);
                tvCredits.setText("By: ".concat(bannerList.get(position).getCredits()));
            }

            Glide.with(context).load(bannerList.get(position).getLink()).thumbnail(1.0F)
                    .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL).override(ivFullscreen.getWidth(), ivFullscreen.getHeight())).into(ivFullscreen);
            container.addView(view);
        } else {
            // Any type other than 0, 1 or 2 lands here. It differs from type 2 by showing a page
            // counter instead of credits and by naming the file with the current time in
            // milliseconds.
            view = inflater.inflate(R.layout.activity_pdf_viewer, container, false);
            final ImageView ivFullscreen = view.findViewById(R.id.ivFullscreen);
            ivFullscreen.setBackgroundColor(Color.BLACK);
            final ImageView ivDownload = view.findViewById(R.id.ivDownload);
            TextView tvCredits = view.findViewById(R.id.tvCredits);

            ivFullscreen.setBackgroundColor(Color.BLACK);
            ivDownload.setImageResource(R.drawable.ic_download_white);
            ivDownload.setVisibility(View.VISIBLE);

            ivDownload.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (context instanceof ActivitySlider)
                        ((ActivitySlider) context).requestPermissions(System.currentTimeMillis()+".jpg", bannerList.get(position).getLink());
                }
            });

            tvCredits.setVisibility(View.VISIBLE);
            // Shows a one-based counter, so page 0 of 5 reads "1/5".
            tvCredits.setText((1 + position) + "/" + bannerList.size());
            Glide.with(context).load(bannerList.get(position).getLink()).thumbnail(1.0F)
                    .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL).override(ivFullscreen.getWidth(), ivFullscreen.getHeight())).into(ivFullscreen);
            container.addView(view);
        }
        return view;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // The cast assumes the root of every inflated page layout is a ConstraintLayout; any other
        // root would throw ClassCastException here.
        container.removeView((ConstraintLayout) object);
    }

    @Override
    public int getCount() {
        // Type 0 always has three pages; other types have one page per banner, and none when the
        // list is empty.
        return type == 0 ? 3 : bannerList.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        // Treats every page as stale, so notifyDataSetChanged recreates them all instead of
        // keeping the old views.
        return POSITION_NONE;
    }

    /**
     * Sends the banner id with two fixed arguments and ignores both outcome callbacks, so a failed
     * request goes unnoticed.
     */
    private void bannerOperations(int bannerId) {
        Tools.getApi(context).bannerOperations(bannerId, 1, 6).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(@NonNull Call<ResponseBody> call, Response<ResponseBody> response) {
            }

            @Override
            public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
            }
        });
    }
}
