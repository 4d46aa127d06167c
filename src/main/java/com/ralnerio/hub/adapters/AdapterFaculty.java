/*
 * Binds Faculty records to cards showing name, designation with branch, email, an admin-only
 * contact, and a More Info link when one exists. The branch name comes from DatabaseHelper on each
 * bind. The link opens ActivityPdfViewer, passing the link and the file name taken from it.
 */
package com.ralnerio.hub.adapters;

import android.content.Context;
import android.content.Intent;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ralnerio.hub.ActivityPdfViewer;
import com.ralnerio.hub.R;
import com.ralnerio.hub.data.DatabaseHelper;
import com.ralnerio.hub.models.Faculty;

import java.util.ArrayList;

/**
 * Faculty cards laid out like ActivityUploads' faculty dialog. The contact number is shown only
 * to admins (profile type 2).
 */
public class AdapterFaculty extends RecyclerView.Adapter<AdapterFaculty.MyViewHolder> {

    private Context context;
    private ArrayList<Faculty> facultyList;
    private boolean isAdmin;
    /**
     * Created once in the constructor and queried for the branch name on every bind.
     */
    private DatabaseHelper db;

    public AdapterFaculty(Context context, ArrayList<Faculty> facultyList, boolean isAdmin) {
        this.context = context;
        this.facultyList = facultyList;
        this.isAdmin = isAdmin;
        db = new DatabaseHelper(context);
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_faculty, parent, false);
        return new MyViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
        final Faculty faculty = facultyList.get(position);
        holder.tvName.setText(faculty.getName());

        // The branch is stored as its abbreviation; an unknown one leaves only the designation.
        String branch = db.getBranchName(faculty.getBranch(), "Faculty Branches");
        // Designation "Professor" with branch name "Computer Science" gives "Professor • Computer
        // Science", joined by a bullet character.
        holder.tvPosition.setText(branch == null ? faculty.getDesignation() : faculty.getDesignation() + " \u2022 " + branch);

        // An empty email shows "N/A", in which Linkify then finds no address to link.
        holder.tvMail.setText(faculty.getEmail().equals("") ? "N/A" : faculty.getEmail());
        Linkify.addLinks(holder.tvMail, Linkify.EMAIL_ADDRESSES);

        // Set once at construction, so changing admin status needs a new adapter.
        if (isAdmin) {
            holder.tvContact.setVisibility(View.VISIBLE);
            holder.tvContact.setText(faculty.getContact().equals("") ? "N/A" : faculty.getContact());
            Linkify.addLinks(holder.tvContact, Linkify.PHONE_NUMBERS);
        } else {
            holder.tvContact.setVisibility(View.GONE);
        }

        if (faculty.getLink().equals("")) {
            // Hidden rows keep any listener from a previous bind, but it cannot be tapped while
            // the view is gone.
            holder.tvCV.setVisibility(View.GONE);
        } else {
            holder.tvCV.setVisibility(View.VISIBLE);
            holder.tvCV.setText("More Info");
            holder.tvCV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, ActivityPdfViewer.class);
                    // The title extra is the last path segment of the link, for example "cv.pdf"
                    // from "files/cv.pdf".
                    intent.putExtra("Faculty Name", faculty.getLink().substring(faculty.getLink().lastIndexOf("/") + 1));
                    intent.putExtra("Item", "Faculty");
                    intent.putExtra("Link", faculty.getLink());
                    context.startActivity(intent);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return facultyList.size();
    }

    static class MyViewHolder extends RecyclerView.ViewHolder {

        TextView tvName, tvPosition, tvMail, tvContact, tvCV;

        MyViewHolder(View v) {
            super(v);
            tvName = v.findViewById(R.id.tvName);
            tvPosition = v.findViewById(R.id.tvPosition);
            tvMail = v.findViewById(R.id.tvMail);
            tvContact = v.findViewById(R.id.tvContact);
            tvCV = v.findViewById(R.id.tvCV);
        }
    }
}
