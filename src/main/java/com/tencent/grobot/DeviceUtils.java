package com.tencent.grobot;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The GUID the server assigns this device, and the app's version name.
 */
public class DeviceUtils {
    private static volatile String guid;

    public static String getGUID() {
        return guid;
    }

    public static void setGUID(String str) {
        guid = str;
    }

    /**
     * The app's version name, or "" before the context is set or when it has none.
     */
    public static String getVerName() {
        Context context = GRobotApplication.getInstance().getContext();
        if (context == null) {
            return "";
        }
        try {
            String versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return versionName == null ? "" : versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
