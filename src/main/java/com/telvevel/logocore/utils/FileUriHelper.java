package com.telvevel.logocore.utils;

import android.content.Context;
import android.net.Uri;

import java.io.File;

/**
 * Uris of local files that are handed to other apps (for example an image attached to a share).
 */
public class FileUriHelper {

    /** Null when the file does not exist or cannot be read. */
    public static Uri getUri(Context context, File file) {
        if (context == null || file == null || !file.isFile() || !file.canRead()) {
            return null;
        }
        return Uri.fromFile(file);
    }
}
