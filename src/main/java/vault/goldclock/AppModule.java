package vault.goldclock;

import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

/**
 * The app's Glide module; GeneratedAppGlideModuleImpl forwards Glide's configuration to it.
 */
@GlideModule
public final class AppModule extends AppGlideModule {
}
