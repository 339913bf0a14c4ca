/*
 * Walks the astrology flow: the details screen that stores a name and birth date and derives the
 * sign, and the daily screen with its ratings, today/tomorrow toggle and PNG share. It also covers
 * the compatibility screen and the rules of DailyContentEntity. enterDetails is the shared first
 * step: it checks the details screen's validation, fills it and returns the intent it starts,
 * which showDaily opens and waits on until the fetched text is visible. Fetched texts are cached
 * in the "data" preferences under HoroscopeFetcher.buildKey, and cached reads them back to compare
 * with the screen. One test answers horoscope requests from its own local HTTP host to control the
 * text exactly.
 */
package com.obmetra.news.tech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.obmetra.news.tech.ads.HoroscopeFetcher;
import com.obmetra.news.tech.alarms.HoroscopeAlarm;
import com.obmetra.news.tech.horoscope.CompatibilityMatchActivity;
import com.obmetra.news.tech.horoscope.DailyContentActivity;
import com.obmetra.news.tech.horoscope.DailyContentEntity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class AstrologyTest {

    private Context app;
    /**
     * The same "data" preferences file the app writes the profile, the sign and the cached
     * horoscope texts to.
     */
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        // Starts the shared server so every horoscope fetch in these tests gets an answer; its URL
        // is not needed here.
        TestServer.start();
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("data", Context.MODE_PRIVATE);
    }

    /** Fills the details screen (15 Aug 1990, then the name) and continues; returns the started intent. */
    private Intent enterDetails() {
        Activity details = Robolectric.buildActivity(AstroDetailsActivity.class).setup().get();
        // Continue with no date shows the missing-date toast, starts nothing and leaves
        // AstroInitialised unset.
        details.findViewById(R.id.astroContinueButton).performClick();
        assertEquals(app.getString(R.string.astro_no_birth_date), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(details).getNextStartedActivity());
        assertFalse(prefs.getBoolean("AstroInitialised", false));

        ((EditText) details.findViewById(R.id.astroNameInput)).setText("   ");
        // A name of only spaces is typed before the date, so the name check can be tested once the
        // date passes.
        details.findViewById(R.id.astroDateButton).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Months are zero-based Calendar constants. Confirming the picker and running the main
        // looper lets the sign text update before it is read.
        picker.updateDate(1990, Calendar.AUGUST, 15);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Leo", ((TextView) details.findViewById(R.id.astroSignText)).getText().toString());
        details.findViewById(R.id.astroContinueButton).performClick();
        // With a blank name the no-name toast shows, the screen stays open and nothing of the
        // profile is stored, so whitespace counts as missing.
        assertEquals(app.getString(R.string.astro_no_name), ShadowToast.getTextOfLatestToast());
        assertFalse(details.isFinishing() || prefs.contains("astroUserName") || prefs.contains("Zodiac"));

        ((EditText) details.findViewById(R.id.astroNameInput)).setText("Maya Lee");
        details.findViewById(R.id.astroContinueButton).performClick();
        // A valid name and date finish the details screen, and the intent it started is returned
        // for the caller to open.
        assertTrue(details.isFinishing());
        return shadowOf(details).getNextStartedActivity();
    }

    private Activity showDaily(Intent intent) {
        // The daily text arrives asynchronously. The wait needs both non-empty text and a visible
        // view, so nothing is asserted against an empty or still-hidden view.
        final Activity daily = Robolectric.buildActivity(DailyContentActivity.class, intent).setup().get();
        TestServer.until(() -> text(daily, R.id.horoscopeTextDailyView).length() > 0
                && daily.findViewById(R.id.horoscopeTextDailyView).getVisibility() == View.VISIBLE);
        return daily;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private String cached(Calendar day) {
        // The key takes Calendar.MONTH unchanged, so it is zero-based. The sign and the full name
        // must match what enterDetails stored.
        return prefs.getString(HoroscopeFetcher.buildKey(day.get(Calendar.DAY_OF_MONTH), day.get(Calendar.MONTH),
                day.get(Calendar.YEAR), "Leo", "Maya Lee"), null);
    }

    @Test
    public void detailsNeedABirthDateThenStoreTheProfileScheduleTheAlarmAndOpenTheDailyHoroscope() {
        Intent next = enterDetails();
        assertEquals(DailyContentActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Maya Lee", prefs.getString("astroUserName", null));
        // The birth date is stored as day/month/year with two-digit day and month and a slash
        // between the parts.
        assertEquals("15/08/1990", prefs.getString("DateOfBirth", null));
        assertEquals("Leo", prefs.getString("Zodiac", null));
        assertEquals("Leo", prefs.getString("YourZodiac", null));
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertEquals(HoroscopeAlarm.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        // The alarm targets HoroscopeAlarm and repeats once a day.
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
    }

    @Test
    public void dailyShowsTodaysTextRatingsAndLuckyItemsAndTomorrowsOnTheToggle() {
        Activity today = showDaily(enterDetails());
        String shown = text(today, R.id.horoscopeTextDailyView);
        // The shown text begins with the first word of the stored name and a comma, and has no
        // quote characters. It equals the cached text for today, so the screen shows exactly what
        // was stored.
        assertTrue(shown, shown.startsWith("Maya, ") && !shown.contains("\""));
        assertEquals(cached(Calendar.getInstance()), shown);
        // The date title is today in the default locale's "MMM dd" form.
        assertEquals(new SimpleDateFormat("MMM dd").format(Calendar.getInstance().getTime()), text(today, R.id.dailyDateTitle));
        assertEquals("LEO", text(today, R.id.astroZodiacName));
        for (int id : new int[]{R.id.circularTextViewLove, R.id.circularTextViewHealth, R.id.circularTextViewCareer}) {
            int rating = Integer.parseInt(text(today, id));
            // Each rating is a whole number from 40 to 99 inclusive.
            assertTrue(rating >= 40 && rating <= 99);
        }
        // The lucky number is positive, and the stone and compatibility fields are filled.
        assertTrue(Integer.parseInt(text(today, R.id.luckyNo1)) > 0);
        assertFalse(text(today, R.id.dailyStoneText1).isEmpty());
        assertFalse(text(today, R.id.daily_compatibility_text1).isEmpty());

        today.findViewById(R.id.dailyTomorrowButton).performClick();
        // The tomorrow button starts a new daily screen with tomorrow=true instead of changing
        // this one.
        Intent toggle = shadowOf(today).getNextStartedActivity();
        assertTrue(toggle.getBooleanExtra("tomorrow", false));
        Activity tomorrow = showDaily(toggle);
        Calendar next = Calendar.getInstance();
        next.add(Calendar.DATE, 1);
        // Tomorrow's screen shows the cached text for the next day, the tomorrow title and the
        // next day's date.
        assertEquals(cached(next), text(tomorrow, R.id.horoscopeTextDailyView));
        assertEquals(app.getString(R.string.tomorrow_title), text(tomorrow, R.id.dailyTodayTitle));
        assertEquals(new SimpleDateFormat("MMM dd").format(next.getTime()), text(tomorrow, R.id.dailyDateTitle));
        tomorrow.findViewById(R.id.dailyTomorrowButton).performClick();
        // From tomorrow, the same button starts a screen without the tomorrow extra, which returns
        // to today.
        assertFalse(shadowOf(tomorrow).getNextStartedActivity().hasExtra("tomorrow"));
    }

    @Test
    public void shareWritesAPngAndOffersIt() throws Exception {
        // Writing the share image to external storage needs both storage permissions granted.
        shadowOf((android.app.Application) app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        Activity daily = showDaily(enterDetails());
        // where the image cannot be written (a folder stands in its place) nothing is offered
        File png = new File(Environment.getExternalStorageDirectory(), "Screenshots/dailyShare.png");
        // A directory created at the image's path makes the write fail, and share then starts
        // nothing. The directory is removed before the second attempt.
        assertTrue(png.mkdirs());
        daily.findViewById(R.id.dailyShareButton).performClick();
        // Running the main looper lets the share's posted work finish before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(daily).getNextStartedActivity());
        assertTrue(png.delete());

        daily.findViewById(R.id.dailyShareButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent chooser = shadowOf(daily).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/png", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream is a content URI from the app's provider authority, not a file URI.
        assertEquals("content", uri.getScheme());
        assertEquals("com.obmetra.news.tech.provider", uri.getAuthority());
        assertTrue(uri.getPath().endsWith("/dailyShare.png"));
        byte[] head = new byte[4];
        try (InputStream in = new FileInputStream(png)) {
            assertEquals(4, in.read(head));
        }
        // Bytes 1 to 3 of a PNG file's signature are the ASCII letters PNG, so this proves a PNG
        // was written at the shared path.
        assertEquals("PNG", new String(head, 1, 3, "US-ASCII"));
    }

    @Test
    public void ratingsOfAFreshlyFetchedDayCountItsText() throws Exception {
        // a horoscope host whose text names love and work
        HttpServer host = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // Every path gets the same quoted text with a <Zodiac> placeholder, so the displayed
        // result can be compared exactly.
        host.createContext("/", exchange -> {
            byte[] answer = "\"<Zodiac>, love and work go well today.\"".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        host.start();
        try {
            // The test relies on http.proxyPort set to this host's port to send the app's
            // horoscope request here instead of to the shared server. The finally block hands the
            // JVM settings back to the shared server and stops the host, so later tests reach the
            // shared server again.
            System.setProperty("http.proxyPort", String.valueOf(host.getAddress().getPort()));
            Activity today = showDaily(enterDetails());
            String shown = text(today, R.id.horoscopeTextDailyView);
            // The surrounding quotes are dropped, and the placeholder becomes the first word of
            // the stored name.
            assertEquals("Maya, love and work go well today.", shown);
            // An entity for the same birth date and name, given the shown text, yields the ratings
            // the screen must display. Only love and career are compared.
            DailyContentEntity day = new DailyContentEntity("15/08/1990", new Date(), "Maya Lee", shown);
            assertEquals(day.getLovePercentage(shown), Integer.parseInt(text(today, R.id.circularTextViewLove)));
            assertEquals(day.getCareerPercentage(shown), Integer.parseInt(text(today, R.id.circularTextViewCareer)));
        } finally {
            TestServer.start().configureJvm();
            host.stop(0);
        }
    }

    @Test
    public void compatibilityShowsYourSignAndTheMatchInEitherOrderAndSharesIt() {
        enterDetails();
        Activity compat = Robolectric.buildActivity(CompatibilityMatchActivity.class).setup().get();
        // Your side starts with the stored sign. The score stays invisible until a partner is
        // picked, and sharing before then only shows a toast.
        assertEquals("Leo", text(compat, R.id.yourzodiacbutton));
        assertEquals(View.INVISIBLE, compat.findViewById(R.id.compatscore).getVisibility());
        shadowOf(compat).clickMenuItem(R.id.action_share_compatibility);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Please select your partner zodiac", ShadowToast.getTextOfLatestToast());

        pick(compat, R.id.partnercompatibilityclickable, R.id.Aries);
        String score = text(compat, R.id.compatscore);
        String description = text(compat, R.id.activity_main_jtv_text);
        // Score and description come from string resources named by the two signs, Aries first.
        // The score gets a percent sign.
        assertEquals(app.getString(R.string.Aries_Leo_score) + "%", score);
        assertEquals(app.getString(R.string.Aries_Leo_desc), description);

        // Picking the signs the other way round must give the identical score and description, so
        // the lookup ignores which side each sign is on.
        pick(compat, R.id.yourcompatibilityclickable, R.id.Aries);
        pick(compat, R.id.partnercompatibilityclickable, R.id.Leo);
        assertEquals("Aries", text(compat, R.id.yourzodiacbutton));
        assertEquals(score, text(compat, R.id.compatscore));
        assertEquals(description, text(compat, R.id.activity_main_jtv_text));

        shadowOf(compat).clickMenuItem(R.id.action_share_compatibility);
        shadowOf(Looper.getMainLooper()).idle();
        // The chooser's wrapped intent carries text containing the score, the description and the
        // sign Leo.
        Intent send = shadowOf(compat).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        String shared = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(shared, shared.contains(score) && shared.contains(description) && shared.contains("Leo"));
    }

    /** The day's content follows its inputs: same inputs, same ratings; another day, others; the text counts. */
    @Test
    public void entityRulesAndSignsFromBirthdays() {
        Calendar day = Calendar.getInstance();
        // Two entities with the same birth date, day and name, and no text, must give equal
        // ratings, so ratings come from the inputs alone and not from chance.
        DailyContentEntity a = new DailyContentEntity("15/08/1990", day.getTime(), "Maya Lee", null);
        DailyContentEntity b = new DailyContentEntity("15/08/1990", day.getTime(), "Maya Lee", null);
        String first = a.getLovePercentage(null) + "/" + a.getHealthPercentage(null) + "/" + a.getCareerPercentage(null);
        assertEquals(first, b.getLovePercentage(null) + "/" + b.getHealthPercentage(null) + "/" + b.getCareerPercentage(null));
        boolean differs = false;
        // Over the next five days at least one rating triple must differ; any single day may match
        // the first by chance.
        for (int i = 0; i < 5; i++) {
            day.add(Calendar.DATE, 1);
            DailyContentEntity c = new DailyContentEntity("15/08/1990", day.getTime(), "Maya Lee", null);
            differs |= !first.equals(c.getLovePercentage(null) + "/" + c.getHealthPercentage(null) + "/" + c.getCareerPercentage(null));
        }
        assertTrue(differs);
        // A text mentioning love raises the love rating by exactly 10 over the no-text value, for
        // example 57 becomes 67.
        assertEquals(a.getLovePercentage(null) + 10, a.getLovePercentage("Love finds a partner."));

        // Each pair checks the last day of one sign and the first of the next, using zero-based
        // Calendar month constants. The December pairs cover the wrap from Sagittarius to
        // Capricorn.
        assertEquals(DailyContentEntity.Sign.CAPRICORN, DailyContentEntity.Sign.fromBirthday(Calendar.JANUARY, 19));
        assertEquals(DailyContentEntity.Sign.AQUARIUS, DailyContentEntity.Sign.fromBirthday(Calendar.JANUARY, 20));
        assertEquals(DailyContentEntity.Sign.PISCES, DailyContentEntity.Sign.fromBirthday(Calendar.MARCH, 20));
        assertEquals(DailyContentEntity.Sign.ARIES, DailyContentEntity.Sign.fromBirthday(Calendar.MARCH, 21));
        assertEquals(DailyContentEntity.Sign.SAGITTARIUS, DailyContentEntity.Sign.fromBirthday(Calendar.DECEMBER, 21));
        assertEquals(DailyContentEntity.Sign.CAPRICORN, DailyContentEntity.Sign.fromBirthday(Calendar.DECEMBER, 22));
    }

    private static void pick(Activity compat, int side, int sign) {
        // Clicking a side opens the sign dialog. Clicking a sign's view must apply it and close
        // the dialog.
        compat.findViewById(side).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(sign).performClick();
        assertFalse(dialog.isShowing());
    }
}
