/*
 * Loads a news image URL with the caller's placeholder, center-cropped with the left corners
 * rounded. The one-argument loadImage is inherited unchanged.
 */
package com.obmetra.news.tech.widgets;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.obmetra.news.tech.ViewGlideHelper;
import com.obmetra.news.tech.ads.AppUtils;

public class NewsItemRemoteImageView extends RemoteImageView {

    public NewsItemRemoteImageView(Context context) {
        super(context);
    }

    @Override
    public synchronized void loadImage(String url, Drawable drawable) {
        // 3dp and 0dp are converted to pixels and passed, with CornerType.LEFT, to
        // RoundedCornersTransformation after CenterCrop().
        int radius = AppUtils.dpToPx(3, getResources());
        int margin = AppUtils.dpToPx(0, getResources());

        // Keeps dontAnimate and DiskCacheStrategy.ALL from the parent's two-argument chain but
        // adds no crossFade. CenterCrop runs before the corner rounding.
        ViewGlideHelper.getRequestManager(this)
                .load(url)
                .placeholder(drawable)
                .transforms(
                        new CenterCrop(),
                        new RoundedCornersTransformation(getContext(), radius, margin, RoundedCornersTransformation.CornerType.LEFT)
                )
                .dontAnimate()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(this);
    }

    public NewsItemRemoteImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NewsItemRemoteImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
