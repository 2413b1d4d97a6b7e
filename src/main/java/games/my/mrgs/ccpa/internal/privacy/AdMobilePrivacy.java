package games.my.mrgs.ccpa.internal.privacy;

import android.content.Context;

/**
 * Google AdMob. Its SDK is not in this build, so this adapter is never created; were it there, the choice
 * would reach it through the IAB US privacy string that PrivacyMediator stores.
 */
final class AdMobilePrivacy extends BasePrivacy {

    AdMobilePrivacy(Context context) {
        super(context);
    }

    @Override
    String getLibraryName() {
        return "com.google.android.gms.ads.MobileAds";
    }

    @Override
    public void allowShareData() {
    }

    @Override
    public void preventShareData() {
    }
}
