/*
 * Forwards system connectivity callbacks to a NetworkTool. Availability, loss and capability
 * changes each log a line and then call the matching NetworkTool method. InitNetworkTool must run
 * before the callback is registered, because every override dereferences networkTool without a
 * null check.
 */
package com.zennenor.onepunchman.Network;

import android.annotation.SuppressLint;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.util.Log;

@SuppressLint("NewApi")
public class NetworkCallbackImpl extends ConnectivityManager.NetworkCallback {
    /**
     * Set once by InitNetworkTool, which NetworkTool's constructor calls right after creating this
     * callback.
     */
    private NetworkTool networkTool;

    /**
     * 使用NetworkTool初始化当前类
     * @param networkTool
     */
    public void InitNetworkTool(NetworkTool networkTool){
        this.networkTool = networkTool;
    }

    @Override
    public void onAvailable(Network network) {
        super.onAvailable(network);
        Log.d("NetworkTool", "onAvailable: 网络已连接");
        this.networkTool.OnNetworkAvailable(network);
    }

    @Override
    public void onLost(Network network) {
        super.onLost(network);
        Log.d("NetworkTool", "onLost: 网络已断开");
        this.networkTool.OnNetworkLost(network);
    }

    @Override
    public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
        super.onCapabilitiesChanged(network, networkCapabilities);
        // Only validated networks get a transport log line; the forward below runs for every
        // capability change, validated or not.
        if (networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
            if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                Log.d("NetworkTool", "onCapabilitiesChanged: 网络类型为wifi");

            } else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                Log.d("NetworkTool", "onCapabilitiesChanged: 流量网络");
            } else {
                Log.d("NetworkTool", "onCapabilitiesChanged: 其他网络");
            }
        }
        this.networkTool.OnNetworkChangedCallback(network, networkCapabilities);
    }
}
