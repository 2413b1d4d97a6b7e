/*
 * Lists the optional SDK modules by package and class name. fullName joins the two into the class
 * name that MRGSModulesManager.createModules checks with MRGSReflection and, if the class is
 * present, instantiates. Only modules whose classes can be loaded take part. The order of the
 * constants sets the order in which modules are created and initialised and in which they receive
 * events.
 */
package games.my.mrgs.internal;

import androidx.annotation.NonNull;

public enum MRGSModules
{
    /**
     * createModules walks values() in this declaration order, so reordering these constants
     * changes the order of module init and of every event broadcast.
     */
    MOB_TRACKING("games.my.mrgs.mobtracking", "MRGSMobTrackingModuleProxy"),
    BILLING("games.my.mrgs.billing", "MRGSBillingModule"),
    DIDOMI("games.my.mrgs.didomi.internal", "MRGSDidomiModule"),
    STORE_BILLING("games.my.mrgs.billing.store", "MRGSBillingStoreModuleProxy"),
    CATAPPULLT_BILLING("games.my.mrgs.billing.catappult.internal", "MRGSBillingCatappultModule"),
    NOTIFICATIONS("games.my.mrgs.notifications.internal", "MRGSNotificationsModule"),
    STORE_NOTIFICATIONS("games.my.mrgs.notifications.store", "MRGSNotificationsStoreModuleProxy"),
    GDPR("games.my.mrgs.gdpr.internal", "MRGSGDPRModule"),
    PRIVACY("games.my.mrgs.privacy.internal", "MRGSPrivacyModule"),
    MY_GAMES_SUPPORT("games.my.mrgs.support.internal", "MRGSMyGamesSupportModule"),
    ANALYTICS("games.my.mrgs.analytics.internal", "MRGSAnalyticsModule"),
    FIREBASE("games.my.mrgs.firebase.internal", "MRGSFirebaseModule"),
    ADVERTISING("games.my.mrgs.advertising.internal", "MRGSAdvertisingModule"),
    APPLOVIN_SOURCE("games.my.mrgs.applovin.internal", "MRGSAppLovinModule"),
    X3MADS("games.my.mrgs.x3mads.internal", "MRGSX3MAdsModule"),
    IRON_SOURCE("games.my.mrgs.ironsource.internal", "MRGSIronSourceModule"),
    GAME_CENTER("games.my.mrgs.gc", "MRGSGameCenterModule"),
    AUTHENTICATION("games.my.mrgs.authentication.internal", "MRGSAuthenticationModule"),
    AUTHENTICATION_AMAZON("games.my.mrgs.authentication.amazon.internal", "MRGSAuthenticationAmazonModule"),
    AUTHENTICATION_FB("games.my.mrgs.authentication.facebook.internal", "MRGSFacebookAuthenticationModule"),
    AUTHENTICATION_GOOGLE_SIGN_IN("games.my.mrgs.authentication.google.signin.internal", "MRGSGoogleSignInModule"),
    AUTHENTICATION_GOOGLE_PLAY_GAMES("games.my.mrgs.authentication.google.play.internal", "MRGSGooglePlayGameModule"),
    IN_TOUCH("games.my.mrgs.authentication.intouch", "MRGSInTouchModuleProxy"),
    IN_TOUCH_ID("games.my.mrgs.authentication.intouchid", "MRGSInTouchIdModuleProxy"),
    REC_SYS("games.my.mrgs.recsys.internal", "MRGSRecommendationsModule"),
    SHOWCASE("games.my.mrgs.showcase.internal", "MRGSShowcaseModule"),
    UMP("games.my.mrgs.ump.internal", "MRGSUmpModule"),
    ZONE_PLAY("games.my.mrgs.zone.play.internal", "MRGSZonePlayModule"),
    OEG("games.my.mrgs.oeg.internal", "MRGSOEGModule"),
    ;

    /**
     * path is a Java package name, not a file path; it must match the module class's package
     * exactly, or the lookup finds nothing and the module is skipped.
     */
    @NonNull public final String path;
    @NonNull public final String moduleName;

    MRGSModules(String path, String moduleName)
    {
        this.path = path;
        this.moduleName = moduleName;
    }

    /**
     * For example, BILLING gives "games.my.mrgs.billing.MRGSBillingModule", and that string is
     * passed to Class.forName by way of MRGSReflection.
     */
    public String fullName()
    {
        return String.format("%s.%s", path, moduleName);
    }
}
