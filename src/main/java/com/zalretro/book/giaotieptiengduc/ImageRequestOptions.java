package com.zalretro.book.giaotieptiengduc;

import android.graphics.Bitmap;

import com.a.a.c.b.i;
import com.a.a.c.h;
import com.a.a.c.m;

// Request options whose setters return this class so calls can be chained.
public final class ImageRequestOptions extends com.a.a.g.e_2 implements Cloneable {

    /**
     * Each short-named override forwards to a typed method below. This way callers using the
     * superclass type still get an ImageRequestOptions back.
     */
    @Override
    public com.a.a.g.e_2 b(float f) {
        return apply(f);
    }

    @Override
    public com.a.a.g.e_2 b(int first, int second) {
        return apply(first, second);
    }

    @Override
    public com.a.a.g.e_2 b(i value) {
        return apply(value);
    }

    @Override
    public com.a.a.g.e_2 b(com.a.a.c.d.a.j value) {
        return apply(value);
    }

    @Override
    public com.a.a.g.e_2 b(h value) {
        return apply(value);
    }

    @Override
    public com.a.a.g.e_2 b(com.a.a.c.i key, Object value) {
        return apply(key, value);
    }

    @Override
    public com.a.a.g.e_2 b(m value) {
        return apply(value);
    }

    @Override
    public com.a.a.g.e_2 b(com.a.a.g.e_2 options) {
        return apply(options);
    }

    @Override
    public com.a.a.g.e_2 b(com.a.a.i_2 value) {
        return apply(value);
    }

    @Override
    public com.a.a.g.e_2 b(Class resourceClass) {
        return apply(resourceClass);
    }

    @Override
    public com.a.a.g.e_2 c(boolean flag) {
        return typedC(flag);
    }

    /**
     * Delegates to copy, so this never throws CloneNotSupportedException and always returns an
     * ImageRequestOptions.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return copy();
    }

    @Override
    public com.a.a.g.e_2 d(boolean flag) {
        return typedD(flag);
    }

    @Override
    public com.a.a.g.e_2 g() {
        return typedG();
    }

    @Override
    public com.a.a.g.e_2 h() {
        return typedH();
    }

    @Override
    public com.a.a.g.e_2 i() {
        return typedI();
    }

    @Override
    public com.a.a.g.e_2 j() {
        return typedJ();
    }

    @Override
    public com.a.a.g.e_2 k() {
        return typedK();
    }

    /**
     * l() and copy() are equivalent. copy() calls super.l(), not l(), so the two do not call each
     * other.
     */
    @Override
    public com.a.a.g.e_2 l() {
        return copy();
    }

    /**
     * Typed methods must call super, not the overrides above, or each pair would recurse forever.
     * The cast fails if the superclass returns an object of another class.
     */
    public final ImageRequestOptions apply(float f) {
        return (ImageRequestOptions) super.b(f);
    }

    public final ImageRequestOptions typedD(boolean flag) {
        return (ImageRequestOptions) super.d(flag);
    }

    public final ImageRequestOptions apply(i value) {
        return (ImageRequestOptions) super.b(value);
    }

    public final ImageRequestOptions apply(com.a.a.i_2 value) {
        return (ImageRequestOptions) super.b(value);
    }

    public final ImageRequestOptions typedC(boolean flag) {
        return (ImageRequestOptions) super.c(flag);
    }

    public final ImageRequestOptions apply(int first, int second) {
        return (ImageRequestOptions) super.b(first, second);
    }

    public final ImageRequestOptions apply(h value) {
        return (ImageRequestOptions) super.b(value);
    }

    public final ImageRequestOptions copy() {
        return (ImageRequestOptions) super.l();
    }

    /**
     * The generic signature keeps the key and value types matched, which the raw override above
     * does not enforce.
     */
    public final <T> ImageRequestOptions apply(com.a.a.c.i<T> key, T value) {
        return (ImageRequestOptions) super.b(key, value);
    }

    public final ImageRequestOptions apply(Class<?> resourceClass) {
        return (ImageRequestOptions) super.b(resourceClass);
    }

    public final ImageRequestOptions apply(com.a.a.c.d.a.j value) {
        return (ImageRequestOptions) super.b(value);
    }

    public final ImageRequestOptions typedK() {
        return (ImageRequestOptions) super.k();
    }

    public final ImageRequestOptions typedJ() {
        return (ImageRequestOptions) super.j();
    }

    public final ImageRequestOptions typedI() {
        return (ImageRequestOptions) super.i();
    }

    /**
     * Declared for m<Bitmap>, but the raw override b(m) passes any m here unchecked.
     */
    public final ImageRequestOptions apply(m<Bitmap> value) {
        return (ImageRequestOptions) super.b(value);
    }

    public final ImageRequestOptions apply(com.a.a.g.e_2 options) {
        return (ImageRequestOptions) super.b(options);
    }

    public final ImageRequestOptions typedH() {
        return (ImageRequestOptions) super.h();
    }

    public final ImageRequestOptions typedG() {
        return (ImageRequestOptions) super.g();
    }
}
