/*
 * A thin wrapper that passes debug messages to android.util.Log.
 */
package com.tencent.grobot.common;

import android.util.Log;

public class TLog {
    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }
}
