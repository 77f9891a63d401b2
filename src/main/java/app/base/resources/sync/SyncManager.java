/*
 * Runs one cloud sync of game data when its owner starts, and only if the auth state allows
 * syncing. An activity that implements SyncListener exposes its SyncManager. The activity is held
 * from construction until release, and init uses it as the context for CloudSync.
 */
package app.base.resources.sync;

import android.app.Activity;

import com.telvevel.logocore.helpers.AuthStateUtils;
import com.telvevel.logocore.helpers.services.CloudSync;
import com.telvevel.logocore.utils.Logger;

/**
 * Starts the game-data sync of the host activity's session. The upload and merge themselves are
 * the network layer's CloudSync.
 */
public class SyncManager {

    private static final String TAG = "SyncManager";

    public interface SyncListener {
        SyncManager getSyncManager();
    }

    private Activity activity;

    public SyncManager(Activity activity) {
        this.activity = activity;
    }

    /**
     * Syncs once at start when there is a session that syncs (guest or social, not offline).
     */
    public void init() {
        if (AuthStateUtils.isSyncEnabled()) {
            Logger.info(TAG, "Sync at start");
            CloudSync.sync(activity);
        }
    }

    public void release() {
        // Drops the activity reference so the manager does not keep a finished activity alive. A
        // later init would hand CloudSync a null activity.
        activity = null;
    }
}
