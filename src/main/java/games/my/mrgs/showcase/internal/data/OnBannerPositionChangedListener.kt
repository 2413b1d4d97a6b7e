/*
 * Reports, each time a RecyclerView with a LinearLayoutManager stops scrolling, the first fully
 * visible item position, but only while enabled and only when that position differs from the last
 * one reported.
 */
package games.my.mrgs.showcase.internal.data

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

internal class OnBannerPositionChangedListener constructor(
    private val onFirstVisibleItemPositionChangedListener: (Int) -> Unit
) : RecyclerView.OnScrollListener() {
    /**
     * Starts at 0, so coming to rest on item 0 first reports nothing; scrolling to 2 reports 2,
     * and returning to 0 then reports 0.
     */
    private var lastKnownPosition: Int = 0
    private var isEnabled = true

    fun setEnabled(isEnabled: Boolean) {
        this.isEnabled = isEnabled
    }

    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
        if (isEnabled && newState == RecyclerView.SCROLL_STATE_IDLE) {
            val layoutManager = recyclerView.layoutManager as? LinearLayoutManager
            if (layoutManager != null) {
                // NO_POSITION is returned when no item is fully visible, for example two
                // half-shown banners, and such stops are ignored.
                val firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition()
                if (firstVisible != RecyclerView.NO_POSITION && lastKnownPosition != firstVisible) {
                    lastKnownPosition = firstVisible
                    onFirstVisibleItemPositionChangedListener(firstVisible)
                }
            }
        }
    }
}
