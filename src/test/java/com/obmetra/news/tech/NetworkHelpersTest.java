/*
 * Calls the app's network helpers directly against the local TestServer. These cover registration,
 * subscriptions, likes, emoji, tag thresholds, category and site lists, shared links and the
 * horoscope, and each test checks both the server's record and what lands in the "data"
 * preferences. await blocks on a bolts Task and rethrows its error, so a faulted helper fails the
 * test. Tests that poll the server re-send their request inside TestServer.until until the change
 * appears. One test swaps in a stopped NewsServer to see how each helper fails, then starts
 * TestServer again so later tests reach it.
 */
package com.obmetra.news.tech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.TextView;

import com.obmetra.news.tech.ads.AppUtils;
import com.obmetra.news.tech.ads.EmojiStore;
import com.obmetra.news.tech.ads.HoroscopeFetcher;
import com.obmetra.news.tech.analytics.NewsContentHelper;
import com.obmetra.news.tech.analytics.UserCategoryHelper;
import com.obmetra.news.tech.elements.NewsContentActivity;
import com.obmetra.news.tech.elements.model.LikedArticle;
import com.obmetra.news.tech.elements.model.NewsItem;
import com.obmetra.news.tech.http.HttpTasksExecutor;
import com.obmetra.news.tech.http.JSONResult;
import com.obmetra.news.tech.stubs.NewsServer;
import com.obmetra.news.tech.tagging.TagAttributes;
import com.obmetra.news.tech.tagging.TagManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import bolts.Task;

/** The network helpers of the app against the server stand-in, and what each makes of a stopped server. */
@RunWith(RobolectricTestRunner.class)
public class NetworkHelpersTest {

    /**
     * Application context passed to every helper.
     */
    private Context context;
    private SharedPreferences prefs;
    /**
     * A bare activity for helpers that take one, such as registration and list loading.
     */
    private Activity activity;

    @Before
    public void setUp() {
        // The server is started and configureJvm called before any helper runs.
        TestServer.start().configureJvm();
        context = RuntimeEnvironment.getApplication();
        prefs = context.getSharedPreferences("data", Context.MODE_PRIVATE);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // userId and readArticleIds are static and survive between tests in the same JVM, so both
        // are reset here.
        HomeActivity.userId = -1;
        AppUtils.readArticleIds.clear();
    }

    /**
     * A null result is passed through as is; some helpers report failure that way rather than by
     * faulting.
     */
    private static <T> T await(Task<T> task) throws Exception {
        TestServer.until(task::isCompleted);
        if (task.getError() != null) throw task.getError();
        return task.getResult();
    }

    /**
     * Registration must store the new id both in the static HomeActivity.userId and under "userID"
     * in preferences.
     */
    private long register() throws Exception {
        JSONObject answer = await(AppUtils.registerUser(activity));
        assertEquals(answer.getLong("user_id"), HomeActivity.userId);
        assertEquals(HomeActivity.userId, prefs.getLong("userID", -1));
        return HomeActivity.userId;
    }

    /** The stand-in's record of the user, read as HomeActivity reads it. */
    private JSONObject user() throws Exception {
        return await(HttpTasksExecutor.execute("/users/get", JSONResult.ResultType.OBJECT, context,
                HttpTasksExecutor.Method.POST, new JSONObject().put("user_id", HomeActivity.userId))).jsonObject;
    }

    private JSONObject serverArticle(long id) throws Exception {
        // Reads the first inner array of the for_you reply and scans it for the article id.
        JSONArray all = await(NewsContentHelper.fetchArticles(Collections.singletonList("for_you"), context, null, -1, 100, true, false)).getJSONArray(0);
        for (int i = 0; i < all.length(); i++) if (all.getJSONObject(i).getLong("article_id") == id) return all.getJSONObject(i);
        throw new AssertionError("no article " + id);
    }

    @Test
    public void registersAUserThenAddsAndRemovesACategory() throws Exception {
        register();
        // The server side is updated asynchronously, hence the polling below.
        UserCategoryHelper.addCategory("space", HomeActivity.userId, context);
        TestServer.until(() -> user().getJSONArray("category_subscriptions").toString().contains("space"));
        UserCategoryHelper.removeCategory("space", HomeActivity.userId, context);
        TestServer.until(() -> user().getJSONArray("category_subscriptions").length() == 0);
    }

    @Test
    public void likesUnlikesAndFetchesTheLikes() throws Exception {
        register();
        // The like is recorded locally at once; the test reads it back as the JSON array ["103"].
        AppUtils.toggleLike("103", null, null, prefs, context);
        assertEquals("[\"103\"]", AppUtils.getLikes(prefs).toString());
        TestServer.until(() -> await(UserCategoryHelper.fetchLikedArticles(HomeActivity.userId, context)).size() == 1);
        LikedArticle liked = await(UserCategoryHelper.fetchLikedArticles(HomeActivity.userId, context)).get(0);
        assertEquals("103", liked.articleId);
        // The liked article's category comes from the server's article data.
        assertEquals("ai", liked.category);
        AppUtils.toggleLike("103", null, null, prefs, context);
        assertEquals(0, AppUtils.getLikes(prefs).length());
        TestServer.until(() -> await(UserCategoryHelper.fetchLikedArticles(HomeActivity.userId, context)).isEmpty());
    }

    @Test
    public void togglesAnEmojiLocallyAndOnTheServer() throws Exception {
        final String me = String.valueOf(register());
        // The local count changes at once, while the server's "wow" list of user ids changes
        // later.
        EmojiStore.toggleEmoji(104, "wow", false, context);
        assertEquals(1, (int) EmojiStore.getEmojiCounts(104, context).get(0).count);
        TestServer.until(() -> serverArticle(104).getJSONObject("emojis").getJSONArray("wow").toString().contains(me));
        EmojiStore.toggleEmoji(104, "wow", false, context);
        assertTrue(EmojiStore.getEmojiCounts(104, context).isEmpty());
        TestServer.until(() -> !serverArticle(104).getJSONObject("emojis").getJSONArray("wow").toString().contains(me));
        // Both toggles were logged for the article, one add and one remove.
        assertEquals(2, EmojiStore.readEmojiOperations(Collections.singletonList(104L), context).size());
    }

    @SuppressWarnings("unchecked")
    private int tagCount(String tag) throws Exception {
        String stored = prefs.getString("TAGS_MAP_KEY" + HomeActivity.userId, null);
        TagAttributes attributes = stored == null ? null : ((Map<String, TagAttributes>) AppUtils.deserialize(stored)).get(tag);
        return attributes == null ? 0 : attributes.count;
    }

    @Test
    public void sendsTagsOnceTheirThresholdIsMet() throws Exception {
        register();
        List<String> viewed = Arrays.asList("processors", "pc");
        // Two views bring processors to a count of 2 without it appearing on the server.
        TagManager.recordTags(prefs, "201", viewed, "view", context);
        TagManager.recordTags(prefs, "202", viewed, "view", context);
        TestServer.until(() -> tagCount("processors") == 2);
        // A single like is enough to send its tag.
        TagManager.recordTags(prefs, "203", Collections.singletonList("batteries"), "like", context);
        TestServer.until(() -> user().getJSONArray("tags").length() > 0);
        // At this point only batteries was sent; the viewed tags were still below their threshold.
        assertEquals("[\"batteries\"]", user().getJSONArray("tags").toString());
        // The third view pushes processors over the threshold.
        TagManager.recordTags(prefs, "204", viewed, "view", context);
        TestServer.until(() -> user().getJSONArray("tags").toString().contains("processors"));
        // pc had the same three views; its count of 0 shows that sent tags leave the local map.
        assertEquals(0, tagCount("pc"));
    }

    @Test
    public void atTheCapOfTagsTheLeastRecordedGoes() throws Exception {
        ReflectionHelpers.setStaticField(TagManager.class, "tagsMap", null); // loaded again from the (empty) preferences
        List<String> tags = new ArrayList<>();
        // 250 distinct tags, topic0 to topic249, each recorded once.
        for (int i = 0; i < 250; i++) tags.add("topic" + i);
        TagManager.recordTags(prefs, "301", tags, "view", context);
        TestServer.until(() -> tagCount("topic249") == 1);
        // topic0 rises to 2, so it is no longer among the least recorded.
        TagManager.recordTags(prefs, "302", Collections.singletonList("topic0"), "view", context);
        TestServer.until(() -> tagCount("topic0") == 2);
        // A new tag at the cap forces one tag out; topic0 keeping its count shows that a count-1
        // tag was removed instead.
        TagManager.recordTags(prefs, "303", Collections.singletonList("newcomer"), "view", context);
        TestServer.until(() -> tagCount("newcomer") == 1);
        assertEquals(2, tagCount("topic0"));
    }

    /** Keeps only the first article of a cached list, so that a cache hit shows apart from a fetch. */
    private void shortenCache(String key, boolean nested) throws Exception {
        JSONArray cached = new JSONArray(prefs.getString(key, null));
        // Category caches hold an array of arrays, site caches a flat array.
        JSONArray first = new JSONArray().put((nested ? cached.getJSONArray(0) : cached).get(0));
        prefs.edit().putString(key, (nested ? new JSONArray().put(first) : first).toString()).commit();
    }

    /**
     * Ids come out space-separated, e.g. "102 112 122".
     */
    private static String ids(List<NewsItem> items) {
        StringBuilder ids = new StringBuilder();
        for (NewsItem item : items) ids.append(item.id).append(' ');
        return ids.toString().trim();
    }

    @Test
    public void loadsCategoryListsFromCacheOrServerWithReadArticlesPushedDown() throws Exception {
        // The first load reaches the server and fills the cache.
        List<NewsItem> space = await(NewsContentHelper.loadArticles(Arrays.asList("space"), 2, context, activity, "space", 100, false));
        assertEquals("102 112 122", ids(space));
        assertEquals("www.theguardian.com", space.get(0).publisher);
        assertEquals("The Guardian", space.get(0).publisherName);
        shortenCache(NewsContentHelper.buildCacheKey(Arrays.asList("space")), true);
        // With the last argument false the call completes at once from the shortened cache, so
        // only 102 comes back.
        Task<List<NewsItem>> cached = NewsContentHelper.loadArticles(Arrays.asList("space"), 2, context, activity, "space", 100, false);
        assertTrue(cached.isCompleted());
        assertEquals("102", ids(cached.getResult()));
        // With true the server is asked again and all three articles return.
        assertEquals(3, await(NewsContentHelper.loadArticles(Arrays.asList("space"), 2, context, activity, "space", 100, true)).size());

        // Marks 101 as read, so it should be pushed down the list.
        AppUtils.readArticleIds.add(101L);
        boolean moved = false;
        for (int attempt = 0; attempt < 4 && !moved; attempt++) {
            List<NewsItem> forYou = await(NewsContentHelper.loadArticles(Arrays.asList("for_you"), 0, context, activity, "for_you", 100, true));
            assertEquals(25, forYou.size());
            // Every id here is three digits plus a space, so its character offset divided by 4 is
            // its row. For example, offset 48 gives row 12.
            int at = ids(forYou).indexOf("101") / 4;
            // The read article must never sit below row 12. It must leave row 0 on at least one of
            // up to four loads, so a load that keeps it on top is allowed.
            assertTrue(at <= 12);
            moved = at > 0;
        }
        assertTrue(moved);
    }

    @Test
    public void loadsSiteListsFromCacheOrServer() throws Exception {
        List<NewsItem> site = await(NewsContentHelper.loadSiteArticles("arstechnica.com", "Ars Technica", -1, context, activity, "technology", 100, false, true));
        assertEquals("101 105 120 122", ids(site));
        // Site lists are cached under NewsBySiteKey_ plus the domain.
        shortenCache("NewsBySiteKey_arstechnica.com", false);
        Task<List<NewsItem>> cached = NewsContentHelper.loadSiteArticles("arstechnica.com", "Ars Technica", -1, context, activity, "technology", 100, false, true);
        assertTrue(cached.isCompleted());
        assertEquals("101", ids(cached.getResult()));
        assertEquals(4, await(NewsContentHelper.loadSiteArticles("arstechnica.com", "Ars Technica", -1, context, activity, "technology", 100, true, true)).size());
    }

    private NewsContentActivity openSharedLink(String id) {
        // A VIEW intent carrying the article id as a query parameter, which is how a shared link
        // arrives.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.sharelink.example/NewsWorld?id=" + id));
        return Robolectric.buildActivity(NewsContentActivity.class, link).setup().get();
    }

    @Test
    public void looksUpASharedArticle() throws Exception {
        NewsContentActivity content = openSharedLink("103");
        TextView title = content.findViewById(R.id.news_content_title);
        // The title shows the publisher's domain once the lookup answers.
        TestServer.until(() -> "medium.com".equals(title.getText().toString()));
        WebView page = content.findViewById(R.id.news_content_view);
        // The page is loaded from the server's /articles/ path for that id.
        assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("/articles/103"));
    }

    @Test
    public void fetchesAndCachesTheHoroscope() throws Exception {
        prefs.edit().putString("Zodiac", "Leo").putString("astroUserName", "Ana Maria").commit();
        String text = await(HoroscopeFetcher.fetchHoroscope(5, 2, 2025, context, prefs));
        // The text begins with the first word of the stored user name and a comma.
        assertTrue(text, text.startsWith("Ana, "));
        // Quotes and the <Zodiac> placeholder do not survive into the stored text.
        assertFalse(text.contains("\"") || text.contains("<Zodiac>"));
        // The text is cached under a key built from date, sign and name.
        assertEquals(text, prefs.getString(HoroscopeFetcher.buildKey(5, 2, 2025, "Leo", "Ana Maria"), null));
        Task<String> cached = HoroscopeFetcher.fetchHoroscope(5, 2, 2025, context, prefs);
        // A second request completes at once from that cache.
        assertTrue(cached.isCompleted());
        assertEquals(text, cached.getResult());
    }

    @Test
    public void aStoppedServerGivesTheFailureEachCallerHandles() throws Exception {
        // start(0) takes a free port and configureJvm points the helpers at it. Stopping it leaves
        // a URL that refuses connections.
        NewsServer stopped = NewsServer.start(0).configureJvm();
        stopped.stop();
        try {
            Task<JSONObject> registration = AppUtils.registerUser(activity);
            TestServer.until(registration::isCompleted);
            assertTrue(registration.isFaulted());
            // A failed registration faults its task and shows the connection toast.
            assertEquals(context.getString(R.string.unable_to_connect_net), ShadowToast.getTextOfLatestToast());

            Task<List<LikedArticle>> likes = UserCategoryHelper.fetchLikedArticles(1, context);
            TestServer.until(likes::isCompleted);
            assertTrue(likes.isFaulted());

            // Likes and emoji are still recorded locally while the server is unreachable.
            AppUtils.toggleLike("103", null, null, prefs, context);
            assertEquals("[\"103\"]", AppUtils.getLikes(prefs).toString());
            EmojiStore.toggleEmoji(105, "haha", false, context);
            assertEquals(1, EmojiStore.readEmojiOperations(Collections.singletonList(105L), context).size());

            Task<JSONArray> raw = NewsContentHelper.fetchArticles(Arrays.asList("science"), context, null, -1, 100, true, true);
            // The raw article fetch yields null rather than faulting.
            assertNull(await(raw));
            Task<List<NewsItem>> list = NewsContentHelper.loadArticles(Arrays.asList("science"), 1, context, activity, "science", 100, true);
            TestServer.until(list::isCompleted);
            // The list loaders turn that failure into a fault of their own, not a
            // NullPointerException.
            assertTrue(list.isFaulted());
            assertFalse(list.getError() instanceof NullPointerException);
            Task<List<NewsItem>> site = NewsContentHelper.loadSiteArticles("medium.com", "Medium", -1, context, activity, "ai", 100, true, true);
            TestServer.until(site::isCompleted);
            assertTrue(site.isFaulted());
            assertFalse(site.getError() instanceof NullPointerException);
            // Nothing is cached for a site whose fetch failed.
            assertNull(prefs.getString("NewsBySiteKey_medium.com", null));

            prefs.edit().putString("Zodiac", "Leo").commit();
            // The horoscope also yields null. With no astroUserName stored the key's name part is
            // empty, and nothing is written under it.
            assertNull(await(HoroscopeFetcher.fetchHoroscope(6, 2, 2025, context, prefs)));
            assertNull(prefs.getString(HoroscopeFetcher.buildKey(6, 2, 2025, "Leo", ""), null));

            NewsContentActivity content = openSharedLink("103");
            // A shared link that cannot be looked up closes its screen and opens HomeActivity.
            TestServer.until(content::isFinishing);
            assertEquals(HomeActivity.class.getName(), shadowOf(content).getNextStartedActivity().getComponent().getClassName());
        } finally {
            // Restarts the shared server and points the JVM back at it for later tests.
            TestServer.start().configureJvm();
        }
    }

    @Test
    public void cancellingTheContentAlarmCancelsTheScheduledOne() {
        // Scheduling registers exactly one alarm, and cancelling removes it.
        AppUtils.scheduleContentAlarm(context, true);
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        AppUtils.cancelContentAlarm(context);
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
    }
}
