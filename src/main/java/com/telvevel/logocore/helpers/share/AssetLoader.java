/*
 * Makes sure the save and cache folders exist, creating them with their parents when missing. The
 * activity given to the constructor is not kept.
 */
package com.telvevel.logocore.helpers.share;

import android.app.Activity;
import android.content.Intent;

import com.telvevel.logocore.models.Config;
import io.reactivex.disposables.CompositeDisposable;
import com.telvevel.logocore.utils.Logger;

import java.io.File;

/**
 * Prepares the local folders the downloaded and prepackaged images are stored in. load runs on a
 * background thread before the image cache is marked ready.
 */
public class AssetLoader {

    private static final String TAG = "AssetLoader";

    public interface AssetLoaderOwner {
        AssetLoader getAssetLoader();

        /** The owner's subscriptions; the background asset load is tracked among them. */
        CompositeDisposable getDisposables();
    }

    public AssetLoader(Activity activity) {
    }

    public void load() {
        // Both folders are tried even if the first fails. A failure is only logged, so load never
        // throws for it and still reports the folders ready.
        for (String path : new String[] { Config.getSaveDir(), Config.getCacheDir() }) {
            File dir = new File(path);
            // isDirectory is checked first so existing folders skip mkdirs, which returns false
            // for a folder that already exists.
            if (!dir.isDirectory() && !dir.mkdirs()) {
                Logger.warn(TAG, "Cannot create " + path);
            }
        }
        Logger.info(TAG, "Asset folders ready");
    }

    /**
     * The loader starts no activity, so there is no result of its own to handle.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
