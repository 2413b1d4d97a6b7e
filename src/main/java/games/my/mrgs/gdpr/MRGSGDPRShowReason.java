package games.my.mrgs.gdpr;

/** Why the agreement must be shown, or NONE. */
public enum MRGSGDPRShowReason {
    NONE, INITIAL, VERSION_UPDATE, PUBLISHER_UPDATE
}
