package games.my.mrgs.coppa;

/** How a COPPA flow ended, when it ended without an error. */
public interface MRGSCOPPAShowResult {

    /** Only the ordinal travels between the dialog and the listeners: keep the order. */
    enum Reason {
        UNKNOWN("Unknown"),
        USER_OVERAGED("The user is not under age"),
        NO_AGREEMENT_UPDATES("A parent confirmed and the agreement is unchanged"),
        AGREEMENT_ACCEPTED("The agreement is accepted"),
        OUTSIDE_SCOPE_COPPA("The user is outside COPPA's scope");

        public final String description;

        Reason(String description) {
            this.description = description;
        }
    }

    Reason getReason();
}
