/*
 * Supplies image streams to Universal Image Loader. For HTTP and HTTPS URIs whose prepackaged path
 * is among the download cache's listed paths, it opens that path from the APK assets, and it
 * fetches every other HTTP(S) URI from the network. URIs with any other scheme go to the base
 * downloader.
 */
package com.telvevel.logocore.helpers;

import android.content.Context;
import android.text.TextUtils;

import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class CachedImageLoader extends BaseImageDownloader {

    public CachedImageLoader(Context context) {
        super(context);
    }

    @Override
    public InputStream getStream(String imageUri, Object extra) throws IOException {
        // Scheme.ofUri classifies the URI by its prefix, and any scheme not listed here leaves the
        // switch and reaches super.getStream.
        switch (ImageDownloader.Scheme.ofUri(imageUri)) {
            case HTTP:
            case HTTPS:
                // Both checks must pass: the prepackaged path has to be non-empty and also present
                // in the cache's list before the assets route is taken.
                String prepackagedInventoryPath = FileUtils.getPrepackagedPath(imageUri);
                List<String> cachedInventoryPaths = ImageDownloadCache.getInstance().getCachedPaths();
                // Serve bundled images from assets instead of the network
                if (!TextUtils.isEmpty(prepackagedInventoryPath) && cachedInventoryPaths.contains(prepackagedInventoryPath))
                    return getStreamFromAssets("assets://" + prepackagedInventoryPath, extra);
                // This returns directly instead of falling out of the switch, so HTTP(S) URIs
                // never reach the base implementation.
                return getStreamFromNetwork(imageUri, extra);
        }
        return super.getStream(imageUri, extra);
    }
}
