package com.google.android.vending.expansion.downloader.impl;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;

/**
 * Stand-in for the APK expansion downloader library's download service. The real one asks Google
 * Play's licensing server for the file's address; that server can't be had here, so the licence
 * check always refuses and the service reports STATE_FAILED_UNLICENSED to its clients.
 */
public abstract class DownloaderService extends Service {
    private static final String TAG = "DownloaderService";
    private int mState = IDownloaderClient.STATE_IDLE;
    private Messenger mClient;

    /** The app's licensing key that the licence check would send. */
    public abstract String getPublicKey();

    private final Messenger mMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.replyTo != null) {
                mClient = msg.replyTo;
                report();
            }
        }
    });

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.w(TAG, "licence check refused (no licensing server), key length " + getPublicKey().length());
        mState = IDownloaderClient.STATE_FAILED_UNLICENSED;
        report();
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    private void report() {
        if (mClient == null) {
            return;
        }
        try {
            mClient.send(Message.obtain(null, DownloaderClientMarshaller.MSG_STATE_CHANGED, mState, 0));
        } catch (RemoteException e) {
            mClient = null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mMessenger.getBinder();
    }
}
