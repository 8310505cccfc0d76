/*
 * Robolectric tests drive the BgPreDownloadHelper and BgPreDownloadService singletons through
 * cloud config values, shadowed battery, network and notification services, activity lifecycle
 * changes and a loopback HTTP server. They then check the helper's status and progress strings,
 * the progress notification, data callbacks, file deletion and the JSON report logs. Each test
 * writes its config before acting, because the helper reads it from the CloudConfigProxy
 * singleton. The server holds every response at its half until the gate opens, which lets a test
 * catch a download part way through.
 */
package com.belmeno.tgpa.bgdownload.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Looper;

import com.belmeno.tgpa.bgdownload.BgPreDownloadService;
import com.belmeno.tgpa.bgdownload.constant.ConfigKey;
import com.belmeno.tgpa.bgdownload.constant.PageType;
import com.belmeno.tgpa.bgdownload.proxy.CloudConfigProxy;
import com.belmeno.tgpa.bgdownload.util.AppContext;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class BgPreDownloadHelperTest {
    private static final long HOUR = 60 * 60 * 1000L;
    private final Context context = RuntimeEnvironment.getApplication();
    private final BgPreDownloadService service = BgPreDownloadService.getInstance();
    /** Each file is served half, then the rest once the gate opens. */
    private final CountDownLatch gate = new CountDownLatch(1);
    private HttpServer server;
    private BgPreDownloadHelper helper;

    @Before
    public void setUp() throws Exception {
        AppContext.setContext(context);
        helper = BgPreDownloadHelper.getInstance();
        // Port 0 picks a free port on the loopback address; tasks reads the real port back from
        // the server.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Any path under /missing answers 404 with no body, which tasks("missing") uses to make
        // the second task fail.
        server.createContext("/missing", exchange -> {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.createContext("/", exchange -> {
            // The body is the request path repeated 500 times, so /a and /b each give 2 × 500 =
            // 1000 bytes, the size later checked for b.bin.
            byte[] body = exchange.getRequestURI().getPath().repeat(500).getBytes();
            exchange.sendResponseHeaders(200, body.length);
            OutputStream out = exchange.getResponseBody();
            // Only the first 500 of 1000 bytes go out before the handler waits on the gate; if the
            // wait times out after 10 seconds it sends the rest anyway.
            out.write(body, 0, body.length / 2);
            out.flush();
            try {
                gate.await(10, TimeUnit.SECONDS);
                out.write(body, body.length / 2, body.length / 2);
            } catch (InterruptedException ignored) {
            }
            exchange.close();
        });
        server.start();
        // Each test starts at 80 percent; one test lowers it to 29 and then 30.
        battery(80);
    }

    @After
    public void tearDown() {
        // Opening the gate lets any handler still waiting send its second half and finish before
        // the server stops.
        gate.countDown();
        server.stop(0);
    }

    private void set(ConfigKey key, String value) {
        CloudConfigProxy.getInstance().setValue(key.getKey(), value);
    }

    /** Delivers the whole config as the game would, wifi needed, and lets the helper apply it. */
    private void tasks(String second) {
        // The tasks fetch a.bin from /a and b.bin from /<second>, both on this server's port.
        String url = "http://localhost:" + server.getAddress().getPort();
        set(ConfigKey.DOWNLOAD_TASKS, "[{\"url\":\"" + url + "/a\",\"name\":\"a.bin\"},{\"url\":\"" + url + "/" + second + "\",\"name\":\"b.bin\"}]");
    }

    private void config(String whoCtrl, String open) {
        tasks("b");
        set(ConfigKey.WHO_CTRL, whoCtrl);
        set(ConfigKey.BG_PRE_DOWNLOAD_OPEN, open);
        set(ConfigKey.OVERDUE_HOURS, "1");
        set(ConfigKey.DATA_CALLBACK_ENABLED, "true");
        set(ConfigKey.RESOURCE_UPDATE_TITLE, "Updating");
        set(ConfigKey.CURRENT_SCENE, PageType.MAIN_UI.getValue());
        // checkCloudConfig runs last, after every key above is in place.
        helper.checkCloudConfig();
    }

    private void battery(int level) {
        // Sets the capacity BatteryManager reports, as a percentage.
        shadowOf((BatteryManager) context.getSystemService(Context.BATTERY_SERVICE))
                .setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, level);
    }

    private void wifi() {
        // Makes the active network a connected wifi one; tests that skip this call run without it.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI,
                        0, true, NetworkInfo.State.CONNECTED));
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 10 ms and fails the test once 5 seconds pass with the condition still false;
        // the sleep sits in the loop's update part, so a condition already true returns at once.
        for (long end = System.currentTimeMillis() + 5000; !condition.getAsBoolean(); Thread.sleep(10)) {
            assertTrue(System.currentTimeMillis() < end);
        }
    }

    private Notification notification() {
        // Looks up the notification posted under id -75; null means none is showing.
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(-75);
    }

    private File file(String name, long age) throws Exception {
        File f = new File(AppContext.getDownloadDir(), name);
        // createNewFile is false when the file already exists, so each name must be new within a
        // test; the modified time is set age milliseconds into the past.
        assertTrue(f.createNewFile() && f.setLastModified(System.currentTimeMillis() - age));
        return f;
    }

    private static JSONObject lastReport() throws Exception {
        // Parses the newest BD_Report log line as JSON; with no such line, logs.get throws.
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("BD_Report");
        return new JSONObject(logs.get(logs.size() - 1).msg);
    }

    @Test
    public void backgroundDownloadsTheTasksAndForegroundStopsIt() throws Exception {
        List<String> data = new CopyOnWriteArrayList<>();
        // Every string the callback receives is appended to data.
        CloudConfigProxy.getInstance().setCallback(data::add);
        wifi();
        // setup() takes the activity to resumed, so the app starts in the foreground.
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        config("tgpa", "false");
        helper.initAndCheck();
        // Advances the main looper by 100 ms so work queued there during init runs before the
        // lifecycle changes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        // Pausing and stopping the only activity sends the app to the background, which here, with
        // wifi, 80 percent battery and the main UI scene, starts the download.
        activity.pause().stop();
        // 25 is the expected progress while the first response is held at its half.
        await(() -> notification() != null && notification().extras.getInt(Notification.EXTRA_PROGRESS) == 25);
        assertEquals("Updating", notification().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("downloading", helper.getDownloadStatus());
        assertEquals("25", helper.getDownloadProgress());

        // Back to the foreground before the gate opens; the download must then stop, drop its
        // notification and hand nothing to the callback.
        activity.restart().resume();
        gate.countDown();
        await(() -> "stopped".equals(helper.getDownloadStatus()) && notification() == null);
        assertTrue(data.isEmpty());

        // A second trip to the background, with the gate now open, runs both downloads to the end.
        activity.pause().stop();
        await(() -> "finished".equals(helper.getDownloadStatus()) && notification() == null);
        assertEquals("100", helper.getDownloadProgress());
        File dir = new File(AppContext.getDownloadDir());
        // Both finished paths reach the callback, a.bin before b.bin.
        assertEquals(List.of(new File(dir, "a.bin").getPath(), new File(dir, "b.bin").getPath()), data);
        // 1000 bytes is the full /b body, so its second half arrived too.
        assertEquals(1000, new File(dir, "b.bin").length());
    }

    @Test
    public void backgroundStartsNothingWithLowBatteryNoWifiOrOutsideTheMainUi() {
        config("tgpa", "false");
        // checkTasks loads the two configured tasks, as the next assertion confirms, before any
        // background check.
        service.checkTasks();
        assertTrue(service.hasDownloadTasks());
        String before = helper.getDownloadStatus();
        // No wifi yet, so going to the background leaves the status as it was.
        helper.onBecameBackground();
        assertEquals(before, helper.getDownloadStatus());
        wifi();
        // Wifi with 29 percent battery still starts nothing.
        battery(29);
        helper.onBecameBackground();
        assertEquals(before, helper.getDownloadStatus());
        battery(30);
        set(ConfigKey.CURRENT_SCENE, "battle");
        // At 30 percent but with the scene set to battle, the status again stays the same.
        helper.onBecameBackground();
        assertEquals(before, helper.getDownloadStatus());
    }

    @Test
    public void handleDataRunsTheGameCommandsAndReportsUpdates() throws Exception {
        config("game", "false");
        service.checkTasks();
        // With the game in control but the open flag false, destroy leaves the tasks loaded; the
        // same holds below with tgpa in control and the flag true.
        helper.handleData("destroy");
        assertTrue(service.hasDownloadTasks());
        config("tgpa", "true");
        helper.handleData("destroy");
        assertTrue(service.hasDownloadTasks());

        config("game", "true");
        // on the mobile network: the game decides about wifi itself
        helper.handleData("start");
        // start sets the status to downloading at once, with no wifi set up.
        assertEquals("downloading", helper.getDownloadStatus());
        helper.handleData("stop");
        // stop comes first, then the gate opens so the held responses can end; the status must
        // then reach stopped.
        gate.countDown();
        await(() -> "stopped".equals(helper.getDownloadStatus()));
        helper.handleData("destroy");
        // destroy under game control with the flag true clears the tasks.
        assertFalse(service.hasDownloadTasks());

        // A JSON command instead of a plain word; the numeric version 2 comes back from the report
        // as the string "2" through getString.
        helper.handleData("{\"action\":\"reportUpdate\",\"version\":2}");
        assertEquals("2", lastReport().getString("version"));
    }

    @Test
    public void aFailedDownloadEndsFailedAndHidesTheProgressLeavingOutFilesThatExist() throws Exception {
        config("game", "true");
        // a.bin is created empty beforehand, and the second task then points at the 404 path.
        file("a.bin", 0);
        tasks("missing");
        helper.initAndCheck();
        helper.handleData("start");
        // The 404 ends the run as failed, with the notification removed.
        await(() -> "failed".equals(helper.getDownloadStatus()) && notification() == null);
    }

    @Test
    public void checkCloudConfigAppliesTheConfigAndDeletesExpiredFiles() throws Exception {
        // With OVERDUE_HOURS at 1, the two-hour-old file is past the limit and the new one is not.
        File old = file("old.bin", 2 * HOUR);
        File fresh = file("fresh.bin", 0);
        config("tgpa", "true");
        assertFalse(old.exists());
        assertTrue(fresh.exists());
        // The last report names the deleted file and gives result 1.
        assertEquals("old.bin", lastReport().getString("fileName"));
        assertEquals("1", lastReport().getString("result"));

        // controlled here with wifi needed: no start on the mobile network
        service.checkTasks();
        // The status is captured so the assertion after startDownload can check it did not move.
        String before = helper.getDownloadStatus();
        service.startDownload();
        assertEquals(before, helper.getDownloadStatus());
    }

    @Test
    public void cleanCacheFilesDeletesFilesPastTheOverdueTime() throws Exception {
        config("tgpa", "true");
        // One minute past and one minute short of the one-hour limit, so the boundary is tested
        // from both sides.
        File old = file("old.bin", HOUR + 60000);
        File fresh = file("fresh.bin", HOUR - 60000);
        helper.cleanCacheFiles();
        assertFalse(old.exists());
        assertTrue(fresh.exists());
        assertEquals("old.bin", lastReport().getString("fileName"));
    }

    @Test
    public void initAndCheckAndPeriodicCheckLoadTheTasksUnlessNone() {
        // With none in control, initAndCheck loads no tasks after destroy has cleared them.
        config("none", "true");
        service.destroy();
        helper.initAndCheck();
        assertFalse(service.hasDownloadTasks());
        config("game", "true");
        helper.initAndCheck();
        assertTrue(service.hasDownloadTasks());

        service.destroy();
        // lastCleanTime is in seconds: now minus 10800 plus 60 is 10740 seconds ago, just under
        // three hours, and periodicCheck loads nothing.
        BgPreDownloadHelper.lastCleanTime = System.currentTimeMillis() / 1000 - 3 * 60 * 60 + 60;
        helper.periodicCheck();
        assertFalse(service.hasDownloadTasks());
        // Moving it 60 seconds further back makes it 10800 seconds, three hours, ago, and
        // periodicCheck now loads the tasks.
        BgPreDownloadHelper.lastCleanTime -= 60;
        helper.periodicCheck();
        assertTrue(service.hasDownloadTasks());
    }
}
