/*
 * Lifecycle module that sets up advertising and routes cross-promo server responses to advert
 * instances. init stores the static singleton, prepares the price keeper and tracking-link
 * manager, and starts clearing old "-adtech" cache directories. It then creates the first advert
 * and registers this module for the two campaign request names, plus an online handler that runs
 * the tracking-link executor. Adverts live in a list indexed by creation order, and upload
 * callbacks pick one by the "advertisingid" sending parameter, falling back to index 0.
 */
package games.my.mrgs.advertising.internal;

import android.app.Activity;
import android.content.Context;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.advertising.MRGSAdvertisingFactory;
import games.my.mrgs.internal.MRGSLifecycleModule;
import games.my.mrgs.internal.MRGSModules;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.optional.Consumer;

import java.util.ArrayList;
import java.util.Map;

class MRGSAdvertisingModule extends MRGSLifecycleModule implements MRGSTransferManager.MRGSTransferManagerDelegate {

    /**
     * Null until init runs; isInitialized and getInstance read it without synchronization.
     */
    private static MRGSAdvertisingModule self;
    static boolean isInitialized()
    {
        return self != null;
    }
    static MRGSAdvertisingModule getInstance()
    {
        return self;
    }


    /**
     * Raw list whose index matches each advert's creation id, since MRGSAdverts passes the current
     * count as the id before appending.
     */
    private final ArrayList _mrgsAdverts = new ArrayList();
    synchronized void addAdvertising(MRGSAdvertImpl advertising) { _mrgsAdverts.add(advertising);}
    synchronized MRGSAdvertImpl getAdvertising(int index) { return (MRGSAdvertImpl) _mrgsAdverts.get(index);}
    synchronized int getAdvertisingCount() { return _mrgsAdverts.size();}

    public boolean init(final MRGService service, final MRGServiceParams params, final Map modules, final Map extendedInitParams) {

        // Assigned first, so anything reaching getInstance during the rest of init sees this
        // module instead of null.
        self = this;

        MRGSIntegrationCheck.getDiagnosticInfo(AdsDiagnostic.class);

        final Context context = ((MRGServiceImpl) service).getContext();
        MRGSPriceKeeper.getInstance().prepare(context);
        AdTrackingLinkManager.getInstance().prepare(context);
        // Runs in the background and removes only directories whose name contains "-adtech".
        MRGSAdvertisingUtils.removeAllDspAds(context);

        // Creates the first advert, which becomes index 0, the instance MRGSAdverts.getDefault
        // returns.
        MRGSAdvertisingFactory.createMRGSAdvertising(false);
        ((MRGServiceImpl) service).registerTransferManagerDelegate("iuas_check_campaign", this);
        ((MRGServiceImpl) service).registerTransferManagerDelegate("iuas_test_campaign", this);

        ((MRGServiceImpl) service).registerTransferManagerDelegate("online", new OnlineActionHandler((Consumer<Void>) aVoid -> {
            // Uses the context captured during init each time the online action fires.
            AdTrackingLinkManager.getInstance().runExecutor(context);
        }));

        return true;
    }


    @Override
    public void onAppStart(final Activity activity) {
        // Null activities are ignored, so the tracking-link manager only sees real start and stop
        // events.
        if(activity != null) {
            AdTrackingLinkManager.getInstance().onStart(activity);
        }
    }

    @Override
    public void onAppStop(final Activity activity) {
        if(activity != null) {
            AdTrackingLinkManager.getInstance().onStop(activity);
        }
    }

    @Override
    public String getName() {
        return MRGSModules.ADVERTISING.moduleName;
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
    public void uploadFinished(String loadData, MRGSMap sendingParams)
    {
        // Only requests whose sending params carry a cross_promo entry are handled here; all
        // others return immediately.
        if(!isCrossPromoRequest(sendingParams)) return;

        // Unparseable data or a missing "response" key is routed to uploadFailed, so the chosen
        // advert gets onLoadingError.
        MRGSMap map = MRGSJson.mapWithString(loadData);
        if(map == null) {
            uploadFailed(null, "invalid loadData: "+(loadData == null ? "null" : loadData), sendingParams);
            return;
        }
        if(!map.containsKey("response"))
        {
            uploadFailed(map, "response is null", sendingParams);
            return;
        }

        // With no registered adverts the response is dropped.
        if(_mrgsAdverts.size() > 0) {
            MRGSAdvertImpl advertImpl = (MRGSAdvertImpl) _mrgsAdverts.get(0);

            final Object o = sendingParams.getFromPath("SENDING_PARAMS", "advertisingid");

            // A non-Integer id, or one not below the list size, keeps the first advert.
            if(o instanceof Integer)
            {
                int index = (Integer)o;
                if(index < _mrgsAdverts.size())
                {
                    advertImpl = (MRGSAdvertImpl)_mrgsAdverts.get(index);
                }
            }

            // A "roller" response type is turned into a failure instead of being processed.
            if (map.containsKey("response_type") && "roller".equals(map.get("response_type"))) {
                uploadFailed(map, "roller not supported anymore", sendingParams);
            }
            else
            {
                // A response that is not a map is ignored without any error callback.
                if (map.get("response") instanceof MRGSMap) {
                    MRGSMap resp = (MRGSMap) map.get("response");
                    advertImpl.processContentCheck(resp);
                }
            }
        }
    }

    @Override
    public void uploadFailed(MRGSMap result, String error, MRGSMap sendingParams) {
        if(!isCrossPromoRequest(sendingParams)) return;

        MRGSLog.d("MRGSAdvertisingModule: "+error);

        // Picks the target advert the same way uploadFinished does.
        if(_mrgsAdverts.size() > 0) {
            MRGSAdvertImpl advertImpl = (MRGSAdvertImpl) _mrgsAdverts.get(0);

            final Object o = sendingParams.getFromPath("SENDING_PARAMS", "advertisingid");

            if(o instanceof Integer)
            {
                int index = (Integer)o;
                if(index < _mrgsAdverts.size())
                {
                    advertImpl = (MRGSAdvertImpl)_mrgsAdverts.get(index);
                }
            }

            if(advertImpl != null) {
                advertImpl.onLoadingError();
            }
        }
    }

    private boolean isCrossPromoRequest(MRGSMap sendingParams)
    {
        // Both conditions are required: sendingParams must be non-null and the
        // SENDING_PARAMS/cross_promo path must hold a value.
        return sendingParams != null && sendingParams.getFromPath("SENDING_PARAMS", "cross_promo") != null;
    }
}
