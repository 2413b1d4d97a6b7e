package games.my.mrgs.ccpa.internal.privacy;

/** One SDK's side of the CCPA choice. */
interface PrivacyLibrary {
    /** True when the SDK is in the app. */
    boolean isLibraryExists();

    void allowShareData();

    void preventShareData();
}
