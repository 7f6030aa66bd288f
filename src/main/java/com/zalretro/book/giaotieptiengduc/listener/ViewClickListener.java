package com.zalretro.book.giaotieptiengduc.listener;

import android.view.View;
import android.widget.TextView;

/**
 * Button taps on a phrase page, keyed by position; onTextAction also gives the selected text with
 * its start and end within view.
 */
public interface ViewClickListener {
    void onPlayClick(View view, int position);
    void onTextAction(TextView view, String value, int start, int end, int position);
    void onNoteClick(int position);
    void onWriteClick(View view, int position);
    void onEditClick(int position);
    void onCopyClick(View view, int position);
    void onTranslateClick(View view, int position);
    void onStringAction(String value);
    void onFavoriteClick(View view, int position);
}
