/*
 * Bolts continuation for the horoscope fetch started by ContentLoader. On success it posts the
 * fetched text to the UI thread through ContentUpdateRunnable, sharing the loader's one-slot
 * results array and preferences with it.
 */
package com.obmetra.news.tech.horoscope;

import android.content.SharedPreferences;

import bolts.Continuation;
import bolts.Task;

class ContentCallback implements Continuation<String, Object> {

    final String[] results;
    final ContentLoader loader;
    final SharedPreferences preferences;
    ContentCallback(ContentLoader loader, String[] results, SharedPreferences preferences) {
        this.loader = loader;
        this.results = results;
        this.preferences = preferences;
    }
    @Override
    public Object then(Task<String> task) {
        // A failed task posts nothing, and null is returned because the continuation's own result
        // is never read.
        if(task.getError() == null) {
            final String content = task.getResult();
            loader.owner.activity.runOnUiThread(new ContentUpdateRunnable(this, content));
        }
        return null;
    }
}
