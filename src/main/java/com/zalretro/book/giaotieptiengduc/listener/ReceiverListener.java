/*
 * Passes a BroadcastReceiver to the listener once that receiver has been registered.
 */
package com.zalretro.book.giaotieptiengduc.listener;

import android.content.BroadcastReceiver;

public interface ReceiverListener {
    void onReceiverRegistered(BroadcastReceiver broadcastReceiver);
}
