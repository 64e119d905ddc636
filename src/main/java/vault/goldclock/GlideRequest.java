/*
 * A request builder whose option methods each wrap one static RequestOptions factory and merge it
 * through apply. Each returns this builder typed as GlideRequest, so calls can be chained.
 * GlideRequests.as creates it with the package-visible constructor.
 */
package vault.goldclock;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

/**
 * A request of the app's request manager (GlideRequests) with its options as methods.
 */
public class GlideRequest<TranscodeType> extends RequestBuilder<TranscodeType> {

    GlideRequest(@NonNull Glide glide, @NonNull RequestManager requestManager,
                 @NonNull Class<TranscodeType> transcodeClass, @NonNull Context context) {
        super(glide, requestManager, transcodeClass, context);
    }

    private GlideRequest<TranscodeType> with(RequestOptions options) {
        // apply returns this same builder, so the cast holds. Options merge in call order, and a
        // later call overrides an earlier one of the same setting.
        return (GlideRequest<TranscodeType>) apply(options);
    }

    public GlideRequest<TranscodeType> placeholder(int resourceId) {
        // Shown while the image loads.
        return with(RequestOptions.placeholderOf(resourceId));
    }

    public GlideRequest<TranscodeType> placeholder(Drawable drawable) {
        return with(RequestOptions.placeholderOf(drawable));
    }

    public GlideRequest<TranscodeType> error(int resourceId) {
        // Shown if the load fails.
        return with(RequestOptions.errorOf(resourceId));
    }

    public GlideRequest<TranscodeType> override(int width, int height) {
        // Decodes to this width and height in pixels instead of the target view's size.
        return with(RequestOptions.overrideOf(width, height));
    }

    public GlideRequest<TranscodeType> signature(@NonNull Key signature) {
        // A new signature makes Glide treat the same source as a different cache entry.
        return with(RequestOptions.signatureOf(signature));
    }

    public GlideRequest<TranscodeType> centerCrop() {
        return with(RequestOptions.centerCropTransform());
    }

    public GlideRequest<TranscodeType> diskCacheStrategy(@NonNull DiskCacheStrategy strategy) {
        // Chooses what the disk cache keeps for this request.
        return with(RequestOptions.diskCacheStrategyOf(strategy));
    }

    public GlideRequest<TranscodeType> skipMemoryCache(boolean skip) {
        // True skips the memory cache for this request.
        return with(RequestOptions.skipMemoryCacheOf(skip));
    }
}
