package com.obmetra.news.tech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.obmetra.news.tech.analytics.NewsContentHelper;
import com.obmetra.news.tech.elements.NewsListFragment;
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

import java.net.ServerSocket;
import java.time.Duration;
import java.util.Arrays;

import bolts.Task;

@RunWith(RobolectricTestRunner.class)
public class HomeFeedTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private SharedPreferences prefs;
    private long user;

    /** A returning user subscribed to space and gadgets, as the topic picker leaves one. */
    @Before
    public void setUp() throws Exception {
        TestServer.start();
        HomeActivity.currentPage = 0;
        user = post("/users/addUser", new JSONObject().put("user", new JSONObject().put("username", "Reader")))
                .jsonObject.getLong("user_id");
        subscribe("space", "gadgets");
        prefs = app.getSharedPreferences("data", Context.MODE_PRIVATE);
        prefs.edit().putBoolean("initialised", true).putLong("userID", user).commit();
    }

    private void subscribe(String... categories) throws Exception {
        for (String category : categories) {
            post("/categories/add", new JSONObject().put("user_id", user).put("category", category));
        }
    }

    private JSONResult post(String path, JSONObject body) {
        Task<JSONResult> t = HttpTasksExecutor.execute(path, path.startsWith("/users") ? JSONResult.ResultType.OBJECT
                : JSONResult.ResultType.STRING, app, HttpTasksExecutor.Method.POST, body);
        TestServer.until(t::isCompleted);
        return t.getResult();
    }

    private ActivityController<HomeActivity> controller;

    private HomeActivity home() {
        controller = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = controller.get();
        TestServer.until(() -> home.pagerAdapter != null);
        return home;
    }

    /** Swipes to tab i and returns its list once it shows rows. */
    private RecyclerView rows(HomeActivity home, int i) {
        home.viewPager.setCurrentItem(i);
        NewsListFragment tab = (NewsListFragment) home.pagerAdapter.getFragment(i);
        TestServer.until(() -> tab.getView() != null
                && ((RecyclerView) tab.getView().findViewById(R.id.newsListView)).getChildCount() > 0);
        return tab.getView().findViewById(R.id.newsListView);
    }

    private static String title(HomeActivity home) {
        return ((TextView) home.findViewById(R.id.content_title)).getText().toString();
    }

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
        assertEquals(Arrays.asList("FOR YOU", "SPACE", "GADGETS", "CATEGORIES"), Arrays.asList(titles(home)));
        ViewGroup dots = home.findViewById(R.id.dotsFragment);
        TestServer.until(() -> dots.getChildCount() == 4);
        for (int i = 2; i >= 0; i--) {
            RecyclerView list = rows(home, i);
            assertTrue(((TextView) list.getChildAt(0).findViewById(R.id.content)).getText().length() > 0);
            int colour = Color.parseColor(HomeActivity.tabColors.get(i));
            assertEquals(colour, ((TextView) home.findViewById(R.id.content_title)).getCurrentTextColor());
            LayerDrawable dot = (LayerDrawable) ((ImageView) dots.getChildAt(i).findViewById(R.id.tabDot)).getDrawable();
            assertEquals(colour, ((GradientDrawable) dot.findDrawableByLayerId(R.id.dotItem)).getColor().getDefaultColor());
            assertFalse(((ImageView) dots.getChildAt(i + 1).findViewById(R.id.tabDot)).getDrawable() instanceof LayerDrawable);
        }
        assertEquals(Color.parseColor("#FF5E35B1"), Color.parseColor(HomeActivity.tabColors.get(1)));
    }

    @Test
    public void dropDownJumpsToTheChosenTab() {
        HomeActivity home = home();
        Spinner spinner = home.findViewById(R.id.dropdown_tabs);
        home.findViewById(R.id.dropdownView).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(3, spinner.getAdapter().getCount());
        assertEquals("GADGETS", spinner.getAdapter().getItem(1));
        // The popup's pick, as a device delivers it (Robolectric's setSelection(int) also calls the listener itself)
        spinner.setSelection(1, false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(2, home.viewPager.getCurrentItem());
        assertEquals("GADGETS", title(home));
    }

    @Test
    public void pullToRefreshAsksTheServerAgain() {
        HomeActivity home = home();
        RecyclerView list = rows(home, 1);
        String timeKey = NewsContentHelper.buildCacheKey(Arrays.asList("space")) + "_Time";
        prefs.edit().putLong(timeKey, 1).commit();
        SwipeRefreshLayout swipe = home.pagerAdapter.getFragment(1).getView().findViewById(R.id.swipeRefreshLayout);
        long t = SystemClock.uptimeMillis();
        int x = swipe.getWidth() / 2;
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 20, 0));
        for (int y = 40; y <= 600; y += 40) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, x, 600, 0));
        assertTrue(swipe.isRefreshing());
        // The frames a device draws run the spinner's settle animation, whose end starts the refresh
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        swipe.draw(new Canvas(Bitmap.createBitmap(swipe.getWidth(), swipe.getHeight(), Bitmap.Config.ARGB_8888)));
        TestServer.until(() -> prefs.getLong(timeKey, 1) > 1);
        TestServer.until(() -> !swipe.isRefreshing() && list.getChildCount() > 0);
    }
}
