/*
 * Cutout handling for API 28+. The constructor posts a UI-thread change that lets the window lay
 * out into short-edge cutouts. Both queries read the DisplayCutout from the decor view's root
 * window insets. getNotchSize reports only a depth, in ret[1], chosen from the safe insets by
 * orientation, while ret[0] stays 0.
 */
package com.zennenor.onepunchman.notch;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Build;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.WindowManager;

import java.util.List;

/**
 * 针对安卓9.0做屏幕的适配
 */
public class ScreenAdapter_AndroidP extends ScreenAdapter {

    /**
     * 只有安卓9.0以上的设备，才创建这个类
     * @param activity
     * @param logTag 用于打印log的Tag
     */
    public ScreenAdapter_AndroidP(Activity activity, String logTag){
        super(activity,logTag);
        // Window attributes are changed on the UI thread; if the constructor is already on that
        // thread, runOnUiThread runs this at once, otherwise it is queued.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                WindowManager.LayoutParams lp = ScreenAdapter_AndroidP.this.activity.getWindow().getAttributes();
                lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                ScreenAdapter_AndroidP.this.activity.getWindow().setAttributes(lp);
            }
        });
    }

    @TargetApi(Build.VERSION_CODES.P)
    @Override
    public boolean isNotchScreen() {
        boolean ret = false;
        try {
            // getRootWindowInsets returns null before the view is attached, so this throws, the
            // exception is caught and logged, and the result stays false.
            DisplayCutout cutout = activity.getWindow().getDecorView().getRootWindowInsets().getDisplayCutout();
            if (cutout != null) {
                List<Rect> rectList = cutout.getBoundingRects();
                // A cutout object with no bounding rectangles is treated as no notch.
                if (rectList != null && rectList.size() > 0) {
                    ret = true;
                }
            }
        } catch (Exception e) {
            Log.e(logTag, "isNotchScreen AndroidP Exception: " + e.getMessage());
        } finally {
            Log.e(logTag, "isNotchScreen AndroidP:" + ret);
        }
        return ret;
    }

    @TargetApi(Build.VERSION_CODES.P)
    @Override
    public int[] getNotchSize() {
        int[] ret = new int[] {0, 0};
        try {
            DisplayCutout cutout = activity.getWindow().getDecorView().getRootWindowInsets().getDisplayCutout();
            if (cutout != null) {
                int top = cutout.getSafeInsetTop();
                int bottom = cutout.getSafeInsetBottom();
                int left = cutout.getSafeInsetLeft();
                int right = cutout.getSafeInsetRight();
                Configuration cfg = activity.getResources().getConfiguration();
                // Portrait takes the larger of the top and bottom insets, landscape the larger of
                // left and right; for example, top 80 and bottom 0 in portrait gives {0, 80}.
                if (cfg.orientation == Configuration.ORIENTATION_PORTRAIT) {
                    ret[1] = Math.max(top, bottom);
                } else {
                    ret[1] = Math.max(left, right);
                }
                Log.e(logTag, "getNotchSize AndroidP top:" + top + ", bottom:" + bottom + ", left:" + left + ", right:" + right + ", orientation:" + cfg.orientation);
            }
        } catch (Exception e) {
            Log.e(logTag, "getNotchSize AndroidP Exception: " + e.getMessage());
        } finally {
            Log.e(logTag, "getNotchSize AndroidP width:" + ret[0] + ", height:" + ret[1]);
        }
        return ret;
    }
}
