/*
 * Wipes the player's progress after two confirmations and restarts the app. confirmReset shows the
 * first dialog, ResetConfirmListener shows the second, and SecondConfirmListener calls
 * resetAccount. resetAccount shows a spinner and then takes one of two routes. With a signed-in or
 * guest account it asks the server to reset and wipes local data afterwards; with neither it wipes
 * local data alone. The wipe runs as an Observable on the io scheduler. Completion dismisses the
 * spinner and relaunches the app's launch activity, and an error shows a non-cancelable alert.
 */
package com.telvevel.logocore.helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.collection.ArrayMap;
import androidx.fragment.app.FragmentActivity;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.telvevel.logocore.helpers.network.NetworkService;
import com.telvevel.logocore.helpers.network.NetworkServiceFactory;
import com.telvevel.logocore.helpers.hints.HintManager;
import com.telvevel.logocore.helpers.share.MultiplayerHost;
import com.telvevel.logocore.models.Config;
import com.telvevel.logocore.models.DeviceInfo;
import com.telvevel.logocore.models.Game;
import com.telvevel.logocore.models.sync.GameData;
import com.telvevel.logocore.models.types.PackType;
import com.telvevel.logocore.models.user.User;
import com.telvevel.logocore.utils.ApiUrls;
import com.telvevel.logocore.utils.AppPreferences;
import com.telvevel.logocore.utils.AppUtils;
import com.telvevel.logocore.utils.DefaultSubscriber;
import com.telvevel.logocore.utils.Logger;
import com.telvevel.logocore.utils.ResourceUtils;
import com.telvevel.logocore.views.dialogs.AchievementDialogs;

import app.resources.ResourceIds;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;
import okhttp3.MediaType;
import okhttp3.RequestBody;

import java.util.Map;

import org.json.JSONObject;

public class GameResetHelper {
    
    /**
     * The spinner appears before the device info callback runs. Each exit path dismisses it: the
     * no-connection return, completion and error.
     */
    static void resetAccount(Activity activity, CompositeDisposable disposables) {
        ProgressDialog progressDialog = createProgressDialog(activity);
        DeviceInfo.getInstance(deviceInfo -> {
            Observable<Object> result;
            // Login and guest accounts must reset on the server first, so they need a connection.
            // Without one only a toast is shown and nothing is wiped.
            if (hasAccount()) {
                boolean connected = AppUtils.isNetworkAvailable();
                if (!connected) {
                    ToastHelper.show(activity, ResourceUtils.getString(ResourceIds.noConnectionMessage));
                    dismissDialog(progressDialog);
                    return;
                }
                result = resetOnServer(activity, deviceInfo);
            } else {
                result = resetLocalUserAccount(activity);
            }
            // Work runs on the io scheduler and results arrive on the main thread, where the
            // dialogs and the restart are handled.
            Observable<Object> resetTask = result
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread());
            DefaultSubscriber<Object> observer = new DefaultSubscriber<Object>() {
                @Override
                public void onComplete() {
                    super.onComplete();
                    Logger.log("GameResetHelper", "onComplete called!");
                    dismissDialog(progressDialog);
                    restartApp(activity);
                }

                @Override
                public void onError(Throwable e) {
                    super.onError(e);
                    dismissDialog(progressDialog);
                    GameResetHelper.showError(activity);
                }
            };
            resetTask.subscribeWith(observer);
            // Added to the caller's CompositeDisposable, so the caller can stop the pending
            // callbacks by disposing the composite.
            disposables.add((Disposable) observer);

        });
    }

    /**
     * Lazy: nothing is wiped until subscription, and each subscription wipes again. Stored data is
     * cleared first and only then are the in-memory models rebuilt, so the reload sees the cleared
     * state. Any exception is sent to Crashlytics and becomes onError.
     */
    public static Observable<Object> resetLocalUserAccount(Context context) {
        return Observable.create(emitter -> {
            Logger.log("GameResetHelper", "resetUserAccountFromDevice called!");
            try {
                // GameData is not reset when multiplayer_standalone_mode is set.
                if (!Config.multiplayer_standalone_mode)
                    GameData.getInstance().reset();
                User.getInstance().reset();
                HintManager.clearPreferences(context);
                AppPreferences.clearLastSyncedTime();
                AppPreferences.clearDailyChallengeData();
                // Pack and logo preference data are cleared only when multiple_choice_mode is on.
                if (Config.multiple_choice_mode) {
                    AppPreferences.clearPacksData();
                    AppPreferences.clearLogosData();
                }
                // The last-opened pack is cleared per pack type, using each type's tid in turn.
                Map<Integer, PackType> typeList = Game.packTypesViewModel.getTypeList();
                for (Integer typeId : typeList.keySet())
                    AppPreferences.clearLastPackOpened(typeList.get(typeId).getTid());
                // The process lives on through the restart: the models are rebuilt from the wiped data.
                Game.reloadUserModels();
                // Runs after the reload, so the snapshot is taken of the wiped state. Skipped when
                // the context is not an AchievementDetectorOwner.
                AchievementDetector achievementDetector = getAchievementDetector(context);
                if (achievementDetector != null)
                    achievementDetector.snapshotState();
                emitter.onComplete();
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                emitter.onError(e);
            }
        });
    }

    /**
     * Relaunches the package's launch activity in a fresh task. The flags clear the current back
     * stack, so no existing screen stays open across the restart.
     */
    public static void restartApp(Context context) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    /**
     * Non-cancelable, so the user must press the single neutral button, which only dismisses it.
     */
    private static void showResetError(Context context) {
        new AlertDialog.Builder(context)
                .setTitle(ResourceIds.resetErrorTitle)
                .setMessage(ResourceIds.resetErrorMessage)
                .setCancelable(false)
                .setNeutralButton(ResourceIds.resetErrorButton, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                         }
                })
                .show();
    }

    /**
     * The first confirmation needs a connection only when hasFacebookAccount is true. Otherwise
     * the dialog opens offline, and resetAccount checks the connection later for login or guest
     * accounts.
     */
    public static void confirmReset(FragmentActivity activity, CompositeDisposable disposables) {
        if (hasFacebookAccount()) {
            boolean connected = AppUtils.isNetworkAvailable();
            if (!connected) {
                AchievementDialogs.showNoConnectionDialog(activity.getSupportFragmentManager());
                return;
            }
        }
        // The [and_fb_acounnt] placeholder becomes the account text or disappears, and
        // [pack_object_plural_lower] is filled from resources.
        String confirmMessage = activity.getString(ResourceIds.resetConfirmMessage)
                .replace("[and_fb_acounnt]", hasFacebookAccount() ? activity.getString(ResourceIds.facebookAccountText) : "")
                .replace("[pack_object_plural_lower]", ResourceUtils.getString(ResourceIds.packObjectPluralLower));
        // The button label is the format string filled with the reset target label; a format
        // "Reset %s" and the label "progress" would give "Reset progress".
        String yes = String.format(ResourceUtils.getString(ResourceIds.resetConfirmButtonFormat), ResourceUtils.getString(ResourceIds.resetTargetLabel));
        new AlertDialog.Builder(activity)
                .setTitle(ResourceIds.resetConfirmTitle)
                .setMessage(confirmMessage)
                .setPositiveButton(yes, new ResetConfirmListener(activity, disposables))
                .setNegativeButton(ResourceIds.resetCancelButton, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                    }
                })
                .show();
    }

    /**
     * Shown at once, indeterminate and non-cancelable, so the user cannot back out mid-reset.
     */
    private static ProgressDialog createProgressDialog(Context context) {
        ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(context.getString(ResourceIds.resetProgressMessage));
        progressDialog.setIndeterminate(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
        progressDialog.show();
        return progressDialog;
    }

    /**
     * Null unless the context implements AchievementDetectorOwner.
     */
    private static AchievementDetector getAchievementDetector(Context context) {
        AchievementDetector achievementDetector = null;
        if (context instanceof AchievementDetector.AchievementDetectorOwner)
            achievementDetector = ((AchievementDetector.AchievementDetectorOwner)context).getAchievementDetector();
        return achievementDetector;
    }

    /**
     * Either a regular login or a guest session counts, and both send the reset through the
     * server.
     */
    private static boolean hasAccount() {
        if (AuthStateUtils.isLoggedIn())
            return true;
        return GuestSessionManager.isGuestLoggedIn();
    }
    
    /**
     * Posts the auth token and the device JSON as a UTF-8 JSON body. flatMap chains the local wipe
     * only after the server call emits, so a failed request leaves local data untouched and
     * surfaces as onError.
     */
    private static Observable<Object> resetOnServer(Context context, DeviceInfo deviceInfo) {
        Map<String, Object> resetRequest = new ArrayMap<>();
        resetRequest.put("authToken", AppPreferences.getAuthToken());
        resetRequest.put("device", deviceInfo.toJsonObject());
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), new JSONObject(resetRequest).toString());
        return NetworkServiceFactory.getClient().create(NetworkService.class).resetUserAccountFromServer(ApiUrls.resetGameDataUrl, body)
                .flatMap(new Function<Object, ObservableSource<Object>>() {
                    @Override
                    public ObservableSource<Object> apply(Object response) {
                        Logger.log("GameResetHelper", "Reset UserAccount call response: " + response);
                        return resetLocalUserAccount(context);
                    }
                });
    }

    /**
     * Package-level entry to the private error alert, used by resetAccount's observer.
     */
    static void showError(Context context) {
        showResetError(context);
    }

    /**
     * Requires both a logged-in MultiplayerHost and a non-null current user.
     */
    private static boolean hasFacebookAccount() {
        return MultiplayerHost.isLoggedIn() && MultiplayerHost.getCurrentUser() != null;
    }

    /**
     * Acts only on a non-null dialog that is still showing, so repeated calls do nothing.
     */
    private static void dismissDialog(ProgressDialog progressDialog) {
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
    }

}
