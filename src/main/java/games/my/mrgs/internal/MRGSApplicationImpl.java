/*
 * A single instance holds the app and secret ids copied in init and reads package facts from
 * PackageManager on each call. It also adds up the seconds the app was visible. onAppStart marks a
 * start time, and onAppStop folds the time since then into a user-defaults total.
 * getTotalSessionTime adds the current session without saving it. The three time methods are
 * synchronized because they share sessionStart.
 */
package games.my.mrgs.internal;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemClock;

import androidx.annotation.Nullable;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSApplication;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;

/**
 * The app's ids (from the params given at init), its package facts, and the total time it was
 * visible across sessions (seconds, kept in user defaults).
 */
public final class MRGSApplicationImpl extends MRGSApplication {

    private static final MRGSApplicationImpl INSTANCE = new MRGSApplicationImpl();
    private static final String TOTAL_SESSION_TIME_KEY = "allSessionKey";

    /**
     * Null until init is called.
     */
    @Nullable
    private volatile String appId;
    @Nullable
    private volatile String appSecret;
    /** elapsedRealtime of the current session's start; 0 while the app is not visible. */
    private long sessionStart;

    private MRGSApplicationImpl() {
    }

    public static MRGSApplicationImpl getInstance() {
        return INSTANCE;
    }

    void init(MRGServiceParams params) {
        appId = params.getAppId();
        appSecret = params.getAppSecret();
    }

    @Override
    public String getAppId() {
        return appId;
    }

    @Override
    public String getAppSecret() {
        return appSecret;
    }

    @Nullable
    private PackageInfo packageInfo() {
        Context context = MRGService.getAppContext();
        try {
            // Flags 0 ask for the basic package info only, and a missing package gives null.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    @Override
    public String getApplicationVersion() {
        PackageInfo info = packageInfo();
        return info != null ? info.versionName : null;
    }

    @Override
    public String getApplicationBuild() {
        PackageInfo info = packageInfo();
        // versionCode is turned into its decimal string.
        return info != null ? String.valueOf(info.versionCode) : null;
    }

    @Override
    public String getApplicationBundleName() {
        return getPackageName();
    }

    @Nullable
    @Override
    public String getPackageName() {
        Context context = MRGService.getAppContext();
        return context != null ? context.getPackageName() : null;
    }

    /** The store that installed the app, null when installed another way. */
    @Nullable
    public String getInstallerAppPackage() {
        Context context = MRGService.getAppContext();
        PackageManager pm = context.getPackageManager();
        try {
            // From API 30, getInstallSourceInfo is used, and earlier releases use
            // getInstallerPackageName. Any exception gives null.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                return pm.getInstallSourceInfo(context.getPackageName()).getInstallingPackageName();
            }
            return pm.getInstallerPackageName(context.getPackageName());
        } catch (Exception e) {
            return null;
        }
    }

    /** Seconds the app was visible, over all sessions including the current one. */
    public synchronized long getTotalSessionTime() {
        // For example, with 100 stored and a session started 65,400 ms ago, this returns 100 + 65
        // = 165. The integer division drops the partial second.
        long total = MRGS.getUserDefaults(TOTAL_SESSION_TIME_KEY, 0L);
        if (sessionStart > 0) {
            total += (SystemClock.elapsedRealtime() - sessionStart) / 1000L;
        }
        return total;
    }

    synchronized void onAppStart() {
        // Calling this again before onAppStop moves the start forward, and the time before it is
        // not counted.
        sessionStart = SystemClock.elapsedRealtime();
    }

    synchronized void onAppStop() {
        // A second onAppStop without an onAppStart adds nothing, because sessionStart was set back
        // to 0.
        if (sessionStart > 0) {
            long total = MRGS.getUserDefaults(TOTAL_SESSION_TIME_KEY, 0L);
            MRGS.setUserDefaults(TOTAL_SESSION_TIME_KEY, total + (SystemClock.elapsedRealtime() - sessionStart) / 1000L);
            sessionStart = 0;
        }
    }
}
