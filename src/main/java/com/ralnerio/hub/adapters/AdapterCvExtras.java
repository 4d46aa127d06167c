/*
 * Binds CVExtra entries to editable rows, each with a title, an optional institute line, a
 * visibility checkbox and an options menu. The menu's entries depend on the entry's type and its
 * position in the list. Checkbox taps and menu choices call methods on ActivityEditCVExtras, cast
 * from the context, so the adapter works only inside that activity. The adapter never changes its
 * list; the activity updates the list and notifies the adapter.
 */
package com.ralnerio.hub.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import com.ralnerio.hub.ActivityEditCVExtra;
import com.ralnerio.hub.ActivityEditCVExtras;
import com.ralnerio.hub.R;
import com.ralnerio.hub.models.CVExtra;

import java.util.ArrayList;

/**
 * Editable CV entries of one section: a visibility checkbox and a menu to edit, move or remove
 * an entry. Every change is handed to ActivityEditCVExtras, which keeps the list and the changes.
 */
public class AdapterCvExtras extends RecyclerView.Adapter<AdapterCvExtras.MyViewHolder> {

    private Context context;
    /**
     * Held by reference, so changes the activity makes to this list show after it notifies the
     * adapter.
     */
    private ArrayList<CVExtra> cvExtraList;

    public AdapterCvExtras(Context context, ArrayList<CVExtra> cvExtraList) {
        this.context = context;
        this.cvExtraList = cvExtraList;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_edit_cv_extra, parent, false);
        return new MyViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull final MyViewHolder holder, int position) {
        final CVExtra cvExtra = cvExtraList.get(position);
        holder.tvTitle.setText(cvExtra.getTitle());
        // An empty institute hides its line, and the else branch restores the line on recycled
        // rows. getInstitute() must not return null here.
        if (cvExtra.getInstitute().equals("")) {
            holder.tvInstitute.setVisibility(View.GONE);
        } else {
            holder.tvInstitute.setVisibility(View.VISIBLE);
            holder.tvInstitute.setText(cvExtra.getInstitute());
        }

        // Skills have no visibility, matching the hidden column header of the screen.
        holder.cbVisibility.setVisibility(cvExtra.getType().equals("Skill") ? View.INVISIBLE : View.VISIBLE);
        // Checked means visibility 1, and every other stored value shows unchecked.
        holder.cbVisibility.setChecked(cvExtra.getVisibility() == 1);
        holder.cbVisibility.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ActivityEditCVExtras) context).setVisibility(holder.getAdapterPosition(), cvExtra.getId(), holder.cbVisibility.isChecked() ? 1 : 0);
            }
        });

        holder.ivOptions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at tap time; showPopupMenu drops the tap if the row is no
                // longer in the adapter.
                showPopupMenu(holder.ivOptions, holder.getAdapterPosition(), cvExtra);
            }
        });
    }

    @Override
    public int getItemCount() {
        return cvExtraList.size();
    }

    /**
     * Edit is offered only for the sections ActivityEditCVExtra edits; moves only where they are
     * possible.
     */
    private void showPopupMenu(ImageView imageView, final int position, final CVExtra cvExtra) {
        if (position == RecyclerView.NO_POSITION)
            return;
        PopupMenu popupMenu = new PopupMenu(context, imageView);
        // Skill and Project entries get no Edit item; all other types do.
        if (!cvExtra.getType().equals("Skill") && !cvExtra.getType().equals("Project"))
            popupMenu.getMenu().add("Edit");
        // With three entries, position 0 gets only Move Down and Move to Bottom, position 2 only
        // Move Up and Move to Top, and position 1 all four moves; a single entry gets none.
        if (position > 0) {
            popupMenu.getMenu().add("Move Up");
            popupMenu.getMenu().add("Move to Top");
        }
        if (position < cvExtraList.size() - 1) {
            popupMenu.getMenu().add("Move Down");
            popupMenu.getMenu().add("Move to Bottom");
        }
        popupMenu.getMenu().add("Remove");
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                ActivityEditCVExtras activity = (ActivityEditCVExtras) context;
                // Dispatch is by title string, so each label added above must match its case
                // exactly; Remove is the only title left to the default branch.
                switch (menuItem.getTitle().toString()) {
                    case "Edit":
                        Intent intent = new Intent(context, ActivityEditCVExtra.class);
                        intent.putExtra("type", cvExtra.getType());
                        intent.putExtra("cvExtra", cvExtra);
                        // isEditState tells ActivityEditCVExtra to load the passed entry instead
                        // of starting a new one of this type.
                        intent.putExtra("isEditState", true);
                        context.startActivity(intent);
                        break;
                    case "Move Up":
                        activity.moveUp(position);
                        break;
                    case "Move to Top":
                        activity.moveToTop(position);
                        break;
                    case "Move Down":
                        activity.moveDown(position);
                        break;
                    case "Move to Bottom":
                        activity.moveToBottom(position);
                        break;
                    default:
                        // The id and title go with the position, so the activity has what it needs
                        // to act on the removal.
                        activity.removeCVExtra(position, cvExtra.getId(), cvExtra.getTitle());
                        break;
                }
                return true;
            }
        });
        popupMenu.show();
    }

    /**
     * Holds the row's views, looked up once per inflated row instead of on every bind.
     */
    static class MyViewHolder extends RecyclerView.ViewHolder {

        TextView tvTitle, tvInstitute;
        CheckBox cbVisibility;
        ImageView ivOptions;

        MyViewHolder(View v) {
            super(v);
            tvTitle = v.findViewById(R.id.tvTitle);
            tvInstitute = v.findViewById(R.id.tvInstitute);
            cbVisibility = v.findViewById(R.id.cbVisibility);
            ivOptions = v.findViewById(R.id.ivOptions);
        }
    }
}
