package com.unity3d.player;

import android.util.Log;

/**
 * Stand-in for the Unity player: the game side that receives the SDK's messages. It logs and
 * prints each message, so that a run shows what reached the game.
 */
public class UnityPlayer {
    public static void UnitySendMessage(String gameObject, String method, String message) {
        String line = gameObject + "." + method + ": " + message;
        Log.i("UnityPlayer", line);
        System.out.println("[UnityPlayer] " + line);
    }
}
