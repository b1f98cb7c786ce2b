// Stand-in for com.unity3d.player.UnityPlayerActivity, the activity of the Unity Android player that a Unity
// game's main activity extends (the engine is not served by any registry). It renders nothing; it only makes
// itself UnityPlayer.currentActivity, as the real player does, and pauses its player's rendering in onPause and
// resumes it in onResume.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {
    protected UnityPlayer mUnityPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUnityPlayer = new UnityPlayer();
        UnityPlayer.currentActivity = this;
    }

    @Override
    protected void onResume() {
        super.onResume();
        mUnityPlayer.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mUnityPlayer.pause();
    }
}
