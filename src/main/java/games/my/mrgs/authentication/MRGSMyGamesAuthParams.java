package games.my.mrgs.authentication;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSModuleParams;

import org.json.JSONObject;

/**
 * Settings of the MyGames account: the client id on the account site, its host (empty for the
 * default) and whether the dev environment is used.
 */
public final class MRGSMyGamesAuthParams implements MRGSModuleParams {
    @Nullable
    private final String clientId;
    @Nullable
    private final String host;
    private final boolean devEnvironment;

    private MRGSMyGamesAuthParams(@Nullable String clientId, @Nullable String host, boolean devEnvironment) {
        this.clientId = clientId;
        this.host = host;
        this.devEnvironment = devEnvironment;
    }

    @NonNull
    public static MRGSMyGamesAuthParams init(@Nullable String clientId, @Nullable String host, boolean devEnvironment) {
        return new MRGSMyGamesAuthParams(clientId, host, devEnvironment);
    }

    /** From the settings file's "MyGames" section; null when it is missing or not enabled. */
    @Nullable
    public static MRGSMyGamesAuthParams fromSettings(@Nullable JSONObject section) {
        if (section == null || !section.optBoolean("enable", false)) {
            return null;
        }
        return init(section.optString("clientId"), section.optString("host"), section.optBoolean("isDevEnvironment"));
    }

    @Nullable
    public String getClientId() {
        return clientId;
    }

    @Nullable
    public String getHost() {
        return host;
    }

    public boolean isDevEnvironment() {
        return devEnvironment;
    }

    @NonNull
    @Override
    public MRGSMyGamesAuthParams copy() {
        return new MRGSMyGamesAuthParams(clientId, host, devEnvironment);
    }

    @NonNull
    @Override
    public String toString() {
        return "MRGSMyGamesAuthParams{clientId='" + clientId + "', host='" + host + "', isDevEnvironment=" + devEnvironment + '}';
    }
}
