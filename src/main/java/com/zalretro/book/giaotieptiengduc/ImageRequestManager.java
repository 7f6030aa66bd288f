package com.zalretro.book.giaotieptiengduc;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.a.a.d.h;
import com.a.a.d.m;
import com.a.a.l;

/**
 * Manager whose as... and load methods return ImageRequestBuilder.
 */
public class ImageRequestManager extends l {

    @Override
    public com.a.a.k b(Class resourceClass) {
        return asType(resourceClass);
    }

    @Override
    public com.a.a.k b(String model) {
        return load(model);
    }

    @Override
    public com.a.a.k c() {
        return asDrawable();
    }

    @Override
    public com.a.a.k d() {
        return asBitmap();
    }

    public ImageRequestManager(com.a.a.e_2 glide, h lifecycle, m treeNode, Context context) {
        super(glide, lifecycle, treeNode, context);
    }

    public <ResourceType> ImageRequestBuilder<ResourceType> asType(Class<ResourceType> resourceClass) {
        // Passes the inherited fields a and b through as the first and fourth constructor
        // arguments.
        return new ImageRequestBuilder<ResourceType>(a, this, resourceClass, b);
    }

    public ImageRequestBuilder<Bitmap> asBitmap() {
        // The cast holds only if the superclass creates this builder through the overridden
        // b(Class).
        return (ImageRequestBuilder<Bitmap>) super.d();
    }

    public ImageRequestBuilder<Drawable> asDrawable() {
        return (ImageRequestBuilder<Drawable>) super.c();
    }

    public ImageRequestBuilder<Drawable> load(String model) {
        return (ImageRequestBuilder<Drawable>) super.b(model);
    }

    // Options of another type are wrapped so this manager always holds ImageRequestOptions.
    @Override
    protected void a(com.a.a.g.e_2 requestOptions) {
        if (requestOptions instanceof ImageRequestOptions) {
            super.a(requestOptions);
        } else {
            super.a(new ImageRequestOptions().apply(requestOptions));
        }
    }
}
