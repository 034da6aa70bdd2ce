/*
 * Checks both advertising id lookups. AppUtil.fetchId returns the system's Settings.Secure id and,
 * when that is unset, the Play services id off the main thread. AdjustUtil.getGoogleAdvertisingId
 * throws IllegalStateException on the main thread but returns the Play services id on another
 * thread, and getAdjustAdid matches Adjust.getAdid.
 */
package com.ralvodex.sdk.purchase.identifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.app.Application;
import android.provider.Settings;

import com.adjust.sdk.Adjust;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AdvertisingIdTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs the call on a new thread and waits at most 10 seconds for its value.
     */
    private static String offMainThread(Callable<String> call) throws Exception {
        FutureTask<String> task = new FutureTask<>(call);
        new Thread(task).start();
        return task.get(10, TimeUnit.SECONDS);
    }

    @Test
    public void fetchIdTakesTheSystemIdThenPlayServicesOffTheMainThread() throws Exception {
        Settings.Secure.putString(app.getContentResolver(), "advertising_id", "system-id");
        // Called on the test's main thread: with the system id set, no Play services lookup is
        // needed.
        assertEquals("system-id", AppUtil.getInstance().fetchId(app));

        // Clearing the system id forces the Play services fallback, which has to run off the main
        // thread.
        Settings.Secure.putString(app.getContentResolver(), "advertising_id", null);
        assertEquals(AdvertisingIdClient.getAdvertisingIdInfo(app).getId(),
                offMainThread(() -> AppUtil.getInstance().fetchId(app)));
    }

    @Test
    public void adjustUtilReachesPlayServicesOffTheMainThreadAndAdjust() throws Exception {
        try {
            AdjustUtil.getGoogleAdvertisingId(app);
            fail("Play services lookup on the main thread");
        } catch (IllegalStateException expected) {
        }
        assertEquals(AdvertisingIdClient.getAdvertisingIdInfo(app).getId(),
                offMainThread(() -> AdjustUtil.getGoogleAdvertisingId(app)));
        assertEquals(Adjust.getAdid(), AdjustUtil.getAdjustAdid());
    }
}
