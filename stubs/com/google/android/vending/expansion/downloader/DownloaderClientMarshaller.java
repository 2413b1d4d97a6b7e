package com.google.android.vending.expansion.downloader;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import java.io.File;

/**
 * Stand-in for the APK expansion downloader library (which needs Google Play's licensing and
 * download servers). It checks for the main expansion file itself and starts the download service
 * only when the file is missing; the service's answers reach the client through its stub.
 */
public class DownloaderClientMarshaller {
    public static final int NO_DOWNLOAD_REQUIRED = 0;
    public static final int LVL_CHECK_REQUIRED = 1;
    public static final int DOWNLOAD_REQUIRED = 2;

    public static final int MSG_STATE_CHANGED = 10;
    static final int MSG_PROGRESS = 11;
    static final String EXTRA_PENDING_INTENT = "EPI";

    public static int startDownloadServiceIfRequired(Context context, PendingIntent notificationClient,
                                                     Class<?> serviceClass) throws NameNotFoundException {
        return startIfRequired(context, new Intent().putExtra(EXTRA_PENDING_INTENT, notificationClient), serviceClass);
    }

    public static int startDownloadServiceIfRequired(Context context, Intent notificationClient,
                                                     Class<?> serviceClass) throws NameNotFoundException {
        return startIfRequired(context, notificationClient, serviceClass);
    }

    private static int startIfRequired(Context context, Intent extras, Class<?> serviceClass) throws NameNotFoundException {
        String pkg = context.getPackageName();
        int versionCode = context.getPackageManager().getPackageInfo(pkg, 0).versionCode;
        // This method returns only NO_DOWNLOAD_REQUIRED or DOWNLOAD_REQUIRED, never
        // LVL_CHECK_REQUIRED as the library can. The answer rests only on whether this main file
        // exists.
        if (new File(context.getObbDir(), "main." + versionCode + "." + pkg + ".obb").exists()) {
            return NO_DOWNLOAD_REQUIRED;
        }
        context.startService(new Intent(context, serviceClass).putExtras(extras));
        return DOWNLOAD_REQUIRED;
    }

    public static IStub CreateStub(final IDownloaderClient client, final Class<?> serviceClass) {
        // Each message carries the state in arg1 and the progress in obj, not in a Bundle as in
        // the library.
        final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == MSG_STATE_CHANGED) {
                    client.onDownloadStateChanged(msg.arg1);
                } else if (msg.what == MSG_PROGRESS) {
                    client.onDownloadProgress((DownloadProgressInfo) msg.obj);
                }
            }
        });
        final ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                client.onServiceConnected(new Messenger(service));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        return new IStub() {
            @Override
            public Messenger getMessenger() {
                return messenger;
            }

            @Override
            public void connect(Context c) {
                // Unlike the library's stub, no messenger goes with the bind intent. The service
                // learns the client only from a later onClientUpdated message's replyTo.
                c.bindService(new Intent(c, serviceClass), connection, Context.BIND_AUTO_CREATE);
            }

            @Override
            public void disconnect(Context c) {
                // Android throws IllegalArgumentException here if connect never bound; the
                // library's stub checks first.
                c.unbindService(connection);
            }
        };
    }
}
