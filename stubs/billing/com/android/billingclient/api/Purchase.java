/* Stand-in for the Play billing library (see README): only what the SDK calls. */
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

/** A purchase, made from the JSON that the store hands out. */
public class Purchase {
    private final JSONObject json;

    /**
     * Takes no signature, unlike the Play library's Purchase.
     */
    public Purchase(String jsonPurchaseInfo) throws JSONException {
        json = new JSONObject(jsonPurchaseInfo);
    }

    public String getOrderId() {
        return json.optString("orderId");
    }

    public String getPackageName() {
        return json.optString("packageName");
    }

    public String getSku() {
        return json.optString("productId");
    }

    public long getPurchaseTime() {
        return json.optLong("purchaseTime");
    }

    public String getPurchaseToken() {
        return json.optString("purchaseToken");
    }
}
