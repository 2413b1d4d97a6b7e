/*
 * Keeps one slider of ad campaigns (RollerAds) for the showcase: it gets a slider from the server,
 * saves it, preloads its campaign files into a cache directory, reports load success or failure to
 * registered delegates, and tells a listener how many recipients are new since the slider was last
 * shown. A load starts with loadContent, which either reuses the stored slider while it is under
 * six hours old or sends a request. The server reply comes back through processContentCheck or
 * onRequestFailure, and file preloading reports through onContentLoaded or onContentLoadingFailed.
 * While isDownloadRun is set, further loads are ignored. Showing the showcase saves the current
 * slider as shown, and that copy is the baseline for the next new-content count.
 */
package games.my.mrgs.showcase.internal;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGService;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.internal.config.MRGSConfig;
import games.my.mrgs.internal.config.MRGSRemoteConfig;
import games.my.mrgs.internal.config.ShowcaseConfig;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.internal.utils.DeviceUtils;
import games.my.mrgs.showcase.MRGSShowcase;
import games.my.mrgs.showcase.internal.data.Campaign;
import games.my.mrgs.showcase.internal.data.CampaignLoader;
import games.my.mrgs.showcase.internal.data.FileLoader;
import games.my.mrgs.showcase.internal.data.RollerAds;
import games.my.mrgs.showcase.internal.data.TitleManager;
import games.my.mrgs.showcase.internal.data.storage.ShowcaseStorage;
import games.my.mrgs.showcase.internal.history.HistoryManager;
import games.my.mrgs.showcase.internal.history.WatchHistory;
import games.my.mrgs.showcase.internal.metrics.AdsMetrics;
import games.my.mrgs.showcase.internal.requests.RollerAdsRequest;
import games.my.mrgs.showcase.internal.requests.RollerAdsTestRequest;
import games.my.mrgs.showcase.internal.ui.showcase.ShowcaseActivity;
import games.my.mrgs.showcase.internal.utils.AdsUtils;
import games.my.mrgs.showcase.internal.utils.FileUtils;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.MRGSThreadUtil;
import games.my.mrgs.utils.optional.Consumer;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class MRGSShowcaseImpl extends MRGSShowcase implements CampaignLoader.CampaignLoaderListener,
		MRGSRemoteConfig.OnUpdateConfigListener
{
	/**
	 * Age limit for a stored slider: loadContentIfNeed sends a new request once the saved
	 * timestamp is this old or older.
	 */
	private static final long ADS_UPDATE_TIMEOUT = TimeUnit.HOURS.toMillis(6);

	private final Context context;
	private final ShowcaseStorage storage;
	private final CampaignLoader loader;
	/**
	 * Raw list of LoadDelegate instances, cast on use; notifications iterate over a copy so a
	 * delegate may add or remove itself during a callback.
	 */
	private final List loadDelegates = new ArrayList();

	private RollerAds rollerAds;
	/**
	 * Set when a load starts and cleared when the stored slider is reused or a server reply or
	 * failure arrives; while set, loadContent returns at once.
	 */
	private boolean isDownloadRun = false;
	/**
	 * New-recipient count from the last notifyHasNewContent, kept so a listener registered later
	 * can still receive it.
	 */
	private int newContents = 0;
	private OnNewContentListener newContentListener;
	private OnShowListener showListener;
	/**
	 * Set when new content was found but no listener was registered; setNewContentListener
	 * delivers it once and clears it.
	 */
	private boolean hasNewContent;
	/**
	 * True for a forced load; notifyHasNewContent reports nothing until a later non-forced
	 * loadContent resets it.
	 */
	private boolean isForceDownloading = false;
	private TitleManager titleManager;

	/**
	 * Campaign id for test mode, -1 meaning off; when set, loads use the test request and a stored
	 * slider with another id is not reused.
	 */
	private int testRollerAdsId = -1;
	private boolean isDebugModeEnabled = false;

	/**
	 * Restores the last saved slider from storage, so canShowContent and loadContent can use it
	 * before any network reply; updateStorage runs before that read.
	 */
	public MRGSShowcaseImpl(Context context)
	{
		this.context = context;
		storage = new ShowcaseStorage(context);
		storage.updateStorage();
		rollerAds = storage.readLastLoadedRollerAds();
		loader = new CampaignLoader(this);
	}

	public void addLoadDelegate(LoadDelegate delegate)
	{
		loadDelegates.add(delegate);
	}

	public void removeLoadDelegate(LoadDelegate delegate)
	{
		loadDelegates.remove(delegate);
	}

	/**
	 * Returns null while remote config has produced no config yet.
	 */
	public ShowcaseConfig getConfig()
	{
		final MRGSConfig config = MRGSRemoteConfig.getInstance().getLatestConfig();
		return config != null ? config.getShowcaseConfig() : null;
	}

	/**
	 * A new-content count found before any listener existed is delivered here at once, and only
	 * once.
	 */
	@Override
	public void setNewContentListener(OnNewContentListener listener)
	{
		newContentListener = listener;
		if (hasNewContent && listener != null) {
			listener.onNewContent(newContents);
			hasNewContent = false;
		}
	}

	@Override
	public void setShowListener(OnShowListener listener)
	{
		showListener = listener;
	}

	/**
	 * The diagnostic records the call even when a load is already running. A non-forced call with
	 * a stored slider goes through the freshness check; otherwise a request is sent.
	 */
	public void loadContent(final boolean isForce)
	{
		MRGSLog.function();
		final ShowcaseDiagnostic diagnostic = (ShowcaseDiagnostic) MRGSIntegrationCheck.getDiagnosticInfo(ShowcaseDiagnostic.class);
		diagnostic.loadContent();
		if (isDownloadRun) {
			return;
		}
		isDownloadRun = true;
		isForceDownloading = isForce;
		if (rollerAds != null && ! isForce) {
			loadContentIfNeed(rollerAds);
		} else {
			loadContentForce();
		}
	}

	/**
	 * Reuses the stored slider while it is under six hours old: saved 2 h ago gives timePassed
	 * 7,200,000 ms, below 21,600,000, so no request is sent. The run then ends here: delegates get
	 * success at once if the files are present, or a preload starts otherwise, and new content is
	 * counted again.
	 */
	private void loadContentIfNeed(final RollerAds rollerAds)
	{
		// In test mode a stored slider whose id differs from the test id is never reused, whatever
		// its age.
		if (testRollerAdsId > -1 && ! String.valueOf(testRollerAdsId).equals(rollerAds.getId())) {
			loadContentForce();
			return;
		}

		final long lastUpdateTime = storage.readTimestamp();
		final long timePassed = System.currentTimeMillis() - lastUpdateTime;
		if (timePassed >= ADS_UPDATE_TIMEOUT) {
			loadContentForce();
		} else {
			MRGSLog.vp(TAG + " content already loaded");
			isDownloadRun = false;
			if (! loadDelegates.isEmpty()) {
				if (canShowContent()) {
					notifyLoadDelegateSuccess(rollerAds);
				} else {
					final File targetDir = AdsUtils.getCacheDir(context);
					loader.preLoadContent(rollerAds, targetDir);
				}
			}
			notifyHasNewContent();
		}
	}

	/**
	 * Sends a slider request carrying the history of adverts already shown; MRGSShowcaseModule
	 * routes the reply to processContentCheck or onRequestFailure.
	 */
	private void loadContentForce()
	{
		final WatchHistory watchHistory = WatchHistory.from(HistoryManager.getInstance().getShowedAdverts());
		if (testRollerAdsId > -1) {
			MRGSLog.vp(TAG + " loadContent with campaignId: " + testRollerAdsId);
			final MRGSMap request = RollerAdsTestRequest.newRequest(testRollerAdsId, watchHistory);
			MRGSTransferManager.addToSendingBuffer(request);
		} else {
			MRGSLog.vp(TAG + " loadContent");
			// The normal request needs the device user agent, which arrives asynchronously, so the
			// request is queued from the callback.
			DeviceUtils.getUserAgentAsync(context, ( Consumer<String> ) userAgent -> {
				final MRGSMap request = RollerAdsRequest.newRequest(userAgent, watchHistory);
				MRGSTransferManager.addToSendingBuffer(request);
			});
		}
	}

	/**
	 * True only when the loader reports content available and loader.exists finds the current
	 * slider in the cache directory; if it is not found there, that slider's cached files are
	 * deleted and false is returned.
	 */
	@Override
	public boolean canShowContent()
	{
		MRGSLog.function();
		if (context == null) {
			return false;
		}

		if (loader.isContentAvailable()) {
			if (rollerAds != null) {
				final File targetDir = AdsUtils.getCacheDir(context);
				if (loader.exists(rollerAds, targetDir)) {
					return true;
				} else {
					deleteSliderResources(rollerAds);
				}
			}
		}

		return false;
	}

	@Override
	public void showContent()
	{
		MRGSLog.function();
		final Activity activity = MRGService.getInstance().getCurrentActivity();
		if (activity != null) {
			showContent(activity);
		}
	}

	/**
	 * Saves the slider as shown before starting the activity, so the next new-content count
	 * compares against it.
	 */
	private void showContent(Activity activity)
	{
		final ShowcaseDiagnostic diagnostic = (ShowcaseDiagnostic) MRGSIntegrationCheck.getDiagnosticInfo(ShowcaseDiagnostic.class);
		diagnostic.showContent();

		storage.saveShowedRollerAds(rollerAds);
		ShowcaseActivity.start(activity);
	}

	/**
	 * Reports the close metric for the current slider, if any, and then tells the show listener.
	 */
	public void onShowCompleted()
	{
		if (rollerAds != null) {
			AdsMetrics.appWasClosed(rollerAds.getId());
		}
		if (showListener != null) {
			showListener.onShowFinished();
		}
	}

	/**
	 * Delegates are notified on the UI thread, and the slider is saved as shown only when at least
	 * one delegate is registered.
	 */
	@Override
	public void onContentLoaded(String campaignId)
	{
		MRGSLog.vp(TAG + " content loaded");
		if (rollerAds != null && loader.isContentAvailable()) {
			MRGSThreadUtil.runOnUiThread(() -> {
				if (! loadDelegates.isEmpty()) {
					storage.saveShowedRollerAds(rollerAds);
					notifyLoadDelegateSuccess(rollerAds);
				}
			});
		}
	}

	@Override
	public void onContentLoadingFailed(String campaignId, FileLoader.LoadingStatus loadingStatus)
	{
		MRGSLog.error(TAG + " can not load content " + loadingStatus);
		// Any preload failure reaches every delegate as a load error, on the UI thread.
		MRGSThreadUtil.runOnUiThread(this::notifyLoadDelegateError);
	}

	/* content processing */
	public void processContentCheck(final JSONObject slider)
	{
		// Cleared first so a malformed reply still ends the run; a parse or processing exception
		// is only logged and no delegate is told.
		isDownloadRun = false;
		try {
			processSlider(new RollerAds(slider));
			notifyHasNewContent();
		} catch (Exception e) {
			MRGSLog.error(TAG + " couldn't process content, cause: ", e);
		}
	}

	/**
	 * Drops cached files that are no longer needed, replaces the slider, saves it, then preloads
	 * its files; preload results arrive through onContentLoaded or onContentLoadingFailed.
	 */
	private void processSlider(RollerAds newRollerAds)
	{
		clearCacheIfNeed(newRollerAds, rollerAds);
		rollerAds = newRollerAds;
		MRGSLog.vp(TAG + " processContent for slider id: " + rollerAds.getId());
		storage.saveLastLoadedRollerAds(rollerAds);
		if (context != null) {
			final File targetDir = AdsUtils.getCacheDir(context);
			loader.preLoadContent(rollerAds, targetDir);
		}
	}

	/**
	 * lhs is the incoming slider and rhs the current one. With a different id, the stored slider
	 * and all files of the current one are removed; with the same id, only campaigns missing from
	 * the new slider lose their files, so old {A,B,C} against new {B,C,D} deletes A.
	 */
	private void clearCacheIfNeed(RollerAds lhs, RollerAds rhs)
	{
		if (rhs == null) {
			//cold start, we have no slider
		} else if (! rhs.getId().equals(lhs.getId())) {
			//slider changed, drop the previous one
			storage.clearLastLoadedRollerAds();
			sliderComplete();
		} else {
			Set contents = new HashSet();
			for (final Campaign content : lhs.getCampaigns()) {
				contents.add(content.getId());
			}

			List<Campaign> obsolete = new ArrayList<>();
			for (final Campaign content : rhs.getCampaigns()) {
				if (! contents.contains(content.getId())) {
					obsolete.add(content);
				}
			}

			for (final Campaign content : obsolete) {
				deleteCampaignResources(content);
			}
		}
	}

	// slider complete is called by server response
	private void sliderComplete()
	{
		MRGSLog.function();
		if (rollerAds != null) {
			MRGSLog.vp(TAG + " sliderComplete id: " + rollerAds.getId());
			deleteSliderResources(rollerAds);
			rollerAds = null;
		}
	}

	private void deleteSliderResources(RollerAds rollerAds)
	{
		for (final Campaign content : rollerAds.getCampaigns()) {
			deleteCampaignResources(content);
		}
	}

	private void deleteCampaignResources(Campaign campaign)
	{
		if (context != null) {
			final File targetDir = AdsUtils.getCacheDir(context);
			loader.removeContent(campaign, targetDir);
		}
	}

	/**
	 * Counts recipient ids in the new slider that the old one lacks; with no old slider or a
	 * different slider id, every distinct recipient counts. For example, new {1,2,3} against old
	 * {2,3} gives 1. A duplicate recipient id in the new slider counts once.
	 */
	int compareContent(RollerAds newRollerAds, RollerAds oldRollerAds)
	{
		Set<Integer> newContents = new HashSet<>();
		for (Campaign newContent : newRollerAds.getCampaigns()) {
			newContents.add(newContent.getRecipientId());
		}
		if (oldRollerAds == null) {
			return newContents.size();
		}
		if (! newRollerAds.getId().equals(oldRollerAds.getId())) {
			return newContents.size();
		}
		Map oldContents = new TreeMap();
		for (Campaign oldContent : oldRollerAds.getCampaigns()) {
			oldContents.put(oldContent.getRecipientId(), oldContent);
		}
		int diff = 0;
		for (Integer newContent : newContents) {
			if (! oldContents.containsKey(newContent)) {
				diff++;
			}
		}
		return diff;
	}

	/* listeners from server requests */
	public void onRequestFailure(MRGSMap response, String cause, MRGSMap request)
	{
		MRGSLog.d(TAG + " onRequestFailure, cause: " + cause);
		// Ends the run so the next loadContent can retry, then reports the error to delegates on
		// the UI thread.
		isDownloadRun = false;
		MRGSThreadUtil.runOnUiThread(this::notifyLoadDelegateError);
	}

	/**
	 * Compares the current slider with the copy saved under its id when it was last shown. A
	 * positive count goes to the listener on the UI thread, or sets hasNewContent until a listener
	 * is set.
	 */
	private void notifyHasNewContent()
	{
		if (isForceDownloading) {
			return;
		}
		if (rollerAds != null) {
			final RollerAds oldRollerAds = storage.readShowedRollerAds(rollerAds.getId());
			newContents = compareContent(rollerAds, oldRollerAds);
			if (newContents > 0) {
				MRGSThreadUtil.runOnUiThread(() -> {
					if (newContentListener != null) {
						newContentListener.onNewContent(newContents);
					} else {
						hasNewContent = true;
					}
				});
			}
		}
	}

	public boolean isDebugModeEnabled()
	{
		return isDebugModeEnabled;
	}

	/**
	 * Resets test mode, the in-memory slider, stored data and the cache directory.
	 */
	@Override
	public void clearLoadedData()
	{
		testRollerAdsId = -1;
		rollerAds = null;
		storage.reset();
		clearCache();
	}

	@Override
	public void clearCache()
	{
		FileUtils.deleteDirectory(AdsUtils.getCacheDir(context));
	}

	/* load and preload delegates */
	private void notifyLoadDelegateSuccess(RollerAds rollerAds)
	{
		final ArrayList copy = new ArrayList(loadDelegates); //avoid ConcurrentModificationException
		for (final Object delegate : copy) {
			((LoadDelegate) delegate).onAdvertisingLoaded(rollerAds);
		}
	}

	private void notifyLoadDelegateError()
	{
		final ArrayList copy = new ArrayList(loadDelegates); //avoid ConcurrentModificationException
		for (final Object listener : copy) {
			((LoadDelegate) listener).onAdvertisingLoadingError();
		}
	}

	@Override
	public void onConfigUpdated(MRGSConfig config)
	{
		// A title image loads only when the config has a showcase section, the header is not
		// hidden and an image URL is given.
		if (config.getShowcaseConfig() != null) {
			checkShowcaseImageTitle(config.getShowcaseConfig());
		}
	}

	/**
	 * Returns null until a config update has created a TitleManager.
	 */
	public Bitmap getTitleBitmap()
	{
		if (titleManager != null) {
			return titleManager.getTitleImage();
		} else {
			MRGSLog.d("Showcase Title Manager is null.");
			return null;
		}
	}

	private void checkShowcaseImageTitle(ShowcaseConfig showcaseConfig)
	{
		if (! showcaseConfig.shouldHideHeader() && ! MRGSStringUtils.isEmpty(showcaseConfig.getImgUrl())) {
			titleManager = new TitleManager(showcaseConfig.getImgUrl());
			titleManager.loadTitleImageFile();
		} else {
			MRGSLog.d("Title Load not needed!!!");
		}
	}

	/**
	 * Load-outcome callbacks; success carries the slider that is ready to show.
	 */
	public interface LoadDelegate {
		void onAdvertisingLoaded(RollerAds rollerAds);

		void onAdvertisingLoadingError();
	}
}
