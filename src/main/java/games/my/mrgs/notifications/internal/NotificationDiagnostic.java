/*
 * Collects two facts for the integration report: a flag that initialized() sets, and the last
 * response given to onIntegrationResult. getIntegrationResult formats both as a multi-line block,
 * and a missing response prints as null. The flag is never reset here.
 */
package games.my.mrgs.notifications.internal;

import androidx.annotation.Nullable;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.internal.integration.DiagnosticInfo;

/**
 * The notifications module's state for the integration report: whether the notification center
 * started, and the integration check's answer.
 */
final class NotificationDiagnostic extends DiagnosticInfo implements NotificationDiagnosticInfo {
    private boolean isInitialized;
    @Nullable
    private MRGSMap integrationResponse;

    private NotificationDiagnostic() {
    }

    @Override
    public void initialized() {
        isInitialized = true;
    }

    /**
     * Each call replaces the previous response, and null clears it.
     */
    void onIntegrationResult(@Nullable MRGSMap response) {
        integrationResponse = response;
    }

    @Override
    public String getIntegrationResult() {
        return "MRGSNotifications{" + "\n\t" +
                "isInitialized: " + isInitialized + "\n\t" +
                "integrationResponse: " + integrationResponse + "\n" +
                '}';
    }
}
