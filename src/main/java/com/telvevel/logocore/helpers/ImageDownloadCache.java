/*
 * Keeps a process-wide list of the asset file paths under one folder, found by walking the asset
 * tree recursively. The list is filled by loadAsset and read through getCachedPaths.
 */
package com.telvevel.logocore.helpers;

import android.content.res.AssetManager;

import com.telvevel.logocore.utils.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.core.resources.AppContextHolder;

/**
 * The images bundled in the app's assets (under "prepackaged/", mirroring the CDN paths), so they
 * are served locally instead of downloaded. The list is synchronized; iterate it while holding its
 * lock.
 */
public class ImageDownloadCache {

    private static final String TAG = "ImageDownloadCache";
    private static ImageDownloadCache instance;

    /**
     * Each loadAsset replaces the whole content under the list's lock, so a reader holding that
     * lock never sees half a list.
     */
    private final List<String> cachedPaths = Collections.synchronizedList(new ArrayList<>());
    private volatile boolean ready = false;

    public static synchronized ImageDownloadCache getInstance() {
        // Created lazily; getInstance is synchronized, so concurrent first calls share one
        // instance.
        if (instance == null) instance = new ImageDownloadCache();
        return instance;
    }

    /** Lists every file under an asset folder, as paths like "prepackaged/packs/medium/a.png". */
    public void loadAsset(String root) {
        AssetManager assets = AppContextHolder.getContext().getAssets();
        ArrayList<String> found = new ArrayList<>();
        // The slow asset walk runs before taking the lock, so readers wait only for the swap.
        collect(assets, root, found);
        synchronized (cachedPaths) {
            cachedPaths.clear();
            cachedPaths.addAll(found);
        }
    }

    private static void collect(AssetManager assets, String path, List<String> out) {
        try {
            String[] children = assets.list(path);
            // An empty listing is taken as a file. Example: "prepackaged/packs/medium/a.png" lists
            // nothing and is added as it stands.
            if (children == null || children.length == 0) {
                out.add(path);
                return;
            }
            for (String child : children) collect(assets, path + "/" + child, out);
        } catch (IOException e) {
            // A folder that fails to list is skipped with its subtree; its siblings are still
            // walked.
            Logger.error(TAG, "Assets of " + path + " not listed: " + e);
        }
    }

    /** Asset paths of the bundled images. */
    public List<String> getCachedPaths() {
        // The live synchronized list, not a copy, so it changes when loadAsset runs again.
        return cachedPaths;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }
}
