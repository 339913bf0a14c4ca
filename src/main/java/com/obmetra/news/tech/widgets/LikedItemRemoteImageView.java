/*
 * Loads a URL center-cropped with rounded corners and falls back to cast_ic_mini_controller_play
 * on error. Only the one-argument loadImage is replaced, so the two-argument form keeps the
 * parent's chain.
 */
package com.obmetra.news.tech.widgets;

import android.content.Context;
import android.util.AttributeSet;

import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.obmetra.news.tech.R;
import com.obmetra.news.tech.ViewGlideHelper;
import com.obmetra.news.tech.ads.AppUtils;

public class LikedItemRemoteImageView extends RemoteImageView {
    public LikedItemRemoteImageView(Context context) {
        super(context);
    }

    @Override
    public synchronized void loadImage(String url) {

        // 5dp converted to pixels so the value scales with screen density. It is passed with 0 to
        // RoundedCornersTransformation after CenterCrop().
        int radius = AppUtils.dpToPx(5, getResources());
        // CenterCrop is listed first, so the corners are rounded on the already cropped image.
        // This chain sets no placeholder, crossFade or disk cache strategy.
        ViewGlideHelper.getRequestManager(this)
                .load(url)
                .error(R.drawable.cast_ic_mini_controller_play)
                .transforms(
                        new CenterCrop(),
                        new RoundedCornersTransformation(getContext(), radius, 0)
                )
                .into(this);
    }

    public LikedItemRemoteImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LikedItemRemoteImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
