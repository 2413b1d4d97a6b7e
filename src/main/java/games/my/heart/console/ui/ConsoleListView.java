/*
 * A ListView configured for console output, with no dividers, no overscroll effect and no
 * scrolling cache.
 */
package games.my.heart.console.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class ConsoleListView extends ListView {
    public ConsoleListView(Context context) {
        super(context);

        setupUI();
    }

    public ConsoleListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setupUI();
    }

    /**
     * Called from both constructors, so each way of building the view gets the same setup.
     */
    private void setupUI() {
        setDivider(null);
        setDividerHeight(0);

        setOverScrollMode(OVER_SCROLL_NEVER);
        setScrollingCacheEnabled(false);
    }
}
