package com.tencent.grobot.core;

/**
 * A service's answer: 0 or a negative code, a message, and the result's objects.
 */
public interface IServiceCallback {
    void onResult(int result, String msg, Object... data);
}
