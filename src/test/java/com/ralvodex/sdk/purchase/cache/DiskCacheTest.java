/*
 * Tests DiskCache on a fresh temporary directory for each case: put, get and remove, values
 * expired by their time header, and eviction of the least recently used entry under the count
 * limit and the size limit.
 */
package com.ralvodex.sdk.purchase.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DiskCacheTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private File dir;

    /** A cache over a new empty directory, once its background scan of that directory is done. */
    private DiskCache cache(long maxSize, int maxCount) throws Exception {
        dir = folder.newFolder();
        DiskCache cache = DiskCache.getInstance(dir, maxSize, maxCount);
        // A fixed 200 ms wait rather than a signal, so a slower scan could still overlap the test.
        Thread.sleep(200);
        return cache;
    }

    /** Entry times are in milliseconds: this keeps the order of two steps apart. */
    private static void step() throws InterruptedException {
        // 20 ms, so that consecutive steps get different millisecond times.
        Thread.sleep(20);
    }

    @Test
    public void putGetRemove() throws Exception {
        DiskCache cache = cache(1000, 10);
        cache.put("k", "a\nb");
        assertEquals("a\nb", cache.getString("k"));
        cache.remove("k");
        assertNull(cache.getString("k"));
    }

    @Test
    public void expiredValueIsDroppedAndOneInTimeLosesItsHeader() throws Exception {
        DiskCache cache = cache(1000, 10);
        long now = System.currentTimeMillis();
        // The header is a 13-digit zero-padded millisecond time, a dash, a number and a space.
        // "old" was written 2000 ms ago with 1 and expires; "new", written now with 60, is kept.
        cache.put("old", String.format("%013d-1 gone", now - 2000));
        cache.put("new", String.format("%013d-60 kept", now));

        assertNull(cache.getString("old"));
        // Reading the expired key deletes its file, leaving only the file for "new".
        assertEquals(1, dir.list().length);
        assertEquals("kept", cache.getString("new"));
        // A value without that header format comes back unchanged.
        cache.put("plain", "purchaseToken-GPA.3301 pending");
        assertEquals("purchaseToken-GPA.3301 pending", cache.getString("plain"));
    }

    @Test
    public void countLimitEvictsTheLeastRecentlyUsed() throws Exception {
        // Count limit 2: a and b are stored, then a is read and becomes more recent than b, so
        // storing c evicts b.
        DiskCache cache = cache(1000, 2);
        cache.put("a", "1");
        step();
        cache.put("b", "2");
        step();
        cache.getString("a");
        step();
        cache.put("c", "3");

        assertEquals("1", cache.getString("a"));
        assertNull(cache.getString("b"));
        assertEquals("3", cache.getString("c"));
    }

    @Test
    public void sizeLimitEvictsTheOldestEvenAfterReadingAKeyNeverStored() throws Exception {
        // Size limit 10 with 5-character values: a and b fill it exactly, and c would make 15, so
        // the oldest, a, goes. The miss on a key never stored must not hold up the later puts.
        final DiskCache cache = cache(10, 10);
        assertNull(cache.getString("never stored"));
        step();
        cache.put("a", "12345");
        step();
        cache.put("b", "12345");
        step();
        // On a worker, so that a put which never gets on fails the test instead of hanging it.
        FutureTask<Void> putC = new FutureTask<>(() -> cache.put("c", "12345"), null);
        Thread worker = new Thread(putC);
        worker.setDaemon(true);
        worker.start();
        // Throws TimeoutException if the put has not finished within 10 seconds.
        putC.get(10, TimeUnit.SECONDS);

        assertNull(cache.getString("a"));
        assertEquals("12345", cache.getString("b"));
        assertEquals("12345", cache.getString("c"));
    }

    @Test
    public void keyStoredAgainIsCountedOnce() throws Exception {
        // Storing a again must replace its size, not add to it: 3 + 5 = 8 fits the limit of 10,
        // while counting a twice would give 11 and evict an entry.
        DiskCache cache = cache(10, 10);
        cache.put("a", "123");
        step();
        cache.put("b", "12345");
        step();
        cache.put("a", "123");

        assertEquals("123", cache.getString("a"));
        assertEquals("12345", cache.getString("b"));
    }

    @Test
    public void removedKeyTakesNoRoom() throws Exception {
        // Count limit 2: after a is removed only b counts, so c fits without evicting b.
        DiskCache cache = cache(1000, 2);
        cache.put("a", "1");
        step();
        cache.put("b", "2");
        step();
        cache.remove("a");
        step();
        cache.put("c", "3");

        assertEquals("2", cache.getString("b"));
        assertEquals("3", cache.getString("c"));
    }
}
