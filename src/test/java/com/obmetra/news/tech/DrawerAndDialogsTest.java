/*
 * Drives HomeActivity under Robolectric against the test server started before each test, as a
 * user already registered and marked initialised. Each test checks what a drawer entry, header
 * view, theme button, back press, rating dialog or read-aloud button starts or shows. Started
 * intents are read back from the activity's shadow after idling the main looper. The exit-blocking
 * security manager that one test installs is removed after every test, so nothing later has its
 * exit refused.
 */
package com.obmetra.news.tech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.obmetra.news.tech.ads.AppUtils;
import com.obmetra.news.tech.elements.NewsListFragment;
import com.obmetra.news.tech.elements.model.NewsItem;
import com.obmetra.news.tech.horoscope.DailyContentActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import bolts.Task;

/** The drawer, the theme toggle, the rate-us dialogs on back, feedback and share, read aloud. */
@RunWith(RobolectricTestRunner.class)
public class DrawerAndDialogsTest {

    /**
     * Both the drawer's rate entry and the share text are compared with this https store link,
     * while the five-star dialog uses a market: link instead.
     */
    private static final String STORE = "https://play.google.com/store/apps/details?id=com.obmetra.news.tech";
    private final Context app = RuntimeEnvironment.getApplication();
    private SharedPreferences prefs;
    /**
     * Server id from registration in returningUser; the feedback mail body must end with it on its
     * own line.
     */
    private long user;

    /** A returning user on a device with an id: registered with the server, the app initialised. */
    @Before
    public void returningUser() throws Exception {
        TestServer.start();
        // currentPage is static and outlives each test, so it is reset to the first tab before
        // every one.
        HomeActivity.currentPage = 0;
        // A fixed ANDROID_ID, so the device has an id when registration runs.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device");
        // Registration is run from a plain activity built through setup and yields a Task whose
        // JSON result carries user_id.
        Task<JSONObject> t = AppUtils.registerUser(Robolectric.buildActivity(Activity.class).setup().get());
        // Waits for the task, so getResult below reads a finished result.
        TestServer.until(t::isCompleted);
        user = t.getResult().getLong("user_id");
        prefs = app.getSharedPreferences("data", Context.MODE_PRIVATE);
        // The "data" file is the one the app reads: with initialised true, launching HomeActivity
        // stays there instead of going to first-run login, and the drawer header shows "Reader".
        prefs.edit().putBoolean("initialised", true).putString("displayName", "Reader").commit();
    }

    @After
    public void allowExit() {
        // Removes the manager installed by eachRatingOpensItsDialogAndItsIntent; null restores
        // normal exit checks.
        System.setSecurityManager(null);
    }

    private HomeActivity home(Intent intent) {
        // setup runs create, start and resume; the wait for pagerAdapter matters because the tests
        // read pagerAdapter and viewPager straight after.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
        TestServer.until(() -> home.pagerAdapter != null);
        return home;
    }

    private HomeActivity home() {
        return home(new Intent(app, HomeActivity.class));
    }

    private static Intent next(Activity activity) {
        // Idling the main looper first lets posted click work run before the newest started intent
        // is read; null means nothing was started.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    private static void assertOpens(Class<?> screen, Intent intent) {
        // Only the component's class name is compared; callers check action, data and extras
        // themselves.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
    }

    /** Taps a drawer item the way the navigation menu dispatches a tap. */
    private static Intent tap(HomeActivity home, int item) {
        // performIdentifierAction returns false when no item has that id, so an unknown id fails
        // here instead of reading some other intent.
        assertTrue(((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0));
        return next(home);
    }

    private void assertFeedbackMail(Intent mail) {
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        // The mail is addressed to one package rather than offered through a chooser.
        assertEquals("com.google.android.gm", mail.getPackage());
        assertEquals("Customer Feedback", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The body's last line is the user id, e.g. user 17 gives text ending in "\n17\n".
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).endsWith("\n" + user + "\n"));
    }

    private void assertShareApp(Intent chooser) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The real share intent rides inside the chooser as EXTRA_INTENT; its text is share_msg, a
        // newline, then STORE.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(app.getString(R.string.share_msg) + "\n" + STORE, share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void drawerHeaderAndItemsOpenWhatTheirBranchesSay() {
        HomeActivity home = home();
        View header = ((NavigationView) home.findViewById(R.id.nav_view)).getHeaderView(0);
        TextView name = header.findViewById(R.id.navProfileTextView);
        assertEquals("Reader", name.getText().toString());
        // With no authType stored the name leads to LoginActivity; the block at the end shows a
        // "google" authType sends the same tap to the profile.
        name.performClick();
        assertOpens(LoginActivity.class, next(home));
        header.findViewById(R.id.action_profile).performClick();
        assertOpens(UserProfileActivity.class, next(home));

        Intent rate = tap(home, R.id.nav_rate);
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals(STORE, rate.getDataString());
        assertFeedbackMail(tap(home, R.id.nav_feedback));
        assertShareApp(tap(home, R.id.nav_share));
        assertOpens(SettingsActivity.class, tap(home, R.id.nav_settings));
        assertOpens(AstroDetailsActivity.class, tap(home, R.id.nav_astrology));
        // The first astrology tap opens the details screen; once AstroInitialised is true the same
        // item opens daily content.
        prefs.edit().putBoolean("AstroInitialised", true).commit();
        assertOpens(DailyContentActivity.class, tap(home, R.id.nav_astrology));

        Intent site = tap(home, R.id.nav_guardian);
        assertOpens(SummarySiteViewActivity.class, site);
        assertEquals("www.theguardian.com", site.getStringExtra("site"));
        assertEquals("The Guardian", site.getStringExtra("siteName"));
        // The colour extra must equal for_you_color; getIntExtra's default 0 would show the extra
        // is absent.
        assertEquals(app.getResources().getColor(R.color.for_you_color), site.getIntExtra("color", 0));

        tap(home, R.id.nav_topics);
        // The topics item moves the pager to the last page, e.g. index 2 when there are 3 pages.
        assertEquals(home.pagerAdapter.getCount() - 1, home.viewPager.getCurrentItem());
        tap(home, R.id.nav_subscriptions);
        View panel = home.findViewById(R.id.subscriptionsLayout);
        View content = home.findViewById(R.id.homeContentLayout);
        assertEquals(View.VISIBLE, panel.getVisibility());
        // The panel is visible at once, but hiding the content and the action bar completes later,
        // so those are waited for.
        TestServer.until(() -> content.getVisibility() == View.GONE && !home.getSupportActionBar().isShowing());
        // Back here closes the subscriptions panel instead of offering the rating or leaving.
        home.onBackPressed();
        TestServer.until(() -> panel.getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, content.getVisibility());

        prefs.edit().putString("authType", "google").commit();
        // A new HomeActivity is built after storing authType, so its header is set up with the
        // signed-in value.
        HomeActivity signedIn = home();
        ((NavigationView) signedIn.findViewById(R.id.nav_view)).getHeaderView(0)
                .findViewById(R.id.navProfileTextView).performClick();
        assertOpens(UserProfileActivity.class, next(signedIn));
    }

    @Test
    public void themeToggleRestartsHomeInTheOtherThemeAndBack() {
        HomeActivity home = home();
        // With no theme preference stored, home starts in the light theme.
        assertEquals(R.style.AppThemeLight_NoActionBar, home.getThemeResId());
        // Two presses: light to dark, then dark to light. Each press finishes the current home and
        // starts a new one, which the loop then builds from that restart intent.
        for (int theme : new int[]{R.style.AppTheme_NoActionBar, R.style.AppThemeLight_NoActionBar}) {
            home.findViewById(R.id.action_theme).performClick();
            Intent restart = next(home);
            assertOpens(HomeActivity.class, restart);
            assertTrue(home.isFinishing());
            home = home(restart);
            assertEquals(theme, home.getThemeResId());
        }
    }

    @Test
    public void backShowsTheRatingOnceThenPressBackAgainThenExits() {
        HomeActivity home = home();
        // The first back, with hasRateUsBeenShown unset, shows the rating dialog instead of
        // leaving.
        home.onBackPressed();
        Dialog rate = ShadowDialog.getLatestDialog();
        assertTrue(rate.isShowing());
        assertNotNull(rate.findViewById(R.id.ratingbar));
        rate.dismiss();
        home.onBackPressed();
        assertEquals(app.getString(R.string.pressBackAgain), ShadowToast.getTextOfLatestToast());
        // Only one dialog has ever been shown, so the second back did not offer the rating again.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertFalse(home.isFinishing());
        home.onBackPressed();
        // The third back, after the toast, finishes home.
        assertTrue(home.isFinishing());
    }

    @Test
    public void eachRatingOpensItsDialogAndItsIntent() {
        HomeActivity home = home();
        // The store branch ends the process after opening the store: keep the test's JVM alive.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
                // Refuses only exitVM permissions, so System.exit throws SecurityException while
                // every other check passes.
                if (perm.getName().startsWith("exitVM")) throw new SecurityException("exit");
            }
        });
        for (int stars = 1; stars <= 5; stars++) {
            // Clearing the flag each round lets back show the rating dialog again.
            prefs.edit().putBoolean("hasRateUsBeenShown", false).commit();
            home.onBackPressed();
            Dialog rate = ShadowDialog.getLatestDialog();
            ((RatingBar) rate.findViewById(R.id.ratingbar)).setRating(stars);
            // Submitting closes the rating dialog and opens a follow-up dialog whose button
            // depends on the stars.
            rate.findViewById(R.id.submitrating).performClick();
            Dialog asked = ShadowDialog.getLatestDialog();
            assertFalse(rate.isShowing());
            assertTrue(asked.isShowing());
            // 1 or 2 stars ask for feedback, 3 or 4 for a share, 5 for the store; e.g. stars = 3
            // takes the share branch.
            if (stars <= 2) {
                asked.findViewById(R.id.Surefeedback).performClick();
                assertFeedbackMail(next(home));
            } else if (stars <= 4) {
                asked.findViewById(R.id.Sureshare).performClick();
                assertShareApp(next(home));
            } else {
                asked.findViewById(R.id.Sure).performClick();
                Intent store = next(home);
                assertEquals("market://details?id=com.obmetra.news.tech", store.getDataString());
                // Only the store branch finishes home.
                assertTrue(home.isFinishing());
            }
            assertFalse(asked.isShowing());
        }
    }

    @Test
    public void readAloudSpeaksTheTitlesFromTheFirstVisibleArticle() {
        HomeActivity home = home();
        View speech = home.findViewById(R.id.speech_button);
        // The topics tab is the last page.
        int topics = home.pagerAdapter.getCount() - 1;
        // Alternating topics and the first tab: the read-aloud button is visible only on page 0.
        for (int page : new int[]{topics, 0, topics, 0}) {
            home.viewPager.setCurrentItem(page);
            // Advancing the looper clock by a second runs delayed work posted by the page change
            // before visibility is read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertEquals(page == 0, speech.getVisibility() == View.VISIBLE);
        }
        NewsListFragment tab = (NewsListFragment) home.pagerAdapter.getFragment(0);
        // More than three articles and more than two laid-out rows guarantee that row 2 exists for
        // the scroll below.
        TestServer.until(() -> tab.getView() != null && tab.getArticles().size() > 3
                && ((RecyclerView) tab.getView().findViewById(R.id.newsListView)).getChildCount() > 2);
        RecyclerView list = tab.getView().findViewById(R.id.newsListView);
        // Scrolls by the distance from row 0's top to row 2's top plus one pixel, e.g. 100-pixel
        // rows give 201, so row 1 is fully off screen and row 2 is first visible.
        list.scrollBy(0, list.getChildAt(2).getTop() - list.getChildAt(0).getTop() + 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(2, tab.getFirstVisiblePosition());
        speech.performClick();
        List<String> titles = new ArrayList<>();
        // Expected speech is every title from index 2 to the end, in list order; titles above the
        // first visible row are skipped.
        for (NewsItem item : tab.getArticles().subList(2, tab.getArticles().size())) titles.add(item.title);
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        assertEquals(titles, shadowOf(tts).getSpokenTextList());
    }
}
