/*
 * Returns Glide's request manager for a context, cast to ImageRequestManager.
 */
package com.zalretro.book.giaotieptiengduc;

import android.content.Context;

public final class ImageRequestFactory {

    public static ImageRequestManager with(Context context) {
        return (ImageRequestManager) com.bumptech.glide.Glide.with(context);
    }

}
