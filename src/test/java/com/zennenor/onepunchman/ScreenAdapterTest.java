/*
 * Robolectric tests for how MoyoGame.TryInit picks a notch ScreenAdapter, and for how each adapter
 * reads its platform's state. adapterFor fakes the manufacturer and SDK level before each TryInit
 * call, and the tests expect a new choice on each call. The vendor tests then change Settings,
 * system properties or package features, and check that the adapter built earlier sees the change.
 */
package com.zennenor.onepunchman;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Build;
import android.provider.Settings;

import com.unity3d.player.UnityPlayerActivity;
import com.zennenor.onepunchman.notch.ScreenAdapter;
import com.zennenor.onepunchman.notch.ScreenAdapter_AndroidP;
import com.zennenor.onepunchman.notch.ScreenAdapter_Huawei;
import com.zennenor.onepunchman.notch.ScreenAdapter_Oppo;
import com.zennenor.onepunchman.notch.ScreenAdapter_Vivo;
import com.zennenor.onepunchman.notch.ScreenAdapter_Xiaomi;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ScreenAdapterTest {
    private UnityPlayerActivity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        // SDK_INT is a static field that adapterFor overwrites, so it is set back to 35 to keep a
        // level such as 27 from reaching later tests.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
    }

    /**
     * The manufacturer and SDK level must be set before TryInit, because the adapter is chosen
     * from them at that call.
     */
    private ScreenAdapter adapterFor(String manufacturer, int sdk) {
        ShadowBuild.setManufacturer(manufacturer);
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        return MoyoGame.TryInit(activity).screenAdapter;
    }

    @Test
    public void adapterChosenBySdkLevelThenManufacturer() {
        // At level 28 even a Huawei device gets the Android P adapter, so the SDK level is checked
        // before the manufacturer; at 27 the vendor decides.
        assertEquals(ScreenAdapter_AndroidP.class, adapterFor("HUAWEI", 28).getClass());
        assertEquals(ScreenAdapter_Huawei.class, adapterFor("HUAWEI", 27).getClass());
        assertEquals(ScreenAdapter_Xiaomi.class, adapterFor("Xiaomi", 27).getClass());
        assertEquals(ScreenAdapter_Vivo.class, adapterFor("vivo", 27).getClass());
        assertEquals(ScreenAdapter_Oppo.class, adapterFor("OPPO", 27).getClass());
        // A manufacturer with no vendor adapter gets the base class, which reports no notch and no
        // hidden notch.
        ScreenAdapter plain = adapterFor("Google", 27);
        assertEquals(ScreenAdapter.class, plain.getClass());
        assertFalse(plain.isNotchScreen() || plain.isHideNotch());
    }

    @Test
    public void vendorAdaptersAnswerFromTheirSystems() {
        ScreenAdapter huawei = adapterFor("HUAWEI", 27);
        assertFalse(huawei.isNotchScreen());
        // A Huawei adapter with no notch reports a size of {0, 0}.
        assertArrayEquals(new int[] {0, 0}, huawei.getNotchSize());
        // Setting display_notch_status to 1 makes the Huawei adapter report the notch as hidden.
        Settings.Secure.putInt(activity.getContentResolver(), "display_notch_status", 1);
        assertTrue(huawei.isHideNotch());

        ScreenAdapter xiaomi = adapterFor("Xiaomi", 27);
        assertFalse(xiaomi.isNotchScreen() || xiaomi.isHideNotch());
        // Setting ro.miui.notch to 1 makes the Xiaomi adapter report a notch, and force_black set
        // to 1 makes it report the notch as hidden. The size is still {0, 0}.
        ShadowSystemProperties.override("ro.miui.notch", "1");
        Settings.Global.putInt(activity.getContentResolver(), "force_black", 1);
        assertTrue(xiaomi.isNotchScreen() && xiaomi.isHideNotch());
        assertArrayEquals(new int[] {0, 0}, xiaomi.getNotchSize());

        assertFalse(adapterFor("vivo", 27).isNotchScreen());

        ScreenAdapter oppo = adapterFor("OPPO", 27);
        assertFalse(oppo.isNotchScreen());
        // The Oppo adapter reports a notch once this package feature is present.
        shadowOf(activity.getPackageManager()).setSystemFeature("com.oppo.feature.screen.heteromorphism", true);
        assertTrue(oppo.isNotchScreen());

        // No display cutout is set up in this activity, so the Android P adapter finds no notch
        // and a {0, 0} size.
        ScreenAdapter androidP = adapterFor("Google", 35);
        assertFalse(androidP.isNotchScreen());
        assertArrayEquals(new int[] {0, 0}, androidP.getNotchSize());
    }
}
