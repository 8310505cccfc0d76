package com.belmeno.tgpatask;

/**
 * What the SDK's caller configures at init.
 */
public class BaseConfig {
    /**
     * host[:port] of the probe server
     */
    private final String host;

    public BaseConfig(String host) {
        this.host = host;
    }

    public String getHost() {
        return host;
    }
}
