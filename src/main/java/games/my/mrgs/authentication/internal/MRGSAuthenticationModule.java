/*
 * Module entry that the SDK calls at start-up. init first resumes the CRM subscription checks,
 * then looks for MyGames settings. An MRGSMyGamesAuthParams object passed in by class takes
 * priority over the settings map's "MyGames" entry. When either yields settings, the MyGames
 * wrapper is started with the app id. init returns true in both branches, so missing MyGames
 * settings only log a message and leave MyGames off.
 */
package games.my.mrgs.authentication.internal;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.authentication.MRGSMyGamesAuthParams;
import games.my.mrgs.authentication.crm.MRGSCRM;
import games.my.mrgs.authentication.crm.internal.CRMWrapper;
import games.my.mrgs.authentication.mygames.MRGSMyGames;
import games.my.mrgs.authentication.mygames.internal.MyGamesWrapper;
import games.my.mrgs.internal.MRGSModule;
import games.my.mrgs.internal.MRGSModules;

import org.json.JSONObject;

import java.util.Map;

/**
 * Starts the CRM subscriptions (resuming the watches of an earlier run) and, with MyGames settings
 * (MRGSMyGamesAuthParams, else the settings file's "MyGames" section), the MyGames part.
 */
final class MRGSAuthenticationModule implements MRGSModule {

    @Override
    public boolean init(@NonNull MRGService service, @NonNull MRGServiceParams params, @NonNull Map paramsByClass, @NonNull Map settings) {
        ((CRMWrapper) MRGSCRM.getInstance()).restoreAndRunChecking();

        // The map is keyed by class, so the lookup uses the params class itself and casts the
        // value back.
        MRGSMyGamesAuthParams myGamesParams = (MRGSMyGamesAuthParams) paramsByClass.get(MRGSMyGamesAuthParams.class);
        if (myGamesParams == null) {
            Object section = settings.get("MyGames");
            // A missing entry or one that is not a JSONObject passes null to fromSettings.
            // Whatever it returns is used, and null turns MyGames off below.
            myGamesParams = MRGSMyGamesAuthParams.fromSettings(section instanceof JSONObject ? (JSONObject) section : null);
        }
        if (myGamesParams != null) {
            ((MyGamesWrapper) MRGSMyGames.getInstance()).start(params.getAppId(), myGamesParams);
        } else {
            MRGSLog.d("MRGSAuthentication: no MyGames settings, MyGames is off.");
        }
        return true;
    }

    @NonNull
    @Override
    public String getName() {
        // The name comes from the MRGSModules constant, so it matches the name the module list
        // uses for authentication.
        return MRGSModules.AUTHENTICATION.moduleName;
    }

    @Override
    public String getVersionString() {
        return "6.38.4:11443";
    }
}
