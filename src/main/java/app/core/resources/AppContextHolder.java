/*
 * Prepares process-wide state before any activity runs. It stores the application context in a
 * static field, clears singletons and event subscriptions, loads preferences and Config, and sets
 * up the image loader. It then opens the legacy and current databases, initializes Game, and
 * listens for connectivity changes. The order matters: initImageLoader reads Config.getSaveDir(),
 * so Config.init must run first. Game.init runs only after both databases have been set up without
 * a copy failure.
 */
package app.core.resources;

import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.telvevel.logocore.helpers.CachedImageLoader;
import com.telvevel.logocore.helpers.database.DatabaseProvider;
import com.telvevel.logocore.helpers.database.LegacyDatabaseManager;
import com.telvevel.logocore.helpers.network.AuthManager;
import com.telvevel.logocore.models.Config;
import com.telvevel.logocore.models.Game;
import com.telvevel.logocore.models.sync.GameData;
import com.telvevel.logocore.models.user.User;
import com.telvevel.logocore.utils.AppUtils;
import com.telvevel.logocore.utils.DatabaseCopyException;
import com.telvevel.logocore.utils.EventBus;
import com.telvevel.logocore.utils.LogoImageFileNamer;
import com.telvevel.logocore.utils.NetworkChangeReceiver;

import java.io.File;

/**
 * The application: holds the application context for code without one, and readies the settings,
 * the image loader, the databases and the game models at start.
 */
public class AppContextHolder extends Application {

    /**
     * Static so code without a Context can call getContext(). It stays null until onCreate assigns
     * it, so code that runs earlier in the process start sees null.
     */
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before the release and init calls that follow it.
        context = getApplicationContext();
        // Singletons left by an earlier start in this process are dropped.
        LegacyDatabaseManager.releaseInstance();
        DatabaseProvider.releaseInstance();
        User.releaseInstance();
        GameData.releaseInstance();
        AuthManager.releaseInstance();
        EventBus.unsubscribeAll();

        // Preferences and Config load before the image loader and the databases.
        Game.initPrefs(context);
        Config.init(context);
        initImageLoader();
        try {
            LegacyDatabaseManager.initialize(context);
            DatabaseProvider.initialize(context);
        } catch (DatabaseCopyException e) {
            // Turns the checked copy failure into an unchecked one, so onCreate ends there and
            // Game.init and the receiver registration never run.
            throw new IllegalStateException("Not enough storage for the game data", e);
        }
        Game.init();
        // Connectivity changes reach only receivers registered at run time.
        registerReceiver(new NetworkChangeReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * Images are cached on disk under the CDN paths (also when shown without options, so a shared
     * logo finds its file there); bundled ones come from the assets (listed by MainActivity).
     */
    private void initImageLoader() {
        ImageLoader loader = ImageLoader.getInstance();
        // Universal Image Loader ignores init on an instance that is already set up, so a leftover
        // configuration is destroyed first to let the new one take effect.
        if (loader.isInited()) loader.destroy();
        // The disk cache lives under Config.getSaveDir() with no reserve directory and no size
        // limit. LogoImageFileNamer chooses each file's name.
        loader.init(new ImageLoaderConfiguration.Builder(context)
                .imageDownloader(new CachedImageLoader(context))
                .diskCache(new UnlimitedDiskCache(new File(Config.getSaveDir()), null, new LogoImageFileNamer()))
                .defaultDisplayImageOptions(AppUtils.diskCacheOptions().build())
                .build());
    }

    /**
     * Returns null if called before onCreate.
     */
    public static Context getContext() {
        return context;
    }
}
