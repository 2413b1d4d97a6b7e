/*
 * Runs a full-screen playable ad: a WebView loads a cached HTML ad for a campaign that arrives in
 * a Bundle, while two countdown timers gate the close button and delay the show event. showAds
 * packs the campaign, payload and result receiver into a Bundle and starts PlayableAdsActivity.
 * The controller is built with a PlayableAdsFragment and its arguments, and expects onViewCreated,
 * onPause, onResume and button presses from it. The fragment is held only weakly, and every UI
 * helper returns quietly once it is gone. Page scripts reach openStoreLink through the JavaScript
 * bridge, and each way out (close button, back press, page error, bad arguments) goes through
 * close, which reports to the result receiver.
 */
package games.my.mrgs.advertising.internal.controllers;

import android.app.Activity;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.ResultReceiver;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.os.BundleCompat;

import com.safedk.android.utils.Logger;

import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGService;
import games.my.mrgs.advertising.internal.AdvertisingMetrics;
import games.my.mrgs.advertising.internal.CommonEventSender;
import games.my.mrgs.advertising.internal.MRGSAdvertisingCampaign;
import games.my.mrgs.advertising.internal.MRGSAdvertisingUtils;
import games.my.mrgs.advertising.internal.PlayableAdsActivity;
import games.my.mrgs.advertising.internal.PlayableAdsFragment;
import games.my.mrgs.internal.utils.ThreadUtils;
import games.my.mrgs.utils.MRGSImageUtils;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.MRGSStringUtils;

import java.lang.ref.WeakReference;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

public class PlayableAdsController {

    /**
     * Whole seconds left on the close countdown, floored from the last tick; onResume restarts the
     * countdown from it, so a pause at 4.7 s left resumes with a 4 s timer.
     */
    private int secondsLeft;
    /**
     * Set only when the close countdown finishes and reset to false on every tick, so close
     * presses and back presses are ignored until then.
     */
    private boolean closeButtonEnabled;
    /**
     * Close countdown length from the campaign; it is also the full span the close button's
     * progress is measured against.
     */
    private int skipSeconds;
    /**
     * Seconds until the show event is sent; one-second ticks write the remaining time back here,
     * so a timer rebuilt after a pause continues rather than restarting.
     */
    private int sendingShowEventCountdown;
    private CountDownTimer closeButtonTimer;
    private CountDownTimer sendCampaignShowEventTimer;
    private String url;
    /**
     * False until onResume; opening a link turns it off again, so the page can open at most one
     * link per resume.
     */
    private boolean bannerClickEnabled;

    /**
     * Held weakly so the controller does not keep a dismissed fragment alive; close clears it,
     * after which every helper below does nothing.
     */
    private WeakReference weakFragment;
    private MRGSAdvertisingCampaign campaign;
    private CommonEventSender eventSender;
    private final ResultReceiver resultReceiver;

    public PlayableAdsController(PlayableAdsFragment fragment, Bundle arguments) {
        // Set first: the error paths below close through it.
        weakFragment = new WeakReference(fragment);
        resultReceiver = BundleCompat.getParcelable(arguments, "result_receiver", ResultReceiver.class);
        // Each failure below closes as uncompleted while eventSender is still null, so no show
        // event is sent; on this first path the receiver is null too, so nothing is reported at
        // all.
        if (resultReceiver == null) {
            MRGSLog.vp("PlayableAdsController can not extract result receiver from intent");
            close(true);
            return;
        }
        String campaignAsMap = arguments.getString("campaign");
        if (campaignAsMap == null) {
            MRGSLog.vp("PlayableAdsController can not extract campaign from intent");
            close(true);
            return;
        }
        String payload = arguments.getString("payload");
        campaign = MRGSAdvertisingCampaign.fromMRGSMap(MRGSJson.mapWithString(campaignAsMap));
        if (campaign == null) {
            MRGSLog.vp("PlayableAdsController can not extract campaign from json");
            close(true);
            return;
        }

        eventSender = new CommonEventSender(campaign, payload);
        skipSeconds = campaign.getSkipSeconds();
        // The show event fires after a fraction of the skip time, truncated to whole seconds: with
        // 10 skip seconds and a send time of 0.45 this is (int) 4.5 = 4.
        sendingShowEventCountdown = (int) (skipSeconds * campaign.getSendTime());
        url = campaign.getLink();
    }

    public static void showAds(Activity activity, MRGSAdvertisingCampaign campaign, String payload, ResultReceiver resultReceiver) {
        // A null or destroyed activity makes this return silently, and the receiver never hears
        // back.
        if (activity == null) {
            return;
        }
        if (activity.isDestroyed()) {
            return;
        }
        Bundle arguments = new Bundle();
        arguments.putString("campaign", campaign.toMRGSMap().asJsonString());
        arguments.putString("payload", payload);
        arguments.putParcelable("result_receiver", resultReceiver);

        PlayableAdsActivity.start(activity, arguments);
    }

    public void onViewCreated() {
        PlayableAdsFragment fragment = (PlayableAdsFragment) weakFragment.get();
        if (fragment == null) {
            return;
        }
        WebView webView = fragment.getWebView();
        webView.setBackgroundColor(Color.BLACK);
        webView.setWebChromeClient(new ChromeClient());
        // A bridge object is registered under both names, so page code calling either FbPlayableAd
        // or mraid methods reaches the same store-link handling.
        webView.addJavascriptInterface(new JavaScriptInterface(), "FbPlayableAd");
        webView.addJavascriptInterface(new JavaScriptInterface(), "mraid");
        webView.setWebChromeClient(new ChromeClient());
        webView.setWebViewClient(new PlayableAdsWebViewClient());
        // The page can call the bridges registered above only with JavaScript enabled.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);

        // The close timer is only created here; onPageFinished starts it, so its countdown runs
        // after the ad has loaded. The show-event timer, by contrast, starts as soon as it is
        // created.
        secondsLeft = skipSeconds;
        createCloseButtonTimer(secondsLeft);
        createSendShowEventTimer(sendingShowEventCountdown);
        loadBackground();
        showProgressBar();
        loadData();
        // The close button stays hidden until onPageFinished shows it.
        hideCloseButton();
    }

    private void createCloseButtonTimer(int secondsLeft) {
        if (closeButtonTimer != null) return;

        long millisInFuture = TimeUnit.SECONDS.toMillis(secondsLeft);
        // Ticks every 16 ms so the countdown text and progress update smoothly; onFinish is what
        // enables closing.
        closeButtonTimer = new CountDownTimer(millisInFuture, 16) {
            @Override
            public void onTick(long millisUntilFinished) {
                setCloseButtonCountdown(millisUntilFinished);
            }

            @Override
            public void onFinish() {
                setCloseButtonBackground();
            }
        };
    }

    private void cancelCloseButtonTimer() {
        if (closeButtonTimer == null) return;
        closeButtonTimer.cancel();
        closeButtonTimer = null;
    }

    private void createSendShowEventTimer(int sendingShowEventCountdown) {
        TimeUnit timeUnit = TimeUnit.SECONDS;

        long millisInFuture = timeUnit.toMillis(sendingShowEventCountdown);
        // Only one timer exists at a time; after onPause nulls it, onResume builds a new one from
        // the saved remaining seconds.
        if (sendCampaignShowEventTimer != null) return;

        sendCampaignShowEventTimer = new CountDownTimer(millisInFuture, timeUnit.toMillis(1)) {
            @Override
            public void onTick(long millisUntilFinished) {
                long seconds = TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished);
                // Truncated to whole seconds: a pause at 2.6 s left resumes with a 2 s timer.
                PlayableAdsController.this.sendingShowEventCountdown = (int) seconds;
            }

            @Override
            public void onFinish() {
                PlayableAdsController.this.sendingShowEventCountdown = 0;
                // eventSender is null only when the constructor gave up; the app context does not
                // depend on the fragment still existing.
                if (eventSender != null) {
                    Context appContext = MRGService.getAppContext();
                    eventSender.onShow(appContext);
                }
            }
        }.start();
    }

    private void cancelSendShowEventTimer() {
        if (sendCampaignShowEventTimer == null) return;
        sendCampaignShowEventTimer.cancel();
        sendCampaignShowEventTimer = null;
    }

    private void loadData() {
        PlayableAdsFragment fragment = (PlayableAdsFragment) weakFragment.get();
        if (fragment == null) return;

        // The path is built from the activity's cache directory and the campaign, and the fragment
        // loads that file into the WebView.
        String filePath = MRGSAdvertisingUtils.getPlayableAdsLocalFilePath(MRGSAdvertisingUtils.getCacheDir(fragment.getActivity()), campaign);
        fragment.showAdsFromFilePath(filePath);
    }

    private void loadBackground() {
        PlayableAdsFragment fragment = (PlayableAdsFragment) weakFragment.get();
        if (fragment == null) return;

        String imagePath = MRGSAdvertisingUtils.getPlayableAdsBackground(MRGSAdvertisingUtils.getCacheDir(fragment.getActivity()), campaign);
        // A null path means there is no background image; the id and path are logged either way.
        if (imagePath != null) {
            loadImageBannerFromPath(imagePath);
        }

        MRGSLog.vp("PlayableAdsController show campaign id: " + campaign.getId() + " image path: " + imagePath);
    }

    private Callable createLoadingImageTask(String filePath) {
        // Runs on a background thread. Empty bounds mean the file could not be read as an image,
        // and the task also gives up if the fragment is gone or detached; otherwise the bitmap is
        // scaled against the screen size.
        return () -> {
            PlayableAdsFragment fragment = (PlayableAdsFragment) weakFragment.get();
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
            BitmapDrawable banner = new BitmapDrawable(fragment.getActivity().getResources(), bitmap);
            return banner;
        };
    }

    private void loadImageBannerFromPath(String filePath) {
        Callable task = createLoadingImageTask(filePath);
        ThreadUtils.invokeInBackground(task, result -> {
            if (!result.isPresent()) {
                return;
            }

            // The fragment is read again because the ad may have closed while the image was
            // decoding; nothing is shown if it is gone.
            PlayableAdsFragment fragment = (PlayableAdsFragment) weakFragment.get();
            if (!result.isPresent() || fragment == null) {
                return;
            }

            Drawable banner = (Drawable) result.get();
            fragment.showImageBackground(banner);
        });
    }

    public void onPause() {
        // Cancelling also nulls both timers, which is what makes onResume rebuild them from
        // secondsLeft and sendingShowEventCountdown.
        cancelCloseButtonTimer();
        cancelSendShowEventTimer();
    }

    public void onResume() {
        bannerClickEnabled = true;
        // On the first resume after onViewCreated the close timer still exists, so it is left for
        // onPageFinished to start; only after a pause is it recreated and started here.
        if (closeButtonTimer == null) {
            createCloseButtonTimer(secondsLeft);
            closeButtonTimer.start();
        }
        if (sendCampaignShowEventTimer == null) {
            // createSendShowEventTimer starts the new timer itself.
            createSendShowEventTimer(sendingShowEventCountdown);
        }
    }

    public void onBackPressed() {
        onCloseButtonClick();
    }

    public void onCloseButtonClick() {
        // Ignored until the close countdown has finished.
        if (closeButtonEnabled) {
            close(false);
        }
    }

    private void close(boolean isAdsUncompleted) {
        PlayableAdsFragment fragment = (PlayableAdsFragment) weakFragment.get();
        // A cleared or collected reference turns repeat calls into no-ops, so the receiver is told
        // at most once.
        if (fragment == null) return;

        fragment.dismiss();
        // Let go, so that later calls (timers, page callbacks) find the fragment gone.
        weakFragment.clear();
        if (eventSender != null) {
            Context context = fragment.getActivity();
            // Closing also sends the show event, as the countdown timer does; the sender counts
            // it once.
            eventSender.onShow(context);
        }

        if (resultReceiver != null) {
            Bundle bundle = new Bundle();
            // skipped is always false here; uncompleted is true only on the constructor error
            // paths and the page load error.
            bundle.putBoolean("games.my.mrgs.advertising.callback.skipped", false);
            bundle.putBoolean("games.my.mrgs.advertising.callback.uncompleted", isAdsUncompleted);
            resultReceiver.send(Activity.RESULT_OK, bundle);
        }

        // The host activity is finished as well, which ends the full-screen ad.
        fragment.getActivity().finish();
    }

    private void hideProgressBar() {
        PlayableAdsFragment fragment = (PlayableAdsFragment) weakFragment.get();
        if (fragment == null) return;
        fragment.hideProgressBar();
    }

    private void showProgressBar() {
        PlayableAdsFragment fragment = (PlayableAdsFragment) weakFragment.get();
        if (fragment == null) return;
        fragment.showProgressBar();
    }

    private void hideBackground() {
        PlayableAdsFragment fragment = (PlayableAdsFragment) weakFragment.get();
        if (fragment == null) return;
        fragment.hideImageBackground();
    }

    private void setCloseButtonCountdown(long millisUntilFinished) {
        TimeUnit seconds = TimeUnit.MILLISECONDS;
        // The text rounds the remaining seconds up, while the progress is measured against the
        // full skip time: with 10 skip seconds and 2500 ms left, secondsLeft is 2, the text is "3"
        // and progress is 100 - 25 = 75.
        long secondsLeft = seconds.toSeconds(millisUntilFinished);
        this.secondsLeft = (int) secondsLeft;
        float millisLeft = (float) millisUntilFinished;
        long timeInMillis = TimeUnit.SECONDS.toMillis(skipSeconds);
        int progress = 100 - (int) ((millisLeft / timeInMillis) * 100);

        // Reset on every tick, so closing only becomes possible through onFinish.
        closeButtonEnabled = false;
        long timeToHuman = secondsLeft + 1;
        String text = "" + timeToHuman;

        setCloseButtonText(text);
        setCloseButtonProgress(progress);
    }

    private void setCloseButtonText(String text) {
        PlayableAdsFragment fragment = (PlayableAdsFragment) weakFragment.get();
        if (fragment == null) return;

        fragment.setCloseButtonText(text);
    }

    private void setCloseButtonProgress(int progress) {
        PlayableAdsFragment fragment = (PlayableAdsFragment) weakFragment.get();
        if (fragment == null) return;

        fragment.setCloseButtonProgress(progress);
    }

    private void setCloseButtonBackground() {
        // Called from the close timer's onFinish; closing is enabled before the fragment check.
        closeButtonEnabled = true;
        PlayableAdsFragment fragment = (PlayableAdsFragment) weakFragment.get();
        if (fragment == null) return;

        fragment.setCloseButtonBackground();
    }

    private void showCloseButton() {
        PlayableAdsFragment fragment = (PlayableAdsFragment) weakFragment.get();
        if (fragment == null) return;
        fragment.showCloseButton();
    }

    private void hideCloseButton() {
        PlayableAdsFragment fragment = (PlayableAdsFragment) weakFragment.get();
        if (fragment == null) return;
        fragment.hideCloseButton();
    }

    private void openStoreLink(String url) {
        PlayableAdsFragment fragment = (PlayableAdsFragment) weakFragment.get();
        if (fragment == null) return;
        // The click event is sent before the intent starts. On success, further links are blocked
        // until the next onResume; if no browser is found the flag stays on, so the user can try
        // again, although the click was already counted.
        if (!bannerClickEnabled) return;

        try {
            MRGSLog.vp("MRGSAdvertising openStoreLink: " + url);
            if (eventSender != null) {
                Context context = fragment.getActivity();
                eventSender.onClick(context);
            }
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setComponent(null);
            intent.setSelector(null);
            safedk_Fragment_startActivity(fragment, intent);
            bannerClickEnabled = false;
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

    /**
     * Hooks page load events: a finished load reveals the ad and starts the close countdown, and a
     * load error closes the ad as uncompleted.
     */
    private class PlayableAdsWebViewClient extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Loading is done: the placeholder background and spinner give way to the ad, and the
            // close countdown begins (the show-event countdown runs since it was created). While
            // paused there is no timer: onResume creates and starts it.
            hideProgressBar();
            hideBackground();
            showCloseButton();
            if (closeButtonTimer != null) {
                closeButtonTimer.start();
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // The failure is recorded against the campaign before close reports the ad as
            // uncompleted.
            AdvertisingMetrics.contentLoadingError(campaign.getId());

            close(true);
        }
    }

    /**
     * Forwards page console output, with its level, to the SDK's verbose log.
     */
    private static class ChromeClient extends WebChromeClient {
        @Override
        public boolean onConsoleMessage(ConsoleMessage message) {
            MRGSLog.vp("PlayableAdsController WebView Console: " +
                    String.format("%s - %s", message.messageLevel(), message.message())
            );
            return super.onConsoleMessage(message);
        }
    }

    /**
     * The WebView calls these methods on a thread of its own, not the UI thread. openStoreUrl and
     * onCTAClick open the campaign link; open takes a URL from the page and ignores empty ones.
     */
    private class JavaScriptInterface {
        @JavascriptInterface
        public void openStoreUrl() {
            MRGSLog.d("JavaScriptInterface openStoreUrl");
            openStoreLink(url);
        }

        @JavascriptInterface
        public void onCTAClick() {
            MRGSLog.d("JavaScriptInterface onCTAClick");
            openStoreLink(url);
        }

        @JavascriptInterface
        public void open(String url) {
            MRGSLog.d("JavaScriptInterface open with url" + url);
            if (MRGSStringUtils.isNotEmpty(url)) {
                openStoreLink(url);
            }
        }
    }
}
