package com.belmeno.tgpa.bgdownload.util;

import android.content.Context;

import java.io.File;

/**
 * Holds the application context, set once by the SDK's caller before the helper is used.
 */
public class AppContext {
    private static volatile Context sContext;

    public static void setContext(Context context) {
        sContext = context.getApplicationContext();
    }

    public static Context getContext() {
        return sContext;
    }

    /**
     * The folder the pre-downloaded files go to, under the app's files dir; made when missing.
     */
    public static String getDownloadDir() {
        File dir = new File(sContext.getFilesDir(), "bgdownload");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }
}
