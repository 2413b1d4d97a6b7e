package games.my.mrgs.gc.recycler;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Spaces the avatars of a horizontal strip: the margin before each avatar and after the last.
 */
public class GCItemsHorizontalDecorator extends RecyclerView.ItemDecoration {
    private final int margin;

    /**
     * @param itemSize the avatar's width, which its layout already gives
     */
    public GCItemsHorizontalDecorator(int itemSize, int margin) {
        this.margin = margin;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        boolean last = parent.getChildAdapterPosition(view) == state.getItemCount() - 1;
        outRect.set(margin, 0, last ? margin : 0, 0);
    }
}
