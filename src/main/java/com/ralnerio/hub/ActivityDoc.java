/*
 * Shows one document's title, description and attachments, taken from a serialized DocBox passed
 * under the "Doc" extra. Tapping a grid cell opens that attachment. onCreate reads the extra
 * before init builds the views, because init reads every field from it. openFile picks a viewer
 * from the attachment's extension: in-app screens for jpg and pdf, a typed system intent for doc
 * and ppt, and a plain view intent for anything else.
 */
package com.ralnerio.hub;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralnerio.hub.adapters.AdapterDocAttachment;
import com.ralnerio.hub.models.DocBox;
import com.ralnerio.hub.utils.RecyclerTouchListener;

import java.util.ArrayList;
import java.util.Arrays;

public class ActivityDoc extends AppCompatActivity {
    /**
     * Set once in onCreate from the launching intent and read by init.
     */
    private DocBox doc;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        doc = (DocBox) getIntent().getSerializableExtra("Doc");

        init();
    }

    private void init() {
        setContentView(R.layout.activity_doc);

        ((TextView) findViewById(R.id.tvTitle)).setText(doc.getTitle());
        ((TextView) findViewById(R.id.tvDescription)).setText(doc.getDescription());

        // Attachment links are stored joined by a custom separator
        final ArrayList<String> attachmentList = new ArrayList<>(Arrays.asList(doc.getFiles().split("!`~")));
        // The adapter and the click listener share attachmentList, so a tapped position indexes
        // the same link that cell shows.
        final AdapterDocAttachment adapterDocAttachment = new AdapterDocAttachment(this, attachmentList);

        final RecyclerView recyclerView = findViewById(R.id.recyclerView);

        RecyclerView.LayoutManager layoutManager = new GridLayoutManager(this, 4);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapterDocAttachment);
        recyclerView.addOnItemTouchListener(new RecyclerTouchListener(this, recyclerView, new RecyclerTouchListener.ClickListener() {
            @Override
            public void onClick(View view, int position) {
                // The extension is the text after the last dot, so "host/files/notes.pdf" gives
                // "pdf". A link with no dot gives lastIndexOf -1, plus one is 0, so the whole link
                // becomes the extension and goes to the default branch. Matching is
                // case-sensitive, so "JPG" also goes to the default branch.
                openFile(attachmentList.get(position), attachmentList.get(position).substring(attachmentList.get(position).lastIndexOf(".") + 1));
            }

            @Override
            public void onLongClick(View view, int position) {

            }
        }));

        findViewById(R.id.ibBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    /**
     * Only the default branch uses the scheme-prefixed newUrl; the other branches pass the link
     * exactly as given.
     */
    private void openFile(String url, String extension) {
        String newUrl;
        if (!url.startsWith("http://") && !url.startsWith("https://"))
            newUrl = "http://" + url;
        else newUrl = url;
        switch (extension) {
            case "jpg":
                Intent intentImage = new Intent(ActivityDoc.this, ActivityFullscreenImage.class);
                intentImage.putExtra("Link", url);
                // The name is the text after the last slash, e.g. "photo.jpg" from
                // "host/img/photo.jpg".
                intentImage.putExtra("Image Name", url.substring(url.lastIndexOf("/") + 1));
                intentImage.putExtra("Item", "Gallery");
                startActivity(intentImage);
                break;
            case "pdf":
                Intent intentPdf = new Intent(ActivityDoc.this, ActivityPdfViewer.class);
                intentPdf.putExtra("Link", url);
                intentPdf.putExtra("Item", "File");
                intentPdf.putExtra("Paper Name", url.substring(url.lastIndexOf("/") + 1));
                startActivity(intentPdf);
                break;
            case "doc":
                Intent intentDoc = new Intent(Intent.ACTION_VIEW);
                intentDoc.setDataAndType(Uri.parse(url), "application/msword");
                // If no app handles the type, startActivity throws ActivityNotFoundException;
                // catching it shows a toast instead.
                try {
                    startActivity(intentDoc);
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(ActivityDoc.this,
                            "No app found that could open this type of file",
                            Toast.LENGTH_SHORT).show();
                }
                break;
            case "ppt":
                Intent intentPpt = new Intent(Intent.ACTION_VIEW);
                intentPpt.setDataAndType(Uri.parse(url), "application/vnd.ms-powerpoint");
                try {
                    startActivity(intentPpt);
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(ActivityDoc.this,
                            "No app found that could open this type of file",
                            Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                // Unlike the doc and ppt branches, this start is not wrapped in a catch.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(newUrl));
                startActivity(intent);
                break;
        }

    }
}
