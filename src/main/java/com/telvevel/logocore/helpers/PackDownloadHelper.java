/*
 * Downloads a pack's images (cover, large image, completion image and each logo's question and
 * answer images) to local storage and keeps a persisted comma-separated list of pack ids whose
 * images are complete. Background calls pick a pack (unlocked first, then locked ones up to a
 * cap), while downloadPack and startPackDownload serve user requests with a progress listener.
 * Every path goes through collectMissingUrls, which also sets the step counts, and then
 * downloadUrls, which resets the per-download state and hands one LogoDownloadTask per URL to a
 * pool of 3 threads. Each task posts its error code through a handler back to the thread that
 * started the download, where onImageResult reports progress or counts errors, cancels past 10%
 * failures and marks the pack once no URL is pending. Background downloads wait ten minutes
 * between starts and need WiFi and 500 MB; a user download replaces a running one by swapping the
 * pool and quitting the old looper.
 */
package com.telvevel.logocore.helpers;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.telvevel.logocore.helpers.services.analytics.Analytics;
import com.telvevel.logocore.models.Config;
import com.telvevel.logocore.models.Game;
import com.telvevel.logocore.models.types.Logo;
import com.telvevel.logocore.models.types.Pack;
import com.telvevel.logocore.utils.AppUtils;
import com.telvevel.logocore.utils.CompletionCallback;
import com.telvevel.logocore.utils.Logger;
import com.telvevel.logocore.utils.ResourceUtils;
import com.telvevel.logocore.views.dialogs.AchievementDialogs;
import com.telvevel.logocore.views.dialogs.PackDownloadDialog;

import app.resources.ResourceIds;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.conn.ConnectTimeoutException;

public class PackDownloadHelper {

    private FragmentActivity activity;
    /**
     * Fixed pool of NUMBER_OF_THREADS (3) workers running LogoDownloadTask instances;
     * recreateExecutor swaps it for a fresh pool whenever a download starts or is cancelled.
     */
    private ExecutorService executor = Executors.newFixedThreadPool(NUMBER_OF_THREADS);

    /**
     * Set by collectMissingUrls: totalLogos is the pack's logo count and totalSteps adds the three
     * pack images. Both describe the whole pack, not just the missing URLs, and are the
     * denominators for progress and for the error threshold.
     */
    private int totalSteps;
    private int totalLogos;

    /**
     * Set once more than 10% of totalSteps have failed; it stops onImageResult from cancelling
     * twice and from marking the pack downloaded.
     */
    private boolean thresholdReached;
    private boolean downloading = false;

    /**
     * Static, so the ten-minute wait between background downloads is shared by every helper
     * instance; zero means no wait.
     */
    private static long lastDownloadTime;

    /**
     * Handler of the most recently started image task; its looper tells which thread the current
     * download's results arrive on.
     */
    private LogoDownloadTask.ResultHandler resultListener;
    /**
     * Synchronized view of the URLs still expected for the current download; onImageResult removes
     * each one as its result arrives.
     */
    private List<String> pendingUrls;
    /**
     * Failure count per error code for the current download, replaced by a new map in
     * downloadUrls.
     */
    private HashMap<Integer, Integer> errorCounts;

    /**
     * Lazily loaded in-memory copy of the persisted pack id list, holding ids as strings and
     * shared across instances.
     */
    private static ArrayList<String> downloadedPacks;

    /**
     * Pack of the current or last download, -1 before any download starts.
     */
    private int currentPid = -1;

    public boolean isDownloading() {
        return downloading;
    }

    public PackDownloadHelper(FragmentActivity activity) {
        this.activity = activity;
    }

    public static boolean isPackDownloaded(int pid) {
        // Ids are stored as strings, so the lookup converts pid, e.g. 12 becomes "12".
        return getDownloadedPacks().indexOf(pid+"") > -1;
    }

    private void recreateExecutor() {
        // shutdownNow drops queued tasks and interrupts running ones; a task only checks the
        // interrupt before it starts downloading, so one already reading may still post its
        // result.
        executor.shutdownNow();
        executor = Executors.newFixedThreadPool(NUMBER_OF_THREADS);
    }

    private static synchronized ArrayList<String> getDownloadedPacks() {
        // Loaded from the comma-separated cache file on first use only; later changes go through
        // this list and saveDownloadedPacks writes it back.
        if(downloadedPacks == null) {
            String filePath = Config.getCacheDir() + "/downloaded_packs";
            String[] pids = FileUtils.readFile(filePath).split(",");
            downloadedPacks = new ArrayList<>(Arrays.asList(pids));
        }
        return downloadedPacks;
    }

    /***
     * Counts how many of the locked packs are downloaded.
     */
    private int countLockedDownloads() {
        int count = 0;
        // The second element of the pair holds the locked packs; every downloaded one is counted,
        // wherever it sits in the list.
        Pair<ArrayList<Pack>, ArrayList<Pack>> packsForDownload = Game.packs.getPacksListForDownload();
        ArrayList<Pack> lockedPacks = packsForDownload.second;
        for(int i=0; i<lockedPacks.size(); i++) {
            if(isPackDownloaded(lockedPacks.get(i).getPid())) {
                count++;
            }
        }
        return count;
    }

    private static void saveDownloadedPacks() {
        // Rewrites the whole file from the in-memory list, which getDownloadedPacks loads first if
        // needed.
        String text = AppUtils.joinStrings(getDownloadedPacks());
        String filePath = Config.getCacheDir() + "/downloaded_packs";
        FileUtils.writeFile(filePath, text);
    }

    /***
     * Continues downloading the next pack in background.
     */
    public void resumeDownloads() {
        Logger.debug("PackDownloadHelper", "onResume");

        downloadNextPackInBackground();
    }

    public void syncDownloads() {
        Logger.debug("PackDownloadHelper", "onSyncComplete");
        downloadNextPackInBackground();
    }

    private void downloadNextPack(int pid, boolean forceDownload) {
        Logger.debug("PackDownloadHelper", "downloadNextPack: "+pid+", force: "+forceDownload);

        // Zeroing lastDownloadTime makes the elapsed time computed in downloadUrls far exceed ten
        // minutes, so the wait check passes.
        if(forceDownload) {
            // reset the wait time between background downloads
            lastDownloadTime = 0;
        }

        Pair<ArrayList<Pack>, ArrayList<Pack>> packsForDownload = Game.packs.getPacksListForDownload();
        ArrayList<Pack> unlockedPacks = packsForDownload.first;
        ArrayList<Pack> lockedPacks = packsForDownload.second;

        // A requested pack that is already complete falls back to the automatic choice below
        // rather than ending the call.
        if(pid != -1 && PackDownloadHelper.isPackDownloaded(pid)) {
            // already downloaded, search for another one
            pid = -1;
        }

        if(pid == -1) {
            // find an unlocked pack that is not downloaded yet
            for(Pack p : unlockedPacks) {
                if(!PackDownloadHelper.isPackDownloaded(p.getPid())) {
                    pid = p.getPid();
                    break;
                }
            }

        }

        // Locked packs are only considered when every unlocked pack is downloaded.
        if(pid == -1) {

            Logger.debug("PackDownloadHelper", "no pack was found. Going into locked packs");
            // Cap on locked packs fetched in the background: 3, or the configured limit in offline
            // mode.
            int lockedPackDownloadCount = 3;
            if(Config.isOfflineModeEnabled()) {
                lockedPackDownloadCount = Config.pack_download_limit;
            }

            // find a locked pack to download, unless the limit of downloaded locked packs is reached
            int downloadCounter = 0;
            // Walks locked packs in list order and counts the downloaded ones met before the first
            // missing one. With a cap of 3 and packs A, B, C, D where A to C are downloaded, the
            // counter reaches 3 at C and the method returns without choosing D.
            for(Pack p : lockedPacks) {
                if(!PackDownloadHelper.isPackDownloaded(p.getPid())) {
                    pid = p.getPid();
                    break;
                }

                if(++downloadCounter == lockedPackDownloadCount) {
                    Logger.debug("PackDownloadHelper", "MAX locked packs already downloaded");
                    return;
                }
            }

        }

        if(pid == -1) {
            Logger.debug("PackDownloadHelper", "No more packs to download!");
            return;
        }

        Pack nextPack = Game.packs.getPack(pid);

        if(nextPack == null) {
            Logger.debug("PackDownloadHelper", "Pack is not loaded from database!");
            // this should never happen so record it to Crashlytics
            FirebaseCrashlytics.getInstance().recordException(new IllegalArgumentException(
                    "Pack is not loaded from database: " +
                    "Pid: " +pid));
            return;
        }

        // collectMissingUrls resets the step counts that a running download's progress uses
        if(downloading) return;

        // An empty list means every image is on local storage or preloaded.
        ArrayList<String> missingUrls = collectMissingUrls(nextPack);
        if(missingUrls.size() == 0) {
            // nothing is missing, mark as downloaded
            PackDownloadHelper.markPackDownloaded(pid);
        } else {
            // Background download: no callback or listener, so progress reports and dialogs are
            // skipped.
            downloadUrls(missingUrls, true, pid, null, null);
        }
    }

    /***
     * Downloads all missing images of a pack while showing a progress dialog.
     */
    public void downloadPack(Pack pack, @NonNull CompletionCallback callback) {

        // before we bother to start downloading, first check if we are already downloaded
        if(PackDownloadHelper.isPackDownloaded(pack.getPid())) {
            callback.onComplete();
            return;
        }

        // check if all images are download or queued for download
        final ArrayList<String> missingUrls = collectMissingUrls(pack);
        if(missingUrls.size() == 0) {
            PackDownloadHelper.markPackDownloaded(pack.getPid());
            callback.onComplete();
            return;
        }

        if(activity != null) {
            AppUtils.runIfOnline(activity, () -> {
                // totalLogos was just set by collectMissingUrls for this pack, so the dialog's
                // maximum matches the value reportProgress scales to.
                PackDownloadDialog pd = AchievementDialogs.showProgressDialog(activity.getSupportFragmentManager(), totalLogos, 0);
                downloadUrls(missingUrls, false, pack.getPid(), callback, pd);
            });
        }

    }

    public void detach() {
        // Removes queued results from the current handler so they do not reach onImageResult;
        // clearing activity also stops toasts and dialogs, which check it first.
        if(resultListener != null) {
            resultListener.removeCallbacksAndMessages(null);
        }
        if(activity != null) {
            activity = null;
        }
    }

    /**
     * Code 0 fills in [pack_object]; 4 and unknown codes use the generic failed text, filled in too.
     */
    private String getDownloadErrorMessage(int errorCode) {
        String str = "";

        switch (errorCode){
            case 0: {
                str = ResourceUtils.getString(ResourceIds.packDownloadErrorMessage);
                String packObject = ResourceUtils.getString(ResourceIds.packObject);
                // [pack_object] is a placeholder in the resource text, replaced with the
                // packObject string.
                str = str.replace("[pack_object]", packObject);
                break;
            }

            // no connection
            case THRESHOLD_MISSING_CONNECTION: str = ResourceUtils.getString(ResourceIds.noConnectionMessage);
                break;

            // invalid image
            case THRESHOLD_PACK_IMAGE_ERROR: str = ResourceUtils.getString(ResourceIds.invalidImageMessage);
                break;

            // not enough storage
            case THRESHOLD_MISSING_DOWNLOAD_SPACE: str = ResourceUtils.getString(ResourceIds.lowStorageMessage);
                break;

            default: str = ResourceUtils.getString(ResourceIds.downloadFailedMessage).replace("[pack_object]", ResourceUtils.getString(ResourceIds.packObject));
                break;
        }

        return str;
    }

    private void showToastOnUi(String msg) {
        if(activity != null) {
            // Toasts must be shown on the UI thread, while callers such as startPackDownload run
            // on worker threads.
            activity.runOnUiThread(() -> ToastHelper.show(activity, msg));
        }
    }

    public int getCurrentPid() {
        return currentPid;
    }

    /**
     * Checks whether the user may download this pack, then downloads its missing images, reporting
     * through dialogListener. All work runs on a new thread that gets its own looper, so the
     * result handlers created by downloadUrls deliver to it.
     */
    public void startPackDownload(Pack pack,
                                  ArrayList<Pack> lockedPacks,
                                  @NonNull CompletionCallback callback,
                                  @NonNull DownloadListener dialogListener) {

        new Thread(() -> {

            // Set by any check that refuses the download; the listener is then dismissed and the
            // thread ends.
            boolean blockUserAction = false;

            // the result handlers are created on this thread, so it needs a looper
            Looper.prepare();

            if(activity != null) {
                dialogListener.onDownloadStart();
            }

            if(!AppUtils.isNetworkAvailable()) {
                dialogListener.onPackReady();
            }

            if(PackDownloadHelper.isPackDownloaded(pack.getPid())) {
                // already download - nothing to do
                String msg = ResourceUtils.getString(ResourceIds.packAlreadyDownloaded);
                msg = msg.replace("[pack_name]", pack.getName());
                showToastOnUi(msg);
                blockUserAction = true;

            } else if(pack.isLocked()) {

                // is locked pack so check how many locked packs we have downloaded
                int downloadedLocked = countLockedDownloads();

                // Number of locked packs the user may hold downloaded. With a limit of 2 and two
                // locked packs already downloaded, the limit toast below is shown and the download
                // refused.
                int lockedDownloadLimit = Config.pack_manual_download_limit;

                if(downloadedLocked < lockedDownloadLimit) {

                    // only the first locked pack that is not downloaded may be downloaded
                    for(Pack p : lockedPacks) {
                        if(p.isLocked() && !PackDownloadHelper.isPackDownloaded(p.getPid())) {
                            // Reference comparison: the chosen pack must be the same object as the
                            // first undownloaded locked entry of lockedPacks.
                            if(pack != p) {
                                String msg = ResourceUtils.getString(ResourceIds.downloadPendingPackFirst);
                                String packName = p.getName();
                                msg = msg.replace("[pack_name]", packName);
                                showToastOnUi(msg);
                                blockUserAction = true;
                            }
                            break;
                        }
                    }

                } else {
                    // reached download limit of locked packs
                    String msg = ResourceUtils.getString(ResourceIds.lockedPackDownloadLimit);

                    showToastOnUi(msg);

                    blockUserAction = true;
                }
            }

            if(blockUserAction) {
                dialogListener.onDismiss();
                return;
            }

            Analytics.logEvent(activity, "offline_mode_download");

            // Also sets totalLogos and totalSteps, which the progress reports of this download
            // use.
            ArrayList<String> missingUrls = collectMissingUrls(pack);

            if(missingUrls.size() == 0) {
                // nothing is missing, mark as downloaded
                PackDownloadHelper.markPackDownloaded(pack.getPid());

                callback.onComplete();
            } else {
                AppUtils.runIfOnline(activity, () -> {
                    downloadUrls(missingUrls, false, pack.getPid(), callback, dialogListener);
                });
            }

            // keep the looper running while a download started here has results for this thread's
            // handlers; onImageResult quits it once they are in
            if(resultListener != null && resultListener.getLooper() == Looper.myLooper()) Looper.loop();
        }).start();

    }

    /**
     * Title for the download dialog: code 0 and the no-connection code have their own titles,
     * every other code, low storage included, uses the generic failed title.
     */
    private String getDownloadStatusMessage(int errorCode) {
        String str = "";

        switch (errorCode){
            case 0: str = ResourceUtils.getString(ResourceIds.packDownloadErrorTitle);
                break;

            // no connection
            case THRESHOLD_MISSING_CONNECTION: str = ResourceUtils.getString(ResourceIds.noConnectionTitle);
                break;

            default: str = ResourceUtils.getString(ResourceIds.downloadFailedTitle);
                break;
        }

        return str;
    }

    public void downloadNextPackInBackground() {
        Logger.debug("PackDownloadHelper", "downloadNextPackInBackground");
        // -1 lets downloadNextPack choose the pack; false keeps the ten-minute wait.
        downloadPackInBackground(-1, false);
    }

    /***
     * Downloads the given pack, or the next pack in line when pid is -1, on a background thread.
     * @param pid pack to download or -1
     * @param forceDownload ignore the wait time since the last background download
     */
    public void downloadPackInBackground(int pid, boolean forceDownload) {
        Logger.debug("PackDownloadHelper", "downloadNextPackInBackground: "+pid);
        new Thread(() -> {
            // The handlers created while downloading belong to this thread's looper; Looper.loop
            // keeps the thread alive to deliver their results, until onImageResult quits it. When
            // no download started here, the thread ends at once.
            Looper.prepare();
            downloadNextPack(pid, forceDownload);
            if(resultListener != null && resultListener.getLooper() == Looper.myLooper()) Looper.loop();
        }).start();
    }

    /**
     * Starts one image task per URL for pack pid after gating: a background download is refused
     * while another runs, within ten minutes of the last start, without WiFi or below 500 MB free;
     * a user download is refused below 25 MB with a dialog. Then all per-download state is reset.
     */
    @SuppressLint("UseSparseArrays")
    private void downloadUrls(ArrayList<String> allUrls,
                              final boolean isBackgroundDownload,
                              final int pid,
                              final CompletionCallback downloadCallback,
                              final DownloadListener dialogListener) {

        // Elapsed ms since the last start; with lastDownloadTime at 0 it is the full clock value,
        // far beyond the 600000 ms wait.
        long ms = System.currentTimeMillis() - lastDownloadTime;

        // After 8 minutes ms is 480000, so the log below reports 120 seconds left.
        if(isBackgroundDownload && (downloading || ms < 1000 * 60 * 10)) {
            // we are still downloading or less than 10 minutes have passed
            Logger.debug("PackDownloadHelper", "Time left to download next pack: " +
                    ((1000*60*10)-ms)/1000 + " seconds");
            return;
        }

        long availableStorage = FileUtils.getAvailableStorage();
        // Without an activity the WiFi and storage checks are skipped and the download goes ahead.
        if(activity != null) {
            boolean isWifi = AppUtils.isWifiConnected(activity);

            if(isBackgroundDownload && (availableStorage < 1024 * 1024 * 500 || !isWifi)) {
                // background downloads need WiFi and at least 500 mb of free storage
                Log.d("PackDownloadHelper", "Background download prevented: " + (!isWifi
                        ? "Not connected to WiFi!"
                        : "Low internal memory!"));
                return;

            } else if(!isBackgroundDownload && availableStorage < 1024 * 1024 * 25) {
                // notify user that there is not enough storage
                showDownloadDialog(activity,
                        getDownloadStatusMessage(THRESHOLD_MISSING_DOWNLOAD_SPACE),
                        getDownloadErrorMessage(THRESHOLD_MISSING_DOWNLOAD_SPACE));
                // The listener is told to dismiss, so the user's pending download ends along with
                // the dialog.
                dismissListener(dialogListener);
                return;
            }
        }


        // recreate executor pool
        recreateExecutor();
        // the replaced download's looper thread gets no more results
        if(resultListener != null && resultListener.getLooper() != Looper.getMainLooper()) resultListener.getLooper().quit();

        // This state is shared by the results of every task; a new download overwrites the
        // previous one's values.
        this.currentPid = pid;
        this.downloading = true;

        this.thresholdReached = false;
        this.errorCounts = new HashMap<>();
        // Stamped at the start, not at completion, so the ten-minute wait counts from when a
        // download began.
        lastDownloadTime = System.currentTimeMillis();
        // Wraps allUrls without copying, so the removals in onImageResult change the caller's list
        // too.
        pendingUrls = Collections.synchronizedList(allUrls);

        // Iterating a synchronized list requires holding its lock.
        synchronized (pendingUrls) {
            for(String url : pendingUrls) {
                startImageTask(isBackgroundDownload, url, downloadCallback, dialogListener);
            }
        }
    }

    /**
     * Each URL gets its own task and its own ResultHandler, created on the calling thread so
     * results come back through that thread's looper; resultListener ends up holding the last one.
     */
    private void startImageTask(final boolean isBackgroundDownload,
                                String url,
                                CompletionCallback downloadCallback,
                                DownloadListener dialogListener) {

        LogoDownloadTask task = new LogoDownloadTask(url);
        resultListener = new LogoDownloadTask.ResultHandler() {
            @Override
            public void onResult(int errorCode, String downloadedUrl) {
                onImageResult(isBackgroundDownload,
                        errorCode,
                        downloadedUrl,
                        downloadCallback,
                        dialogListener);
            }
        };
        task.setListener(resultListener);

        executor.execute(task);
    }

    /**
     * Runs on the download's looper thread for each task result. A URL no longer in pendingUrls,
     * e.g. from a replaced download, is ignored.
     */
    private void onImageResult(boolean isBackgroundDownload,
                               int errorCode,
                               String url,
                               CompletionCallback downloadCallback,
                               DownloadListener dialogListener) {

        int index = pendingUrls.indexOf(url);

        if(index > -1) {

            pendingUrls.remove(index);

            if(errorCode == 0) {
                // report progress to user if required
                reportProgress(isBackgroundDownload, dialogListener);
            } else {

                // if there is no network, set error to no-connection so threshold kicks in
                if(!AppUtils.isNetworkAvailable()) {
                    errorCode = THRESHOLD_MISSING_CONNECTION;
                }

                // Counts failures per code; success (0) never reaches this branch.
                Integer value = errorCounts.containsKey(errorCode) ? errorCounts.get(errorCode) : 0;
                errorCounts.put(errorCode, (value+1));

                int totalCount = 0;
                int errorCodeCausingCancel = 0;
                // Sums all failures and takes as the reported cause the last code visited in the
                // map's iteration; every entry holds at least 1.
                for (Map.Entry<Integer, Integer> entry : errorCounts.entrySet()) {
                    totalCount += entry.getValue();
                    if(entry.getValue() > 0) {
                        errorCodeCausingCancel = entry.getKey();
                    }
                }

                // cancel the download when more than 10% of the images failed
                if((float)totalCount / totalSteps > 0.1f &&
                        !thresholdReached) {
                    // inform user that there are problems
                    thresholdReached = true;
                    // With totalSteps 100 (97 logos plus 3), the 11th failure gives 0.11 and
                    // cancels; the 10th gives exactly 0.1 and does not.
                    downloading = false;

                    // Dropping the pool stops tasks not yet started, so most remaining URLs of
                    // this download are never fetched.
                    recreateExecutor();

                    // attempt to contact user
                    if(!isBackgroundDownload) {
                        // A finishing activity cannot host a new dialog.
                        if(activity != null && !activity.isFinishing()) {

                            String statusTitle = getDownloadStatusMessage(errorCodeCausingCancel);
                            String statusDesc = getDownloadErrorMessage(errorCodeCausingCancel);

                            showDownloadDialog(activity, statusTitle, statusDesc);
                        }

                        if(dialogListener != null) {
                            dialogListener.onPackReady();
                        }
                    }
                }
            }

            // Reached only when every URL has reported and no cancel happened; a cancelled pack
            // stays unmarked, so a later call collects its missing URLs again.
            if(pendingUrls.size() == 0 && !thresholdReached) {
                downloading = false;

                if(!isBackgroundDownload) {
                    dismissListener(dialogListener);

                    // check if we are almost out of file space
                    if(activity != null && FileUtils.getAvailableStorage() < 1024 * 1024 * 100 && !activity.isFinishing()) {
                        // Warns when under 100 MB (104857600 bytes) remain after the download.
                        String title = ResourceUtils.getString(ResourceIds.storageAlmostFullTitle);
                        String msg = ResourceUtils.getString(ResourceIds.storageAlmostFullMessage);

                        // The [game_name] placeholder takes the configured game name.
                        msg = msg.replace("[game_name]", Config.name);

                        showDownloadDialog(activity, title, msg);
                    }
                }

                // all images are downloaded, mark the pack as downloaded
                PackDownloadHelper.markPackDownloaded(currentPid);
                Logger.debug("PackDownloadHelper", "Download pack complete: Pid: "+currentPid);

                if(downloadCallback != null) {
                    downloadCallback.onComplete();
                }
            }

            // the download is over: its looper thread may end (the main looper runs on)
            if((pendingUrls.size() == 0 || thresholdReached) && Looper.myLooper() != Looper.getMainLooper()) {
                // Quitting makes the Looper.loop call in startPackDownload or
                // downloadPackInBackground return, so that thread finishes.
                Looper.myLooper().quit();
            }
        }
    }

    /**
     * Lists URLs of the pack's images that are neither on local storage nor among the preloaded
     * cache paths, and as a side effect sets totalLogos and totalSteps for the pack.
     */
    @SuppressLint("UseSparseArrays")
    private ArrayList<String> collectMissingUrls(Pack pack) {
        int pid = pack.getPid();

        Logger.debug("PackDownloadHelper", "Z");

        ArrayList<Logo> allLogos = Game.logos.getPackLogosArray(pid);

        // pack cover, large image and large completion image
        final int EXTRA_DLS = 3;

        totalLogos = allLogos.size();
        // E.g. 40 logos give 43 steps, whether or not their images are missing.
        totalSteps = totalLogos + EXTRA_DLS;

        Logger.debug("PackDownloadHelper", "A");

        ArrayList<String> allUrls = new ArrayList<>();
        List<String> preloadedUrls = ImageDownloadCache.getInstance().getCachedPaths();

        boolean foundCover=false, foundPromo=false, foundCompletion=false;

        // compare against the paths of the preloaded images
        String coverPath = FileUtils.getPrepackagedPath(pack.getImageUrl());
        String promoPath = FileUtils.getPrepackagedPath(pack.getLargeImageUrl());
        String completionPath = FileUtils.getPrepackagedPath(pack.getLargeCompletionImageUrl());
        Logger.debug("PackDownloadHelper", "B");

        // synchronized or fast-fail issue with iterator
        synchronized (preloadedUrls) {
            for (String preloaded : preloadedUrls) {

                // Stops scanning once all three paths have matched.
                if(foundCover && foundPromo && foundCompletion) {
                    break;
                }

                if(!foundCover && preloaded.equals(coverPath)) {
                    foundCover = true;
                }

                if(!foundPromo && preloaded.equals(promoPath)) {
                    foundPromo = true;
                }

                if(!foundCompletion && preloaded.equals(completionPath)) {
                    foundCompletion = true;
                }
            }
        }
        Logger.debug("PackDownloadHelper", "C");
        // download the pack images that are neither stored locally nor preloaded
        if(!FileUtils.isFile(FileUtils.getLocalImagePath(pack.getImageUrl())) &&
                !foundCover) {
            // Pack images only need to exist; unlike logo images their size is not checked.
            allUrls.add(pack.getImageUrl());
        }
        if(!FileUtils.isFile(FileUtils.getLocalImagePath(pack.getLargeImageUrl())) &&
                !foundPromo) {
            allUrls.add(pack.getLargeImageUrl());
        }
        if(!FileUtils.isFile(FileUtils.getLocalImagePath(pack.getLargeCompletionImageUrl())) &&
                !foundCompletion) {
            allUrls.add(pack.getLargeCompletionImageUrl());
        }

        Logger.debug("PackDownloadHelper", "D");
        // for this particular instance of pack, download missing logos
        for(int i=0; i<allLogos.size(); i++) {
            Logo logo = allLogos.get(i);

            // Logos without an image add no URL but still count in totalSteps.
            if(logo.hasImage()) {
                // logo questions
                String imageUrl = logo.getImageUrl();
                String answerUrl = logo.getAnswerImageUrl();

                String imagePath = FileUtils.getPrepackagedPath(imageUrl);
                String answerPath = FileUtils.getPrepackagedPath(answerUrl);

                // image
                boolean foundImage = false;
                boolean foundAnswer = false;

                synchronized (preloadedUrls) {
                    for (String preloaded : preloadedUrls) {
                        if (foundImage && foundAnswer) {
                            break;
                        }

                        if (!foundImage && preloaded.equals(imagePath)) {
                            foundImage = true;
                        }

                        if (!foundAnswer && preloaded.equals(answerPath)) {
                            foundAnswer = true;
                        }
                    }
                }

                String absoluteImagePath = FileUtils.getLocalImagePath(imageUrl);

                // missing or too small files are downloaded again
                if((!FileUtils.isFile(absoluteImagePath) || FileUtils.getFileSize(absoluteImagePath) < 500) &&
                        !foundImage) {

                    // A local file under 500 bytes counts as missing, e.g. a 300-byte file is
                    // fetched again unless it is preloaded.
                    allUrls.add(imageUrl);
                }

                // A logo whose answer image is the question image needs only one download.
                if(!imageUrl.equals(answerUrl)) {
                    String absoluteAnswerPath = FileUtils.getLocalImagePath(answerUrl);
                    if((!FileUtils.isFile(absoluteAnswerPath) ||
                                FileUtils.getFileSize(absoluteAnswerPath) < 500) &&
                            !foundAnswer) {

                        allUrls.add(answerUrl);
                    }
                }
            }
        }

        Logger.debug("PackDownloadHelper", "E");

        return allUrls;
    }

    /**
     * Static and synchronized so results from any helper or thread update the list and the file
     * one at a time; a repeated pid is not added twice.
     */
    public static synchronized void markPackDownloaded(int pid) {
        if(!isPackDownloaded(pid)) {
            getDownloadedPacks().add(pid+"");
            saveDownloadedPacks();
        }
    }

    /**
     * Removes the given ids and persists once; an empty set leaves the file untouched, and any
     * exception is logged, not thrown.
     */
    public static synchronized void unmarkPacksDownloaded(Set<Integer> pids) {
        try {
            if(pids.size() > 0) {
                for (int pid : pids) {
                    getDownloadedPacks().remove(pid+"");
                }
                saveDownloadedPacks();
            }
        } catch (Exception e) {
            Logger.error("PackDownloadHelper", e.getMessage());
        }
    }

    private void reportProgress(boolean isBackgroundDownload, DownloadListener listener) {
        // progress is only shown for downloads started by the user
        if(!isBackgroundDownload) {

            // Images already present count as done: with totalSteps 100 and 20 URLs missing, the
            // first success leaves 19 pending and gives 0.81.
            float percentComplete = (float)(totalSteps - pendingUrls.size()) / totalSteps;
            // Scaled to the logo count the dialog was opened with: 97 logos times 0.81 gives 78.
            int normalizedComplete = (int)(totalLogos * percentComplete);

            if (listener != null) {
                Logger.debug("PackDownloadHelper", "Progress: " + normalizedComplete);
                listener.onProgress(normalizedComplete);
            }
        }
    }

    private void dismissListener(DownloadListener listener) {
        if (listener != null) {
            listener.onDismiss();
        }
    }

    private void showDownloadDialog(Context context, String title, String msg) {
        // Dialogs are skipped once detach has cleared the activity.
        if(activity == null) return;
        new AlertDialog.Builder(context)
            .setTitle(title)
            .setMessage(msg)
            .setCancelable(false)
            .setNeutralButton(ResourceIds.dismissButton, (dialog, whichButton) -> {
                dialog.dismiss();
            }).create().show();
    }

    public void stop() {

}

    /***
     * Download task
     */
    public static class LogoDownloadTask implements Runnable {

        private LogoDownloadTask.ResultHandler listener;
        private String url;

        public LogoDownloadTask(String url) {
            this.url = url;
        }

        public void setListener(LogoDownloadTask.ResultHandler listener) {
            this.listener = listener;
        }

        @Override
        public void run() {
            // A null URL posts no result.
            if(url == null) return;
            // shutdownNow interrupts pool threads, so a task of a replaced pool that has not begun
            // skips the download; once it has begun, a result is posted whenever a listener is
            // set.
            if(!Thread.currentThread().isInterrupted()) {
                int errorCode = downloadLogo();
                if(listener != null) {
                    // obtainMessage(what, obj) carries the error code as what and the URL as obj,
                    // which handleMessage unpacks on the handler's thread.
                    listener.sendMessage(listener.obtainMessage(errorCode, url));
                }
            }
        }

        /**
         * Returns 0 on success or one of the THRESHOLD codes on failure.
         */
        private int downloadLogo() {
            int result = 0;

            FileOutputStream fos = null;
            InputStream is = null;
            URLConnection uc = null;

            String localPath = FileUtils.getLocalImagePath(url);
            // A partial download stays under the .tmp name, so collectMissingUrls, which checks
            // localPath, still treats the image as missing.
            String tempPath = localPath +".tmp";

            String saveDir = FileUtils.getParentPath(localPath);

            boolean saveFolderReady = true;

            if (!FileUtils.isDirectory(saveDir)) {
                if (!FileUtils.makeDirs(saveDir)) {
                    saveFolderReady = false;
                }
            }

            if (saveFolderReady) {
                try {
                    URL urlObj = new URL(url);

                    uc = urlObj.openConnection();
                    // Timeouts of 2 s to connect and 4 s between reads; hitting either raises
                    // SocketTimeoutException, reported as no connection.
                    uc.setConnectTimeout(2000);
                    uc.setReadTimeout(4000);
                    uc.connect();

                    // only images are saved
                    String mimeType = uc.getContentType();
                    // A missing content type is accepted; only a type without "image/" rejects the
                    // file, before anything is written.
                    if(mimeType != null && !mimeType.contains("image/")) {
                        Log.e("PackDownloadHelper", "Download Error: Invalid mime type: "+mimeType);
                        return PackDownloadHelper.THRESHOLD_PACK_IMAGE_ERROR;
                    }

                    // download to a temporary file and rename it once complete
                    File downloadedFile = new File(localPath);
                    File downloadingFile = new File(tempPath);

                    is = uc.getInputStream();
                    fos = new FileOutputStream(downloadingFile);

                    // read the data
                    int size = 10000;
                    byte[] buffer = new byte[size];
                    int len;
                    // read returns -1 at end of stream; a 0-length read writes nothing and the
                    // loop goes on.
                    while ((len = is.read(buffer, 0, size)) >= 0) {
                        fos.write(buffer, 0, len);
                    }

                    // close the channels
                    fos.close();
                    is.close();

                    // rename back to correct (final) name
                    downloadingFile.renameTo(downloadedFile);
                } catch (MalformedURLException e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    result = PackDownloadHelper.THRESHOLD_PACK_IMAGE_ERROR;
                    Log.e("PackDownloadHelper", "Download Error: MalformedURLException"+e.getMessage());
                } catch (FileNotFoundException e) {
                    // HttpURLConnection also raises FileNotFoundException for a 404 response;
                    // either way it counts as an image error.
                    FirebaseCrashlytics.getInstance().recordException(e);
                    result = PackDownloadHelper.THRESHOLD_PACK_IMAGE_ERROR;
                    Log.e("PackDownloadHelper", "Download Error: FileNotFoundException"+e.getMessage());
                } catch (ConnectTimeoutException e) {
                    // The more specific catches come before IOException, their common supertype,
                    // which would otherwise take them.
                    FirebaseCrashlytics.getInstance().recordException(e);
                    result = PackDownloadHelper.THRESHOLD_MISSING_CONNECTION;
                    Log.e("PackDownloadHelper", "Download Error: ConnectTimeoutException "+e.getMessage());
                } catch (UnknownHostException e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    result = PackDownloadHelper.THRESHOLD_MISSING_CONNECTION;
                    Log.e("PackDownloadHelper", "Download Error: UnknownHostException "+e.getMessage());
                } catch (SocketTimeoutException e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    result = PackDownloadHelper.THRESHOLD_MISSING_CONNECTION;
                    Log.e("PackDownloadHelper", "Download Error: SocketTimeoutException "+e.getMessage());
                } catch (IOException e) {
                    // Under 25 MB free, a generic I/O failure is reported as low storage.
                    FirebaseCrashlytics.getInstance().recordException(e);
                    // generic input/output error - may be lack of space on device
                    result = FileUtils.getAvailableStorage() < 1024 * 1024 * 25 ?
                            PackDownloadHelper.THRESHOLD_MISSING_DOWNLOAD_SPACE :
                            PackDownloadHelper.THRESHOLD_DOWNLOAD_FAILED;
                    Log.e("PackDownloadHelper", "Download Error: IOException "+e.getMessage());
                    e.printStackTrace();
                } finally {
                    // closed here too, so a failed or rejected download leaves nothing open
                    try {
                        if (fos != null) fos.close();
                        if (is != null) is.close();
                    } catch (IOException ignored) {
                    }
                    // Only HTTP connections can be disconnected; other URLConnection types are
                    // left to the stream closes above.
                    if (uc instanceof HttpURLConnection) ((HttpURLConnection) uc).disconnect();
                }
            } else {
                // if failed to save to parent directory, its probably a space thing
                Log.e("PackDownloadHelper", "Logo image save directory could not be created! "+saveDir);
                result = FileUtils.getAvailableStorage() < 1024 * 1024 * 25 ?
                        PackDownloadHelper.THRESHOLD_MISSING_DOWNLOAD_SPACE :
                        PackDownloadHelper.THRESHOLD_DOWNLOAD_FAILED;
            }

            return result;
        }

        /***
         * Handler that delivers download results to the thread that created it
         */
        public static class ResultHandler extends Handler {
            /**
             * Runs on the looper of the thread that created the handler, which is why the download
             * threads call Looper.prepare and Looper.loop.
             */
            @Override
            public void handleMessage(Message msg) {
                String url = (String)msg.obj;
                onResult(msg.what, url);
            }

            // always overridden
            public void onResult(int errorCode, String url) {
                throw null;
            }
        }
    }

    /**
     * Result codes posted by LogoDownloadTask; 0 means success, and 1 to 4 are failures counted
     * toward the 10% threshold.
     */
    private static final int NUMBER_OF_THREADS = 3;
    static final int THRESHOLD_MISSING_CONNECTION = 1;
    static final int THRESHOLD_PACK_IMAGE_ERROR = 2;
    static final int THRESHOLD_MISSING_DOWNLOAD_SPACE = 3;
    static final int THRESHOLD_DOWNLOAD_FAILED = 4;

    /**
     * Receives start, progress and end of a pack download, e.g. to show them to the user.
     */
    public interface DownloadListener {
        void onDownloadStart();
        void onProgress(int progress);
        void onPackReady();
        void onDismiss();
    }
}
