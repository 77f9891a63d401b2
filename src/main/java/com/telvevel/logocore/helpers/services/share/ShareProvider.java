/*
 * Lets an activity hand out a controller that starts sharing and reports whether sharing is
 * currently possible.
 */
package com.telvevel.logocore.helpers.services.share;

/**
 * An activity that can share the app.
 */
public interface ShareProvider {

    interface ShareController {
        void startShare();

        boolean isShareAvailable();
    }

    ShareController getShareController();
}
