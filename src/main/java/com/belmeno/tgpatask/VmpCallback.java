package com.belmeno.tgpatask;

/**
 * The game's callback.
 */
public interface VmpCallback {
    void notifySystemInfo(String info);
}
