package com.zalretro.book.giaotieptiengduc.viewholder;

import android.view.View;

/**
 * Shared parent for every holder here, built on the stickyheaders library class.
 */
public class BaseViewHolder extends org.zakariya.stickyheaders.b_2.d_2 {

    public BaseViewHolder(View itemView) {
        super(itemView);
    }
}
