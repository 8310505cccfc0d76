package com.belmeno.tgpatask.transceivertool.local;

import com.belmeno.tgpatask.VmpCallback;
import com.belmeno.tgpatask.transceivertool.json.LocalTaskParam;

import java.util.HashMap;

/**
 * A task run on this device; both methods return an ErrorCode key.
 */
public interface ILocalTask {
    int exceuteLocalTask(LocalTaskParam rawData, String taskUUID, VmpCallback callback);

    int checkParam(HashMap<String, String> indexList);
}
