// Stand-in for AppLovin MAX SDK (com.applovin.mediation.MaxReward): only passed through by the app.
package com.applovin.mediation;

public interface MaxReward {
}
