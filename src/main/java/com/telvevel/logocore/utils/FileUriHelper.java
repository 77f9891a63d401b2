/*
 * Checks that the file is a readable regular file, then asks FileProvider for a content Uri under
 * the authority made of the package name plus ".fileprovider".
 */
package com.telvevel.logocore.utils;

import android.content.Context;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

/**
 * Uris of local files that are handed to other apps (for example an image attached to a share).
 */
public class FileUriHelper {

    /**
     * Null when the file does not exist or cannot be read. A content Uri of the manifest's
     * FileProvider (file Uris may not leave the app from Android 7 on), for files under its paths.
     */
    public static Uri getUri(Context context, File file) {
        if (context == null || file == null || !file.isFile() || !file.canRead()) {
            return null;
        }
        // FileProvider throws IllegalArgumentException for a file outside its configured paths.
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
    }
}
