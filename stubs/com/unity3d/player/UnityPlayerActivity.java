package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for the Unity player's activity, the host that loads the game and this code.
 * A plain Activity: the Unity engine itself is not here.
 */
public class UnityPlayerActivity extends Activity {
}
