/*
 * A process-wide holder for the context and game parameters set by init, plus device details read
 * from Build. The getters return null until init has run. DeviceUtils reads the context from here
 * to look up the version name.
 */
package com.tencent.grobot;

import android.content.Context;
import android.os.Build;

import com.tencent.grobot.presenter.jce.DeviceInfo;

/**
 * The SDK's context and game parameters, given once by the SDK's caller through init.
 */
public class GRobotApplication {
    private static final GRobotApplication INSTANCE = new GRobotApplication();
    private volatile Context context;
    private volatile GameParameters gameParam;

    public static GRobotApplication getInstance() {
        return INSTANCE;
    }

    public void init(Context context, GameParameters gameParam) {
        this.context = context;
        this.gameParam = gameParam;
    }

    public Context getContext() {
        return this.context;
    }

    public GameParameters getGameParam() {
        return this.gameParam;
    }

    public DeviceInfo getDeviceInfo() {
        // A new object built on each call from the Build constants, so callers may change it
        // freely.
        DeviceInfo deviceInfo = new DeviceInfo();
        deviceInfo.brand = Build.BRAND;
        deviceInfo.model = Build.MODEL;
        deviceInfo.osVersion = Build.VERSION.RELEASE;
        return deviceInfo;
    }
}
