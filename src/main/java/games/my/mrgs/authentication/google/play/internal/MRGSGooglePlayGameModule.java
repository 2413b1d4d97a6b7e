/*
 * Module entry point that turns on Google Play Games when configuration is found. init looks up
 * the parameters and records them, even when null, in the integration diagnostic. If they exist,
 * it builds a GooglePlayGamesImpl from the service context and installs it into the wrapper
 * singleton. Returning false leaves the wrapper on its fake delegate.
 */
package games.my.mrgs.authentication.google.play.internal;

import android.content.Context;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.authentication.google.play.MRGSGooglePlayGames;
import games.my.mrgs.authentication.google.play.MRGSGooglePlayGamesParams;
import games.my.mrgs.internal.MRGSModule;
import games.my.mrgs.internal.MRGSModules;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;

import java.util.Map;

final class MRGSGooglePlayGameModule implements MRGSModule {

    @Override
    public boolean init(@NonNull MRGService service,
                        @NonNull MRGServiceParams commonParams,
                        @NonNull Map paramsByClass,
                        @NonNull Map settings) {
        // The diagnostic receives these params on the next line, before the null check, so a
        // missing or disabled configuration is recorded too.
        MRGSGooglePlayGamesParams legacyParams = GooglePlayUtils.findGoogleParams(paramsByClass, settings);
        ((GooglePlayGamesDiagnostic) MRGSIntegrationCheck.getDiagnosticInfo(GooglePlayGamesDiagnostic.class)).setParams(legacyParams);
        if (legacyParams == null) {
            return false;
        }

        // The context comes from the MRGServiceImpl behind the service interface.
        Context context = ((MRGServiceImpl) service).getContext();
        // The singleton returned by getInstance is cast to GooglePlayGamesWrapper, and this
        // instance becomes its delegate for all later calls.
        final GooglePlayGamesImpl instance = new GooglePlayGamesImpl(context, legacyParams);
        ((GooglePlayGamesWrapper) MRGSGooglePlayGames.getInstance()).setBase(instance);
        return true;
    }

    @NonNull
    @Override
    public String getName() {
        return MRGSModules.AUTHENTICATION_GOOGLE_PLAY_GAMES.moduleName;
    }

    public String getVersion() {
        return "6.38.4";
    }

    public String getBuild() {
        return String.valueOf(11443);
    }

    @Override
    public String getVersionString() {
        // Joins version and build with a colon, giving "6.38.4:11443".
        return getVersion() + ":" + getBuild();
    }

}
