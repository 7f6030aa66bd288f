/*
 * Sets the local matrix of a bitmap shader so the bitmap is scaled from an angle and placed at a
 * rectangle's top-left corner. The paint, width and angle are exposed through getters.
 */
package com.zendalor.transform;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;

public class BitmapShaderDrawer {
    private Paint paint;
    private int width;
    private int angle;
    private Bitmap bitmap;
    private BitmapShader shader;

    /**
     * Does nothing while shader is null. The vertical scale comes from the sine of a half-angle of
     * angle % 360. Example with rect height 100 and bitmap height 50: angle 90 gives alpha 45° and
     * scaleY = (50 - 35.36) / 50 ≈ 0.29; angle 270 gives (50 + 35.36) / 50 ≈ 1.71.
     */
    public void updateShaderMatrix(final Rect rect) {
        if (shader != null) {
            final Matrix matrix = new Matrix();

            final double scaleY;

            if ((angle % 360) > 180) {
                double alpha = Math.toRadians(90 - (((angle % 360) - 180) / 2));
                // rect.height() / 2 is integer division, so an odd height loses half a pixel here.
                scaleY = (rect.height() / 2 + (rect.height() * Math.sin(alpha)) / 2) / bitmap.getHeight();
            } else {
                double alpha = Math.toRadians(90 - (angle % 360) / 2);
                scaleY = (rect.height() / 2 - (rect.height() * Math.sin(alpha)) / 2) / bitmap.getHeight();
            }

            double scaleX = scaleY;

            // The horizontal scale starts equal to the vertical one and is raised only as far as
            // needed for the bitmap to span the full rect width.
            if (bitmap.getWidth() * scaleX < rect.width()) {
                scaleX = rect.width() / (double) bitmap.getWidth();
            }

            matrix.setScale((float) scaleX, (float) scaleY);
            matrix.postTranslate(rect.left, rect.top);
            System.out.println(matrix.toShortString());
            shader.setLocalMatrix(matrix);
        }
    }

    public Paint getPaint() {
        return paint;
    }

    public int getWidth() {
        return width;
    }

    public int getAngle() {
        return angle;
    }
}
