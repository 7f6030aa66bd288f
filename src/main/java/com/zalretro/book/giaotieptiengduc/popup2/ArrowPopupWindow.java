/*
 * Shows a view inside a BubbleLayout as a popup beside an anchor, with the bubble's arrow pointing
 * back at the anchor. setContent must run before showAtGravity, because it creates the bubble that
 * showAtGravity configures; calling showAtGravity while the popup is showing dismisses it instead,
 * so repeated calls toggle it.
 */
package com.zalretro.book.giaotieptiengduc.popup2;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

public class ArrowPopupWindow extends PopupWindow {

    private BubbleLayout arrowBubble;
    private Context context;

    public ArrowPopupWindow(Context context) {
        super();
        this.context = context;
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // The popup is focusable and has a transparent background, so only the bubble's own
        // drawing is visible; clipping is off, so it may extend past the screen edges.
        setFocusable(true);
        setOutsideTouchable(false);
        setClippingEnabled(false);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    public void setContent(View view) {
        arrowBubble = new BubbleLayout(context);
        arrowBubble.setBackgroundColor(Color.TRANSPARENT);
        arrowBubble.addView(view);
        setContentView(arrowBubble);
    }

    /**
     * gravity names the side of the anchor where the popup goes; any value other than TOP, BOTTOM,
     * LEFT or RIGHT sets the arrow but shows nothing. offset is the arrow's pixel position along
     * the bubble edge, which BubbleLayout clamps.
     */
    public void showAtGravity(View anchor, int gravity, float offset) {
        BubbleLayout.ArrowDirection arrowDirection = BubbleLayout.ArrowDirection.LEFT;
        if (isShowing()) dismiss();
        else {
            switch (gravity) {
                case Gravity.TOP:
                    arrowDirection = BubbleLayout.ArrowDirection.BOTTOM;
                    break;
                case Gravity.BOTTOM:
                    arrowDirection = BubbleLayout.ArrowDirection.TOP;
                    break;
                case Gravity.RIGHT:
                    arrowDirection = BubbleLayout.ArrowDirection.LEFT;
                    break;
                case Gravity.LEFT:
                    arrowDirection = BubbleLayout.ArrowDirection.RIGHT;
                    break;
            }
            arrowBubble.setArrow(arrowDirection, offset);

            int[] location = new int[2];
            anchor.getLocationOnScreen(location);

            switch (gravity) {
                case Gravity.TOP:
                    showAtLocation(anchor, Gravity.NO_GRAVITY, location[0], location[1] - getContentHeight());
                    break;
                case Gravity.BOTTOM:
                    showAsDropDown(anchor);
                    break;
                case Gravity.RIGHT:
                    // Example: an anchor at (100, 400) on screen, 80 by 40 pixels, puts the popup
                    // at (180, 380).
                    showAtLocation(anchor, Gravity.NO_GRAVITY, location[0] + anchor.getWidth(), location[1] - anchor.getHeight() / 2);
                    break;
                case Gravity.LEFT:
                    showAtLocation(anchor, Gravity.NO_GRAVITY, location[0] - getContentWidth(), location[1] - anchor.getHeight() / 2);
                    break;
            }
        }
    }

    public int getContentHeight() {
        // Measuring with an UNSPECIFIED spec gives the size the content wants with no limit, which
        // is needed to place the popup before it has been laid out.
        getContentView().measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        return getContentView().getMeasuredHeight();
    }

    public int getContentWidth() {
        getContentView().measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        return getContentView().getMeasuredWidth();
    }
}
