// Stand-in for com.google.firebase.dynamiclinks.ShortDynamicLink (Firebase Dynamic Links, not
// served here). Without the shortening service the link is the long form of the dynamic link.
package com.google.firebase.dynamiclinks;

import android.net.Uri;

/**
 * Declares only getShortLink; the real interface also has getPreviewLink and getWarnings.
 */
public interface ShortDynamicLink {
    Uri getShortLink();
}
