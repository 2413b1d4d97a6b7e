/*
 * Static helpers for device ids and state. The Google advertising id is reached only by
 * reflection, so its library is optional: isGaidAvailable probes for the class, and getGaidInfo
 * calls it off the main thread. getGaidInfo returns null when tracking is limited or any step
 * throws, and getAdvertisingId is built on it. The user-agent and device-id helpers run on
 * ThreadUtils' background pool and report through callbacks.
 */
package games.my.mrgs.internal.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.webkit.WebSettings;

import androidx.annotation.Nullable;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGService;
import games.my.mrgs.internal.DeviceImpl;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.utils.optional.Consumer;
import games.my.mrgs.utils.optional.Optional;

/**
 * Device identifiers and state. Advertising ids come from the Google advertising-id library when
 * the app ships it; the other id providers (app set id, OAID, ODID, Amazon) are not in this build.
 */
public final class DeviceUtils {

    /** Mirrors MRGServiceParams.isUserAnonymizationEnabled, set at init. */
    public static volatile boolean isAnonymizationEnabled = false;

    /** The store country saved by CountryStoreProvider. */
    private static final String GP_COUNTRY_CODE_KEY = "billing.google.country_code";

    private DeviceUtils() {
    }

    /** An advertising-type id (GAID, app set id, ...) */
    public static final class IdInfo {
        /**
         * Null when the provider gives no id.
         */
        @Nullable
        private final String id;

        IdInfo(@Nullable String id) {
            this.id = id;
        }

        @Nullable
        public String getId() {
            return id;
        }
    }

    /**
     * getVendorId, isNetworkAvailable and getGaidInfo read the app context here.
     */
    private static Context context() {
        return MRGService.getAppContext();
    }

    @Nullable
    public static String getAdvertisingId() {
        // Null whenever getGaidInfo gives nothing, for example when called on the main thread.
        IdInfo info = getGaidInfo();
        return info != null ? info.getId() : null;
    }

    /** The id shared by apps of one signing key (ANDROID_ID on API 26+). */
    @Nullable
    public static String getVendorId() {
        // Any failure, such as a null context causing a NullPointerException, yields null rather
        // than an exception.
        try {
            return Settings.Secure.getString(context().getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Throwable e) {
            return null;
        }
    }

    @Nullable
    public static String getAppsFlyerId() {
        // The cast requires MRGService.getInstance to return an MRGServiceImpl; any other type
        // throws ClassCastException.
        return ((MRGServiceImpl) MRGService.getInstance()).getAppsFlyerId();
    }

    @Nullable
    public static String getGPStoreCountryCode() {
        // Null when nothing has been saved under the key.
        return MRGS.getUserDefaults(GP_COUNTRY_CODE_KEY, (String) null);
    }

    public static boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager, or no active network, counts as offline.
        if (manager == null) {
            return false;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static int getTargetVersion(Context context) {
        return context.getApplicationInfo().targetSdkVersion;
    }

    public static boolean isPortraitOrientation(Context context) {
        // Landscape and undefined orientations both give false.
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    public static Optional<String> getUserAgent(Context context) {
        String agent;
        try {
            // getDefaultUserAgent can throw; then the http.agent system property is used, and the
            // Optional is empty if that is null too.
            agent = WebSettings.getDefaultUserAgent(context);
        } catch (Throwable e) {
            agent = System.getProperty("http.agent");
        }
        return Optional.ofNullable(agent);
    }

    public static void getUserAgentAsync(Context context, Consumer<String> callback) {
        // Read on a background thread and delivered on the main thread; the callback gets null
        // when no agent is found.
        ThreadUtils.invokeInBackground(() -> {
            String agent = getUserAgent(context).orElse(null);
            ThreadUtils.runOnUiThread(() -> callback.accept(agent));
        });
    }

    public static void getDeviceIdAsync(Consumer<String> callback) {
        // Unlike getUserAgentAsync, the callback runs on the background thread, not the main one.
        ThreadUtils.invokeInBackground(() -> callback.accept(((DeviceImpl) MRGSDevice.getInstance()).getDeviceId()));
    }

    public static boolean isGaidAvailable() {
        try {
            // Looking the class up by name keeps the advertising-id library optional at run time.
            Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    /** Reads the GAID through the advertising-id library (blocking); null when it is absent or limited. */
    @Nullable
    public static IdInfo getGaidInfo() {
        // getAdvertisingIdInfo blocks and refuses main-thread calls, so on the main thread this
        // returns null without trying.
        if (!isGaidAvailable() || ThreadUtils.isMainThread()) {
            return null;
        }
        try {
            Class<?> client = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
            Object info = client.getMethod("getAdvertisingIdInfo", Context.class).invoke(null, context());
            // Limited ad tracking gives null, not an IdInfo holding null; a null Boolean would
            // throw on unboxing and is caught as null too.
            boolean limited = (Boolean) info.getClass().getMethod("isLimitAdTrackingEnabled").invoke(info);
            return limited ? null : new IdInfo((String) info.getClass().getMethod("getId").invoke(info));
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * This and the readers below return constants, so callers always get false or null with no
     * lookup.
     */
    public static boolean isAsidAvailable() {
        return false;
    }

    @Nullable
    public static IdInfo getAsidInfo() {
        return null;
    }

    public static boolean isOaidAvailable() {
        return false;
    }

    @Nullable
    public static IdInfo getOaidInfo() {
        return null;
    }

    public static boolean isOdidAvailable() {
        return false;
    }

    @Nullable
    public static IdInfo getOdidInfo() {
        return null;
    }

    public static boolean isAfidAvailable() {
        return false;
    }

    @Nullable
    public static IdInfo getAfidInfo() {
        return null;
    }
}
