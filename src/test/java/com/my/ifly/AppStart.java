package com.my.ifly;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import games.my.mrgs.advertising.MRGSAdvert;
import games.my.mrgs.advertising.MRGSAdvertisingFactory;
import games.my.mrgs.stub.BackendServer;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app's start under Robolectric (the README's start command): launches the activity of the
 * manifest's launcher intent, as a launcher would, and prints what the app does.
 * Run it with: mvn -B -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    /**
     * Android creates the manifest's content providers at process start; Robolectric leaves it to us.
     * It also grants none of the manifest's install-time permissions (Firebase Analytics checks these two).
     */
    public static void startProcess() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        for (ProviderInfo provider : app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
            // as the platform does it: the provider gets the Application, then its onCreate runs
            Class.forName(provider.name).asSubclass(ContentProvider.class).newInstance().attachInfo(app, provider);
        }
    }

    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        // The SDK's back end: its stand-in, on the port of the settings file's backend_url
        // (-Dbackend.port=N takes another, e.g. when two runs share the machine).
        String settings;
        try (InputStream in = app.getAssets().open("mrgs_settings.json")) {
            settings = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        int port = URI.create(new JSONObject(settings).getString("backend_url")).getPort();
        BackendServer backend = BackendServer.start(Integer.getInteger("backend.port", port));
        System.setProperty("mrgs.backend_url", backend.url());
        System.out.println("== back-end stand-in on " + backend.url());
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        String link = System.getProperty("deeplink");
        if (link != null) {
            launch.setAction(Intent.ACTION_VIEW).setData(android.net.Uri.parse(link));
        }
        startProcess();
        PrivacyBeforeStart.run(app);
        System.out.println("== launching " + launch.getComponent().getClassName());
        Class<? extends Activity> cls = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, launch).setup();
        controller.windowFocusChanged(true);
        Activity activity = controller.get();
        System.out.println("== " + activity.getClass().getSimpleName() + " created and resumed: "
                + (activity.getWindow() != null && !activity.isFinishing()));
        System.out.println("== the SDK's current activity: " + games.my.mrgs.MRGService.getInstance().getCurrentActivity());
        System.out.println("== messages that reached the game: " + UnityPlayer.messages.size());
        for (String[] m : UnityPlayer.messages) {
            System.out.println("   " + String.join(" / ", m));
        }
        // advertising: the game loads its advert, as it does once it runs
        MRGSAdvert advert = MRGSAdvertisingFactory.getMRGSAdvertising();
        List<String> advertLoads = new CopyOnWriteArrayList<>();
        advert.setLoadDelegate(new MRGSAdvert.LoadDelegate() {
            @Override
            public void onAdvertisingLoaded() {
                advertLoads.add("campaign loaded");
            }

            @Override
            public void onAdvertisingLoadingError() {
                advertLoads.add("loading error");
            }
        });
        advert.loadContent();
        for (int i = 0; i < 200 && advertLoads.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        System.out.println("== the game's advert: " + advertLoads + ", can show: " + advert.canShowContent());
        for (int i = 0; i < 100 && backend.actions().isEmpty(); i++) {
            Thread.sleep(50);
        }
        Thread.sleep(500);
        System.out.println("== actions that reached the back end: " + backend.actions().size());
        for (JSONObject action : backend.actions()) {
            System.out.println("   " + action);
        }
        controller.pause().stop().destroy();
        backend.stop();
        System.out.println("== stopped");
    }
}
