/*
 * Loads a URL into this view as a circle. Neither form sets the crossFade, dontAnimate or
 * DiskCacheStrategy.ALL options that the parent applies.
 */
package com.obmetra.news.tech.widgets;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.obmetra.news.tech.ViewGlideHelper;

/**
 * Overrides both loadImage forms of RemoteImageView with its own request chains, each adding
 * RequestOptions.circleCropTransform().
 */
public class CircularRemoteImageView extends RemoteImageView {

    public CircularRemoteImageView(Context context) {
        super(context);
    }

    @Override
    public synchronized void loadImage(String url, Drawable drawable) {
        // Goes through ViewGlideHelper and shows the caller's drawable while loading.
        ViewGlideHelper.getRequestManager(this)
                .load(url)
                .placeholder(drawable)
                .apply(RequestOptions.circleCropTransform())
                .into(this);
    }

    @Override
    public synchronized void loadImage(String url) {
        // Uses Glide.with(this) directly instead of ViewGlideHelper, and sets no placeholder or
        // error drawable.
        Glide.with(this)
                .load(url)
                .apply(RequestOptions.circleCropTransform())
                .into(this);
    }


    public CircularRemoteImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircularRemoteImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
