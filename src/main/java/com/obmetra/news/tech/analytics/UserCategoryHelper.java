/*
 * Sends user category changes to the server and loads the user's liked articles. addCategory and
 * removeCategory post the user id and category as fire-and-forget requests whose results are
 * ignored. fetchLikedArticles posts the user id and maps each returned JSON object to a
 * LikedArticle inside a Bolts continuation.
 */
package com.obmetra.news.tech.analytics;

import android.content.Context;

import bolts.Continuation;
import bolts.Task;

import com.obmetra.news.tech.ads.ErrorReporter;
import com.obmetra.news.tech.elements.model.LikedArticle;
import com.obmetra.news.tech.http.HttpTasksExecutor;
import com.obmetra.news.tech.http.JSONResult;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserCategoryHelper {


    public static void addCategory(String category, long user_id, Context context) {

        JSONObject jsonObject = new JSONObject();

        try {
            // The user id is sent as a string here, while fetchLikedArticles sends it as a number.
            jsonObject.put("user_id", String.valueOf(user_id));
            jsonObject.put("category", category);

            // The returned task is not kept, so server errors from this call are not seen here.
            // Only exceptions thrown while building or starting the request are reported.
            HttpTasksExecutor.execute("/categories/add", JSONResult.ResultType.STRING,
                    context, HttpTasksExecutor.Method.POST, jsonObject);

        } catch (Exception e) {
            ErrorReporter.reportException(e, context);
            e.printStackTrace();
        }


    }

    public static void removeCategory(String category, long user_id, Context context) {

        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("user_id", String.valueOf(user_id));
            jsonObject.put("category", category);


            // Same request shape as addCategory, posted to the remove endpoint.
            HttpTasksExecutor.execute("/categories/remove", JSONResult.ResultType.STRING,
                    context, HttpTasksExecutor.Method.POST, jsonObject);

        } catch (Exception e) {
            ErrorReporter.reportException(e, context);
            e.printStackTrace();
        }


    }

    /**
     * A JSONException from building the body is thrown to the caller directly rather than returned
     * as a faulted task.
     */
    public static Task<List<LikedArticle>> fetchLikedArticles(long user_id, final Context context) throws JSONException {

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("user_id", user_id);

        return
                HttpTasksExecutor.execute("/likes/user/fetch", JSONResult.ResultType.ARRAY,
                        context, HttpTasksExecutor.Method.POST, jsonObject)
                        .continueWithTask(new Continuation<JSONResult, Task<List<LikedArticle>>>() {
                            @Override
                            public Task<List<LikedArticle>> then(Task<JSONResult> task) throws Exception {
                                List<LikedArticle> likedArticles = new ArrayList<>();

                                // Any request error is reported and passed on unchanged as the
                                // result of the chained task.
                                if (task.getError() != null) {
                                    ErrorReporter.reportException(task.getError(), context);
                                    return Task.forError(task.getError());
                                } else {

                                    JSONResult result = task.getResult();

                                    JSONArray array = result.array;
                                    // Every field is read with getString, so an article missing
                                    // any of them throws. Bolts turns that into a faulted task and
                                    // the whole list is lost.
                                    for (int i = 0; i < array.length(); i++) {
                                        JSONObject jsonObject = array.getJSONObject(i);

                                        String url = jsonObject.getString("url");
                                        String article_id = jsonObject.getString("article_id");
                                        String publish_date = jsonObject.getString("publish_date");
                                        String author = jsonObject.getString("author");

                                        String category = jsonObject.getString("category");
                                        String site = jsonObject.getString("site");
                                        String title = jsonObject.getString("title");
                                        String top_image = jsonObject.getString("top_image");
                                        String summary = jsonObject.getString("summary");

                                        // The site value is passed in two argument positions of
                                        // the LikedArticle constructor.
                                        likedArticles.add(new LikedArticle(article_id, title, summary, site, top_image, url, publish_date, site, category, author));
                                    }
                                }

                                // An empty response array yields an empty list rather than an
                                // error.
                                return Task.forResult(likedArticles);
                            }
                        });
    }
}
