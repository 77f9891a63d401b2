/*
 * Downloads a list of image URLs in parallel on a shared three-thread pool, retrying failures and
 * reporting progress, completion and cancellation to a listener. queueImages must run first: it
 * records the total and keeps only the URLs that lack a usable local file. startDownload checks
 * free storage and submits one PackDownloadHelper.LogoDownloadTask per queued image. Each task
 * reports to onImageResult, which removes successes, resubmits failures, and after the final
 * failure cancels everything and shows an error dialog. The executor is static, so cancelAll on
 * any instance replaces the pool for every instance.
 */
package com.telvevel.logocore.helpers;

import android.app.Activity;
import android.app.AlertDialog;

import androidx.annotation.Nullable;

import app.resources.ResourceIds;
import com.telvevel.logocore.models.Config;
import com.telvevel.logocore.utils.AppUtils;
import com.telvevel.logocore.utils.Logger;
import com.telvevel.logocore.utils.ResourceUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A class for managing the parallel downloading of images
 */
public class ImageDownloader {

    public static final String TAG = "ImageDownloader";

    /**
     * This counts every URL given to queueImages, including the ones skipped, and is the
     * denominator for progress.
     */
    private int totalCount;
    private ArrayList<ImageTask> images;
    private WeakReference<Activity> activityRef;
    private static ExecutorService executor = Executors.newFixedThreadPool(3);

    private DownloadListener listener;
    private boolean started = false;
    /**
     * Once set by cancelAll, results that arrive later trigger no retries, failure dialogs or
     * completion.
     */
    private boolean cancelled;

    public interface DownloadListener {

        void onCancelled();
        void onProgress(int progress);
        void onComplete();
    }

    public static class ImageTask {
        String url;
        int attempts = 0;

        ImageTask(String _url) {
            url = _url;
        }
    }

    public ImageDownloader(Activity activity) {
        activityRef = new WeakReference<>(activity);
    }

    @Nullable
    private Activity getActivity() {
        return activityRef.get();
    }

    /**
     * Returns true when every image is already on disk, meaning nothing needs downloading.
     */
    public boolean queueImages(ArrayList<String> urls) {
        images = new ArrayList<>();
        totalCount = urls.size();

        for (String imageUrl : urls) {
            String path = FileUtils.getLocalImagePath(imageUrl);

            // Skip images that are already stored with a plausible size
            if (FileUtils.isFile(path) && FileUtils.getFileSize(path) >= 500L) {
                continue;
            }
            images.add(new ImageTask(imageUrl));
        }

        return images.size() == 0;
    }

    public void clearListener() {
        listener = null;
    }

    public boolean isStarted() {
        return started;
    }

    public void startDownload(DownloadListener listener) {
        long availableStorage = FileUtils.getAvailableStorage();
        Activity activity = getActivity();

        // With less than 25 MB free, a low-storage dialog appears instead and nothing starts;
        // started stays false. With no activity, it returns silently.
        if (availableStorage < 26214400L /*25mb*/) {
            if (activity == null) {
                return;
            }

            showDialog(activity, getDialogTitle(PackDownloadHelper.THRESHOLD_MISSING_DOWNLOAD_SPACE), getDialogMessage(PackDownloadHelper.THRESHOLD_MISSING_DOWNLOAD_SPACE));
        } else {
            // cancelAll sets cancelled to true, so cancelled must be reset after it; reversing the
            // order would drop every result.
            cancelAll();
            started = true;
            cancelled = false;
            this.listener = listener;

            for (ImageTask image : images) {
                downloadImage(image);
            }
        }
    }

    public void downloadImage(final ImageTask image) {
        // The count is incremented before submitting, so the first try counts as attempt 1.
        image.attempts++;

        PackDownloadHelper.LogoDownloadTask downloadTask = new PackDownloadHelper.LogoDownloadTask(image.url);
        downloadTask.setListener(new PackDownloadHelper.LogoDownloadTask.ResultHandler() {

            @Override
            public void onResult(int errorCode, String imageUrl) {
                Logger.debug(TAG, "Status: " + errorCode + " ImageUrl: " + image.url);
                onImageResult(errorCode, imageUrl);
            }
        });

        executor.execute(downloadTask);
    }

    public void onImageResult(int status, String imageUrl) {
        ImageTask image = null;

        // Results are matched by URL, and with duplicate URLs the last match wins. A result for a
        // URL that is no longer pending is ignored.
        for (ImageTask im : images) {
            if(im.url.equals(imageUrl)){
                image = im;
            }
        }

        if (image != null) {
            if (status == 0) {
                if (listener != null) {
                    // Progress is computed before removal, so it counts only earlier work. For
                    // example, with 10 URLs and 4 skipped, the first success reports (10-6)*100/10
                    // = 40.
                    int progress = (totalCount - images.size()) * 100 / totalCount;
                    listener.onProgress(progress);
                }
                images.remove(image);
            } else {
                // Without a network, the status is replaced so the dialog shows the no-connection
                // text.
                if (!AppUtils.isNetworkAvailable()) {
                    status = PackDownloadHelper.THRESHOLD_MISSING_CONNECTION;
                }

                Logger.debug(TAG, "Image Downloading Failed: Attempts: " + image.attempts + " " + image.url);

                // At most three attempts: failures on attempts 1 and 2 resubmit, and the third
                // ends the run.
                if (image.attempts < 3 && !cancelled) {
                    Logger.debug(TAG, "New Attempt: " + image.url);
                    downloadImage(image);
                } else if (!cancelled) {
                    // Cancelling before the dialog makes results still in flight see cancelled, so
                    // they neither retry nor complete.
                    cancelAll();

                    Activity activity = getActivity();

                    if (activity != null && !activity.isFinishing()) {
                        showDialog(activity, getDialogTitle(status), getDialogMessage(status));
                    }
                }
            }

            // Only a success removes an image, so this fires once, when the last pending image
            // succeeds.
            if (images.size() == 0 && !cancelled) {
                Activity activity = getActivity();
                long availableStorage = FileUtils.getAvailableStorage();

                // Below 100 MB free a warning is shown, and onComplete is still called afterwards.
                if (availableStorage < 100L*1024L*1024L /*100mb*/) {
                    if (activity != null && !activity.isFinishing()) {
                        showDialog(activity, ResourceUtils.getString(ResourceIds.storageWarningTitle), ResourceUtils.getString(ResourceIds.storageWarningMessage).replace("[game_name]", Config.name));
                    }
                }

                Logger.debug(TAG, "All images are downloaded!");

                if (listener != null) {
                    listener.onComplete();
                }
            }
        }
    }

    private void showDialog(Activity activity, String title, String message) {
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(title).setMessage(message)
                .setCancelable(false)
                .setNeutralButton(ResourceIds.okButton, (dlg, which) -> {
                    dlg.dismiss();
                    if (listener != null) {
                        listener.onCancelled();
                    }
                }).create();

        dialog.show();
    }

    public void cancelAll() {
        cancelled = true;
        // shutdownNow interrupts running tasks, and a fresh pool is installed so that later
        // downloads can still be submitted.
        executor.shutdownNow();
        executor = Executors.newFixedThreadPool(3);
        Logger.debug(TAG, "All threads are cancelled!");
    }

    /**
     * Status 0 maps to the "download failed" title; only the no-connection code has its own title,
     * and every other code gets the error title.
     */
    public static String getDialogTitle(int status) {
        switch (status) {
            case 0:
                return ResourceUtils.getString(ResourceIds.downloadFailedTitle);

            case PackDownloadHelper.THRESHOLD_MISSING_CONNECTION:
                return ResourceUtils.getString(ResourceIds.noConnectionTitle);

            default:
                return ResourceUtils.getString(ResourceIds.downloadErrorTitle);
        }
    }

    /**
     * Four codes have their own messages, and any other code falls back to the generic error text.
     */
    public static String getDialogMessage(int status) {
        switch (status) {
            case 0:
                return ResourceUtils.getString(ResourceIds.downloadFailedMessage).replace("[pack_object]", ResourceUtils.getString(ResourceIds.packObjectName));

            case PackDownloadHelper.THRESHOLD_MISSING_CONNECTION:
                return ResourceUtils.getString(ResourceIds.noConnectionMessage);

            case PackDownloadHelper.THRESHOLD_PACK_IMAGE_ERROR:
                return ResourceUtils.getString(ResourceIds.downloadErrorMessage);

            case PackDownloadHelper.THRESHOLD_MISSING_DOWNLOAD_SPACE:
                return ResourceUtils.getString(ResourceIds.lowStorageMessage);

                default:
                    return ResourceUtils.getString(ResourceIds.genericErrorMessage);
        }
    }
}
