package games.my.mrgs.gc;

import android.content.Context;

import games.my.mrgs.gc.auth.GCCredentials;
import games.my.mrgs.gc.auth.IGCCredentials;
import games.my.mrgs.gc.data.GCCampaignsProvider;
import games.my.mrgs.gc.data.IDataProvider;
import games.my.mrgs.gc.data.StorageManager;

/**
 * The Game Center: one campaign provider for the app's life (its data, cache and subscribers
 * outlive the screen) and the player's credentials. Created by MRGSGameCenterModule when the SDK
 * starts; null before, and GCActivity then closes at once.
 */
public class MRGSGameCenter {
    private static volatile MRGSGameCenter instance;

    private final IGCCredentials credentials;
    private final IDataProvider dataProvider;

    MRGSGameCenter(Context context, boolean testMode) {
        credentials = new GCCredentials(context);
        dataProvider = new GCCampaignsProvider(new StorageManager(context), credentials, testMode);
    }

    public static MRGSGameCenter getInstance() {
        return instance;
    }

    static void setInstance(MRGSGameCenter gameCenter) {
        instance = gameCenter;
    }

    public IDataProvider getDataProvider() {
        return dataProvider;
    }

    public IGCCredentials getCredentials() {
        return credentials;
    }
}
