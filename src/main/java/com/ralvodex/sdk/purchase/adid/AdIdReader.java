package com.ralvodex.sdk.purchase.adid;

import android.content.Context;

import com.ralvodex.sdk.purchase.identifier.AppUtil;

/**
 * Reads the advertising id on a background thread, since the Play services lookup throws on the
 * main thread. The listener is called on that thread.
 */
public class AdIdReader {

    /**
     * Each call starts a new thread. The listener runs on it, so UI work must be moved to the main
     * thread.
     */
    public static void read(final Context context, final AdIdListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                listener.onPlayAdIdRead(AppUtil.getInstance().fetchId(context));
            }
        }).start();
    }

    public interface AdIdListener {
        void onPlayAdIdRead(String gaid);
    }
}
