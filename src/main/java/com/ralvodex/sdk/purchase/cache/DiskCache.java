/*
 * Stores string values as files in one directory, one file per key named by the key's hash code,
 * and evicts the least recently used files when a file count or byte limit would be exceeded.
 * DiskCache is the public face: put writes a file and then hands it to the inner DiskLruCache to
 * be counted, while getString refreshes the file's use time, reads it, and removes it when
 * ExpiryCodec finds its optional time header past due. DiskLruCache keeps the file count, the byte
 * total and a map from each file to its last-use time, and every call on one instance shares them.
 * These start at zero and are set by a background scan, which overwrites any counts made before it
 * finishes. Instances are reused per absolute directory and process id.
 */
package com.ralvodex.sdk.purchase.cache;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class DiskCache {
    /**
     * Maps a directory path plus the process suffix to its DiskCache, so repeated getInstance
     * calls for one directory share the same counters and use-time map.
     */
    private static Map<String, DiskCache> instances = new HashMap<>();

    public static DiskCache getInstance(Context context) {
        return getInstance(context, "ACache");
    }

    /**
     * @param cacheName 缓存名
     */
    public static DiskCache getInstance(Context context, String cacheName) {
        // The default limits are 50,000,000 bytes (1000 × 1000 × 50) and Integer.MAX_VALUE files,
        // in a subdirectory of the app cache dir.
        File cacheFile = new File(context.getCacheDir(), cacheName);
        return getInstance(cacheFile, 1000 * 1000 * 50L, Integer.MAX_VALUE);
    }

    public static DiskCache getInstance(File cacheFile, long maxSize, int maxCount) {
        // The lookup key is the absolute path followed by '_' and the pid, such as
        // '.../cache/ACache_1234'. Only the first call for that key applies maxSize and maxCount;
        // later calls get the existing instance with its original limits.
        DiskCache manager = instances.get(cacheFile.getAbsoluteFile() + pidSuffix());
        if (manager == null) {
            manager = new DiskCache(cacheFile, maxSize, maxCount);
            String key = cacheFile.getAbsolutePath() + pidSuffix();
            instances.put(key, manager);
        }
        return manager;
    }

    /**
     * Returns '_' followed by the current process id, for example '_1234'.
     */
    private static String pidSuffix() {
        return "_" + android.os.Process.myPid();
    }

    private DiskLruCache store;

    private DiskCache(File directory, long maxSize, int maxCount) {
        // Throws a RuntimeException when the directory is missing and cannot be created; an
        // existing directory is used as it is.
        if (!directory.exists() && !directory.mkdirs()) {
            throw new RuntimeException("can't make dirs in "
                    + directory.getAbsolutePath());
        }
        // Creating the store starts its background directory scan.
        this.store = new DiskLruCache(directory, maxSize, maxCount);
    }

    /**
     * Writes value as the whole file content and replaces any earlier file for the key. put adds
     * no header, so a value meant to expire must already carry the ExpiryCodec header.
     */
    public void put(String key, String value) {
        File file = store.fileFor(key);
        // A key stored again is untracked first, so that its old file is not counted twice.
        store.deleteKey(key);
        BufferedWriter writer = null;
        try {
            // A write failure is only printed. The finally block still tracks the file, so a
            // partly written or empty file is counted at its current length.
            writer = new BufferedWriter(new FileWriter(file), 1024);
            writer.write(value);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (writer != null) {
                try {
                    try {
                        writer.flush();
                    } finally {
                        writer.close();
                    }
                } catch (IOException e) {
                    Log.e("", "put", e);
                }
            }
            // Tracking runs after the writer is closed, so fileSize sees the final length; it may
            // evict older files first.
            store.trackFile(file);
        }
    }

    /**
     * Returns the value without its header, or null when no file exists, when reading fails or
     * when the value has expired; an expired file is also deleted.
     */
    public String getString(String key) {
        BufferedReader br = null;
        // Touching first makes a read count as a use for eviction order. A missing file is not
        // recorded.
        File f = store.touchFile(key);
        if (!f.exists())
            return null;

        // Deletion waits until the finally block, so the reader is closed before the file is
        // removed.
        boolean removeFile = false;
        try {
            br = new BufferedReader(new FileReader(f));

            StringBuilder sb = new StringBuilder();
            char[] buffer = new char[1024];
            int n;
            while ((n = br.read(buffer)) != -1) {
                sb.append(buffer, 0, n);
            }
            String content = sb.toString();
            // Example: the content '0000000001000-5 hi' has a save time of 1000 ms and a lifetime
            // of 5 s, so it expires once the clock passes 1000 + 5 × 1000 = 6000 ms; until then
            // 'hi' is returned.
            if (ExpiryCodec.isExpired(content))
                removeFile = true;
            else
                return ExpiryCodec.stripHeader(content);

        } catch (IOException e) {
            Log.e("", "getString", e);
            return null;
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (removeFile) {
                remove(key);
            }
        }
        return null;
    }

    /**
     * Deletes the key's file and, if the file was tracked, lowers the file count and the byte
     * total.
     */
    public void remove(String key) {
        store.deleteKey(key);
    }

    /**
     * Holds the limits and the usage bookkeeping for one directory; each File maps to its last-use
     * time in milliseconds.
     */
    public class DiskLruCache {

        private final long maxSize;
        private final int maxFiles;
        private final AtomicLong totalSize;
        private final AtomicInteger fileCount;
        /**
         * The synchronized map lets put, get and eviction update it from different threads;
         * iterating it still needs the explicit lock taken in evictOldest.
         */
        private final Map<File, Long> fileTimes = Collections
                .synchronizedMap(new HashMap<File, Long>());
        protected File cacheDir;

        private DiskLruCache(File cacheDir, long maxSize, int maxFiles) {
            this.cacheDir = cacheDir;
            this.maxSize = maxSize;
            this.maxFiles = maxFiles;
            totalSize = new AtomicLong();
            fileCount = new AtomicInteger();
            scanDirectory();
        }

        /**
         * Counts the existing files on a new thread so construction does not block on disk. Each
         * file's stored modification time becomes its first use time, which is why trackFile and
         * touchFile also set lastModified.
         */
        private void scanDirectory() {
            new Thread(new Runnable() {
                @Override
                public void run() {

                    int size = 0;
                    int count = 0;
                    File[] cachedFiles = cacheDir.listFiles();
                    if (cachedFiles != null) {
                        for (File cachedFile : cachedFiles) {
                            size += fileSize(cachedFile);
                            count += 1;
                            // scan the file's last modify time
                            fileTimes.put(cachedFile, cachedFile.lastModified());
                        }
                        // When listFiles returns null the counters keep their earlier values.
                        totalSize.set(size);
                        fileCount.set(count);
                    }
                }
            }).start();
        }

        /**
         * First evicts until one more file fits under maxFiles. Then it evicts the oldest files
         * until the new file's bytes fit under maxSize or nothing is left to evict, and finally
         * records the file with the current time.
         */
        private void trackFile(File file) {
            // Example with maxFiles 3 and a count of 3: the loop evicts once and lowers the count
            // to 2, then the count goes back up to 3 for the new file.
            int curFileCount = fileCount.get();
            for (; curFileCount + 1 > maxFiles; curFileCount = fileCount
                    .addAndGet(-1)) {
                long size = evictOldest();
                totalSize.addAndGet(-size);
            }
            fileCount.addAndGet(1);
            long fileSize = fileSize(file);

            // Example with maxSize 100, a total of 90 and a new 30-byte file: the oldest files are
            // evicted until total + 30 ≤ 100. When the map is empty the loop stops and the file is
            // added even above the limit.
            long curTotalSize = totalSize.get();
            long freedSize;
            for (; curTotalSize + fileSize > maxSize && !fileTimes.isEmpty(); curTotalSize = totalSize
                    .addAndGet(-freedSize)) {
                freedSize = evictOldest();
            }
            totalSize.addAndGet(fileSize);
            // Stamping both the file and the map keeps the order found by a later startup scan the
            // same as the order in memory.
            Long now = System.currentTimeMillis();
            file.setLastModified(now);
            fileTimes.put(file, now);
        }

        /**
         * Returns the key's File whether or not it exists; only an existing file gets its use time
         * refreshed.
         */
        private File touchFile(String key) {
            File file = fileFor(key);
            if (file.exists()) {
                Long now = System.currentTimeMillis();
                file.setLastModified(now);
                fileTimes.put(file, now);
            }
            return file;
        }

        /**
         * Names the file by the decimal hash code of the key, so a key hashing to -42 maps to the
         * file '-42'. Keys with equal hash codes map to the same file.
         */
        private File fileFor(String key) {
            return new File(cacheDir, key.hashCode() + "");
        }

        /**
         * The counters change only when the file was tracked, so removing a missing or untracked
         * key leaves them unchanged. Returns whether File.delete succeeded.
         */
        private boolean deleteKey(String key) {
            File file = fileFor(key);
            long size = fileSize(file);
            boolean deleted = file.delete();
            if (fileTimes.remove(file) != null) {
                fileCount.addAndGet(-1);
                totalSize.addAndGet(-size);
            }
            return deleted;
        }

        /**
         * Returns the freed size, or 0 when nothing is tracked. The file leaves the map even if
         * the delete fails, so every call makes progress.
         */
        private long evictOldest() {
            if (fileTimes.isEmpty()) {
                return 0;
            }
            Long min = null;
            File oldestCached = null;
            Set<Map.Entry<File, Long>> items = fileTimes.entrySet();
            // A synchronized map has to be locked by hand while its entry set is iterated.
            synchronized (fileTimes) {
                for (Map.Entry<File, Long> entry : items) {
                    if (oldestCached == null) {
                        oldestCached = entry.getKey();
                        min = entry.getValue();
                    } else {
                        Long lastModify = entry.getValue();
                        if (lastModify < min) {
                            oldestCached = entry.getKey();
                            min = lastModify;
                        }
                    }
                }
            }
            long fileSize = fileSize(oldestCached);
            oldestCached.delete();
            fileTimes.remove(oldestCached);
            return fileSize;
        }

        private long fileSize(File file) {
            return file.length();
        }
    }

    /**
     * Reads the optional header of a stored value: a 13-character save time,
     * '-', the lifetime in seconds and a space before the value itself.
     */
    private static class ExpiryCodec {

        /**
         * Converts to bytes with the platform default charset, so the header checks run on the
         * encoded bytes.
         */
        private static boolean isExpired(String content) {
            return isExpiredBytes(content.getBytes());
        }

        private static boolean isExpiredBytes(byte[] in) {
            String[] fields = splitHeader(in);
            if (fields != null && fields.length == 2) {
                String timeStr = fields[0];
                // Strips leading zeros before parsing; for example '0000000001000' becomes '1000'.
                while (timeStr.startsWith("0")) {
                    timeStr = timeStr.substring(1, timeStr.length());
                }
                long createdTime = Long.valueOf(timeStr);
                long expireInSeconds = Long.valueOf(fields[1]);
                if (System.currentTimeMillis() > createdTime + expireInSeconds * 1000) {
                    return true;
                }

            }
            return false;
        }

        /**
         * Removes everything up to and including the first space only when hasHeader matches;
         * other content is returned unchanged, and null stays null.
         */
        private static String stripHeader(String in) {
            if (in != null && hasHeader(in.getBytes())) {
                int firstSpace = in.indexOf(' ');
                in = in.substring(firstSpace + 1, in.length());
            }
            return in;
        }

        private static boolean hasHeader(byte[] in) {
            // The header needs 13 digits, '-' at index 13 and at least one digit of lifetime before
            // the first space. These are byte indices in the default charset; an ASCII header
            // keeps them equal to the char indices that stripHeader uses.
            return in != null && in.length > 15 && in[13] == '-'
                    && indexOf(in, ' ') > 14
                    && new String(copyRange(in, 0, indexOf(in, ' '))).matches("\\d{13}-\\d+");
        }

        /**
         * Returns the 13-digit time and the lifetime text between '-' and the first space, so
         * '0000000001000-5 hi' gives {'0000000001000', '5'}; returns null when there is no header.
         */
        private static String[] splitHeader(byte[] in) {
            if (hasHeader(in)) {
                int firstSpaceIndex = indexOf(in, ' ');
                String headerStr = new String(copyRange(in, 0, 13));
                String expireStr = new String(copyRange(in, 14, firstSpaceIndex));
                return new String[]{headerStr, expireStr};
            } else {
                return null;
            }
        }

        /**
         * Returns the index of the first byte equal to value, or -1. The char is compared as a
         * byte, so only single-byte characters can match.
         */
        private static int indexOf(byte[] in, char value) {
            for (int i = 0; i < in.length; i++)
                if (in[i] == value) {
                    return i;
                }
            return -1;
        }

        /**
         * Copies source[start, end) into a new array, and any part past the end of source stays
         * zero. A negative range throws IllegalArgumentException.
         */
        private static byte[] copyRange(byte[] source, int start, int end) {
            int len = end - start;
            if (len < 0) {
                throw new IllegalArgumentException(start + " > " + end);
            }
            byte[] result = new byte[len];
            System.arraycopy(source, start, result, 0,
                    Math.min(source.length - start, len));
            return result;
        }
    }

}
