/*
 * Checks DeviceTool's figures against values planted through Robolectric shadows on a
 * UnityPlayerActivity. Each test builds a fresh activity and takes the DeviceTool from
 * MoyoGame.TryInit. A shadow value is changed before the matching getter is read, and getters
 * called after a change see the new value. The memory test also covers monitor mode, during which
 * the figures come from samples.
 */
package com.zennenor.onepunchman;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowTelephonyManager;

@RunWith(RobolectricTestRunner.class)
public class DeviceToolTest {
    private UnityPlayerActivity activity;
    private DeviceTool deviceTool;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        deviceTool = MoyoGame.TryInit(activity).deviceTool;
    }

    @Test
    public void deviceFigures() {
        ShadowBuild.setModel("OPM-1");
        ShadowBuild.setManufacturer("Zennenor");
        assertEquals("OPM-1", deviceTool.getModel());
        assertEquals("Zennenor", deviceTool.getManufaturer());
        // These expect Robolectric's SDK level to be 35 and the app's targetSdkVersion to be 34.
        assertEquals(35, deviceTool.getAndroidSdkInt());
        assertEquals(34, deviceTool.getTargetSdkVersion());
        // With no IMEI available, getIMEI gives an empty string rather than null.
        assertEquals("", deviceTool.getIMEI());
    }

    @Test
    public void memoryCpuAndDiskFigures() throws Exception {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        // These are 512 MiB and 2048 MiB in bytes; the getters report megabytes, so they read back
        // as 512 and 2048.
        info.availMem = 512L << 20;
        info.totalMem = 2048L << 20;
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(info);
        assertEquals(512f, deviceTool.getFreeMemorySize(), 0f);
        assertEquals(2048f, deviceTool.getTotalMemorySize(), 0f);

        // Aligns the shadow pid with the JVM's real pid, so CPU time for this process can be read
        // and comes out positive.
        ShadowProcess.setPid((int) ProcessHandle.current().pid());
        assertTrue(deviceTool.getCurCpuTime(android.os.Process.myPid()) > 0);
        assertTrue(deviceTool.getTotalCpuTime() > 0);
        float cpu = deviceTool.getCurrentUsedCPU();
        assertTrue(cpu >= 0 && cpu <= 100);

        // ShadowStatFs uses 4096-byte blocks. 262144 blocks make the 1024 MiB total, and 512
        // available blocks make the 2 MiB free, so the free figure follows available blocks rather
        // than the 1000 free ones.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 262144, 1000, 512);
        assertEquals(1024f, deviceTool.getTotalDiskSize(), 0f);
        assertEquals(2f, deviceTool.getFreeDiskSize(), 0f);

        // While the monitor runs, the figures come from its samples.
        deviceTool.enableMonitor(true);
        // Before the first sample the monitored total is negative, so the loop waits up to 5
        // seconds for a sample to arrive.
        long end = System.currentTimeMillis() + 5000;
        while (deviceTool.getTotalMemorySize() < 0 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        deviceTool.enableMonitor(false);
        assertEquals(2048f, deviceTool.getTotalMemorySize(), 0f);
    }

    @Test
    public void simAndOperatorFigures() {
        ShadowTelephonyManager telephony = shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE));
        // With no SIM, the subscription getters return the error string and type -1, as does the
        // cellular type.
        telephony.setSimState(TelephonyManager.SIM_STATE_ABSENT);
        assertFalse(deviceTool.hasSim());
        assertEquals("error:no sim!", deviceTool.getSubscriptionOperator());
        assertEquals(-1, deviceTool.getSubscriptionOperatorType());
        assertEquals(-1, deviceTool.getCellularOperatorType());

        telephony.setSimState(TelephonyManager.SIM_STATE_READY);
        // Operator codes map to types: 46000 gives 1, 46001 gives 2, 46011 gives 3, and any other
        // code, such as 31026, gives 0.
        telephony.setNetworkOperator("46001");
        assertEquals("46001", deviceTool.getSubscriptionOperator());
        assertEquals(2, deviceTool.getSubscriptionOperatorType());
        telephony.setNetworkOperator("46000");
        assertEquals(1, deviceTool.getSubscriptionOperatorType());
        telephony.setNetworkOperator("46011");
        assertEquals(3, deviceTool.getSubscriptionOperatorType());
        telephony.setNetworkOperator("31026");
        assertEquals(0, deviceTool.getSubscriptionOperatorType());
        // Mobile data is off by default here, so the cellular getters give their own error string
        // and -2, distinct from the no-SIM -1.
        assertFalse(deviceTool.isMobileDataEnabled());
        assertEquals("error:mobile data disable!", deviceTool.getCellularOperator());
        assertEquals(-2, deviceTool.getCellularOperatorType());
    }

    @Test
    public void permissionFigures() {
        String camera = Manifest.permission.CAMERA;
        // An ungranted permission reads as status 2, and hasPermission stays false until the
        // shadow app grants it.
        assertEquals(2, deviceTool.getPermissionStatus(camera));
        assertFalse(deviceTool.hasPermission(camera));
        shadowOf(activity.getApplication()).grantPermissions(camera);
        assertTrue(deviceTool.hasPermission(camera));

        deviceTool.requestPermission(9, Manifest.permission.READ_CONTACTS);
        // The request code passed in reaches the activity's permission request unchanged.
        assertEquals(9, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    @Test
    public void messageBoxShowsOnlyLabelledButtons() {
        // The returned ids go up by one per call.
        int first = deviceTool.showMessageBox("Title", "Body", "OK", "");
        assertEquals(first + 1, deviceTool.showMessageBox("Title", "Body", "OK", "Cancel"));
        // The dialog is shown through the main looper, which must be idled before the latest
        // dialog can be found.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Cancel", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        assertEquals("Title", shadowOf(dialog).getTitle().toString());
    }
}
