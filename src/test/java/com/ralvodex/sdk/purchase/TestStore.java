/*
 * Test fixtures: fills BillingClient.storeProducts with one in-app product and one subscription,
 * and builds Purchase objects from JSON that uses the store's field names.
 */
package com.ralvodex.sdk.purchase;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import org.json.JSONException;
import org.json.JSONObject;

/** What the stand-in store sells and hands out, as a Play Console and the store would. */
class TestStore {
    static final String GEMS = "gems_100";
    static final String VIP = "vip_month";

    /** The store sells one in-app product and one subscription. */
    static void stock() throws JSONException {
        // Cleared first, so calling stock again in the same process does not add the products
        // twice.
        BillingClient.storeProducts.clear();
        // price_amount_micros is millionths of the currency unit: $0.99 is 990000, $4.99 is
        // 4990000.
        BillingClient.storeProducts.add(product(GEMS, "inapp", "$0.99", 990000));
        BillingClient.storeProducts.add(product(VIP, "subs", "$4.99", 4990000));
    }

    static Purchase purchase(String orderId, String sku, String purchaseToken) throws JSONException {
        // purchaseTime is the current time; productId is the key that Purchase.getSku reads.
        return new Purchase(new JSONObject().put("orderId", orderId).put("packageName", "com.example.game")
                .put("productId", sku).put("purchaseTime", System.currentTimeMillis())
                .put("purchaseToken", purchaseToken).toString());
    }

    private static SkuDetails product(String sku, String type, String price, long micros) throws JSONException {
        return new SkuDetails(new JSONObject().put("productId", sku).put("type", type).put("price", price)
                .put("price_amount_micros", micros).put("price_currency_code", "USD").toString());
    }
}
