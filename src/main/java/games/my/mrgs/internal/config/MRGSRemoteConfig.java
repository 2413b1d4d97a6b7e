package games.my.mrgs.internal.config;

import androidx.annotation.Nullable;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.internal.MRGSTransferManager;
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
    private static final String ACTION = "remoteConfig";
    private static final MRGSRemoteConfig INSTANCE = new MRGSRemoteConfig();

    @Nullable
    private volatile MRGSConfig latestConfig;
    private volatile boolean cacheRead;
    private volatile boolean delegateRegistered;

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

    /** Asks the back end for the current config; the answer comes with a later batch. */
    public void fetch() {
        if (!delegateRegistered) {
            delegateRegistered = true;
            MRGSTransferManager.registerDelegate(ACTION, new MRGSTransferManager.MRGSTransferManagerDelegate() {
                @Override
                public void uploadFinished(String responseJson, MRGSMap requestParams) {
                    try {
                        JSONObject answer = new JSONObject(responseJson);
                        JSONObject config = answer.optJSONObject("response");
                        if (config != null) {
                            onConfigReceived(config);
                        } else {
                            MRGSLog.error("MRGSRemoteConfig: no config in answer " + responseJson);
                        }
                    } catch (JSONException e) {
                        MRGSLog.error("MRGSRemoteConfig: broken answer", e);
                    }
                }

                @Override
                public void uploadFailed(MRGSMap response, String error, MRGSMap requestParams) {
                    MRGSLog.error("MRGSRemoteConfig: fetch failed: " + error);
                }
            });
        }
        MRGSMap request = new MRGSMap();
        request.put("GET", new MRGSMap("action", ACTION));
        MRGSTransferManager.addToSendingBuffer(request);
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
