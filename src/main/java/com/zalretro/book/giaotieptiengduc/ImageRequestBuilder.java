package com.zalretro.book.giaotieptiengduc;

import android.content.Context;

import com.a.a.l;

/**
 * Request builder whose methods return ImageRequestBuilder, so chained calls keep this type.
 * Short-named overrides forward to the typed methods.
 */
public class ImageRequestBuilder<TranscodeType> extends com.a.a.k<TranscodeType> implements Cloneable {

    @Override
    public com.a.a.k b() {
        return copy();
    }

    @Override
    public com.a.a.k b(com.a.a.g.e_2 requestOptions) {
        return apply(requestOptions);
    }

    @Override
    public com.a.a.k b(Object model) {
        return load(model);
    }

    @Override
    public com.a.a.k b(String model) {
        return load(model);
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return copy();
    }

    /**
     * Package-private; instances are created by ImageRequestManager.asType.
     */
    ImageRequestBuilder(com.a.a.e_2 glide, l requestManager, Class<TranscodeType> transcodeClass, Context context) {
        super(glide, requestManager, transcodeClass, context);
    }

    public ImageRequestBuilder<TranscodeType> apply(com.a.a.g.e_2 requestOptions) {
        // Calls super, not the override b, so the two do not recurse into each other.
        return (ImageRequestBuilder<TranscodeType>) super.b(requestOptions);
    }

    public ImageRequestBuilder<TranscodeType> load(Object model) {
        return (ImageRequestBuilder<TranscodeType>) super.b(model);
    }

    public ImageRequestBuilder<TranscodeType> load(String model) {
        return (ImageRequestBuilder<TranscodeType>) super.b(model);
    }

    public ImageRequestBuilder<TranscodeType> copy() {
        return (ImageRequestBuilder<TranscodeType>) super.b();
    }
}
