package games.my.mrgs.analytics.internal;

/** How AppsFlyer gets the user's consent: from the consent tool's TCF strings, or set by the game. */
enum TCFType {
    AUTOMATIC,
    MANUAL
}
