// Stand-in for ironSource mediation SDK (com.ironsource.mediationsdk.IronSource): lifecycle calls
// only; there is no ad network behind it.
package com.ironsource.mediationsdk;

import android.app.Activity;

public class IronSource {
    private static boolean paused;

    public static void onPause(Activity activity) {
        paused = true;
    }

    public static void onResume(Activity activity) {
        paused = false;
    }
}
