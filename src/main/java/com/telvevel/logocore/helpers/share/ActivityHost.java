/*
 * Creates the three sharers for one activity and passes every activity result to all of them. Each
 * sharer reacts only to its own request code, so only the one that started the share calls its
 * handler. release drops the pending handlers but keeps the sharers usable.
 */
package com.telvevel.logocore.helpers.share;

import android.app.Activity;
import android.content.Intent;

/**
 * The activity's share channels for multiplayer invite links (WhatsApp, Messenger, the system
 * share sheet). The activity creates one, exposes it through ShareHostProvider and forwards
 * onActivityResult to it, so a finished share reaches the screen's ShareResultHandler.
 */
public class ActivityHost {

    /**
     * Called once the user has sent the shared text.
     */
    public interface ShareResultHandler {
        void onComplete();
    }

    public interface ShareHostProvider {
        ActivityHost getShareHost();
    }

    private final WhatsAppSharer whatsAppSharer;
    private final MessengerShare messengerSharer;
    private final CopyShareHost defaultSharer;

    public ActivityHost(Activity activity) {
        whatsAppSharer = new WhatsAppSharer(activity);
        messengerSharer = new MessengerShare(activity);
        defaultSharer = new CopyShareHost(activity);
    }

    public WhatsAppSharer getWhatsAppSharer() {
        return whatsAppSharer;
    }

    public MessengerShare getMessengerSharer() {
        return messengerSharer;
    }

    public CopyShareHost getDefaultSharer() {
        return defaultSharer;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // All three always get the result; the request-code checks inside them keep unrelated
        // results from firing handlers.
        whatsAppSharer.onActivityResult(requestCode, resultCode, data);
        messengerSharer.onActivityResult(requestCode, resultCode, data);
        defaultSharer.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Forgets the pending result handlers of a screen that is closing.
     */
    public void release() {
        // Clearing here means a result that arrives after the screen closes calls nothing.
        whatsAppSharer.clearCallback();
        messengerSharer.clearCallback();
        defaultSharer.clearCallback();
    }
}
