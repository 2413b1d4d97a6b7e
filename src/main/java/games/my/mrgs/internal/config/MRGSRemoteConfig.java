package games.my.mrgs.internal.config;

import androidx.annotation.Nullable;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.internal.MRGServiceImpl;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The remote config of the SDK. The latest received config is kept in user defaults, so it is
 * known from start until the back end answers again; each new config goes to the modules that
 * listen for it.
 */
public final class MRGSRemoteConfig {

    private static final String CACHE_KEY = "core.remote_config";
    private static final MRGSRemoteConfig INSTANCE = new MRGSRemoteConfig();

    @Nullable
    private volatile MRGSConfig latestConfig;
    private volatile boolean cacheRead;

    public interface OnUpdateConfigListener {
        void onConfigUpdated(MRGSConfig config);
    }

    private MRGSRemoteConfig() {
    }

    public static MRGSRemoteConfig getInstance() {
        return INSTANCE;
    }

    @Nullable
    public MRGSConfig getLatestConfig() {
        if (latestConfig == null && !cacheRead) {
            cacheRead = true;
            String cached = MRGS.getUserDefaults(CACHE_KEY, (String) null);
            if (cached != null) {
                try {
                    latestConfig = new MRGSConfig(new JSONObject(cached));
                } catch (JSONException e) {
                    MRGSLog.error("MRGSRemoteConfig: cached config is broken", e);
                }
            }
        }
        return latestConfig;
    }

    /** Takes a config the back end sent: keeps it and hands it to the modules. */
    void onConfigReceived(JSONObject json) {
        MRGSConfig config = new MRGSConfig(json);
        latestConfig = config;
        MRGS.setUserDefaults(CACHE_KEY, json.toString());
        MRGSLog.d("MRGSRemoteConfig updated: " + config);
        MRGServiceImpl.getInstance().onConfigUpdated(config);
    }
}
