/*
 * Exercises LocalDns end to end under Robolectric. A task is first refused before init.
 * TransceiverManager is then initialised against a local ProbeServer, and each run's callback JSON
 * and the report logged under the ENQSDK_Report tag are checked for success, for an unresolvable
 * name and for a stopped server. Callbacks arrive on the answers queue, so run blocks until one
 * comes. lastReport polls the shadow log and clears it after each read, so each check sees only
 * the report that followed its own run.
 */
package com.belmeno.tgpatask.transceivertool.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.belmeno.probeserver.ProbeServer;
import com.belmeno.tgpatask.BaseConfig;
import com.belmeno.tgpatask.TransceiverManager;
import com.belmeno.tgpatask.transceivertool.constant.ErrorCode;
import com.belmeno.tgpatask.transceivertool.json.LocalTaskParam;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class LocalDnsTest {
    /**
     * Every callback string is added here, which lets the test thread wait for an answer delivered
     * later and keeps answers in arrival order.
     */
    private final LinkedBlockingQueue<String> answers = new LinkedBlockingQueue<>();

    /** Runs one task as the SDK would and returns its callback's "localTaskApi" object. */
    private JSONObject run(String uuid) throws Exception {
        LocalTaskParam task = new LocalTaskParam();
        task.type = "local";
        task.cmd = "dns";
        task.name = "LocalDns";
        // A custom parameter is set so the test can check that the callback echoes it back, nested
        // under param.
        task.param.put("k", "v");
        // The synchronous return only says the task was accepted; the outcome, including failures,
        // comes later through the callback.
        assertEquals(ErrorCode.SUCCESS.getKey(), new LocalDns().exceuteLocalTask(task, uuid, answers::add));
        // poll returns null after ten seconds, which the next assertion turns into a failure
        // rather than a hang.
        String answer = answers.poll(10, TimeUnit.SECONDS);
        assertNotNull(answer);
        return new JSONObject(answer).getJSONObject("localTaskApi");
    }

    private JSONObject lastReport() throws Exception {
        // Polls every 10 ms for up to 5 seconds, because the report can be logged after the
        // callback has already fired.
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ENQSDK_Report")) {
                JSONObject report = new JSONObject(item.msg);
                // Clearing before returning the first item means a later call cannot return this
                // same report.
                ShadowLog.clear();
                return report;
            }
        }
        throw new AssertionError("no report");
    }

    @Test
    public void localDnsAsksTheProbeServerAndReportsEachOutcome() throws Exception {
        // the SDK's caller hasn't called init yet
        assertEquals(ErrorCode.ERROR_DATA_INIT_INVALID.getKey(),
                new LocalDns().exceuteLocalTask(new LocalTaskParam(), "probe-task", answers::add));

        ProbeServer server = new ProbeServer();
        // BaseConfig points the manager at the probe server's host; the expected result is the
        // task uuid followed by a fixed domain suffix.
        TransceiverManager.getInstance().init(RuntimeEnvironment.getApplication(), new BaseConfig(server.getHost()));
        try {
            JSONObject ok = run("probe-task");
            assertEquals(ErrorCode.SUCCESS.getKey(), ok.getInt("code"));
            assertEquals("probe-task.tgpa.imtmp.net", ok.getJSONObject("data").getString("result"));
            assertEquals("dns", ok.getString("cmd"));
            assertEquals("v", new JSONObject(ok.getString("param")).getJSONObject("param").getString("k"));
            JSONObject report = lastReport();
            assertEquals("localTaskApi", report.getString("event"));
            assertEquals("probe-task", report.getString("taskUuid"));
            // executeCode is a string: 0 here, 3 for an unresolved name and 2 when nothing
            // answers.
            assertEquals("0", report.getString("executeCode"));
            assertTrue(report.getString("executeResult").contains("probe-task.tgpa.imtmp.net"));
            assertEquals("mobile", report.getString("network"));

            // a domain that this machine doesn't resolve
            JSONObject unresolved = run("unknown-task");
            assertEquals(ErrorCode.ERROR_TASK_FAIL_UNKNOWN.getKey(), unresolved.getInt("code"));
            assertTrue(unresolved.getString("msg").contains("UnknownHost"));
            assertEquals("3", lastReport().getString("executeCode"));
        } finally {
            // Stopping in finally keeps the server from outliving a failed assertion; the last
            // case then runs with the manager still initialised but nothing listening.
            server.stop();
        }

        // no server answering
        JSONObject noAnswer = run("probe-task");
        assertEquals(ErrorCode.ERROR_HTTP_RESP_NULL.getKey(), noAnswer.getInt("code"));
        // With no response the result is an empty string rather than absent.
        assertEquals("", noAnswer.getJSONObject("data").getString("result"));
        assertEquals("2", lastReport().getString("executeCode"));
    }
}
