/*
 * Fetches news articles from the server, either by category list or by single site, and turns them
 * into NewsItem lists. Raw JSON responses are cached in the "data" SharedPreferences file.
 * fetchArticles and fetchArticlesBySite return a cached array when one exists and no refresh is
 * forced. Otherwise they POST a request, push already-read articles further down the list, and
 * optionally store the reordered response with a timestamp. loadArticles and loadSiteArticles
 * chain onto those fetches, map each JSON article to a NewsItem, and turn a null fetch result into
 * an error. The static HomeActivity.userId and LocaleHelper.currentLanguage are read as shared
 * state, and loadCategories filters the bundled category asset by that language.
 */
package com.obmetra.news.tech.analytics;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.widget.Toast;

import bolts.Continuation;
import bolts.Task;

import com.obmetra.news.tech.HomeActivity;
import com.obmetra.news.tech.R;
import com.obmetra.news.tech.ads.AppUtils;
import com.obmetra.news.tech.ads.ErrorReporter;
import com.obmetra.news.tech.ads.LocaleHelper;
import com.obmetra.news.tech.elements.model.NewsItem;
import com.obmetra.news.tech.http.HttpTasksExecutor;
import com.obmetra.news.tech.http.JSONResult;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsContentHelper {

    /**
     * Joins the categories with commas and appends the current user and language, so each user and
     * language gets its own cache entry. For example, categories [world, tech] with user 7 and
     * language "en" give "world,tech_News_7_en". Category order matters, so the same set in
     * another order is a different key.
     */
    public static String buildCacheKey(List<String> categories) {
        return TextUtils.join(",", categories) + "_News_" + HomeActivity.userId + "_" + LocaleHelper.currentLanguage;
    }

    /**
     * Resolves to the raw response array, whose element 0 holds the article list. It resolves to
     * null when the request fails, is cancelled, or its result cannot be handled. It resolves to
     * an error task only when building the request itself throws.
     */
    public static Task<JSONArray> fetchArticles(final List<String> categories, final Context context, final Activity activity,
                                                final long userId, final int limit, boolean forceRefresh, final boolean storeCache) {

        try {
            final SharedPreferences sharedPreferences = context.getSharedPreferences("data", Context.MODE_PRIVATE);
            final String cacheKey = buildCacheKey(categories);
            // Only a stored value longer than 10 characters counts as a cache hit. If that value
            // fails to parse, the error is reported and the code falls through to a network
            // request instead of failing.
            if (!forceRefresh) {
                String json = sharedPreferences.getString(cacheKey, null);
                if (json != null && json.length() > 10) {
                    try {
                        JSONArray jsonArray = new JSONArray(json);
                        return Task.forResult(jsonArray);
                    } catch (Exception e) {
                        e.printStackTrace();
                        ErrorReporter.reportException(e, context);
                    }
                }

            }
            JSONObject jsonObject = new JSONObject();
            try {

                jsonObject.put("user_id", userId);
                jsonObject.put("limit", limit);
                jsonObject.put("client", "worldnews");
                // An empty or missing language falls back to "en". The cache key still uses the
                // raw value, so it may end in an empty language part.
                jsonObject.put("lang", TextUtils.isEmpty(LocaleHelper.currentLanguage) ? "en" : LocaleHelper.currentLanguage);
                jsonObject.put("categories", new JSONArray(categories));
                // Reads the PreferLocalNews flag from the same "data" preferences that hold the
                // cache, defaulting to false.
                jsonObject.put("prefer_local", sharedPreferences.getBoolean("PreferLocalNews", false));

                // The continuation runs whether the request succeeded or not, so it must check the
                // fault and cancel state itself. It never rethrows; all exceptions are reported
                // and turned into a null result.
                return
                        HttpTasksExecutor.executeRequest("/news/articles/fetch", JSONResult.ResultType.ARRAY,
                                context, HttpTasksExecutor.Method.POST, jsonObject, 0)
                                .continueWith(new Continuation<JSONResult, JSONArray>() {
                                    @Override
                                    public JSONArray then(Task<JSONResult> task) throws Exception {
                                        if (!task.isFaulted() && !task.isCancelled()) {

                                            try {
                                                // The articles sit in the first element of the
                                                // response array; the rest of the response is cached
                                                // and returned unchanged.
                                                JSONArray jsonArray = task.getResult().array.getJSONArray(0);
                                                if (jsonArray == null) {
                                                    if (storeCache) {
                                                        SharedPreferences.Editor editor = sharedPreferences.edit();
                                                        editor.putString(cacheKey, task.getResult().array.toString());
                                                        editor.putLong(cacheKey + "_Time", System.currentTimeMillis());
                                                        editor.commit();
                                                    }

                                                    return task.getResult().array;
                                                }
                                                try {
                                                    // addedIndexes holds the positions a read article
                                                    // was swapped into. The loop skips those positions
                                                    // so the same article is not moved again. The loop
                                                    // stops 12 entries before the end, so lists of 12 or
                                                    // fewer articles are never reordered.
                                                    List<JSONObject> jsonList = AppUtils.toJsonObjectList(jsonArray);
                                                    Set<Integer> addedIndexes = new HashSet<>();
                                                    // Already read articles are moved further down the list
                                                    for (int i = 0; i < jsonList.size() - 12; i++) {
                                                        if (addedIndexes.contains(i))
                                                            continue;
                                                        String id = jsonList.get(i).getString("article_id");

                                                        if (AppUtils.isArticleRead(Long.parseLong(id))) {
                                                            try {
                                                                // The target is drawn from the first half of the
                                                                // remaining span, starting at i. For example, with
                                                                // 30 articles and i = 4, (30 - 4) * random / 2 lies
                                                                // in 0..12, so the read article moves to a position
                                                                // from 4 to 16. The article swapped into position i
                                                                // is not checked again, because the loop moves on to
                                                                // i + 1.
                                                                int randomIndex = (i + (int) (((jsonList.size() - i) * Math.random()) / 2));
                                                                Collections.swap(jsonList, i, randomIndex);
                                                                addedIndexes.add(randomIndex);
                                                            } catch (Exception e) {
                                                                ErrorReporter.reportException(e, context);
                                                                e.printStackTrace();
                                                            }

                                                        }
                                                    }
                                                    // Writes the reordered list back into slot 0 of the
                                                    // response. The cache write below therefore stores
                                                    // the reordered order. If reordering throws, the
                                                    // original order is kept and still cached.
                                                    task.getResult().array.put(0, new JSONArray(jsonList));

                                                } catch (Exception e) {
                                                    ErrorReporter.reportException(e, context);
                                                    e.printStackTrace();
                                                }

                                                // Stores the whole response as a string, plus a
                                                // "_Time" entry in epoch milliseconds under the same
                                                // key. commit writes synchronously on the thread
                                                // running this continuation.
                                                if (storeCache) {
                                                    SharedPreferences.Editor editor = sharedPreferences.edit();
                                                    editor.putString(cacheKey, task.getResult().array.toString());
                                                    editor.putLong(cacheKey + "_Time", System.currentTimeMillis());
                                                    editor.commit();
                                                }

                                                return task.getResult().array;
                                            } catch (Exception e) {
                                                ErrorReporter.reportException(e, context);
                                                e.printStackTrace();
                                            }




                                        } else {
                                            // Every failed or cancelled request is reported. The
                                            // "unable to connect" toast shows only when an
                                            // activity was given and the random draw 0..9 is 5 or
                                            // more, so about half of failures show it. It is
                                            // posted through runOnUiThread because this
                                            // continuation may run off the main thread.
                                            System.out.println("Exception while fetching news: " + task.getError());
                                            ErrorReporter.reportException(task.getError(), context);
                                            int random = (int) (10 * Math.random());
                                            if (activity != null && random > 4) {
                                                activity.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        Toast.makeText(context, context.getString(R.string.unable_to_connect), Toast.LENGTH_SHORT).show();
                                                    }
                                                });
                                            }
                                        }


                                        // A null result is how callers such as loadArticles learn
                                        // the fetch failed; they turn it into an error task.
                                        return null;
                                    }
                                });
            } catch (Exception e) {
                System.out.println("Exception while fetching: " + e);

                // Reached when putting a value into the request body throws. The cause is wrapped
                // so the caller receives a faulted task instead of an exception.
                return Task.forError(new Exception("Invalid data NewsContentHelper", e));

            }
        } catch (Exception e) {
            e.printStackTrace();
            // Catches failures before the request body is built, such as opening the preferences.
            // The cause is wrapped in a faulted task.
            return Task.forError(new Exception("Exception NewsContentHelper", e));
        }
    }

    /**
     * Maps the site feed to NewsItems. Every item carries the given site, site name, category
     * index and category name. Each item's position j in the returned array becomes its index
     * field.
     */
    public static Task<List<NewsItem>> loadSiteArticles(final String site, final String site_name, final int category_index, final Context context,
                                                        final Activity activity, final String category_name, final int limit,
                                                        boolean forceRefresh,
                                                        boolean storePrefs) {


        // Always passes HomeActivity.userId rather than taking a user id from the caller.
        return fetchArticlesBySite(site, context, activity, HomeActivity.userId, limit, forceRefresh, storePrefs).continueWithTask(new Continuation<JSONArray, Task<List<NewsItem>>>() {
            @Override
            public Task<List<NewsItem>> then(Task<JSONArray> task) throws Exception {

                List<NewsItem> recyclerElements = new ArrayList<>();


                // A faulted task is passed on as an error, and so is the null array that a failed or
                // cancelled fetch leaves (the fetch has reported its cause). Any other state goes on
                // to read the result.
                if (task.isFaulted()) {
                    // Reports the error again here, even though the fetch may already have
                    // reported it, then passes the same error on.
                    ErrorReporter.reportException(task.getError(), context);
                    return Task.forError(task.getError());
                } else if (task.getResult() == null) {
                    return Task.forError(new Exception("No articles NewsContentHelper"));
                } else {

                    JSONArray array = task.getResult();

                    for (int j = 0; j < array.length(); j++) {
                        try {
                            JSONObject jsonObject = array.getJSONObject(j);
                            String article_id = jsonObject.getString("article_id");
                            String publish_date = jsonObject.getString("publish_date");
                            String top_image = jsonObject.getString("top_image");
                            String title = jsonObject.getString("title");
                            String summary = jsonObject.getString("summary");
                            String url = jsonObject.getString("url");
                            // Missing fields fall back to defaults: category becomes "for_you",
                            // author becomes empty, score becomes -1 and is_trending becomes
                            // false. The fields read with getString are required; without them the
                            // item is dropped.
                            String category = jsonObject.optString("category", "for_you");
                            String author = jsonObject.optString("author", "");
                            Integer score = jsonObject.optInt("score", -1);
                            boolean istrending = jsonObject.optBoolean("is_trending", false);
                            JSONObject emojis = jsonObject.optJSONObject("emojis");
                            String videoUrl = null;
                            // A videoUrl shorter than 10 characters is treated as absent and left
                            // null.
                            if(jsonObject.has("videoUrl")){
                                videoUrl = jsonObject.getString("videoUrl");
                                if(videoUrl != null && videoUrl.length() < 10){
                                    videoUrl = null;
                                }
                            }
                            List<String> keywords = AppUtils.toStringList(jsonObject.getJSONArray("keywords"));

                            // A JSON null read with optString can come back as the text "null", so
                            // that text is cleared to an empty author.
                            if (author.equals("null")) {
                                author = "";
                            }

                            recyclerElements.add(new NewsItem(article_id, title, summary, site, top_image, url, publish_date,
                                    category_index, site_name, category, category_name, author, j, score, istrending, (ArrayList<String>) keywords, emojis, videoUrl));
                        } catch (Exception e) {
                            e.printStackTrace();
                            ErrorReporter.reportException(e, context);
                        }
                    }

                }

                return Task.forResult(recyclerElements);

            }
        });


    }

    /**
     * Same flow as fetchArticles, but the response array itself is the article list rather than a
     * wrapper. The cache key holds only the site, so cached entries are shared across users and
     * languages.
     */
    public static Task<JSONArray> fetchArticlesBySite(final String site, final Context context, final Activity activity,
                                                      final long userId, final int limit, boolean forceRefresh, final boolean storeCache) {

        try {
            final SharedPreferences sharedPreferences = context.getSharedPreferences("data", Context.MODE_PRIVATE);
            final String cacheKey = "NewsBySiteKey_" + site;
            if (!forceRefresh) {
                String json = sharedPreferences.getString(cacheKey, null);
                if (json != null && json.length() > 10) {
                    try {
                        JSONArray jsonArray = new JSONArray(json);
                        return Task.forResult(jsonArray);
                    } catch (Exception e) {
                        e.printStackTrace();
                        ErrorReporter.reportException(e, context);
                    }
                }

            }
            JSONObject jsonObject = new JSONObject();
            try {

                jsonObject.put("user_id", userId);
                jsonObject.put("limit", limit);
                jsonObject.put("lang", TextUtils.isEmpty(LocaleHelper.currentLanguage) ? "en" : LocaleHelper.currentLanguage);
                jsonObject.put("site", site);
                jsonObject.put("client", "worldnews");


                return
                        HttpTasksExecutor.executeRequest("/news/articles/fetchbysite", JSONResult.ResultType.ARRAY,
                                context, HttpTasksExecutor.Method.POST, jsonObject, 0)
                                .continueWith(new Continuation<JSONResult, JSONArray>() {
                                    @Override
                                    public JSONArray then(Task<JSONResult> task) throws Exception {
                                        if (!task.isFaulted() && !task.isCancelled()) {

                                            try {
                                                // The whole response array is the article list here,
                                                // so reordering and caching work on it directly.
                                                JSONArray jsonArray = task.getResult().array;
                                                if (jsonArray == null) {
                                                    if (storeCache && task.getResult().array != null) {
                                                        SharedPreferences.Editor editor = sharedPreferences.edit();
                                                        editor.putString(cacheKey, task.getResult().array.toString());
                                                        editor.putLong(cacheKey + "_Time", System.currentTimeMillis());
                                                        editor.commit();
                                                    }

                                                    return task.getResult().array;
                                                }
                                                try {
                                                    List<JSONObject> jsonList = AppUtils.toJsonObjectList(jsonArray);
                                                    Set<Integer> addedIndexes = new HashSet<>();

                                                    // Already read articles are moved further down the list
                                                    for (int i = 0; i < jsonList.size() - 12; i++) {
                                                        // Positions that already received a read article are
                                                        // skipped, and the loop stops 12 entries before the
                                                        // end.
                                                        if (addedIndexes.contains(i))
                                                            continue;
                                                        String id = jsonList.get(i).getString("article_id");

                                                        if (AppUtils.isArticleRead(Long.parseLong(id))) {
                                                            try {
                                                                // The target is drawn from i up to eight places
                                                                // short of the remaining span. For example, with 30
                                                                // articles and i = 4, (30 - 4 - 8) * random lies in
                                                                // 0..18, so the target is 4..21. The loop bound
                                                                // keeps size - i above 12, so the span is always
                                                                // positive.
                                                                int randomIndex = (i + (int) (((jsonList.size() - i - 8) * Math.random())));
                                                                Collections.swap(jsonList, i, randomIndex);
                                                                addedIndexes.add(randomIndex);
                                                            } catch (Exception e) {
                                                                ErrorReporter.reportException(e, context);
                                                                e.printStackTrace();
                                                            }

                                                        }
                                                    }
                                                    // Replaces the result's array with the reordered
                                                    // list. The cache write and return value that follow
                                                    // both use the new order.
                                                    task.getResult().array = new JSONArray(jsonList);

                                                } catch (Exception e) {
                                                    ErrorReporter.reportException(e, context);
                                                    e.printStackTrace();
                                                }

                                                if (storeCache) {
                                                    SharedPreferences.Editor editor = sharedPreferences.edit();
                                                    editor.putString(cacheKey, task.getResult().array.toString());
                                                    editor.putLong(cacheKey + "_Time", System.currentTimeMillis());
                                                    editor.commit();
                                                }

                                                return task.getResult().array;
                                            } catch (Exception e) {
                                                ErrorReporter.reportException(e, context);
                                                e.printStackTrace();
                                            }




                                        } else {
                                            System.out.println("Exception while fetching news: " + task.getError());
                                            ErrorReporter.reportException(task.getError(), context);
                                            int random = (int) (10 * Math.random());
                                            if (activity != null && random > 4) {
                                                activity.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        Toast.makeText(context, context.getString(R.string.unable_to_connect), Toast.LENGTH_SHORT).show();
                                                    }
                                                });
                                            }
                                        }


                                        // Null tells loadSiteArticles that the fetch failed or
                                        // could not be handled.
                                        return null;
                                    }
                                });
            } catch (Exception e) {
                System.out.println("Exception while fetching: " + e);

                return Task.forError(new Exception("Invalid data NewsContentHelper", e));

            }
        } catch (Exception e) {
            e.printStackTrace();
            return Task.forError(new Exception("Exception NewsContentHelper", e));
        }
    }

    public static Task<List<NewsItem>> loadArticles(List<String> categories, final int category_index, final Context context,
                                                    final Activity activity, final String category_name, final int limit,
                                                    boolean forceRefresh) {

        // Defaults storePrefs to true, so category feeds loaded this way are always cached.
        return loadArticles(categories, category_index, context, activity, category_name, limit, forceRefresh, true);
    }

    public static Task<List<NewsItem>> loadArticles(List<String> categories, final int category_index, final Context context,
                                                    final Activity activity, final String category_name, final int limit,
                                                    boolean forceRefresh, boolean storePrefs) {


        // Unlike loadSiteArticles, a JSON error on any article throws out of this continuation.
        // Bolts then turns it into a faulted task, and the whole load fails.
        return fetchArticles(categories, context, activity, HomeActivity.userId, limit, forceRefresh, storePrefs).continueWithTask(new Continuation<JSONArray, Task<List<NewsItem>>>() {
            @Override
            public Task<List<NewsItem>> then(Task<JSONArray> task) throws Exception {

                List<NewsItem> recyclerElements = new ArrayList<>();


                if (task.isFaulted()) {
                    ErrorReporter.reportException(task.getError(), context);
                    return Task.forError(task.getError());
                } else if (task.getResult() == null) {
                    // A failed or cancelled fetch leaves a null array and has reported its cause.
                    return Task.forError(new Exception("No articles NewsContentHelper"));
                } else {

                    JSONArray array = task.getResult();

                    for (int i = 0; i < array.length(); i++) {
                        // Walks every inner array of the response, not only slot 0. The index j
                        // restarts at zero in each inner array.
                        JSONArray innerarray = array.getJSONArray(i);
                        for (int j = 0; j < innerarray.length(); j++) {
                            JSONObject jsonObject = innerarray.getJSONObject(j);
                            String article_id = jsonObject.getString("article_id");
                            String publish_date = jsonObject.getString("publish_date");
                            String top_image = jsonObject.getString("top_image");
                            String title = jsonObject.getString("title");
                            String site = jsonObject.getString("site");
                            String summary = jsonObject.getString("summary");
                            // site_name falls back to the article's site when the response has
                            // none.
                            String site_name = jsonObject.optString("site_name", site);
                            String url = jsonObject.getString("url");
                            String category = jsonObject.optString("category", "for_you");
                            String author = jsonObject.optString("author", "");
                            Integer score = jsonObject.optInt("score", -1);
                            boolean istrending = jsonObject.optBoolean("is_trending", false);
                            JSONObject emojis = jsonObject.optJSONObject("emojis");

                            String videoUrl = null;
                            if(jsonObject.has("videoUrl")){
                                videoUrl = jsonObject.getString("videoUrl");
                                if(videoUrl != null && videoUrl.length() < 10){
                                    videoUrl = null;
                                }
                            }
                            List<String> keywords = AppUtils.toStringList(jsonObject.getJSONArray("keywords"));

                            if (author.equals("null")) {
                                author = "";
                            }

                            // The category index and name come from the caller. Site, site name
                            // and the other fields come from each article's JSON.
                            recyclerElements.add(new NewsItem(article_id, title, summary, site, top_image, url, publish_date,
                                    category_index, site_name, category, category_name, author, j, score, istrending, (ArrayList<String>) keywords, emojis, videoUrl));
                        }

                    }

                }

                return Task.forResult(recyclerElements);

            }
        });


    }
    /**
     * Filters the bundled categories.json to the entries whose "languages" list contains the
     * current language. The result is saved under "UserCategories" and passed to
     * HomeActivity.parseCategories.
     */
    public static JSONArray loadCategories(Context context) {
        JSONArray categoriesArray = null;
        try {
            JSONObject jsonObject = AppUtils.loadJsonAsset(context, "categories.json");
            categoriesArray = jsonObject.getJSONArray("categories");
            SharedPreferences.Editor editor = context.getSharedPreferences("data", Context.MODE_PRIVATE).edit();
            final JSONArray jsonArray = new JSONArray();
            for (int i = 0; i < categoriesArray.length(); i++) {
                JSONObject categObj = categoriesArray.getJSONObject(i);
                List<String> languages = AppUtils.toStringList(categObj.getJSONArray("languages"));
                // A category with no entry for the current language is left out. If the current
                // language is null, only categories whose list contains null would be kept.
                if(languages.contains(LocaleHelper.currentLanguage)){
                    jsonArray.put(categObj);
                }
            }

            editor.putString("UserCategories", jsonArray.toString());
            categoriesArray = jsonArray;
            HomeActivity.parseCategories(jsonArray.toString(), context);
            // The commit comes after parseCategories, so the filtered list is not saved if parsing
            // throws an unchecked exception.
            editor.commit();
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            ErrorReporter.reportException(e, context);
        }
        // Returns the filtered array on success. On an IO or JSON error it returns null if the
        // asset or its "categories" field failed, or the unfiltered array if a later entry failed.
        return categoriesArray;
    }

}
