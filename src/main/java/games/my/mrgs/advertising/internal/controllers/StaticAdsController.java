/*
 * Shows a static image ad as a fragment dialog over the calling activity. showAds puts the
 * campaign, payload and result receiver into the fragment's arguments and shows it. The controller
 * is built with that fragment and its arguments, and on onViewCreated it loads the cached campaign
 * image on a background thread. When the image is ready it is sized and shown along with the close
 * button, and the show event is sent; a failed load only records a metric. Image clicks open the
 * campaign link, gated by a start delay and by onResume, and close reports to the result receiver.
 */
package games.my.mrgs.advertising.internal.controllers;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;

import androidx.core.os.BundleCompat;

import com.safedk.android.utils.Logger;

import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.advertising.internal.AdvertisingMetrics;
import games.my.mrgs.advertising.internal.CommonEventSender;
import games.my.mrgs.advertising.internal.MRGSAdvertisingCampaign;
import games.my.mrgs.advertising.internal.MRGSAdvertisingUtils;
import games.my.mrgs.advertising.internal.StaticAdsFragment;
import games.my.mrgs.internal.utils.ThreadUtils;
import games.my.mrgs.utils.MRGSImageUtils;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.optional.Optional;

import java.lang.ref.WeakReference;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

public class StaticAdsController {

    /**
     * Holds the loaded drawable once the background load succeeds; empty until then.
     */
    private Optional imageBanner = Optional.empty();
    private WeakReference weakFragment;

    private MRGSAdvertisingCampaign campaign;
    private final ResultReceiver resultReceiver;
    private CommonEventSender eventSender;
    private String url;
    /**
     * False until onResume; an image click turns it off again, so there is one click per resume.
     */
    private boolean bannerClickEnabled;
    /**
     * Wall-clock time before which image clicks are ignored: construction time plus the campaign's
     * click delay, so with a 3 s delay taps in the first 3 s do nothing.
     */
    private long disableClicksUntil;

    public StaticAdsController(StaticAdsFragment fragment, Bundle arguments) {
        // Set first: the error paths below close through it.
        weakFragment = new WeakReference(fragment);
        resultReceiver = BundleCompat.getParcelable(arguments, "result_receiver", ResultReceiver.class);
        // Each bad argument closes as uncompleted. close clears the fragment reference, so a later
        // onViewCreated returns early and campaign is never read while null.
        if (resultReceiver == null) {
            MRGSLog.d("StaticAdsController can not extract result receiver from intent");
            close(true);
            return;
        }
        String campaignAsMap = arguments.getString("campaign");
        if (campaignAsMap == null) {
            MRGSLog.d("StaticAdsController can not extract campaign from intent");
            close(true);
            return;
        }
        String payload = arguments.getString("payload");
        campaign = MRGSAdvertisingCampaign.fromMRGSMap(MRGSJson.mapWithString(campaignAsMap));
        if (campaign == null) {
            MRGSLog.d("StaticAdsController can not extract campaign from json");
            close(true);
            return;
        }

        eventSender = new CommonEventSender(campaign, payload);
        disableClicksUntil = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(campaign.getClickInSeconds());
        url = campaign.getLink();
    }

    public static void showAds(Activity activity, MRGSAdvertisingCampaign campaign, String payload, ResultReceiver receiver) {
        if (activity == null) {
            return;
        }
        if (activity.isDestroyed()) {
            return;
        }
        FragmentManager fragmentManager = activity.getFragmentManager();

        StaticAdsFragment newFragment = new StaticAdsFragment();
        Bundle arguments = new Bundle();
        arguments.putString("campaign", campaign.toMRGSMap().asJsonString());
        arguments.putString("payload", payload);
        arguments.putParcelable("result_receiver", receiver);
        newFragment.setArguments(arguments);
        // The fragment is tagged with this class's simple name.
        newFragment.show(fragmentManager, StaticAdsController.class.getSimpleName());
    }

    public void onViewCreated() {
        StaticAdsFragment fragment = (StaticAdsFragment) weakFragment.get();
        if (fragment == null) {
            return;
        }
        loadData();
    }

    public void onBackPressed() {
        onCloseButtonClick();
    }

    public void onCloseButtonClick() {
        // No countdown guards closing here, and it always reports uncompleted as false.
        close(false);
    }

    public void onImageClick() {
        // Both the click delay and the per-resume flag must pass. The flag is cleared even when no
        // browser is found, because openStoreLink catches that error itself.
        if (System.currentTimeMillis() < disableClicksUntil || !bannerClickEnabled) {
            return;
        }
        openStoreLink();
        bannerClickEnabled = false;
    }

    public void onResume() {
        bannerClickEnabled = true;
    }

    private void loadData() {
        StaticAdsFragment fragment = (StaticAdsFragment) weakFragment.get();
        if (fragment == null) return;

        String imagePath = MRGSAdvertisingUtils.getImageLocalFilePath(MRGSAdvertisingUtils.getCacheDir(fragment.getActivity()), campaign);
        // With a null path nothing is loaded and no show event is sent.
        if (imagePath != null) {
            loadImageBannerFromPath(imagePath);
        }

        MRGSLog.d("StaticAdsController show campaign id: " + campaign.getId() + " image path: " + imagePath);
    }

    private Callable createLoadingImageTask(String filePath) {
        return () -> {
            StaticAdsFragment fragment = (StaticAdsFragment) weakFragment.get();
            Rect bounds = MRGSImageUtils.getBitmapSize(filePath);
            boolean imageDecodable = !bounds.isEmpty();
            if (!imageDecodable || fragment == null || fragment.isDetached()) {
                return null;
            }
            MRGSDevice device = MRGSDevice.getInstance();
            int screenWidth = device.getScreenWidth();
            int screenHeight = device.getScreenHeight();
            Bitmap bitmap = MRGSImageUtils.loadScaledBitmapFromFilePath(filePath, bounds.width(), bounds.height(), screenWidth, screenHeight);
            if (bitmap == null) {
                return null;
            }
            Thread.sleep(100);
            BitmapDrawable banner = new BitmapDrawable(fragment.getActivity().getResources(), bitmap);
            return banner;
        };
    }

    private void loadImageBannerFromPath(String filePath) {
        Callable task = createLoadingImageTask(filePath);
        ThreadUtils.invokeInBackground(task, result -> {
            // The task returns null for an unreadable image, a gone or detached fragment, or a
            // failed decode; without a drawable, the load is recorded as a content loading error.
            if (result.isPresent()) {
                imageBanner = result;
                StaticAdsFragment fragment = (StaticAdsFragment) weakFragment.get();
                if (imageBanner.isPresent() && fragment != null) {
                    // The view is positioned from the scaled bitmap's pixel size before the
                    // drawable is set.
                    fragment.positionImageView(((BitmapDrawable) imageBanner.get()).getBitmap().getWidth(), ((BitmapDrawable) imageBanner.get()).getBitmap().getHeight());
                    fragment.showImageAdDrawable((Drawable) imageBanner.get());
                    fragment.showCloseButton();

                    // The show event is sent only after the image has been handed to the fragment.
                    if (eventSender != null) {
                        Context context = fragment.getActivity();
                        eventSender.onShow(context);
                    }
                }
                return;
            }

            AdvertisingMetrics.contentLoadingError(campaign.getId());
        });
    }

    /**
     * Only the dialog is dismissed. The host activity keeps running, and skipped is always
     * reported false. The fragment is let go, so that later calls find it gone.
     */
    private void close(boolean isAdsUncompleted) {
        StaticAdsFragment fragment = (StaticAdsFragment) weakFragment.get();
        if (fragment == null) return;
        fragment.dismiss();
        weakFragment.clear();
        // resultReceiver is null only when the constructor failed to read it, so nothing is
        // reported then.
        if (resultReceiver == null) return;

        Bundle bundle = new Bundle();
        bundle.putBoolean("games.my.mrgs.advertising.callback.skipped", false);
        bundle.putBoolean("games.my.mrgs.advertising.callback.uncompleted", isAdsUncompleted);
        resultReceiver.send(Activity.RESULT_OK, bundle);
    }

    private void openStoreLink() {
        StaticAdsFragment fragment = (StaticAdsFragment) weakFragment.get();
        if (fragment == null) {
            return;
        }

        // The click event is sent before the intent starts, so it is counted even when no browser
        // handles the link.
        try {
            MRGSLog.vp("MRGSAdvertising openStoreLink: " + url);
            if (eventSender != null) {
                Context context = fragment.getActivity();
                eventSender.onClick(context);
            }
            safedk_Fragment_startActivity(fragment, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException error) {
            MRGSLog.vp("MRGSAdvertising openStoreLink error: browser not found");
        }
    }

    /**
     * Starts the intent from the fragment after logging the call; a null intent is skipped.
     */
    public static void safedk_Fragment_startActivity(Fragment fragment, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Fragment;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        fragment.startActivity(intent);
    }
}
