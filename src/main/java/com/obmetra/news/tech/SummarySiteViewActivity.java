/*
 * Shows one site's articles as flippable summary pages that can be read aloud. onCreate applies
 * the saved language and theme and builds the toolbar from the intent's site name and color. It
 * starts a text-to-speech engine and begins an asynchronous load. The load's continuation fills
 * articles and articleAdapter, then on the UI thread swaps the loading animation for the flip view
 * and jumps to the intent's position. The speech button reads from that same list at the flip
 * view's current page, so it acts only after a successful load; onPause stops speech and onDestroy
 * shuts the engine down.
 */
package com.obmetra.news.tech;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.obmetra.news.tech.analytics.AnalyticsTracker;
import com.obmetra.news.tech.analytics.NewsContentHelper;
import com.obmetra.news.tech.elements.SummaryAdapter;
import com.obmetra.news.tech.elements.flip.FlipView;
import com.obmetra.news.tech.elements.model.NewsItem;
import com.obmetra.news.tech.ads.AppUtils;
import com.obmetra.news.tech.ads.ErrorReporter;
import com.obmetra.news.tech.ads.LocaleHelper;
import com.obmetra.news.tech.ads.TtsHelper;
import com.obmetra.news.tech.widgets.ContentLoadingResourceImageView;

import java.util.List;

import bolts.Continuation;
import bolts.Task;

/**
 * Summary flip view for the articles of one site. It extends SummaryViewActivity only as a base.
 * The "isSite" flag makes the parent's onCreate do nothing but the framework call, so this class
 * keeps its own fields (articles, flipView, siteTts) and leaves the parent's fields null.
 */
public class SummarySiteViewActivity extends SummaryViewActivity implements TextToSpeech.OnInitListener {
    /**
     * Null until the load succeeds. The speech button indexes it with the flip view's current
     * page, so its order must match the adapter's pages.
     */
    private List<NewsItem> articles;
    private FlipView flipView;
    private SummaryAdapter articleAdapter;
    /**
     * Created in onCreate with this activity as its init listener. onInit runs once the engine has
     * started, onPause stops speech and onDestroy releases the engine.
     */
    public TextToSpeech siteTts;
    /**
     * Holds this activity for the anonymous listeners and continuations, where a bare this would
     * mean the inner object.
     */
    private SummarySiteViewActivity activity;
    /**
     * Shown while the load runs; the continuation hides it whether or not the load failed.
     */
    private ContentLoadingResourceImageView loadingView;
    private SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The saved language and theme are applied ahead of super.onCreate and setContentView, the
        // same order SummaryViewActivity follows on its own path.
        prefs = getSharedPreferences("data", MODE_PRIVATE);
        LocaleHelper.applySavedLanguage(this);
        AppUtils.applyTheme(prefs, this);
        // A fresh launch passes null, so an empty bundle is made to carry the flag, and that
        // bundle then goes on to the framework's onCreate.
        if (savedInstanceState == null) {
            savedInstanceState = new Bundle();
        }
        // tells SummaryViewActivity to skip its own setup
        savedInstanceState.putBoolean("isSite", true);
        super.onCreate(savedInstanceState);
        activity = this;
        setContentView(R.layout.activity_summary_site_view);
        // Passing this as the second argument makes this activity the init listener. Until onInit
        // runs, siteTts exists but has not been through TtsHelper.initialize.
        siteTts = new TextToSpeech(this, this);

        loadingView = (ContentLoadingResourceImageView) findViewById(R.id.site_content_loading);
        loadingView.loadResource();
        // Loaded here but used only when a non-white title color is passed.
        Typeface ubuntuFont = Typeface.createFromAsset(getAssets(), "fonts/Ubuntu-Medium.ttf");



        String category = getIntent().getStringExtra("category");
        String site = getIntent().getStringExtra("site");
        String siteName = getIntent().getStringExtra("siteName");
        // Color.WHITE doubles as "no color given". A missing extra and an explicit white both
        // leave the title's text color and typeface as the layout sets them.
        int color = getIntent().getIntExtra("color", Color.WHITE);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_news_summary);
        setSupportActionBar(toolbar);

        View speechButton = findViewById(R.id.speech_button_summary);
        // Only the button's visibility changes for Arabic; the click listener below is still
        // attached.
        if (LocaleHelper.currentLanguage.equals("ar")) {
            speechButton.setVisibility(View.GONE);
        }
        speechButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    // articles stays null until the load completes, so taps before that do
                    // nothing. Otherwise each tap toggles: it stops speech if the engine is
                    // speaking, or reads the current page's title and summary.
                    int pageIndex = flipView.getCurrentPage();

                    // flipView has already been read, which is fine because onCreate assigns it
                    // before the load starts and before any tap can arrive.
                    if (articles != null && articles.size() > 0) {

                        NewsItem article = articles.get(pageIndex);

                        if (siteTts.isSpeaking()) {
                            AnalyticsTracker analyticsTracker = new AnalyticsTracker();
                            analyticsTracker.sendEventSafely((Application) getApplication(), "SpeechEvent", "SummaryStop");
                            siteTts.stop();
                        } else {
                            // Title and summary are joined into one string with a newline between
                            // them, so both are read as a single utterance.
                            TtsHelper.speak(article.title + "\n" + article.summary, siteTts, activity, true, true);
                            AnalyticsTracker analyticsTracker = new AnalyticsTracker();
                            analyticsTracker.sendEventSafely((Application) getApplication(), "SpeechEvent", "SummaryStart");
                        }
                    }
                } catch (Exception e) {
                    // Any exception during a tap, from siteTts or from the list lookup, is
                    // reported and printed, so it does not end the activity.
                    ErrorReporter.reportException(e, getApplicationContext());
                    e.printStackTrace();
                }

            }
        });


        // The site name replaces the action bar title only when a site value is present; otherwise
        // the action bar keeps its default title.
        if (site != null && site.length() > 0) {
            ActionBar actionBar = getSupportActionBar();
            actionBar.setTitle("");
            TextView toolbarTitle = (TextView) findViewById(R.id.toolbar_site_title);

            toolbarTitle.setText(siteName);
            if (color != Color.WHITE) {
                toolbarTitle.setTextColor(color);
                toolbarTitle.setTypeface(ubuntuFont);
            }

        }
        //get the actionbar
        ActionBar actionBar = getSupportActionBar();
        // Up navigation goes through onSupportNavigateUp, which calls onBackPressed.
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);

        // Defaults to page 0. The UI runnable below captures it and passes it to flipTo once the
        // adapter is attached.
        int position = getIntent().getIntExtra("position", 0);

        flipView = (FlipView) findViewById(R.id.flip_view);

        // The continuation runs on the thread that completes the task, so every view change inside
        // it is posted with runOnUiThread.
        NewsContentHelper.loadSiteArticles(site, siteName, -1, getApplicationContext(), this, category, 100, true, false)
                .continueWith(new Continuation<List<NewsItem>, Object>() {
                    @Override
                    public Object then(Task<List<NewsItem>> task) throws Exception {

                        try {

                            // The loading view is hidden and the flip view shown whether or not
                            // the load failed. On an error the flip view stays empty and the error
                            // is reported, as the home lists do.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    loadingView.setVisibility(View.GONE);
                                    flipView.setVisibility(View.VISIBLE);
                                }
                            });
                        } catch (Exception e) {
                            // A failure while posting the visibility change is reported but does
                            // not stop the result handling below.
                            ErrorReporter.reportException(e, activity);
                            e.printStackTrace();
                        }

                        if (task.getError() == null) {
                            // articles and the adapter are assigned on the continuation's thread
                            // before the adapter is posted to the UI thread.
                            articles = task.getResult();
                            articleAdapter = new SummaryAdapter(articles, activity);
                            // Compact mode is set only on this adapter; SummaryViewActivity leaves
                            // its adapter at the default.
                            articleAdapter.setCompact(true);
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // flipView is checked again on the UI thread before the
                                    // adapter is attached.
                                    if (flipView != null) {
                                        flipView.setAdapter(articleAdapter);
                                        flipView.invalidate();

                                        try{
                                            // Jumps to the page named in the intent. An exception
                                            // here is reported as non-fatal and leaves the adapter
                                            // attached.
                                            flipView.flipTo(position);
                                        }catch (Exception e) {
                                            ErrorReporter.reportExceptionWithFatal(e, getApplication(), false);
                                        }
                                    }
                                }
                            });
                        } else {
                            // A failed load is reported as non-fatal, and articles stays null, so
                            // the speech button keeps doing nothing.
                            ErrorReporter.reportExceptionWithFatal(task.getError(), activity, false);
                        }

                        return null;
                    }

                });


        // Screen-view tracking failures are swallowed so they cannot interrupt onCreate.
        try {
            com.obmetra.news.tech.AnalyticsTracker screenTracker = new com.obmetra.news.tech.AnalyticsTracker();
            screenTracker.sendScreenView("SummarySiteViewActivity", (Application) getApplication());
        } catch (Exception e) {
        }
    }

    @Override
    protected void onDestroy() {
        // Any failure while releasing the engine is reported, and super.onDestroy still runs
        // afterwards.
        try {
            if (siteTts != null) {
                siteTts.shutdown();
            }
        } catch (Exception e) {
            ErrorReporter.reportException(e, this);
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // onBackPressed is inherited from SummaryViewActivity. That class's private flipView and
        // category stay null here because its onCreate returned early, so no MOVE_INDEX broadcast
        // is sent and the activity just finishes.
        onBackPressed();
        return true;
    }

    @Override
    public void onInit(int status) {

        // Runs once the engine created in onCreate reports its status. The status value is not
        // checked here; setup is left to TtsHelper.
        TtsHelper.initialize(this, siteTts);
    }

    @Override
    protected void onPause() {
        try {
            // Stops any reading when the activity is paused; the engine itself stays alive until
            // onDestroy.
            if (siteTts != null && siteTts.isSpeaking()) {
                siteTts.stop();
            }
        } catch (Exception e) {
            ErrorReporter.reportException(e, getApplication());
            e.printStackTrace();
        }
        super.onPause();
    }

    @Override
    protected void onUserLeaveHint() {
        // Only forwards to the framework.
        super.onUserLeaveHint();
    }

}
