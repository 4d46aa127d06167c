/*
 * Shows one notice passed in the intent as a Serializable "Notification" extra: its title, elapsed
 * time, linkified details and an optional image that opens full screen when tapped. If the extra
 * is missing, only the back button is wired.
 */
package com.ralnerio.hub;

import android.content.Intent;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.ralnerio.hub.models.Notification;
import com.ralnerio.hub.utils.Tools;

public class ActivityNoticeDetails extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notice_details);

        final Notification notification = (Notification) getIntent().getSerializableExtra("Notification");

        if (notification != null) {
            TextView tvDetails = findViewById(R.id.tvDetails);
            ImageView ivThumbnail = findViewById(R.id.ivThumbnail);

            ((TextView) findViewById(R.id.tvTitle)).setText(notification.getTitle());
            ((TextView) findViewById(R.id.tvTimeElapsed)).setText(Tools.getTimeElapsed(notification.getTimestamp()));
            tvDetails.setText(notification.getDetails());
            // Turns web links, email addresses, phone numbers and map addresses in the details
            // into tappable links.
            Linkify.addLinks(tvDetails, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS | Linkify.MAP_ADDRESSES);

            // An empty link means there is no image, so the thumbnail is hidden; otherwise Glide
            // loads it with a rounded placeholder shown first.
            if (notification.getLink().equals(""))
                ivThumbnail.setVisibility(View.GONE);
            else
                Glide.with(getApplicationContext()).load(notification.getLink()).apply(new RequestOptions().override(ivThumbnail.getWidth(), ivThumbnail.getHeight()).placeholder(R.drawable.bg_rounded_image)).into(ivThumbnail);

            ivThumbnail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(ActivityNoticeDetails.this, ActivityFullscreenImage.class);
                    intent.putExtra("Link", notification.getLink());
                    // The image name is the text after the last slash, so "x/y/pic.png" gives
                    // "pic.png". With no slash, lastIndexOf returns -1 and the whole link is used.
                    intent.putExtra("Image Name", notification.getLink().substring(notification.getLink().lastIndexOf("/") + 1));
                    intent.putExtra("Item", "Notice");
                    startActivity(intent);
                }
            });
        }

        findViewById(R.id.ibBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }

}
