/*
 * Base for labels drawn at an angle on the edge of a rectangle. setText and setAngle configure the
 * label; layout then sizes the text and computes its center from bounds, angle and text width.
 * Subclasses paint the label in drawLabel, which draw calls with the stored values. Text must be
 * set before layout, and layout must run before draw.
 */
package com.zendalor.transform.label;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

public abstract class BaseLabel {

    protected final Paint fillPaint;
    protected final Paint textPaint;
    protected String text;
    protected double angle;
    protected Rect textBounds;
    private Rect bounds;
    protected float padding;
    private float textX;
    private float textY;

    public BaseLabel() {

        this.fillPaint = new Paint();
        this.fillPaint.setAntiAlias(true);
        this.fillPaint.setDither(true);
        this.fillPaint.setColor(Color.RED);

        this.textPaint = new Paint();
        this.textPaint.setColor(Color.WHITE);
        this.textPaint.setTextSize(90f);
        this.textPaint.setLinearText(true);
        this.textPaint.setAntiAlias(true);
        this.textPaint.setDither(true);
        this.textPaint.setTextAlign(Paint.Align.CENTER);
        // Default angle in radians, about 45°.
        this.angle = 0.785;
        this.textBounds = new Rect();
    }

    public BaseLabel setText(String text) {
        this.text = text;
        return this;
    }

    public BaseLabel setAngle(int angle) {
        // Converts degrees to radians with 3.14 as the value of pi.
        this.angle = angle * 3.14 / 180d;
        return this;
    }

    public BaseLabel setColors(final int textColor, final int fillColor) {

        fillPaint.setColor(fillColor);
        textPaint.setColor(textColor);
        return this;
    }

    public abstract void drawLabel(final Canvas canvas, final Rect bounds, float textX, float textY);

    public void draw(final Canvas canvas) {
        drawLabel(canvas, bounds, textX, textY);
    }

    /**
     * The padding argument only shrinks the text size; the padding field is then replaced by 30%
     * of that size. Example: bounds height 100 and padding 10 give a text size of 80 × 0.4 × 0.65
     * = 20.8 and a field padding of 6.24.
     */
    public void layout(final Rect bounds, final float padding) {
        this.bounds = bounds;

        textPaint.setTextSize(((bounds.height() - padding * 2f) * 0.4f) * 0.65f);
        this.padding = textPaint.getTextSize() * 0.3f;
        final int textLengthBound = text.length();

        textPaint.getTextBounds(text, 0, textLengthBound, textBounds);

        // The text center lies on a circle of radius width/2 around the bounds center and is
        // clamped so the text plus padding stays inside left and right.
        textX = (float) (bounds.centerX() + (bounds.width() / 2) * Math.cos(angle));
        float delta = textBounds.width() + this.padding * 2f;

        if (textX + (delta / 2f) > bounds.right) {
            textX = bounds.right - (delta / 2f);
        } else if (textX - (delta / 2f) < bounds.left) {
            textX = bounds.left + (delta / 2f);
        }

        // Sine is subtracted because screen y grows downward. The width, not the height, sets the
        // radius here too.
        textY = (float) (bounds.centerY() - (bounds.width() / 2) * Math.sin(angle));
    }

}
