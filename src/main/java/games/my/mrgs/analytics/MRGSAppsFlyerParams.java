/*
 * Carries the analytics module's AppsFlyer settings. The dev key is fixed when init creates the
 * object, and every other setting is a plain mutable field with a getter and setter. copy
 * duplicates every field into a new object, and toString prints them all with the dev key passed
 * through MRGSStringUtils.cutCredentials.
 */
package games.my.mrgs.analytics;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.utils.MRGSStringUtils;

/** AppsFlyer's settings for the analytics module (the settings file's "AppsFlyer" section). */
public class MRGSAppsFlyerParams implements MRGSModuleParams {
    /**
     * Final and set only through init, so copy hands it to the constructor instead of assigning
     * it.
     */
    private final String devKey;
    /**
     * Until set, the invite link is null, the flags are false and waitForTCF is 0.
     */
    private String appInviteOneLink;
    private boolean debuggable;
    private boolean forwardMetricsEnabled;
    private boolean forwardPaymentsEnabled;
    private boolean useDeviceIdAsUserId;
    private boolean waitForCustomerUserIdEnabled;
    private boolean unifiedDeepLinkingEnabled;
    private boolean uninstallMeasurementEnabled;
    private int waitForTCF;

    /**
     * Private, so init is the only way to create these settings from outside.
     */
    private MRGSAppsFlyerParams(String devKey) {
        this.devKey = devKey;
    }

    /** @param devKey AppsFlyer's dev key of the app */
    @NonNull
    public static MRGSAppsFlyerParams init(String devKey) {
        // The key is stored without any check.
        return new MRGSAppsFlyerParams(devKey);
    }

    public String getDevKey() {
        return devKey;
    }

    public String getAppInviteOneLink() {
        return appInviteOneLink;
    }

    public void setAppInviteOneLink(String appInviteOneLink) {
        this.appInviteOneLink = appInviteOneLink;
    }

    public boolean isDebuggable() {
        return debuggable;
    }

    public void setDebuggable(boolean debuggable) {
        this.debuggable = debuggable;
    }

    public boolean isForwardMetricsEnabled() {
        return forwardMetricsEnabled;
    }

    public void setForwardMetricsEnabled(boolean enabled) {
        this.forwardMetricsEnabled = enabled;
    }

    public boolean isForwardPaymentsEnabled() {
        return forwardPaymentsEnabled;
    }

    public void setForwardPaymentsEnabled(boolean enabled) {
        this.forwardPaymentsEnabled = enabled;
    }

    public boolean shouldUseDeviceIdAsUserId() {
        return useDeviceIdAsUserId;
    }

    public void setUseDeviceIdAsUserId(boolean useDeviceIdAsUserId) {
        this.useDeviceIdAsUserId = useDeviceIdAsUserId;
    }

    /**
     * Named get rather than is, unlike the other boolean getters.
     */
    public boolean getWaitForCustomerUserIdEnabled() {
        return waitForCustomerUserIdEnabled;
    }

    public void setWaitForCustomerUserIdEnabled(boolean enabled) {
        this.waitForCustomerUserIdEnabled = enabled;
    }

    public boolean isUnifiedDeepLinkingEnabled() {
        return unifiedDeepLinkingEnabled;
    }

    public void setUnifiedDeepLinkingEnabled(boolean enabled) {
        this.unifiedDeepLinkingEnabled = enabled;
    }

    public boolean isUninstallMeasurementEnabled() {
        return uninstallMeasurementEnabled;
    }

    public void setUninstallMeasurementEnabled(boolean enabled) {
        this.uninstallMeasurementEnabled = enabled;
    }

    /** Seconds AppsFlyer's start waits for the consent tool; 0 starts it at once. */
    public int getWaitForTCF() {
        return waitForTCF;
    }

    /**
     * The value is stored as given, with no range check.
     */
    public void setWaitForTCF(int seconds) {
        this.waitForTCF = seconds;
    }

    @NonNull
    @Override
    public MRGSAppsFlyerParams copy() {
        // Copies every field one by one. A field added to the class must also be added here, or
        // copies will silently lose it.
        MRGSAppsFlyerParams copy = new MRGSAppsFlyerParams(devKey);
        copy.appInviteOneLink = appInviteOneLink;
        copy.debuggable = debuggable;
        copy.forwardMetricsEnabled = forwardMetricsEnabled;
        copy.forwardPaymentsEnabled = forwardPaymentsEnabled;
        copy.useDeviceIdAsUserId = useDeviceIdAsUserId;
        copy.waitForCustomerUserIdEnabled = waitForCustomerUserIdEnabled;
        copy.unifiedDeepLinkingEnabled = unifiedDeepLinkingEnabled;
        copy.uninstallMeasurementEnabled = uninstallMeasurementEnabled;
        copy.waitForTCF = waitForTCF;
        return copy;
    }

    @NonNull
    @Override
    public String toString() {
        // Only the dev key goes through cutCredentials; every other value is printed as it is.
        return "MRGSAppsFlyerParams{" +
                "devKey='" + MRGSStringUtils.cutCredentials(devKey) + '\'' +
                ", appInviteOneLink='" + appInviteOneLink + '\'' +
                ", debuggable=" + debuggable +
                ", forwardMetrics=" + forwardMetricsEnabled +
                ", forwardPayments=" + forwardPaymentsEnabled +
                ", useDeviceIdAsUserId=" + useDeviceIdAsUserId +
                ", waitForCustomerUserId=" + waitForCustomerUserIdEnabled +
                ", unifiedDeepLinking=" + unifiedDeepLinkingEnabled +
                ", uninstallMeasurement=" + uninstallMeasurementEnabled +
                ", waitForTCF=" + waitForTCF +
                '}';
    }
}
