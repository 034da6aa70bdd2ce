/*
 * Checks that build, with the test store stocked, fills the detail cache for one in-app sku and
 * one subscription sku, and that getSkuType maps each sku to its type.
 */
package com.ralvodex.sdk.purchase;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GoogleBillingUtilTest {

    @Test
    public void buildQueriesTheDetailsOfBothTypes() throws Exception {
        TestStore.stock();
        GoogleBillingUtil billing = GoogleBillingUtil.getInstance();
        // The singleton keeps its details across tests in the same process, so they are cleared
        // first.
        billing.skuDetailList.clear();

        billing.setSkus(new String[]{TestStore.GEMS}, new String[]{TestStore.VIP}).build(RuntimeEnvironment.getApplication());

        // Asserted right after build, without waiting, so the billing client must have answered
        // setup and both queries before build returned.
        assertEquals("$0.99", billing.getSkuDetail(TestStore.GEMS).getPrice());
        assertEquals("$4.99", billing.getSkuDetail(TestStore.VIP).getPrice());
        assertEquals("inapp", billing.getSkuType(TestStore.GEMS));
        assertEquals("subs", billing.getSkuType(TestStore.VIP));
    }
}
