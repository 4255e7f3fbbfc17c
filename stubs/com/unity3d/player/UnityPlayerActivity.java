/*
 * Stand-in for Unity's UnityPlayerActivity, which the Unity engine hands in at run time and which
 * is not rebuilt here. Like Unity's activity, it makes itself UnityPlayer.currentActivity.
 */
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UnityPlayer.currentActivity = this;
    }
}
