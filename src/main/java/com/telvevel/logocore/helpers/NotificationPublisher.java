/*
 * Posts local and remote notifications. As a BroadcastReceiver it turns an alarm Intent's extras
 * into a notification when notifications are enabled. showNotification picks a channel and
 * priority and makes sure the channel exists. It then posts a plain notification, or, when both
 * big text and an image URL are given, one with a downloaded picture once the image loads.
 * buildNotification attaches the tap action used by both local paths. showRemoteNotification
 * handles Firebase messages separately, with its own fixed target and id.
 */
package com.telvevel.logocore.helpers;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.RemoteMessage;
import com.telvevel.logocore.models.Config;
import com.telvevel.logocore.utils.AppUtils;
import com.telvevel.logocore.utils.LogoImageFileNamer;
import com.telvevel.logocore.utils.Logger;
import com.telvevel.logocore.views.MainActivity;
import com.telvevel.logocore.views.SplashActivity;
import com.telvevel.logocore.views.multiplayer.MPMainActivity;

import app.resources.ColorIds;
import app.resources.DrawableRes;
import app.resources.DimenRes;
import app.resources.ResourceIds;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;

public class NotificationPublisher extends BroadcastReceiver {
    private static final String TAG = NotificationPublisher.class.getSimpleName();

    /**
     * Reads all data from extras. Missing ids and request codes default to 0, so such
     * notifications share id 0 and replace one another.
     */
    public static void showNotification(Context context, Intent intent) {
        int id = intent.getIntExtra("notification_id", 0);
        String title = intent.getStringExtra("notification_title");
        String content = intent.getStringExtra("notification_content");
        String bigContent = intent.getStringExtra("notification_big_content");
        String imageUrl = intent.getStringExtra("notification_image_url");
        int requestCode = intent.getIntExtra("notification_request_code", 0);

        Logger.log(TAG, "Alarm triggered: " + title);

        // notification priority: 0 is default, 2 is max
        int priority = 0;
        String channelId = "defailt_channel_id";
        // Important notifications use a separate high-importance channel at priority 2; the rest
        // use the default channel at priority 0.
        boolean important = isImportantNotification(id);
        if (important) {
            channelId = "important_notification_channel_id";
            priority = 2;
        }

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel must exist before posting on API 26 and later, or the system drops the
        // notification.
        createChannel(context, channelId, notificationManager, important);

        // The picture style needs both big text and an image URL; if either is missing, the plain
        // path is used.
        if (TextUtils.isEmpty(bigContent) || TextUtils.isEmpty(imageUrl)) {
            postNotification(context, intent, notificationManager, id, title, content, requestCode, channelId, priority);
        } else {
            // The image loader is configured before loading, since postNotificationWithImage goes
            // through ImageLoader.getInstance().
            initImageLoader(context);
            postNotificationWithImage(context, intent, notificationManager, id, title, content, requestCode, bigContent, imageUrl, channelId, priority);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Alarms that fire while notifications are turned off are ignored.
        if (Config.hasNotifications(context))
            showNotification(context, intent);
    }

    /**
     * On API 26 and later, registers the channel with a name and importance chosen by the
     * important flag. Older versions have no channels and skip this. Registering an id that
     * already exists does not create a second channel.
     */
    private static void createChannel(Context context, String channelId, NotificationManager notificationManager, boolean important) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String name = context.getResources().getString(ResourceIds.defaultChannelName);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            if (important) {
                name = context.getResources().getString(ResourceIds.importantChannelName);
                importance = NotificationManager.IMPORTANCE_HIGH;
            }
            NotificationChannel notificationChannel = new NotificationChannel(channelId, name, importance);
            notificationChannel.setLightColor(Color.GREEN);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    /**
     * Posts at once with the given id; reusing an id replaces the notification already shown under
     * it.
     */
    private static void postNotification(Context context, Intent intent, NotificationManager notificationManager, int id, String title, String content, int requestCode, String notification_channel_id, int priority) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, notification_channel_id);
        builder.setContentTitle(title);
        builder.setContentText(content);
        builder.setTicker(content);
        builder.setSmallIcon(DrawableRes.notificationIcon);
        builder.setColor(ContextCompat.getColor(context, ColorIds.notificationColor));
        builder.setPriority(priority);
        builder.setOngoing(false);
        builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        builder.setAutoCancel(true);
        Notification notification = buildNotification(context, intent, requestCode, builder);
        notificationManager.notify(id, notification);
    }

    /**
     * Nothing is posted until the image has loaded. notify runs only inside onLoadingComplete,
     * after the picture is scaled and the tap intent is built.
     */
    private static void postNotificationWithImage(
            Context context, Intent intent, NotificationManager notificationManager,
            int id, String title, String content, int requestCode, String bigContent,
            String imageUrl, String notification_channel_id, int priority) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, notification_channel_id);
        builder.setContentTitle(title);
        builder.setContentText(content);
        builder.setTicker(title);
        builder.setSmallIcon(DrawableRes.notificationIcon);
        builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), DrawableRes.notificationLargeIcon));
        builder.setColor(ContextCompat.getColor(context, ColorIds.notificationColor));
        builder.setOngoing(false);
        builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        builder.setAutoCancel(true);
        builder.setPriority(priority);
        ImageLoader.getInstance()
                .loadImage(imageUrl, new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view, final Bitmap loadedImage) {
                        NotificationCompat.BigPictureStyle bigPicStyle = new NotificationCompat.BigPictureStyle();
                        bigPicStyle.setBigContentTitle(title);
                        bigPicStyle.setSummaryText(bigContent);
                        // Keeps the aspect ratio at a fixed height: an 800×400 image with a height
                        // dimension of 256 px gives ratio 2.0 and a 512×256 picture.
                        float ratio = (float) loadedImage.getWidth() / loadedImage.getHeight();
                        int maxHeight = (int) context.getResources().getDimension(DimenRes.notificationImageHeight);
                        Bitmap bigPicture =
                                Bitmap.createScaledBitmap(loadedImage, (int) (maxHeight * ratio), maxHeight, true);
                        bigPicStyle.bigPicture(bigPicture);
                        builder.setStyle(bigPicStyle);
                        Notification notification = buildNotification(context, intent, requestCode, builder);
                        notificationManager.notify(id, notification);
                    }
                });
    }

    /**
     * Always uses notification id 0 and a one-shot PendingIntent to MainActivity with request code
     * 0. A new remote message therefore replaces the previous one, and also any local notification
     * posted with id 0.
     */
    public static void showRemoteNotification(Context context, RemoteMessage.Notification notification, boolean important) {

        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_ONE_SHOT);

        // notification priority: 0 is default, 2 is max
        String channelId;
        int priority;
        if (important) {
            channelId = "important_notification_channel_id";
            priority = 2;
        } else {
            channelId = "defailt_channel_id";
            priority = 0;
        }
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(context, channelId);
        notificationBuilder.setSmallIcon(DrawableRes.notificationIcon);
        notificationBuilder.setContentTitle(notification.getTitle());
        notificationBuilder.setContentText(notification.getBody());
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setPriority(priority);
        notificationBuilder.setSound(defaultSoundUri);
        notificationBuilder.setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Makes sure the channel exists before notify, as the local path does.
        createChannel(context, channelId, notificationManager, important);

        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }

    /**
     * The tap target depends on mode: MPMainActivity in standalone multiplayer, MainActivity in
     * other multiplayer modes, SplashActivity otherwise. A non-null triggering intent is attached
     * as EXTRA_INTENT.
     */
    public static Notification buildNotification(Context context, Intent intent, int requestCode,
                                                 NotificationCompat.Builder builder) {
        Class intentClass;
        if (Config.isMultiplayerMode())
            if (Config.multiplayer_standalone_mode)
                intentClass = MPMainActivity.class;
            else
                intentClass = MainActivity.class;
        else
            intentClass = SplashActivity.class;
        Intent viewIntent = new Intent(context, intentClass);
        // SINGLE_TOP with CLEAR_TOP reuses an existing instance of the target activity and clears
        // the screens above it, instead of opening a second copy.
        viewIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (intent != null)
            viewIntent.putExtra(Intent.EXTRA_INTENT, intent);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addNextIntent(viewIntent);
        // PendingIntents with the same request code and target are shared, and FLAG_UPDATE_CURRENT
        // overwrites their extras. Two notifications with request code 5 would both open with the
        // newer intent's data.
        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(
                        requestCode, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(resultPendingIntent);
        return builder.build();
    }

    /**
     * Configures the global ImageLoader. The memory cache is a tenth of the max heap, so a 256 MB
     * heap gives about 25.6 MB. The disk cache is unbounded, sits in the app cache directory, and
     * names files with LogoImageFileNamer.
     */
    private static void initImageLoader(Context context) {
        DisplayImageOptions options = AppUtils.diskCacheOptions()
                .build();
        double memCacheSize = 0.1 * Runtime.getRuntime().maxMemory();
        File cacheDir = context.getApplicationContext().getCacheDir();
        UnlimitedDiskCache diskCache = new UnlimitedDiskCache(cacheDir, null, new LogoImageFileNamer());
        ImageLoaderConfiguration.Builder builder = new ImageLoaderConfiguration.Builder(context);
        ImageLoaderConfiguration config = builder.defaultDisplayImageOptions(options)
                .memoryCache(new LruMemoryCache((int) memCacheSize))
                .diskCache(diskCache)
                .build();
        ImageLoader.getInstance().init(config);
    }

    /**
     * Any notification counts as important while the user is logged in; otherwise only the three
     * fixed ids listed here do.
     */
    private static boolean isImportantNotification(int id) {
        boolean important = false;
        if (AuthStateUtils.isLoggedIn()) {
            important = true;
        } else if (id == 31001 ||
                id == 41001 ||
                id == 51001) {
            important = true;
        }
        return important;
    }

}
