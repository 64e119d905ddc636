package com.bumptech.glide;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Log;

import java.util.Collections;
import java.util.Set;

import vault.goldclock.AppModule;

final class GeneratedAppGlideModuleImpl extends GeneratedAppGlideModule {
    private final AppModule a;

    @Override
    public Set<Class<?>> getExcludedModuleClasses() {
        return Collections.emptySet();
    }

    GeneratedRequestManagerFactory d() {
        return new GeneratedRequestManagerFactory();
    }

    /**
     * The AppModule is created once here, and every configuration call below is forwarded to it.
     * The message is logged only when the "Glide" tag allows debug level (3).
     */
    GeneratedAppGlideModuleImpl() {
        this.a = new AppModule();
        if (Log.isLoggable("Glide", 3)) {
            Log.d("Glide", "Discovered AppGlideModule from annotation: vault.goldclock.MyAppGlideModule");
        }

    }

    @Override
    public void applyOptions(@NonNull Context context, @NonNull GlideBuilder builder) {
        this.a.applyOptions(context, builder);
    }

    @Override
    public void registerComponents(@NonNull Context context, @NonNull Glide glide, @NonNull Registry registry) {
        this.a.registerComponents(context, glide, registry);
    }

    @Override
    com.bumptech.glide.manager.RequestManagerRetriever.RequestManagerFactory getRequestManagerFactory() {
        return this.d();
    }

    @Override
    public boolean isManifestParsingEnabled() {
        return this.a.isManifestParsingEnabled();
    }
}
