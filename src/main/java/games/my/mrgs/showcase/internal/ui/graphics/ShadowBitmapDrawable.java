/*
 * The shader draws the bitmap only inside rect, which onBoundsChange derives from the bounds minus
 * shadowRadius on each side. The whole bitmap is mapped into rect with FILL, so its aspect ratio
 * is not kept. draw then paints rect as a rounded rectangle whose shadow layer falls in the
 * margin. Alpha and the color filter both go to the single paint.
 */
package games.my.mrgs.showcase.internal.ui.graphics;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/**
 * A banner bitmap stretched over the bounds, with rounded corners and a shadow below it; the
 * shadow takes shadowRadius on each side.
 */
public class ShadowBitmapDrawable extends Drawable {
    private final Bitmap bitmap;
    private final float shadowRadius;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final BitmapShader shader;
    private final RectF rect = new RectF();
    private float cornerRadius;

    ShadowBitmapDrawable(Bitmap bitmap, float shadowRadius) {
        this.bitmap = bitmap;
        this.shadowRadius = shadowRadius;
        shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        paint.setShader(shader);
        // The shadow blurs by shadowRadius and is shifted down by half of it; for example, radius
        // 8 gives an 8-pixel blur moved 4 pixels down.
        paint.setShadowLayer(shadowRadius, 0, shadowRadius / 2, 0x66000000);
    }

    public void setCornerRadius(float cornerRadius) {
        this.cornerRadius = cornerRadius;
        invalidateSelf();
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        rect.set(bounds);
        // For example, bounds 0,0,200,100 with radius 8 give rect 8,8,192,92, and the bitmap is
        // stretched into that rect.
        rect.inset(shadowRadius, shadowRadius);
        Matrix matrix = new Matrix();
        matrix.setRectToRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), rect, Matrix.ScaleToFit.FILL);
        // Recomputed on each bounds change; until bounds are set, rect is empty and draw paints
        // nothing.
        shader.setLocalMatrix(matrix);
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint);
    }

    @Override
    public int getIntrinsicWidth() {
        // The intrinsic size is the bitmap's size without the shadow margin, so a view sized from
        // it gives 2*shadowRadius of each dimension to the shadow.
        return bitmap.getWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return bitmap.getHeight();
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Translucent because the rounded corners and the shadow leave partly transparent pixels.
        return PixelFormat.TRANSLUCENT;
    }
}
