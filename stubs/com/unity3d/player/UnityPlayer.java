/*
 * Stand-in for Unity's UnityPlayer, which the Unity engine hands in at run time and which is not
 * rebuilt here. It holds the current activity and logs each message that the game would receive.
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", gameObject + "." + method + ": " + message);
    }
}
