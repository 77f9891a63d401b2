// Stand-in for the cross-promotion client library (crosspromo.client.api.model.PromoApp): one
// promoted app, whether it is installed on the device, and its details.
package crosspromo.client.api.model;

public class PromoApp {
    public static class Details {
        private final String packageName;
        private final boolean rewardable;

        public Details(String packageName, boolean rewardable) {
            this.packageName = packageName;
            this.rewardable = rewardable;
        }

        public String getPackageName() {
            return packageName;
        }

        public boolean isRewardable() {
            return rewardable;
        }
    }

    private final Details details;
    private final boolean installed;

    public PromoApp(Details details, boolean installed) {
        this.details = details;
        this.installed = installed;
    }

    public boolean isInstalled() {
        return installed;
    }

    public Details getDetails() {
        return details;
    }
}
