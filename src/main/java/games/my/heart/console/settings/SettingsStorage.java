package games.my.heart.console.settings;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the settings in the "console_settings" shared preferences, one key per field. Missing
 * keys give the defaults of a new Settings.
 */
final class SettingsStorage {
    private static final String PREFS_NAME = "console_settings";

    private SettingsStorage() {
    }

    static Settings load(Context context) {
        SharedPreferences prefs = getPrefs(context);
        Settings settings = new Settings();

        ExceptionWarningSettings exceptionWarning = settings.exceptionWarning;
        String displayMode = prefs.getString("exceptionWarning.displayMode", null);
        if (displayMode != null) {
            exceptionWarning.displayMode = ExceptionWarningSettings.DisplayMode.valueOf(displayMode);
        }

        LogOverlaySettings overlay = settings.overlay;
        overlay.enabled = prefs.getBoolean("overlay.enabled", overlay.enabled);
        overlay.maxVisibleLines = prefs.getInt("overlay.maxVisibleLines", overlay.maxVisibleLines);
        overlay.timeout = prefs.getFloat("overlay.timeout", overlay.timeout);
        return settings;
    }

    static void save(Context context, Settings settings) {
        getPrefs(context).edit()
                .putString("exceptionWarning.displayMode", settings.exceptionWarning.displayMode.name())
                .putBoolean("overlay.enabled", settings.overlay.enabled)
                .putInt("overlay.maxVisibleLines", settings.overlay.maxVisibleLines)
                .putFloat("overlay.timeout", settings.overlay.timeout)
                .apply();
    }

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
