package com.midera.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.midera.smartpen.LogChooserActivity;

/**
 * Picks a dot log for DotTestActivity (request code 1000) through the app's own log chooser
 * (mode 0), which hands back the chosen path in the "paths" extra. getRealPathFromURI serves the
 * other mode, where a chooser hands back a Uri.
 */
public class FileUtils {
    /**
     * This single instance is created eagerly when the class loads.
     */
    private static final FileUtils instance = new FileUtils();

    public static FileUtils getInstance() {
        return instance;
    }

    public int getModeType() {
        // This is always 0, which selects the app's own log chooser.
        return 0;
    }

    public void openFilePath(Activity activity) {
        // 1000 is the request code DotTestActivity expects, and the chosen path comes back in the
        // "paths" extra.
        activity.startActivityForResult(new Intent(activity, LogChooserActivity.class), 1000);
    }

    public static String getRealPathFromURI(Context context, Uri uri) {
        // A content Uri is looked up through its DATA column. Any other scheme, such as file,
        // gives its path directly.
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            String[] projection = {MediaStore.MediaColumns.DATA};
            try (Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
                }
            } catch (IllegalArgumentException e) {
                return null;
            }
            // A null or empty cursor also yields null.
            return null;
        }
        return uri.getPath();
    }
}
