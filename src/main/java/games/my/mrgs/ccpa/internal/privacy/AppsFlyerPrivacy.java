package games.my.mrgs.ccpa.internal.privacy;

import android.content.Context;

import games.my.mrgs.internal.MRGSReflection;

/**
 * AppsFlyer, reached by reflection: on an opt-out its data is shared with no partner
 * ("all" are filtered out), otherwise the filter is emptied.
 */
final class AppsFlyerPrivacy extends BasePrivacy {

    private static final String LIBRARY_CLASS = "com.appsflyer.AppsFlyerLib";

    AppsFlyerPrivacy(Context context) {
        super(context);
    }

    @Override
    String getLibraryName() {
        return LIBRARY_CLASS;
    }

    @Override
    public void allowShareData() {
        setSharingFilter(new String[0]);
    }

    @Override
    public void preventShareData() {
        setSharingFilter(new String[]{"all"});
    }

    /** MRGSReflection logs a failure (e.g. an SDK without the method). */
    private void setSharingFilter(String[] partners) {
        Object appsFlyer = MRGSReflection.invokeStaticMethodWithResult(LIBRARY_CLASS, "getInstance");
        if (appsFlyer != null) {
            MRGSReflection.invokeDynamicMethod(appsFlyer, "setSharingFilterForPartners", new Class[]{String[].class}, (Object) partners);
        }
    }
}
