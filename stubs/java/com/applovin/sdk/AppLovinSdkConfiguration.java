// Stand-in for AppLovin SDK (com.applovin.sdk.AppLovinSdkConfiguration): handed to init callbacks.
package com.applovin.sdk;

/**
 * Declares no methods; the real AppLovin configuration interface has getters such as
 * getCountryCode.
 */
public interface AppLovinSdkConfiguration {
}
