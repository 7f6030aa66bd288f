package com.a.a;

import android.content.Context;

import com.a.a.d.h;
import com.zalretro.book.giaotieptiengduc.ImageRequestManager;

/**
 * Always builds an ImageRequestManager from the given arguments.
 */
final class c_2 implements com.a.a.d.l.a_2 {
    @Override
    public l a(e_2 glide, h lifecycle, com.a.a.d.m requestManagerTreeNode, Context context) {
        return new ImageRequestManager(glide, lifecycle, requestManagerTreeNode, context);
    }

}
