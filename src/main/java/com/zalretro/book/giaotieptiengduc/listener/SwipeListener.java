package com.zalretro.book.giaotieptiengduc.listener;

import android.view.View;

/**
 * Taps and switch toggles in the drawer menu, each with the row's section and item index; the
 * Toggled variants add the switch's new state.
 */
public interface SwipeListener {
    void onDictionaryToggled(View view, boolean isOn, int section, int item);
    void onMenuItemClick(View view, int section, int item);
    void onReminderToggled(View view, boolean isOn, int section, int item);
    void onReminderClick(View view, int section, int item);
    void onRepeatToggled(View view, boolean isOn, int section, int item);
    void onTranslatorClick(View view, int section, int item);
}
