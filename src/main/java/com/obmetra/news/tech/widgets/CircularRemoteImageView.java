package com.obmetra.news.tech.widgets;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.bumptech.glide.c_2;
import com.bumptech.glide.request.e;
import com.obmetra.news.tech.ViewGlideHelper;

/**
 * Overrides both loadImage forms of RemoteImageView with its own request chains, each adding
 * e.J().
 */
public class CircularRemoteImageView extends RemoteImageView {

    public CircularRemoteImageView(Context context) {
        super(context);
    }

    @Override
    public synchronized void loadImage(String url, Drawable drawable) {
        ViewGlideHelper.getRequestManager(this)
                .a(url)
                .a(drawable)
                .a(e.J())
                .a(this);
    }

    @Override
    public synchronized void loadImage(String url) {
        c_2.a(this)
                .a(url)
                .a(e.J())
                .a(this);
    }


    public CircularRemoteImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircularRemoteImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
