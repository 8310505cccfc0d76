package com.tencent.grobot.presenter.config;

import com.qq.taf.jce.JceStruct;

import java.util.List;

/**
 * Where batches go. The server domain is set by the SDK's caller.
 */
public class ServerConfig {
    private static volatile String serverDomain;

    public static void setServerDomain(String domain) {
        serverDomain = domain;
    }

    /**
     * The server's base URL, such as http://host:port.
     */
    public static String getServerDomain() {
        return serverDomain;
    }

    /**
     * The URL for the batch's request kind: the server domain, then the first request's class name.
     */
    public static String getApiInterface(List<JceStruct> requests) {
        Class cls = getApiInterfaceName(requests);
        return cls == null ? getServerDomain() : getServerDomain() + "/" + cls.getSimpleName();
    }

    public static Class getApiInterfaceName(List<JceStruct> requests) {
        if (requests == null || requests.isEmpty() || requests.get(0) == null) {
            return null;
        }
        return requests.get(0).getClass();
    }
}
