/*
 * init runs when the SDK starts. It installs the MRGSGameCenter singleton and registers this
 * module for the shared campaign-check action. After that, the transfer manager calls
 * uploadFinished or uploadFailed for every request with that action, and both first filter out
 * requests that are not the Game Center's. A well-formed answer goes to the provider's
 * proceedData. Anything else is routed through uploadFailed, so the provider receives
 * dataLoadingError.
 */
package games.my.mrgs.gc;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.gc.requests.GCCheckCampaigns;
import games.my.mrgs.internal.MRGSModule;
import games.my.mrgs.internal.MRGSModules;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.utils.MRGSJson;

import java.util.Map;

/**
 * The Game Center's module, created by the SDK's start: it creates MRGSGameCenter and hands the
 * back end's answers to its campaign check to the data provider.
 */
class MRGSGameCenterModule implements MRGSModule, MRGSTransferManager.MRGSTransferManagerDelegate {

    @Override
    public boolean init(MRGService service, MRGServiceParams params, Map paramsByClass, Map settings) {
        MRGServiceImpl serviceImpl = (MRGServiceImpl) service;
        // The instance is set before the delegate is registered, because both callbacks call
        // getInstance.
        MRGSGameCenter.setInstance(new MRGSGameCenter(serviceImpl.getContext(), params.isTestDevice()));
        serviceImpl.registerTransferManagerDelegate(GCCheckCampaigns.ACTION, this);
        return true;
    }

    @Override
    public String getName() {
        return MRGSModules.GAME_CENTER.moduleName;
    }

    @Override
    public String getVersionString() {
        return "6.38.4:11443";
    }

    @Override
    public void uploadFinished(String responseJson, MRGSMap requestParams) {
        // The adverts and the showcase send the same action: only the Game Center's requests count.
        if (!GCCheckCampaigns.isGCRequest(requestParams)) return;

        MRGSMap answer = MRGSJson.mapWithString(responseJson);
        // answer is null when the text does not parse. response must itself be a map, or the
        // answer is treated as a failure.
        Object response = answer != null ? answer.get("response") : null;
        if (response instanceof MRGSMap) {
            MRGSGameCenter.getInstance().getDataProvider().proceedData((MRGSMap) response);
        } else {
            // The parsed answer, possibly null, is passed on; the request check inside
            // uploadFailed passes again for the same request.
            uploadFailed(answer, "no response in " + responseJson, requestParams);
        }
    }

    @Override
    public void uploadFailed(MRGSMap response, String error, MRGSMap requestParams) {
        if (!GCCheckCampaigns.isGCRequest(requestParams)) return;

        MRGSLog.d("MRGSGameCenterModule: campaign check failed: " + error);
        MRGSGameCenter.getInstance().getDataProvider().dataLoadingError();
    }
}
