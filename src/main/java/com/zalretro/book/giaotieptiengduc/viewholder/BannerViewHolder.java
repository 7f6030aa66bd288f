/*
 * Keeps the container layout of a banner row, looked up once by id when the holder is built.
 */
package com.zalretro.book.giaotieptiengduc.viewholder;

import android.view.View;
import android.widget.RelativeLayout;

import com.zalretro.book.giaotieptiengduc.R;

public class BannerViewHolder extends BaseViewHolder {
    public RelativeLayout bannerContainer;

    public BannerViewHolder(View view) {
        super(view);
        bannerContainer = view.findViewById(R.id.banner_row_admob);
    }
}
