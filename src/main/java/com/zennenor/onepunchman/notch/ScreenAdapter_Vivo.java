/*
 * Vendor adapter for devices before API 28 that loads a system feature class by reflection and
 * asks it whether a notch flag is supported; size and hidden state keep the base defaults.
 */
package com.zennenor.onepunchman.notch;

import android.app.Activity;
import android.util.Log;

public class ScreenAdapter_Vivo extends ScreenAdapter {
    private static final int NOTCH_IN_SCREEN_VOIO = 0x00000020;
    public ScreenAdapter_Vivo(Activity activity, String logTag) {
        super(activity, logTag);
    }

    @Override
    public boolean isNotchScreen() {
        boolean ret = false;
        try {
            ClassLoader classLoader = activity.getClassLoader();
            Class TPClass = classLoader.loadClass("android.util.FtFeature");
            Object obj = TPClass.getMethod("isFeatureSupport", int.class).invoke(TPClass, NOTCH_IN_SCREEN_VOIO);
            Log.e(logTag, "NOTCH_IN_SCREEN_VOIO:" + obj.toString());
            // The result is compared by its string form, upper-cased, against TRUE, so either a
            // Boolean true or the string "true" counts as a notch.
            ret = (null != obj && obj.toString().toUpperCase().equals("TRUE"));
            Log.e(logTag, "isNotchScreen Vivo:" + ret);
        } catch (ClassNotFoundException e) {
            Log.e(logTag, "isNotchScreen Vivo ClassNotFoundException");
        } catch (NoSuchMethodException e) {
            Log.e(logTag, "isNotchScreen Vivo NoSuchMethodException");
        } catch (Exception e) {
            Log.e(logTag, "isNotchScreen Vivo Exception: " + e.getMessage());
        } finally {

        }
        return ret;
    }
}
