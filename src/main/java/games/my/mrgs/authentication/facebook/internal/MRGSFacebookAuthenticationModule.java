/*
 * Runs as an MRGS module. At init it reads the Facebook app id from resources, builds the shared
 * AppSettings, gives them to the diagnostic report and installs a FacebookMobile as the
 * MRGSFacebook instance. Without the id, init fails and the instance is never set.
 */
package games.my.mrgs.authentication.facebook.internal;

import android.content.Context;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.authentication.facebook.MRGSFacebook;
import games.my.mrgs.authentication.facebook.internal.mobile.FacebookMobile;
import games.my.mrgs.internal.MRGSDefine;
import games.my.mrgs.internal.MRGSModule;
import games.my.mrgs.internal.MRGSModules;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.utils.MRGSStringUtils;

import java.util.Collections;
import java.util.Map;

/**
 * Starts Facebook sign-in with the app's Facebook app id (the string resource fb_app_id) and
 * makes MRGSFacebook.getInstance() return it.
 */
final class MRGSFacebookAuthenticationModule implements MRGSModule {

    @Override
    public boolean init(@NonNull MRGService service, @NonNull MRGServiceParams params, @NonNull Map paramsByClass, @NonNull Map settings) {
        Context context = ((MRGServiceImpl) service).getContext();
        // getIdentifier returns 0 when the app defines no such resource, and that leaves the id
        // null.
        int appIdRes = context.getResources().getIdentifier("fb_app_id", "string", context.getPackageName());
        String appId = appIdRes != 0 ? context.getString(appIdRes) : null;
        // A missing resource and an empty one both end init with false before any settings exist.
        if (MRGSStringUtils.isEmpty(appId)) {
            MRGSLog.error("MRGSFacebook: the string resource fb_app_id is missing.");
            return false;
        }

        // The permission set starts with only public_profile; more can be added later through
        // AppSettings.addPermissions.
        AppSettings appSettings = new AppSettings(appId,
                MRGSDefine.show_encript_string(MRGSDefine.ENCRIPT_BUFFER),
                Collections.singletonList("public_profile"));
        MRGSIntegrationCheck.getDiagnosticInfo(FBDiagnostic.class).setSettings(appSettings);
        // The settings reach the diagnostic report first, and the instance is published last, once
        // everything it needs is built.
        MRGSFacebook.setInstance(new FacebookMobile(appSettings));
        return true;
    }

    @NonNull
    @Override
    public String getName() {
        return MRGSModules.AUTHENTICATION_FB.moduleName;
    }

    @Override
    public String getVersionString() {
        return "6.38.4:11443";
    }
}
