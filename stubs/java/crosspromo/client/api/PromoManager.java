// Stand-in for the cross-promotion client library (crosspromo.client.api.PromoManager): the
// listener through which it reports taps on promoted apps and the refreshed list of them. Not
// served here; nothing in the app creates the manager itself.
package crosspromo.client.api;

import crosspromo.client.api.model.PromoAppList;

public class PromoManager {
    public interface Listener {
        void onPromoAppClicked(String packageName);

        void onPromoAppsUpdated(PromoAppList promoApps);
    }
}
