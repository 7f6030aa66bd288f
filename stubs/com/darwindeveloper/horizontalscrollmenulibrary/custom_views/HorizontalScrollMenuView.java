package com.darwindeveloper.horizontalscrollmenulibrary.custom_views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.darwindeveloper.horizontalscrollmenulibrary.extras.MenuItem;

import java.util.ArrayList;

/**
 * Stand-in for the horizontal scroll menu library's view: a scrollable row of text tabs, one
 * highlighted as selected; a tap on a tab tells the listener its position. Needs no Activity.
 */
public class HorizontalScrollMenuView extends LinearLayout {

    public interface OnHSMenuClickListener {
        void onHSMClick(MenuItem menuItem, int position);
    }

    public ArrayList<MenuItem> menuItems = new ArrayList<>();
    private final HorizontalScrollView scrollView;
    private final LinearLayout tabRow;
    private OnHSMenuClickListener listener;

    public HorizontalScrollMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scrollView = new HorizontalScrollView(context);
        scrollView.setHorizontalScrollBarEnabled(false);
        tabRow = new LinearLayout(context);
        tabRow.setOrientation(HORIZONTAL);
        scrollView.addView(tabRow, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        addView(scrollView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void addItem(String text) {
        addItem(text, false);
    }

    public void addItem(String text, boolean selected) {
        menuItems.add(new MenuItem(text, selected));
    }

    public void showItems() {
        tabRow.removeAllViews();
        int padding = (int) (12 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < menuItems.size(); i++) {
            final int position = i;
            TextView tab = new TextView(getContext());
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(padding, padding, padding, padding);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onHSMClick(menuItems.get(position), position);
                    }
                }
            });
            tabRow.addView(tab);
        }
        refreshItems();
    }

    /**
     * This stub ignores showNotifications and numNotifications and only changes the tab's text,
     * unlike the library, which can show a notification count on the tab.
     */
    public void editItem(int position, String text, boolean showNotifications, int numNotifications) {
        menuItems.get(position).setText(text);
        refreshItems();
    }

    public void setItemSelected(int position) {
        for (int i = 0; i < menuItems.size(); i++) {
            menuItems.get(i).setSelected(i == position);
        }
        refreshItems();
        if (position >= 0 && position < tabRow.getChildCount()) {
            final View tab = tabRow.getChildAt(position);
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    scrollView.smoothScrollTo(tab.getLeft() - (scrollView.getWidth() - tab.getWidth()) / 2, 0);
                }
            });
        }
    }

    public void setOnHSMenuClickListener(OnHSMenuClickListener listener) {
        this.listener = listener;
    }

    public void refreshItems() {
        for (int i = 0; i < tabRow.getChildCount() && i < menuItems.size(); i++) {
            TextView tab = (TextView) tabRow.getChildAt(i);
            MenuItem item = menuItems.get(i);
            tab.setText(item.getText());
            tab.setSelected(item.isSelected());
            tab.setTextColor(item.isSelected() ? Color.WHITE : Color.DKGRAY);
            tab.setBackgroundColor(item.isSelected() ? Color.parseColor("#3f51b5") : Color.TRANSPARENT);
        }
    }
}
