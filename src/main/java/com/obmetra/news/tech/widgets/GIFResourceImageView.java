/*
 * Shows the bundled world_background drawable with a cross-fade. Each constructor calls
 * loadResource after super, so the request starts as soon as the view is built.
 */
package com.obmetra.news.tech.widgets;

import android.content.Context;
import android.util.AttributeSet;

import com.obmetra.news.tech.R;
import com.obmetra.news.tech.ViewGlideHelper;

public class GIFResourceImageView extends ResourceImageView {

    public GIFResourceImageView(Context context) {
        super(context);
        loadResource();
    }

    @Override
    public synchronized void loadResource() {
        // The id is also the placeholder and error image, so the view shows the same drawable
        // while loading, when done and after a failure.
        ViewGlideHelper.getRequestManager(this)
                .loadFromResourceId(R.drawable.world_background)
                .error(R.drawable.world_background)
                .placeholder(R.drawable.world_background)
                .crossFade()
                .into(this);
    }

    public GIFResourceImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadResource();
    }

    public GIFResourceImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        loadResource();
    }
}
