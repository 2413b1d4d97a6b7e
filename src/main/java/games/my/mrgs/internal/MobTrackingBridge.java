package games.my.mrgs.internal;

/** Bridge to the mob-tracking module (that module is not part of this app). */
public interface MobTrackingBridge {
}
