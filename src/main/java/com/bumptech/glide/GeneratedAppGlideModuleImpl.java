/*
 * Connects Glide's generated-module hooks to the app's StartupInitializer. The constructor creates
 * one StartupInitializer per instance, and applyOptions, registerComponents and
 * isManifestParsingEnabled each pass straight through to it. No module class is excluded, and the
 * factory handed to Glide builds the app's own request manager type.
 */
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
    /**
     * Kept for the lifetime of this module so that both configuration calls reach the same
     * StartupInitializer.
     */
    private final StartupInitializer appGlideModule;

    GeneratedAppGlideModuleImpl() {
        appGlideModule = new StartupInitializer();

        // Logged only when the Glide tag allows DEBUG.
        if (Log.isLoggable("Glide", Log.DEBUG)) {
            Log.d("Glide", "Discovered AppGlideModule from annotation: com.zalretro.book.giaotieptiengduc.MyAppGlideModule");
        }
    }

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        appGlideModule.applyOptions(context, builder);
    }

    @Override
    public void registerComponents(Context context, Glide glide, Registry registry) {
        appGlideModule.registerComponents(context, glide, registry);
    }

    @Override
    public boolean isManifestParsingEnabled() {
        return appGlideModule.isManifestParsingEnabled();
    }

    @Override
    public Set<Class<?>> getExcludedModuleClasses() {
        // An empty set, so this class filters out no module.
        return Collections.emptySet();
    }

    @Override
    GeneratedRequestManagerFactory getRequestManagerFactory() {
        return new GeneratedRequestManagerFactory();
    }
}
