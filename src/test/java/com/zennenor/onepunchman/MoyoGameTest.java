/*
 * Tests MoyoGame's bridge between the host activity and the game side: message dispatch to
 * subscribed methods, running state, asset reading and extraction, APK install intents, both
 * permission APIs, the battery monitor and channel id lookup. What is sent to the game side is
 * read back through GameSide from the shadow log, and dispatches and broadcasts are settled by
 * idling the main looper. The channel test writes zips into the files directory, splicing in a
 * signing block when asked, and clears ApkInfoTools's cached result before each lookup.
 */
package com.zennenor.onepunchman;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.provider.Settings;

import com.unity3d.player.UnityPlayerActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class MoyoGameTest {
    private static final String CAMERA = Manifest.permission.CAMERA;
    private static final String CONTACTS = Manifest.permission.READ_CONTACTS;
    private static final String AUDIO = Manifest.permission.RECORD_AUDIO;
    private UnityPlayerActivity activity;
    private MoyoGame game;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        game = MoyoGame.TryInit(activity);
    }

    @Test
    public void messageFromGameReachesSubscribedMethod() {
        // A one-element array lets the anonymous handler store into a final local.
        final JSONObject[] received = new JSONObject[1];
        game.sdkMessageCenter.subscribe("login", new ISDKMethod() {
            @Override
            public void run(JSONObject params) {
                received[0] = params;
            }
        });
        game.onReceiveMessageFromUnity("{\"method\":\"login\",\"params\":{\"user\":\"saitama\"}}");
        // A method with no subscriber is dropped without stopping delivery of the earlier message.
        game.onReceiveMessageFromUnity("{\"method\":\"unknown\"}");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("saitama", received[0].optString("user"));

        // After fini, messages no longer reach the subscriber.
        game.fini();
        received[0] = null;
        game.onReceiveMessageFromUnity("{\"method\":\"login\",\"params\":{}}");
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(received[0]);
    }

    @Test
    public void runningFollowsResumeAndPauseAndFiniStopsAssets() {
        game.onResume();
        assertTrue(game.isRunning());
        game.onPaused();
        assertFalse(game.isRunning());
        game.fini();
        // After fini, asset access returns null or false rather than throwing.
        assertNull(game.readAssetsText("hello.txt"));
        assertFalse(game.extractFile("hello.txt", new File(activity.getFilesDir(), "x").getPath()));
    }

    @Test
    public void assetsAreReadAndExtracted() throws Exception {
        // The hello.txt asset holds 13 bytes, including its newline.
        assertEquals("hello assets\n", game.readAssetsText("hello.txt"));
        assertEquals(13, game.readAssetsBinary("hello.txt").length);
        assertNull(game.readAssetsBinary("missing.txt"));

        File out = new File(activity.getFilesDir(), "hello.txt");
        assertTrue(game.extractFile("hello.txt", out.getPath()));
        assertEquals("hello assets\n", new String(Files.readAllBytes(out.toPath()), "utf-8"));
        assertFalse(game.extractFile("missing.txt", out.getPath()));

        // After a full run the extractor reports all 13 bytes copied and progress 1.0; once
        // stopped it reads as cancelled and a further run returns false.
        FileExtractor extractor = game.createFileExtractor("hello.txt", new File(activity.getFilesDir(), "copy").getPath());
        assertTrue(extractor.run());
        assertEquals(13, extractor.extractedSize);
        assertEquals(1.0f, extractor.progress, 0f);
        extractor.stop();
        assertTrue(extractor.isCanceled());
        assertFalse(extractor.run());
    }

    @Test
    public void installApkStartsViewIntentWithContentUri() throws Exception {
        // A path to a missing file starts no activity.
        game.InstallApk(new File(activity.getFilesDir(), "absent.apk").getPath());
        assertNull(shadowOf(activity).getNextStartedActivity());

        File apk = new File(activity.getFilesDir(), "update.apk");
        assertTrue(apk.createNewFile());
        game.InstallApk(apk.getPath());
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The file is shared through the app's file provider as a content URI, so the installer
        // needs the read-grant flag set below.
        assertEquals("content", intent.getData().getScheme());
        assertEquals("com.zennenor.onepunchman.fileprovider", intent.getData().getAuthority());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void oldPermissionRequestAndItsResults() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(CONTACTS);
        game.RequestPermission(null, 3);
        // An already granted permission is answered at once with result true and an empty
        // permission array.
        game.RequestPermission(CONTACTS, 3);
        assertTrue(GameSide.last("OnPermissionOldDenied").getBoolean("result"));
        assertEquals(0, GameSide.last("OnPermissionOldDenied").getJSONArray("permission").length());

        // Names are joined with |, and only the ungranted CAMERA goes into the system request.
        game.RequestPermission(CONTACTS + "|" + CAMERA, 4);
        assertArrayEquals(new String[] {CAMERA}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        // A grant gives result 0, and a denial whose rationale may still be shown gives 1.
        game.onRequestPermissionsResult(4, new String[] {CAMERA}, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(0, GameSide.last("OnPermissionOldDenied").getInt("result"));

        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, true);
        game.onRequestPermissionsResult(4, new String[] {CAMERA}, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(1, GameSide.last("OnPermissionOldDenied").getInt("result"));

        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, false);
        game.onRequestPermissionsResult(4, new String[] {CAMERA}, new int[] {PackageManager.PERMISSION_DENIED});
        JSONObject denied = GameSide.last("OnPermissionOldDenied");
        // A denial with no rationale gives PermissionStatus.DENIED, along with the request code
        // and the permission name.
        assertEquals(PermissionStatus.DENIED, denied.getInt("result"));
        assertEquals(4, denied.getInt("code"));
        assertEquals(CAMERA, denied.getString("permission"));

        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(AUDIO, true);
        game.onRequestPermissionsResult(5, new String[] {CAMERA, AUDIO}, new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        // The last message concerns AUDIO, the second entry, and carries 1 because its rationale
        // flag is set.
        assertEquals(AUDIO, GameSide.last("OnPermissionOldDenied").getString("permission"));
        assertEquals(1, GameSide.last("OnPermissionOldDenied").getInt("result"));
    }

    @Test
    public void permissionRequestAnswersGrantedDeniedOrNever() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(CONTACTS);
        assertTrue(game.hasPermission(CONTACTS));
        // Only CONTACTS is granted, so adding CAMERA to the list makes the answer false.
        assertFalse(game.hasPermission(CONTACTS + "|" + CAMERA));

        game.requestPermission(CONTACTS);
        // Granted names are sent in a permissions array with OnPermissionGranted.
        assertEquals(CONTACTS, GameSide.last("OnPermissionGranted").getJSONArray("permissions").getString(0));

        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, true);
        game.requestPermission(CONTACTS + "|" + CAMERA);
        // One OnPermissionDenied lists both names, and no second OnPermissionGranted is sent.
        assertEquals(2, GameSide.last("OnPermissionDenied").getJSONArray("permissions").length());
        assertEquals(1, GameSide.params("OnPermissionGranted").size());

        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, false);
        game.requestPermission(CAMERA);
        // A denial with no rationale gives OnPermissionDeniedNever.
        assertEquals(CAMERA, GameSide.last("OnPermissionDeniedNever").getJSONArray("permissions").getString(0));
    }

    @Test
    public void openAppSetUIShowsThisAppsSettings() {
        game.openAppSetUI();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        // The data URI is package: followed by the app's package name.
        assertEquals("package:com.zennenor.onepunchman", intent.getData().toString());
    }

    @Test
    public void batteryMonitorSendsBatteryFigures() throws Exception {
        // Temperature is given in tenths of a degree and voltage in millivolts, so 355 and 4200
        // arrive as 35.5 and 4.2.
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, 355)
                .putExtra(BatteryManager.EXTRA_VOLTAGE, 4200)
                .putExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_GOOD);
        game.enableTemperatureMonitor(true);
        activity.sendBroadcast(battery);
        shadowOf(Looper.getMainLooper()).idle();
        JSONObject data = GameSide.last("system.battery");
        assertEquals(35.5, data.getDouble("temperature"), 1e-6);
        assertEquals(4.2, data.getDouble("voltage"), 1e-6);
        assertEquals(BatteryManager.BATTERY_HEALTH_GOOD, data.getInt("health"));
        // No status extra was set, so the status field reads -1.
        assertEquals(-1, data.getInt("status"));

        game.enableTemperatureMonitor(false);
        activity.sendBroadcast(battery);
        shadowOf(Looper.getMainLooper()).idle();
        // Once the monitor is disabled, a second broadcast sends nothing new, leaving one message.
        assertEquals(1, GameSide.params("system.battery").size());
    }

    @Test
    public void channelIdComesFromSigningBlockOrZipComment() throws Exception {
        // The id-0x71777777 pair supplies hume_channel_id from its JSON. Another id falls back to
        // the zip comment if there is one, else to an empty string. Without a block, the comment
        // alone decides.
        assertEquals("c42", channelOf(apk(0x71777777, "{\"hume_channel_id\":\"c42\"}", null)));
        assertEquals("", channelOf(apk(0x1234, "other", null)));
        assertEquals("c7", channelOf(apk(0x1234, "other", "{\"hume_channel_id\":\"c7\"}")));
        assertEquals("ch_42", channelOf(apk(0, null, "{\"hume_channel_id\":\"ch_42\"}")));
        assertEquals("", channelOf(apk(0, null, null)));
    }

    private String channelOf(File apk) throws Exception {
        // ApkInfoTools caches its result in a static field, which must be reset so each new file
        // is read.
        ReflectionHelpers.setStaticField(ApkInfoTools.class, "resultStrs", null);
        activity.getApplicationInfo().sourceDir = apk.getPath();
        return game.GetChannelId();
    }

    /**
     * A zip with an APK Signing Block holding one id-value pair before its central directory, or
     * with no signing block when value is null.
     */
    private File apk(int id, String value, String comment) throws Exception {
        // A one-entry zip; any comment ends up after the end-of-central-directory record.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        zip.putNextEntry(new ZipEntry("classes.dex"));
        zip.write(1);
        zip.closeEntry();
        zip.setComment(comment);
        zip.close();
        File file = new File(activity.getFilesDir(), "game" + id + ".apk");
        if (value == null) {
            Files.write(file.toPath(), bytes.toByteArray());
            return file;
        }
        ByteBuffer in = ByteBuffer.wrap(bytes.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
        // The end-of-central-directory record is 22 bytes plus the comment, counted back from the
        // end; its offset 16 holds the central directory's start.
        int eocd = in.capacity() - 22 - (comment == null ? 0 : comment.getBytes("utf-8").length);
        int centralDir = in.getInt(eocd + 16);
        byte[] v = value.getBytes("utf-8");
        // Eight bytes for the leading size, 12 for the pair's length and id, then the value, 8 for
        // the trailing size and 16 for the magic; a 25-byte value gives 69.
        int blockSize = 8 + 12 + v.length + 8 + 16;
        ByteBuffer out = ByteBuffer.allocate(in.capacity() + blockSize).order(ByteOrder.LITTLE_ENDIAN);
        out.put(in.array(), 0, centralDir);
        // Both size fields hold blockSize - 8, leaving out the leading size field itself; the pair
        // length covers the 4-byte id plus the value.
        out.putLong(blockSize - 8).putLong(4 + v.length).putInt(id).put(v).putLong(blockSize - 8);
        out.put("APK Sig Block 42".getBytes("ascii"));
        // The central directory and end record follow the block unchanged, apart from the offset
        // patched next.
        out.put(in.array(), centralDir, in.capacity() - centralDir);
        // The end record has moved by blockSize, so its central-directory offset is rewritten to
        // the directory's new start.
        out.putInt(eocd + blockSize + 16, centralDir + blockSize);
        Files.write(file.toPath(), out.array());
        return file;
    }
}
