/*
 * Lists uploads of several kinds in a RecyclerView, told apart by an integer type. Binding picks
 * the icon and category label for each type, and shows the options button only for status 0.
 * Tapping a card opens a viewer suited to the type and builds the model that viewer expects from
 * the upload's generic fields. The options popup sends edit and delete either to dialogs on
 * ActivityUploads, when that is the hosting context, or to the committee editor.
 */
package com.ralnerio.hub.adapters;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.PopupMenu;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.ralnerio.hub.ActivityAddCommittee;
import com.ralnerio.hub.ActivityCommittees;
import com.ralnerio.hub.ActivityDoc;
import com.ralnerio.hub.ActivityFullscreenImage;
import com.ralnerio.hub.ActivityNoticeDetails;
import com.ralnerio.hub.ActivityPdfViewer;
import com.ralnerio.hub.ActivityUploads;
import com.ralnerio.hub.R;
import com.ralnerio.hub.data.DatabaseHelper;
import com.ralnerio.hub.models.Committee;
import com.ralnerio.hub.models.DocBox;
import com.ralnerio.hub.models.Notification;
import com.ralnerio.hub.models.Upload;
import com.ralnerio.hub.utils.Tools;

import java.util.ArrayList;

public class AdapterUploads extends RecyclerView.Adapter<AdapterUploads.MyViewHolder> {

    private Context context;
    private ArrayList<Upload> uploadList;

    public AdapterUploads(Context context, ArrayList<Upload> uploadList) {
        this.context = context;
        this.uploadList = uploadList;
    }

    /**
     * Holds the card, text and image views looked up once per inflated row.
     */
    class MyViewHolder extends RecyclerView.ViewHolder {

        CardView cvMain;
        TextView tvTitle, tvCategory, tvStatus, tvTimestamp;
        private ImageView ivThumbnail, ivOptions;

        MyViewHolder(View view){
            super(view);

            ivThumbnail = view.findViewById(R.id.ivThumbnail);
            ivOptions = view.findViewById(R.id.ivOptions);
            tvTitle = view.findViewById(R.id.tvTitle);
            tvCategory = view.findViewById(R.id.tvCategory);
            tvStatus = view.findViewById(R.id.tvStatus);
            tvTimestamp = view.findViewById(R.id.tvTimestamp);
            cvMain = view.findViewById(R.id.cvMain);
        }
    }

    @NonNull
    @Override
    public AdapterUploads.MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_uploads, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final MyViewHolder holder, final int position) {

        final Upload upload = uploadList.get(position);

        // Upload types: 1 paper, 3 faculty, 4 committee, 5 notice, 6 gallery, 8 doc-box
        if(upload.getType() == 6)
            holder.tvTitle.setText("Image");
        else
            holder.tvTitle.setText(upload.getField1());

        holder.tvStatus.setText(Tools.getStatusFromInt(upload.getStatus()));
        // field4 is read as the timestamp here; the same value becomes the notice timestamp when a
        // card is tapped.
        holder.tvTimestamp.setText(Tools.getTimeElapsed(upload.getField4()));

        // A type outside the listed ones sets neither icon nor category, so a recycled holder
        // keeps whatever it showed before.
        if(upload.getType() == 1){
            holder.ivThumbnail.setImageResource(R.drawable.ic_question_papers);
            holder.tvCategory.setText(context.getString(R.string.papers));
        }else if (upload.getType() == 3) {
            holder.ivThumbnail.setImageResource(R.drawable.ic_faculty);
            holder.tvCategory.setText(context.getString(R.string.faculty));
        }else if (upload.getType() == 4) {
            holder.ivThumbnail.setImageResource(R.drawable.ic_committees);
            holder.tvCategory.setText(context.getString(R.string.committees));
        }else if (upload.getType() == 5) {
            holder.ivThumbnail.setImageResource(R.drawable.ic_upload_notice);
            holder.tvCategory.setText(context.getString(R.string.notice));
        }else if (upload.getType() == 6) {
            holder.ivThumbnail.setImageResource(R.drawable.ic_gallery);
            holder.tvCategory.setText(context.getString(R.string.gallery));
        }else if (upload.getType() == 8) {
            holder.ivThumbnail.setImageResource(R.drawable.ic_doc_box);
            holder.tvCategory.setText("Doc-Box");
        }

        // Options are offered only while status is 0; any other status hides them.
        if(upload.getStatus() == 0)
            holder.ivOptions.setVisibility(View.VISIBLE);
        else holder.ivOptions.setVisibility(View.GONE);

        holder.ivOptions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPopupMenu(holder.ivOptions, upload.getType(), upload, position);
            }
        });

        holder.cvMain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if(upload.getType() == 1){
                    // For papers, iField2 equal to 1 opens field3 in the PDF viewer; any other
                    // value opens it as a fullscreen image.
                    if(upload.getiField2() == 1){
                        // The in-app PDF viewer is used from Lollipop on; older devices pass the
                        // link to any app that handles ACTION_VIEW.
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP){
                            Intent intent = new Intent(context, ActivityPdfViewer.class);
                            intent.putExtra("Link", upload.getField3());
                            // The name is the text after the last slash, so a link ending in
                            // "/papers/math.pdf" gives "math.pdf". With no slash, lastIndexOf
                            // returns -1 and the whole link is used.
                            intent.putExtra("Paper Name", upload.getField3().substring(upload.getField3().lastIndexOf("/") + 1));
                            intent.putExtra("Item", "Paper");
                            context.startActivity(intent);
                        }
                        else context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(upload.getField3())));
                    }
                    else {
                        Intent intent = new Intent(context, ActivityFullscreenImage.class);
                        intent.putExtra("Link", upload.getField3());
                        intent.putExtra("Paper Name", upload.getField3().substring(upload.getField3().lastIndexOf("/") + 1));
                        intent.putExtra("Item", "Paper");
                        context.startActivity(intent);
                    }
                }else if(upload.getType() == 3){
                    // Faculty uploads open a dialog on ActivityUploads; under any other context
                    // the tap does nothing.
                    if(context instanceof ActivityUploads)
                        ((ActivityUploads) context).showDialogFacultyView(upload);
                }else if(upload.getType() == 4){
                    Intent intent = new Intent(context, ActivityCommittees.class);
                    // Rebuilds the Committee from the upload's id, then fields 1, 5, 3 and 6
                    // through 10, in that order.
                    intent.putExtra("Committee", new Committee(upload.getId(), upload.getField1(), upload.getField5(),
                            upload.getField3(), upload.getField6(), upload.getField7(), upload.getField8(), upload.getField9(),
                            upload.getField10()));
                    context.startActivity(intent);
                }else if(upload.getType() == 5){
                    // A notice upload is copied into a Notification: field1 is the title, field5
                    // the details, field3 the link and field4 the timestamp.
                    Notification notification = new Notification();
                    notification.setTitle(upload.getField1());
                    notification.setDetails(upload.getField5());
                    notification.setLink(upload.getField3());
                    notification.setTimestamp(upload.getField4());

                    Intent intent = new Intent(context, ActivityNoticeDetails.class);
                    intent.putExtra("Notification", notification);
                    context.startActivity(intent);
                }else if(upload.getType() == 6){
                    Intent intent = new Intent(context, ActivityFullscreenImage.class);
                    intent.putExtra("Link", upload.getField3());
                    intent.putExtra("Image Name", upload.getField3().substring(upload.getField3().lastIndexOf("/") + 1));
                    // The credit is the first name of the profile stored in the local database,
                    // read again on each tap.
                    intent.putExtra("Image Credits", new DatabaseHelper(context).getProfile().getFirstName());
                    intent.putExtra("Item", "Gallery");
                    context.startActivity(intent);
                }
                else if(upload.getType() == 8){
                    // Doc entries are given id 0 instead of the upload's id, with fields 1, 5, 3,
                    // 6 and 4 in that order.
                    DocBox docBox = new DocBox(0, upload.getField1(), upload.getField5(), upload.getField3(), upload.getField6(), upload.getField4());
                    Intent intent = new Intent(context, ActivityDoc.class);
                    intent.putExtra("Doc", docBox);
                    context.startActivity(intent);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return uploadList.size();
    }

    private void showPopupMenu(View view, final int type, final Upload upload, final int position){

        final PopupMenu popup = new PopupMenu(context, view);
        //Inflating the Popup using xml file
        popup.getMenuInflater().inflate(R.menu.options, popup.getMenu());

        // Gallery and doc-box uploads hide the first menu item; the edit branch below has no case
        // for those two types.
        if(type == 6 || type == 8)
            popup.getMenu().getItem(0).setVisible(false);

        //registering popup with OnMenuItemClickListener
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                popup.dismiss();

                // Items are told apart by title: a title equal to the edit string edits, and any
                // other item deletes.
                if(item.getTitle().toString().equals(context.getString(R.string.edit))){
                    if(type == 1){
                        if(context instanceof ActivityUploads)
                            ((ActivityUploads) context).showDialogAddPaper(upload, true, position);
                    }
                    else if(type == 3){
                        if(context instanceof ActivityUploads)
                            ((ActivityUploads) context).showDialogAddFaculty(upload, true, position);
                    }
                    else if(type == 4){
                        Intent intent = new Intent(context, ActivityAddCommittee.class);
                        // Committee edit passes the Upload itself under the "Committee" key, while
                        // a card tap passes a built Committee.
                        intent.putExtra("Committee", upload);
                        context.startActivity(intent);
                    }
                    // This is a plain if rather than else-if, but types 1, 3 and 4 cannot also be
                    // 5, so at most one edit branch runs.
                    if(type == 5){
                        if(context instanceof ActivityUploads)
                            ((ActivityUploads) context).showDialogSendNotice(upload, true, position);
                    }
                }else {
                    // Delete, like the edit dialogs, works only when the host context is
                    // ActivityUploads.
                    if(context instanceof ActivityUploads)
                        ((ActivityUploads) context).showDeleteAlertBox(upload, position);
                }
                return true;
            }
        });

        popup.show();//showing popup menu
    }
}
