package com.obmetra.news.tech;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.i;
import com.bumptech.glide.m.m;

/**
 * Request manager that hands out {@link AppRequestBuilder}s and wraps default options
 * in {@link AppRequestOptions}.
 */
public class AppRequestManager extends i {
    public AppRequestManager(com.bumptech.glide.c_2 glide, com.bumptech.glide.m.h lifecycle, m requestManagerTreeNode, Context context) {
        super(glide, lifecycle, requestManagerTreeNode, context);
    }

    @Override
    public AppRequestBuilder<Bitmap> b() {
        return (AppRequestBuilder<Bitmap>) super.b();
    }

    @Override
    public AppRequestBuilder<Drawable> c() {
        return (AppRequestBuilder<Drawable>) super.c();
    }

    @Override
    public <ResourceType> AppRequestBuilder<ResourceType> a(Class<ResourceType> resourceClass) {
        return new AppRequestBuilder<>(b, this, resourceClass, c);
    }

    @Override
    public AppRequestBuilder<Drawable> a(String url) {
        return (AppRequestBuilder<Drawable>) super.a(url);
    }

    public AppRequestBuilder<Drawable> loadFromResourceId(Integer resourceId) {
        return (AppRequestBuilder<Drawable>) super.a(resourceId);
    }

    @Override
    protected void a(com.bumptech.glide.request.e requestOptions) {
        if (requestOptions instanceof AppRequestOptions) {
            super.a(requestOptions);
        } else {
            super.a(new AppRequestOptions().a(requestOptions));
        }
    }
}
