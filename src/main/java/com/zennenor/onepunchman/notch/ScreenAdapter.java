/*
 * Base screen adapter plus factory: createScreenAdapter picks a subclass first by SDK level, then
 * by substrings of the upper-cased manufacturer name. The base class is the fallback and reports
 * no notch, no hidden notch and a size of {0, 0}. Subclasses override only the queries they can
 * answer, using the protected activity and logTag.
 */
package com.zennenor.onepunchman.notch;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;

public class ScreenAdapter {
    protected Activity activity;
    protected String logTag;
    public ScreenAdapter(Activity activity, String logTag){
        this.activity = activity;
        this.logTag = logTag;
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static String getManufaturer() {
        return Build.MANUFACTURER;
    }

    public static int getAndroidSdkInt() {
        return Build.VERSION.SDK_INT;
    }

    public boolean isNotchScreen() {
        return false;
    }

    public boolean isHideNotch() {
        return false;
    }

    public int[] getNotchSize() {
        int[] result = {0, 0};
        return result;
    }

    /**
     * 用于创建适配
     * @param activity
     * @param logTag 用于打印log的Tag
     * @return 对应系统版本或厂商的适配器
     */
    @TargetApi(Build.VERSION_CODES.P)
    public static ScreenAdapter createScreenAdapter(Activity activity, String logTag) {
        String manufacturer = getManufaturer().toUpperCase();
        // SDK 28 and above always gets the platform cutout adapter, whatever the manufacturer; the
        // vendor checks below run only on older versions, in this fixed order, and the first
        // matching substring wins.
        if (getAndroidSdkInt() >= 28) {
            return new ScreenAdapter_AndroidP(activity, logTag);
        }else if (manufacturer.contains("HUAWEI")) {
            return new ScreenAdapter_Huawei(activity, logTag);
        }else if (manufacturer.contains("XIAOMI")) {
            return new ScreenAdapter_Xiaomi(activity, logTag);
        }else if (manufacturer.contains("VIVO")) {
            return new ScreenAdapter_Vivo(activity, logTag);
        }else if (manufacturer.contains("OPPO")) {
            return new ScreenAdapter_Oppo(activity, logTag);
        }else {
            return new ScreenAdapter(activity, logTag);
        }
    }
}
