/*
 * Static file-system and asset helpers: path splitting, reading and writing whole text files,
 * mapping remote image URLs to local or prepackaged paths, and querying free storage. The methods
 * share no state. readFile, writeFile and listAssets report I/O failures through an empty result
 * or false instead of throwing.
 */
package com.telvevel.logocore.helpers;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import com.telvevel.logocore.models.Config;

import app.core.resources.AppContextHolder;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

public class FileUtils {
    
    /**
     * Parent of the files directory plus a trailing slash, which is the app's private data root.
     */
    public static String getAppDataPath(Context context) {
        return context.getFilesDir().getParentFile().getPath() + "/";
    }

    /**
     * Cuts the path before the last occurrence of its final name. "/a/b/c.txt" gives "/a/b/", and
     * "/a/b/" gives "/a/" because File drops the trailing slash and names it "b".
     */
    public static String getParentPath(String path) {
        String fileName = getFileName(path);
        return cutBeforeLast(path, fileName);
    }

    public static String getFileName(String path) {
        File file = new File(path);
        return file.getName();
    }

    /**
     * Lines are appended without their line breaks, so a two-line file "a\nb" reads as "ab". A
     * missing or unreadable file yields an empty string.
     */
    public static String readFile(String path) {
        String contents = "";
        try (BufferedReader br = new BufferedReader(new FileReader(path))) {
            StringBuilder sb = new StringBuilder();
            String line = br.readLine();

            while (line != null) {
                sb.append(line);
                line = br.readLine();
            }
            br.close();
            contents = sb.toString();
        } catch (IOException ex) {
        }
        return contents;
    }
    
    /**
     * Never returns null: a failed or null listing gives an empty list.
     */
    public static ArrayList<String> listAssets(String assetDir) {
        AssetManager assetManager = AppContextHolder.getContext().getResources().getAssets();
        String[] assets = new String[0];
        try {
            assets = assetManager.list(assetDir);
        } catch (IOException e) {
            e.printStackTrace();
        }
        ArrayList<String> assetsList;
        if (assets != null)
            assetsList = new ArrayList<>(Arrays.asList(assets));
        else
            assetsList = new ArrayList<>();
        return assetsList;
    }

    /**
     * Strips everything up to and including cdn_url, so cdn_url + "packs/1.png" maps to
     * "prepackaged/packs/1.png". URLs without cdn_url give an empty string.
     */
    public static String getPrepackagedPath(String url) {
        String prepackagedPath = "";
        if (url.contains(Config.cdn_url))
            prepackagedPath = "prepackaged/" + url.substring(url.indexOf(Config.cdn_url) + Config.cdn_url.length());
        return prepackagedPath;
    }

    /**
     * URLs on cdn_url keep their relative path under the save directory, and URLs on
     * mp_images_cdn_url go under mp_images. Anything else is stored flat in web_images, named by
     * the URL's hash code, which can be negative.
     */
    public static String getLocalImagePath(String url) {
        String localStorageDirectory = Config.getSaveDir() + "/";
        String filePath;
        if (url.indexOf(Config.cdn_url) >= 0) {
            filePath = url.replaceFirst(Config.cdn_url, localStorageDirectory);
        } else if (url.indexOf(Config.mp_images_cdn_url) >= 0) {
            localStorageDirectory = Config.getSaveDir() + "/mp_images/";
            filePath = url.replaceFirst(Config.mp_images_cdn_url, localStorageDirectory);
        } else {
            filePath = localStorageDirectory + "web_images/" + url.hashCode();
        }
        return filePath;
    }
    
    public static long getFileSize(String path) {
        File file = new File(path);
        return file.length();
    }
    
    public static boolean isDirectory(String path) {
        File f = new File(path);
        return f.isDirectory();
    }
    
    public static boolean isFile(String path) {
        File f = new File(path);
        return f.isFile();
    }

    /** True when the directory is there afterwards, also when another thread made it first. */
    public static boolean makeDirs(String path) {
        File f = new File(path);
        return f.mkdirs() || f.isDirectory();
    }
    
    /**
     * Returns str unchanged when lastStr is absent; cutBeforeLast("x/y/y", "y") gives "x/y/".
     */
    public static String cutBeforeLast(String str, String lastStr) {
        String newStr = str;
        int index = str.lastIndexOf(lastStr);
        if (index >= 0)
            newStr = str.substring(0, index);
        return newStr;
    }
    
    /**
     * Replaces any existing content and returns false if opening or writing fails.
     */
    public static boolean writeFile(String path, String content) {
        try (FileWriter file = new FileWriter(path)) {
            BufferedWriter out = new BufferedWriter(file);
            out.write(content);
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    public static boolean deleteFile(String path) {
        return deleteFile(new File(path));
    }

    /**
     * Returns false both when delete reports failure, for example on an absent file, and when it
     * throws.
     */
    public static boolean deleteFile(File file) {
        try {
            if (!file.delete()) return false;
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Free bytes on the data partition. Before API 18 each factor is widened to long first:
     * 4096-byte blocks times 1,000,000 blocks is about 4.1 billion, past the int limit.
     */
    @TargetApi(18)
    public static long getAvailableStorage() {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
                ?stat.getBlockSizeLong() * stat.getAvailableBlocksLong()
                :(long) stat.getBlockSize() * (long) stat.getAvailableBlocks();
    }

}
