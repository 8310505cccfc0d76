/*
 * Extracts a channel identifier packaged inside the installed APK. The static resultStrs is filled
 * by InitResultStrs on the first call that finds it null: three values come from the APK signing
 * block, the ZIP comment fills slot 0 when the first two are empty, and slot 2 is trimmed.
 * GetChannelId then takes the first non-empty of slots 0 and 1, parses it as a flat JSON object
 * and returns its hume_channel_id entry.
 */
package com.zennenor.onepunchman;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.text.TextUtils;
import android.util.Log;

import com.zennenor.onepunchman.ApkTools.ApkCommentReader;
import com.zennenor.onepunchman.ApkTools.ApkSigningBlockReader;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ApkInfoTools {
    private Activity activity;
    /**
     * Shared by every instance and filled once; slots 0 and 1 are candidate JSON parameter strings
     * and slot 2 is a trimmed extra value.
     */
    private static String[] resultStrs;
    private Context appContext;

    public ApkInfoTools(Activity activity) {
        this.activity = activity;
    }

    private MoyoGame moyoGame;
    private void MoyoGameLog(String info) {
        if(moyoGame==null) {
            moyoGame = MoyoGame.getInstance();
        }
        Log.e("MoyoGame", info);
    }

    public void GetApkContent() {
    }

    /**
     * Propagates whatever InitResultStrs throws on the first call. Returns "" when no parameter
     * string parses or the map is empty, otherwise the hume_channel_id value, which is null if
     * that key is absent.
     */
    public String GetChannelId(Context context) throws Exception {
        String channelId = "";

        // 第一次时对resultStrs初始化
        if (resultStrs == null) {
            // appContext is assigned only on the initializing call; GetParamString does not read
            // its context argument, so later calls still work from the static slots.
            appContext = context;
            InitResultStrs(appContext);
        }

        Map<String, String> paramMap = GetParamMap(GetParamString(appContext));
        if(paramMap == null) {
            MoyoGameLog("####Java Map Is Null");
            channelId = "";

            // When no map could be built, all raw slots are logged to show which source was empty.
            for(int i=0;i<resultStrs.length;i++) {
                MoyoGameLog("####Java resultStrs: " + resultStrs[i]);
            }
        }
        else {
            if (paramMap.size() == 0) {
                MoyoGameLog("####Java Map Size Is Zero");
                channelId = "";
            }
            else {
                for (Map.Entry<String, String> entry : paramMap.entrySet()) {
                    MoyoGameLog("key= " + entry.getKey() + " and value= " + entry.getValue());
                }

                channelId = paramMap.get("hume_channel_id");
            }
        }

        return channelId;
    }

    /**
     * Prefers slot 0 over slot 1; if both are empty the result is "", which GetParamMap treats as
     * no map.
     */
    private static String GetParamString(Context context) {
        String result = "";
        if(!TextUtils.isEmpty(resultStrs[0])) {
            result = resultStrs[0];
        }
        else if(!TextUtils.isEmpty(resultStrs[1])) {
            result = resultStrs[1];
        }

        return result;
    }

    /**
     * Each top-level value goes through getString, so nested objects become JSON text; for example
     * {"hume_channel_id":"123"} yields a one-entry map. Empty input and any parse failure both
     * return null, so callers cannot tell them apart.
     */
    private static Map<String, String> GetParamMap(String paramString) {
        if(TextUtils.isEmpty(paramString)) {
            Log.i("####Java MoyoGame: ", "paramString is null");
            return null;
        }

        try {
            JSONObject jsonObject = new JSONObject(paramString);
            Iterator<String> ite = jsonObject.keys();
            Map<String, String> map = new HashMap<String, String>();
            while (ite.hasNext()) {
                String key = ite.next().toString();
                map.put(key, jsonObject.getString(key));
            }
            return map;
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        Log.i("####Java MoyoGame: ", "GetParamMap Try Error");
        return null;
    }

    private static void InitResultStrs(Context context) throws Exception {
        int[] ids = new int[] {
                0x99666666, 0x71777777, 0x71777778
        };

        String sourceDir = GetSourceDir(context);
        if(TextUtils.isEmpty(sourceDir)) {
            resultStrs = new String[]{"", "", ""};
        }

        File apkFile = new File(sourceDir);

        // If this returns null, whatever resultStrs already held is kept, or three empty slots
        // on the first call.
        String[] results = ApkSigningBlockReader.readValues(apkFile, ids);
        if(results == null) {
            results = resultStrs != null ? resultStrs : new String[]{"", "", ""};
        }

        resultStrs = results;

        // Only when both of the first two slots are empty does ApkCommentReader fill slot 0, with
        // null stored as "".
        if((resultStrs.length >= 2) && (TextUtils.isEmpty(resultStrs[0])) && (TextUtils.isEmpty(resultStrs[1]))) {
            String comment = ApkCommentReader.readComment(apkFile);

            if(comment == null) {
                comment = "";
            }

            resultStrs[0] = comment;
        }

        // Slot 2 loses two characters at each end, so "ab123456yz" becomes "123456"; values of
        // four or fewer characters become empty, which also keeps substring from getting an end
        // before its start.
        if((resultStrs.length < 3) || (TextUtils.isEmpty(resultStrs[2]))) {
            return;
        }

        int length = resultStrs[2].length();
        if(length <= 4) {
            resultStrs[2] = "";
        } else {
            resultStrs[2] = resultStrs[2].substring(2, length - 2);
        }
    }

    /**
     * Returns null when the application info is missing or any Throwable occurs, otherwise the
     * path of the installed base APK.
     */
    private static String GetSourceDir(Context context) {
        String str = null;
        try {
            ApplicationInfo applicationInfo = context.getApplicationInfo();
            if(applicationInfo == null) {
                Log.i("####Java MoyoGame: ", "GetSourceDir applicationInfo is null");
                return str;
            }
            str = applicationInfo.sourceDir;
        } catch (Throwable local) {
        }

        Log.i("####Java MoyoGame: ", "GetSourceDir str: " + str);

        return str;
    }
}
