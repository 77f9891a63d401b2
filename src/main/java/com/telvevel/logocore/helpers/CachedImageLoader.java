package com.telvevel.logocore.helpers;

import android.content.Context;
import android.text.TextUtils;

import g.j.a.b.m.b;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class CachedImageLoader extends g.j.a.b.m.a {

    public CachedImageLoader(Context context) {
        super(context);
    }

    @Override
    public InputStream a(String imageUri, Object extra) throws IOException {
        switch (b.a.d(imageUri)) {
            case HTTP:
            case HTTPS:
                String prepackagedInventoryPath = FileUtils.getPrepackagedPath(imageUri);
                List<String> cachedInventoryPaths = ImageDownloadCache.getInstance().getCachedPaths();
                // Serve bundled images from assets instead of the network
                if (!TextUtils.isEmpty(prepackagedInventoryPath) && cachedInventoryPaths.contains(prepackagedInventoryPath))
                    return c("assets://" + prepackagedInventoryPath, extra);
                return g(imageUri, extra);
        }
        // Every other scheme is handled by the superclass.
        return super.a(imageUri, extra);
    }
}
