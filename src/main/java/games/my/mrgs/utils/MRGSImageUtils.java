/*
 * Reads image sizes, works out down-sampling, and decodes or resizes bitmaps with BitmapFactory.
 * getBitmapSize reads only the header, and loadScaledBitmapFromFilePath turns getScaleFactor into
 * inSampleSize.
 */
package games.my.mrgs.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

import androidx.annotation.Nullable;

public final class MRGSImageUtils {

    private MRGSImageUtils() {
    }

    /** The image's size read from its header only (0x0 when it can't be decoded). */
    public static Rect getBitmapSize(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // outWidth and outHeight are -1 when decoding fails; clamping them to 0 makes the Rect
        // empty.
        return new Rect(0, 0, Math.max(options.outWidth, 0), Math.max(options.outHeight, 0));
    }

    /** How many times the image is larger than the target, at least 1. */
    public static float getScaleFactor(int width, int height, int targetWidth, int targetHeight) {
        if (targetWidth <= 0 || targetHeight <= 0) {
            return 1f;
        }
        // Uses the smaller ratio so neither side drops below the target: a 2400x1200 image for an
        // 800x800 target gives min(3, 1.5) = 1.5.
        return Math.max(1f, Math.min((float) width / targetWidth, (float) height / targetHeight));
    }

    @Nullable
    public static Bitmap loadScaledBitmapFromFilePath(String path, int width, int height, int targetWidth, int targetHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The float is truncated, so 1.5 becomes 1 and 3.9 becomes 3; BitmapFactory then rounds
        // inSampleSize down to a power of two.
        options.inSampleSize = (int) getScaleFactor(width, height, targetWidth, targetHeight);
        return BitmapFactory.decodeFile(path, options);
    }

    public static Bitmap scaleBitmap(Bitmap bitmap, int width, int height) {
        if (width <= 0 || height <= 0 || (bitmap.getWidth() == width && bitmap.getHeight() == height)) {
            return bitmap;
        }
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }
}
