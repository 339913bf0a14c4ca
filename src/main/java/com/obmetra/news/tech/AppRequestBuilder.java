package com.obmetra.news.tech;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.Priority;
import com.bumptech.glide.i;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;

public class AppRequestBuilder<TranscodeType> extends com.bumptech.glide.h<TranscodeType> implements  Cloneable{
    AppRequestBuilder(com.bumptech.glide.c_2 glide, i requestManager, Class<TranscodeType> transcodeClass, Context context) {
        super(glide, requestManager, transcodeClass, context);
    }

    public AppRequestBuilder<TranscodeType> crossFade() {
        return (AppRequestBuilder<TranscodeType>) super.c();
    }

    public AppRequestBuilder<TranscodeType> dontAnimate() {
        return (AppRequestBuilder<TranscodeType>) super.e();
    }

    @Override
    public AppRequestBuilder<TranscodeType> G() {
        return (AppRequestBuilder<TranscodeType>) super.G();
    }

    @Override
    public AppRequestBuilder<TranscodeType> H() {
        return (AppRequestBuilder<TranscodeType>) super.H();
    }

    @Override
    public AppRequestBuilder<TranscodeType> I() {
        return (AppRequestBuilder<TranscodeType>) super.I();
    }

    @Override
    public AppRequestBuilder<TranscodeType> b(boolean addToCache) {
        return (AppRequestBuilder<TranscodeType>) super.b(addToCache);
    }

    @Override
    public AppRequestBuilder<TranscodeType> b(final int resourceId) {
        return (AppRequestBuilder<TranscodeType>) super.b(resourceId);
    }

    @Override
    public AppRequestBuilder<TranscodeType> clone() {
        return (AppRequestBuilder<TranscodeType>) super.clone();
    }

    @Override
    public AppRequestBuilder<TranscodeType> a(final float sizeMultiplier) {
        return (AppRequestBuilder<TranscodeType>) super.a(sizeMultiplier);
    }

    @Override
    public AppRequestBuilder<TranscodeType> a(final com.bumptech.glide.load.engine.h diskCacheStrategy) {
        return (AppRequestBuilder<TranscodeType>) super.a(diskCacheStrategy);
    }

    @Override
    public AppRequestBuilder<TranscodeType> a(final Priority priority) {
        return (AppRequestBuilder<TranscodeType>) super.a(priority);
    }

    @Override
    public AppRequestBuilder<TranscodeType> a(final Drawable drawable) {
        return (AppRequestBuilder<TranscodeType>) super.a(drawable);
    }

    @Override
    public AppRequestBuilder<TranscodeType> a(final int resourceId) {
        return (AppRequestBuilder<TranscodeType>) super.a(resourceId);
    }

    @Override
    public AppRequestBuilder<TranscodeType> a(final boolean useAnimationPool) {
        return (AppRequestBuilder<TranscodeType>) super.a(useAnimationPool);
    }

    @Override
    public AppRequestBuilder<TranscodeType> a(int width, int height) {
        return (AppRequestBuilder<TranscodeType>) super.a(width, height);
    }

    @Override
    public AppRequestBuilder<TranscodeType> a(final com.bumptech.glide.load.c_2 signature) {
        return (AppRequestBuilder<TranscodeType>) super.a(signature);
    }

    @Override
    public <Y> AppRequestBuilder<TranscodeType> a(final com.bumptech.glide.load.e<Y> option, final Y value) {
        return (AppRequestBuilder<TranscodeType>) super.a(option, value);
    }

    @Override
    public AppRequestBuilder<TranscodeType> a(final Class<?> resourceClass) {
        return (AppRequestBuilder<TranscodeType>) super.a(resourceClass);
    }

    @Override
    public AppRequestBuilder<TranscodeType> a(final DownsampleStrategy strategy) {
        return (AppRequestBuilder<TranscodeType>) super.a(strategy);
    }

    @Override
    public AppRequestBuilder<TranscodeType> a(final com.bumptech.glide.load.i<Bitmap> transformation) {
        return (AppRequestBuilder<TranscodeType>) super.a(transformation);
    }

    @Deprecated
    public AppRequestBuilder<TranscodeType> transformMultiple(final com.bumptech.glide.load.i<Bitmap>... transformation) {
        return (AppRequestBuilder<TranscodeType>) super.a(transformation);
    }

    @Override
    public AppRequestBuilder<TranscodeType> a(final com.bumptech.glide.request.a_2<?> o) {
        return (AppRequestBuilder<TranscodeType>) super.a(o);
    }

    @Override
    public AppRequestBuilder<TranscodeType> a(final com.bumptech.glide.request.d_2<TranscodeType> listener) {
        super.a(listener);
        return (AppRequestBuilder<TranscodeType>) this;
    }

    @Override
    public AppRequestBuilder<TranscodeType> a(final Object model) {
        super.a(model);
        return (AppRequestBuilder<TranscodeType>) this;
    }

    @Override
    public AppRequestBuilder<TranscodeType> a(final String url) {
        super.a(url);
        return (AppRequestBuilder<TranscodeType>) this;
    }

    @Override
    public AppRequestBuilder<TranscodeType> a(final Integer resourceId) {
        return (AppRequestBuilder<TranscodeType>) super.a(resourceId);
    }
}
