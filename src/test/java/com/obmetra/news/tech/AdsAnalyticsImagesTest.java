/*
 * Robolectric tests that drive real activities against a local test server and read back results
 * through shared preferences, the application's tracker hits and static ad fields. To fire ad
 * callbacks or fake a loaded ad, the tests take listeners and managers out of the SDK objects by
 * reflection. Every analytics check counts hits in the tracker's sent list, which keeps growing
 * through a test.
 */
package com.obmetra.news.tech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.Request;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAdListener;
import com.facebook.ads.NativeAdLayout;
import com.facebook.ads.NativeAdListener;
import com.facebook.ads.NativeBannerAd;
import com.google.android.gms.ads.InterstitialAd;
import com.obmetra.news.tech.ads.AdMobManager;
import com.obmetra.news.tech.ads.ErrorReporter;
import com.obmetra.news.tech.ads.FacebookInterstitialManager;
import com.obmetra.news.tech.ads.NativeAdHelper;
import com.obmetra.news.tech.elements.NewsContentActivity;
import com.obmetra.news.tech.elements.flip.FlipView;
import com.obmetra.news.tech.stubs.NewsServer;
import com.obmetra.news.tech.widgets.RemoteImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/** Interstitial pacing and show, the article's native banner, hits to the tracker, Glide images. */
@RunWith(RobolectricTestRunner.class)
public class AdsAnalyticsImagesTest {

    private NewsServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Starts the local server whose url() the article and image tests point requests at.
        server = TestServer.start();
        app = (Application) RuntimeEnvironment.getApplication();
        // Drops Glide's singleton so each test builds a fresh one.
        Glide.tearDown();
        // These statics outlive a single test, so they are reset to make pacing start from no
        // request.
        AdMobManager.interstitialAd = null;
        AdMobManager.adRequestTime = -1;
        // Clears the static application so ErrorReporter does not keep one from an earlier test.
        field(ErrorReporter.class, "application").set(null, null);
    }

    @Test
    public void openingArticlesRecordsPacedInterstitialAttemptsAndShowsALoadedAd() throws Exception {
        SummaryViewActivity summaries = Robolectric.buildActivity(SummaryViewActivity.class,
                new Intent(app, SummaryViewActivity.class).putExtra("category", "technology")).setup().get();
        FlipView flip = summaries.findViewById(R.id.flip_view);
        // Polls until the flip view has an adapter and a page with a title has been inflated from
        // the server's articles.
        TestServer.until(() -> flip.getAdapter() != null && flip.findViewById(R.id.content_news_title) != null);
        View title = flip.findViewById(R.id.content_news_title);
        Request image = glideRequest(flip.findViewById(R.id.article_top_image));
        TestServer.until(image::isComplete); // the summary shows the server's image
        // "Mydata" holds the pacing values: last ad time, minimum gap, shown count and maximum.
        SharedPreferences ads = app.getSharedPreferences("Mydata", 0);

        // The click starts the article and makes the first interstitial attempt.
        title.performClick();
        assertEquals(NewsContentActivity.class.getName(), shadowOf(summaries).getNextStartedActivity().getComponent().getClassName());
        // Exactly one request event so far, labelled with the summary screen.
        assertEquals(1, events("AdRequested", "Admob", "SummaryActivity"));
        InterstitialAd first = AdMobManager.interstitialAd;
        // the ad is still loading, so nothing is shown or counted; 1.5 s later a new ad is requested
        TestServer.until(() -> AdMobManager.interstitialAd != first);
        assertEquals(0, ads.getInt("numAdsShowninThisSession", 0));

        title.performClick(); // within the default 40 s gap: no attempt
        assertEquals(1, events("AdRequested", null, null));

        // A gap of one second that ended three seconds ago passes, while one ad shown against a
        // maximum of 0 forces the refusal.
        ads.edit().putInt("MinTimeBWAds", 1).putLong("LAST_AD_TIME", System.currentTimeMillis() - 3000)
                .putInt("numAdsShowninThisSession", 1).putInt("maxNumAds", 0).commit();
        title.performClick(); // stored gap passed, stored count past the maximum
        assertEquals(1, events("AdNotShown", "MaxAds", "SummaryActivity"));

        // the SDK's ad manager answers the load: the interstitial is ready
        AtomicInteger shows = new AtomicInteger();
        // The ad requested after the first one is the one made ready here.
        InterstitialAd loaded = AdMobManager.interstitialAd;
        loadedAdManager(loaded, shows);
        // Reopens the gap and raises the maximum to 5 so this click reaches the show.
        ads.edit().putLong("LAST_AD_TIME", System.currentTimeMillis() - 3000).putInt("maxNumAds", 5).commit();
        title.performClick();
        assertEquals(1, shows.get());
        // The count was set to 1 above, so 2 means this show was counted.
        TestServer.until(() -> ads.getInt("numAdsShowninThisSession", 0) == 2);
        // Fires the SDK's open callback by hand, which logs the open-time event.
        loaded.getAdListener().onAdOpened();
        assertEquals(1, events("AdOpenTimeVersion3", null, null));
        // One screen view of the summary screen, despite the several clicks.
        assertEquals(1, hits("screenview", "&cd", "SummaryViewActivity"));
    }

    @Test
    public void facebookInterstitialLoadsAfterTheStoredGapAndShowsOnceLoaded() throws Exception {
        Activity activity = Robolectric.buildActivity(SummaryViewActivity.class,
                new Intent(app, SummaryViewActivity.class).putExtra("category", "space")).setup().get();
        SharedPreferences ads = app.getSharedPreferences("Mydata", 0);
        // Last ad time is now, so the gap has not passed.
        ads.edit().putLong("LAST_AD_TIME", System.currentTimeMillis()).commit();
        FacebookInterstitialManager.facebookAd = null;
        FacebookInterstitialManager.showInterstitial(activity); // within the default 50 s gap
        assertEquals(0, events("FacebookAdRequested", null, null));

        // One-second gap, last ad three seconds ago: the next call requests an ad.
        ads.edit().putInt("MinTimeBWAds", 1).putLong("LAST_AD_TIME", System.currentTimeMillis() - 3000).commit();
        FacebookInterstitialManager.showInterstitial(activity);
        // No ad was loaded yet, so the request is logged with AdNotLoaded.
        assertEquals(1, events("FacebookAdRequested", "AdNotLoaded", null));
        com.facebook.ads.InterstitialAd ad = FacebookInterstitialManager.facebookAd;
        // The SDK keeps listeners keyed by the ad's internal API object, which is read from the ad
        // by reflection.
        InterstitialAdListener listener = (InterstitialAdListener) sdkListener(field(ad.getClass(), "mInterstitialAdApi").get(ad));
        listener.onAdLoaded(ad);
        // Runs whatever the load callback queued on the main looper before the show event is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, events("FacebookAdRequested", "AdShown", activity.getLocalClassName()));
        listener.onInterstitialDisplayed(ad);
        // The displayed callback must store the show time in LAST_AD_TIME, so it is within two
        // seconds of now.
        assertTrue(System.currentTimeMillis() - ads.getLong("LAST_AD_TIME", 0) < 2000);
    }

    @Test
    public void articlePageBindsTheNativeBannerWhenLoadedAndCollapsesOnError() throws Exception {
        NewsContentActivity article = Robolectric.buildActivity(NewsContentActivity.class,
                new Intent(app, NewsContentActivity.class).putExtra("articleID", "101")
                        .putExtra("url", server.url() + "articles/101").putExtra("title", "t").putExtra("publisher", "p"))
                .setup().get();
        // Opening the article sends one screen view for it.
        assertEquals(1, hits("screenview", "&cd", "NewsContentActivity"));
        NativeAdLayout container = article.findViewById(R.id.native_banner_ad_container);
        // Empties the container so the lookups below see only views bound by this load.
        container.removeAllViews();
        NativeBannerAd ad = NativeAdHelper.loadNativeBannerAd(article, container);
        NativeAdListener listener = (NativeAdListener) sdkListener(ad.getInternalNativeAd());

        listener.onAdLoaded(ad);
        assertNotNull(container.findViewById(R.id.native_ad_title));
        assertNotNull(container.findViewById(R.id.native_ad_call_to_action));

        // NO_FILL makes the helper hide the container, zero its height and report a native ad
        // exception.
        listener.onError(ad, AdError.NO_FILL);
        assertEquals(View.GONE, container.getVisibility());
        assertEquals(0, ((ViewGroup.MarginLayoutParams) container.getLayoutParams()).height);
        assertEquals(1, hits("exception", "&exd", "NativeAdException"));
    }

    @Test
    public void profilePhotoShowsTheServersImageOrThePlaceholder() {
        SharedPreferences data = app.getSharedPreferences("data", 0);
        data.edit().putString("userPhotoUrl", server.url() + "images/101.png").commit();
        RemoteImageView photo = Robolectric.buildActivity(UserProfileActivity.class).setup().get().findViewById(R.id.profilePicView);
        // Glide.with must return the application's own request manager type.
        assertTrue(Glide.with(photo) instanceof AppRequestManager);
        Request shown = glideRequest(photo);
        TestServer.until(shown::isComplete);
        Drawable.ConstantState placeholder = app.getResources().getDrawable(R.drawable.account).getConstantState();
        // A finished load replaced the placeholder, so their constant states differ.
        assertNotSame(placeholder, photo.getDrawable().getConstantState());

        data.edit().putString("userPhotoUrl", server.url() + "images/1.png").commit(); // the server has no such image
        RemoteImageView missing = Robolectric.buildActivity(UserProfileActivity.class).setup().get().findViewById(R.id.profilePicView);
        Request failed = glideRequest(missing);
        // Waits for the load to stop; not complete then means it failed.
        TestServer.until(() -> !failed.isRunning());
        assertFalse(failed.isComplete());
        // On failure the view shows the account drawable.
        assertSame(placeholder, missing.getDrawable().getConstantState());
    }

    private static Request glideRequest(View view) {
        // Glide keeps a custom view target's request in this tag; null if no load was started on
        // the view.
        return (Request) view.getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag);
    }

    private int events(String category, String action, String label) {
        int n = 0;
        for (Map<String, String> hit : app.getTracker().getSentHits()) {
            // A null action or label matches any value; the category must always match.
            if ("event".equals(hit.get("&t")) && category.equals(hit.get("&ec"))
                    && (action == null || action.equals(hit.get("&ea"))) && (label == null || label.equals(hit.get("&el")))) n++;
        }
        return n;
    }

    private int hits(String type, String key, String prefix) {
        int n = 0;
        for (Map<String, String> hit : app.getTracker().getSentHits()) {
            // String.valueOf turns a missing key into "null", so the prefix check does not throw.
            if (type.equals(hit.get("&t")) && String.valueOf(hit.get(key)).startsWith(prefix)) n++;
        }
        return n;
    }

    /** Stand-in for the SDK's ad manager behind the real InterstitialAd: the ad has loaded; shows are counted. */
    private static void loadedAdManager(InterstitialAd ad, AtomicInteger shows) throws Exception {
        Object delegate = field(InterstitialAd.class, "zzabs").get(ad);
        Field manager = field(delegate.getClass(), "zzbrh");
        Class<?> type = manager.getType();
        // The proxy implements the field's own interface; isReady always answers true,
        // showInterstitial bumps the counter, other boolean methods answer false and the rest
        // null.
        manager.set(delegate, Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            if (method.getName().equals("showInterstitial")) shows.incrementAndGet();
            if (method.getName().equals("isReady")) return true;
            return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
        }));
    }

    /** The listener the audience-network SDK holds for an ad (no SDK dex here: its fallback loader keeps them). */
    private static Object sdkListener(Object adApi) throws Exception {
        // A static map read with a null target; it gives null when the SDK holds no listener for
        // that object.
        return ((Map<?, ?>) field(Class.forName("com.facebook.ads.internal.dynamicloading.DynamicLoaderFallback"),
                "sApiProxyToAdListenersMap").get(null)).get(adApi);
    }

    private static Field field(Class<?> owner, String name) throws Exception {
        // getDeclaredField finds only fields declared on owner itself, not inherited ones;
        // setAccessible lets private fields be read and written.
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
