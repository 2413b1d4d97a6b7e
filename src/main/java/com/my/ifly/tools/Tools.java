package com.my.ifly.tools;

import android.app.Activity;

/**
 * The game's own start hooks, called by StartActivity.
 */
public class Tools {
    /** Runs before the activity's super.onCreate. */
    public static void OnCreate(Activity activity) {
    }

    public static void OnResume() {
    }
}
