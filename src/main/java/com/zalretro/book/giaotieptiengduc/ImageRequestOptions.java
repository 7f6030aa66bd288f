/*
 * Gives Glide's RequestOptions a self-typed surface: each override calls the superclass and
 * narrows the return type. Chained option calls therefore keep ImageRequestOptions and can go to
 * ImageRequestBuilder.apply or ImageRequestManager without casts.
 * ImageRequestManager.setRequestOptions turns plain RequestOptions into this class by applying
 * them onto a fresh instance. The class and its methods are final, so this narrowing is the last
 * level.
 */
package com.zalretro.book.giaotieptiengduc;

import android.graphics.Bitmap;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.RequestOptions;

// Request options whose setters return this class so calls can be chained.
public final class ImageRequestOptions extends RequestOptions implements Cloneable {

    /**
     * Each override calls super and returns this class; the cast fails if the superclass returns
     * an object of another class.
     */
    @Override
    public final ImageRequestOptions sizeMultiplier(float sizeMultiplier) {
        return (ImageRequestOptions) super.sizeMultiplier(sizeMultiplier);
    }

    @Override
    public final ImageRequestOptions onlyRetrieveFromCache(boolean flag) {
        return (ImageRequestOptions) super.onlyRetrieveFromCache(flag);
    }

    @Override
    public final ImageRequestOptions diskCacheStrategy(DiskCacheStrategy value) {
        return (ImageRequestOptions) super.diskCacheStrategy(value);
    }

    @Override
    public final ImageRequestOptions priority(Priority value) {
        return (ImageRequestOptions) super.priority(value);
    }

    @Override
    public final ImageRequestOptions skipMemoryCache(boolean flag) {
        return (ImageRequestOptions) super.skipMemoryCache(flag);
    }

    @Override
    public final ImageRequestOptions override(int width, int height) {
        // Width and height pass to the superclass unchanged; this override adds no range check of
        // its own.
        return (ImageRequestOptions) super.override(width, height);
    }

    @Override
    public final ImageRequestOptions signature(Key value) {
        return (ImageRequestOptions) super.signature(value);
    }

    @Override
    public final ImageRequestOptions clone() {
        return (ImageRequestOptions) super.clone();
    }

    @Override
    public final <T> ImageRequestOptions set(Option<T> key, T value) {
        // Generic in the option's value type, so the key and the value must agree on T at compile
        // time.
        return (ImageRequestOptions) super.set(key, value);
    }

    @Override
    public final ImageRequestOptions decode(Class<?> resourceClass) {
        return (ImageRequestOptions) super.decode(resourceClass);
    }

    @Override
    public final ImageRequestOptions downsample(DownsampleStrategy value) {
        return (ImageRequestOptions) super.downsample(value);
    }

    @Override
    public final ImageRequestOptions autoClone() {
        // autoClone and lock change how the superclass treats later edits; these overrides only
        // narrow the returned type.
        return (ImageRequestOptions) super.autoClone();
    }

    @Override
    public final ImageRequestOptions lock() {
        return (ImageRequestOptions) super.lock();
    }

    @Override
    public final ImageRequestOptions optionalCenterInside() {
        return (ImageRequestOptions) super.optionalCenterInside();
    }

    @Override
    public final ImageRequestOptions transform(Transformation<Bitmap> value) {
        // Accepts only Bitmap transformations, matching the superclass signature.
        return (ImageRequestOptions) super.transform(value);
    }

    @Override
    public final ImageRequestOptions apply(RequestOptions options) {
        // ImageRequestManager.setRequestOptions uses this to copy foreign options onto a new
        // ImageRequestOptions, so the argument may be a plain RequestOptions.
        return (ImageRequestOptions) super.apply(options);
    }

    @Override
    public final ImageRequestOptions optionalFitCenter() {
        return (ImageRequestOptions) super.optionalFitCenter();
    }

    /**
     * Only the optional forms of center crop, fit center and center inside are overridden here.
     * Calling a non-optional form therefore returns the plain superclass type and ends the typed
     * chain.
     */
    @Override
    public final ImageRequestOptions optionalCenterCrop() {
        return (ImageRequestOptions) super.optionalCenterCrop();
    }
}
