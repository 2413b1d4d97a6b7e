/*
 * Reports to the integration check whether Facebook settings were handed over and whether
 * initialized() was called; the module's init stores the settings through
 * MRGSIntegrationCheck.getDiagnosticInfo.
 */
package games.my.mrgs.authentication.facebook.internal;

import games.my.mrgs.internal.integration.DiagnosticInfo;

/** Setup state of the Facebook module for the integration report. */
public final class FBDiagnostic extends DiagnosticInfo {
    private AppSettings settings;
    private boolean isInitialized;

    private FBDiagnostic() {
    }

    public void setSettings(AppSettings settings) {
        this.settings = settings;
    }

    public void initialized() {
        isInitialized = true;
    }

    @Override
    public boolean hasSettings() {
        return settings != null;
    }

    @Override
    public String getIntegrationResult() {
        // isEnabled mirrors hasSettings(), so settings set but no initialized() call yet gives
        // isEnabled: true and isInitialized: false, each on its own tab-indented line.
        return "MRGSAuthenticationFacebook{\n\tisEnabled: " + hasSettings() + "\n\tisInitialized: " + isInitialized + "\n}";
    }

    @Override
    public String getSettingsInfo() {
        return settings != null ? settings.toString() : "MRGSAuthenticationFacebook{ empty }";
    }
}
