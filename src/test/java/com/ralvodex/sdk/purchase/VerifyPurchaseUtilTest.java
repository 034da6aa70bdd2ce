/*
 * Exercises VerifyPurchaseUtil end to end against a local VerifyServer. setUp points SdkConfig at
 * the server, stocks the store, rebuilds both singletons and records each listener call in a
 * blocking queue as a key, "finish" or "error <code>", paired with the order. Tests cover a paid
 * product, a paid subscription, an unpaid token, an order whose sku has no details, an unreachable
 * server, and the device facts that build stores in SdkConfig.
 */
package com.ralvodex.sdk.purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Build;
import android.os.Looper;

import com.adjust.sdk.Adjust;
import com.android.billingclient.api.BillingClient;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.ralvodex.sdk.purchase.cache.SdkConfig;
import com.ralvodex.sdk.purchase.sign.SignUtil;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.AbstractMap.SimpleEntry;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class VerifyPurchaseUtilTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The listener is called from other threads, so results go through a thread-safe queue that
     * tests poll with a timeout.
     */
    private final BlockingQueue<Map.Entry<String, GooglePurchase>> results = new LinkedBlockingQueue<>();
    private VerifyServer server;
    private VerifyPurchaseUtil verify;

    @Before
    public void setUp() throws Exception {
        server = new VerifyServer();
        SdkConfig.verifyUrl = SignUtil.sign(server.url("/verify"));
        SdkConfig.subscribeUrl = server.url("/subscribe");
        TestStore.stock();
        // Clearing the cache makes each test see only the products stocked just before.
        GoogleBillingUtil.getInstance().skuDetailList.clear();
        GoogleBillingUtil.getInstance().setSkus(new String[]{TestStore.GEMS}, new String[]{TestStore.VIP}).build(app);
        // Each test gets the singleton reconfigured with a max verify time of 10 and a listener
        // that feeds results.
        verify = VerifyPurchaseUtil.getInstance().build(app).setMaxVerifyTime(10)
                .setOnVerifyPurchaseListener(new VerifyPurchaseUtil.OnVerifyPurchaseListener() {
                    @Override
                    public void onVerifyFinish(GooglePurchase order) {
                        results.add(new SimpleEntry<>("finish", order));
                    }

                    @Override
                    public void onVerifyError(int stateCode, GooglePurchase order) {
                        results.add(new SimpleEntry<>("error " + stateCode, order));
                    }
                });
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private Map.Entry<String, GooglePurchase> nextResult() throws InterruptedException {
        // Returns null if nothing arrives within 20 seconds.
        return results.poll(20, TimeUnit.SECONDS);
    }

    @Test
    public void paidProductFinishesWithTheServersStates() throws Exception {
        // The server will answer for this token with consumptionState 1, which the finished order
        // must carry.
        server.markPaid("token-gems", new JSONObject().put("consumptionState", 1));
        // The note is 54 characters long, so the check on expandInfo shows that only its first 50
        // are sent.
        String note = "level-12 chest bought from the shop screen, second try";

        verify.verifyPurchase(0, Collections.singletonList(TestStore.purchase("GPA.1", TestStore.GEMS, "token-gems")), note);

        Map.Entry<String, GooglePurchase> result = nextResult();
        assertEquals("finish", result.getKey());
        assertEquals(200, result.getValue().getState());
        assertEquals(0, result.getValue().getPurchaseState());
        assertEquals(1, result.getValue().getConsumptionState());
        // server.orders holds each posted order body; index 0 is the only order here.
        JSONObject sent = server.orders.get(0);
        assertEquals(TestStore.GEMS, sent.getString("productId"));
        // Price, micros and currency come from the cached SkuDetails for GEMS, not from the
        // Purchase.
        assertEquals("$0.99", sent.getString("price"));
        assertEquals(990000, sent.getLong("priceAmountMicros"));
        assertEquals("USD", sent.getString("priceCurrencyCode"));
        assertEquals(note.substring(0, 50), sent.getString("expandInfo"));
        assertEquals(Adjust.getAdid(), sent.getString("adjust_id"));
    }

    @Test
    public void paidSubscriptionGoesToTheSubscribeUrlAndCarriesItsTimes() throws Exception {
        long now = System.currentTimeMillis();
        long expiry = now + TimeUnit.DAYS.toMillis(30);
        // The server answers with a start time of now, an expiry 30 days later and auto-renewal
        // on.
        server.markPaid("token-vip", new JSONObject().put("startTimeMillis", now)
                .put("expiryTimeMillis", expiry).put("autoRenewing", true));

        verify.verifyPurchase(0, Collections.singletonList(TestStore.purchase("GPA.2", TestStore.VIP, "token-vip")));

        Map.Entry<String, GooglePurchase> result = nextResult();
        assertEquals("finish", result.getKey());
        GooglePurchase order = result.getValue();
        // Subscription bodies carry the sku under subscriptionId rather than productId.
        assertEquals(TestStore.VIP, server.orders.get(0).getString("subscriptionId"));
        assertEquals(now, order.getStartTimeMillis());
        assertEquals(expiry, order.getExpiryTimeMillis());
        assertTrue(order.isAutoRenewing());
        // The server time is set only by the subscribe endpoint, so a positive value shows that
        // this endpoint answered.
        assertTrue("answered by the subscribe endpoint", order.getServerTimeMillis() > 0);
        assertTrue(order.isValidSub());
    }

    @Test
    public void unpaidTokenIsAnError() throws Exception {
        // No markPaid for this token, so the server answers unpaid and the listener gets error
        // 404, still with the order attached.
        verify.verifyPurchase(0, Collections.singletonList(TestStore.purchase("GPA.3", TestStore.GEMS, "token-unpaid")));

        Map.Entry<String, GooglePurchase> result = nextResult();
        assertEquals("error 404", result.getKey());
        assertEquals("GPA.3", result.getValue().getOrderId());
    }

    @Test
    public void orderWithoutProductDetailsIsRecheckedThenFinishesAsPending() throws Exception {
        // Emptying the store and the cache leaves GEMS without details.
        BillingClient.storeProducts.clear();
        GoogleBillingUtil.getInstance().skuDetailList.clear();

        // Trace with max verify time 6: after 3 seconds of main-looper time nothing has arrived;
        // after a 3.1-second real sleep and 3 more seconds of looper time, the order finishes.
        verify.setMaxVerifyTime(6);
        verify.verifyPurchase(0, Collections.singletonList(TestStore.purchase("GPA.4", TestStore.GEMS, "token-new")));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull("still within the max verify time", results.poll());
        Thread.sleep(3100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        // Polled without waiting, so the result must already be queued by the idle call above.
        Map.Entry<String, GooglePurchase> result = results.poll();
        assertEquals("finish", result.getKey());
        assertEquals(200, result.getValue().getState());
        // It finishes with state 200 and purchaseState 2, and posts stays 0, so no request reached
        // the server.
        assertEquals(2, result.getValue().getPurchaseState());
        assertEquals(0, server.posts.get());
    }

    @Test
    public void unreachableServerIsANetworkError() throws Exception {
        // With the server stopped before verifying, the request cannot connect and the listener
        // gets error 204.
        server.stop();

        verify.verifyPurchase(0, Collections.singletonList(TestStore.purchase("GPA.5", TestStore.GEMS, "token-gems")));

        assertEquals("error 204", nextResult().getKey());
    }

    @Test
    public void buildFillsTheDeviceFactsAndReadsTheAdvertisingId() throws Exception {
        // Sets the installed version name through Robolectric's package manager shadow, so build
        // can read it.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "2.4.0";
        // Reset to null, so the loop below can tell when the background read has stored the id.
        SdkConfig.gaid = null;

        VerifyPurchaseUtil.getInstance().build(app);

        assertEquals("1", SdkConfig.platform);
        assertEquals(app.getPackageName(), SdkConfig.packageName);
        assertEquals("2.4.0", SdkConfig.appVersion);
        assertEquals(Build.VERSION.RELEASE, SdkConfig.osVersion);
        assertEquals(Build.MODEL, SdkConfig.model);
        assertEquals(Locale.getDefault().getLanguage(), SdkConfig.language);
        assertEquals(Locale.getDefault().getCountry(), SdkConfig.country);
        // Waits at most 100 × 50 ms = 5 seconds for the advertising id to be written.
        for (int i = 0; i < 100 && SdkConfig.gaid == null; i++) {
            Thread.sleep(50);
        }
        assertEquals(AdvertisingIdClient.getAdvertisingIdInfo(app).getId(), SdkConfig.gaid);
    }
}
