/*
 * Lists skills with an endorsement icon and a count, with the behavior chosen by the type given at
 * construction. Type 1 is an editing mode in which the icon becomes a rotated ellipsis that opens
 * a popup to shift up, shift down or remove, handled by ActivityEditProfile. Type 2 lets a tap
 * toggle endorsement through ActivityProfile and shows a blue icon for endorsed skills. Other type
 * values show the plain icon and ignore taps.
 */
package com.ralnerio.hub.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.ralnerio.hub.ActivityEditProfile;
import com.ralnerio.hub.ActivityProfile;
import com.ralnerio.hub.R;
import com.ralnerio.hub.models.Skill;

import java.util.ArrayList;

public class AdapterSkills extends RecyclerView.Adapter<AdapterSkills.MyViewHolder> {

    private Context context;
    /**
     * Fixed for the adapter's life. 1 means editing, 2 means endorsing, and other values mean view
     * only.
     */
    private int type;
    private ArrayList<Skill> skillList;

    static class MyViewHolder extends RecyclerView.ViewHolder {
        TextView tvTitle, tvECount;
        ImageView ivEndorse;

        MyViewHolder(View view) {
            super(view);
            tvTitle = view.findViewById(R.id.tvTitle);
            ivEndorse = view.findViewById(R.id.ivEndorse);
            tvECount = view.findViewById(R.id.tvECount);
        }
    }

    public AdapterSkills(Context context, ArrayList<Skill> skillList, int type) {
        this.context = context;
        this.skillList = skillList;
        this.type = type;
    }

    @NonNull
    @Override
    public AdapterSkills.MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_skill, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final AdapterSkills.MyViewHolder holder, @SuppressLint("RecyclerView") final int position) {
        final Skill skill = skillList.get(position);
        holder.tvTitle.setText(skill.getTitle());
        holder.tvECount.setText(String.valueOf(skill.geteCount()));

        // Editing mode hides the count and turns the icon into an ellipsis rotated 90 degrees at
        // half scale.
        if (type == 1) { // Editing skill
            holder.ivEndorse.setImageResource(R.drawable.ic_ellipsis);
            holder.ivEndorse.setRotation(90f);
            holder.tvECount.setVisibility(View.GONE);
            holder.ivEndorse.setScaleX(0.5f);
            holder.ivEndorse.setScaleY(0.5f);
        } else {
            // Rotation, image, count visibility and scale are each set here, undoing the
            // editing-mode look on a holder.
            holder.ivEndorse.setRotation(0f);

            // The blue icon needs both an endorsement and type 2. Example: isEndorsed 1 with type
            // 0 still shows the plain icon.
            if (skill.getIsEndorsed() > 0 && type == 2)
                holder.ivEndorse.setImageResource(R.drawable.ic_like_blue);
            else
                holder.ivEndorse.setImageResource(R.drawable.ic_like);

            holder.tvECount.setVisibility(View.VISIBLE);
            holder.ivEndorse.setScaleX(0.75f);
            holder.ivEndorse.setScaleY(0.75f);
        }

        holder.ivEndorse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With any type other than 1 or 2, tapping the icon does nothing.
                if (type == 1)
                    showPopupMenu(holder.ivEndorse, skill, position);
                else if (type == 2) {
                    if (context instanceof ActivityProfile)
                        ((ActivityProfile) context).toggleEndorse(skill, position);
                }
            }
        });

        // Both fonts are loaded again on every bind.
        holder.tvTitle.setTypeface(ResourcesCompat.getFont(context, R.font.montserrat));
        holder.tvECount.setTypeface(ResourcesCompat.getFont(context, R.font.montserrat));
    }

    @Override
    public int getItemCount() {
        return skillList.size();
    }

    /**
     * position is the bind-time index, and it is what shiftUp, shiftDown and removeSkill receive.
     */
    private void showPopupMenu(ImageView view, final Skill skill, final int position) {
        final PopupMenu popup = new PopupMenu(context, view);
        popup.getMenuInflater().inflate(R.menu.skill_options, popup.getMenu());

        // The first row hides menu item 0 and the last row hides item 1, so with a single skill
        // both are hidden.
        if (position == 0)
            popup.getMenu().getItem(0).setVisible(false);
        if (position == skillList.size() - 1)
            popup.getMenu().getItem(1).setVisible(false);

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // The action is chosen by title text, so titles in skill_options must match these
                // strings exactly. An unmatched title falls to default and the click is still
                // consumed.
                switch(item.getTitle().toString()) {
                    case "Shift Up":
                        if (context instanceof ActivityEditProfile)
                            ((ActivityEditProfile) context).shiftUp(skill, position);
                        break;
                    case "Shift Down":
                        if (context instanceof ActivityEditProfile)
                            ((ActivityEditProfile) context).shiftDown(skill, position);
                        break;
                    case "Remove":
                        if (context instanceof ActivityEditProfile)
                            ((ActivityEditProfile) context).removeSkill(skill, position);
                        break;
                    default:
                        break;
                }

                return true;
            }
        });

        popup.show();
    }
}
