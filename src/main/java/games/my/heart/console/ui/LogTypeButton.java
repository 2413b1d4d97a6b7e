package games.my.heart.console.ui;

import android.content.Context;
import android.util.AttributeSet;

import java.util.Locale;

public class LogTypeButton extends ToggleButton {
    private int count;

    public LogTypeButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init();
    }

    public LogTypeButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    private void init() {
        // Starts at a value no real count equals, so the first call below 999 always writes text.
        count = Integer.MAX_VALUE;
    }

    @Override
    public void setOn(boolean on) {
        super.setOn(on);

        // Off buttons stay visible but dimmed to a quarter opacity.
        setAlpha(on ? 1.0F : 0.25F);
    }

    public void setCount(int count) {
        int prev = this.count;
        if (prev == count)
            return;

        // Counts of 999 or more show "999+". Text is rewritten only on the first call or when crossing
        // from below, e.g. 998 to 5000 to 7000 writes it once.
        if (count < 999) {
            setText(String.format(Locale.ROOT, "%d", count));
        } else if (prev < 999 || prev == Integer.MAX_VALUE) {
            setText(String.format(Locale.ROOT, "%d+", 999));
        }

        this.count = count;
    }
}
