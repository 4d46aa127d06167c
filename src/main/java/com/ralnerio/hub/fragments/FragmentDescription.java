/*
 * Handles the description step of adding a project. Its add button asks the hosting
 * ActivityAddProject for permissions under the tag "Description". setUploadFile then shows an icon
 * chosen from the picked file's extension. openFile sends a URL to the in-app image or PDF viewer,
 * or to a generic view intent with a MIME type chosen from a capitalised type label.
 */
package com.ralnerio.hub.fragments;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.ralnerio.hub.ActivityAddProject;
import com.ralnerio.hub.ActivityFullscreenImage;
import com.ralnerio.hub.ActivityPdfViewer;
import com.ralnerio.hub.R;
import com.ralnerio.hub.utils.FileUtils;

import org.jetbrains.annotations.NotNull;

public class FragmentDescription extends Fragment {

    /**
     * Hidden until a file is set; its current width and height size the loaded icon.
     */
    private ImageView ivThumbnail;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NotNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_description, container, false);
    }

    @Override
    public void onViewCreated(@NotNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        init(view);
    }

    private void init(View v) {
        ivThumbnail = v.findViewById(R.id.ivThumbnail);

        View cvAdd = v.findViewById(R.id.cvAddFile);
        cvAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The host activity is cast to ActivityAddProject, so this fragment only works
                // inside that activity.
                if (getActivity() != null) {
                    ((ActivityAddProject) getActivity()).requestPermissions("Description");
                }
            }
        });
    }

    public void setUploadFile(Uri file) {
        String ext = FileUtils.getExtension(getContext(), file);
        int resource_id;

        // The extension comparisons are exact and case-sensitive. For example, "PNG" matches
        // neither this check nor any case below, so it gets the PDF icon.
        if (ext.equals("jpg") || ext.equals("jpeg") || ext.equals("bmp")
                || ext.equals("gif") || ext.equals("webp") || ext.equals("tiff") || ext.equals("png"))
            resource_id = R.drawable.ic_image;
        else {
            switch (ext) {
                case "ppt":
                case "pptx":
                    resource_id = R.drawable.ic_ppt;
                    break;
                case "doc":
                case "docx":
                    resource_id = R.drawable.ic_doc;
                    break;
                case "txt":
                    resource_id = R.drawable.ic_txt;
                    break;
                case "xls":
                case "xlsx":
                    resource_id = R.drawable.ic_xls;
                    break;
                default:
                    // Any extension not listed above, including "pdf", uses the PDF icon.
                    resource_id = R.drawable.ic_pdf;
                    break;
            }
        }

        ivThumbnail.setVisibility(View.VISIBLE);
        // The icon is loaded only while the fragment is attached, since Glide needs a context.
        if (getContext() != null)
            Glide.with(getContext()).load(resource_id).override(ivThumbnail.getWidth(), ivThumbnail.getHeight()).into(ivThumbnail);
    }

    private void openFile(String url, String ext) {
        Intent intent;
        // Types here are labels such as "Image" or "Pdf", not the lowercase extensions used in
        // setUploadFile.
        if (ext.equals("Image")) {
            intent = new Intent(getContext(), ActivityFullscreenImage.class);
            intent.putExtra("Link", url);
            // The name is the text after the last slash; "…/files/a.png" gives "a.png", and a URL
            // with no slash gives the whole string.
            intent.putExtra("Image Name", url.substring(url.lastIndexOf("/") + 1));
            intent.putExtra("Item", "Gallery");
            startActivity(intent);
        } else if (ext.equals("Pdf")) {
            intent = new Intent(getContext(), ActivityPdfViewer.class);
            intent.putExtra("Link", url);
            intent.putExtra("Item", "File");
            intent.putExtra("Paper Name", url.substring(url.lastIndexOf("/") + 1));
            startActivity(intent);
        } else {
            intent = new Intent(Intent.ACTION_VIEW);
            switch (ext) {
                case "Doc":
                    intent.setDataAndType(Uri.parse(url), "application/msword");
                    break;
                case "Ppt":
                    intent.setDataAndType(Uri.parse(url), "application/vnd.ms-powerpoint");
                    break;
                case "Txt":
                    intent.setDataAndType(Uri.parse(url), "text/plain");
                    break;
                case "Xls":
                    intent.setDataAndType(Uri.parse(url), "application/vnd.ms-excel");
                    break;
                default:
                    // With no MIME type given, the system picks a handler from the URL alone.
                    intent.setData(Uri.parse(url));
                    break;
            }

            // If no installed app handles the intent, a toast is shown instead of letting the
            // exception escape.
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(getContext(), "No app found that could open this type of file", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
