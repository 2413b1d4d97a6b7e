package games.my.mrgs.showcase.internal.data;

import android.graphics.Bitmap;

import games.my.mrgs.showcase.internal.utils.AdsUtils;

/**
 * A banner image as the list shows it: a decoded bitmap of a known quality, or the default
 * image (no bitmap, no quality), which the item shows as the placeholder.
 */
public final class Image {
    public final Bitmap bitmap;
    public final AdsUtils.QUALITY quality;

    private Image(Bitmap bitmap, AdsUtils.QUALITY quality) {
        this.bitmap = bitmap;
        this.quality = quality;
    }

    public static Image defaultImage() {
        return new Image(null, null);
    }

    public static Image newImage(Bitmap bitmap, AdsUtils.QUALITY quality) {
        return new Image(bitmap, quality);
    }
}
