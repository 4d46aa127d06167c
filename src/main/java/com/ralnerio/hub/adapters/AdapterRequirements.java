/*
 * Lists requirements in a RecyclerView, each row showing an icon chosen by type, a title, an
 * optional description and, for type "H", a quantity. When built with a FragmentAddRequirements,
 * each row shows an options popup. Its Edit and Remove choices call back into that fragment with
 * the requirement and the position captured at bind time. Without a fragment, the options icon is
 * hidden.
 */
package com.ralnerio.hub.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.ralnerio.hub.R;
import com.ralnerio.hub.fragments.FragmentAddRequirements;
import com.ralnerio.hub.models.Requirement;

import java.util.ArrayList;

public class AdapterRequirements extends RecyclerView.Adapter<AdapterRequirements.MyViewHolder> {

    private ArrayList<Requirement> requirementList;
    private Context context;
    /**
     * May be null; a null value hides the options icon, which is the only way to reach the popup
     * that calls into it.
     */
    private FragmentAddRequirements fragmentAddRequirements;

    public AdapterRequirements(FragmentAddRequirements fragmentAddRequirements, Context context, ArrayList<Requirement> requirementList) {
        this.fragmentAddRequirements = fragmentAddRequirements;
        this.context = context;
        this.requirementList = requirementList;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_requirement, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, final int position) {
        final Requirement requirement = requirementList.get(position);

        int drawable;

        // "H" and "S" get their own icons and any other value gets the third one; a null type
        // would throw, because a String switch calls hashCode on its value.
        switch (requirement.getType()) {
            case "H":
                drawable = R.drawable.ic_hardware;
                break;
            case "S":
                drawable = R.drawable.ic_software;
                break;
            default:
                drawable = R.drawable.ic_other_machinery;
                break;
        }

        // The single-size override asks Glide for a square whose sides equal the icon view's
        // current width.
        RequestOptions requestOptions = new RequestOptions()
                .override(holder.ivLogo.getWidth());

        Glide.with(context)
                .load(drawable)
                .apply(requestOptions)
                .into(holder.ivLogo);

        holder.tvTitle.setText(requirement.getTitle());

        // Description must be non-null; an empty one hides the view, and the explicit VISIBLE
        // matters because a recycled holder may have been hidden by an earlier row.
        if (requirement.getDescription().equals("")) {
            holder.tvDescription.setVisibility(View.GONE);
        } else {
            holder.tvDescription.setVisibility(View.VISIBLE);
            holder.tvDescription.setText(requirement.getDescription());
        }

        // Quantity must be non-null and shows only if it is non-empty and the type is "H"; e.g.
        // quantity "3" on an "S" row stays hidden.
        if (!requirement.getQuantity().equals("") && requirement.getType().equals("H")) {
            holder.tvQuantity.setVisibility(View.VISIBLE);
            String text = "Quantity: " + requirement.getQuantity();
            holder.tvQuantity.setText(text);
        } else {
            holder.tvQuantity.setVisibility(View.GONE);
        }

        if (fragmentAddRequirements == null) {
            holder.ivOptions.setVisibility(View.GONE);
        } else {
            holder.ivOptions.setVisibility(View.VISIBLE);
        }

        holder.ivOptions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPopupMenu(holder.ivOptions, requirement, position);
            }
        });
    }

    @Override
    public int getItemCount() {
        return requirementList.size();
    }

    /**
     * No items are toggled here, so the whole options menu shows; only the Edit and Remove titles
     * act, and any other title just consumes the click.
     */
    private void showPopupMenu(ImageView ivPopup, final Requirement requirement, final int position) {
        PopupMenu popupMenu = new PopupMenu(context, ivPopup);
        popupMenu.getMenuInflater().inflate(R.menu.options, popupMenu.getMenu());

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getTitle().toString()) {
                    case "Edit":
                        fragmentAddRequirements.showEditDialog(requirement, position);
                        break;
                    case "Remove":
                        fragmentAddRequirements.removeRequirement(requirement, position);
                        break;
                }
                return true;
            }
        });
        popupMenu.show();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        private ImageView ivLogo, ivOptions;
        private TextView tvTitle, tvDescription, tvQuantity;

        public MyViewHolder(View view) {
            super(view);
            ivLogo = view.findViewById(R.id.ivLogo);
            tvTitle = view.findViewById(R.id.tvTitle);
            tvDescription = view.findViewById(R.id.tvDescription);
            tvQuantity = view.findViewById(R.id.tvQuantity);
            ivOptions = view.findViewById(R.id.ivOptions);
        }
    }
}
