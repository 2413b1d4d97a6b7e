package games.my.mrgs.ccpa.internal.privacy;

import android.content.Context;

/**
 * Chartboost 9. Its SDK is not in this build, so this adapter is never created; were it there, the choice
 * would reach it through the IAB US privacy string that PrivacyMediator stores.
 */
final class ChartboostPrivacyV9 extends BasePrivacy {

    ChartboostPrivacyV9(Context context) {
        super(context);
    }

    @Override
    String getLibraryName() {
        return "com.chartboost.sdk.privacy.model.CCPA";
    }

    @Override
    public void allowShareData() {
    }

    @Override
    public void preventShareData() {
    }
}
