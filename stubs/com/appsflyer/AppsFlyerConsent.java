package com.appsflyer;

/** Stand-in (see AppsFlyerLib): a user's consent under DMA/GDPR; a flag not given is null. */
public final class AppsFlyerConsent {
    private final boolean isUserSubjectToGDPR;
    private final Boolean hasConsentForDataUsage;
    private final Boolean hasConsentForAdsPersonalization;

    public AppsFlyerConsent(boolean isUserSubjectToGDPR) {
        this(isUserSubjectToGDPR, null, null);
    }

    private AppsFlyerConsent(boolean isUserSubjectToGDPR, Boolean dataUsage, Boolean adsPersonalization) {
        this.isUserSubjectToGDPR = isUserSubjectToGDPR;
        this.hasConsentForDataUsage = dataUsage;
        this.hasConsentForAdsPersonalization = adsPersonalization;
    }

    public static AppsFlyerConsent forGDPRUser(boolean hasConsentForDataUsage, boolean hasConsentForAdsPersonalization) {
        return new AppsFlyerConsent(true, hasConsentForDataUsage, hasConsentForAdsPersonalization);
    }

    public static AppsFlyerConsent forNonGDPRUser() {
        return new AppsFlyerConsent(false);
    }

    public Boolean isUserSubjectToGDPR() {
        return isUserSubjectToGDPR;
    }

    public Boolean getHasConsentForDataUsage() {
        return hasConsentForDataUsage;
    }

    public Boolean getHasConsentForAdsPersonalization() {
        return hasConsentForAdsPersonalization;
    }

    /** No consent for ad storage is asked by the factories: null. */
    public Boolean getHasConsentForAdStorage() {
        return null;
    }

    @Override
    public String toString() {
        return "AppsFlyerConsent{subjectToGDPR=" + isUserSubjectToGDPR + ", dataUsage=" + hasConsentForDataUsage
                + ", adsPersonalization=" + hasConsentForAdsPersonalization + "}";
    }
}
