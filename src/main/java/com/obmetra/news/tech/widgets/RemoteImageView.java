/*
 * Base view that loads an image from a URL through ViewGlideHelper; subclasses replace one or both
 * loadImage forms with their own chains. Both forms here add crossFade, then dontAnimate, and
 * cache on disk with DiskCacheStrategy.ALL.
 */
package com.obmetra.news.tech.widgets;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.obmetra.news.tech.R;
import com.obmetra.news.tech.ViewGlideHelper;

public class RemoteImageView extends AppCompatImageView {
    public RemoteImageView(Context context) {
        super(context);
    }

    /**
     * Shows the caller's drawable while the URL loads; this form sets no error drawable.
     */
    public synchronized void loadImage(String url, Drawable drawable) {
        // DiskCacheStrategy.ALL keeps both the original download and the transformed result on
        // disk, so later loads of the same URL can skip the network.
        ViewGlideHelper.getRequestManager(this)
                .load(url)
                .placeholder(drawable)
                .crossFade()
                .dontAnimate()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(this);
    }

    public synchronized void loadImage(String url) {
        // This form passes R.drawable.cast_ic_mini_controller_play to error, while the
        // two-argument form passes the caller's drawable to placeholder instead.
        ViewGlideHelper.getRequestManager(this)
                .load(url)
                .error(R.drawable.cast_ic_mini_controller_play)
                .crossFade()
                .dontAnimate()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(this);
    }

    public RemoteImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RemoteImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
