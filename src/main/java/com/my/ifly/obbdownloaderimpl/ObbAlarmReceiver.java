/*
 * Starts the expansion-file download when a broadcast arrives: the received intent goes to the
 * downloader library, which starts ObbDownloaderService only if the download still needs work. A
 * failed package lookup is logged and printed.
 */
package com.my.ifly.obbdownloaderimpl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;

public class ObbAlarmReceiver extends BroadcastReceiver {
    private static final String TAG = "ObbAlarmReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            DownloaderClientMarshaller.startDownloadServiceIfRequired(context, intent,
                    ObbDownloaderService.class);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Start downloading service error: " + e.getLocalizedMessage());
            e.printStackTrace();
        }
    }
}
