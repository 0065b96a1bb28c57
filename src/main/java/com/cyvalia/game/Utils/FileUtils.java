/*
 * Gives picked or captured content a real file on disk, copying content Uris into the app's cache
 * directory under their display name.
 */
package com.cyvalia.game.Utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {

    /**
     * A readable file path for a picked or captured image: a file: Uri gives its own path, any other Uri is
     * copied into the cache dir. Null when the content cannot be read.
     */
    public static String getPath(Context context, Uri uri) {
        // A Uri with no scheme is treated like a file Uri: its path is returned as is, without
        // checking that it exists.
        if (uri.getScheme() == null || "file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        // Fallback name used when the provider gives no usable display name, e.g. upload_ followed
        // by the current time in milliseconds.
        String name = "upload_" + System.currentTimeMillis();
        try (Cursor cursor = context.getContentResolver()
                .query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                String displayName = index >= 0 ? cursor.getString(index) : null;
                // getName keeps only the last path part, so a display name such as "a/b.jpg"
                // becomes "b.jpg" and the copy stays directly in the cache dir.
                if (displayName != null && !new File(displayName).getName().isEmpty()) {
                    name = new File(displayName).getName();
                }
            }
        } catch (Exception e) {
            // A failed name lookup is only logged; the copy still runs under the fallback name.
            Log.e("FileUtils", "" + e.getMessage());
        }
        // A file of the same name already in the cache is overwritten by the copy.
        File file = new File(context.getCacheDir(), name);
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int read;
            // Copies in 8 KB chunks until read returns -1; a null stream from the resolver throws
            // here and, like any read or write error, makes the method return null.
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } catch (Exception e) {
            Log.e("FileUtils", "" + e.getMessage());
            return null;
        }
        return file.getAbsolutePath();
    }
}
