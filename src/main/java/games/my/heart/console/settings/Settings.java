package games.my.heart.console.settings;

/**
 * All console settings; SettingsStorage loads and saves them as a whole.
 */
final class Settings {
    ExceptionWarningSettings exceptionWarning = new ExceptionWarningSettings();
    LogOverlaySettings overlay = new LogOverlaySettings();
}
