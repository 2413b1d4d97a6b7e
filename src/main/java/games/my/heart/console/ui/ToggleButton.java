/*
 * A button holding an on/off flag that flips on each click and reports real changes to one
 * optional listener.
 */
package games.my.heart.console.ui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

public class ToggleButton extends AppCompatButton {
    public interface OnStateChangeListener {
        void onStateChanged(ToggleButton button);
    }

    private boolean on;
    private OnStateChangeListener stateChangeListener;

    public ToggleButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init();
    }

    public ToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    private void init() {
        // Clicks go through setOn, so overrides such as the one in LogTypeButton also run on
        // click.
        setOnClickListener((v) -> setOn(!on));
    }

    private void notifyStateChanged() {
        if (stateChangeListener != null)
            stateChangeListener.onStateChanged(this);
    }

    public boolean isOn() {
        return on;
    }

    public void setOn(boolean on) {
        // Setting the current value does nothing, so the listener fires only on an actual change;
        // a new button starts off.
        if (this.on == on)
            return;

        this.on = on;
        notifyStateChanged();
    }

    /**
     * Only one listener is kept; a later call replaces it and null removes it.
     */
    public void setOnStateChangeListener(OnStateChangeListener listener) {
        this.stateChangeListener = listener;
    }
}
