/*
 * Draws the label text inside a filled circle that is kept within the laid-out bounds. The circle
 * and the text share the center computed by BaseLabel.layout.
 */
package com.zendalor.transform.label;

import android.graphics.Canvas;
import android.graphics.Rect;

public class CircleLabel extends BaseLabel {

    private Float diameter;
    private Float textSize;

    @Override
    public void drawLabel(final Canvas canvas, final Rect bounds, float textX, float textY) {

        // bounds is still null until layout has run, so nothing is drawn before that.
        if (bounds == null) {
            return;
        }

        final float radius = getDiameter() / 2f;

        // Moves the center so the whole circle stays inside bounds vertically and horizontally.
        if (textY - radius < bounds.top) {
            textY = bounds.top + radius;
        } else if (textY + radius > bounds.bottom) {
            textY = bounds.bottom - radius;
        }

        if (textX + radius > bounds.right) {
            textX = bounds.right - radius;
        } else if (textX - radius < bounds.left) {
            textX = bounds.left + radius;
        }


        canvas.drawCircle(textX, textY, radius, fillPaint);
        // The text size is applied after the circle is drawn, because the circle size comes from
        // textBounds measured at layout time.
        applyTextSize();

        // Subtracting half of ascent plus descent centers the text vertically on textY.
        canvas.drawText(text, 0, text.length(), textX,
                textY - (textPaint.ascent() + textPaint.descent()) / 2,
                textPaint);

    }

    private void applyTextSize() {
        if (textSize != null) {
            textPaint.setTextSize(textSize);
        }
    }

    /**
     * With no diameter set, the size is the measured text width plus padding on both sides;
     * otherwise it is twice the stored value.
     */
    private float getDiameter() {
        if (diameter == null) {
            return textBounds.width() + padding * 2f;
        } else {
            return diameter * 2f;
        }
    }

}
