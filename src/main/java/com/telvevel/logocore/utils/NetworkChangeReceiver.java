/*
 * On each connectivity broadcast, checks AppUtils.isNetworkAvailable and posts
 * NETWORK_CONNECTION_CHANGED through EventBus, with the result as a boolean payload.
 */
package com.telvevel.logocore.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NetworkChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        boolean connected = AppUtils.isNetworkAvailable();
        // The payload has to be set before posting, because listeners read it from the shared
        // constant.
        AppEvent.NETWORK_CONNECTION_CHANGED.withPayload(connected);
        EventBus.post(AppEvent.NETWORK_CONNECTION_CHANGED);
    }
}
