/*
 * Holds the caller's settings for showing the agreement dialog as plain mutable fields behind
 * getters and setters, and copy() duplicates them field by field. Until a setter replaces it, the
 * background is opaque white and every other field is null or false. findSuitableXmlFile reads the
 * three file names, one for each show reason. It falls back to a bundled page when the one for the
 * reason is null or empty, and withAdvertising then decides which bundled page is used.
 */
package games.my.mrgs.gdpr;

import android.graphics.Color;

/**
 * How the agreement is shown: the HTML asset for each show reason, the background colour,
 * whether links open in the in-app browser, the advertising checkbox, the COPPA flow first, the
 * localization.
 */
public class MRGSGDPRShowParams {

    /**
     * Null by default, and findSuitableXmlFile treats null or empty as "use the bundled page".
     */
    private String initialAgreementFile;
    private String updateAgreementFile;
    private String publisherUpdateFile;
    private int backgroundColor = Color.WHITE;
    private boolean externalLinksInWebViewAllowed;
    /**
     * With no file named for the reason, true selects the advertising page, but only while the
     * stored advertising consent is false.
     */
    private boolean withAdvertising;
    private boolean automaticCOPPAFlowEnabled;
    private MRGSGDPRLocalization localization;

    /**
     * The copy holds the same localization object, not a duplicate, so the copy and the original
     * share one JSONObject.
     */
    public MRGSGDPRShowParams copy() {
        MRGSGDPRShowParams copy = new MRGSGDPRShowParams();
        copy.initialAgreementFile = initialAgreementFile;
        copy.updateAgreementFile = updateAgreementFile;
        copy.publisherUpdateFile = publisherUpdateFile;
        copy.backgroundColor = backgroundColor;
        copy.externalLinksInWebViewAllowed = externalLinksInWebViewAllowed;
        copy.withAdvertising = withAdvertising;
        copy.automaticCOPPAFlowEnabled = automaticCOPPAFlowEnabled;
        copy.localization = localization;
        return copy;
    }

    public String getInitialAgreementFile() {
        return initialAgreementFile;
    }

    public void setInitialAgreementFile(String file) {
        initialAgreementFile = file;
    }

    public String getUpdateAgreementFile() {
        return updateAgreementFile;
    }

    public void setUpdateAgreementFile(String file) {
        updateAgreementFile = file;
    }

    public String getPublisherUpdateFile() {
        return publisherUpdateFile;
    }

    public void setPublisherUpdateFile(String file) {
        publisherUpdateFile = file;
    }

    /** 0-255 each, opaque. */
    public void setBackgroundColor(int red, int green, int blue) {
        // Color.rgb always sets alpha to 255.
        backgroundColor = Color.rgb(red, green, blue);
    }

    /** 0-1 each. */
    public void setBackgroundColor(float red, float green, float blue, float alpha) {
        // Each component is scaled by 255 and rounded, so alpha 0.5 gives round(127.5) = 128, and
        // red 1.0 gives 255.
        backgroundColor = Color.argb(Math.round(alpha * 255), Math.round(red * 255), Math.round(green * 255), Math.round(blue * 255));
    }

    /** ARGB. */
    public int getBackgroundColor() {
        return backgroundColor;
    }

    public void setUseWebViewForExternalLinks(boolean useWebView) {
        externalLinksInWebViewAllowed = useWebView;
    }

    public boolean isExternalLinksInWebViewAllowed() {
        return externalLinksInWebViewAllowed;
    }

    /** Shows the advertising (contact) checkbox on the agreement page. */
    public void withAdvertising(boolean enable) {
        withAdvertising = enable;
    }

    public boolean isWithAdvertising() {
        return withAdvertising;
    }

    public boolean isAutomaticCOPPAFlowEnabled() {
        return automaticCOPPAFlowEnabled;
    }

    public void setAutomaticCOPPAFlowEnabled(boolean enabled) {
        // Only stored here; no code in this class acts on it.
        automaticCOPPAFlowEnabled = enabled;
    }

    public MRGSGDPRLocalization getLocalization() {
        return localization;
    }

    public void setLocalization(MRGSGDPRLocalization localization) {
        this.localization = localization;
    }
}
