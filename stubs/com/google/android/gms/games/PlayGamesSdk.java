package com.google.android.gms.games;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.os.ResultReceiver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * STAND-IN for Google Play Games services v2 (play-services-games-v2 is not served): only the members the SDK calls,
 * for one local signed-in player. initialize() also stands in for the part of the Play services
 * app that serves the players' images to ImageManager (the LOAD_IMAGE broadcast): it answers with
 * a solid-coloured picture of the player.
 */
public final class PlayGamesSdk {
    /** The application whose image requests are answered (the one the SDK runs in). */
    private static Context served;

    private PlayGamesSdk() {
    }

    public static synchronized void initialize(Context context) {
        Context app = context.getApplicationContext();
        if (app == served) {
            return;
        }
        served = app;
        IntentFilter filter = new IntentFilter("com.google.android.gms.common.images.LOAD_IMAGE");
        BroadcastReceiver images = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Uri uri = intent.getParcelableExtra("com.google.android.gms.extras.uri");
                ResultReceiver receiver = intent.getParcelableExtra("com.google.android.gms.extras.resultReceiver");
                Bundle answer = new Bundle();
                answer.putParcelable("com.google.android.gms.extra.fileDescriptor", Player.isImageOf(uri) ? picture(app, uri) : null);
                receiver.send(0, answer);
            }
        };
        if (Build.VERSION.SDK_INT >= 33) {
            app.registerReceiver(images, filter, Context.RECEIVER_EXPORTED);
        } else {
            app.registerReceiver(images, filter);
        }
    }

    private static ParcelFileDescriptor picture(Context context, Uri uri) {
        int size = uri.getPath().endsWith("hires") ? 256 : 96;
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(0x1e, 0x88, 0xe5));
        File file = new File(context.getCacheDir(), "player-" + size + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        } catch (IOException e) {
            return null;
        }
    }
}
