/* Stand-in for the Play billing library (see README): only what the SDK calls. */
package com.android.billingclient.api;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Connects at once and sells only the products in {@link #storeProducts}, which host code fills as
 * a Play Console would. It hands out no purchases.
 */
public class BillingClient {
    public static final List<SkuDetails> storeProducts = new ArrayList<>();

    private boolean ready;

    public @interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    public @interface BillingResponseCode {
        int OK = 0;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /**
     * Answers at once on the caller's thread, as querySkuDetailsAsync does; Play billing answers
     * asynchronously.
     */
    public void startConnection(BillingClientStateListener listener) {
        ready = true;
        listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
    }

    public boolean isReady() {
        return ready;
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        List<SkuDetails> found = new ArrayList<>();
        for (SkuDetails details : storeProducts) {
            if (details.getType().equals(params.getSkuType()) && params.getSkusList().contains(details.getSku())) {
                found.add(details);
            }
        }
        listener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), found);
    }

    public static class Builder {
        public BillingClient build() {
            return new BillingClient();
        }
    }
}
