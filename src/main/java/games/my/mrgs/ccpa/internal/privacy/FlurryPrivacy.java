package games.my.mrgs.ccpa.internal.privacy;

import android.content.Context;

/**
 * Flurry. Its SDK is not in this build, so this adapter is never created; were it there, the choice
 * would reach it through the IAB US privacy string that PrivacyMediator stores.
 */
final class FlurryPrivacy extends BasePrivacy {

    FlurryPrivacy(Context context) {
        super(context);
    }

    @Override
    String getLibraryName() {
        return "com.flurry.android.FlurryAgent";
    }

    @Override
    public void allowShareData() {
    }

    @Override
    public void preventShareData() {
    }
}
