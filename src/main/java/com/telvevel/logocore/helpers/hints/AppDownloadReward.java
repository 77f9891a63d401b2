/*
 * Base for hints that reward installing another app. A tap opens that app's store page with a
 * referrer, and the hint counts as completed once the package is found on the device. Subclasses
 * supply only an id, a priority, a title and a package name; the amount comes from
 * Config.app_download_hints, and the color defaults to the app-download color.
 */
package com.telvevel.logocore.helpers.hints;

import android.content.Context;
import android.content.pm.PackageManager;

import app.resources.DrawableRes;
import com.telvevel.logocore.models.Config;
import com.telvevel.logocore.utils.AppUtils;

public abstract class AppDownloadReward extends Hint {

    protected String packageName;

    public AppDownloadReward(HintManager hintManager, int hintId, int priority, String title, String packageName){
        this(hintManager, hintId, priority, DrawableRes.colorAppDownload, title, packageName);
    }

    public AppDownloadReward(HintManager hintManager, int hintId, int priority, int color, String title, String packageName){
        super(hintManager, hintId, priority, color, title, Config.app_download_hints);
        this.packageName = packageName;
    }

    /**
     * Asks PackageManager for the package info: NameNotFoundException means the app is not
     * installed, and a null context also returns false.
     */
    public boolean isAppInstalled(Context context, String packageName) {
        if(context==null) return false;
        PackageManager pm = context.getPackageManager();
        boolean installed;
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_META_DATA);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

    @Override
    public boolean isCompleted() {
        if(super.isCompleted()) return true;
        // The first check that finds the app calls complete() before returning true.
        if(isAppInstalled(manager.getActivity(), packageName)){
            complete();
            return true;
        }
        return false;
    }

    @Override
    public boolean isVisible() {
        // Hidden when the target package is this app's own configured package name.
        return super.isVisible() && !packageName.equals(Config.package_name);
    }

    @Override
    public void performAction() {
        // The referrer is URL-encoded (%3D is '=', %26 is '&'), so it decodes to
        // utm_source=earn_hints&utm_medium= followed by this app's package name.
        String installReferrer = "referrer=utm_source%3Dearn_hints%26utm_medium%3D" + manager.getActivity().getPackageName();
        AppUtils.openMarketPage(manager.getActivity(), packageName, installReferrer);
    }

    public String getPackageName() {
        return packageName;
    }
}
