/*
 * Drives SettingsActivity, reached from the home drawer, from the profile screen or built
 * directly, and checks what each control changes: the app language, the sign-out message, the
 * daily horoscope notification and the local-news flag sent with article requests. setUp clears
 * LocaleHelper's static state and the current access token, because both are static and would
 * otherwise carry over from earlier tests. The last test swaps in its own HttpServer to capture
 * request bodies and restores the base URL afterwards.
 */
package com.obmetra.news.tech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.Spinner;

import com.facebook.AccessToken;
import com.google.android.material.navigation.NavigationView;
import com.obmetra.news.tech.ads.HoroscopeFetcher;
import com.obmetra.news.tech.ads.LocaleHelper;
import com.obmetra.news.tech.alarms.HoroscopeAlarm;
import com.obmetra.news.tech.analytics.NewsContentHelper;
import com.obmetra.news.tech.http.HttpTasksExecutor;
import com.obmetra.news.tech.http.JSONResult;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;
import java.util.concurrent.CopyOnWriteArrayList;

import bolts.Task;

/** The settings screen, opened from the drawer and the profile, and what each of its controls changes. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        TestServer.start();
        prefs = app.getSharedPreferences("data", Context.MODE_PRIVATE);
        LocaleHelper.localeApplied = false;
        LocaleHelper.currentLanguage = "";
        AccessToken.setCurrentAccessToken(null);
    }

    /**
     * Checks that the captured intent targets SettingsActivity, then builds the screen from that
     * same intent.
     */
    private static SettingsActivity open(Intent started) {
        assertEquals(SettingsActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(SettingsActivity.class, started).setup().get();
    }

    @Test
    public void drawerOpensSettingsWherePickingALanguageAppliesItAndHomeIsRebuiltOnReturn() throws Exception {
        // An empty user object is enough to get an id back.
        Task<JSONResult> user = HttpTasksExecutor.execute("/users/addUser", JSONResult.ResultType.OBJECT, app,
                HttpTasksExecutor.Method.POST, new JSONObject().put("user", new JSONObject()));
        TestServer.until(user::isCompleted);
        prefs.edit().putBoolean("initialised", true).putLong("userID", user.getResult().jsonObject.optLong("user_id")).commit();
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = controller.get();
        TestServer.until(() -> home.pagerAdapter != null);

        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_settings, 0);
        // Home is paused as it would be when settings opens over it; resuming it later is what
        // triggers the rebuild.
        controller.pause();
        SettingsActivity settings = open(shadowOf(home).getNextStartedActivity());
        Spinner languages = settings.findViewById(R.id.settings_language);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertFalse(LocaleHelper.localeApplied); // showing the language in use applies nothing
        // With no saved language and a US default, picking entry 2 is a change of language.
        prefs.edit().remove("Locale.Helper.Selected.Language").commit();
        Locale.setDefault(Locale.US);

        languages.setSelection(2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // The stored value is the code for the picked name, not the name itself.
        String code = LocaleHelper.toLanguageCode(languages.getItemAtPosition(2).toString(), app);
        assertEquals(code, prefs.getString("Locale.Helper.Selected.Language", null));
        assertEquals(code, Locale.getDefault().getLanguage());
        assertTrue(LocaleHelper.localeApplied);

        controller.resume(); // back on home: it starts itself again in the new language
        Intent restart = shadowOf(home).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), restart.getComponent().getClassName());
        // Home restarts itself in a fresh task and finishes, and the applied flag is cleared once
        // used.
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(home.isFinishing());
        assertFalse(LocaleHelper.localeApplied);
    }

    @Test
    public void profileOptionsOpenSettingsWhereFacebookDisconnectWhenSignedOutSaysSo() {
        UserProfileActivity profile = Robolectric.buildActivity(UserProfileActivity.class).setup().get();
        profile.findViewById(R.id.profile_options_button).performClick();
        SettingsActivity settings = open(shadowOf(profile).getNextStartedActivity());

        // No access token is set (setUp clears it), so disconnecting only reports that nobody is
        // signed in.
        settings.findViewById(R.id.settings_facebook_disconnect).performClick();
        assertEquals(app.getString(R.string.app_not_logged_in), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void horoscopeSwitchStopsAndRestoresTheDailyHoroscopeNotification() {
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Calendar today = Calendar.getInstance();
        // the day's text is already fetched, so the alarm would post it at once
        prefs.edit().putString("Zodiac", "Leo").putString("astroUserName", "Asha Rao")
                .putString(HoroscopeFetcher.buildKey(today.get(Calendar.DAY_OF_MONTH), today.get(Calendar.MONTH),
                        today.get(Calendar.YEAR), "Leo", "Asha Rao"), "Asha, a calm day. More.").commit();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        // The switch starts on, so the first click turns the notification off and the alarm posts
        // nothing.
        settings.findViewById(R.id.settings_horoscope_notifications).performClick();
        app.sendBroadcast(new Intent(app, HoroscopeAlarm.class));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, shadowOf(notifications).size());

        // The second click turns it back on, and the same broadcast now posts one notification.
        settings.findViewById(R.id.settings_horoscope_notifications).performClick();
        app.sendBroadcast(new Intent(app, HoroscopeAlarm.class));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(notifications).size());
    }

    @Test
    public void preferLocalNewsSwitchMakesTheArticleRequestCarryIt() throws Exception {
        // a server stand-in that keeps the request bodies it receives
        final List<String> bodies = new CopyOnWriteArrayList<>();
        HttpServer capture = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        capture.createContext("/", exchange -> {
            // The \A delimiter makes Scanner return the whole body as one token.
            bodies.add(new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A").next());
            // One empty inner list, the shape of an article reply with no articles.
            byte[] answer = "[[]]".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        capture.start();
        // The current base URL, restored in finally so later tests reach the shared server.
        String server = System.getProperty(HttpTasksExecutor.BASE_URL_PROPERTY);
        try {
            System.setProperty(HttpTasksExecutor.BASE_URL_PROPERTY, "http://localhost:" + capture.getAddress().getPort() + "/");
            SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
            // Turning the switch on is all that changes before the fetch.
            settings.findViewById(R.id.settings_local_news).performClick();

            Task<?> fetch = NewsContentHelper.fetchArticles(Arrays.asList("space"), app, null, 1, 10, true, false);
            TestServer.until(fetch::isCompleted);
        } finally {
            System.setProperty(HttpTasksExecutor.BASE_URL_PROPERTY, server);
            capture.stop(0);
        }
        // Only the article fetch reached the server, so the single body is that request.
        assertEquals(1, bodies.size());
        assertTrue(new JSONObject(bodies.get(0)).getBoolean("prefer_local"));
    }
}
