/*
 * Handles a broadcast by choosing at most one high-scoring article that passes the read and
 * category filters, then posting a notification for it. onReceive runs the synchronized
 * checkNewsAndNotify on a background thread. That method reads counters from the "data"
 * preferences, starts an asynchronous article load and chains continuations on it. Those
 * continuations download the article image and call buildNotification. They also update the stored
 * running average score and the last notified article id, and they may still be running after
 * checkNewsAndNotify returns. Analytics events mark each stage, and any failure to send one is
 * swallowed.
 */
package com.obmetra.news.tech.alarms;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import bolts.Continuation;
import bolts.Task;

import com.obmetra.news.tech.Application;
import com.obmetra.news.tech.HomeActivity;
import com.obmetra.news.tech.R;
import com.obmetra.news.tech.ads.AppUtils;
import com.obmetra.news.tech.ads.ErrorReporter;
import com.obmetra.news.tech.ads.LocaleHelper;
import com.obmetra.news.tech.analytics.AnalyticsTracker;
import com.obmetra.news.tech.analytics.NewsContentHelper;
import com.obmetra.news.tech.elements.NewsContentActivity;
import com.obmetra.news.tech.elements.model.NewsItem;
import com.obmetra.news.tech.http.HttpTasksExecutor;

import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/* This class manages the notifications, it loads articles from web then show a notification for top articles
   and store their ids locally. It only shows notifications for articles that user hasn't read.
 */
public class ContentAlarm extends BroadcastReceiver {
    /**
     * Every notification built below gets this group key and is also marked as the group summary.
     */
    static String newsNotificationGroup = "com.obmetra.news..NEWS_NOTIFICATION";
    /**
     * Static synchronized, so overlapping alarms run the synchronous part one at a time. The lock
     * does not cover the continuations, which run later on task threads.
     */
    public static synchronized void checkNewsAndNotify(final Context context) {
        SharedPreferences preferences = null;
        try {
        new AnalyticsTracker().sendEventSafely((Application) context.getApplicationContext(), "NotificationEvent", "AlarmReceivedNew");
        }catch (Exception e){
            //nothing done here
        }
        //reduce the number of notifications
        if (Math.random() > 0.6) {
            return;
        }
        try {
            LocaleHelper.applySavedLanguage(context);
            // If this block throws, preferences stays null and the first read in the next block
            // throws into its catch, so no articles are loaded.
            preferences = context.getSharedPreferences("data", Context.MODE_PRIVATE);
        } catch (Exception ex) {
            //log the error
            ErrorReporter.reportException(new Exception("NotificationsException", ex), context);
            ex.printStackTrace();
        }
        try {
            // -1 is the default when no user id is stored. That case is only reported to
            // analytics, and the check continues.
            HomeActivity.userId = preferences.getLong("userID", -1);
            if(HomeActivity.userId == -1){
                new AnalyticsTracker().sendEventSafely((Application) context.getApplicationContext(), "NotificationEvent", "UserIDNotSetNew");
            }
            // When nothing is stored the average starts at 40. It is the base of the score
            // thresholds below and is replaced by newScore once an article qualifies.
            final int avgScore = preferences.getInt("CurrentAvgScore", 40);
            final boolean notificationsEnabled = preferences.getBoolean("NotificationEnabled", true);
            // Starts an asynchronous load. The onSuccess continuation attached below runs only if
            // this task succeeds, so a failed load produces no notification and no score update.
            Task<List<NewsItem>> articles = NewsContentHelper.loadArticles(Arrays.asList("space", "technology", "computers", "science", "particle","for_you"), 0, context, null, "for_you", 24, true, false);
            // Runs before the continuation is attached, ahead of the isArticleRead checks made
            // inside it.
            AppUtils.loadReadArticles(preferences, context);
            // A final copy, so the anonymous continuations can capture the preferences.
            final SharedPreferences notificationPrefs = preferences;
            articles.onSuccess(new Continuation<List<NewsItem>, Object>() {
                @Override
                public Object then(Task<List<NewsItem>> articlesTask) {
                    try {
                        new AnalyticsTracker().sendEventSafely((Application) context.getApplicationContext(), "NotificationEvent", "NewsFetchedNew");
                    }catch (Exception ex){
                        //nothing done here
                    }
                    try {
                        final List<NewsItem> results = articlesTask.getResult();
                        int totalScore = 0;
                        // nextInt(1) always returns 0, so the scan starts at the first article.
                        for (int i = new Random().nextInt(1); i < results.size(); i++) {
                            NewsItem item = results.get(i);
                            // Skipped items (entertainment or health, titles of 25 characters or
                            // fewer, or already read) add nothing to totalScore.
                            if (item.category.equals("entertainment") || item.category.equals("health") || item.title.length() <= 25 || AppUtils.isArticleRead(Long.valueOf(item.id)))
                                continue;
                            // Reread on each iteration. The value only changes after the image
                            // continuation commits it.
                            String prevID = notificationPrefs.getString("PrevNotificationId", null);
                            totalScore += item.readCount;
                            // The article notified last time cannot be chosen again, but its
                            // readCount has already been added to totalScore.
                            if ( prevID == null || !prevID.equals(item.id)) {
                                // With avgScore 40, a top article needs a readCount of at least
                                // 42, and any other article needs at least 56.
                                if ((item.readCount > avgScore + 1 && item.isTop) || item.readCount > avgScore + 15) {
                                    try {
                                        new AnalyticsTracker().sendEventSafely((Application) context.getApplicationContext(), "NotificationEvent", "ScoreClearedArticleFoundNew");
                                    }catch (Exception ex){
                                        //nothing done here
                                    }
                                    final NewsItem selectedItem = item;
                                    Task<Bitmap> image = HttpTasksExecutor.loadBitmap(new URL(selectedItem.imageUrl), context);
                                    // The result is two thirds of the old average plus one third
                                    // of the mean readCount over indices 0..i, with skipped
                                    // indices counted in i+1. It uses integer division. Example:
                                    // avg 40, totalScore 150, i 2 gives 80/3=26 plus (150/3)/3=16,
                                    // so 42.
                                    int newScore = ((2 * avgScore) / 3) + ((totalScore / (i + 1)) / 3);
                                    SharedPreferences.Editor writer = notificationPrefs.edit();
                                    writer.putInt("CurrentAvgScore", newScore);
                                    // commit writes synchronously, so the new average is stored
                                    // even if the image download later fails.
                                    writer.commit();
                                    image.onSuccess(new Continuation<Bitmap, Object>() {
                                        @Override
                                        public Object then(Task<Bitmap> task) {
                                            try {
                                                new AnalyticsTracker().sendEventSafely((Application) context.getApplicationContext(), "NotificationEvent", "ImageDownloadedNew");
                                            }catch (Exception ex){
                                                //nothing done here
                                            }
                                            // With notifications disabled, the average above is
                                            // still updated, but nothing is shown and
                                            // PrevNotificationId is left unchanged.
                                            if (notificationsEnabled) {
                                                try {
                                                    new AnalyticsTracker().sendEventSafely((Application) context.getApplicationContext(), "NotificationEvent", "NotificationsEnabledNew");
                                                }catch (Exception ex){
                                                    //nothing done here
                                                }
                                                try {
                                                    buildNotification(selectedItem, task.getResult(), context);
                                                    // Marks the article read only after
                                                    // buildNotification returns. If building throws, the
                                                    // article is not saved as read.
                                                    AppUtils.saveReadArticle(selectedItem, notificationPrefs, context);
                                                } catch (Exception ex) {
                                                    ex.printStackTrace();
                                                    //log the error
                                                    ErrorReporter.reportException(new Exception("NotificationsException", ex), context);
                                                }
                                                // Sits outside the try above, so PrevNotificationId
                                                // is written even when building the notification
                                                // failed.
                                                if (notificationPrefs != null) {
                                                    SharedPreferences.Editor writer = notificationPrefs.edit();
                                                    writer.putString("PrevNotificationId", item.id);
                                                    writer.commit();
                                                }
                                            }
                                            return null;
                                        }
                                    });
                                    // Returning here ends the scan, so at most one article is
                                    // notified per run.
                                    return null;
                                }
                            }
                        }
                    } catch (Exception ex) {
                        //log the error
                        ErrorReporter.reportException(new Exception("NotificationsException", ex), context);
                        ex.printStackTrace();
                    }
                    return null;
                }
            });
            NewsContentHelper.loadArticles(Arrays.asList("for_you"), 0, context, null, "for_you", 100, true, true);
            // onReceive calls finish only after this method returns. The four-second sleep
            // therefore keeps the broadcast open, and the lock held, while the continuations above
            // run.
            Thread.sleep(4000);
        }catch (Exception ex){
            //log the error
            ErrorReporter.reportException(new Exception("NotificationsException", ex), context);
            ex.printStackTrace();
        }
    }

    @Override
    public void onReceive (final Context context,Intent arg){
        // The check waits for its downloads, so it runs off the main thread and the broadcast
        // stays open until it returns.
        final PendingResult pendingResult = goAsync();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // finish comes after checkNewsAndNotify returns, including its four-second sleep.
                checkNewsAndNotify(context);
                pendingResult.finish();
            }
        }).start();
    }

    /**
     * Builds and posts the notification for one article, using the image as the large icon. If the
     * image is null, the app icon bitmap is used instead.
     */
    private static void buildNotification(NewsItem item, Bitmap image, Context context){
        try {
            new AnalyticsTracker().sendEventSafely((Application) context.getApplicationContext(), "NotificationEvent", "NotificationStartedNew");
        }catch (Exception ex){
            //nothing done here
        }
        String title = item.title;
        if(image == null){
            try {
                image = BitmapFactory.decodeResource(context.getResources(), R.drawable.app_icon_news);
            }catch (Exception ex){
                ex.printStackTrace();
                //log the error
                ErrorReporter.reportException(new Exception("NotificationsException", ex), context);
            }
        }
        // Narrowing keeps the low 32 bits. For example, id "4294967297" (2^32+1) becomes 1, so ids
        // that differ only above 32 bits share a notification.
        int notificationId = (int)Long.parseLong(item.id);
        Intent intent = new Intent(context, NewsContentActivity.class);
        intent.putExtra("notification", true);
        intent.putExtra("notificationId", notificationId);
        intent.putExtra("url", item.articleUrl);
        intent.putExtra("articleID", item.id);
        intent.putExtra("publisher", item.publisher);
        intent.putExtra("title", item.title);
        intent.putStringArrayListExtra("tags", item.tags);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        String publisher = item.publisherName;
        try {
            // getIdentifier returns 0 when no "category_<name>" string exists, and getString(0)
            // then throws NotFoundException. That exception is reported and the notification still
            // goes out.
            int resId = context.getResources().getIdentifier("category_" + item.category, "string", context.getPackageName());
            String categoryTitle =  context.getResources().getString(resId);
        } catch (Resources.NotFoundException e) {
            //log the error
            ErrorReporter.reportException(e, context);
            e.printStackTrace();
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        String channelId = context.getString(R.string.default_notification_channel_id);
        String channelTitle = context.getString(R.string.default_notification_channel_title);

        //text to speech intent
        Intent textToSpeech = new Intent(context, TTSService.class);
        String contentToRead = item.title + "\n" + item.summary;
        textToSpeech.putExtra("TextToPlay", contentToRead);
        textToSpeech.putExtra("Language", LocaleHelper.currentLanguage);
        // A random request code keeps this PendingIntent separate from those of earlier
        // notifications. Otherwise FLAG_UPDATE_CURRENT would overwrite their extras.
        PendingIntent pendingIntentTextToSpeech = PendingIntent.getService(context, Math.abs(new Random().nextInt()), textToSpeech, PendingIntent.FLAG_UPDATE_CURRENT);

        //pause tts intent
        Intent pauseTextToSpeech = new Intent(context, TTSService.class);
        pauseTextToSpeech.putExtra("isPause", true);
        PendingIntent pendingIntentPauseTextToSpeech = PendingIntent.getService(context, Math.abs(new Random().nextInt()), pauseTextToSpeech, PendingIntent.FLAG_UPDATE_CURRENT);

        // Wraps the same article intent as the content intent, but under a random request code,
        // for the read action button.
        PendingIntent readAndBackIntent = PendingIntent.getActivity(context, Math.abs(new Random().nextInt()), intent, PendingIntent.FLAG_UPDATE_CURRENT);
        androidx.core.app.NotificationCompat.Builder b;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel mChannel = manager.getNotificationChannel(channelId);
            // The channel is created only when absent. Once a channel exists, its settings here
            // are not reapplied.
            if (mChannel == null) {
                int importance = NotificationManager.IMPORTANCE_HIGH;
                mChannel = new NotificationChannel(channelId, channelTitle, importance);
                mChannel.enableVibration(true);
                mChannel.setVibrationPattern(new long[]{});
                manager.createNotificationChannel(mChannel);
            }
            b = new androidx.core.app.NotificationCompat.Builder(context, channelId);
            // Using notificationId as the request code gives each article its own PendingIntent,
            // so tapping opens that article's extras.
            PendingIntent contentIntent = PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            b.setSmallIcon(R.drawable.notif);
            b.setLargeIcon(image);
            b.setContentText(title);
            b.setColor(context.getResources().getColor(R.color.aries));
            b.setAutoCancel(true);
            b.setContentTitle(publisher);
            b.setContentIntent(contentIntent);
            b.setGroup(newsNotificationGroup);
            b.setGroupSummary(true);
            androidx.core.app.NotificationCompat.BigTextStyle bigTextStyle = new androidx.core.app.NotificationCompat.BigTextStyle();
            bigTextStyle.bigText(title);
            b.setStyle(bigTextStyle);
            b.setAutoCancel(true);
            b.addAction(R.drawable.play_text, context.getResources().getString(R.string.read_notification), readAndBackIntent);
        } else {
            // Builder without a channel for releases before O. The setPriority call below takes
            // the place of channel importance.
            b = new androidx.core.app.NotificationCompat.Builder(context);
            PendingIntent contentIntent = PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            b.setSmallIcon(R.drawable.notif);
            b.setLargeIcon(image);
            b.setContentText(title);
            b.setAutoCancel(true);
            b.setColor(context.getResources().getColor(R.color.aries));
            b.setContentIntent(contentIntent);
            b.addAction(R.drawable.play_text, context.getResources().getString(R.string.read_notification), readAndBackIntent);
            b.setAutoCancel(true);
            b.setContentTitle(publisher);
            b.setGroup(newsNotificationGroup);
            b.setGroupSummary(true);
            androidx.core.app.NotificationCompat.BigTextStyle bigTextStyle = new androidx.core.app.NotificationCompat.BigTextStyle();
            bigTextStyle.bigText(title);
            b.setStyle(bigTextStyle);
            b.setPriority(androidx.core.app.NotificationCompat.PRIORITY_HIGH);
        }
        // The play and pause text-to-speech actions are added only when a current language is set.
        if(!LocaleHelper.currentLanguage.equals("")){
            b.addAction(R.drawable.play_text, context.getResources().getString(R.string.play_text_notification), pendingIntentTextToSpeech);
            b.addAction(R.drawable.play_text, context.getResources().getString(R.string.pause_text_notification), pendingIntentPauseTextToSpeech);
        }
        // Posting again for the same article id replaces the existing notification.
        manager.notify(notificationId, b.build());
        if(image!=null){
            try {
                // Recycled after notify has been called, whether it is the downloaded image or the
                // fallback icon.
                image.recycle();
            }catch (Exception ex){
                //log the error
                ErrorReporter.reportException(new Exception("NotificationsException", ex), context);
                ex.printStackTrace();
            }
        }
        try {
            new AnalyticsTracker().sendEventSafely((Application) context.getApplicationContext(), "NotificationEvent", "NotificationSentNew");
        }catch (Exception ex){
            //nothing done here
        }
    }

}
