package com.belmeno.tgpa.bgdownload.report;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the analytics SDK that these reports would feed, which isn't part of this project:
 * each report is written as one JSON log line (the event and its fields) under one tag.
 */
public class DownloadReporter {
    private static final String TAG = "BD_Report";

    public static void reportFileEvent(String eventType, String fileName, String url, String fileSize,
                                       String result, String errMsg) {
        HashMap<String, String> fields = new HashMap<>();
        fields.put("eventType", eventType);
        fields.put("fileName", fileName);
        fields.put("url", url);
        fields.put("fileSize", fileSize);
        fields.put("result", result);
        fields.put("errMsg", errMsg);
        write("fileEvent", fields);
    }

    public static void reportData(Map<String, String> data) {
        write("data", data);
    }

    private static void write(String event, Map<String, String> fields) {
        try {
            Log.i(TAG, new JSONObject(fields).put("event", event).toString());
        } catch (JSONException e) {
            Log.e(TAG, "report " + event + " failed: " + e);
        }
    }
}
