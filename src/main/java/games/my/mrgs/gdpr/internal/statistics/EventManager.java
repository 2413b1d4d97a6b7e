/*
 * Contract for reporting that a user accepted an agreement.
 */
package games.my.mrgs.gdpr.internal.statistics;

public interface EventManager {
    void sendAcceptAgreementEvent(String origin, int version, String countryCode, boolean allowedCommercialMessages);
}
