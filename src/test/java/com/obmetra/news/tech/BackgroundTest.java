/*
 * Exercises background delivery: the scheduled news job and the boot-scheduled content alarm, both
 * of which pick an article from the test server and post it as a notification. It also covers the
 * settings switch that stops posting, the text-to-speech service behind the notification's play
 * and pause actions, and the horoscope alarm. setUp resets state that persists between tests in
 * one JVM. hits counts analytics events so runNewsCheck can tell when the image download behind a
 * notification has finished. Notifications and alarms are inspected through Robolectric shadows.
 */
package com.obmetra.news.tech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.webkit.WebView;

import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobProxy;
import com.evernote.android.job.JobRequest;
import com.evernote.android.job.util.JobCat;
import com.obmetra.news.tech.ads.AppUtils;
import com.obmetra.news.tech.ads.HoroscopeFetcher;
import com.obmetra.news.tech.ads.LocaleHelper;
import com.obmetra.news.tech.alarms.ContentAlarm;
import com.obmetra.news.tech.alarms.ShowNotificationJob;
import com.obmetra.news.tech.alarms.TTSService;
import com.obmetra.news.tech.elements.NewsContentActivity;
import com.obmetra.news.tech.horoscope.DailyContentActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.ThreadPoolExecutor;

import bolts.Task;

/** The news notification (job, alarm, speech service), the horoscope notification, boot rescheduling. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {

    /**
     * The app's own Application subclass, needed for getTracker and for re-running onCreate.
     */
    private Application app;
    private SharedPreferences prefs;
    private NotificationManager notifications;
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() {
        TestServer.start();
        app = (Application) RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("data", Context.MODE_PRIVATE);
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // readArticleIds is static and outlives a test; clearing it keeps an earlier test's reads
        // from hiding an article.
        AppUtils.readArticleIds.clear();
    }

    private long hits(String action) {
        // Counts tracker hits whose &ea field equals the action, for example ImageDownloadedNew
        // once a notification image has arrived.
        return app.getTracker().getSentHits().stream().filter(hit -> action.equals(hit.get("&ea"))).count();
    }

    /** Sends the intent as the system sends a broadcast and waits until its receiver has finished. */
    private void deliver(Intent intent) {
        AtomicBoolean done = new AtomicBoolean();
        // The result receiver of an ordered broadcast runs after every other receiver, so done
        // turns true only after the app's receiver has handled the intent.
        app.sendOrderedBroadcast(intent, null, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent result) {
                done.set(true);
            }
        }, null, 0, null, null);
        TestServer.until(done::get);
    }

    /**
     * Runs the news check until it gets past its random skip (a skipped run returns at once, a full one waits 4 s),
     * then until the chosen article's image has arrived and the background work is done.
     */
    private void runNewsCheck(Runnable check) {
        // The loop makes at most 40 attempts. If every run is skipped, the loop ends and the wait
        // below decides the outcome.
        for (int i = 0; i < 40; i++) {
            long start = System.currentTimeMillis();
            check.run();
            if (System.currentTimeMillis() - start >= 4000) break;
        }
        // Bolts' background executor is a ThreadPoolExecutor, so an active count of zero means the
        // work the check started has finished.
        ThreadPoolExecutor background = (ThreadPoolExecutor) Task.BACKGROUND_EXECUTOR;
        TestServer.until(() -> hits("ImageDownloadedNew") > 0 && background.getActiveCount() == 0);
    }

    private String text(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void scheduledJobPostsAnUnreadHighScoringArticleWithItsImageAndItsTapOpensIt() {
        // A JobManager made in an earlier test of this JVM keeps that test's context: make the app's own again.
        ReflectionHelpers.callInstanceMethod(JobManager.instance(), "destroy");
        // Running onCreate again sets the JobManager up with this test's application.
        app.onCreate();
        ShowNotificationJob.schedule();
        final JobRequest request = JobManager.instance().getAllJobRequests().iterator().next();
        // With 102 marked as read, the check must pass over it to the next high scorer.
        AppUtils.readArticleIds.add(102L); // the first high scorer the server lists has been read

        // JobProxy.Common runs the request directly on the test thread instead of waiting for the
        // scheduler.
        runNewsCheck(() -> new JobProxy.Common(app, new JobCat("BackgroundTest"), request.getJobId()).executeJobRequest(request, null));

        // the first unread article above the running average (40, +15) is 121; the average moves to 37
        assertEquals(1, shadowOf(notifications).size());
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Cities test traffic lights that learn from congestion", text(notification));
        assertEquals(37, prefs.getInt("CurrentAvgScore", 0));
        Drawable image = notification.getLargeIcon().loadDrawable(app); // the server's 160x90 picture, not the app icon
        assertTrue(image.getIntrinsicWidth() > image.getIntrinsicHeight());

        // The tap intent is taken from the notification's PendingIntent and used to start the
        // article, as the system would.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        NewsContentActivity article = Robolectric.buildActivity(NewsContentActivity.class, tap).setup().get();
        WebView page = article.findViewById(R.id.news_content_view);
        assertEquals(TestServer.start().url() + "articles/121", shadowOf(page).getLastLoadedUrl());
        // Opening the article from the tap cancels the notification it came from.
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void bootSchedulesTheContentAlarmWhoseReceiverPostsTheNews() {
        // A boot broadcast makes the app schedule ContentAlarm, repeating every 8 hours.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(ContentAlarm.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        assertEquals(8 * AlarmManager.INTERVAL_HOUR, alarm.interval);

        // Delivering the alarm's saved intent runs the news check through the receiver. With
        // nothing marked read, a different article from the job test is posted.
        runNewsCheck(() -> deliver(shadowOf(alarm.operation).getSavedIntent()));
        assertEquals("Astronomers spot a planet in its star's habitable zone",
                text(shadowOf(notifications).getAllNotifications().get(0)));
    }

    @Test
    public void withNotificationsSwitchedOffInSettingsNothingIsPosted() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Tapping the notifications setting turns NotificationEnabled off.
        settings.findViewById(R.id.settings_notifications).performClick();
        assertFalse(prefs.getBoolean("NotificationEnabled", true));

        // The check still runs but must post nothing.
        runNewsCheck(() -> deliver(new Intent(app, ContentAlarm.class)));
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void speechServiceSpeaksTheNotificationTextAndStopsOnPause() {
        // the intents of the notification's play and pause actions (shown only when a language is set)
        Intent play = new Intent(app, TTSService.class).putExtra("TextToPlay", "Title\nSummary")
                .putExtra("Language", LocaleHelper.currentLanguage);
        // The first start creates an engine. With no language availability registered, a
        // successful init speaks nothing and shows the lang_missing toast.
        ServiceController<TTSService> service = Robolectric.buildService(TTSService.class, play).create().startCommand(0, 1);
        TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(engine).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertNull(shadowOf(engine).getLastSpokenText()); // no voice for the language: the user is told
        assertEquals(app.getString(R.string.lang_missing), ShadowToast.getTextOfLatestToast());

        // After the language is registered, play is sent again. It creates a new engine, hence the
        // fresh lookup, and that engine speaks the extra's text.
        ShadowTextToSpeech.addLanguageAvailability(new Locale(LocaleHelper.currentLanguage));
        service.withIntent(play).startCommand(0, 2);
        engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(engine).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("Title\nSummary", shadowOf(engine).getLastSpokenText());

        // The isPause extra shuts the engine down.
        service.withIntent(new Intent(app, TTSService.class).putExtra("isPause", true)).startCommand(0, 3);
        assertTrue(shadowOf(engine).isShutdown());
    }

    @Test
    public void horoscopeAlarmPostsTheDaysTextAndItsTapReachesTheDailyHoroscope() {
        // as the astrology details screen leaves them for a user who has been through the first run
        prefs.edit().putBoolean("initialised", true).putString("Zodiac", "Leo").putString("astroUserName", "Asha Rao").commit();
        // Schedules the horoscope alarm for 8:00. Firing it lets the receiver fetch and cache the
        // day's text and post a notification.
        AppUtils.scheduleHoroscopeAlarm(app, 8, 0, false);
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        TestServer.until(() -> shadowOf(notifications).size() > 0);

        Calendar today = Calendar.getInstance();
        String day = prefs.getString(HoroscopeFetcher.buildKey(today.get(Calendar.DAY_OF_MONTH), today.get(Calendar.MONTH),
                today.get(Calendar.YEAR), "Leo", "Asha Rao"), "");
        assertTrue(day, day.startsWith("Asha, "));
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        // The notification shows only the first sentence, up to and including the first period;
        // "Name, good day. More." gives "Name, good day.".
        assertEquals(day.split("\\.")[0] + ".", text(notification));

        // The tap intent opens HomeActivity, which forwards this user to DailyContentActivity.
        // create() is enough because the forward happens during creation.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, shadowOf(notification.contentIntent).getSavedIntent())
                .create().get();
        assertEquals(DailyContentActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }
}
