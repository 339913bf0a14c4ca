/*
 * Drives the article screen and the profile screen through Robolectric against a local test
 * server, with a freshly registered user before each test. Article tests build NewsContentActivity
 * from the extras that a summary list, a share link or a notification would give. They then check
 * what the web view loads, the control bar, like and share, and back navigation. Likes are checked
 * on the server through likedOnServer, which the profile tests also use to seed and verify the
 * liked list. Server work finishes asynchronously, so most steps wait with TestServer.until before
 * asserting.
 */
package com.obmetra.news.tech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obmetra.news.tech.ads.AppUtils;
import com.obmetra.news.tech.analytics.UserCategoryHelper;
import com.obmetra.news.tech.elements.NewsContentActivity;
import com.obmetra.news.tech.elements.model.LikedArticle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import bolts.Task;

@RunWith(RobolectricTestRunner.class)
public class ArticleAndProfileTest {

    /**
     * Prefix of share links. The article id is appended to it, and the share text must end in this
     * form.
     */
    private static final String LINK = "http://www.sharelink.example/NewsWorld?id=";
    private String base;
    private Context app;

    @Before
    public void newUser() {
        // base is used with paths such as "articles/101" appended directly, so every article and
        // image URL in these tests points at the test server.
        base = TestServer.start().url();
        app = RuntimeEnvironment.getApplication();
        // Registration runs against a set-up activity and fills HomeActivity.userId. Every like
        // and fetch below uses that id, so the wait and the assertion must come first.
        Task<?> registered = AppUtils.registerUser(Robolectric.buildActivity(Activity.class).setup().get());
        TestServer.until(registered::isCompleted);
        assertTrue(HomeActivity.userId > 0);
    }

    private static List<String> likedOnServer() throws Exception {
        // Reads the current user's likes back from the server and blocks on the task. Every caller
        // here wraps it in TestServer.until, which waits until the server reflects a change.
        Task<List<LikedArticle>> task = UserCategoryHelper.fetchLikedArticles(HomeActivity.userId, RuntimeEnvironment.getApplication());
        task.waitForCompletion();
        List<String> ids = new ArrayList<>();
        // Ids keep the order the server returns, which matters where the result is compared with a
        // list.
        for (LikedArticle article : task.getResult()) ids.add(article.articleId);
        return ids;
    }

    private Intent articleExtras(String id) {
        // Mirrors what a summary list passes: id, article and image URLs on the test server,
        // publisher, title and tags. With these, the page loads straight from the extras, as the
        // first test checks without waiting.
        return new Intent(app, NewsContentActivity.class).putExtra("articleID", id).putExtra("url", base + "articles/" + id)
                .putExtra("publisher", "arstechnica.com").putExtra("imageUrl", base + "images/" + id + ".png")
                .putExtra("title", "Solid-state batteries").putStringArrayListExtra("tags", new ArrayList<>(Arrays.asList("batteries", "energy")));
    }

    private static void idle(int ms) {
        // Advances the paused main looper's clock by ms, so delayed posts scheduled within that
        // time run before the next assertion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void articleFromSummariesLoadsTogglesControlsLikeAndShareAndStepsBack() throws Exception {
        NewsContentActivity article = Robolectric.buildActivity(NewsContentActivity.class, articleExtras("101")).setup().get();
        WebView page = article.findViewById(R.id.news_content_view);
        assertEquals(base + "articles/101", shadowOf(page).getLastLoadedUrl());
        // The title view shows the publisher from the extras, not the article title.
        assertEquals("arstechnica.com", ((TextView) article.findViewById(R.id.news_content_title)).getText().toString());

        View bar = article.findViewById(R.id.news_content_control_bar);
        // The control bar starts hidden, and each tap on the page flips it. The 300 ms idle lets
        // the delayed change run.
        assertEquals(View.GONE, bar.getVisibility());
        page.performClick();
        idle(300);
        assertEquals(View.VISIBLE, bar.getVisibility());
        page.performClick();
        idle(300);
        assertEquals(View.GONE, bar.getVisibility());

        View like = article.findViewById(R.id.like_button_content);
        like.performClick();
        // The first click likes and the second unlikes. Each waits for the server because the
        // toggle is sent asynchronously.
        TestServer.until(() -> likedOnServer().contains("101"));
        like.performClick();
        TestServer.until(() -> !likedOnServer().contains("101"));

        article.findViewById(R.id.share_button_content).performClick();
        // Sharing starts a chooser whose wrapped EXTRA_INTENT carries the text. Only the text's
        // ending is checked, so wording before the link may change.
        Intent chooser = shadowOf(article).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(LINK + "101"));

        // After a followed link the first back steps back in the page history, the next leaves.
        shadowOf(page).setCanGoBack(true);
        article.onBackPressed();
        assertEquals(1, shadowOf(page).getGoBackInvocations());
        article.onBackPressed();
        assertTrue(article.isFinishing());
        // Leaving an article opened from a summary list starts nothing, unlike the notification
        // case, where back opens a new home.
        assertNull(shadowOf(article).getNextStartedActivity());
    }

    @Test
    public void shareLinkOpensTheArticleItNamesAndAnUnknownIdGoesHome() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(LINK + "106"));
        // Resolving the bare VIEW intent proves the manifest's filter routes share links to
        // NewsContentActivity without an explicit class.
        ResolveInfo receiver = app.getPackageManager().resolveActivity(link, 0);
        assertEquals(NewsContentActivity.class.getName(), receiver.activityInfo.name);
        NewsContentActivity article = Robolectric.buildActivity(NewsContentActivity.class, link.setClass(app, NewsContentActivity.class)).setup().get();
        WebView page = article.findViewById(R.id.news_content_view);
        // A share link carries only the id, so the activity looks the article up on the server and
        // loads its URL later, hence the wait. The title then shows the publisher the server
        // returned.
        TestServer.until(() -> (base + "articles/106").equals(shadowOf(page).getLastLoadedUrl()));
        assertEquals("mashable.com", ((TextView) article.findViewById(R.id.news_content_title)).getText().toString());

        NewsContentActivity unknown = Robolectric.buildActivity(NewsContentActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(LINK + "999"), app, NewsContentActivity.class)).setup().get();
        // An id the server does not know makes the activity finish and start HomeActivity instead.
        TestServer.until(unknown::isFinishing);
        assertEquals(HomeActivity.class.getName(), shadowOf(unknown).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void notificationArticleCancelsItsNotificationAndBackGoesToAFreshHome() {
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification 101 is posted so the article can cancel exactly the one named by its
        // notificationId extra.
        notifications.notify(101, new Notification.Builder(app, "news").setSmallIcon(R.drawable.app_icon_news).build());
        NewsContentActivity article = Robolectric.buildActivity(NewsContentActivity.class,
                articleExtras("101").putExtra("notification", true).putExtra("notificationId", 101)).setup().get();
        // No notification is left after setup, so the cancel happens while the activity is
        // created.
        assertEquals(0, shadowOf(notifications).size());

        article.onBackPressed();
        Intent home = shadowOf(article).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        // The flags must match exactly: a new task that clears the old one, so back from a
        // notification article lands on a fresh home instead of any earlier stack.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, home.getFlags());
        assertTrue(article.isFinishing());
    }

    @Test
    public void profileListsLikesOpensARowAndRemovesOneFromItsPopup() throws Exception {
        SharedPreferences prefs = app.getSharedPreferences("data", Context.MODE_PRIVATE);
        // toggleLike works here with null for both view arguments and writes the like for the
        // current user. The second like is sent only after the first is on the server.
        AppUtils.toggleLike("103", null, null, prefs, app);
        TestServer.until(() -> likedOnServer().contains("103"));
        AppUtils.toggleLike("108", null, null, prefs, app);
        TestServer.until(() -> likedOnServer().size() == 2);

        UserProfileActivity profile = Robolectric.buildActivity(UserProfileActivity.class).setup().get();
        RecyclerView list = profile.findViewById(R.id.likedArticlesContainer);
        // The list fills after its fetch completes, with one row for each of the two likes.
        TestServer.until(() -> list.getChildCount() == 2);
        assertEquals(View.VISIBLE, list.getVisibility());
        TextView firstTitle = list.getChildAt(0).findViewById(R.id.content_news_title);
        // The first row holds article 108, the later like, as the click below confirms through its
        // extras.
        assertEquals("Phone makers extend software updates to seven years", firstTitle.getText().toString());

        list.getChildAt(0).performClick();
        Intent opened = shadowOf(profile).getNextStartedActivity();
        assertEquals(NewsContentActivity.class.getName(), opened.getComponent().getClassName());
        // The row click passes the same id and url keys that articleExtras uses.
        assertEquals("108", opened.getStringExtra("articleID"));
        assertEquals(base + "articles/108", opened.getStringExtra("url"));

        list.getChildAt(1).findViewById(R.id.menu_liked_item).performClick();
        ListView menu = (ListView) shadowOf((android.app.Application) app).getLatestPopupWindow().getContentView();
        // Position 1 in the second row's popup removes that row's like, article 103. The server
        // then holds only 108, and the adapter drops the row.
        menu.performItemClick(null, 1, 1);
        TestServer.until(() -> likedOnServer().equals(Arrays.asList("108")));
        TestServer.until(() -> list.getChildCount() == 1);
        assertEquals(1, list.getAdapter().getItemCount());
    }

    @Test
    public void profileWithoutLikesShowsTheNoLikesViewAndThePhotoLeadsToLogin() {
        // A new user has no likes, so the profile shows the empty view and keeps the list hidden.
        UserProfileActivity profile = Robolectric.buildActivity(UserProfileActivity.class).setup().get();
        View noLikes = profile.findViewById(R.id.no_likes_view);
        TestServer.until(() -> noLikes.getVisibility() == View.VISIBLE);
        assertTrue(profile.findViewById(R.id.likedArticlesContainer).getVisibility() != View.VISIBLE);

        profile.findViewById(R.id.profilePicView).performClick();
        // Tapping the profile photo opens the login screen.
        assertEquals(LoginActivity.class.getName(), shadowOf(profile).getNextStartedActivity().getComponent().getClassName());
    }
}
