/*
 * Downloads the PDF at "Link" with OkHttp into a fresh cache file, opens it with PdfRenderer on
 * the main thread and shows one page at a time as a bitmap scaled to screen width. Taps on the
 * right or left half move between pages. The download button reuses
 * ActivityFullscreenImage.download. onDestroy cancels the request, closes the renderer and
 * descriptor, and deletes the cache file.
 */
package com.ralnerio.hub;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okio.BufferedSink;
import okio.Okio;

public class ActivityPdfViewer extends AppCompatActivity {

    private ImageView ivFullscreen;
    private TextView tvCredits;
    private ProgressDialog progressDialog;
    private File file;
    private ParcelFileDescriptor fileDescriptor;
    private PdfRenderer pdfRenderer;
    private Call call;
    private String title;
    /**
     * page is the zero-based index of the page currently shown.
     */
    private int page;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdf_viewer);
        final String link = getIntent().getStringExtra("Link");
        String item = getIntent().getStringExtra("Item");
        final String fileName;
        // For "Workshop" the title and file name come from different extras. "Faculty" reads
        // "Faculty Name", and every other item reads "Paper Name" for both.
        if ("Workshop".equals(item)) {
            title = getIntent().getStringExtra("Workshop Exact Name");
            fileName = getIntent().getStringExtra("Workshop Name");
        } else {
            title = getIntent().getStringExtra("Faculty".equals(item) ? "Faculty Name" : "Paper Name");
            fileName = title;
        }

        ivFullscreen = findViewById(R.id.ivFullscreen);
        ivFullscreen.setBackgroundColor(Color.BLACK);
        tvCredits = findViewById(R.id.tvCredits);
        tvCredits.setVisibility(View.VISIBLE);
        tvCredits.setText(title);

        // The download button is shown unless "Downloadable" is explicitly false.
        if (getIntent().getBooleanExtra("Downloadable", true)) {
            ImageView ivDownload = findViewById(R.id.ivDownload);
            ivDownload.setImageResource(R.drawable.ic_download_white);
            ivDownload.setVisibility(View.VISIBLE);
            ivDownload.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ActivityFullscreenImage.download(ActivityPdfViewer.this,
                            fileName.toLowerCase().endsWith(".pdf") ? fileName : fileName + ".pdf", link);
                }
            });
        }

        // Tapping the right half shows the next page, the left half the previous one.
        ivFullscreen.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Only the finger lift moves pages, and taps are ignored until a renderer exists.
                // Returning true consumes every touch event.
                if (event.getAction() == MotionEvent.ACTION_UP && pdfRenderer != null) {
                    // On a 1000 px wide view, x = 700 gives page + 1 and x = 300 gives page - 1.
                    // Indexes before the first page or past the last are ignored.
                    int next = page + (event.getX() > view.getWidth() / 2f ? 1 : -1);
                    if (next >= 0 && next < pdfRenderer.getPageCount())
                        showPage(next);
                }
                return true;
            }
        });

        progressDialog = new ProgressDialog(this, R.style.MyAlertDialogStyle);
        progressDialog.setMessage("Loading...");
        progressDialog.show();
        // A timestamped name keeps each open in its own cache file.
        file = new File(getCacheDir(), System.currentTimeMillis() + ".pdf");
        try {
            // Request.Builder rejects a malformed URL and a null link fails as well; both are
            // caught below and reported through onLoaded(false).
            call = new OkHttpClient().newCall(new Request.Builder().url(link).build());
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    onLoaded(false);
                }

                @Override
                public void onResponse(Call call, Response response) {
                    // saved becomes true only once the whole body has been written and the sink
                    // closed.
                    boolean saved = false;
                    if (response.isSuccessful() && response.body() != null) {
                        try {
                            BufferedSink sink = Okio.buffer(Okio.sink(file));
                            try {
                                sink.writeAll(response.body().source());
                            } finally {
                                sink.close();
                            }
                            saved = true;
                        } catch (IOException ignored) {
                        }
                    }
                    response.close();
                    // If onDestroy cancelled the call, the partly written file is deleted.
                    if (call.isCanceled())
                        file.delete();
                    onLoaded(saved);
                }
            });
        } catch (RuntimeException e) {
            onLoaded(false);
        }
    }

    private void onLoaded(final boolean saved) {
        // OkHttp calls back on its own thread, so the dialog, renderer and image view are touched
        // only on the main thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isFinishing())
                    return;
                progressDialog.dismiss();
                try {
                    // A failed download is sent through the same error path by throwing.
                    if (!saved)
                        throw new IOException();
                    fileDescriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
                    pdfRenderer = new PdfRenderer(fileDescriptor);
                    // A document with no pages is treated as unreadable.
                    if (pdfRenderer.getPageCount() == 0)
                        throw new IOException();
                    showPage(0);
                } catch (IOException | RuntimeException e) {
                    // Setting the renderer to null makes the touch listener ignore taps after an
                    // error.
                    if (pdfRenderer != null)
                        pdfRenderer.close();
                    pdfRenderer = null;
                    Toast.makeText(ActivityPdfViewer.this, "Unable to open the file", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void showPage(int index) {
        PdfRenderer.Page pdfPage = pdfRenderer.openPage(index);
        int width = getResources().getDisplayMetrics().widthPixels;
        // The height keeps the page's aspect ratio: a 1080 px screen and a 612×792 page give
        // 1080*792/612 = 1397 px after integer division.
        Bitmap bitmap = Bitmap.createBitmap(width, width * pdfPage.getHeight() / pdfPage.getWidth(), Bitmap.Config.ARGB_8888);
        // A white fill is needed because render draws only the page content onto the bitmap.
        bitmap.eraseColor(Color.WHITE);
        pdfPage.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
        // PdfRenderer allows one open page at a time, so the page must be closed before the next
        // showPage opens another.
        pdfPage.close();
        ivFullscreen.setImageBitmap(bitmap);
        page = index;
        // The label reads, for example, "Notes  3/10", with one-based numbering.
        tvCredits.setText(title + "  " + (index + 1) + "/" + pdfRenderer.getPageCount());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismissing here keeps the dialog from outliving the activity's window.
        progressDialog.dismiss();
        try {
            if (pdfRenderer != null)
                pdfRenderer.close();
            if (fileDescriptor != null)
                fileDescriptor.close();
        } catch (IOException ignored) {
        }
        // Cancelling makes a pending onResponse delete its file, and onFailure then goes through
        // onLoaded.
        if (call != null)
            call.cancel();
        // The cache file is removed when the screen closes.
        file.delete();
    }
}
