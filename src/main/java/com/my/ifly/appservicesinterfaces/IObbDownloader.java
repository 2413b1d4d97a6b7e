package com.my.ifly.appservicesinterfaces;

import android.app.Activity;

/**
 * Makes sure the expansion file is there before the game goes on. Implementations are found through
 * ServiceLoader; the preferred one wins.
 */
public interface IObbDownloader {
    interface Callbacks {
        void startMainActivity();
    }

    void Init(Activity activity, boolean needDownload, Callbacks callbacks, ObbDownloaderSettings settings);

    void OnStart();

    void OnStop();

    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);

    boolean IsPrefferedImplementation();
}
