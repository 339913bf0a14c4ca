/*
 * Counts, on a background thread, how often each article tag is met per user action, keeps at most
 * 250 tags, and posts a tag to the server when its count reaches a threshold. On first use,
 * recordTags loads the tag map from SharedPreferences under a key ending in the user id and
 * rebuilds the priority queue from it. It then updates counts, sends the chosen tags in one POST
 * and writes the whole map back. The map and the queue hold the same TagAttributes objects and are
 * only touched inside a lock on the class.
 */
package com.obmetra.news.tech.tagging;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.obmetra.news.tech.HomeActivity;
import com.obmetra.news.tech.ads.AppUtils;
import com.obmetra.news.tech.ads.ErrorReporter;
import com.obmetra.news.tech.http.HttpTasksExecutor;
import com.obmetra.news.tech.http.JSONResult;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.PriorityBlockingQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TagManager {
    /**
     * The head is the eviction candidate: the lowest count and, among equal counts, the newest
     * date. For example, A(1, Monday), B(1, Tuesday) and C(2) put B first.
     */
    private static PriorityBlockingQueue<TagAttributes> sortedTags;
    private static Map<String, TagAttributes> tagsMap;
    /**
     * Entries are only ever added to this set, so each id is processed at most once while the
     * class stays loaded.
     */
    private static Set<String> pendingKeys = new HashSet<>();
    private static String tagsMapKey = "TAGS_MAP_KEY";

    static void reset() {
        resetMap();
    }

    static void initQueue() {
        createQueue();
    }

    private static void resetMap() {
        createQueue();
        tagsMap = new HashMap<>();
    }

    private static void createQueue() {
        // lowest count first; equal counts put the newest date first
        sortedTags = new PriorityBlockingQueue<>(250, new Comparator<TagAttributes>() {
            @Override
            public int compare(TagAttributes o1, TagAttributes o2) {
                if (o1.count == o2.count || (o1.count != null && o1.count.equals(o2.count))) {
                    return (o1.date.compareTo(o2.date) * -1);
                } else {
                    return o1.count.compareTo(o2.count);
                }
            }
        });
    }

    private static void enqueueAll(Map<String, TagAttributes> tags) {
        sortedTags.addAll(tags.values());
    }

    private static void sendTagsToServer(List<String> tags, Context context) {
        JSONObject json = new JSONObject();
        try {
            json.put("user_id", HomeActivity.userId);
            json.put("tags", new JSONArray(tags));
            // Posts user_id and the tag array to /tags/user/add. On a JSONException the error is
            // printed and nothing is sent.
            HttpTasksExecutor.executeRequest("/tags/user/add", JSONResult.ResultType.STRING,
                    context, HttpTasksExecutor.Method.POST, json, false);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @SuppressWarnings("unchecked")
    public static void recordTags(final SharedPreferences prefs, final String id, final List<String> tags, final String param, final Context context) {

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Needs non-empty tags, a non-empty action name and preferences; otherwise the
                // call does nothing.
                if (tags == null || tags.size() == 0 || TextUtils.isEmpty(param) || prefs == null) {
                    return;
                }

                //skip ids that were already recorded; one check-and-add at a time
                synchronized (pendingKeys) {
                    if (pendingKeys.contains(id)) {
                        return;
                    }


                    pendingKeys.add(id);
                }

                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                }

                //Note: the shared map and queue are not thread safe, sync access
                synchronized (TagManager.class) {
                    // The queue is not stored, so after the map loads it is rebuilt from the map's
                    // values. A missing, empty or unreadable stored map starts fresh, and the
                    // unreadable case is also reported.
                    if (tagsMap == null) {
                        String serializedMap = prefs.getString(tagsMapKey + HomeActivity.userId, null);
                        if (TextUtils.isEmpty(serializedMap)) {
                            reset();
                        } else
                            try {
                                //noinspection unchecked
                                tagsMap = (Map<String, TagAttributes>) AppUtils.deserialize(serializedMap);
                                initQueue();
                                enqueueAll(tagsMap);
                            } catch (Exception e) {
                                reset();
                                ErrorReporter.reportException(e, context);

                                e.printStackTrace();
                            }
                    }

                    List<String> tagsToSend = new ArrayList<>();
                    for (String tag : tags) {
                        // Quotes are stripped first, so the minimum length of 5 and the
                        // case-sensitive "getty" and "image" filters apply to the stripped text.
                        String cleanedTag = tag.replace("\"", "");
                        if (cleanedTag.length() >= 5 && !cleanedTag.contains("getty") && !cleanedTag.contains("image")) {
                            if (tagsMap.containsKey(cleanedTag)) {
                                TagAttributes tagAttributes = tagsMap.get(cleanedTag);
                                // Taken out and put back, so the queue orders it by its new count.
                                sortedTags.remove(tagAttributes);
                                tagAttributes.count = tagAttributes.count + 1;
                                sortedTags.add(tagAttributes);

                                // The current action joins types only afterwards. For example, two
                                // views and then a like give count 3: the first test fails, and
                                // the second sends the tag because types is still {view}.
                                if ((param.equals("share") || param.equals("like") || tagsMap.get(cleanedTag).types.contains("like") || tagsMap.get(cleanedTag).types.contains("share")) && tagsMap.get(cleanedTag).count == 2) {
                                    tagsToSend.add(cleanedTag);
                                } else if (tagsMap.get(cleanedTag).count == 3 && !tagsMap.get(cleanedTag).types.contains("like") && !tagsMap.get(cleanedTag).types.contains("share")) {
                                    tagsToSend.add(cleanedTag); }

                                tagsMap.get(cleanedTag).types.add(param);
                            } else {
                                // A full queue drops its head from both the queue and the map
                                // before the add, so the total stays at 250.
                                if (sortedTags.size() == 250) {
                                    TagAttributes evicted = sortedTags.remove();
                                    tagsMap.remove(evicted.tag);
                                }
                                // The stored date is the start of the current local day, so
                                // 14:37:12.345 becomes 00:00:00.000 and tags first seen on the
                                // same day tie on date.
                                Date date = new Date();
                                date.setHours(0);
                                date.setMinutes(0);
                                date.setSeconds(0);
                                date.setTime(date.getTime() - date.getTime() % 1000);
                                TagAttributes attributes = new TagAttributes(1, date, cleanedTag, param);
                                tagsMap.put(cleanedTag, attributes);
                                sortedTags.add(attributes);
                                // A new tag is sent at once for any action except view.
                                if (!"view".equals(param)) {
                                    tagsToSend.add(cleanedTag);
                                }

                            }
                        }
                    }
                    if (tagsToSend.size() > 0) {
                        sendTagsToServer(tagsToSend, context);
                    }

                    // The whole map is written with commit, which blocks this worker thread until
                    // it is stored. On an IOException the map stays in memory and the error is
                    // reported.
                    SharedPreferences.Editor edit = prefs.edit();
                    try {
                        edit.putString(tagsMapKey + HomeActivity.userId, AppUtils.serialize(tagsMap));
                        edit.commit();
                    } catch (IOException e) {
                        ErrorReporter.reportException(e, context);
                        e.printStackTrace();
                    }
                }
            }
        });
        thread.start();
    }
}
