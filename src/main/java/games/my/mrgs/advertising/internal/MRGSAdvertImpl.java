/*
 * Manages one cross-promo advert slot: it asks the server for a campaign, downloads the campaign's
 * files through MRGSAdvertisingLoader, and shows them with the playable, video or static
 * controller. loadContent either queues an AdvertisingCheckRequest or, inside the refresh window,
 * answers the load delegate from what is already cached. A campaign map handed to
 * processContentCheck becomes _campaign and starts the file download, and the loader reports back
 * through onContentLoaded or onContentLoadingFailed. After showing, completeReceiver clears the
 * campaign and its files. The ids of shown and crashed campaigns are kept in the "MRGSAdvertising"
 * shared preferences, so a show cut short by a close or crash can be reported on the next load.
 */
package games.my.mrgs.advertising.internal;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGService;
import games.my.mrgs.advertising.MRGSAdvert;
import games.my.mrgs.advertising.internal.controllers.PlayableAdsController;
import games.my.mrgs.advertising.internal.controllers.StaticAdsController;
import games.my.mrgs.advertising.internal.controllers.VideoAdsController;
import games.my.mrgs.advertising.internal.history.AdvertHistoryManager;
import games.my.mrgs.advertising.internal.history.WatchHistory;
import games.my.mrgs.advertising.internal.requests.AdvertisingCheckRequest;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.internal.utils.DeviceUtils;
import games.my.mrgs.utils.MRGSPair;
import games.my.mrgs.utils.MRGSSharedPreferences;
import games.my.mrgs.utils.MRGSThreadUtil;

import java.io.File;
import java.util.Map;

/**
 * Acts as the loader's delegate, so the loader's download results come back into this instance.
 */
public class MRGSAdvertImpl implements MRGSAdvert,
        MRGSAdvertisingLoader.MRGSAdvertisingLoadingDelegate {

    private final Context context;

    private boolean onlyVideo;
    private boolean html5supported = true;

    private LoadDelegate loadDelegate;
    private ShowDelegate showDelegate;

    /**
     * Value of MRGS.timeUnix() at the last check request; 0 means the next loadContent is not
     * throttled.
     */
    private int lastUpdateTime = 0;
    /**
     * Minimum gap between check requests, measured in the same units as MRGS.timeUnix().
     */
    private int updateTimeout = 1 * 60;

    private MRGSAdvertisingLoader loader;
    /**
     * The current campaign, or null when nothing has been received, or after it was shown, failed
     * or lost its cached files.
     */
    private MRGSAdvertisingCampaign _campaign;
    private final int id;
    /**
     * Gets the show result from the ad controllers on the main looper. Setting lastUpdateTime to 0
     * lets the next loadContent send a fresh request at once, and the two flags decide whether the
     * stored show id is kept.
     */
    private final ResultReceiver completeReceiver = new ResultReceiver(new Handler(Looper.getMainLooper())){

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            lastUpdateTime = 0;
            boolean uncompleted = resultData.getBoolean("games.my.mrgs.advertising.callback.uncompleted", false);
            boolean skipped = resultData.getBoolean("games.my.mrgs.advertising.callback.skipped", false);
            campaignComplete(skipped, uncompleted);
        }
    };

    public MRGSAdvertImpl(Context context, boolean onlyVideo, int id) {
        MRGSLog.vp("MRGSAdvertImpl " + onlyVideo + "id: " + id + "has context: ");
        this.context = context;
        this.loader = new MRGSAdvertisingLoader(this);
        this.onlyVideo = onlyVideo;
        this.id = id;
    }

    @Override
    public void setLoadDelegate(LoadDelegate delegate) {
        loadDelegate = delegate;
    }

    @Override
    public void setShowDelegate(ShowDelegate delegate) {
        showDelegate = delegate;
    }

    @Override
    public void loadContent() {
        MRGSLog.function();
        loadContent(null);
    }

    public void loadContent(Map adsSettings) {
        final AdsDiagnostic info = MRGSIntegrationCheck.getDiagnosticInfo(AdsDiagnostic.class);
        info.loadContent();

        MRGSLog.vp("MRGSAdvertImpl.loadContent only video: " + onlyVideo + " id: " + id);

        // Both ids are read before anything else: a stored show id means a show began but never
        // finished normally, so it is reported as the app being closed and then removed.
        final String showCampaign = getShowCampaign();
        final String crashedCampaign = getCrashedCampaign();

        if (showCampaign != null) {
            reportUncompletedCampaign(showCampaign);
            resetShowCampaign();
        }

        if (crashedCampaign != null) {
            reportCampaignCrashed(crashedCampaign);
            resetCampaignWasCrashed();
        }

        // Throttle check. If the last request was at 1000 and this call comes at 1030, then 30 <
        // 60 and the cached campaign is used; at 1060 a new request is queued.
        if (MRGS.timeUnix() - lastUpdateTime >= updateTimeout) {
            MRGSThreadUtil.invokeInBackground(() -> {

                // The time is stamped before the request is built, so calls in the next 60 units
                // take the cached path even while this request is still pending.
                lastUpdateTime = MRGS.timeUnix();

                final WatchHistory history = WatchHistory.from(AdvertHistoryManager.getInstance().getShowedAdverts());
                boolean isPortrait = DeviceUtils.isPortraitOrientation(context);
                AdvertisingCheckRequest request = new AdvertisingCheckRequest.Builder()
                        .addAdvertisingId(id)
                        .enablePlayableAds(html5supported)
                        .setUserAgent((String) DeviceUtils.getUserAgent(context).orElse(""))
                        .checkOnlyVideo(onlyVideo)
                        .setWatchHistory(history)
                        .setPortraitOrientation(isPortrait)
                        .setAdsSettings(adsSettings)
                        .build();

                MRGSTransferManager.addToSendingBuffer(request);
            });
        } else {
            // In this branch the delegate is called on the caller's thread, unlike the loader
            // callbacks, which are posted to the UI thread.
            MRGSLog.d("MRGSAdvertImpl.loadContent reached timeout");
            if (loadDelegate != null) {
                if (canShowContent()) {
                    loadDelegate.onAdvertisingLoaded();
                } else {
                    loadDelegate.onAdvertisingLoadingError();
                }
            }
        }
    }

    /**
     * Saves the campaign id before the show starts, so a process killed during the show leaves the
     * id behind for the next loadContent to report.
     */
    private void saveShowCampaign() {
        final String campaignId = _campaign != null ? _campaign.getId() : null;
        if (campaignId != null) {
            final SharedPreferences mrgsPrefs = MRGSSharedPreferences.newInstance(context, "MRGSAdvertising");
            final SharedPreferences.Editor editor = mrgsPrefs.edit();
            editor.putString("MRGSAdvertisingShowCampaign", campaignId);
            editor.apply();
        }
    }

    private void resetShowCampaign() {
        final SharedPreferences mrgsPrefs = MRGSSharedPreferences.newInstance(context, "MRGSAdvertising");
        final SharedPreferences.Editor editor = mrgsPrefs.edit();
        editor.remove("MRGSAdvertisingShowCampaign");
        editor.apply();
    }

    private String getShowCampaign() {
        final SharedPreferences mrgsPrefs = MRGSSharedPreferences.newInstance(context, "MRGSAdvertising");
        return mrgsPrefs.getString("MRGSAdvertisingShowCampaign", null);
    }

    private void resetCampaignWasCrashed() {
        final SharedPreferences mrgsPrefs = MRGSSharedPreferences.newInstance(context, "MRGSAdvertising");
        final SharedPreferences.Editor editor = mrgsPrefs.edit();
        editor.remove("MRGSAdvertisingCampaignCrash");
        editor.apply();
    }

    private String getCrashedCampaign() {
        final SharedPreferences mrgsPrefs = MRGSSharedPreferences.newInstance(context, "MRGSAdvertising");
        return mrgsPrefs.getString("MRGSAdvertisingCampaignCrash", null);
    }

    private void reportUncompletedCampaign(final String campaignId) {
        MRGSLog.function();
        AdvertisingMetrics.appWasClosed(campaignId);
    }

    private void reportCampaignCrashed(final String campaignId) {
        MRGSLog.function();
        AdvertisingMetrics.appCrashed(campaignId);
    }

    /**
     * Also drops a stale campaign: if the loader has content but the files are missing from the
     * cache dir, the leftovers are deleted and _campaign becomes null. If the loader reports
     * nothing available, the campaign is kept.
     */
    @Override
    public boolean canShowContent() {
        MRGSLog.function();
        final boolean available = loader.isContentAvailable();
        if(available && _campaign != null) {
            if(loader.exists(MRGSAdvertisingUtils.getCacheDir(context), _campaign)) {
                return true;
            }
            deleteCampaignResources(_campaign);
            _campaign = null;
        }
        return false;
    }

    private void showPlayableCampaign(Activity activity, String placement) {
        saveShowCampaign();
        PlayableAdsController.showAds(activity, _campaign, placement, completeReceiver);
    }

    private void showCampaign(Activity activity, String placement) {
        saveShowCampaign();
        // Only VIDEO campaigns register impression links before showing; any other non-playable
        // type goes to the static controller.
        if(_campaign.getType().equals(MRGSAdvertisingCampaign.ContentType.VIDEO)) {
            MRGSLog.d("Cross-promo add impression links");
            AdTrackingLinkManager.getInstance().addLinks(activity, _campaign.getImpressionLinks());
            VideoAdsController.showAds(activity, _campaign, placement, completeReceiver);
        } else {
            StaticAdsController.showAds(activity, _campaign, placement, completeReceiver);
        }
    }

    @Override
    public void showContent() {
        showContent("");
    }

    /**
     * Does nothing when no campaign can be shown, and in that case the show delegate is not
     * called.
     */
    @Override
    public void showContent(String placement) {
        MRGSLog.function();
        final AdsDiagnostic info = MRGSIntegrationCheck.getDiagnosticInfo(AdsDiagnostic.class);
        info.showContent();

        Activity currentActivity = MRGService.getInstance().getCurrentActivity();
        if(canShowContent() && _campaign != null) {
            if(_campaign.getType() == MRGSAdvertisingCampaign.ContentType.PLAYABLE) {
                showPlayableCampaign(currentActivity, placement);
            } else {
                showCampaign(currentActivity, placement);
            }
        }
    }

    // | ---------------------------------------------------------------------------------------- |
    // | MARK :  MRGSAdvertisingLoader loading delegate
    // | ---------------------------------------------------------------------------------------- |
    @Override
    public void onContentLoaded() {

        // If the loader still reports nothing available after finishing, no load callback is sent
        // at all.
        MRGSLog.vp("MRGSAdvertising content loaded");
        if(loader.isContentAvailable()) {
            MRGSThreadUtil.runOnUiThread(() -> {
                if (loadDelegate != null) {
                    loadDelegate.onAdvertisingLoaded();
                }
            });
        }
    }

    @Override
    public void onContentLoadingFailed(FileLoader.LoadingStatus status) {
        MRGSLog.error("MRGSAdvertising can not load content " + status);
        MRGSThreadUtil.runOnUiThread(() -> {
            if (loadDelegate != null) {
                loadDelegate.onAdvertisingLoadingError();
            }
        });
    }

    /**
     * Turns a check response into a campaign; a map that parses to null leaves the current
     * campaign as it is.
     */
    public void processContentCheck(MRGSMap response) {
        processCampaign(MRGSAdvertisingCampaign.fromMRGSMap(response));
    }

    public void processCampaign(MRGSAdvertisingCampaign mrgsAdvertisingCampaign) {
        if (mrgsAdvertisingCampaign != null) {
            _campaign = mrgsAdvertisingCampaign;

            // The chosen image path and id are used only for the log line below; the loader gets
            // the whole campaign.
            final MRGSPair<String, String> urlAndId = MRGSAdvertisingUtils.getSuitableImagePath(
                    _campaign,
                    MRGSDevice.getInstance().getApplicationWidth(),
                    MRGSDevice.getInstance().getApplicationHeight());

            MRGSLog.d("MRGSAdvertising processContent for campaign: " + urlAndId.second +
                    ", id: " + _campaign.getId() + ", url: " + urlAndId.first);

            File cacheDir = MRGSAdvertisingUtils.getCacheDir(context);
            loader.loadContent(_campaign, cacheDir);

        } else {
            MRGSLog.d("MRGSAdvertising processContent for campaign: empty or incorrect");
        }
    }

    private void deleteCampaignResources(MRGSAdvertisingCampaign campaign) {
        File cacheDir = MRGSAdvertisingUtils.getCacheDir(context);
        loader.removeContent(campaign, cacheDir);
    }

    /**
     * Runs in this order: keep the stored show id if the show was uncompleted, otherwise remove
     * it; delete the files; clear the campaign; then tell the show delegate, which is notified
     * even when no campaign was set.
     */
    private void campaignComplete(boolean skipped, boolean uncompleted) {
        if(_campaign != null) {
            if(!uncompleted) {
                resetShowCampaign();
            }
            MRGSLog.d("MRGSAdvertising campaignComplete id: " + _campaign.getId() + " skipped: " + skipped);
            deleteCampaignResources(_campaign);
            _campaign = null;
        }
        if(showDelegate != null) {
            showDelegate.onAdvertisingFinished(skipped);
        }
    }

    /**
     * Sets the throttle time to now, so for the next refresh window loadContent finds no campaign
     * and reports a loading error without sending a new request.
     */
    public void onLoadingError() {
        _campaign = null;
        lastUpdateTime = MRGS.timeUnix();
        MRGSThreadUtil.runOnUiThread(() -> {
            if(loadDelegate != null) {
                loadDelegate.onAdvertisingLoadingError();
            }
        });
    }
}
