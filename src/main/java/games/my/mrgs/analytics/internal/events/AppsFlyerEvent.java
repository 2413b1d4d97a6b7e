package games.my.mrgs.analytics.internal.events;

/** An AppsFlyer event built from a purchase: its values come from toMap(). */
public abstract class AppsFlyerEvent {
}
