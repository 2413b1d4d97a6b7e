package com.my.ifly.tools;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.my.ifly.R;
import com.my.ifly.appservicesinterfaces.IObbDownloader;
import com.my.ifly.appservicesinterfaces.ObbDownloaderSettings;

import java.util.Iterator;
import java.util.ServiceLoader;

/**
 * Runs the expansion-file check when the downloader settings enable it. The download views are
 * shown over the game until the file is there; then the game goes on.
 */
public class Downloader {
    private static final String TAG = "Downloader";

    public static void OnCreate(final Activity activity) {
        IObbDownloader downloader = null;
        // Stop at the first preferred implementation, otherwise keep the last one found
        Iterator<IObbDownloader> it = ServiceLoader.load(IObbDownloader.class).iterator();
        while (it.hasNext() && !(downloader = it.next()).IsPrefferedImplementation()) {
        }
        if (downloader == null) {
            Log.e(TAG, "Can't find IObbDownloader implementation");
            return;
        }
        boolean needDownload = ObbDownloaderSettings.GetEnableObbDownloader(activity);
        ObbDownloaderSettings settings = new ObbDownloaderSettings();
        final View views = needDownload ? activity.getLayoutInflater().inflate(R.layout.activity_ifly, null) : null;
        if (views != null) {
            settings.CellButton = views.findViewById(R.id.obbDownloaderBtnCell);
            settings.CellMessage = views.findViewById(R.id.obbDownloadBtnGroup);
            settings.MobileInfo = views.findViewById(R.id.obbDownloaderCellInfo);
            settings.PauseButton = views.findViewById(R.id.obbDownloaderPauseButton);
            settings.ProgressBar = views.findViewById(R.id.obbDownloaderProgress);
            settings.StatusText = views.findViewById(R.id.obbDownloaderStatus);
            settings.WifiButton = views.findViewById(R.id.obbDownloaderBtnWifi);
            activity.addContentView(views, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
        downloader.Init(activity, needDownload, new IObbDownloader.Callbacks() {
            @Override
            public void startMainActivity() {
                if (views != null && views.getParent() != null) {
                    ((ViewGroup) views.getParent()).removeView(views);
                }
                Log.i(TAG, "expansion file ready, the game goes on");
            }
        }, settings);
    }
}
