package games.my.heart.console.settings;

final class LogOverlaySettings {
    boolean enabled = true;
    int maxVisibleLines = 3;
    float timeout = 1.0F;
}
