package games.my.mrgs.gdpr;

/** The agreement the user accepted: the version, when, with or without advertising, the publisher. */
public interface MRGSGDPRAcceptedAgreement {
}
