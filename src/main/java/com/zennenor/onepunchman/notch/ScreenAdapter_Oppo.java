/*
 * Vendor adapter for devices before API 28 that reports a notch when the package manager lists a
 * vendor system feature; size and hidden state keep the base defaults of {0, 0} and false.
 */
package com.zennenor.onepunchman.notch;

import android.app.Activity;
import android.util.Log;

public class ScreenAdapter_Oppo extends ScreenAdapter {
    //通过系统特性判断是否为刘海屏
    private static final String OPPO_NOTCH = "com.oppo.feature.screen.heteromorphism";
    public ScreenAdapter_Oppo(Activity activity, String logTag) {
        super(activity, logTag);
    }

    @Override
    public boolean isNotchScreen() {
        boolean ret = false;
        try {
            ret = activity.getPackageManager().hasSystemFeature(OPPO_NOTCH);
            Log.e(logTag, "isNotchScreen Oppo:" + ret);
        } catch (Exception e) {
            Log.e(logTag, "isNotchScreen Oppo Exception: " + e.getMessage());
        } finally {

        }
        return ret;
    }
}
