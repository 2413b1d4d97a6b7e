package games.my.mrgs.advertising.internal;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import games.my.mrgs.advertising.R;

/**
 * What the three ad screens share: a full-screen dialog whose back key goes to the controller, and
 * the close button (a countdown on R.drawable.ic_close_back with a progress bar, then the close
 * word on R.drawable.ic_banner_close).
 */
abstract class AdsFragment extends DialogFragment {

    private TextView closeButton;
    private ProgressBar closeProgress;
    private CharSequence closeText;

    abstract void onBackPressed();

    abstract void onCloseButtonClick();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, R.style.TranslucentTheme);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new Dialog(getActivity(), getTheme()) {
            @Override
            public void onBackPressed() {
                AdsFragment.this.onBackPressed();
            }
        };
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        closeButton = view.findViewById(R.id.close_button);
        closeProgress = view.findViewById(R.id.close_progress);
        closeText = closeButton.getText();
        closeButton.setOnClickListener(v -> onCloseButtonClick());
    }

    public void setCloseButtonText(String text) {
        closeButton.setText(text);
    }

    public void setCloseButtonProgress(int progress) {
        closeProgress.setProgress(progress);
    }

    /** The countdown is over: the button closes now. */
    public void setCloseButtonBackground() {
        closeButton.setBackgroundResource(R.drawable.ic_banner_close);
        closeButton.setText(closeText);
        closeProgress.setVisibility(View.GONE);
    }

    public void showCloseButton() {
        closeButton.setVisibility(View.VISIBLE);
    }

    public void hideCloseButton() {
        closeButton.setVisibility(View.GONE);
    }
}
