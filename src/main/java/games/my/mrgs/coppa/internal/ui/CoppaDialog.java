/*
 * Builds the COPPA flow's full-screen, non-cancelable dialog and serves as the presenter's View.
 * show() constructs the dialog, which creates a CoppaPresenter from the options, the CoppaIml
 * singleton's e-mail storage and the result receiver. It then displays the dialog and asks the
 * presenter to load content. From then on the presenter drives the screen: HTML goes into the
 * WebView, the loader overlay covers it during work, and errors appear as separate alerts. However
 * the dialog is dismissed, presenter.onDetach() follows.
 */
package games.my.mrgs.coppa.internal.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.ResultReceiver;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import games.my.mrgs.coppa.MRGSCOPPA;
import games.my.mrgs.coppa.internal.CoppaIml;

/**
 * The COPPA flow's screen: a full-screen dialog with a WebView for the pages, a loader with its
 * text over it, and alerts for errors. The back key and the pages' links go to the presenter.
 */
public final class CoppaDialog extends Dialog implements Contract.View {

    private final Contract.Presenter presenter;
    private final WebView webView;
    private final LinearLayout loader;
    private final TextView loaderText;

    @SuppressLint("SetJavaScriptEnabled")
    private CoppaDialog(Activity activity, CoppaOptions options, ResultReceiver resultReceiver) {
        super(activity, android.R.style.Theme_NoTitleBar_Fullscreen);
        // The cast holds because MRGSCOPPA.getInstance() creates a CoppaIml.
        presenter = new CoppaPresenter(this, options, ((CoppaIml) MRGSCOPPA.getInstance()).getEmailStorage(), resultReceiver);

        FrameLayout root = new FrameLayout(activity);
        root.setBackgroundColor(Color.WHITE);
        webView = new WebView(activity);
        webView.getSettings().setJavaScriptEnabled(true);
        // Page navigations go to the presenter through WebClient.
        webView.setWebViewClient(new WebClient(presenter));
        root.addView(webView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        loader = new LinearLayout(activity);
        loader.setOrientation(LinearLayout.VERTICAL);
        loader.setGravity(Gravity.CENTER);
        loader.setBackgroundColor(Color.WHITE);
        loader.addView(new ProgressBar(activity));
        loaderText = new TextView(activity);
        loaderText.setTextColor(Color.DKGRAY);
        loader.addView(loaderText);
        // Added after the WebView, so the FrameLayout draws it on top. It starts visible and hides
        // the WebView until hideLoader is called.
        root.addView(loader, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        setContentView(root);
        // Back and outside touches don't cancel the dialog. Back reaches the presenter through
        // onBackPressed instead.
        setCancelable(false);
        // Runs on every dismissal, closeDialog included, so the presenter is detached exactly once
        // per dialog.
        setOnDismissListener(dialog -> presenter.onDetach());
    }

    public static void show(Activity activity, CoppaOptions options, ResultReceiver resultReceiver) {
        CoppaDialog dialog = new CoppaDialog(activity, options, resultReceiver);
        dialog.show();
        // Called after show(), so the first page loads into a dialog that is already on screen.
        dialog.presenter.loadContent();
    }

    @Override
    public void onBackPressed() {
        presenter.onBackPressed();
    }

    @Override
    public void showLoader(String text) {
        loaderText.setText(text);
        loader.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideLoader() {
        loader.setVisibility(View.GONE);
    }

    @Override
    public void showPage(String html) {
        // A null base URL loads the HTML as a string with no origin, so relative links in it don't
        // resolve against a site.
        webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
    }

    @Override
    public void closeDialog() {
        dismiss();
    }

    @Override
    public void hideKeyboard() {
        InputMethodManager manager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.hideSoftInputFromWindow(webView.getWindowToken(), 0);
    }

    @Override
    public void showError(String title, String message) {
        // A separate alert over the dialog. Its OK button closes only the alert.
        new AlertDialog.Builder(getContext())
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
