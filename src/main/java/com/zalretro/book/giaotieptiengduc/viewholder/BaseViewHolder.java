/*
 * Common parent of the row holders, which lets each of them serve as an item of a
 * SectioningAdapter.
 */
package com.zalretro.book.giaotieptiengduc.viewholder;

import android.view.View;

public class BaseViewHolder extends org.zakariya.stickyheaders.SectioningAdapter.ItemViewHolder {

    public BaseViewHolder(View itemView) {
        super(itemView);
    }
}
