package games.my.heart.console.settings;

final class ExceptionWarningSettings {
    enum DisplayMode {
        NONE,
        ERRORS,
        ALL
    }

    DisplayMode displayMode = DisplayMode.ERRORS;
}
