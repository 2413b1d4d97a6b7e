/*
 * Collects the privacy adapters whose SDKs are present and sends one sharing choice to all of
 * them. The constructor adds IronSource first and then tries each Adapters entry in declaration
 * order. An entry is skipped when IronSource is present and already ships its own adapter for that
 * network, with MyTarget as the only exception. allowShareData and preventShareData first store a
 * privacy string in the default SharedPreferences, then call every collected adapter in the order
 * it was added.
 */
package games.my.mrgs.ccpa.internal.privacy;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.internal.MRGSReflection;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PrivacyMediator {

    private static final String TAG = "PrivacyMediator";

    /**
     * Filled only in the constructor; holds just the adapters whose library was found, in the
     * order they were added.
     */
    private List privacies = new ArrayList<>();

    public PrivacyMediator(Context context) {
        PrivacyLibrary ironSource = new IronSourcePrivacy(context);
        if (ironSource.isLibraryExists()) {
            privacies.add(ironSource);
        }
        // The IronSource result decides which networks get their own adapter in
        // prepareOtherPrivacyLibs.
        prepareOtherPrivacyLibs(context, ironSource.isLibraryExists());
    }

    private void prepareOtherPrivacyLibs(Context context, boolean isIronSourceExists) {
        Adapters[] values = Adapters.values();
        for (Adapters value : values) {
            // MyTarget privacy is applied even when an IronSource adapter for it is present
            if (value == Adapters.MY_TARGET) {
                // If construction fails and null comes back, MyTarget is left out silently,
                // without the "not found" log used in the general branch.
                PrivacyLibrary library = createPrivacyLib(value.privacyClass, context);
                if (library != null && library.isLibraryExists()) {
                    privacies.add(library);
                }
            } else if (isIronSourceExists && isIronSourceAdapterExists(value.name)) {
                MRGSLog.d(TAG + " skip creation PrivacyLibrary " + value.privacyClass.getName());
            } else {
                PrivacyLibrary library = createPrivacyLib(value.privacyClass, context);
                if (library != null) {
                    if (library.isLibraryExists()) {
                        privacies.add(library);
                    } else {
                        MRGSLog.d(TAG + " " + value.name + " not found");
                    }
                }
            }
        }
    }

    /**
     * Each adapter class must declare a constructor that takes a single Context. Any reflection
     * failure is logged and turned into null, so a broken adapter is dropped and never stops the
     * loop.
     */
    private PrivacyLibrary createPrivacyLib(Class<? extends BasePrivacy> privateClass, Context context) {
        PrivacyLibrary privacyLibrary = null;
        try {
            Constructor<? extends BasePrivacy> constructor = privateClass.getDeclaredConstructor(new Class[]{Context.class});
            privacyLibrary = (PrivacyLibrary) constructor.newInstance(new Object[]{context});
            MRGSLog.d(TAG + " PrivacyLibrary CREATED: " + privateClass.getName());
        } catch (Exception e) {
            MRGSLog.error(TAG, e);
        }
        return privacyLibrary;
    }

    private boolean isIronSourceAdapterExists(String name) {
        // The lower-cased name forms the package and the original name forms the class; "AppLovin"
        // becomes com.ironsource.adapters.applovin.AppLovinAdapter.
        String ironSourceClassName = "com.ironsource.adapters." + name.toLowerCase(Locale.ENGLISH) + "." + name
                + "Adapter";
        boolean isLibraryExists = MRGSReflection.isClassExists(ironSourceClassName);
        MRGSLog.d(TAG + " IronSourceAdapter " + (isLibraryExists ? " FOUND: " : " NOT FOUND: ") + ironSourceClassName);
        return isLibraryExists;
    }

    public void allowShareData(Context context) {
        MRGSLog.function();
        // The stored string matches OPT_IN in BasePrivacy, and it is written before any adapter
        // runs.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putString("IABUSPrivacy_String", "1YN-").apply();
        for (PrivacyLibrary privacy : (List<PrivacyLibrary>) privacies) {
            privacy.allowShareData();
        }
    }

    public void preventShareData(Context context) {
        MRGSLog.function();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Same as the allow path, but the stored string matches OPT_OUT.
        prefs.edit().putString("IABUSPrivacy_String", "1YY-").apply();
        for (PrivacyLibrary privacy : (List<PrivacyLibrary>) privacies) {
            privacy.preventShareData();
        }
    }

    /**
     * Several names repeat (Chartboost, Mintegral, Vungle) with different adapter classes. Each
     * entry is tried on its own, so which of them stays depends on that class's own library check.
     * The shared name is also what the IronSource adapter lookup uses.
     */
    private enum Adapters {
        AD_MOB("AdMob", AdMobilePrivacy.class),
        APP_LOVIN("AppLovin", AppLovinPrivacy.class),
        APPS_FLYER("AppsFlyer", AppsFlyerPrivacy.class),
        CHARTBOOST_V8("Chartboost", ChartboostPrivacyV8.class),
        CHARTBOOST_V9("Chartboost", ChartboostPrivacyV9.class),
        FACEBOOK("Facebook", FacebookPrivacy.class),
        FIREBASE_ANALYTICS("FirebaseAnalytics", FirebaseAnalyticsPrivacy.class),
        FLURRY("Flurry", FlurryPrivacy.class),
        FYBER("Fyber", FyberPrivacy.class),
        MINTEGRAL("Mintegral", MintegralPrivacy.class),
        MINTEGRAL_V2("Mintegral", MintegralPrivacyV2.class),
        MY_TARGET("MyTarget", MyTargetPrivacy.class),
        TAPJOY("Tapjoy", TapJoyPrivacy.class),
        UNITY_ADS("UnityAds", UnityAdsPrivacy.class),
        VUNGLE_V6("Vungle", VunglePrivacyV6.class),
        VUNGLE_V7("Vungle", VunglePrivacyV7.class),
        TAPPX("Tappx", TappxPrivacy.class),
        OGURY("Ogury", OguryPrivacy.class),
        BIGO_AD("BigoAd", BigoAdPrivacy.class),
        MOLOCO("Moloco", MolocoLibPrivacy.class);

        final String name;
        final Class<? extends BasePrivacy> privacyClass;

        Adapters(String name, Class privacyClass) {
            this.name = name;
            this.privacyClass = privacyClass;
        }

    }
}
