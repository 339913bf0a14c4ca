package com.obmetra.news.tech.widgets;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.obmetra.news.tech.R;
import com.obmetra.news.tech.ViewGlideHelper;

/**
 * Base view for a bundled drawable. loadResource passes the same id to a_6, b and a, and
 * subclasses override it to use another id.
 */
public class ResourceImageView extends AppCompatImageView {

    public ResourceImageView(Context context) {
        super(context);
    }

    public synchronized void loadResource() {
        ViewGlideHelper.getRequestManager(this)
                .a_6(R.drawable.profile_loading)
                .b(R.drawable.profile_loading)
                .a(R.drawable.profile_loading)
                .a(this);
    }

    public ResourceImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ResourceImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
