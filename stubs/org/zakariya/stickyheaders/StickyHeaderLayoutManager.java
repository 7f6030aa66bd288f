package org.zakariya.stickyheaders;

import android.support.v7.widget.LinearLayoutManager;

/**
 * Stand-in for the sticky-headers library's layout manager: lays the sectioned rows out in one
 * vertical list; section headers scroll with their rows (not pinned).
 */
public class StickyHeaderLayoutManager extends LinearLayoutManager {

    public StickyHeaderLayoutManager() {
        super(null, VERTICAL, false);
    }
}
