/*
 * Subclasses Glide's request builder so that each chained option call returns AppRequestBuilder
 * instead of the base builder type. Most overrides delegate to the superclass and cast the result
 * back. A few discard the base result and return this. crossFade adds a one-call shortcut for a
 * cross-fade transition. The constructor is package-private, so instances are created inside this
 * package, as AppRequestManager.as does.
 */
package com.obmetra.news.tech;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.TransitionOptions;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

public class AppRequestBuilder<TranscodeType> extends com.bumptech.glide.RequestBuilder<TranscodeType> implements  Cloneable{
    AppRequestBuilder(com.bumptech.glide.Glide glide, RequestManager requestManager, Class<TranscodeType> transcodeClass, Context context) {
        super(glide, requestManager, transcodeClass, context);
    }

    /**
     * Wraps DrawableTransitionOptions.withCrossFade() in a raw TransitionOptions cast, which lets
     * the call compile for any TranscodeType, not only Drawable.
     */
    public AppRequestBuilder<TranscodeType> crossFade() {
        return (AppRequestBuilder<TranscodeType>) super.transition((TransitionOptions) DrawableTransitionOptions.withCrossFade());
    }

    public AppRequestBuilder<TranscodeType> dontAnimate() {
        return (AppRequestBuilder<TranscodeType>) super.dontAnimate();
    }

    /**
     * Like the other casting overrides, this one assumes the superclass returns this builder or a
     * clone of it. A result of any other runtime class would throw ClassCastException here.
     */
    @Override
    public AppRequestBuilder<TranscodeType> centerCrop() {
        return (AppRequestBuilder<TranscodeType>) super.centerCrop();
    }

    @Override
    public AppRequestBuilder<TranscodeType> fitCenter() {
        return (AppRequestBuilder<TranscodeType>) super.fitCenter();
    }

    @Override
    public AppRequestBuilder<TranscodeType> circleCrop() {
        return (AppRequestBuilder<TranscodeType>) super.circleCrop();
    }

    @Override
    public AppRequestBuilder<TranscodeType> skipMemoryCache(boolean skip) {
        return (AppRequestBuilder<TranscodeType>) super.skipMemoryCache(skip);
    }

    @Override
    public AppRequestBuilder<TranscodeType> error(final int resourceId) {
        return (AppRequestBuilder<TranscodeType>) super.error(resourceId);
    }

    /**
     * The copy keeps the runtime class, so the cast holds. Options changed on the copy leave this
     * builder as it was.
     */
    @Override
    public AppRequestBuilder<TranscodeType> clone() {
        return (AppRequestBuilder<TranscodeType>) super.clone();
    }

    @Override
    public AppRequestBuilder<TranscodeType> sizeMultiplier(final float sizeMultiplier) {
        return (AppRequestBuilder<TranscodeType>) super.sizeMultiplier(sizeMultiplier);
    }

    @Override
    public AppRequestBuilder<TranscodeType> diskCacheStrategy(final com.bumptech.glide.load.engine.DiskCacheStrategy diskCacheStrategy) {
        return (AppRequestBuilder<TranscodeType>) super.diskCacheStrategy(diskCacheStrategy);
    }

    @Override
    public AppRequestBuilder<TranscodeType> priority(final Priority priority) {
        return (AppRequestBuilder<TranscodeType>) super.priority(priority);
    }

    @Override
    public AppRequestBuilder<TranscodeType> placeholder(final Drawable drawable) {
        return (AppRequestBuilder<TranscodeType>) super.placeholder(drawable);
    }

    @Override
    public AppRequestBuilder<TranscodeType> placeholder(final int resourceId) {
        return (AppRequestBuilder<TranscodeType>) super.placeholder(resourceId);
    }

    @Override
    public AppRequestBuilder<TranscodeType> useAnimationPool(final boolean useAnimationPool) {
        return (AppRequestBuilder<TranscodeType>) super.useAnimationPool(useAnimationPool);
    }

    @Override
    public AppRequestBuilder<TranscodeType> override(int width, int height) {
        return (AppRequestBuilder<TranscodeType>) super.override(width, height);
    }

    @Override
    public AppRequestBuilder<TranscodeType> signature(final com.bumptech.glide.load.Key signature) {
        return (AppRequestBuilder<TranscodeType>) super.signature(signature);
    }

    /**
     * Generic over the option's value type Y, so a mismatched value type for the Option fails at
     * compile time.
     */
    @Override
    public <Y> AppRequestBuilder<TranscodeType> set(final com.bumptech.glide.load.Option<Y> option, final Y value) {
        return (AppRequestBuilder<TranscodeType>) super.set(option, value);
    }

    @Override
    public AppRequestBuilder<TranscodeType> decode(final Class<?> resourceClass) {
        return (AppRequestBuilder<TranscodeType>) super.decode(resourceClass);
    }

    @Override
    public AppRequestBuilder<TranscodeType> downsample(final DownsampleStrategy strategy) {
        return (AppRequestBuilder<TranscodeType>) super.downsample(strategy);
    }

    @Override
    public AppRequestBuilder<TranscodeType> transform(final com.bumptech.glide.load.Transformation<Bitmap> transformation) {
        return (AppRequestBuilder<TranscodeType>) super.transform(transformation);
    }

    @Deprecated
    public AppRequestBuilder<TranscodeType> transforms(final com.bumptech.glide.load.Transformation<Bitmap>... transformation) {
        return (AppRequestBuilder<TranscodeType>) super.transforms(transformation);
    }

    @Override
    public AppRequestBuilder<TranscodeType> apply(final com.bumptech.glide.request.BaseRequestOptions<?> o) {
        return (AppRequestBuilder<TranscodeType>) super.apply(o);
    }

    /**
     * Ignores the base return value and returns this, so the chain keeps this exact builder
     * instance.
     */
    @Override
    public AppRequestBuilder<TranscodeType> listener(final com.bumptech.glide.request.RequestListener<TranscodeType> listener) {
        super.listener(listener);
        return this;
    }

    @Override
    public AppRequestBuilder<TranscodeType> load(final Object model) {
        super.load(model);
        return this;
    }

    @Override
    public AppRequestBuilder<TranscodeType> load(final String url) {
        super.load(url);
        return this;
    }

    @Override
    public AppRequestBuilder<TranscodeType> load(final Integer resourceId) {
        return (AppRequestBuilder<TranscodeType>) super.load(resourceId);
    }
}
