/*
 * Shows workshop items in one of two modes fixed at construction. In explore mode it draws four
 * navigation tiles, sized to a fraction of the screen width, whose icon and target screen are
 * picked from each item's name. Otherwise each card shows the workshop's logo, taken from a cached
 * file when one exists or from its logo reference via Glide. A tap on such a card opens the
 * content link in ActivityPdfViewer or, below API 21, in whatever handles the link.
 */
package com.ralnerio.hub.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.ralnerio.hub.ActivityCommittees;
import com.ralnerio.hub.ActivityGallery;
import com.ralnerio.hub.ActivityPdfViewer;
import com.ralnerio.hub.ActivitySyllabus;
import com.ralnerio.hub.ActivityWorkshops;
import com.ralnerio.hub.FragmentCollegePage;
import com.ralnerio.hub.R;
import com.ralnerio.hub.models.Workshop;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

public class AdapterWorkshop extends RecyclerView.Adapter<AdapterWorkshop.MyViewHolder> {

    private Context context;
    private ArrayList<Workshop> workshopList;
    /**
     * Picks the layout inflated, the binding path and the item count.
     */
    private boolean collegePageExplore;

    public AdapterWorkshop(Context context, ArrayList<Workshop> workshopList, boolean collegePageExplore) {
        this.context = context;
        this.workshopList = workshopList;
        this.collegePageExplore = collegePageExplore;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v;
        if (collegePageExplore) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_explore, parent, false);
        } else {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_workshop, parent, false);
        }
        return new MyViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
        final Workshop workshop = workshopList.get(position);
        if (collegePageExplore) {
            // Each tile gets 4/11 of the screen width; on a 1080 px screen that is 4320 / 11 = 392
            // px after integer division.
            holder.llMain.getLayoutParams().width = context.getResources().getDisplayMetrics().widthPixels * 4 / 11;
            int res;
            // Unknown names fall back to the gallery icon, but the click switch below only opens a
            // screen for the four exact names, so such a tile does nothing when tapped.
            switch (workshop.getName()) {
                case "Syllabus":
                    res = R.drawable.ic_syllabus;
                    break;
                case "Workshop":
                    res = R.drawable.ic_workshops;
                    break;
                case "Committees":
                    res = R.drawable.ic_committees;
                    break;
                default:
                    res = R.drawable.ic_gallery;
                    break;
            }
            Glide.with(context).load(res).into(holder.ivContent);
            holder.ivContent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch (workshop.getName()) {
                        case "Syllabus":
                            // While FragmentCollegePage reports the syllabus is still loading, the
                            // tap shows its shared progress dialog instead of opening the syllabus
                            // screen.
                            if (FragmentCollegePage.isSyllabusLoading) {
                                FragmentCollegePage.pdSyllabusLoad.show();
                            } else {
                                context.startActivity(new Intent(context, ActivitySyllabus.class));
                            }
                            break;
                        case "Workshop":
                            context.startActivity(new Intent(context, ActivityWorkshops.class));
                            break;
                        case "Committees":
                            context.startActivity(new Intent(context, ActivityCommittees.class));
                            break;
                        case "Gallery":
                            context.startActivity(new Intent(context, ActivityGallery.class));
                            break;
                    }
                }
            });
        } else {
            // The intent is built once per bind and filled with the item's extras only at tap
            // time.
            final Intent intent = new Intent(context, ActivityPdfViewer.class);
            intent.putExtra("Item", "Workshop");
            holder.ivContent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // An empty link shows a coming-soon toast instead of opening anything.
                    if (!workshop.getContentLink().equals("")) {
                        intent.putExtra("Workshop Exact Name", workshop.getName());
                        // The file name is the text after the last '/', so '.../files/intro.pdf'
                        // gives 'intro.pdf'; a link with no '/' is passed whole because
                        // lastIndexOf returns -1.
                        intent.putExtra("Workshop Name", workshop.getContentLink().substring(workshop.getContentLink().lastIndexOf("/") + 1));
                        intent.putExtra("Link", workshop.getContentLink());
                        intent.putExtra("Downloadable", false);
                        // From API 21 the link opens in ActivityPdfViewer; below it a plain
                        // ACTION_VIEW intent on the link is started instead.
                        if (Build.VERSION.SDK_INT >= 21) {
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(intent);
                        } else {
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(workshop.getContentLink())));
                        }
                    } else
                        Toast.makeText(context, "The reference content is coming soon.", Toast.LENGTH_SHORT).show();
                }
            });

            // The cached logo is looked up in the cache directory as the name plus '_logo'. When
            // present it is decoded to a Bitmap and handed to Glide, and stream errors are only
            // logged.
            File file = new File(context.getCacheDir(), workshop.getName() + "_logo");
            if (file.exists()) {
                try (FileInputStream in = new FileInputStream(file)) {
                    Bitmap b = BitmapFactory.decodeStream(in);
                    Glide.with(context).load(b).into(holder.ivContent);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else
                Glide.with(context).load(workshop.getLogo()).into(holder.ivContent);
        }
    }

    @Override
    public int getItemCount() {
        // Explore mode always reports four tiles whatever the list size, so binding reads
        // positions 0 to 3 and the list needs at least four entries.
        if (collegePageExplore) {
            return 4;
        } else {
            return workshopList.size();
        }
    }

    class MyViewHolder extends RecyclerView.ViewHolder {

        LinearLayout llMain;
        ImageView ivContent;

        MyViewHolder(View itemView) {
            super(itemView);
            llMain = itemView.findViewById(R.id.llMain);
            ivContent = itemView.findViewById(R.id.ivContent);
        }
    }
}
