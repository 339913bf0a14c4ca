package com.obmetra.news.tech;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.i;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;

public final class AppRequestOptions extends com.bumptech.glide.request.e implements Cloneable {

    @Override
    public AppRequestOptions F() {
        super.F();
        return this;
    }

    @Override
    public AppRequestOptions G() {
        return (AppRequestOptions) super.G();
    }

    @Override
    public AppRequestOptions H() {
        return (AppRequestOptions) super.H();
    }

    @Override
    public AppRequestOptions I() {
        return (AppRequestOptions) super.I();
    }

    @Override
    public AppRequestOptions d() {
        return (AppRequestOptions) super.d();
    }

    @Override
    public AppRequestOptions clone() {
        return (AppRequestOptions) super.clone();
    }

    @Override
    public AppRequestOptions b(boolean addToCache) {
        return (AppRequestOptions) super.b(addToCache);
    }

    @Override
    public AppRequestOptions b(final int resourceId) {
        return (AppRequestOptions) super.b(resourceId);
    }

    @Override
    public AppRequestOptions b() {
        return (AppRequestOptions) super.b();
    }

    @Override
    public AppRequestOptions a(final float sizeMultiplier) {
        return (AppRequestOptions) super.a(sizeMultiplier);
    }

    @Override
    public AppRequestOptions a(final com.bumptech.glide.load.engine.h diskCacheStrategy) {
        return (AppRequestOptions) super.a(diskCacheStrategy);
    }

    @Override
    public AppRequestOptions a(final Priority priority) {
        return (AppRequestOptions) super.a(priority);
    }

    @Override
    public AppRequestOptions a(final Drawable drawable) {
        return (AppRequestOptions) super.a(drawable);
    }

    @Override
    public AppRequestOptions a(final int resourceId) {
        return (AppRequestOptions) super.a(resourceId);
    }

    @Override
    public AppRequestOptions a(final boolean useAnimationPool) {
        return (AppRequestOptions) super.a(useAnimationPool);
    }

    @Override
    public AppRequestOptions a(int width, int height) {
        return (AppRequestOptions) super.a(width, height);
    }

    @Override
    public AppRequestOptions a(final com.bumptech.glide.load.c_2 signature) {
        return (AppRequestOptions) super.a(signature);
    }

    @Override
    public <Y> AppRequestOptions a(final com.bumptech.glide.load.e<Y> option, final Y value) {
        return (AppRequestOptions) super.a(option, value);
    }

    @Override
    public AppRequestOptions a(final Class<?> resourceClass) {
        return (AppRequestOptions) super.a(resourceClass);
    }

    @Override
    public AppRequestOptions a(final DownsampleStrategy strategy) {
        return (AppRequestOptions) super.a(strategy);
    }

    @Override
    public AppRequestOptions a(final i<Bitmap> transformation) {
        return (AppRequestOptions) super.a(transformation);
    }

    @Override
    public AppRequestOptions a(final com.bumptech.glide.request.a_2<?> o) {
        return (AppRequestOptions) super.a(o);
    }

}
