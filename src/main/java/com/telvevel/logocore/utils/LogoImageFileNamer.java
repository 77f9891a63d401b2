/*
 * Names Universal Image Loader's disk cache files by mapping each image URL to its local path
 * under Config.getSaveDir(), creating the parent directory first when it is missing.
 */
package com.telvevel.logocore.utils;

import android.util.Log;

import com.telvevel.logocore.helpers.FileUtils;
import com.telvevel.logocore.models.Config;

import com.nostra13.universalimageloader.cache.disc.naming.FileNameGenerator;

public class LogoImageFileNamer implements FileNameGenerator {
    @Override
    public String generate(String imageUrl) {
        String filePath = FileUtils.getLocalImagePath(imageUrl);
        String fileDir = FileUtils.getParentPath(filePath);

        if (!FileUtils.isDirectory(fileDir)) {
            boolean success = FileUtils.makeDirs(fileDir);
            if (!success) {
                Log.e("LogoImageFileNameGene", "Logo image save directory could not be created! Using hashCode() is file name!");
                // Falls back to the URL's hash code as a flat file name, so the image can still be
                // cached.
                return String.valueOf(imageUrl.hashCode());
            }
        }

        // Cuts off the save directory prefix to give a path relative to it, which relies on
        // getLocalImagePath returning a path that starts with that directory.
        return filePath.substring(Config.getSaveDir().length());

    }
}
