/*
 * Binds one banner's Image to the item view. setImage wraps the bitmap, or the placeholder
 * drawable when the image is the default one, in a ShadowBitmapDrawable with the shared corner
 * radius. setResolution reveals a label that otherwise keeps the visibility its layout gives it.
 */
package games.my.mrgs.showcase.internal.ui.showcase;

import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import games.my.mrgs.showcase.R;
import games.my.mrgs.showcase.internal.common.ItemViewHolder;
import games.my.mrgs.showcase.internal.data.Image;
import games.my.mrgs.showcase.internal.ui.graphics.ShadowBitmapDrawable;
import games.my.mrgs.showcase.internal.ui.graphics.ShadowBitmapDrawableFactory;

/** A banner of the list: its image (the placeholder until one is loaded) and a debug label. */
public class ImageViewHolder extends ItemViewHolder {
    public final ImageView imageView;
    private final TextView resolutionView;

    public ImageViewHolder(ViewGroup parent) {
        this(parent, R.layout.mrgs_showcase_item_image);
    }

    /**
     * Lets subclasses supply their own layout, which must contain both ids because the views are
     * looked up only once here.
     */
    protected ImageViewHolder(ViewGroup parent, int layoutResId) {
        super(parent, layoutResId);
        imageView = itemView.findViewById(R.id.mrgs_showcase_image);
        resolutionView = itemView.findViewById(R.id.mrgs_showcase_resolution);
    }

    public void setImage(Image image) {
        Resources res = itemView.getResources();
        // A new drawable is built on every call, so rebinding a recycled holder replaces the
        // earlier image.
        ShadowBitmapDrawable drawable = ShadowBitmapDrawableFactory.create(res, image.bitmap, R.drawable.mrgs_banner_placeholder);
        drawable.setCornerRadius(res.getDimensionPixelSize(R.dimen.mrgs_showcase_banner_corner_radius));
        imageView.setImageDrawable(drawable);
    }

    /** Debug mode: which image is shown ("Default", "lq cache", "hq cache"). */
    public void setResolution(String text) {
        // Nothing in this class hides the label again, so once shown it stays visible in a
        // recycled holder.
        resolutionView.setText(text);
        resolutionView.setVisibility(View.VISIBLE);
    }
}
