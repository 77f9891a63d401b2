/*
 * Gives static access to app resources through the context from AppContextHolder, and caches the
 * Resources object after the first lookup so that later calls skip the context.
 */
package com.telvevel.logocore.utils;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;

import com.telvevel.logocore.models.Config;

import app.core.resources.AppContextHolder;

public class ResourceUtils {
    /**
     * Filled on the first getResources call and never refreshed afterwards, so it keeps the
     * resources of the context that was current at that moment.
     */
    private static Resources cachedResources;

    public static Resources getResources() {
        if (cachedResources == null) {
            cachedResources = AppContextHolder.getContext().getResources();
        }
        return cachedResources;
    }

    public static int getColor(int id) {
        return getResources().getColor(id);
    }

    public static float getDimension(int id) {
        return getResources().getDimension(id);
    }

    public static Drawable getDrawable(int id){
        return getResources().getDrawable(id);
    }

    /**
     * Reads an integer resource and returns it widened to float.
     */
    public static float getInteger(int id) {
        return getResources().getInteger(id);
    }

    public static String getResourceEntryName(int id) {
        return getResources().getResourceEntryName(id);
    }

    public static String getString(int id) {
        return getResources().getString(id);
    }

    public static TypedArray getTypedArray(int id) {
        // The TypedArray returned by obtainTypedArray is meant to be recycled by the caller once
        // it is done with it.
        return getResources().obtainTypedArray(id);
    }

    public static boolean getBoolean(int id) {
        return getResources().getBoolean(id);
    }

   public static int getIdentifier(String name, String defType) {
       // Looks the name up in the package from Config.getPackageName(); returns 0 when no resource
       // has that name and type.
       return getResources().getIdentifier(name, defType, Config.getPackageName());
   }
}
