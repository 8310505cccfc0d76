/*
 * A lazily created holder for the Context and BaseConfig passed to init, plus the last network
 * type measured. init must come before refreshNetworkInfo, which needs the stored context.
 * getNetworkType returns what the latest refresh found, or "none" before any refresh.
 */
package com.belmeno.tgpatask;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Holds the context and config that the SDK's caller hands on at init, and the active network.
 */
public class TransceiverManager {
    /**
     * volatile for the double-checked locking in getInstance.
     */
    private static volatile TransceiverManager sInstance;

    private volatile Context appContext;
    private volatile BaseConfig baseConfig;
    /**
     * "wifi", "mobile" or "none"
     */
    private volatile String networkType = "none";

    private TransceiverManager() {
    }

    public static TransceiverManager getInstance() {
        if (sInstance == null) {
            synchronized (TransceiverManager.class) {
                if (sInstance == null) {
                    sInstance = new TransceiverManager();
                }
            }
        }
        return sInstance;
    }

    public void init(Context context, BaseConfig config) {
        this.baseConfig = config;
        // Only the application context is kept, so holding it does not keep an Activity alive.
        this.appContext = context.getApplicationContext();
    }

    /**
     * null until init.
     */
    public Context getAppContext() {
        return appContext;
    }

    public BaseConfig getBaseConfig() {
        return baseConfig;
    }

    public void refreshNetworkInfo() {
        ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // No active network, or one that isn't connected yet, both count as "none".
        if (info == null || !info.isConnected()) {
            networkType = "none";
        } else {
            // Any connected type other than Wi-Fi, Ethernet for example, is reported as "mobile".
            networkType = info.getType() == ConnectivityManager.TYPE_WIFI ? "wifi" : "mobile";
        }
    }

    public String getNetworkType() {
        return networkType;
    }
}
