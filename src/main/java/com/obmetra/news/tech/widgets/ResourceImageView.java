package com.obmetra.news.tech.widgets;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.obmetra.news.tech.R;
import com.obmetra.news.tech.ViewGlideHelper;

/**
 * Base view for a bundled drawable. loadResource passes the same id to loadFromResourceId,
 * error and placeholder, and subclasses override it to use another id.
 */
public class ResourceImageView extends AppCompatImageView {

    public ResourceImageView(Context context) {
        super(context);
    }

    public synchronized void loadResource() {
        ViewGlideHelper.getRequestManager(this)
                .loadFromResourceId(R.drawable.profile_loading)
                .error(R.drawable.profile_loading)
                .placeholder(R.drawable.profile_loading)
                .into(this);
    }

    public ResourceImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ResourceImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
