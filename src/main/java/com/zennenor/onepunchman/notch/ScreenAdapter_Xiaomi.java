/*
 * Answers the ScreenAdapter questions for Xiaomi devices: isNotchScreen reads a system property
 * through reflection, getNotchSize reads two android dimen resources, and isHideNotch reads a
 * global setting. Each method catches any exception, logs it under logTag, and returns its default
 * (false, or {0, 0}), so a failure looks like a negative answer to callers.
 */
package com.zennenor.onepunchman.notch;

import android.app.Activity;
import android.provider.Settings;
import android.util.Log;

public class ScreenAdapter_Xiaomi extends ScreenAdapter {
    /**
     * Global setting read by isHideNotch. A value of 1 means the notch area is blacked out, and a
     * missing key reads as 0, meaning not hidden.
     */
    private static final String FORCE_BLACK = "force_black";
    public ScreenAdapter_Xiaomi(Activity activity, String logTag) {
        super(activity, logTag);
    }

    @Override
    public boolean isNotchScreen() {
        boolean ret = false;
        try {
            ClassLoader classLoader = activity.getClassLoader();
            // The system property ro.miui.notch is 1 on notch devices. Any lookup failure leaves
            // the result false.
            Class TPClass = classLoader.loadClass("android.os.SystemProperties");
            // getInt is static, so the receiver passed to invoke is ignored; the 0 is the value
            // returned when the property is unset.
            Object obj = TPClass.getMethod("getInt", String.class, int.class).invoke(TPClass, "ro.miui.notch", 0);
            // The null check guards the unboxing cast to Integer.
            ret = (null != obj && (Integer) obj == 1);
            Log.e(logTag, "isNotchScreen Xiaomi:" + ret);
        } catch (ClassNotFoundException e) {
            Log.e(logTag, "isNotchScreen Xiaomi ClassNotFoundException");
        } catch (NoSuchMethodException e) {
            Log.e(logTag, "isNotchScreen Xiaomi NoSuchMethodException");
        } catch (Exception e) {
            Log.e(logTag, "isNotchScreen Xiaomi Exception: " + e.getMessage());
        } finally {

        }
        return ret;
    }

    @Override
    public int[] getNotchSize() {
        int[] ret = new int[] {0, 0};
        try {
            // The sizes are android dimen resources; a missing one leaves its entry 0.
            int widthId = activity.getResources().getIdentifier("notch_width", "dimen", "android");
            if (widthId > 0) {
                // getDimensionPixelSize converts the dimen to whole pixels for this device's
                // density.
                ret[0] = activity.getResources().getDimensionPixelSize(widthId);
            }
            int heightId = activity.getResources().getIdentifier("notch_height", "dimen", "android");
            if (heightId > 0) {
                ret[1] = activity.getResources().getDimensionPixelSize(heightId);
            }
        } catch (Exception e) {
            Log.e(logTag, "getNotchSize Xiaomi Exception: " + e.getMessage());
        } finally {
            // Logged in finally, so the pair is logged even after an exception, with whichever
            // entries were filled before it.
            Log.e(logTag, "getNotchSize Xiaomi width:" + ret[0] + ", height:" + ret[1]);
        }
        return ret;
    }

    @Override
    public boolean isHideNotch() {
        boolean ret = false;
        try {
            int status = Settings.Global.getInt(activity.getContentResolver(), FORCE_BLACK, 0);
            // Only exactly 1 counts as hidden; any other stored value reads as shown.
            ret = status == 1;
            Log.e(logTag, "isHideNotch Xiaomi:" + ret);
        } catch (Exception e) {
            Log.e(logTag, "isHideNotch Xiaomi Exception: " + e.getMessage());
        } finally {

        }
        return ret;
    }
}
