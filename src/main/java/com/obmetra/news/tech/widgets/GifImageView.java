/*
 * Routes setImageResource through Glide: the id is stored and then loaded via ViewGlideHelper
 * instead of being set directly.
 */
package com.obmetra.news.tech.widgets;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.obmetra.news.tech.ViewGlideHelper;

public class GifImageView extends AppCompatImageView {

    /**
     * Stays -1 until setImageResource runs, so a call to loadGif before then passes -1 as the
     * load, error and placeholder id.
     */
    private int resourceId = -1;

    public GifImageView(Context context) {
        super(context);
    }

    public synchronized void loadGif() {
        ViewGlideHelper.getRequestManager(this)
                .loadFromResourceId(resourceId)
                .error(resourceId)
                .placeholder(resourceId)
                .into(this);
    }

    @Override
    public void setImageResource(int resId) {
        // Stored before loading because loadGif reads this field.
        resourceId = resId;
        loadGif();
    }

    public GifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GifImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
