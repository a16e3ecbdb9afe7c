// Stand-in for the app store's features: no subscription and no trial.
package store;

public class StoreFeatures {
    public boolean isSubscribed() {
        return false;
    }

    public boolean isTrialActive() {
        return false;
    }
}
