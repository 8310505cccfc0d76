/*
 * Runs a DNS-based local probe task. exceuteLocalTask checks that the SDK has an application
 * context, hands an AsyncTask to the cached thread pool and returns at once. The worker refreshes
 * network info, resolves a subdomain built from the task UUID, waits two seconds, then asks the
 * configured host's enq/probe_redis endpoint about that domain. Whatever happens, it builds one
 * JSON record for the optional callback and a flat string map for ReportBase, so callers learn the
 * outcome only asynchronously.
 */
package com.belmeno.tgpatask.transceivertool.local;

import android.util.Base64;

import com.belmeno.tgpatask.TransceiverManager;
import com.belmeno.tgpatask.VmpCallback;
import com.belmeno.tgpatask.transceivertool.constant.ErrorCode;
import com.belmeno.tgpatask.transceivertool.json.LocalTaskParam;
import com.belmeno.tgpatask.transceivertool.report.ReportBase;
import com.belmeno.tgpatask.transceivertool.util.HttpUtil;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;
import com.belmeno.tgpatask.transceivertool.util.ThreadPoolManager;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONObject;

public class LocalDns implements ILocalTask {
    /**
     * The return value is only the validation code; SUCCESS means the probe was queued, not that
     * it worked, since the real result arrives later through the callback and the report.
     */
    @Override
    public int exceuteLocalTask(LocalTaskParam rawData,String taskUUID, VmpCallback callback) {
        int invokeCode = checkParam(rawData.param);
        if (invokeCode != ErrorCode.SUCCESS.getKey()) {
            return invokeCode;
        }
        AsyncTask task = new AsyncTask(rawData,taskUUID,callback);
        ThreadPoolManager.getInstance().executeTaskByCachedExecutor(task);
        return ErrorCode.SUCCESS.getKey();
    }

    /**
     * The map argument is not inspected; the only precondition is that TransceiverManager already
     * holds an app context, otherwise ERROR_DATA_INIT_INVALID is returned and nothing is
     * scheduled.
     */
    @Override
    public int checkParam(HashMap<String, String> indexList) {
        if (TransceiverManager.getInstance().getAppContext()==null) {
            LogUtil.e("ENQSDK","please init first");
            return ErrorCode.ERROR_DATA_INIT_INVALID.getKey();
        }
        return ErrorCode.SUCCESS.getKey();
    }

    /**
     * Holds one probe's inputs; resCode starts as SUCCESS and is overwritten only on a null
     * response or an exception, so the finally block always has a code to report.
     */
    private static class AsyncTask implements Runnable{
        private int resCode = ErrorCode.SUCCESS.getKey();
        private LocalTaskParam rawData;
        private VmpCallback customPipeCallback;
        private String uuid;
        AsyncTask(LocalTaskParam rawData,String uuid,VmpCallback callback) {
            this.rawData = rawData;
            this.uuid = uuid;
            this.customPipeCallback = callback;
        }

        @Override
        public void run() {
            JSONObject jsonObject = new JSONObject();
            JSONObject taskInfo = new JSONObject();
            long start = System.currentTimeMillis();
            JSONObject result = new JSONObject();
            String msg = "";
            try{
                TransceiverManager.getInstance().refreshNetworkInfo();
                // The task UUID becomes the leftmost label, giving each task its own name; the
                // same string is later sent, Base64-encoded, as the domain query parameter.
                String domain = String.format("%s.tgpa.imtmp.net",uuid);
                // resolve the per-task domain before asking the server for the probe result
                InetAddress.getByName(domain);
                // A failed lookup throws UnknownHostException and jumps to the catch, so no HTTP
                // request is made; only a resolved name reaches this two-second pause.
                Thread.sleep(2000L);
                HttpUtil httpUtil = new HttpUtil();
                httpUtil.setmConnectTimeout(3000);
                httpUtil.setmReadTimeout(3000);
                // NO_WRAP keeps the encoded domain on one line with no trailing newline, which the
                // default flags would add and which would break the URL.
                String url = String.format(Locale.getDefault(),
                        "https://%s/%s?domain=%s", TransceiverManager.getInstance().getBaseConfig().getHost(),
                        "enq/probe_redis", Base64.encodeToString(domain.getBytes(),Base64.NO_WRAP));
                String resp = httpUtil.get(url);
                // A null body counts as failure with an empty result string, while any non-null
                // body, even an empty one, is stored as is and keeps SUCCESS.
                if (resp == null) {
                    LogUtil.e("ENQSDK","remote server response:null");
                    resCode = ErrorCode.ERROR_HTTP_RESP_NULL.getKey();
                    msg = "no response from remote svr";
                    result.put("result","");
                } else {
                    result.put("result",resp);
                    LogUtil.i("ENQSDK",String.format("remote server response:%s",resp));
                }
            } catch (Exception e) {
                // Any exception, including a DNS failure, an interrupted sleep or a JSON error,
                // maps to ERROR_TASK_FAIL_UNKNOWN with the exception text as msg.
                resCode = ErrorCode.ERROR_TASK_FAIL_UNKNOWN.getKey();
                msg = e.toString();
                LogUtil.e("ENQSDK",String.format("Exception:%s",e.toString()));
            } finally {
                try {
                    taskInfo.put("code", resCode);
                    taskInfo.put("msg", msg);
                    taskInfo.put("param",LocalTaskParam.generateJsonStr(rawData));
                    taskInfo.put("data",result);
                    taskInfo.put("cmd",rawData.cmd);

                    // The callback gets taskInfo wrapped under localTaskApi and only when one was
                    // supplied, while the report below is sent either way.
                    jsonObject.put("localTaskApi", taskInfo);
                    if (customPipeCallback != null) {
                        customPipeCallback.notifySystemInfo(jsonObject.toString());
                    }
                    /**
                     * 上报自定义通道的执行记录
                     */
                    long reportDuration = System.currentTimeMillis() - start;
                    // executeTime spans the whole run, including the lookup, the fixed 2000 ms
                    // sleep and the HTTP time, so a successful probe reports at least about 2000;
                    // invokeCode is left empty in this record.
                    HashMap<String,String> reportData = new HashMap<>();
                    reportData.put("type", rawData.type);
                    reportData.put("cmd", rawData.cmd);
                    reportData.put("name", rawData.name);
                    reportData.put("param", LocalTaskParam.generateJsonStr(rawData));
                    reportData.put("taskUuid", this.uuid);
                    reportData.put("invokeCode", "");
                    reportData.put("executeCode", String.valueOf(resCode));
                    reportData.put("executeTime", String.valueOf(reportDuration));
                    reportData.put("executeResult", result.toString());
                    ReportBase.getInstance().report2Tdm("localTaskApi", reportData);
                }catch (Exception e){
                    LogUtil.e("ENQSDK",String.format("Exception:%s",e.toString()));
                    e.printStackTrace();
                }
            }

        }
    }
}
