package com.obmetra.news.tech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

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

import bolts.Task;

@RunWith(RobolectricTestRunner.class)
public class HomeFeedTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private SharedPreferences prefs;
    private long user;

    /** A returning user subscribed to space and gadgets (as the topic picker leaves one). */
    @Before
    public void setUp() throws Exception {
        System.out.println("T start " + System.currentTimeMillis());
        TestServer.start();
        HomeActivity.currentPage = 0;
        user = post("/users/addUser", new JSONObject().put("user", new JSONObject().put("username", "Reader")),
                JSONResult.ResultType.OBJECT).jsonObject.getLong("user_id");
        for (String category : new String[]{"space", "gadgets"}) {
            post("/categories/add", new JSONObject().put("user_id", user).put("category", category), JSONResult.ResultType.STRING);
        }
        prefs = app.getSharedPreferences("data", Context.MODE_PRIVATE);
        prefs.edit().putBoolean("initialised", true).putLong("userID", user).commit();
    }

    private JSONResult post(String path, JSONObject body, JSONResult.ResultType type) {
        Task<JSONResult> t = HttpTasksExecutor.execute(path, type, app, HttpTasksExecutor.Method.POST, body);
        TestServer.until(t::isCompleted);
        return t.getResult();
    }

    private HomeActivity home() {
        long t0 = System.currentTimeMillis();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        System.out.println("T setup " + (System.currentTimeMillis() - t0));
        TestServer.until(() -> home.pagerAdapter != null);
        System.out.println("T pager " + (System.currentTimeMillis() - t0));
        return home;
    }

    /** The rows the list of tab i shows once it has loaded. */
    private RecyclerView rows(HomeActivity home, int i) {
        home.viewPager.setCurrentItem(i);
        NewsListFragment tab = (NewsListFragment) home.pagerAdapter.getFragment(i);
        TestServer.until(() -> tab.getView() != null
                && ((RecyclerView) tab.getView().findViewById(R.id.newsListView)).getChildCount() > 0);
        System.out.println("T rows " + i + " " + System.currentTimeMillis());
        return tab.getView().findViewById(R.id.newsListView);
    }

    private String title(HomeActivity home) {
        return ((TextView) home.findViewById(R.id.content_title)).getText().toString();
    }

    @Test
    public void homeShowsForYouEachSubscriptionAndCategoriesWithArticles() {
        HomeActivity home = home();
        assertEquals(4, home.pagerAdapter.getCount());
        String[] titles = {"FOR YOU", "SPACE", "GADGETS"};
        for (int i = 0; i < 3; i++) {
            RecyclerView list = rows(home, i);
            assertEquals(titles[i], title(home));
            assertEquals(Color.parseColor(HomeActivity.tabColors.get(i)), ((TextView) home.findViewById(R.id.content_title)).getCurrentTextColor());
            View row = list.getChildAt(0);
            assertTrue(((TextView) row.findViewById(R.id.content)).getText().length() > 0);
        }
        home.viewPager.setCurrentItem(3);
        assertEquals("CATEGORIES", title(home));
    }
}
