/*
 * Answers device queries for the SDK from a single eagerly created instance. The device id is read
 * from the "mrgs_device" preferences on first use and then cached in memory. Country and language
 * come from the default Locale, reachability from ConnectivityManager, and sizes from display
 * metrics or the current activity's window. Sizes fall back to the screen when no activity is laid
 * out.
 */
package games.my.mrgs.internal;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.DisplayMetrics;
import android.view.View;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGService;
import games.my.mrgs.utils.MRGSSharedPreferences;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.optional.Consumer;

import java.util.Locale;

/** The device as the SDK sees it; its SDK id is generated once and kept in preferences. */
public final class DeviceImpl extends MRGSDevice {

    private static final DeviceImpl INSTANCE = new DeviceImpl();
    private static final String PREFS = "mrgs_device";
    private static final String DEVICE_ID_KEY = "open_udid";

    /**
     * Null until getDeviceId first runs, and after that it never changes.
     */
    private volatile String deviceId;

    private DeviceImpl() {
    }

    public static DeviceImpl getInstance() {
        return INSTANCE;
    }

    /** The SDK's device id: created on first use and kept in preferences. */
    public synchronized String getDeviceId() {
        // The method is synchronized, so concurrent first calls cannot each generate a different
        // id. Only an empty or missing stored value causes a new id to be generated and saved.
        if (deviceId == null) {
            SharedPreferences prefs = MRGSSharedPreferences.newInstance(PREFS);
            String stored = prefs.getString(DEVICE_ID_KEY, null);
            if (MRGSStringUtils.isEmpty(stored)) {
                stored = MRGS.generateUniqueId();
                prefs.edit().putString(DEVICE_ID_KEY, stored).apply();
            }
            deviceId = stored;
        }
        return deviceId;
    }

    @Override
    public void getOpenUDID(Consumer<String> callback) {
        // The callback runs at once, on the calling thread.
        callback.accept(getDeviceId());
    }

    @Override
    public String getCountry() {
        return Locale.getDefault().getCountry();
    }

    @Override
    public String getLanguage() {
        String language = Locale.getDefault().getLanguage();
        // If the Locale reports an empty language, "en" is returned instead.
        return MRGSStringUtils.isEmpty(language) ? "en" : language;
    }

    @Override
    @SuppressWarnings("deprecation")
    public int getReachability() {
        // The result is 0 when there is no manager, no active network or no connection, 1 for
        // Wi-Fi, and 2 for any other connected type.
        ConnectivityManager manager = (ConnectivityManager) MRGService.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        if (info == null || !info.isConnected()) {
            return 0;
        }
        return info.getType() == ConnectivityManager.TYPE_WIFI ? 1 : 2;
    }

    private DisplayMetrics metrics() {
        return MRGService.getAppContext().getResources().getDisplayMetrics();
    }

    @Override
    public int getScreenWidth() {
        return metrics().widthPixels;
    }

    @Override
    public int getScreenHeight() {
        return metrics().heightPixels;
    }

    /** The current activity's content size; the screen size while there is none or it isn't laid out. */
    @Override
    public int getApplicationWidth() {
        View content = content();
        // The width is 0 before the first layout, which is why the screen width is used then.
        return content != null && content.getWidth() > 0 ? content.getWidth() : getScreenWidth();
    }

    @Override
    public int getApplicationHeight() {
        View content = content();
        return content != null && content.getHeight() > 0 ? content.getHeight() : getScreenHeight();
    }

    private View content() {
        Activity activity = MRGService.getInstance().getCurrentActivity();
        // Returns null when there is no current activity or it has no window.
        return activity != null && activity.getWindow() != null ? activity.getWindow().getDecorView() : null;
    }
}
