/*
 * Checks the summary screens against the test server. setUp registers a user, loads the space
 * articles and caches their emojis. Each test then opens SummaryViewActivity at one of these
 * articles, drives its FlipView with synthetic drags or clicks, and reads toasts, started intents,
 * broadcasts and the server's state. Every asynchronous step is waited out with TestServer.until,
 * which also idles the main looper. post wraps the tests' own requests the same way, so server
 * checks repeat until the app's background requests have landed.
 */
package com.obmetra.news.tech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obmetra.news.tech.ads.AppUtils;
import com.obmetra.news.tech.ads.EmojiStore;
import com.obmetra.news.tech.analytics.NewsContentHelper;
import com.obmetra.news.tech.elements.NewsContentActivity;
import com.obmetra.news.tech.elements.flip.FlipView;
import com.obmetra.news.tech.elements.model.NewsItem;
import com.obmetra.news.tech.http.HttpTasksExecutor;
import com.obmetra.news.tech.http.JSONResult;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import bolts.Task;

@RunWith(RobolectricTestRunner.class)
public class SummariesTest {

    private final android.app.Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds the space articles in server order; tests use indices 0 to 2 as both list positions
     * and flip pages.
     */
    private List<NewsItem> list;

    /** A registered user whose home list of the "space" tab is loaded and cached as NewsListFragment does. */
    @Before
    public void setUp() throws Exception {
        TestServer.start();
        // The new user's id goes into the static HomeActivity.userId, which the tests also send in
        // their own queries.
        JSONObject user = post("/users/addUser", new JSONObject().put("user", new JSONObject().put("username", "Reader")),
                JSONResult.ResultType.OBJECT).jsonObject;
        HomeActivity.userId = user.getLong("user_id");
        Task<List<NewsItem>> load = NewsContentHelper.loadArticles(Arrays.asList("space"), 2, app, null, "space", 100, true);
        TestServer.until(load::isCompleted);
        list = load.getResult();
        // position is set to the row index, and each item's emojis are cached under its id, which
        // must parse as a long.
        for (NewsItem item : list) {
            item.position = list.indexOf(item);
            EmojiStore.cacheArticleEmojis(item.extra, Long.parseLong(item.id), app);
        }
    }

    /**
     * Runs one request and waits it out, so callers get the finished result at once. Inside until
     * conditions, each poll becomes a fresh server query.
     */
    private JSONResult post(String path, JSONObject body, JSONResult.ResultType type) {
        Task<JSONResult> t = HttpTasksExecutor.execute(path, type, app, HttpTasksExecutor.Method.POST, body);
        TestServer.until(t::isCompleted);
        return t.getResult();
    }

    /** Opens the summaries as HomeActivity.onArticleClick does for the tapped row. */
    private SummaryViewActivity open(NewsItem tapped) {
        Intent intent = new Intent(app, SummaryViewActivity.class)
                .putExtra("category", tapped.tag).putExtra("position", tapped.position);
        SummaryViewActivity activity = Robolectric.buildActivity(SummaryViewActivity.class, intent).setup().get();
        FlipView flip = activity.findViewById(R.id.flip_view);
        // The adapter is set some time after setup, so the activity is returned only once pages
        // exist.
        TestServer.until(() -> flip.getAdapter() != null);
        return activity;
    }

    /** The page the reader sees. */
    private static View page(FlipView flip) {
        for (int i = 0; i < flip.getChildCount(); i++) {
            View child = flip.getChildAt(i);
            // Pages that are not on screen are children too; the shown page is visible and has no
            // vertical offset.
            if (child.getVisibility() == View.VISIBLE && child.getTranslationY() == 0) {
                return child;
            }
        }
        throw new AssertionError("no page shown");
    }

    private static String title(View page) {
        return ((TextView) page.findViewById(R.id.content_news_title)).getText().toString();
    }

    /**
     * Makes a swipe at x 100 in ten equal moves 30 ms apart, released at 600 ms. From 1200 to 200
     * the moves go 1100, 1000 and so on down to 200. Upward drags go to the next page, downward
     * drags to the previous one.
     */
    private static void drag(FlipView flip, float fromY, float toY) {
        long t = SystemClock.uptimeMillis();
        flip.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, fromY, 0));
        for (int i = 1; i <= 10; i++) {
            flip.dispatchTouchEvent(MotionEvent.obtain(t, t + 30 * i, MotionEvent.ACTION_MOVE, 100, fromY + (toY - fromY) * i / 10, 0));
        }
        flip.dispatchTouchEvent(MotionEvent.obtain(t, t + 600, MotionEvent.ACTION_UP, 100, toY, 0));
        // One second of looper time lets the work the gesture posted run before the page is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void tapOpensTheCategoryAtTheArticleFlipsPageByPageAndBackScrollsTheList() {
        SummaryViewActivity activity = open(list.get(1));
        FlipView flip = activity.findViewById(R.id.flip_view);
        assertEquals(app.getString(R.string.flip_start_msg), ShadowToast.getTextOfLatestToast());
        assertEquals(list.get(1).title, title(page(flip)));

        drag(flip, 1200, 200); // a long drag flips one page only
        assertEquals(2, flip.getCurrentPage());
        assertEquals(list.get(2).title, title(page(flip)));
        WebView video = page(flip).findViewById(R.id.article_top_video); // the server gives this article a videoUrl
        assertEquals(list.get(2).articleUrl.replace("/articles/", "/videos/"), shadowOf(video).getLastLoadedUrl());
        drag(flip, 1200, 200); // past the last page: the over-flip keeps it there
        // Since page 2 is the last, this category holds three pages, which matches list indices 0
        // to 2.
        assertEquals(2, flip.getCurrentPage());
        drag(flip, 200, 1200);
        assertEquals(1, flip.getCurrentPage());
        drag(flip, 200, 1200);
        drag(flip, 200, 1200); // past the first page
        assertEquals(0, flip.getCurrentPage());
        assertEquals(list.get(0).title, title(page(flip)));
        drag(flip, 1200, 200);

        activity.onBackPressed();
        Intent moved = shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> "MOVE_INDEX".equals(i.getAction())).reduce((a, b) -> b).get();
        assertEquals("space", moved.getStringExtra("category"));
        assertEquals(1, moved.getIntExtra("index", -1));
        assertTrue(activity.isFinishing());

        // Without category and position extras, the activity finishes at once.
        SummaryViewActivity none = Robolectric.buildActivity(SummaryViewActivity.class, new Intent(app, SummaryViewActivity.class)).setup().get();
        assertTrue(none.isFinishing());
    }

    @Test
    public void likeShareAndEmojiChangeTheCardAndTheServer() throws Exception {
        SummaryViewActivity activity = open(list.get(0));
        FlipView flip = activity.findViewById(R.id.flip_view);
        View card = page(flip);
        NewsItem item = list.get(0);

        View like = card.findViewById(R.id.like_button_summary);
        Object before = like.getBackground().getConstantState();
        like.performClick();
        // Drawables are compared by constant state, so the like must have swapped in a different
        // background drawable.
        assertNotEquals(before, like.getBackground().getConstantState());
        assertTrue(AppUtils.toStringList(AppUtils.getLikes(app.getSharedPreferences("data", 0))).contains(item.id));
        // Polls the server until the like arrives; article_id appears unquoted, as a JSON number.
        TestServer.until(() -> post("/likes/user/fetch", new JSONObject().put("user_id", HomeActivity.userId),
                JSONResult.ResultType.ARRAY).array.toString().contains("\"article_id\":" + item.id));
        TestServer.until(() -> userTags().contains(item.tags.get(0)));

        RecyclerView emojis = card.findViewById(R.id.emojisListView);
        TestServer.until(() -> emojis.getChildCount() > 0);
        TextView count = emojis.getChildAt(0).findViewById(R.id.emojiCount);
        int n = Integer.parseInt(count.getText().toString());
        emojis.getChildAt(0).findViewById(R.id.emoji_layout).performClick();
        // If the first emoji showed 4 before the tap, the wait ends once the text is no longer 4,
        // and the next line expects 5 in whatever row is now first.
        TestServer.until(() -> emojis.getChildCount() > 0 && !count.getText().toString().equals("" + n));
        assertEquals("" + (n + 1), ((TextView) emojis.getChildAt(0).findViewById(R.id.emojiCount)).getText().toString());
        // The server records the reaction under the user id, written as a quoted string inside the
        // article's emojis object.
        TestServer.until(() -> articleFromServer(item.id).getJSONObject("emojis").toString().contains("\"" + HomeActivity.userId + "\""));

        NewsItem other = list.get(1);
        flip.flipTo(1);
        View shareCard = page(flip);
        ImageView image = shareCard.findViewById(R.id.article_top_image);
        Object placeholder = AppUtils.getPlaceholderDrawable(other.id, app).getConstantState();
        // The share is clicked only after the article's image has replaced its placeholder, told
        // apart by constant state.
        TestServer.until(() -> image.getDrawable() != null && image.getDrawable().getConstantState() != placeholder);
        shareCard.findViewById(R.id.share_button_summary).performClick();
        // The share goes out as a chooser that wraps the actual send intent, whose stream is a
        // content URI of the app's .provider authority.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertEquals(app.getPackageName() + ".provider", uri.getAuthority());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(other.title));
        TestServer.until(() -> userTags().contains(other.tags.get(0)));
    }

    private String userTags() throws Exception {
        return post("/users/get", new JSONObject().put("user_id", HomeActivity.userId), JSONResult.ResultType.OBJECT)
                .jsonObject.getJSONArray("tags").toString();
    }

    private JSONObject articleFromServer(String id) throws Exception {
        // The fetch answers one array per requested category, so index 0 is the space list; ids
        // are compared as strings.
        JSONArray space = post("/news/articles/fetch", new JSONObject().put("categories", new JSONArray().put("space")),
                JSONResult.ResultType.ARRAY).array.getJSONArray(0);
        for (int i = 0; i < space.length(); i++) {
            if (space.getJSONObject(i).getString("article_id").equals(id)) return space.getJSONObject(i);
        }
        throw new AssertionError(id);
    }

    @Test
    public void readAloudSourceLineAndTitle() {
        SummaryViewActivity activity = open(list.get(2));
        View card = page((FlipView) activity.findViewById(R.id.flip_view));
        NewsItem item = list.get(2);

        activity.findViewById(R.id.speech_button_summary).performClick();
        assertEquals(item.title + "\n" + item.summary, shadowOf(activity.tts).getLastSpokenText());

        card.findViewById(R.id.content_news_title).performClick();
        Intent article = shadowOf(activity).getNextStartedActivity();
        assertEquals(NewsContentActivity.class.getName(), article.getComponent().getClassName());
        assertEquals(item.articleUrl, article.getStringExtra("url"));
        assertEquals(item.id, article.getStringExtra("articleID"));
        assertEquals(item.tags, article.getStringArrayListExtra("tags"));

        card.findViewById(R.id.content_data).performClick();
        Intent site = shadowOf(activity).getNextStartedActivity();
        assertEquals(SummarySiteViewActivity.class.getName(), site.getComponent().getClassName());
        // Robolectric only records started intents, so the site screen is built from the recorded
        // one.
        SummarySiteViewActivity siteView = Robolectric.buildActivity(SummarySiteViewActivity.class, site).setup().get();
        FlipView flip = siteView.findViewById(R.id.flip_view);
        TestServer.until(() -> flip.getAdapter() != null);
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < flip.getAdapter().getCount(); i++) {
            titles.append(((NewsItem) flip.getAdapter().getItem(i)).title).append('|');
        }
        assertTrue(flip.getAdapter().getCount() > 1 && titles.toString().contains(item.title + "|"));
        // The site view opens at its first article, not at the tapped one, which only has to be
        // among its pages.
        assertEquals(titles.substring(0, titles.indexOf("|")), title(page(flip)));
        assertEquals(item.publisherName, ((TextView) siteView.findViewById(R.id.toolbar_site_title)).getText().toString());
    }
}
