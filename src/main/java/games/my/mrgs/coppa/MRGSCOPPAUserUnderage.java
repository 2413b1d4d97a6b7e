package games.my.mrgs.coppa;

/** TRUE: a parent confirmed; FALSE: the user said they are not under age; UNKNOWN: neither yet. */
public enum MRGSCOPPAUserUnderage {
    TRUE, FALSE, UNKNOWN
}
