package games.my.mrgs.internal.integration;

/** One module's integration state, as the integration check reports it. */
public abstract class DiagnosticInfo {

    public abstract String getIntegrationResult();

    public String getRecommendations() {
        return "";
    }

    public String getSettingsInfo() {
        return "";
    }

    public boolean hasSettings() {
        return false;
    }
}
