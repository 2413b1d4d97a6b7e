package games.my.mrgs.gc.recycler;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Spaces the avatars of a vertical strip: the margin above each avatar and below the last.
 */
public class GCItemsVerticalDecorator extends RecyclerView.ItemDecoration {
    private final int margin;

    /**
     * @param itemSize the avatar's height, which its layout already gives
     */
    public GCItemsVerticalDecorator(int itemSize, int margin) {
        this.margin = margin;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        boolean last = parent.getChildAdapterPosition(view) == state.getItemCount() - 1;
        outRect.set(0, margin, 0, last ? margin : 0);
    }
}
