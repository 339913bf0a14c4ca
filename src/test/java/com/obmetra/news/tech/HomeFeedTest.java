/*
 * Drives HomeActivity under Robolectric against the local TestServer, checking tabs, colours,
 * dots, the dropdown, refresh, article taps, subscribing, reordering and offline start. setUp
 * registers a user through post, subscribes it on the server, and marks the "data" preferences as
 * initialised with that id, so the activity loads the feed instead of a first-run screen. Tests
 * build the activity with home(), which stores the controller for later pause, resume or destroy.
 * They then wait with TestServer.until for asynchronous results, because requests and list loads
 * finish off the main thread.
 */
package com.obmetra.news.tech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.obmetra.news.tech.analytics.NewsContentHelper;
import com.google.android.material.navigation.NavigationView;
import com.obmetra.news.tech.elements.NewsListFragment;
import com.obmetra.news.tech.elements.model.NewsItem;
import com.obmetra.news.tech.http.HttpTasksExecutor;
import com.obmetra.news.tech.http.JSONResult;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.Arrays;

import bolts.Task;

@RunWith(RobolectricTestRunner.class)
public class HomeFeedTest {

    /**
     * Application context shared by HTTP calls and the preferences lookup.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private SharedPreferences prefs;
    /**
     * Server-assigned id from /users/addUser; later category, user and preference keys are built
     * from it.
     */
    private long user;

    /** A returning user subscribed to space and gadgets, as the topic picker leaves one. */
    @Before
    public void setUp() throws Exception {
        // The server must be up before the first request below.
        TestServer.start();
        // currentPage is static, so a value left by an earlier test in the same JVM would carry
        // into the next activity; it is reset before any is built.
        HomeActivity.currentPage = 0;
        // The reply to a /users path is parsed as a JSON object (see post), which is where user_id
        // is read from.
        user = post("/users/addUser", new JSONObject().put("user", new JSONObject().put("username", "Reader")))
                .jsonObject.getLong("user_id");
        // Subscribing in this order is what later gives the tab order SPACE, GADGETS.
        subscribe("space", "gadgets");
        prefs = app.getSharedPreferences("data", Context.MODE_PRIVATE);
        // commit writes synchronously, so the flags are stored before home() builds the activity
        // that reads them.
        prefs.edit().putBoolean("initialised", true).putLong("userID", user).commit();
    }

    /**
     * Each request is awaited in turn, so the server receives the categories in argument order.
     */
    private void subscribe(String... categories) throws Exception {
        for (String category : categories) {
            post("/categories/add", new JSONObject().put("user_id", user).put("category", category));
        }
    }

    /**
     * Paths under /users are read as a JSON object and all others as a plain string. The call
     * blocks until the task completes and returns its result without checking for an error.
     */
    private JSONResult post(String path, JSONObject body) {
        Task<JSONResult> t = HttpTasksExecutor.execute(path, path.startsWith("/users") ? JSONResult.ResultType.OBJECT
                : JSONResult.ResultType.STRING, app, HttpTasksExecutor.Method.POST, body);
        TestServer.until(t::isCompleted);
        return t.getResult();
    }

    /**
     * Holds the most recently built activity's lifecycle; each home() call replaces it.
     */
    private ActivityController<HomeActivity> controller;

    /**
     * setup() runs the activity through create, start and resume. pagerAdapter stays null until
     * the user's data has loaded, so waiting on it means the tabs exist.
     */
    private HomeActivity home() {
        controller = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = controller.get();
        TestServer.until(() -> home.pagerAdapter != null);
        return home;
    }

    /** Swipes to tab i and returns its list once it shows rows. */
    private RecyclerView rows(HomeActivity home, int i) {
        // The tab is selected first and the fragment fetched after. The wait covers both the
        // fragment's view being attached and the asynchronous article load filling at least one
        // row.
        home.viewPager.setCurrentItem(i);
        NewsListFragment tab = (NewsListFragment) home.pagerAdapter.getFragment(i);
        TestServer.until(() -> tab.getView() != null
                && ((RecyclerView) tab.getView().findViewById(R.id.newsListView)).getChildCount() > 0);
        return tab.getView().findViewById(R.id.newsListView);
    }

    /**
     * content_title is a single header whose text follows the current tab.
     */
    private static String title(HomeActivity home) {
        return ((TextView) home.findViewById(R.id.content_title)).getText().toString();
    }

    /**
     * Visits every page in order, so the pager is left on the last tab. Callers that need a given
     * position select it again.
     */
    private static String[] titles(HomeActivity home) {
        String[] titles = new String[home.pagerAdapter.getCount()];
        for (int i = 0; i < titles.length; i++) {
            home.viewPager.setCurrentItem(i);
            titles[i] = title(home);
        }
        return titles;
    }

    @Test
    public void homeShowsTabsWithArticlesAndSwipingChangesTitleColourAndDot() {
        HomeActivity home = home();
        // Expected layout: FOR YOU first, then the subscriptions in subscription order, then
        // CATEGORIES last.
        assertEquals(Arrays.asList("FOR YOU", "SPACE", "GADGETS", "CATEGORIES"), Arrays.asList(titles(home)));
        ViewGroup dots = home.findViewById(R.id.dotsFragment);
        // One dot per tab, four in all.
        TestServer.until(() -> dots.getChildCount() == 4);
        // The loop walks from tab 2 down to 0, so tab i+1 was selected just before. Its dot must
        // have gone back to a plain drawable; at i = 2 that is the CATEGORIES dot that titles()
        // left selected.
        for (int i = 2; i >= 0; i--) {
            RecyclerView list = rows(home, i);
            assertTrue(((TextView) list.getChildAt(0).findViewById(R.id.content)).getText().length() > 0);
            // tabColors is indexed by pager position, and the header text takes that tab's colour.
            int colour = Color.parseColor(HomeActivity.tabColors.get(i));
            assertEquals(colour, ((TextView) home.findViewById(R.id.content_title)).getCurrentTextColor());
            LayerDrawable dot = (LayerDrawable) ((ImageView) dots.getChildAt(i).findViewById(R.id.tabDot)).getDrawable();
            // The selected dot is a LayerDrawable whose dotItem layer carries the same colour.
            assertEquals(colour, ((GradientDrawable) dot.findDrawableByLayerId(R.id.dotItem)).getColor().getDefaultColor());
            assertFalse(((ImageView) dots.getChildAt(i + 1).findViewById(R.id.tabDot)).getDrawable() instanceof LayerDrawable);
        }
        // Parsing both sides compares the colours as ints, so the string's format does not matter.
        assertEquals(Color.parseColor("#FF5E35B1"), Color.parseColor(HomeActivity.tabColors.get(1)));
    }

    @Test
    public void dropDownJumpsToTheChosenTab() {
        HomeActivity home = home();
        Spinner spinner = home.findViewById(R.id.dropdown_tabs);
        home.findViewById(R.id.dropdownView).performClick();
        // Lets the main looper run the work posted by the click before the spinner is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Three entries for four tabs, with GADGETS at spinner index 1 while it is pager page 2.
        // Spinner indices are therefore one lower than the pager pages they open.
        assertEquals(3, spinner.getAdapter().getCount());
        assertEquals("GADGETS", spinner.getAdapter().getItem(1));
        // The popup's pick, as a device delivers it (Robolectric's setSelection(int) also calls the listener itself)
        spinner.setSelection(1, false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(2, home.viewPager.getCurrentItem());
        assertEquals("GADGETS", title(home));
    }

    @Test
    public void pullToRefreshAndAListOlderThan120MinutesAskTheServerAgain() throws Exception {
        HomeActivity home = home();
        RecyclerView list = rows(home, 1);
        // The timestamp of the cached space list lives under the cache key plus "_Time". Setting
        // it to 1 lets a later refetch show up as a larger value.
        String timeKey = NewsContentHelper.buildCacheKey(Arrays.asList("space")) + "_Time";
        prefs.edit().putLong(timeKey, 1).commit();
        SwipeRefreshLayout swipe = home.pagerAdapter.getFragment(1).getView().findViewById(R.id.swipeRefreshLayout);
        // A synthetic drag: down at y = 20, moves every 40 px to y = 600, then up. That pulls far
        // enough for SwipeRefreshLayout to report refreshing.
        long t = SystemClock.uptimeMillis();
        int x = swipe.getWidth() / 2;
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 20, 0));
        for (int y = 40; y <= 600; y += 40) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, x, 600, 0));
        assertTrue(swipe.isRefreshing());
        // The end of the spinner's settle animation starts the refresh; Robolectric draws no frames to end it
        ((Animation.AnimationListener) ReflectionHelpers.getField(swipe, "mRefreshListener")).onAnimationEnd(null);
        // A stored time above 1 shows that the refresh fetched and cached the list again.
        TestServer.until(() -> prefs.getLong(timeKey, 1) > 1);
        TestServer.until(() -> !swipe.isRefreshing() && list.getChildCount() > 0);
        // A list 119 minutes old must be kept and one 121 minutes old refetched, which places the
        // staleness limit between the two.
        for (int minutes : new int[]{119, 121}) {
            long stored = System.currentTimeMillis() - minutes * 60000L;
            prefs.edit().putLong(timeKey, stored).commit();
            // Pausing and resuming re-runs the staleness check without rebuilding the activity.
            controller.pause().resume();
            // Twenty rounds of idling plus 25 ms sleeps, about half a second, leave room for a
            // background request to finish and post back to the main thread.
            for (int i = 0; i < 20; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(25);
            }
            // One assertion covers both cases. At 119 minutes the stored time must be unchanged
            // (true == true); at 121 it must have been replaced (false == false).
            assertEquals(minutes == 119, prefs.getLong(timeKey, 0) == stored);
        }
    }

    @Test
    public void tappingARowOfTheMixedForYouTabOpensTheSummariesAtThatRow() {
        HomeActivity home = home();
        RecyclerView list = rows(home, 0);
        NewsItem item = ((NewsListFragment) home.pagerAdapter.getFragment(0)).getArticles().get(4);
        // The For You list groups articles by category, so index 4 falls in a later category's
        // block.
        assertEquals("science", item.category);   // the second category's block of the mixed list
        // RecyclerView lays out rows lazily, so scrolling is retried inside the wait until
        // position 4 has a bound holder.
        TestServer.until(() -> {
            list.scrollToPosition(4);
            return list.findViewHolderForAdapterPosition(4) != null;
        });
        list.findViewHolderForAdapterPosition(4).itemView.performClick();
        Intent summary;
        // getNextStartedActivity pops started intents in order, so any started before the summary
        // screen are skipped.
        do {
            summary = shadowOf(home).getNextStartedActivity();
        } while (!summary.getComponent().getClassName().equals(SummaryViewActivity.class.getName()));
        // The summary opens on the mixed list, with the row's index in that list rather than a
        // science-only position.
        assertEquals("for_you", summary.getStringExtra("category"));
        assertEquals(4, summary.getIntExtra("position", -1));
    }

    @Test
    public void subscribingFromTheCategoriesTabAddsATabWithArticles() throws Exception {
        HomeActivity home = home();
        // Page 3 is CATEGORIES, and the root view of that fragment is itself the RecyclerView of
        // topics.
        home.viewPager.setCurrentItem(3);
        RecyclerView topics = (RecyclerView) home.pagerAdapter.getFragment(3).getView();
        // Eight topics are offered before subscribing, and their rows must be laid out before a
        // child can be clicked.
        TestServer.until(() -> topics.getAdapter().getItemCount() == 8 && topics.getChildCount() > 0);
        View technology = topics.getChildAt(0);
        assertEquals("Technology", ((TextView) technology.findViewById(R.id.topic_name)).getText().toString());
        technology.performClick();
        // Subscribing grows the pager from 4 to 5 tabs and removes the topic from the picker, 8 to
        // 7.
        TestServer.until(() -> home.pagerAdapter.getCount() == 5 && topics.getAdapter().getItemCount() == 7);
        // The new tab is inserted before CATEGORIES, which stays last.
        assertEquals(Arrays.asList("FOR YOU", "SPACE", "GADGETS", "TECHNOLOGY", "CATEGORIES"), Arrays.asList(titles(home)));
        rows(home, 3);
        ViewGroup dots = home.findViewById(R.id.dotsFragment);
        TestServer.until(() -> dots.getChildCount() == 5);
        // The lambda sends a fresh /users/get each time it is polled, so the wait ends once the
        // server has the subscription.
        TestServer.until(() -> post("/users/get", new JSONObject().put("user_id", user)).jsonObject
                .getJSONArray("category_subscriptions").toString().contains("technology"));
    }

    /** Long-presses row from of the list and drags it one row down, as ItemTouchHelper reads a drag. */
    private static void dragOneRowDown(RecyclerView list, int from) {
        View row = list.getChildAt(from);
        float x = row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Holding still for a second passes the long-press timeout, so ItemTouchHelper starts a
        // drag.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // Twelve moves of a tenth of a row each end 1.2 rows below the start. That carries the row
        // past the middle of the next one, so the two swap.
        for (int i = 1; i <= 12; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y + row.getHeight() * i / 10f, 0));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y + row.getHeight() * 1.2f, 0));
        // Gives the drop animation and adapter move time to settle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    @Test
    public void movingAndRemovingInThePanelMovesAndRemovesTabsAndARestartKeepsTheOrder() throws Exception {
        // A third subscription makes the panel list space, gadgets, ai.
        subscribe("ai");
        HomeActivity home = home();
        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_subscriptions, 0);
        ViewGroup container = home.findViewById(R.id.subscriptions_container);
        // Waits until the panel's list has bound all three rows.
        TestServer.until(() -> ((RecyclerView) container.getChildAt(0)).getChildCount() == 3);
        RecyclerView panel = (RecyclerView) container.getChildAt(0);
        // Dragging row 0 down turns space, gadgets, ai into gadgets, space, ai.
        dragOneRowDown(panel, 0);
        // Position 2 is now ai, which is removed.
        panel.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.manage_item_remove).performClick();
        // Closing the panel applies the changes to the tabs.
        home.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(Arrays.asList("FOR YOU", "GADGETS", "SPACE", "CATEGORIES"), Arrays.asList(titles(home)));
        TestServer.until(() -> post("/users/get", new JSONObject().put("user_id", user)).jsonObject
                .getJSONArray("category_subscriptions").toString().equals("[\"space\",\"gadgets\"]"));
        // The local order is stored under CategorySubscriptions_ plus the user id, in
        // List.toString form.
        TestServer.until(() -> prefs.getString("CategorySubscriptions_" + user, "").equals("[gadgets, space]"));
        // The new activity that follows shows the dragged order, which the server does not hold.
        // The order therefore comes from the stored preference.
        controller.pause().stop().destroy();
        assertEquals(Arrays.asList("FOR YOU", "GADGETS", "SPACE", "CATEGORIES"), Arrays.asList(titles(home())));
    }

    @Test
    public void userDataLoadRetriesWhileTheServerIsDownAndLaterUsesTheStoredCopy() throws Exception {
        // The real server URL, restored in finally so later tests reach the running server.
        String up = System.getProperty("news.server.url");
        String down;
        // Binding port 0 takes a free port, and closing the socket right away leaves nothing
        // listening there.
        try (ServerSocket closed = new ServerSocket(0)) {
            down = "http://localhost:" + closed.getLocalPort() + "/";
        }
        try {
            System.setProperty("news.server.url", down);
            controller = Robolectric.buildActivity(HomeActivity.class).setup();
            HomeActivity home = controller.get();
            // The failed user-data load reports itself with the connection toast.
            TestServer.until(() -> app.getString(R.string.unable_to_connect_net).equals(ShadowToast.getTextOfLatestToast()));
            assertEquals(View.VISIBLE, home.findViewById(R.id.home_content_loading).getVisibility());
            // With no user data the tabs are not built and the loading view stays up.
            assertNull(home.pagerAdapter);
            // The activity is not rebuilt; pagerAdapter appearing after the URL is restored shows
            // that the load is retried.
            System.setProperty("news.server.url", up);
            TestServer.until(() -> home.pagerAdapter != null);
            assertEquals(View.GONE, home.findViewById(R.id.home_content_loading).getVisibility());
            rows(home, 0);
            controller.pause().stop().destroy();
            // The server is unreachable again for a fresh activity, which must still build its
            // tabs and rows from what the first run stored.
            System.setProperty("news.server.url", down);
            HomeActivity offline = home();
            assertEquals(Arrays.asList("FOR YOU", "SPACE", "GADGETS", "CATEGORIES"), Arrays.asList(titles(offline)));
            rows(offline, 0);
        } finally {
            System.setProperty("news.server.url", up);
        }
    }
}
