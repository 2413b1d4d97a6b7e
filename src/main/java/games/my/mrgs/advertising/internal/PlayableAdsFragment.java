package games.my.mrgs.advertising.internal;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import games.my.mrgs.advertising.R;
import games.my.mrgs.advertising.internal.controllers.PlayableAdsController;

/**
 * A playable ad in PlayableAdsActivity: the campaign's unpacked index.html in a WebView, over its
 * background image and a progress bar while it loads, and the close countdown.
 */
public class PlayableAdsFragment extends AdsFragment {

    private PlayableAdsController controller;
    private WebView webView;
    private ImageView image;
    private View progressBar;

    public static PlayableAdsFragment newFragmentInstance() {
        return new PlayableAdsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.playable_ads, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        webView = view.findViewById(R.id.webview);
        image = view.findViewById(R.id.image);
        progressBar = view.findViewById(R.id.progress_bar);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Made once the dialog holds the views: a controller without its arguments closes the ad
        // at once.
        controller = new PlayableAdsController(this, getArguments());
        controller.onViewCreated();
    }

    @Override
    public void onResume() {
        super.onResume();
        controller.onResume();
    }

    @Override
    public void onPause() {
        controller.onPause();
        super.onPause();
    }

    @Override
    void onBackPressed() {
        controller.onBackPressed();
    }

    @Override
    void onCloseButtonClick() {
        controller.onCloseButtonClick();
    }

    public WebView getWebView() {
        return webView;
    }

    /** The page is a file of the app's cache, which a WebView reads only when allowed to. */
    public void showAdsFromFilePath(String path) {
        webView.getSettings().setAllowFileAccess(true);
        webView.loadUrl("file://" + path);
    }

    public void showImageBackground(Drawable drawable) {
        image.setImageDrawable(drawable);
        image.setVisibility(View.VISIBLE);
    }

    public void hideImageBackground() {
        image.setVisibility(View.GONE);
    }

    public void showProgressBar() {
        progressBar.setVisibility(View.VISIBLE);
    }

    public void hideProgressBar() {
        progressBar.setVisibility(View.GONE);
    }
}
