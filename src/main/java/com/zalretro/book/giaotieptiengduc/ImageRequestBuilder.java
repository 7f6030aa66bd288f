/*
 * Narrows Glide's RequestBuilder so that apply, both load overloads and clone return
 * ImageRequestBuilder, and chained calls stay on this type. ImageRequestManager.as creates each
 * instance and passes itself as the request manager. That is how asBitmap, asDrawable and the
 * manager's load(String) hand back this builder.
 */
package com.zalretro.book.giaotieptiengduc;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.RequestOptions;

/**
 * Request builder whose methods return ImageRequestBuilder, so chained calls keep this type.
 */
public class ImageRequestBuilder<TranscodeType> extends RequestBuilder<TranscodeType> implements Cloneable {

    /**
     * Package-private; instances are created by ImageRequestManager.as.
     */
    ImageRequestBuilder(Glide glide, RequestManager requestManager, Class<TranscodeType> transcodeClass, Context context) {
        super(glide, requestManager, transcodeClass, context);
    }

    @Override
    public ImageRequestBuilder<TranscodeType> apply(RequestOptions requestOptions) {
        return (ImageRequestBuilder<TranscodeType>) super.apply(requestOptions);
    }

    @Override
    public ImageRequestBuilder<TranscodeType> load(Object model) {
        return (ImageRequestBuilder<TranscodeType>) super.load(model);
    }

    @Override
    public ImageRequestBuilder<TranscodeType> load(String model) {
        return (ImageRequestBuilder<TranscodeType>) super.load(model);
    }

    @Override
    public ImageRequestBuilder<TranscodeType> clone() {
        // Like the other overrides, this only narrows the return type. The copy itself comes from
        // RequestBuilder.clone, and the cast assumes that copy is still an ImageRequestBuilder.
        return (ImageRequestBuilder<TranscodeType>) super.clone();
    }
}
