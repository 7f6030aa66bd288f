package com.github.angads25.toggle;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.github.angads25.toggle.interfaces.OnToggledListener;

/**
 * Stand-in for the toggle library's LabeledSwitch: a rounded on/off switch that draws its label
 * ("ON"/"OFF" or the text given to setLabelOn); a tap flips it and tells the listener.
 */
public class LabeledSwitch extends View {
    private boolean on;
    private String labelOn = "ON";
    private String labelOff = "OFF";
    private OnToggledListener listener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();

    /**
     * This stub reads none of the library's own XML attributes, such as the on state, labels or
     * colors, so a layout that sets them still shows the defaults.
     */
    public LabeledSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public boolean isOn() {
        return on;
    }

    public void setOn(boolean on) {
        this.on = on;
        invalidate();
    }

    public void setLabelOn(String text) {
        labelOn = text;
        invalidate();
    }

    public void setOnToggledListener(OnToggledListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean performClick() {
        setOn(!on);
        boolean handled = super.performClick();
        if (listener != null) {
            listener.onSwitched(this, on);
        }
        return handled;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float dp = getResources().getDisplayMetrics().density;
        setMeasuredDimension(resolveSize((int) (72 * dp), widthMeasureSpec),
                resolveSize((int) (30 * dp), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth(), h = getHeight(), r = h / 2;
        rect.set(0, 0, w, h);
        paint.setColor(on ? Color.parseColor("#4caf50") : Color.parseColor("#9e9e9e"));
        canvas.drawRoundRect(rect, r, r, paint);
        paint.setColor(Color.WHITE);
        float thumbX = on ? w - r : r;
        canvas.drawCircle(thumbX, r, r * 0.8f, paint);
        paint.setTextSize(h * 0.4f);
        float textX = on ? (w - h) / 2 : h + (w - h) / 2;
        canvas.drawText(on ? labelOn : labelOff, textX, r - (paint.descent() + paint.ascent()) / 2, paint);
    }
}
