// Stand-in for the cross-promotion client library (crosspromo.client.api.model.PromoAppList).
package crosspromo.client.api.model;

import java.util.ArrayList;
import java.util.List;

public class PromoAppList {
    private final List<PromoApp> apps;

    public PromoAppList(List<PromoApp> apps) {
        this.apps = new ArrayList<>(apps);
    }

    public Iterable<PromoApp> getApps() {
        return apps;
    }
}
