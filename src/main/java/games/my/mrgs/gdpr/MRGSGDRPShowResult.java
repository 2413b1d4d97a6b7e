package games.my.mrgs.gdpr;

/** The outcome of a show call that ended without an error. */
public interface MRGSGDRPShowResult {

    enum Reason {
        NO_AGREEMENT_UPDATES, NOT_COMPLIANT, AGREEMENT_ACCEPTED
    }

    Reason getReason();

    /** The accepted agreement, with AGREEMENT_ACCEPTED; else null. */
    MRGSGDPRAcceptedAgreement getAcceptedAgreement();
}
