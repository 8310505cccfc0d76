/*
 * Tracks the device's connection type and reports it through the shared SDKMessageCenter as a JSON
 * object whose key is netStateType. startNetworkObserver registers a NetworkCallbackImpl that
 * calls back into OnNetworkAvailable, OnNetworkLost and OnNetworkChangedCallback, and
 * stopNetworkObserver unregisters that same instance. The change and loss callbacks store their
 * code in netStateCode. getNetworkType returns that stored code on API 23 and above, while older
 * versions query ConnectivityManager on each call. getNetType maps transport and radio subtype to
 * the NET_ constants, returning negative values when a permission is missing. Separate helpers
 * read the wifi signal level and the first matching IPv4 or IPv6 interface address.
 */
package com.zennenor.onepunchman.Network;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.zennenor.onepunchman.DeviceTool;
import com.zennenor.onepunchman.SDKMessageCenter;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 有用的获取网络的工具
 * <br>
 * <h1>使用方法</h1>
 * <h2>开启监听网络状态变化</h2>
 * <p>【startNetworkObserver】</p>
 * <p>这个方法开启网络状态监听，监听包含如下动作：</p>
 * <p>1、网络断开</p>
 * <p>2、网络可用</p>
 * <p>3、网络类型发生变化</p>
 * <h2>关闭监听网络</h2>
 * <p>【stopNetworkObserver】</p>
 * <p>当接收数据改到不需要监听网络状态的变化时，就调用此方法停止监听网络状态。</p>
 * <h2>获取网络状态</h2>
 * <p>获取网络状态可以来自两个地方：</p>
 * <p>1、在三个网络状态变化回调（网络断开、网络可用、网络类型发生变化）中，都会获得当前的网络状态</p>
 * <p>2、使用方法【getNetworkType】来主动获取</p>
 */
public class NetworkTool {
    //状态定义
    public static int NET_NO_CONNECT = 0;
    public static int NET_WIFI = 1;
    public static int NET_MOBILE = 2;
    public static int NET_2G = 3;
    public static int NET_3G = 4;
    public static int NET_4G = 5;
    public static int NET_5G = 6;
    /**
     * Negative codes are not connection types: -1 means connected but unclassified, and -2 and -3
     * mean getNetType stopped at a permission check.
     */
    public static int NET_UNKNOWN = -1;
    public static int NET_NO_PERMISSION_READ_PHONE_STATE = -2;
    public static int NET_NO_PERMISSION_ACCESS_NETWORK_STATE = -3;

    //获取当前网络状态的
    private int netStateCode = 0;
    /**
     * Last raw value read in getNetType: a TelephonyManager data network type on API 24, and a
     * ConnectivityManager connection type on other versions.
     */
    private int teleNetType = 0;

    //窗口
    private Activity activity;

    //硬件管理器
    private DeviceTool deviceTool;

    //消息中间件
    private SDKMessageCenter sdkMessageCenter;

    //网络状态监听器
    private NetworkCallbackImpl networkCallback;

    /**
     * Gets the message center singleton and binds a new callback to this instance; nothing is
     * registered until startNetworkObserver is called.
     */
    public NetworkTool(Activity activity, DeviceTool deviceTool) {
        this.activity = activity;
        this.deviceTool = deviceTool;
        sdkMessageCenter = SDKMessageCenter.getInstance();
        networkCallback = new NetworkCallbackImpl();
        networkCallback.InitNetworkTool(this);
    }

    /**
     * 开启网络状态监听器
     * <p>在网络状态变化时，会执行设置的回调</p>
     */
    public void startNetworkObserver() {
        //1.获取连接管理器实例
        ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        //2.按系统版本注册网络状态回调，API23以下不支持
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // API 24 and above listens to the system default network only, so the callbacks follow
            // whichever network the system uses for app traffic.
            connectivityManager.registerDefaultNetworkCallback(this.networkCallback);

        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // A request with builder defaults; unlike the default-network callback, this can
                // match several networks, and each one fires its own available and lost callbacks.
                NetworkRequest request = new NetworkRequest.Builder().build();
                connectivityManager.registerNetworkCallback(request, this.networkCallback);
            } else {
                // Below API 23 no callback is registered, so no change messages are sent and
                // getNetworkType polls instead.
                Log.i("NetworkTool", "NetworlTool: not support sdkversion:" + Build.VERSION.SDK_INT);
            }
        }
    }

    /**
     * 停止监听网络状态
     */
    public void stopNetworkObserver() {
        // Uses the same lower bound as registration; the platform rejects unregistering a callback
        // that was never registered, so call this only after startNetworkObserver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
            connectivityManager.unregisterNetworkCallback(this.networkCallback);
        } else {
            Log.i("NetworkTool", "NetworlTool:not support sdkversion:" + Build.VERSION.SDK_INT);
        }
    }

    /**
     * 网络可用时得到回调
     *
     * @param network 新建立的网络
     */
    public void OnNetworkAvailable(Network network) {
        int netType;
        //API23及以上根据网络能力获取网络类型
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Capabilities are looked up for the network passed in and come back null if the
            // system no longer knows it; getNetType's API 24 branch turns that null into
            // NET_NO_CONNECT.
            NetworkCapabilities networkCapabilities = ((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).getNetworkCapabilities(network);
            netType = getNetType(network, networkCapabilities);
        } else {
            netType = getNetworkType();
        }
        // If put failed, the message would still be sent, carrying an empty object.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("netStateType", netType);
        } catch (JSONException e) {
            Log.e("NetworkTool", e.toString());
        }
        // The result is sent but not stored in netStateCode, so on API 23+ getNetworkType keeps
        // its previous value until a capability change or loss arrives.
        sdkMessageCenter.sendMessageToUnity("OnNetworkAvailable", jsonObject);
    }

    /**
     * 监听网络类型的变化，在流量和wifi切换时，会触发这个回调。
     * @param network 新建立的网络
     * @param networkCapabilities 能力
     */
    public void OnNetworkChangedCallback(Network network, NetworkCapabilities networkCapabilities) {
        int netType = getNetType(network, networkCapabilities);
        // Stored so getNetworkType can answer without querying the system on API 23+;
        // permission-denied codes -2 and -3 are stored as well.
        netStateCode = netType;
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("netStateType", netStateCode);
        } catch (JSONException e) {
            Log.e("NetworkTool", e.toString());
        }
        sdkMessageCenter.sendMessageToUnity("OnNetworkChanged", jsonObject);
    }

    /**
     * 网络断开时得到回调
     * @param network 断开的网络
     */
    public void OnNetworkLost(Network network) {
        // No lookup happens on loss; with the broad API 23 request, losing any one matched network
        // resets the state to NET_NO_CONNECT even if another network is still up.
        netStateCode = NET_NO_CONNECT;
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("netStateType", netStateCode);
        } catch (JSONException e) {
            Log.e("NetworkTool", e.toString());
        }
        sdkMessageCenter.sendMessageToUnity("OnNetworkLost", jsonObject);
    }

    /**
     * 获取当前网络状态
     * @return 可能的值为：<p></p>
     *         NetworkTool.NET_NO_CONNECT = 0 没有网络<p></p>
     *         NetworkTool.NET_WIFI = 1 wifi网络<p></p>
     *         NetworkTool.NET_MOBILE = 2 移动网络<p></p>
     *         NetworkTool.NET_2G = 3 2g网络<p></p>
     *         NetworkTool.NET_3G = 4 3g网络<p></p>
     *         NetworkTool.NET_4G = 5 4g网络<p></p>
     *         NetworkTool.NET_5G = 6 5g网络<p></p>
     *         NetworkTool.NET_UNKNOWN = -1 未知网络类型<p></p>
     *         NetworkTool.NET_NO_PERMISSION_READ_PHONE_STATE;-2 没有权限android.permission.READ_PHONE_STATE<p></p>
     *         NetworkTool.NET_NO_PERMISSION_ACCESS_NETWORK_STATE;-3 没有权限android.permission.ACCESS_NETWORK_STATE<p></p>
     */
    private int getNetType(Network network, NetworkCapabilities networkCapabilities) {
        //判断是否具有查看网络状态的权限
        if (!this.deviceTool.hasPermission(Manifest.permission.ACCESS_NETWORK_STATE)) {
            // Checked first, so without ACCESS_NETWORK_STATE no other branch runs and the result
            // is -3.
            return NetworkTool.NET_NO_PERMISSION_ACCESS_NETWORK_STATE;
        }
        // Only API level 24 exactly reads the passed network and capabilities; every other level,
        // including 23 and 25+, ignores both arguments and reads the active NetworkInfo.
        if (Build.VERSION.SDK_INT == 24) {
            //API24使用另一种方式获取
            if (network == null || networkCapabilities == null) {
                return NetworkTool.NET_NO_CONNECT;
            }
            // Wifi is tested before cellular, so a network that reports both transports counts as
            // NET_WIFI.
            if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                //是否连接上wifi网络
                return NetworkTool.NET_WIFI;
            }
            if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                // Reading the radio data type needs READ_PHONE_STATE; without it, a cellular
                // network yields -2 instead of a generation.
                if (!deviceTool.hasPermission(Manifest.permission.READ_PHONE_STATE)) {
                    return NetworkTool.NET_NO_PERMISSION_READ_PHONE_STATE;
                }
                TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
                // Returns a TelephonyManager NETWORK_TYPE_ value; for example NETWORK_TYPE_LTE
                // maps to NET_4G, which is 5, in the switch below.
                teleNetType = tm.getDataNetworkType();
                if (teleNetType == TelephonyManager.NETWORK_TYPE_UNKNOWN) {
                    return NetworkTool.NET_UNKNOWN;
                }
                // Groups radio types by generation: 1xRTT, CDMA, EDGE, GPRS and iDEN are 2G; UMTS,
                // the EVDO, HSPA and eHRPD types are 3G; LTE is 4G; NR is 5G; any other type is
                // NET_UNKNOWN.
                switch (teleNetType) {
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                    case TelephonyManager.NETWORK_TYPE_IDEN:
                        //2g
                        //移动网络或者其它网络
                        return NetworkTool.NET_2G;
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                        //移动网络或者其它网络
                        return NetworkTool.NET_3G;
                    case TelephonyManager.NETWORK_TYPE_LTE:
                        //移动网络或者其它网络
                        return NetworkTool.NET_4G;
                    case TelephonyManager.NETWORK_TYPE_NR:
                        //移动网络或者其它网络
                        return NetworkTool.NET_5G;
                    default:
                        //移动网络或者其它未知网络
                        return NetworkTool.NET_UNKNOWN;

                }
            }
            // Reached for a network that is neither wifi nor cellular, such as ethernet, which
            // this branch reports as no connection.
            return NetworkTool.NET_NO_CONNECT;
        } else {
            //其它版本
            ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Reads whichever network is currently active, which may differ from the network the
            // callback fired for.
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            int netType = NetworkTool.NET_NO_CONNECT;
            // A network that is still connecting counts here as well, whereas the polled path in
            // getNetworkType requires isConnected.
            if (activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting()) {
                teleNetType = activeNetworkInfo.getType();
                //network available
                switch (activeNetworkInfo.getType()) {
                    case ConnectivityManager.TYPE_MOBILE:
                        // The subtype uses the same TelephonyManager radio constants and the same
                        // generation grouping as the API 24 branch.
                        switch (activeNetworkInfo.getSubtype()) {
                            case TelephonyManager.NETWORK_TYPE_1xRTT:
                            case TelephonyManager.NETWORK_TYPE_CDMA:
                            case TelephonyManager.NETWORK_TYPE_EDGE:
                            case TelephonyManager.NETWORK_TYPE_GPRS:
                            case TelephonyManager.NETWORK_TYPE_IDEN:
                                //2g
                                //移动网络或者其它网络
                                netType = NetworkTool.NET_2G;
                                break;
                            case TelephonyManager.NETWORK_TYPE_UMTS:
                            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                            case TelephonyManager.NETWORK_TYPE_HSDPA:
                            case TelephonyManager.NETWORK_TYPE_HSPA:
                            case TelephonyManager.NETWORK_TYPE_HSUPA:
                            case TelephonyManager.NETWORK_TYPE_EHRPD:
                            case TelephonyManager.NETWORK_TYPE_EVDO_B:
                            case TelephonyManager.NETWORK_TYPE_HSPAP:
                                //移动网络或者其它网络
                                netType = NetworkTool.NET_3G;
                                break;
                            case TelephonyManager.NETWORK_TYPE_LTE:
                                //移动网络或者其它网络
                                netType = NetworkTool.NET_4G;
                                break;
                            case TelephonyManager.NETWORK_TYPE_NR:
                                //移动网络或者其它网络
                                netType = NetworkTool.NET_5G;
                                break;
                            default:
                                //移动网络或者其它未知网络
                                netType = NetworkTool.NET_UNKNOWN;
                                break;
                        }

                        break;
                    case ConnectivityManager.TYPE_WIFI:
                        //wifi
                        netType = NetworkTool.NET_WIFI;
                        break;
                    // Ethernet, bluetooth and other connection types are reported as NET_UNKNOWN
                    // here, while the API 24 branch reports them as NET_NO_CONNECT.
                    default:
                        //移动网络或者其它未知网络
                        netType = NetworkTool.NET_UNKNOWN;
                        break;
                }

            }

            return netType;
        }
    }

    /**
     * 获取当前网络状态
     * @return 可能的值为：<p></p>
     *          NetworkTool.NET_NO_CONNECT = 0 没有网络<p></p>
     *          NetworkTool.NET_WIFI = 1 wifi网络<p></p>
     *          NetworkTool.NET_MOBILE = 2 移动网络<p></p>
     *          NetworkTool.NET_2G = 3 2g网络<p></p>
     *          NetworkTool.NET_3G = 4 3g网络<p></p>
     *          NetworkTool.NET_4G = 5 4g网络<p></p>
     *          NetworkTool.NET_5G = 6 5g网络<p></p>
     *          NetworkTool.NET_UNKNOWN = -1 未知网络类型<p></p>
     *          NetworkTool.NET_NO_PERMISSION_READ_PHONE_STATE;-2 没有权限android.permission.READ_PHONE_STATE<p></p>
     *          NetworkTool.NET_NO_PERMISSION_ACCESS_NETWORK_STATE;-3 没有权限android.permission.ACCESS_NETWORK_STATE<p></p>
     */
    public int getNetworkType() {
        // Only as current as the last OnNetworkChangedCallback or OnNetworkLost; before either
        // arrives, or if startNetworkObserver was never called, this is the initial 0
        // (NET_NO_CONNECT).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //API23及以上直接返回监听得到的状态
            return netStateCode;
        }

        // Starts as NET_UNKNOWN, so a connected network that is neither wifi nor mobile returns
        // -1.
        int netType = NET_UNKNOWN;

        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        if (info != null && info.isConnected()) {
            if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                Log.i("NetworkTool", "Wifi network!");
                netType = NET_WIFI;
            } else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
                Log.i("NetworkTool", "Mobile network!");
                // Only this polled path uses NET_MOBILE; it does not split mobile into 2G to 5G.
                netType = NET_MOBILE;
            }
        } else {
            Log.i("NetworkTool", "no connect!");
            netType = NET_NO_CONNECT;
        }
        return netType;
    }

    /**
     * 获取WIFI信号强度（0-4），0代表最弱, 4代表强度最强
     * @return WIFI信号强度
     */
    public int GetWifiSignalStrength() {
        WifiManager wifiManager = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();

        // With 5 as the number of levels, calculateSignalLevel buckets the RSSI into a value from
        // 0 to 4.
        int wifiSignal = WifiManager.calculateSignalLevel(wifiInfo.getRssi(),5);
        return wifiSignal;
    }

    /**
     * 获取手机IP地址
     */
    public String getIpv4AddressString() {
        try {
            // Walks each interface in the order the system lists them and returns the first
            // non-loopback IPv4 address. On a device with both wifi and cellular, the result
            // depends on that order, not on the active network.
            Enumeration<NetworkInterface> nis = NetworkInterface.getNetworkInterfaces();
            while (nis.hasMoreElements()) {
                NetworkInterface ni = nis.nextElement();
                Enumeration<InetAddress> ias = ni.getInetAddresses();
                while (ias.hasMoreElements()) {
                    InetAddress ia = ias.nextElement();
                    if (ia instanceof Inet4Address && !ia.isLoopbackAddress()) {
                        String ip = ia.getHostAddress();
                        return ip;
                    }
                }
            }

        } catch (SocketException e) {
            e.printStackTrace();
        }
        // An empty string means no matching address was found or enumeration threw
        // SocketException.
        return "";
    }

    /**
     * Does the same walk as the IPv4 version but also skips link-local, multicast and site-local
     * addresses, returning the first IPv6 address that passes all three filters, or an empty
     * string if none does.
     */
    public String getIpv6AddressString() {
        try {
            Enumeration<NetworkInterface> nis = NetworkInterface.getNetworkInterfaces();
            while (nis.hasMoreElements()) {
                NetworkInterface ni = nis.nextElement();
                Enumeration<InetAddress> ias = ni.getInetAddresses();
                while (ias.hasMoreElements()) {
                    InetAddress ia = ias.nextElement();
                    if (ia instanceof Inet6Address && !ia.isLoopbackAddress()) {
                        if (!((Inet6Address) ia).isLinkLocalAddress() &&
                                !((Inet6Address) ia).isMulticastAddress() &&
                                !((Inet6Address) ia).isSiteLocalAddress()) {
                            String ip = ia.getHostAddress();
                            return ip;
                        }

                    }
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * A static variant that only looks at interfaces whose display name is exactly wlan0 or eth0
     * and returns the first non-loopback IPv4 address on them; all other interfaces are skipped.
     */
    public static String getWiFiIpv4AddressString() {
        String hostIp = "";
        try {
            Enumeration nis = NetworkInterface.getNetworkInterfaces();
            InetAddress ia = null;
            while (nis.hasMoreElements()) {
                NetworkInterface ni = (NetworkInterface) nis.nextElement();
                if(!ni.getDisplayName().equals("wlan0") && !ni.getDisplayName().equals("eth0")){
                    // 只获取wlan0或者eth0网卡上的IP
                    continue;
                }else{
                    Enumeration<InetAddress> ias = ni.getInetAddresses();
                    while (ias.hasMoreElements()) {
                        ia = ias.nextElement();
                        if (ia instanceof Inet4Address && !ia.isLoopbackAddress()) {
                            hostIp = ia.getHostAddress();
                            return hostIp;
                        }
                    }
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return "";
    }
}
