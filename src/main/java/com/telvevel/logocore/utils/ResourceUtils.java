package com.telvevel.logocore.utils;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;

import com.telvevel.logocore.models.Config;

import app.resources.App;

/**
 * Static shortcuts over the application's Resources.
 */
public class ResourceUtils {
    private static Resources cachedResources;

    public static Resources getResources2() {
        // Fetched from the application context on first use and reused afterwards.
        if (cachedResources == null) {
            cachedResources = App.getContext().getResources();
        }
        return cachedResources;
    }

    public static int getColor2(int id) {
        return getResources2().getColor(id);
    }

    public static float getDimension2(int id) {
        return getResources2().getDimension(id);
    }

    public static Drawable getDrawable2(int id){
        return getResources2().getDrawable(id);
    }

    /**
     * Resources.getInteger returns an int, widened to float here.
     */
    public static float getInteger2(int id) {
        return getResources2().getInteger(id);
    }

    public static String getResourceEntryName2(int id) {
        return getResources2().getResourceEntryName(id);
    }

    public static String getString2(int id) {
        return getResources2().getString(id);
    }

    public static TypedArray getTypedArray(int id) {
        return getResources2().obtainTypedArray(id);
    }

    public static boolean getBoolean2(int id) {
        return getResources2().getBoolean(id);
    }

   public static int getIdentifier2(String name, String defType) {
       // Looks the name up in Config.getPackageName(); Resources.getIdentifier returns 0 when
       // nothing matches.
       return getResources2().getIdentifier(name, defType, Config.getPackageName());
   }
}
