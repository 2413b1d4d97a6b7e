package games.my.mrgs.showcase.internal.ui.graphics;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import games.my.mrgs.showcase.R;

public final class ShadowBitmapDrawableFactory {

    private ShadowBitmapDrawableFactory() {
    }

    /** The bitmap, or when it is null the bitmap drawable drawableResId, with the banner's shadow. */
    public static ShadowBitmapDrawable create(Resources res, Bitmap bitmap, int drawableResId) {
        Bitmap source = bitmap != null ? bitmap : BitmapFactory.decodeResource(res, drawableResId);
        return new ShadowBitmapDrawable(source, res.getDimension(R.dimen.mrgs_showcase_banner_shadow_radius));
    }
}
