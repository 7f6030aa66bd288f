package com.zalretro.book.giaotieptiengduc.listener;

import android.view.View;
import android.widget.TextView;

/**
 * Item callbacks keyed by position; onTextAction also gives a start, end and int type within
 * value.
 */
public interface ViewClickListener {
    void onViewAction(View view, int position);
    void onTextAction(TextView view, String value, int start, int end, int type);
    void onIndexChanged(int index);
    void onViewChanged(View view, int position);
    void onPositionChanged(int position);
    void onViewDismissed(View view, int position);
    void onViewSwiped(View view, int position);
    void onStringAction(String value);
    void onViewLongPress(View view, int position);
}
