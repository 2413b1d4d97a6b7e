/*
 * Adds a scroll listener when attached. Each time scrolling settles to idle, it asks
 * PagerSnapHelper which view is snapped and reports that view's layout position.
 */
package games.my.mrgs.gc.recycler;

import android.view.View;

import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Snaps the slider one card at a time and tells the listener which card it came to rest on.
 */
public class GCItemsPagerSnapHelper extends PagerSnapHelper {
    private final GCItemSnapHelper.OnSnapListener listener;

    public GCItemsPagerSnapHelper(GCItemSnapHelper.OnSnapListener listener) {
        this.listener = listener;
    }

    @Override
    public void attachToRecyclerView(RecyclerView recyclerView) {
        super.attachToRecyclerView(recyclerView);
        // Attaching with null detaches in the superclass, and no listener is added.
        if (recyclerView != null) {
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView view, int newState) {
                    // Only the idle state reports; findSnapView can return null, for example when
                    // the list is empty, and then nothing is reported.
                    View snapView = newState == RecyclerView.SCROLL_STATE_IDLE ? findSnapView(view.getLayoutManager()) : null;
                    if (snapView != null) {
                        listener.onSnapToPosition(view.getLayoutManager().getPosition(snapView));
                    }
                }
            });
        }
    }
}
