package com.belmeno.tgpatask.transceivertool.report;

import android.util.Log;

import com.belmeno.tgpatask.TransceiverManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * Stand-in for the analytics SDK that these reports would feed, which isn't part of this project:
 * each report is written as one JSON log line (the event, its fields and the active network) under
 * one tag.
 */
public class ReportBase {
    private static final String TAG = "ENQSDK_Report";

    private static final ReportBase sInstance = new ReportBase();

    private ReportBase() {
    }

    public static ReportBase getInstance() {
        return sInstance;
    }

    public void report2Tdm(String event, Map<String, String> data) {
        try {
            JSONObject json = new JSONObject(data);
            json.put("event", event);
            json.put("network", TransceiverManager.getInstance().getNetworkType());
            Log.i(TAG, json.toString());
        } catch (JSONException e) {
            Log.e(TAG, "report " + event + " failed: " + e);
        }
    }
}
