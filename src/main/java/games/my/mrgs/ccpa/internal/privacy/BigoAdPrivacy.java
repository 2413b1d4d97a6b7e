package games.my.mrgs.ccpa.internal.privacy;

import android.content.Context;

/**
 * Bigo Ads. Its SDK is not in this build, so this adapter is never created; were it there, the choice
 * would reach it through the IAB US privacy string that PrivacyMediator stores.
 */
final class BigoAdPrivacy extends BasePrivacy {

    BigoAdPrivacy(Context context) {
        super(context);
    }

    @Override
    String getLibraryName() {
        return "sg.bigo.ads.BigoAdSdk";
    }

    @Override
    public void allowShareData() {
    }

    @Override
    public void preventShareData() {
    }
}
