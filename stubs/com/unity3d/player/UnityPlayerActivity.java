package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

/**
 * Stand-in for the Unity engine's host activity (the engine itself is not rebuilt here). It is a
 * plain Activity, so the game's activity runs its own lifecycle on top of it; it only logs that the
 * player would start.
 */
public class UnityPlayerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("Unity", "UnityPlayerActivity created (engine stand-in)");
    }
}
