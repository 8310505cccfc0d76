/*
 * A plain holder of a local task's type, cmd, name and string parameters, with a helper that
 * writes it as a single JSON object.
 */
package com.belmeno.tgpatask.transceivertool.json;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;

/**
 * A local task as the SDK's caller hands it on.
 */
public class LocalTaskParam {
    public String type;
    public String cmd;
    public String name;
    public HashMap<String, String> param = new HashMap<>();

    /**
     * org.json's put removes the key when the value is null, so a null param map, type, cmd or
     * name leaves that field out of the output.
     */
    public static String generateJsonStr(LocalTaskParam task) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("type", task.type);
        json.put("cmd", task.cmd);
        json.put("name", task.name);
        json.put("param", task.param == null ? null : new JSONObject(task.param));
        return json.toString();
    }
}
