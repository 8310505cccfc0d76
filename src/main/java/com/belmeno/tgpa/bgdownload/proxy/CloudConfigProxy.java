/*
 * Stores the string key/value pairs the caller pushes through setValue in a map created on first
 * use. Typed getters read that map and fall back to defaults when a key is missing. The map's
 * accessors all lock on this object. getConfig returns the map object itself. Strings are
 * forwarded to the game's VmpCallback, and the download progress is mirrored in a system
 * notification.
 */
package com.belmeno.tgpa.bgdownload.proxy;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.belmeno.tgpa.bgdownload.constant.ConfigKey;
import com.belmeno.tgpa.bgdownload.util.AppContext;
import com.belmeno.tgpatask.VmpCallback;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds what the SDK's caller delivers through setValue (the cloud config and the game's current
 * scene) and hands data and progress back to the game.
 */
public class CloudConfigProxy {
    /**
     * The notification channel ID; creating a channel that already exists with the same settings
     * changes nothing, so each update can recreate it.
     */
    private static final String CHANNEL_ID = "bg_pre_download";

    private static volatile CloudConfigProxy sInstance;

    /**
     * Keyed by ConfigKey strings; null until the first setValue.
     */
    private Map<String, String> config;

    /**
     * volatile so that sendData on any thread sees the latest callback without locking.
     */
    private volatile VmpCallback callback;

    private CloudConfigProxy() {
    }

    public static CloudConfigProxy getInstance() {
        if (sInstance == null) {
            synchronized (CloudConfigProxy.class) {
                if (sInstance == null) {
                    sInstance = new CloudConfigProxy();
                }
            }
        }
        return sInstance;
    }

    public synchronized void setValue(String key, String value) {
        if (config == null) {
            config = new HashMap<>();
        }
        config.put(key, value);
    }

    /**
     * null until a value has come.
     */
    public synchronized Map<String, String> getConfig() {
        return config;
    }

    /**
     * The game's callback, which receives what sendData hands on.
     */
    public void setCallback(VmpCallback callback) {
        this.callback = callback;
    }

    /**
     * A key stored with a null value also yields the default, since the map returns null in both
     * cases.
     */
    private synchronized String getValue(ConfigKey key, String defaultValue) {
        String value = config == null ? null : config.get(key.getKey());
        return value == null ? defaultValue : value;
    }

    public int getOverdueHours() {
        // A value that isn't an integer makes Integer.parseInt throw NumberFormatException to the
        // caller.
        return Integer.parseInt(getValue(ConfigKey.OVERDUE_HOURS, "168"));
    }

    public int getBatteryMinLevel() {
        return Integer.parseInt(getValue(ConfigKey.BATTERY_MIN_LEVEL, "30"));
    }

    public String getNotificationTitle() {
        return getValue(ConfigKey.RESOURCE_UPDATE_TITLE, "正在后台空闲下载......");
    }

    public boolean isNotifyProgress() {
        // Boolean.parseBoolean is true only for "true" in any case, so "1" or "yes" in the config
        // mean false.
        return Boolean.parseBoolean(getValue(ConfigKey.NOTIFY_PROGRESS, "true"));
    }

    public boolean isNeedWifi() {
        return Boolean.parseBoolean(getValue(ConfigKey.NEED_WIFI, "true"));
    }

    public String getWhoCtrl() {
        return getValue(ConfigKey.WHO_CTRL, "game");
    }

    public boolean isBgPreDownloadOpen() {
        return Boolean.parseBoolean(getValue(ConfigKey.BG_PRE_DOWNLOAD_OPEN, "false"));
    }

    public boolean isDataCallbackEnabled() {
        return Boolean.parseBoolean(getValue(ConfigKey.DATA_CALLBACK_ENABLED, "false"));
    }

    public String getCurrentScene() {
        return getValue(ConfigKey.CURRENT_SCENE, "");
    }

    /**
     * Data is dropped without notice while no callback is set.
     */
    public void sendData(String data) {
        VmpCallback cb = callback;
        if (cb != null) {
            cb.notifySystemInfo(data);
        }
    }

    /**
     * Shows the download progress 0..99 in a notification; 100 or a negative value cancels it.
     */
    public void updateNotification(int id, String progress) {
        Context context = AppContext.getContext();
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The progress comes as text, so a value that isn't a number throws here before anything
        // is shown.
        int value = Integer.parseInt(progress);
        // For example the -1 sent on a stop or failure, or the 100 sent at the end, removes the
        // notification.
        if (value < 0 || value >= 100) {
            nm.cancel(id);
            return;
        }

        Notification.Builder builder;
        // API 26 and above require a channel for every notification.
        if (Build.VERSION.SDK_INT >= 26) {
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Download", NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        // A determinate bar with maximum 100. Ongoing, so the user can't swipe it away while the
        // download runs.
        builder.setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(getNotificationTitle())
                .setProgress(100, value, false)
                .setOngoing(true);
        // Posting again with the same id replaces the earlier notification instead of adding one.
        nm.notify(id, builder.build());
    }
}
