package com.moloco.sdk.publisher.privacy;

/**
 * STAND-IN for Moloco's ad SDK privacy settings (the SDK is not served): keeps the settings it is
 * given, as the SDK would for its next ad requests. Only the members the app calls.
 */
public final class MolocoPrivacy {

    private static volatile PrivacySettings settings;

    private MolocoPrivacy() {
    }

    public static void setPrivacy(PrivacySettings privacySettings) {
        settings = privacySettings;
    }

    public static final class PrivacySettings {
        final boolean isUserConsent;
        final boolean isAgeRestrictedUser;
        final boolean isDoNotSell;

        public PrivacySettings(boolean isUserConsent, boolean isAgeRestrictedUser, boolean isDoNotSell) {
            this.isUserConsent = isUserConsent;
            this.isAgeRestrictedUser = isAgeRestrictedUser;
            this.isDoNotSell = isDoNotSell;
        }
    }
}
