/*
 * Builds matrices that map a bitmap into the bounds given at construction, with offset added in
 * most layouts. createMatrix dispatches on scale type and, for CENTER_CROP, on circle position,
 * filling the whole circle, one half or one quarter. createRectMatrix places a bitmap in a
 * child-sized area pinned to the parent's bottom-right corner. Cases that match no branch return
 * an identity matrix.
 */
package com.zendalor.transform;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.widget.ImageView;

public class ImageMatrixCalculator {

    private RectF bounds;
    private float offset;

    public ImageMatrixCalculator(final RectF bounds, final float offset) {
        this.bounds = bounds;
        this.offset = offset;
    }

    public Matrix createMatrix(final ImageView.ScaleType scaleType, final Bitmap bitmap, final CircleAnchor.CirclePosition position) {
        final Matrix matrix = new Matrix();

        switch (scaleType) {
            case CENTER_CROP:
                switch (position) {
                    case FULL_CIRCLE:
                        applyScaleType(scaleType, matrix, bitmap);
                        break;

                    case HALF_CIRCLE:
                        applyHalfCircle(matrix, bitmap, position);
                        break;

                    case QUARTER_CIRCLE:
                        applyQuarterCircle(matrix, bitmap, position);
                        break;
                }
                break;


            case FIT_CENTER:
                applyScaleType(scaleType, matrix, bitmap);
                break;
        }

        return matrix;
    }

    /**
     * Centers the scaled bitmap horizontally at W/4 when the position value is 1 and at 3W/4
     * otherwise, where W is the bounds width. Example: bounds 200x200 and a 100x200 bitmap give
     * ratio 2 and scaled width 200. Value 1 gives deltaX = -(200 - 100) / 2 = -50, a center of 50;
     * any other value gives +50, a center of 150.
     */
    private void applyHalfCircle(final Matrix matrix, final Bitmap bitmap, final CircleAnchor.CirclePosition position) {
        float ratio;
        float padding;
        float deltaX;

        if (bitmap.getWidth() < bitmap.getHeight()) {

            ratio = bounds.width() / bitmap.getWidth();

            matrix.setScale(ratio, ratio);

            if (position.getValue() == 1) {
                deltaX = (((bitmap.getWidth() * ratio) - (bounds.width() / 2f)) * -1f) / 2f;
            } else {
                deltaX = ((bitmap.getWidth() * ratio) - (bounds.width() / 2f)) / 2f;
            }

            matrix.postTranslate(bounds.left + deltaX + offset, bounds.top + offset);

        } else {
            // The landscape case scales to the bounds height instead. Its two deltaX formulas work
            // out to W/4 - s/2 and 3W/4 - s/2 (s is the scaled width), each plus offset, which
            // gives the same centers as the portrait case.
            ratio = bounds.height() / bitmap.getHeight();

            if (position.getValue() == 1) {
                deltaX = (((bitmap.getWidth() * ratio) - (bounds.width() / 2f)) * -1f) / 2f + offset;
                padding = offset;
            } else {
                deltaX = (((bitmap.getWidth() * ratio) - (bounds.width() * 3f / 2f)) * -1f) / 2f + offset;
                padding = offset;
            }

            matrix.setScale(ratio, ratio);
            matrix.postTranslate(bounds.left + deltaX, bounds.top + padding);
        }
    }

    /**
     * CENTER_CROP scales a portrait bitmap to the bounds width and pins it top-left. Any other
     * shape is scaled to the bounds height and centered horizontally. Example: bounds 200x200 and
     * a 400x200 bitmap give ratio 1 and deltaX -200, so the bitmap is shifted left by 100.
     */
    private void applyScaleType(final ImageView.ScaleType scaleType, final Matrix matrix, final Bitmap bitmap) {
        if (scaleType == ImageView.ScaleType.CENTER_CROP) {

            if (bitmap.getHeight() > bitmap.getWidth()) {

                final float ratio = bounds.width() / bitmap.getWidth();
                matrix.setScale(ratio, ratio);

                matrix.postTranslate(bounds.left, bounds.top);

            } else {
                final float ratio = bounds.height() / bitmap.getHeight();
                final float deltaX = bounds.width() - (bitmap.getWidth() * ratio);

                matrix.setScale(ratio, ratio);
                matrix.postTranslate(bounds.left + (deltaX / 2f), bounds.top);
            }
        } else if (scaleType == ImageView.ScaleType.FIT_CENTER) {

            final RectF source = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());

            // side of the square inscribed in the circle (diameter / sqrt(2))
            float width = Math.max(bounds.width(), bounds.height()) / 1.414f;
            // delta centers that square. It uses the larger bounds side on both axes. Example:
            // 200x200 bounds give width ≈ 141.4 and delta ≈ 29.3.
            float delta = (Math.max(bounds.width(), bounds.height()) - width) / 2f;

            matrix.setRectToRect(source,
                    new RectF(bounds.left + delta, bounds.top + delta, bounds.left + delta + width, bounds.top + delta + width),
                    Matrix.ScaleToFit.CENTER);
        }

    }

    /**
     * Scales so the bitmap's short side fills half of the bounds, then places it in one quadrant
     * chosen by position value. Values 1 and 2 select the left half and 3 and 4 the right; values
     * 1 and 3 select the top and 2 and 4 the bottom. Other values leave the bitmap at the bounds'
     * top-left.
     */
    private void applyQuarterCircle(final Matrix matrix, final Bitmap bitmap, final CircleAnchor.CirclePosition position) {
        float ratio;
        float deltaX = 0;
        float deltaY;

        if (bitmap.getHeight() > bitmap.getWidth()) {

            // The scaled width is exactly W/2, so the left edge sits on the quadrant edge and no
            // horizontal centering is needed.
            ratio = bounds.width() / (bitmap.getWidth() * 2);

            matrix.setScale(ratio, ratio);

            switch (position.getValue()) {
                case 1:
                    deltaX = offset;
                    deltaY = offset;
                    break;
                case 2:
                    deltaX = offset;
                    deltaY = bounds.height() / 2 + offset;
                    break;
                case 3:
                    deltaX = bounds.width() / 2 + offset;
                    deltaY = offset;
                    break;
                case 4:
                    deltaX = bounds.width() / 2 + offset;
                    deltaY = bounds.height() / 2 + offset;
                    break;
                default:
                    deltaY = 0;
                    break;
            }
            matrix.postTranslate(bounds.left + deltaX, bounds.top + deltaY);

        } else {
            ratio = bounds.height() / (bitmap.getHeight() * 2);
            switch (position.getValue()) {
                case 1:
                    // (W/2 + 2·offset - s) / 2 equals W/4 + offset - s/2, which centers the bitmap
                    // at W/4 + offset. Cases 3 and 4 use 3W/2 instead, giving a center at 3W/4 +
                    // offset.
                    deltaX = bounds.width() / 2 + offset * 2 - bitmap.getWidth() * ratio;
                    deltaX = deltaX / 2f;
                    deltaY = offset;
                    break;
                case 2:
                    deltaX = bounds.width() / 2 + offset * 2 - bitmap.getWidth() * ratio;
                    deltaX = deltaX / 2f;
                    deltaY = bounds.height() / 2 + offset;
                    break;
                case 3:
                    deltaX = bounds.width() * 3f / 2f + offset * 2 - bitmap.getWidth() * ratio;
                    deltaX = deltaX / 2f;
                    deltaY = offset;
                    break;
                case 4:
                    deltaX = bounds.width() * 3f / 2f + offset * 2 - bitmap.getWidth() * ratio;
                    deltaX = deltaX / 2f;
                    deltaY = offset + bounds.height() / 2;
                    break;
                default:
                    deltaY = 0;
                    break;
            }

            matrix.setScale(ratio, ratio);
            matrix.postTranslate(bounds.left + deltaX, bounds.top + deltaY);
        }
    }

    /**
     * The destination area has the child's size, and its top-left is parent.right - child.width
     * and parent.bottom - child.height. A portrait bitmap fills the child width and is shifted by
     * offset on both axes. Other bitmaps fill the child height and are centered horizontally
     * within the child width, shifted by offset.
     */
    public Matrix createRectMatrix(final RectF parent, final RectF child, final Bitmap bitmap) {
        final Matrix matrix = new Matrix();
        float deltaX;

        if (bitmap.getHeight() > bitmap.getWidth()) {

            final float ratio = child.width() / bitmap.getWidth();

            matrix.setScale(ratio, ratio);
            matrix.postTranslate(parent.left + offset + parent.width() - child.width(), parent.top + offset + parent.height() - child.height());

        } else {

            final float ratio = child.height() / bitmap.getHeight();
            deltaX = child.width() + offset * 2 - bitmap.getWidth() * ratio;
            deltaX /= 2f;
            matrix.setScale(ratio, ratio);
            matrix.postTranslate(parent.left + deltaX + parent.width() - child.width(), parent.top + offset + parent.height() - child.height());
        }

        return matrix;
    }
}
