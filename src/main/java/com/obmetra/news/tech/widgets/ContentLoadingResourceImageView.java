/*
 * Shows the bundled content_loading drawable, which also serves as placeholder and error image.
 * The constructors do not call loadResource, so the image appears only once a caller invokes it.
 */
package com.obmetra.news.tech.widgets;

import android.content.Context;
import android.util.AttributeSet;

import com.obmetra.news.tech.R;
import com.obmetra.news.tech.ViewGlideHelper;

public class ContentLoadingResourceImageView extends ResourceImageView {

    public ContentLoadingResourceImageView(Context context) {
        super(context);
    }

    @Override
    public synchronized void loadResource() {

        // Passing the same id three times means a failed load still shows the same picture.
        ViewGlideHelper.getRequestManager(this)
                .loadFromResourceId(R.drawable.content_loading)
                .error(R.drawable.content_loading)
                .placeholder(R.drawable.content_loading)
                .into(this);
    }

    public ContentLoadingResourceImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ContentLoadingResourceImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
