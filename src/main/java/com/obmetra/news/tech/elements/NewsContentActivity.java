/*
 * Activity that shows one news article in a WebView, with the publisher as title, like and share
 * buttons, and a control bar that can be shown or hidden. The article comes from intent extras,
 * or, for a link whose data URI has an id parameter, from an HTTP request whose
 * ArticleFetchCallback later calls showArticle. showArticle wires the buttons, clears WebView
 * cache and cookies, configures the WebView and loads only http or https URLs. One Handler posts
 * the runnables that show and hide the bar and system UI, and each path cancels the other's
 * pending post.
 */
package com.obmetra.news.tech.elements;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.facebook.ads.NativeAdLayout;
import com.obmetra.news.tech.Application;
import com.obmetra.news.tech.HomeActivity;
import com.obmetra.news.tech.R;
import com.obmetra.news.tech.ads.AppUtils;
import com.obmetra.news.tech.ads.ErrorReporter;
import com.obmetra.news.tech.ads.LocaleHelper;
import com.obmetra.news.tech.ads.NativeAdHelper;
import com.obmetra.news.tech.analytics.AnalyticsTracker;
import com.obmetra.news.tech.http.HttpTasksExecutor;
import com.obmetra.news.tech.http.JSONResult;
import com.obmetra.news.tech.tagging.TagManager;

import java.util.List;

import org.json.JSONException;

import bolts.Task;

/**
 * Deprecation warnings are suppressed for the whole class, which uses CookieSyncManager,
 * removeAllCookie, removeSessionCookie and setSystemUiVisibility.
 */
@SuppressWarnings("deprecation")
public class NewsContentActivity extends AppCompatActivity {

    /**
     * Tied to the looper of the thread that constructs the activity, the main thread, so every
     * posted runnable touches views on that thread.
     */
    private final Handler handler = new Handler();
    private WebView webView;
    private SharedPreferences prefs;
    private ProgressBar progressBar;
    /**
     * Toggle state for taps. showArticle sets it true and then calls hideControls, which sets it
     * false, so the first tap shows the bar.
     */
    private boolean controlsVisible;
    private View controlBar;
    /**
     * Either this flag or openedFromShare makes back start a fresh HomeActivity task instead of
     * popping back, since the stack may hold no home screen.
     */
    private boolean openedFromNotification = false;
    private boolean openedFromShare = false;
    /**
     * Allows one WebView back step per round. Example: with history, the first press goes back and
     * sets this to 1, and the next press leaves the activity and resets it to 0.
     */
    private int backPressCount;
    /**
     * Self reference that inner listeners and ArticleFetchCallback use for the activity, including
     * its runOnUiThread call.
     */
    NewsContentActivity activity;
    /**
     * Last URL passed to showArticle, reloaded in onRestart when it is http or https.
     */
    private String currentUrl;
    private final Runnable hideSystemUiRunnable = new Runnable() {
        @Override
        @SuppressLint("InlinedApi")
        public void run() {
            webView.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LOW_PROFILE
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            );
        }
    };
    private void hideControls() {
        try {
            controlsVisible = false;
            // Cancelling a pending show keeps a show posted earlier from bringing the bar back
            // after this hide. The system UI change follows 200 ms later.
            controlBar.setVisibility(View.GONE);
            handler.removeCallbacks(showControlsRunnable);
            handler.postDelayed(hideSystemUiRunnable, 200);
        } catch (Exception exception) {
            ErrorReporter.reportException(exception, getApplication());
            exception.printStackTrace();
        }
    }

    private void loadNativeAd() {
        try {
            NativeAdLayout nativeAdLayout = findViewById(R.id.native_banner_ad_container);
            // Any failure while loading the ad is reported and does not affect the article.
            NativeAdHelper.loadNativeBannerAd(this, nativeAdLayout);
        } catch (Exception exception) {
            ErrorReporter.reportException(exception, this);
            exception.printStackTrace();
        }
    }

    private final Runnable showControlsRunnable = new Runnable() {
        @Override
        public void run() {
            controlBar.setVisibility(View.VISIBLE);
        }
    };

    @SuppressLint("InlinedApi")
    private void showControls() {
        // The layout flags let content extend under the system bars. A pending system-UI hide is
        // cancelled so it cannot undo this, and the bar reappears after 200 ms.
        webView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
        controlsVisible = true;
        handler.removeCallbacks(hideSystemUiRunnable);
        handler.postDelayed(showControlsRunnable, 200);
    }

    private final Runnable hideControlsRunnable = new Runnable() {
        @Override
        public void run() {
            hideControls();
        }
    };


    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // Each touch restarts a four-second countdown to hide the controls. Returning false
            // leaves the touch to the view's own handling.
            scheduleHideControls(4000);
            return false;
        }
    };

    private void toggleControls() {
        if (controlsVisible) {
            hideControls();
        } else {
            showControls();
        }
    }

    @Override
    public void onBackPressed() {

        if ((backPressCount < 1) && webView != null && webView.canGoBack()) {
            backPressCount += 1;
            webView.goBack();
        } else {
            backPressCount = 0;
            // Leaves through a cleared task with HomeActivity on top when the article came from a
            // notification or a shared link.
            if (openedFromNotification || openedFromShare) {
                Intent intent = new Intent(this, HomeActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            } else {
                super.onBackPressed();
                // The slide animation pair runs only on the ordinary back path.
                overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        activity = this;
        // Preferences, locale and theme are set before super.onCreate and setContentView, so
        // whatever they change is in place before the layout is inflated.
        prefs = getSharedPreferences("data", MODE_PRIVATE);
        LocaleHelper.applySavedLanguage(this);
        AppUtils.applyTheme(prefs, this);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_news_content);

        Toolbar toolbar = findViewById(R.id.toolbar_new_content);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle("");
        }

        progressBar = (ProgressBar) findViewById(R.id.loadProgressBar);
        controlBar = findViewById(R.id.news_content_control_bar);

        Uri uri = getIntent().getData();
        List<String> tags = null;
        String articleID, url, title, publisher;
        // A data URI marks a shared link. Only its id parameter is read, and the article is shown
        // when the request completes.
        if (uri != null) {
            final String articleId = uri.getQueryParameter("id");
            openedFromShare = true;

            AnalyticsTracker tracker = new AnalyticsTracker();
            Application application = (Application) getApplication();
            tracker.sendEventSafely(application, "ClickEvent", "SharedArticleOpen");

            // The request is asynchronous. Until ArticleFetchCallback runs, no URL is loaded and
            // currentUrl stays null.
            Task<JSONResult> task =
                    HttpTasksExecutor.request("/newsArticle/data?id=" + articleId,
                            JSONResult.ResultType.OBJECT,
                            getApplicationContext(),
                            HttpTasksExecutor.Method.GET,
                            null,
                            false);
            task.continueWith(new ArticleFetchCallback(this, articleId));

        } else {
            url = getIntent().getStringExtra("url");
            articleID = getIntent().getStringExtra("articleID");
            publisher = getIntent().getStringExtra("publisher");
            title = getIntent().getStringExtra("title");

            try {
                // The -1 default means there is no notification to cancel. Any other id dismisses
                // that notification.
                int notificationId = getIntent().getIntExtra("notificationId", -1);
                if (notificationId != -1) {
                    NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    mNotificationManager.cancel(notificationId);
                }
            } catch (Exception exception) {
                ErrorReporter.reportException(exception, this);
                exception.printStackTrace();
            }

            // tags stays null when the extra is absent, and that null is passed on to the like and
            // share handlers.
            if (getIntent().hasExtra("tags")) {
                try {
                    tags = getIntent().getStringArrayListExtra("tags");
                } catch (Exception exception) {
                    exception.printStackTrace();
                    ErrorReporter.reportException(exception, getApplication());
                }
            }

            if (getIntent().getBooleanExtra("notification", false)) {
                openedFromNotification = true;
            }

            showArticle(publisher, articleID, url, title, tags);
        }

        // Math.random returns a value in [0, 1), so about 60% of openings load a native ad.
        double num = Math.random();
        if (num > 0.4) {

            loadNativeAd();
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {

            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

    }

    @Override
    protected void onRestart() {
        super.onRestart();
        try {
            // Reloads the last article URL when the activity comes back from being stopped. With a
            // null URL, as for a shared link whose fetch has not finished, nothing loads.
            if (isWebUrl(currentUrl)) {
                webView.loadUrl(currentUrl);
            }
        } catch (Exception exception) {
            ErrorReporter.reportException(exception, activity);
            exception.printStackTrace();
        }
    }

    private static boolean isWebUrl(String value) {
        if (value == null) {
            return false;
        }
        String scheme = Uri.parse(value).getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    /**
     * Cancelling first keeps at most one hide pending, so each call restarts the delay.
     */
    private void scheduleHideControls(int delay) {
        handler.removeCallbacks(hideControlsRunnable);
        handler.postDelayed(hideControlsRunnable, delay);
    }

    /**
     * Runs from onCreate for intent extras, or on the UI thread from ArticleFetchCallback for
     * shared links. It sets listeners again on the same views each time it runs.
     */
    final void showArticle(String publisher, final String articleID, final String url, String title, final List<String> tags) {
        currentUrl = url;
        TextView tv = findViewById(R.id.news_content_title);
        tv.setText(publisher);

        final View likeButton = findViewById(R.id.like_button_content);
        try {
            // The liked state comes from the saved likes list. If parsing throws JSONException,
            // the error is reported and the button keeps its layout icon.
            boolean currentArticleIsLiked = AppUtils.toStringList(AppUtils.getLikes(prefs)).contains(articleID);
            String theme = prefs.getString("CurrentTheme", "light");
            if (currentArticleIsLiked) {
                AppUtils.setLikeIcon(likeButton, true, theme, this);
            } else {
                AppUtils.setLikeIcon(likeButton, false, theme, this);
            }

        } catch (JSONException e) {
            ErrorReporter.reportException(e, getApplicationContext());
            e.printStackTrace();
        }

        likeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The analytics event is sent after toggleLike, and any exception from it is
                // ignored so it cannot affect the like.
                AppUtils.toggleLike(articleID, likeButton, tags, prefs, activity);
                try {
                    AnalyticsTracker tracker = new AnalyticsTracker();
                    Application application = (Application) getApplication();
                    tracker.sendEventSafely(application, "ClickEvent", "Article Liked:" + url);
                } catch (Exception exception) {
                }

            }
        });

        findViewById(R.id.share_button_content).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Sharing starts first. Tag recording failures are reported rather than thrown,
                // and analytics failures are ignored.
                AppUtils.shareArticle(title, articleID, getApplicationContext());
                try {
                    TagManager.recordTags(prefs, articleID, tags, "share", getApplicationContext());
                } catch (Exception e) {
                    ErrorReporter.reportException(e, getApplication());
                    e.printStackTrace();
                }

                try {
                    AnalyticsTracker tracker = new AnalyticsTracker();
                    Application application = (Application) getApplication();
                    tracker.sendEventSafely(application, "ClickEvent", "Article Share NewsContentActivity:" + url);
                } catch (Exception exception) {
                }
            }
        });

        controlsVisible = true;

        webView = (WebView) findViewById(R.id.news_content_view);

        CookieSyncManager mCookieSyncManager = null;

        try {
            // Cache, form data and history are cleared before the load, so the WebView's back step
            // only reaches pages opened within this article.
            webView.clearCache(true);
            webView.clearFormData();
            webView.clearHistory();
            // If this block fails before createInstance returns, mCookieSyncManager stays null and
            // the stopSync call below throws after the cookies have already been removed. That
            // exception is reported like the others.
            mCookieSyncManager = CookieSyncManager.createInstance(this.getApplicationContext());
            mCookieSyncManager.startSync();
        } catch (Exception exception) {
            ErrorReporter.reportException(exception, getApplication());
            exception.printStackTrace();
        }

        try {
            CookieManager mCookieManager = CookieManager.getInstance();
            // Every cookie is removed, so the article site receives none from earlier page loads.
            mCookieManager.removeAllCookie();
            mCookieManager.removeSessionCookie();
            mCookieSyncManager.stopSync();
            mCookieSyncManager.sync();
        } catch (Exception exception) {
            ErrorReporter.reportException(exception, getApplication());
            exception.printStackTrace();
        }


        // JavaScript and DOM storage are on for article pages, while file and content URLs are
        // off.
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowFileAccess(false);
        webView.getSettings().setAllowContentAccess(false);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String pageUrl) {
                super.onPageFinished(view, pageUrl);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Any load error this callback reports replaces the page with a fixed external
                // URL.
                webView.loadUrl("https://google.com/404");
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String pageUrl) {
                // Returning true always cancels the WebView's own navigation. http and https links
                // are loaded again in this same view, and a link with any other scheme, such as
                // tel:, does nothing.
                if (isWebUrl(pageUrl)) {
                    view.loadUrl(pageUrl);
                }
                return true;
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {

                try {
                    // The bar is hidden from 75% progress on rather than at 100, and it is not
                    // shown again for later pages in this activity.
                    if (progress >= 75) {
                        progressBar.setVisibility(View.INVISIBLE);
                    } else {
                        progressBar.setProgress(progress);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    ErrorReporter.reportException(e, getApplication());
                }
            }
        });

        // Hardware layer rendering on KitKat and later, software rendering below that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        if (isWebUrl(url)) {
            webView.loadUrl(url);
        }

        webView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleControls();
            }
        });

        try {
            // Controls start hidden and a screen view is sent through the package-root
            // AnalyticsTracker. Any exception here is ignored.
            hideControls();
            com.obmetra.news.tech.AnalyticsTracker screenViewTracker = new com.obmetra.news.tech.AnalyticsTracker();
            Application application = (Application) this.getApplication();
            screenViewTracker.sendScreenView("NewsContentActivity", application);
        } catch (Exception exception) {
        }

    }
}
