package com.belmeno.tgpa.bgdownload.util;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Follows the application's activities and tells its listeners when the app goes to the
 * background (no started activity left) and when it comes back (the first one starts again).
 */
public class AppStateMonitor implements Application.ActivityLifecycleCallbacks {

    public interface AppStateListener {
        void onBecameForeground();

        void onBecameBackground();
    }

    private static volatile AppStateMonitor sInstance;

    private final CopyOnWriteArrayList<AppStateListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * Started activities; lifecycle callbacks all come on the main thread.
     */
    private int startedCount = 0;

    private AppStateMonitor() {
    }

    public static AppStateMonitor getInstance(Context context) {
        if (sInstance == null) {
            synchronized (AppStateMonitor.class) {
                if (sInstance == null) {
                    sInstance = new AppStateMonitor();
                    ((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(sInstance);
                }
            }
        }
        return sInstance;
    }

    public void addListener(AppStateListener listener) {
        listeners.addIfAbsent(listener);
    }

    public void removeListener(AppStateListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        if (++startedCount == 1) {
            for (AppStateListener listener : listeners) {
                listener.onBecameForeground();
            }
        }
    }

    /**
     * An activity that started before this monitor registered is not counted; when it stops, no
     * started activity is left either.
     */
    @Override
    public void onActivityStopped(Activity activity) {
        if (startedCount == 0 || --startedCount == 0) {
            for (AppStateListener listener : listeners) {
                listener.onBecameBackground();
            }
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
