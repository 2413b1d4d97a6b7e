/*
 * Connects notifications to the SDK lifecycle. init stores the tray-clearing setting, declines on
 * the RSTORE platform, and otherwise hands off to NotificationCenterImpl.initialize. onAppStart
 * acts only when the center is initialized: it requests notification permissions and, if enabled,
 * clears stored groups and the tray. During integration checks, the module reports whether
 * notifications are in use and passes the server response to NotificationDiagnostic.
 */
package games.my.mrgs.notifications.internal;

import android.app.Activity;
import android.content.Context;

import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.internal.MRGSLifecycleModule;
import games.my.mrgs.internal.MRGSModules;
import games.my.mrgs.internal.integration.CheckIntegrationRequest;
import games.my.mrgs.internal.integration.CheckIntegrationResult;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.internal.integration.OnIntegrationInterceptor;

import java.util.Map;

final class MRGSNotificationsModule extends MRGSLifecycleModule implements OnIntegrationInterceptor {

    private boolean isClearNotificationTrayEnabled = true;

    MRGSNotificationsModule() {
    }

    @Override
    public boolean init(MRGService instance, MRGServiceParams params, Map initialProfile, Map customProfile) {
        // The same NotificationDiagnostic class is later handed to
        // NotificationCenterImpl.initialize and looked up again in onIntegrationResult.
        MRGSIntegrationCheck.getDiagnosticInfo(NotificationDiagnostic.class);

        final Context context = MRGService.getAppContext();
        // The flag is read before the platform check, so it is set for every platform, including
        // RSTORE.
        isClearNotificationTrayEnabled = params.isClearNotificationTrayEnabled();
        // On RSTORE, init reports failure without calling NotificationCenterImpl.
        if (params.getPlatform() == MRGSPlatform.RSTORE) return false;

        return NotificationCenterImpl.initialize(context, params, NotificationDiagnostic.class, null);
    }

    @Override
    public String getName() {
        return MRGSModules.NOTIFICATIONS.moduleName;
    }

    public String getVersion() {
        return "6.38.4";
    }

    public String getBuild() {
        return String.valueOf(11443);
    }

    @Override
    public String getVersionString() {
        return getVersion() + ":" + getBuild();
    }

    @Override
    public void onAppStart(Activity activity) {
        if (NotificationCenterImpl.isInitialized()) {
            NotificationCenterImpl.requestNotificationPermissionsIfNeed();
            if (isClearNotificationTrayEnabled) {
                // clearAll wipes the persisted group lists and cancels every notification the app
                // is showing.
                MRGSPushNotificationGrouping.instance(activity.getApplicationContext()).clearAll(activity);
            }
        }
    }

    @Override
    public void onInterceptRequest(CheckIntegrationRequest request) {
        // The flag is sent as the integer 1 or 0, not as a boolean.
        request.addPostParam("is_using_mrgs_notifications", NotificationCenterImpl.isInitialized() ? 1 : 0);
    }

    @Override
    public void onIntegrationResult(CheckIntegrationResult result) {
        // The cast relies on the lookup keyed by NotificationDiagnostic.class returning an object
        // of that class.
        final NotificationDiagnostic diagnostic = (NotificationDiagnostic)MRGSIntegrationCheck.getDiagnosticInfo(NotificationDiagnostic.class);
        diagnostic.onIntegrationResult(result.getOriginalResponse());
    }
}
