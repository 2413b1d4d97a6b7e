package games.my.mrgs.internal;

import games.my.mrgs.internal.api.HostProvider;

/**
 * The SDK's back-end URLs, built from HostProvider's current host (or its "-api" form) at each
 * call, so they follow a host swap.
 */
public final class MRGSHost {

    public String getScheme() {
        return "https://";
    }

    public String getHost() {
        return HostProvider.getInstance().getCurrentHost();
    }

    /**
     * The main host's base URL, ending with "/".
     */
    public String getMRGSHost() {
        return getScheme() + getHost() + "/";
    }

    private String getApiHost() {
        return getScheme() + HostProvider.getInstance().getCurrentApiHost() + "/";
    }

    /**
     * A project's endpoint on the API host: path (starting with "/") under the project id.
     */
    public String makeEndpoint(String projectId, String path) {
        return getApiHost() + projectId + path;
    }

    public String validateGooglePurchase(String appId) {
        return getApiHost() + "purchase/google/" + appId;
    }

    /** MyGames billing: is it open in a region. */
    public String billingRegionAvailability() {
        return getApiHost() + "billing/region";
    }

    /** MyGames billing: the back end's check of a store purchase. */
    public String billingPurchaseCheck(String appId) {
        return getApiHost() + "billing/purchase/" + appId;
    }

    public boolean isUsingDefaultHost() {
        return HostProvider.getInstance().isUsingDefaultHost();
    }

    /** The GDPR agreement events. */
    public String getGDPR() {
        return getMRGSHost() + "gdpr/event";
    }

    /** The compliance service: the current agreement and the laws that apply to the user. */
    public String compliance() {
        return getMRGSHost() + "gdpr/compliance";
    }

    /** COPPA: sends the parent the confirmation e-mail. */
    public String createEmail(String appId) {
        return getApiHost() + "coppa/" + appId + "/email";
    }

    /** COPPA: which e-mail tokens the parents confirmed. */
    public String checkEmail(String appId) {
        return getApiHost() + "coppa/" + appId + "/check";
    }

    /** The age gate's logged events. */
    public String ageGateEvents() {
        return getMRGSHost() + "agegate/events";
    }

    /**
     * Where MRGSTransferManager posts its batches.
     */
    String transfer() {
        return getApiHost() + "batch";
    }
}
