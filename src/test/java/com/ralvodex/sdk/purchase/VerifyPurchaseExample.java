/*
 * Runs the whole verify flow against a local VerifyServer and prints each outcome instead of
 * asserting. It points SdkConfig at the server, stocks the store, builds the billing and verify
 * singletons, submits two purchases and waits for two listener calls.
 */
package com.ralvodex.sdk.purchase;

import com.android.billingclient.api.Purchase;
import com.ralvodex.sdk.purchase.cache.SdkConfig;
import com.ralvodex.sdk.purchase.sign.SignUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The host app's part: run with {@code mvn -B test -Dtest=VerifyPurchaseExample}. Nothing marks
 * its purchases paid, so the stand-in server answers unpaid for both.
 */
@RunWith(RobolectricTestRunner.class)
public class VerifyPurchaseExample {

    @Test
    public void verifyTwoPurchases() throws Exception {
        VerifyServer server = new VerifyServer();
        // The verify URL is handed over passed through SignUtil.sign, while the subscribe URL is
        // handed over as plain text.
        SdkConfig.verifyUrl = SignUtil.sign(server.url("/verify"));
        SdkConfig.subscribeUrl = server.url("/subscribe");
        TestStore.stock();

        GoogleBillingUtil.getInstance().setSkus(new String[]{TestStore.GEMS}, new String[]{TestStore.VIP})
                .build(RuntimeEnvironment.getApplication());
        // One count per submitted purchase; print counts down for both the finish and the error
        // callback.
        final CountDownLatch done = new CountDownLatch(2);
        VerifyPurchaseUtil.getInstance().build(RuntimeEnvironment.getApplication())
                .setOnVerifyPurchaseListener(new VerifyPurchaseUtil.OnVerifyPurchaseListener() {
                    @Override
                    public void onVerifyFinish(GooglePurchase order) {
                        print(order, "finish", order.getState());
                    }

                    @Override
                    public void onVerifyError(int stateCode, GooglePurchase order) {
                        print(order, "error", stateCode);
                    }

                    private void print(GooglePurchase order, String result, int state) {
                        System.out.println(order.getOrderId() + " " + result + " state=" + state
                                + " purchaseState=" + order.getPurchaseState()
                                + ("subs".equals(order.getSkuType()) ? " isValidSub=" + order.isValidSub() : ""));
                        done.countDown();
                    }
                });

        List<Purchase> purchases = Arrays.asList(
                TestStore.purchase("GPA.3301-0001", TestStore.GEMS, "token-gems-0001"),
                TestStore.purchase("GPA.3301-0002", TestStore.VIP, "token-vip-0002"));
        // The trailing string is the order's note, which the tests show is sent to the server as
        // expandInfo.
        VerifyPurchaseUtil.getInstance().verifyPurchase(0, purchases, "example order");

        // The return value is ignored, so a timeout after 20 seconds still lets the test pass with
        // fewer lines printed.
        done.await(20, TimeUnit.SECONDS);
        server.stop();
    }
}
