package games.my.mrgs.ccpa.internal.privacy;

import android.content.Context;

/**
 * IronSource. Its SDK is not in this build, so this adapter is never created; were it there, the choice
 * would reach it through the IAB US privacy string that PrivacyMediator stores.
 */
final class IronSourcePrivacy extends BasePrivacy {

    IronSourcePrivacy(Context context) {
        super(context);
    }

    @Override
    String getLibraryName() {
        return "com.ironsource.mediationsdk.IronSource";
    }

    @Override
    public void allowShareData() {
    }

    @Override
    public void preventShareData() {
    }
}
