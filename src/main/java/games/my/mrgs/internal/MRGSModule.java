package games.my.mrgs.internal;

import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;

import java.util.Map;

/** One optional part of the SDK, created by MRGSModulesManager when its class is in the app. */
public interface MRGSModule {

    /**
     * @param paramsByClass module settings objects keyed by their class
     * @param settings      settings sections of the app's settings file keyed by name (JSONObject values)
     * @return whether the module started
     */
    boolean init(MRGService service, MRGServiceParams params, Map paramsByClass, Map settings);

    String getName();

    String getVersionString();
}
