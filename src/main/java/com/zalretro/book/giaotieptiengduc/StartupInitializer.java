/*
 * Registers a Glide app module whose applyOptions leaves the GlideBuilder untouched, so Glide
 * keeps its default configuration.
 */
package com.zalretro.book.giaotieptiengduc;

import android.content.Context;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.AppGlideModule;

public final class StartupInitializer extends AppGlideModule {
    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        // No options are applied.
    }
}
