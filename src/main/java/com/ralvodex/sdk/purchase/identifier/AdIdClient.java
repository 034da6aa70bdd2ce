package com.ralvodex.sdk.purchase.identifier;

import android.content.Context;
import android.provider.Settings;

/**
 * Reads the advertising id that the system keeps in Settings.Secure. Works on any thread.
 */
public class AdIdClient {

    public static AdInfo getAdInfo(Context context) {
        // Settings.Secure.getString gives null when the key is not set.
        return new AdInfo(Settings.Secure.getString(context.getContentResolver(), "advertising_id"));
    }

    public static class AdInfo {
        private final String id;

        /**
         * Package-private, so only getAdInfo makes these.
         */
        AdInfo(String id) {
            this.id = id;
        }

        /** Null when the system keeps no id. */
        public String getId() {
            return id;
        }
    }
}
