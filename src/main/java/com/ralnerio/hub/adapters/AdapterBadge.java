/*
 * Displays badge rows from a list of Credits, one circular badge image per row with a count and a
 * description. The Credits fields are repurposed: uid names the tier that picks the drawable, id
 * is the count shown after "x " and name is the detail text.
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
import com.bumptech.glide.request.RequestOptions;
import com.ralnerio.hub.R;
import com.ralnerio.hub.models.Credits;

import java.util.ArrayList;

public class AdapterBadge extends RecyclerView.Adapter<AdapterBadge.MyViewHolder> {

    private Context context;
    private ArrayList<Credits> badgeList;

    public AdapterBadge(Context context, ArrayList<Credits> badgeList) {
        this.context = context;
        this.badgeList = badgeList;
    }

    public static class MyViewHolder extends RecyclerView.ViewHolder {
        ImageView ivBadge;
        public TextView tvDetails;
        public TextView tvCount;

        MyViewHolder(View itemView) {
            super(itemView);
            ivBadge = itemView.findViewById(R.id.ivBadge);
            tvDetails = itemView.findViewById(R.id.tvDetails);
            tvCount = itemView.findViewById(R.id.tvCount);
        }
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_badge, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
        Credits credits = badgeList.get(position);
        int badge;

        // "Gold", "Silver" and "Bronze" get their own icons; any other tier, including an
        // unexpected string, falls back to the blue badge.
        switch (credits.getUid()) {
            case "Gold":
                badge = R.drawable.ic_gold;
                break;
            case "Silver":
                badge = R.drawable.ic_silver;
                break;
            case "Bronze":
                badge = R.drawable.ic_bronze;
                break;
            default:
                badge = R.drawable.ic_blue;
        }
        // circleCrop clips the drawable to a circle, sized to the badge view's current width and
        // height.
        Glide.with(context).load(badge).apply(new RequestOptions().override(holder.ivBadge.getWidth(), holder.ivBadge.getHeight()).circleCrop()).into(holder.ivBadge);

        // A Credits with id 3 reads "x 3". Concatenation turns the int into text, so setText
        // receives a String rather than an int it would treat as a resource id.
        holder.tvCount.setText("x " + credits.getId());
        holder.tvDetails.setText(credits.getName());
    }

    @Override
    public int getItemCount() {
        return badgeList.size();
    }
}
