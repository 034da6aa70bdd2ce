/*
 * Keeps one process-wide Google Play billing connection and a cache of product details for the
 * configured in-app and subscription skus. Callers set the sku lists with setSkus and then call
 * build, which creates the BillingClient and, once setup reports OK, queries details for both
 * types. Each query response is appended to skuDetailList, skipping skus already cached.
 * getSkuType answers from the configured arrays and getSkuDetail from the cache. setSkus must come
 * before build, because the queries read the arrays when they run.
 */
package com.ralvodex.sdk.purchase;

import android.content.Context;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * intro：Google Play 商店连接与商品信息
 */
public class GoogleBillingUtil {
    private static final GoogleBillingUtil instance = new GoogleBillingUtil();

    public boolean isDebug = false;
    /**
     * Neither build nor setSkus clears this list, so details from earlier queries stay; the tests
     * clear it themselves.
     */
    public final List<SkuDetails> skuDetailList = new ArrayList<>();

    /**
     * Empty by default, so a query before setSkus sends an empty list and getSkuType returns null
     * for every sku.
     */
    private String[] inAppSkus = new String[0];
    private String[] subsSkus = new String[0];
    private boolean isAutoConsumeAsync = false;
    private BillingClient billingClient;

    private GoogleBillingUtil() {}

    public static GoogleBillingUtil getInstance() {
        return instance;
    }

    /**
     * The arrays are kept by reference, so changing them later changes what getSkuType and later
     * queries see.
     */
    public GoogleBillingUtil setSkus(String[] inAppSkus, String[] subsSkus) {
        this.inAppSkus = inAppSkus;
        this.subsSkus = subsSkus;
        return instance;
    }

    public GoogleBillingUtil setIsAutoConsumeAsync(boolean isAutoConsumeAsync) {
        this.isAutoConsumeAsync = isAutoConsumeAsync;
        return instance;
    }

    /**
     * 必须调用：连接商店，连接成功后查询所有商品信息
     */
    public GoogleBillingUtil build(Context context) {
        billingClient = BillingClient.newBuilder(context).build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // Any other response code leaves skuDetailList unchanged, and nothing queries
                // again on its own.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    queryInventoryInApp();
                    queryInventorySubs();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
        return instance;
    }

    public boolean isBillingReady() {
        // False before build, since billingClient is still null then.
        return billingClient != null && billingClient.isReady();
    }

    public boolean isAutoConsumeAsync() {
        return isAutoConsumeAsync;
    }

    /**
     * @return inapp or subs, null for a sku that neither list holds
     */
    public String getSkuType(String sku) {
        // The in-app list is checked first, so a sku in both arrays reports INAPP.
        if (Arrays.asList(inAppSkus).contains(sku)) {
            return BillingClient.SkuType.INAPP;
        }
        if (Arrays.asList(subsSkus).contains(sku)) {
            return BillingClient.SkuType.SUBS;
        }
        return null;
    }

    public SkuDetails getSkuDetail(String sku) {
        // Linear scan that returns the first match; null until a query response has cached that
        // sku.
        for (SkuDetails details : skuDetailList) {
            if (details.getSku().equals(sku)) {
                return details;
            }
        }
        return null;
    }

    public void queryInventoryInApp() {
        querySkuDetails(BillingClient.SkuType.INAPP, inAppSkus);
    }

    public void queryInventorySubs() {
        querySkuDetails(BillingClient.SkuType.SUBS, subsSkus);
    }

    private void querySkuDetails(String skuType, String[] skus) {
        // Does nothing before build or while the client is not ready, so no details arrive for
        // that call.
        if (!isBillingReady()) {
            return;
        }
        SkuDetailsParams params = SkuDetailsParams.newBuilder()
                .setSkusList(Arrays.asList(skus)).setType(skuType).build();
        billingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list) {
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    return;
                }
                // Deduplicates by sku: querying again adds only new skus and keeps the first
                // details cached for each one.
                for (SkuDetails details : list) {
                    if (getSkuDetail(details.getSku()) == null) {
                        skuDetailList.add(details);
                    }
                }
            }
        });
    }
}
