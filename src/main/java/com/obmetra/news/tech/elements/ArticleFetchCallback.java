/*
 * Continuation for the article-data request that NewsContentActivity starts for a shared link. On
 * success it reads publisher, title and articleUrl from the JSON object and shows the article on
 * the UI thread. A task error, a missing object or a missing field sends the user to HomeActivity
 * and finishes the activity.
 */
package com.obmetra.news.tech.elements;

import android.content.Intent;

import com.obmetra.news.tech.HomeActivity;
import com.obmetra.news.tech.ads.ErrorReporter;
import com.obmetra.news.tech.http.JSONResult;

import org.json.JSONObject;

import bolts.Continuation;
import bolts.Task;

class ArticleFetchCallback implements Continuation<JSONResult, Object> {

    final NewsContentActivity activity;
    final String articleId;

    ArticleFetchCallback(NewsContentActivity activity, String articleId) {
        this.activity = activity;
        this.articleId = articleId;
    }

    @Override
    public Object then(Task<JSONResult> task) {
        if (task.getError() != null || task.getResult().jsonObject == null) {
            final Intent mainIntent = new Intent(activity.getApplicationContext(), HomeActivity.class);
            activity.startActivity(mainIntent);
            activity.finish();
            return null;
        }

        try {
            final JSONObject result = task.getResult().jsonObject;
            // getString throws JSONException when a key is absent. That exception reaches the
            // catch below, which reports it and falls back to the home screen.
            final String publisher = result.getString("publisher");
            final String title = result.getString("title");
            final String articleUrl = result.getString("articleUrl");

            // continueWith was called without an executor, so this can run off the main thread.
            // The view work is therefore posted to the UI thread through the activity's self
            // reference.
            activity.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The fetched data supplies no tags, so showArticle gets null for them.
                    activity.showArticle(publisher, articleId, articleUrl, title, null);
                }
            });
        } catch (Exception e) {
            ErrorReporter.reportException(e, activity.getApplication());
            e.printStackTrace();
            final Intent mainIntent = new Intent(activity.getApplicationContext(), HomeActivity.class);
            activity.startActivity(mainIntent);
            activity.finish();
        }

        return null;
    }

}
