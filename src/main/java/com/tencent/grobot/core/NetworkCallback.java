package com.tencent.grobot.core;

/**
 * Callback of NetworkService.sendRequest: on success, data[0] is the response bytes.
 */
public abstract class NetworkCallback implements IServiceCallback {
}
