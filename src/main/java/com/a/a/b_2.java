package com.a.a;

import android.content.Context;
import android.util.Log;

import com.zalretro.book.giaotieptiengduc.StartupInitializer;

import java.util.Collections;
import java.util.Set;

/**
 * Forwards the two configuration callbacks and c() to the one StartupInitializer made per
 * instance.
 */
final class b_2 extends a_2 {
    private final StartupInitializer a;

    b_2() {
        a = new StartupInitializer();

        // Logged only when the Glide tag allows DEBUG.
        if (Log.isLoggable("Glide", Log.DEBUG)) {
            Log.d("Glide", "Discovered AppGlideModule from annotation: com.zalretro.book.giaotieptiengduc.MyAppGlideModule");
        }
    }

    @Override
    public void a(Context context, f_2 builder) {
        a.init(context, builder);
    }

    @Override
    public void a(Context context, e_2 glide, j registry) {
        a.a(context, glide, registry);
    }

    @Override
    public boolean c() {
        return a.c();
    }

    @Override
    public Set<Class<?>> a() {
        return Collections.emptySet();
    }

    @Override
    com.a.a.d.l.a_2 b() {
        return d();
    }


    /**
     * Returns a new c_2 on each call.
     */
    c_2 d() {
        return new c_2();
    }
}
