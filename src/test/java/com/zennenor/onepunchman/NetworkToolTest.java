/*
 * Robolectric tests for NetworkTool, taken from MoyoGame.TryInit on a fresh UnityPlayerActivity,
 * with the connectivity manager's shadow standing in for the device's network state. Each test
 * first sets the active NetworkInfo and then calls a NetworkTool callback, so the tool has a state
 * to read. It then checks the type the tool reports and, for observer events, the netStateType in
 * the matching GameSide message. The address test only checks the form of whatever addresses the
 * test machine yields.
 */
package com.zennenor.onepunchman;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.unity3d.player.UnityPlayerActivity;
import com.zennenor.onepunchman.Network.NetworkTool;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.net.InetAddress;

@RunWith(RobolectricTestRunner.class)
public class NetworkToolTest {
    private UnityPlayerActivity activity;
    private NetworkTool networkTool;
    private ShadowConnectivityManager connectivity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        // setUp runs before each test, so every test gets a new activity and the tool that TryInit
        // returns for it.
        networkTool = MoyoGame.TryInit(activity).networkTool;
        connectivity = shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE));
        // Granted here so the type checks reach the connectivity state; the last case of
        // networkTypeFromActiveNetworkAndPermission denies it to get the no-permission value.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
    }

    /**
     * Installs a connected, available NetworkInfo with the given legacy type and telephony subtype
     * as the active network.
     */
    private void activeNetwork(int type, int subtype) {
        connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, subtype, true, NetworkInfo.State.CONNECTED));
    }

    @Test
    public void observerSendsAvailableChangedAndLost() throws Exception {
        networkTool.startNetworkObserver();
        // Starting the observer must register exactly one callback; the test then fires that
        // callback by hand instead of waiting for real network events.
        assertEquals(1, connectivity.getNetworkCallbacks().size());
        ConnectivityManager.NetworkCallback callback = connectivity.getNetworkCallbacks().iterator().next();
        Network network = ShadowNetwork.newInstance(1);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        // The capabilities say Wi-Fi while the active network becomes LTE, and NET_4G is expected,
        // so the reported type follows the active NetworkInfo, not these capabilities.
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);

        activeNetwork(ConnectivityManager.TYPE_WIFI, 0);
        callback.onAvailable(network);
        assertEquals(NetworkTool.NET_WIFI, GameSide.last("OnNetworkAvailable").getInt("netStateType"));

        activeNetwork(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE);
        callback.onCapabilitiesChanged(network, capabilities);
        assertEquals(NetworkTool.NET_4G, GameSide.last("OnNetworkChanged").getInt("netStateType"));
        assertEquals(NetworkTool.NET_4G, networkTool.getNetworkType());

        // The active NetworkInfo is still LTE here, yet NET_NO_CONNECT is expected, so a lost
        // event reports no connection whatever the active info says.
        callback.onLost(network);
        assertEquals(NetworkTool.NET_NO_CONNECT, GameSide.last("OnNetworkLost").getInt("netStateType"));
        assertEquals(NetworkTool.NET_NO_CONNECT, networkTool.getNetworkType());

        // Stopping must unregister the callback it registered, leaving the shadow with none.
        networkTool.stopNetworkObserver();
        assertTrue(connectivity.getNetworkCallbacks().isEmpty());
    }

    @Test
    public void networkTypeFromActiveNetworkAndPermission() throws Exception {
        Network network = ShadowNetwork.newInstance(2);
        // Each row holds the legacy type, the telephony subtype and the expected type: EDGE gives
        // 2G, HSPA 3G, NR 5G, and Ethernet, which is not mobile, gives unknown.
        int[][] cases = {
                {ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE, NetworkTool.NET_2G},
                {ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_HSPA, NetworkTool.NET_3G},
                {ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_NR, NetworkTool.NET_5G},
                {ConnectivityManager.TYPE_ETHERNET, 0, NetworkTool.NET_UNKNOWN},
        };
        for (int[] c : cases) {
            activeNetwork(c[0], c[1]);
            // Capabilities are passed as null, so the type must come from the active NetworkInfo
            // alone.
            networkTool.OnNetworkChangedCallback(network, null);
            assertEquals(c[2], networkTool.getNetworkType());
        }
        // With no active network at all, the expected result is NET_NO_CONNECT.
        connectivity.setActiveNetworkInfo(null);
        networkTool.OnNetworkChangedCallback(network, null);
        assertEquals(NetworkTool.NET_NO_CONNECT, networkTool.getNetworkType());

        // The denial comes last because nothing in this test grants the permission again. Once it
        // is denied, the permission value takes precedence over the network state.
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        networkTool.OnNetworkChangedCallback(network, null);
        assertEquals(NetworkTool.NET_NO_PERMISSION_ACCESS_NETWORK_STATE, networkTool.getNetworkType());
    }

    @Test
    public void addressesAreNotLoopback() throws Exception {
        // An empty string is accepted for a machine without such an address. Otherwise it must be
        // a dotted IPv4 literal that is not loopback, such as 127.0.0.1.
        for (String ip : new String[] {networkTool.getIpv4AddressString(), NetworkTool.getWiFiIpv4AddressString()}) {
            assertTrue(ip.isEmpty() || (ip.contains(".") && !InetAddress.getByName(ip).isLoopbackAddress()));
        }
        String ipv6 = networkTool.getIpv6AddressString();
        // A reported IPv6 address must not be link-local, as fe80:: addresses are.
        assertTrue(ipv6.isEmpty() || (ipv6.contains(":") && !InetAddress.getByName(ipv6).isLinkLocalAddress()));
    }
}
