/*
 * Provides one shared AppUtil that keeps the most recently fetched advertising ID, along with a
 * static lookup of the app's version name.
 */
package com.ralvodex.sdk.purchase.identifier;

import android.content.Context;
import android.content.pm.PackageInfo;

public class AppUtil {
    private static AppUtil instance = new AppUtil();

    public static AppUtil getInstance() {
        return instance;
    }

    String advertisingId;

    private AppUtil() {

    }

    /**
     * Makes up to three rounds, and each round tries AdIdClient first and then the reflective
     * AdjustUtil lookup, stopping at the first non-null ID. Exceptions are swallowed, and an
     * attempt that throws leaves the field unchanged, so if nothing succeeds the field's last
     * value is returned.
     */
    public String fetchId(Context context) {
        int loopCount = 3;
        for (int i = 0; i < loopCount; i++) {
            try {
                advertisingId = AdIdClient.getAdInfo(context).getId();
                if (advertisingId != null) {
                    break;
                }
            } catch (Exception e) {
            }
            try {
                advertisingId = AdjustUtil.getGoogleAdvertisingId(context);
                if (advertisingId != null) {
                    break;
                }
            } catch (Exception e) {
            }
        }
        return advertisingId;
    }

    /**
     * Returns the versionName from the package manager, or '' when the lookup throws.
     */
    public static String getVersionName(Context context) {
        String version = "";
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = pi.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return version;
    }
}
