/*
 * Applies the CCPA choice to the Facebook SDK through direct calls to
 * FacebookSdk.setDataProcessingOptions: an empty option list on allow, the "LDU" option on
 * prevent. Each call catches Throwable, so an absent or mismatched SDK fails with a logged error
 * instead of an exception.
 */
package games.my.mrgs.ccpa.internal.privacy;

import android.content.Context;

import com.facebook.FacebookSdk;

/** Facebook: Limited Data Use on an opt-out (the country and state are left to Facebook), none otherwise. */
final class FacebookPrivacy extends BasePrivacy {

    FacebookPrivacy(Context context) {
        super(context);
    }

    @Override
    String getLibraryName() {
        return "com.facebook.FacebookSdk";
    }

    @Override
    public void allowShareData() {
        try {
            FacebookSdk.setDataProcessingOptions(new String[0]);
            logSuccessCall(true);
        } catch (Throwable e) {
            logFailedCall(true, e);
        }
    }

    @Override
    public void preventShareData() {
        try {
            // The two zeros are the country and state arguments of this overload.
            FacebookSdk.setDataProcessingOptions(new String[]{"LDU"}, 0, 0);
            logSuccessCall(false);
        } catch (Throwable e) {
            logFailedCall(false, e);
        }
    }
}
