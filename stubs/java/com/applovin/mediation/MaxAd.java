// Stand-in for AppLovin MAX SDK (com.applovin.mediation.MaxAd, SDK before 10.3): members the app calls.
package com.applovin.mediation;

public interface MaxAd {
    String getAdUnitId();

    MaxAdFormat getFormat();
}
