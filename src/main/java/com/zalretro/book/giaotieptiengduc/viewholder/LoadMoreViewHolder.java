/*
 * Keeps the text view of a list's load-more row, looked up once by id when the holder is built.
 */
package com.zalretro.book.giaotieptiengduc.viewholder;

import android.view.View;
import android.widget.TextView;

import com.zalretro.book.giaotieptiengduc.R;

public class LoadMoreViewHolder extends BaseViewHolder {
    public TextView loadMoreText;

    public LoadMoreViewHolder(View view) {
        super(view);
        loadMoreText = view.findViewById(R.id.txtLoadmore);
    }
}
