package games.my.mrgs.analytics;

import com.appsflyer.AFPurchaseDetails;
import com.appsflyer.AppsFlyerConsent;
import com.appsflyer.AppsFlyerInAppPurchaseValidationCallback;
import com.appsflyer.deeplink.DeepLinkListener;

import java.util.Map;

/** The SDK's AppsFlyer: events, ids, attribution, deep links, purchases and consent. */
public abstract class MRGSAppsFlyer {

    protected static final String TAG = MRGSAppsFlyer.class.getSimpleName();

    /** Whether the MRGS user id is AppsFlyer's customer user id. */
    protected boolean isMRGSUserIdEnabled = true;

    /** The install's attribution and deep-link attribution, as JSON (or the error text). */
    public interface MRGSAppsFlyerConversionListener {
        void onConversionDataSuccess(String conversionData);

        void onConversionDataFail(String errorMessage);

        void onAppOpenAttribution(String attributionData);

        void onAttributionFailure(String errorMessage);
    }

    public abstract String getAppsFlyerId();

    public abstract String getCustomerUserId();

    public abstract void setConversionListener(MRGSAppsFlyerConversionListener conversionListener);

    public abstract void sendEvent(String name, String valuesJson);

    public abstract void sendEvent(String eventName, Map eventValues);

    public abstract void validateAndLogInAppPurchase(AFPurchaseDetails details);

    public abstract void validateAndLogInAppPurchase(AFPurchaseDetails details, Map<String, String> eventParams);

    public abstract void validateAndLogInAppPurchase(AFPurchaseDetails details, AppsFlyerInAppPurchaseValidationCallback callback);

    public abstract void validateAndLogInAppPurchase(AFPurchaseDetails details, Map<String, String> eventParams,
                                                     AppsFlyerInAppPurchaseValidationCallback callback);

    public abstract void setDeepLinkListener(DeepLinkListener deepLinkListener);

    /** The consent tool has finished: AppsFlyer reads the TCF strings it left. */
    public abstract void onCMPConsentCollectionFinished();

    public abstract void setConsentData(AppsFlyerConsent consent);
}
