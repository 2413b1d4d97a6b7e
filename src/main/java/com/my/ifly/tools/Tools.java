package com.my.ifly.tools;

import android.app.Activity;

import games.my.mrgs.MRGService;

/**
 * The game's own start hooks, called by StartActivity.
 */
public class Tools {
    /** Runs before the activity's super.onCreate. */
    public static void OnCreate(Activity activity) {
        // the SDK, with the settings file shipped with the app
        MRGService.service(activity, "mrgs_settings.json");
    }

    public static void OnResume() {
    }
}
