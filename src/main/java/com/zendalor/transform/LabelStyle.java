/*
 * Read-only holder for a label's text, background color (opaque blue by default) and text color
 * (opaque white by default).
 */
package com.zendalor.transform;

public class LabelStyle {

    private int backgroundColor = 0xff0000ff;
    private int textColor = 0xffffffff;

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public int getTextColor() {
        return textColor;
    }

    private String text;

    public String getText() {
        return text;
    }
}
