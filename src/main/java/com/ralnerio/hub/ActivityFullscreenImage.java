/*
 * Shows one image from the "Link" extra full screen on black, with an optional "By: " credit line
 * and a download button. The static download is shared with other viewers. It requests storage
 * permission only below Android 10 and then hands the file to the system DownloadManager, which
 * saves it under Downloads in a folder named after the app.
 */
package com.ralnerio.hub;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;

public class ActivityFullscreenImage extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdf_viewer);
        final String link = getIntent().getStringExtra("Link");
        // The name extra is chosen by "Item": "Paper" reads "Paper Name", and anything else, null
        // included, reads "Image Name".
        final String name = getIntent().getStringExtra("Paper".equals(getIntent().getStringExtra("Item")) ? "Paper Name" : "Image Name");
        String credits = getIntent().getStringExtra("Image Credits");

        ImageView ivFullscreen = findViewById(R.id.ivFullscreen);
        ivFullscreen.setBackgroundColor(Color.BLACK);
        Glide.with(this).load(link).into(ivFullscreen);

        ImageView ivDownload = findViewById(R.id.ivDownload);
        ivDownload.setImageResource(R.drawable.ic_download_white);
        ivDownload.setVisibility(View.VISIBLE);
        ivDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                download(ActivityFullscreenImage.this, name, link);
            }
        });

        // The credit label stays hidden unless the "Image Credits" extra is present.
        if (credits != null) {
            TextView tvCredits = findViewById(R.id.tvCredits);
            tvCredits.setVisibility(View.VISIBLE);
            tvCredits.setText("By: ".concat(credits));
        }
    }

    // Also used by ActivityPdfViewer and ActivitySlider. Saves into Downloads/<app_name>/ (storage permission below Android 10).
    static void download(final Activity activity, final String fileName, final String link) {
        // From Android 10 (Q), the download goes ahead without asking for WRITE_EXTERNAL_STORAGE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            enqueue(activity, fileName, link);
            return;
        }
        Dexter.withActivity(activity)
                .withPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .withListener(new PermissionListener() {
                    @Override
                    public void onPermissionGranted(PermissionGrantedResponse response) {
                        enqueue(activity, fileName, link);
                    }

                    @Override
                    public void onPermissionDenied(PermissionDeniedResponse response) {
                        Toast.makeText(activity, "Storage permission is needed to download", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                        // Continuing the request shows the system permission dialog again without
                        // a custom explanation.
                        token.continuePermissionRequest();
                    }
                }).check();
    }

    private static void enqueue(Activity activity, String fileName, String link) {
        try {
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(link));
            request.setTitle(fileName);
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            // Every character outside letters, digits and . _ ( ) - becomes "_", so "Exam Paper
            // #1.pdf" is saved as "Exam_Paper__1.pdf". The notification title keeps the raw name.
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,
                    activity.getString(R.string.app_name) + "/" + fileName.replaceAll("[^A-Za-z0-9._()-]", "_"));
            ((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);
            Toast.makeText(activity, "Downloading...", Toast.LENGTH_SHORT).show();
        } catch (RuntimeException e) {
            Toast.makeText(activity, "Unable to download the file", Toast.LENGTH_SHORT).show();
        }
    }
}
