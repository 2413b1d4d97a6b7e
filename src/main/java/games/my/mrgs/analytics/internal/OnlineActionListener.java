package games.my.mrgs.analytics.internal;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.internal.MRGSTransferManager;

/** Hears each answer (or failure) of the back end's "online" action. */
abstract class OnlineActionListener implements MRGSTransferManager.MRGSTransferManagerDelegate {

    abstract void onOnline();

    @Override
    public void uploadFinished(String responseJson, MRGSMap requestParams) {
        onOnline();
    }

    @Override
    public void uploadFailed(MRGSMap response, String error, MRGSMap requestParams) {
        onOnline();
    }
}
