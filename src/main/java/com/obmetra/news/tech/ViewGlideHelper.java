package com.obmetra.news.tech;

import android.view.View;

import com.bumptech.glide.Glide;

/**
 * Returns the app's Glide request manager for a view.
 */
public final class ViewGlideHelper {

    /**
     * Throws ClassCastException unless Glide.with returns an AppRequestManager.
     */
    public static AppRequestManager getRequestManager(View view) {
        return (AppRequestManager) Glide.with(view);
    }
}
