package games.my.mrgs.gdpr;

/** The law the user's agreement falls under. */
public enum MRGSGDPRRegulation {
    NONE, GDPR, PIPA
}
