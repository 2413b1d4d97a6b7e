/*
 * The caller switches setScrolling around slider-driven motion, and onScrollStateChanged records
 * RecyclerView's scroll state. Scrolling is refused only when both say so.
 */
package games.my.mrgs.gc.recycler;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * The avatar strip's layout. While the slider moves (setScrolling), the strip follows it and the
 * player's own drags on the strip are ignored.
 */
public class GCAvatarListLayoutManager extends LinearLayoutManager {
    private boolean scrolling;
    /**
     * The manager starts idle, so nothing is blocked before the first state change arrives.
     */
    private int state = RecyclerView.SCROLL_STATE_IDLE;

    public GCAvatarListLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    public void setScrolling(boolean scrolling) {
        this.scrolling = scrolling;
    }

    @Override
    public void onScrollStateChanged(int state) {
        this.state = state;
    }

    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        // Returning 0 tells RecyclerView that no pixels were consumed, so a finger drag does not
        // move the strip. Scrolls in any state other than dragging still pass through.
        return isDragBlocked() ? 0 : super.scrollHorizontallyBy(dx, recycler, state);
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        return isDragBlocked() ? 0 : super.scrollVerticallyBy(dy, recycler, state);
    }

    private boolean isDragBlocked() {
        return scrolling && state == RecyclerView.SCROLL_STATE_DRAGGING;
    }
}
