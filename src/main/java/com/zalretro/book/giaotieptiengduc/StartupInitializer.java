package com.zalretro.book.giaotieptiengduc;

import android.content.Context;

public final class StartupInitializer extends com.a.a.e.a_2 {
    @Override
    public void a(Context context, com.a.a.f_2 tasks) {
        // No options are applied.
    }
}
