/*
 * Plugs the GDPR feature into the service lifecycle: init fetches the shared GDPR singleton, and
 * each app start forwards to it, then hands the app context, app id and secret to the age-gate
 * provider so its events are sent. The gdpr field stays null until init runs, so an earlier
 * onAppStart skips the GDPR step but still sends age-gate events.
 */
package games.my.mrgs.gdpr.internal;

import android.app.Activity;
import android.content.Context;

import games.my.mrgs.MRGSApplication;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.age.gate.internal.AgeGateProvider;
import games.my.mrgs.gdpr.MRGSGDPR;
import games.my.mrgs.internal.MRGSLifecycleModule;
import games.my.mrgs.internal.MRGSModules;
import games.my.mrgs.internal.MRGServiceImpl;

import java.util.Map;

final class MRGSGDPRModule extends MRGSLifecycleModule {

    GDPR gdpr;
    @Override
    public boolean init(MRGService service, MRGServiceParams params, Map moduleParams, Map configuration) {
        this.gdpr = (GDPR) MRGSGDPR.getInstance();

        return true;
    }

    @Override
    public String getName() {
        return MRGSModules.GDPR.moduleName;
    }

    public String getVersion() {
        return "6.38.4";
    }

    public String getBuild() {
        return String.valueOf(11443);
    }

    @Override
    public String getVersionString() {
        // Joins version and build with a colon, giving 6.38.4:11443.
        return getVersion() + ":" + getBuild();
    }

    @Override
    public void onAppStart(Activity activity) {
        if (gdpr != null) {
            gdpr.onAppStart();
        }

        Context context = ((MRGServiceImpl) MRGService.getInstance()).getContext();
        String appId = MRGSApplication.getInstance().getAppId();
        String appSecret = MRGSApplication.getInstance().getAppSecret();
        AgeGateProvider.INSTANCE.sendEvents(context, appId, appSecret);
    }
}
