package games.my.mrgs.gdpr;

/** The agreement the compliance service currently asks for. */
public interface MRGSGDPRAgreement {
    MRGSGDPRRegulation getRegulation();
}
