/*
 * Glide's app-level module entry point. It holds one AppModule and forwards applyOptions,
 * registerComponents and the manifest-parsing switch to it. It excludes no other module and
 * supplies a factory so that every RequestManager is a GlideRequests.
 */
package com.bumptech.glide;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Log;

import java.util.Collections;
import java.util.Set;

import vault.goldclock.AppModule;

final class GeneratedAppGlideModuleImpl extends GeneratedAppGlideModule {
    private final AppModule appGlideModule;

    @Override
    public Set<Class<?>> getExcludedModuleClasses() {
        // No module class is excluded.
        return Collections.emptySet();
    }

    /**
     * The AppModule is created once here, and every configuration call below is forwarded to it.
     * The message is logged only when the "Glide" tag allows debug level.
     */
    GeneratedAppGlideModuleImpl() {
        this.appGlideModule = new AppModule();
        if (Log.isLoggable("Glide", Log.DEBUG)) {
            Log.d("Glide", "Discovered AppGlideModule from annotation: vault.goldclock.AppModule");
        }

    }

    @Override
    public void applyOptions(@NonNull Context context, @NonNull GlideBuilder builder) {
        this.appGlideModule.applyOptions(context, builder);
    }

    @Override
    public void registerComponents(@NonNull Context context, @NonNull Glide glide, @NonNull Registry registry) {
        this.appGlideModule.registerComponents(context, glide, registry);
    }

    @Override
    com.bumptech.glide.manager.RequestManagerRetriever.RequestManagerFactory getRequestManagerFactory() {
        // A new factory is returned on each call; it builds request managers of the GlideRequests
        // type.
        return new GeneratedRequestManagerFactory();
    }

    @Override
    public boolean isManifestParsingEnabled() {
        return this.appGlideModule.isManifestParsingEnabled();
    }
}
