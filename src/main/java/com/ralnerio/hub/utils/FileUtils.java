/*
 * Turns a content or file Uri into a readable filesystem path for code that needs a real file.
 * getPath first tries the MediaStore DATA column. When that yields no readable file, it copies the
 * Uri's bytes into the app cache under a timestamp name whose suffix comes from getExtension.
 * getExtension prefers the extension for the resolver's MIME type and falls back to the text after
 * the last dot of the Uri path.
 */
package com.ralnerio.hub.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

public class FileUtils {

    public static String getPath(Context context, Uri uri) {
        if (context == null || uri == null)
            return null;
        // Non-content schemes such as file: are treated as already carrying a path, which is
        // returned without checking that the file exists.
        if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme()))
            return uri.getPath();
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                String path = cursor.getString(0);
                // The DATA column can hold a path the app cannot read, so only a readable one is
                // returned; otherwise the copy below runs.
                if (path != null && new File(path).canRead())
                    return path;
            }
        } catch (Exception ignored) {
        }
        String ext = getExtension(context, uri);
        // Each copy gets a new cache file named by the current millisecond, e.g. 123456789.pdf; an
        // empty extension leaves no trailing dot.
        File file = new File(context.getCacheDir(), System.currentTimeMillis() + (ext.isEmpty() ? "" : "." + ext));
        try (InputStream in = context.getContentResolver().openInputStream(uri); OutputStream out = new FileOutputStream(file)) {
            if (in == null)
                return null;
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0)
                out.write(buffer, 0, n);
            return file.getAbsolutePath();
        } catch (Exception e) {
            return null;
        }
    }

    public static String getExtension(Context context, Uri uri) {
        String ext = null;
        if (context != null && uri != null && ContentResolver.SCHEME_CONTENT.equals(uri.getScheme()))
            ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(context.getContentResolver().getType(uri));
        if ((ext == null || ext.isEmpty()) && uri != null && uri.getPath() != null) {
            String path = uri.getPath();
            int dot = path.lastIndexOf('.');
            // A dot counts only if it lies after the last slash, so /a.b/file gives no extension
            // while /a/file.PNG gives PNG.
            if (dot >= 0 && dot > path.lastIndexOf('/'))
                ext = path.substring(dot + 1);
        }
        // Never returns null, and lowercases with Locale.ROOT so PNG becomes png whatever the
        // device locale.
        return ext == null ? "" : ext.toLowerCase(Locale.ROOT);
    }
}
