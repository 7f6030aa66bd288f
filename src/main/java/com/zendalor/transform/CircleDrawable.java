/*
 * Paints a bitmap as a circle through a BitmapShader whose matrix center-crops the bitmap into the
 * bounds, then draws an optional label over it. onBoundsChange rebuilds the shader and lays out
 * the label. Each setter also calls it, so a bitmap or label set before or after sizing takes
 * effect.
 */
package com.zendalor.transform;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.zendalor.transform.label.BaseLabel;

/**
 * Draws the bitmap cropped to a circle, with an optional label on top.
 */
public class CircleDrawable extends Drawable {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Bitmap bitmap;
    private BaseLabel label;

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        onBoundsChange(getBounds());
        invalidateSelf();
    }

    public void setLabel(BaseLabel label) {
        this.label = label;
        onBoundsChange(getBounds());
        invalidateSelf();
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        // Bounds are empty before the drawable is sized, so building waits for the next bounds
        // change.
        if (bounds.isEmpty()) {
            return;
        }
        if (bitmap != null) {
            // CLAMP repeats edge pixels, so any area the matrix leaves uncovered shows the
            // bitmap's border colour instead of a tiled copy.
            BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            shader.setLocalMatrix(new ImageMatrixCalculator(new RectF(bounds), 0)
                    .createMatrix(ImageView.ScaleType.CENTER_CROP, bitmap, CircleAnchor.CirclePosition.FULL_CIRCLE));
            paint.setShader(shader);
        }
        if (label != null) {
            label.layout(bounds, 0);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // The radius is half the shorter side. Bounds of 200 by 100 at the origin give a circle of
        // radius 50 centred at 100, 50.
        canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), Math.min(bounds.width(), bounds.height()) / 2f, paint);
        if (label != null) {
            label.draw(canvas);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
