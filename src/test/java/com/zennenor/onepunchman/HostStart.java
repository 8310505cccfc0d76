/*
 * Walks once through a game's lifecycle on the host side under Robolectric, with no assertions. It
 * initialises MoyoGame on a player activity and subscribes a getDeviceInfo handler that answers
 * with an OnDeviceInfo message. It then feeds in one message and delivers a permission result, a
 * pause and fini. The test fails only if a step throws.
 */
package com.zennenor.onepunchman;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.unity3d.player.UnityPlayerActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start: does the host's part, as the Unity player would, under Robolectric. The
 * Unity stand-in prints each message that reaches the game side.
 */
@RunWith(RobolectricTestRunner.class)
public class HostStart {
    @Test
    public void start() {
        UnityPlayerActivity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        final MoyoGame game = MoyoGame.TryInit(activity);
        game.onResume();

        // The handler echoes the incoming params under request, and rethrows checked JSON
        // exceptions unchecked because run cannot throw them.
        game.sdkMessageCenter.subscribe("getDeviceInfo", new ISDKMethod() {
            @Override
            public void run(JSONObject params) {
                try {
                    JSONObject info = new JSONObject();
                    info.put("model", game.deviceTool.getModel());
                    info.put("sdk", game.deviceTool.getAndroidSdkInt());
                    info.put("request", params);
                    game.sdkMessageCenter.sendMessageToUnity("OnDeviceInfo", info);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
        game.onReceiveMessageFromUnity("{\"method\":\"getDeviceInfo\",\"params\":{\"id\":1}}");
        // Subscribed handlers run through the main looper, so idling it makes the reply go out
        // before the permission step.
        shadowOf(Looper.getMainLooper()).idle();

        game.onRequestPermissionsResult(7, new String[] {Manifest.permission.CAMERA},
                new int[] {PackageManager.PERMISSION_DENIED});
        game.onPaused();
        game.fini();
    }
}
