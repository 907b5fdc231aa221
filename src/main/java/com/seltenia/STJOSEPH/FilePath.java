/*
 * Turns a file or content Uri into a filesystem path, returning null whenever no path can be
 * found.
 */
package com.seltenia.STJOSEPH;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

public class FilePath {

    public static String getPath(Context context, Uri uri) {
        // A file Uri already carries the path.
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            // Asks the provider for the DATA column. A provider without that column makes
            // getColumnIndexOrThrow throw, which ends in null.
            String[] projection = {MediaStore.MediaColumns.DATA};
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(uri, projection, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
                }
            } catch (Exception e) {
                return null;
            } finally {
                // Closes the cursor on every exit, including the early return.
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        // Other schemes, a null cursor and an empty result all end here.
        return null;
    }
}
