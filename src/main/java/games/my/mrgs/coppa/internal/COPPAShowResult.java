/*
 * Immutable MRGSCOPPAShowResult holding one Reason. toString prints the constant's name, e.g.
 * COPPAShowResult{AGREEMENT_ACCEPTED}, not its description.
 */
package games.my.mrgs.coppa.internal;

import androidx.annotation.NonNull;

import games.my.mrgs.coppa.MRGSCOPPAShowResult;

final class COPPAShowResult implements MRGSCOPPAShowResult {

    private final Reason reason;

    COPPAShowResult(Reason reason) {
        this.reason = reason;
    }

    @Override
    public Reason getReason() {
        return reason;
    }

    @NonNull
    @Override
    public String toString() {
        return "COPPAShowResult{" + reason + '}';
    }
}
