package games.my.mrgs.ccpa.internal.privacy;

import android.content.Context;

/**
 * Unity Ads. Its SDK is not in this build, so this adapter is never created; were it there, the choice
 * would reach it through the IAB US privacy string that PrivacyMediator stores.
 */
final class UnityAdsPrivacy extends BasePrivacy {

    UnityAdsPrivacy(Context context) {
        super(context);
    }

    @Override
    String getLibraryName() {
        return "com.unity3d.ads.metadata.MetaData";
    }

    @Override
    public void allowShareData() {
    }

    @Override
    public void preventShareData() {
    }
}
