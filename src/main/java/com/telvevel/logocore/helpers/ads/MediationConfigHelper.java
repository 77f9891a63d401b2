/*
 * Receives the SDK configuration after initialization and passes it to a MAX step only for
 * "applovin_max" with a non-null configuration.
 */
package com.telvevel.logocore.helpers.ads;

import android.content.Context;

import com.applovin.sdk.AppLovinSdkConfiguration;

public class MediationConfigHelper {

    public MediationConfigHelper(Context context) {

    }

    public void onSdkConfigured(AppLovinSdkConfiguration config, String mediationProvider) {
        if (mediationProvider.equals("applovin_max") && config != null) {
            enableMaxMediation(config);
        }
    }

    private void enableMaxMediation(AppLovinSdkConfiguration config) {
    }
}
