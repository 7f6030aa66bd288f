package com.bumptech.glide;

import android.content.Context;
import android.util.Log;

import com.zalretro.book.giaotieptiengduc.StartupInitializer;

import java.util.Collections;
import java.util.Set;

/**
 * Forwards the two configuration callbacks and isManifestParsingEnabled() to the one
 * StartupInitializer made per instance.
 */
final class GeneratedAppGlideModuleImpl extends GeneratedAppGlideModule {
    private final StartupInitializer a;

    GeneratedAppGlideModuleImpl() {
        a = new StartupInitializer();

        // Logged only when the Glide tag allows DEBUG.
        if (Log.isLoggable("Glide", Log.DEBUG)) {
            Log.d("Glide", "Discovered AppGlideModule from annotation: com.zalretro.book.giaotieptiengduc.MyAppGlideModule");
        }
    }

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        a.applyOptions(context, builder);
    }

    @Override
    public void registerComponents(Context context, Glide glide, Registry registry) {
        a.registerComponents(context, glide, registry);
    }

    @Override
    public boolean isManifestParsingEnabled() {
        return a.isManifestParsingEnabled();
    }

    @Override
    public Set<Class<?>> getExcludedModuleClasses() {
        return Collections.emptySet();
    }

    @Override
    GeneratedRequestManagerFactory getRequestManagerFactory() {
        return d();
    }


    /**
     * Returns a new GeneratedRequestManagerFactory on each call.
     */
    GeneratedRequestManagerFactory d() {
        return new GeneratedRequestManagerFactory();
    }
}
