/*
 * Holds diagnostic state for the Google Play Games integration. setParams decides whether settings
 * are reported, and initialized() sets a flag. getIntegrationResult renders both values, and
 * getSettingsInfo prints the params or a placeholder.
 */
package games.my.mrgs.authentication.google.play.internal;

import games.my.mrgs.authentication.google.play.MRGSGooglePlayGamesParams;
import games.my.mrgs.internal.integration.DiagnosticInfo;

final class GooglePlayGamesDiagnostic extends DiagnosticInfo {
    private MRGSGooglePlayGamesParams googleGamesParams;
    private boolean isGooglePlayInitialized;

    private GooglePlayGamesDiagnostic() {
    }

    public void setParams(MRGSGooglePlayGamesParams googleGamesParams) {
        this.googleGamesParams = googleGamesParams;
    }

    public void initialized() {
        isGooglePlayInitialized = true;
    }

    @Override
    public boolean hasSettings() {
        // True once setParams has received a non-null value; passing null turns it off again.
        return googleGamesParams != null;
    }

    @Override
    public String getIntegrationResult() {
        return "MRGSAuthenticationGooglePlay{" + "\n\t" +
                "isEnabled: " + hasSettings() + "\n\t" +
                "isInitialized: " + isGooglePlayInitialized + "\n" +
                '}';
    }

    @Override
    public String getSettingsInfo() {
        return googleGamesParams != null ? googleGamesParams.toString() : "MRGSAuthenticationGooglePlay{ empty }";
    }
}
