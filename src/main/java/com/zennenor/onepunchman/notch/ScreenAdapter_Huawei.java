/*
 * Vendor adapter for devices before API 28. It calls a system utility class by reflection to learn
 * whether there is a notch and how large it is. It reads a secure setting to learn whether the
 * user has hidden the notch. Every failure, including a missing class or method, is logged and
 * falls back to false or {0, 0}.
 */
package com.zennenor.onepunchman.notch;

import android.app.Activity;
import android.provider.Settings;
import android.util.Log;

public class ScreenAdapter_Huawei extends ScreenAdapter {
    /**
     * Secure settings key read by isHideNotch; a value of 1 means hidden, and any other value, or
     * an absent key (default 0), means shown.
     */
    private static final String DISPLAY_NOTCH_STATUS = "display_notch_status";
    public ScreenAdapter_Huawei(Activity activity, String logTag) {
        super(activity, logTag);
    }

    @Override
    public boolean isNotchScreen() {
        boolean ret = false;
        try {
            ClassLoader classLoader = activity.getClassLoader();
            Class TPClass = classLoader.loadClass("com.huawei.android.util.HwNotchSizeUtil");
            // Method.invoke ignores its receiver argument for a static method; the result is cast
            // to Boolean and unboxed, so a non-Boolean result throws and is caught, leaving false.
            ret = (boolean) TPClass.getMethod("hasNotchInScreen").invoke(TPClass);
            Log.e(logTag, "isNotchScreen Huawei:" + ret);
        } catch (ClassNotFoundException e) {
            Log.e(logTag, "isNotchScreen Huawei ClassNotFoundException");
        } catch (NoSuchMethodException e) {
            Log.e(logTag, "isNotchScreen Huawei NoSuchMethodException");
        } catch (Exception e) {
            Log.e(logTag, "isNotchScreen Huawei Exception: " + e.getMessage());
        } finally {

        }
        return ret;
    }

    @Override
    public int[] getNotchSize() {
        int[] ret = new int[] {0, 0};
        try {
            ClassLoader classLoader = activity.getClassLoader();
            Class TPClass = classLoader.loadClass("com.huawei.android.util.HwNotchSizeUtil");
            // The returned array replaces the default; if an exception is thrown, ret keeps {0,
            // 0}, which the finally block logs.
            ret = (int[]) TPClass.getMethod("getNotchSize").invoke(TPClass);
        } catch (ClassNotFoundException e) {
            Log.e(logTag, "getNotchSize Huawei ClassNotFoundException");
        } catch (NoSuchMethodException e) {
            Log.e(logTag, "getNotchSize Huawei NoSuchMethodException");
        } catch (Exception e) {
            Log.e(logTag, "getNotchSize Huawei Exception: " + e.getMessage());
        } finally {
            Log.e(logTag, "getNotchSize Huawei width:" + ret[0] + ", height:" + ret[1]);
        }

        return ret;
    }


    @Override
    public boolean isHideNotch() {
        boolean ret = false;
        try {
            //获取刘海显隐状态
            int status = Settings.Secure.getInt(activity.getContentResolver(), DISPLAY_NOTCH_STATUS, 0);
            ret = status == 1;
            Log.e(logTag, "isHideNotch Huawei:" + ret);
        } catch (Exception e) {
            Log.e(logTag, "isHideNotch Huawei Exception: " + e.getMessage());
        } finally {

        }
        return ret;
    }
}
