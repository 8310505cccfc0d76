/*
 * Reads back the messages that reached the game side by parsing shadow log entries tagged
 * UnityPlayer, each holding JSON after a ": " prefix. params returns the params of every message
 * with the given method, in log order; last returns the newest of them, or null if there is none.
 */
package com.zennenor.onepunchman;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/** Reads what reached the game side: the Unity stand-in logs each message under its tag. */
final class GameSide {
    static List<JSONObject> params(String method) throws Exception {
        List<JSONObject> found = new ArrayList<JSONObject>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnityPlayer")) {
            JSONObject message = new JSONObject(item.msg.substring(item.msg.indexOf(": ") + 2));
            if (message.getString("method").equals(method)) {
                // optJSONObject yields null for a message without params, so the list can hold
                // nulls.
                found.add(message.optJSONObject("params"));
            }
        }
        return found;
    }

    static JSONObject last(String method) throws Exception {
        List<JSONObject> found = params(method);
        return found.isEmpty() ? null : found.get(found.size() - 1);
    }
}
