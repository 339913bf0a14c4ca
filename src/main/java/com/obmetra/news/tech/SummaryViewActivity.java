/*
 * Shows the articles of one category as flippable summary pages with read-aloud support, or a
 * fixed set of categories for "for_you". onCreate returns at once when the site subclass sets
 * "isSite". Otherwise it applies language and theme, shows a one-time flip hint and titles the
 * toolbar from a string resource named after the category. It then starts an asynchronous load
 * whose continuation stores articles and posts the adapter and the start page to the flip view.
 * The speech button, openArticle and onBackPressed share that state: the loaded list, the flip
 * view's current page and category. Leaving the screen sends the current page out as a MOVE_INDEX
 * broadcast.
 */
package com.obmetra.news.tech;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.obmetra.news.tech.analytics.AnalyticsTracker;
import com.obmetra.news.tech.analytics.NewsContentHelper;
import com.obmetra.news.tech.elements.NewsContentActivity;
import com.obmetra.news.tech.elements.SummaryAdapter;
import com.obmetra.news.tech.elements.flip.FlipView;
import com.obmetra.news.tech.elements.model.NewsItem;
import com.obmetra.news.tech.tagging.TagManager;
import com.obmetra.news.tech.ads.AdMobManager;
import com.obmetra.news.tech.ads.AppUtils;
import com.obmetra.news.tech.ads.ErrorReporter;
import com.obmetra.news.tech.ads.LocaleHelper;
import com.obmetra.news.tech.ads.TtsHelper;

import java.util.Arrays;
import java.util.List;

import bolts.Continuation;
import bolts.Task;

public class SummaryViewActivity extends AppCompatActivity implements TextToSpeech.OnInitListener {

    /**
     * Null until the load succeeds; its index order matches the flip view's pages.
     */
    private List<NewsItem> articles;
    private FlipView flipView;
    private SummaryAdapter articleAdapter;
    /**
     * Stays null if the constructor throws, which onPause and onDestroy check for.
     */
    public TextToSpeech tts;
    private SummaryViewActivity activity;
    /**
     * Taken from the intent and required: onCreate leaves the screen when it is null or empty.
     * onBackPressed reuses it for the broadcast.
     */
    private String category;
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // the site subclass does its own setup
        if (savedInstanceState != null && savedInstanceState.getBoolean("isSite")) {
            super.onCreate(savedInstanceState);
            return;
        }
        prefs = getSharedPreferences("data", MODE_PRIVATE);
        LocaleHelper.applySavedLanguage(this);
        // The editor is kept for the first-launch flag below.
        prefsEditor = prefs.edit();
        AppUtils.applyTheme(prefs, this);

        super.onCreate(savedInstanceState);
        activity = this;
        setContentView(R.layout.activity_summary_view);
        try {
            // Passing this registers this activity as the init listener, so onInit runs once the
            // engine has started.
            tts = new TextToSpeech(this, this);
        } catch (Exception e) {
            ErrorReporter.reportException(e, this);
            e.printStackTrace();
        }


        // A missing key defaults to true, so the hint toast appears only on the first summary
        // screen. commit writes the false flag at once.
        if (prefs.getBoolean("SummaryFirstLaunch", true)) {
            Toast.makeText(this, getString(R.string.flip_start_msg), Toast.LENGTH_LONG).show();
            prefsEditor.putBoolean("SummaryFirstLaunch", false);
            prefsEditor.commit();
        }

        Typeface ubuntuFont = Typeface.createFromAsset(getAssets(), "fonts/Ubuntu-Medium.ttf");
        category = getIntent().getStringExtra("category");
        // Color.WHITE stands for "no color given", so an explicit white leaves the title styled as
        // in the layout.
        int color = getIntent().getIntExtra("color", Color.WHITE);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_news_summary);
        setSupportActionBar(toolbar);

        View speechButton = findViewById(R.id.speech_button_summary);
        // Only the visibility changes for Arabic; the listener is still attached.
        if (LocaleHelper.currentLanguage.equals("ar")) {
            speechButton.setVisibility(View.GONE);
        }

        speechButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    int pageIndex = flipView.getCurrentPage();

                    if (articles != null && articles.size() > 0) {

                        NewsItem article = articles.get(pageIndex);

                        if (tts.isSpeaking()) {
                            AnalyticsTracker analyticsTracker = new AnalyticsTracker();
                            analyticsTracker.sendEventSafely((Application) getApplication(), "SpeechEvent", "SummaryStop");
                            tts.stop();
                        } else {
                            // Title and summary are joined with a newline and spoken as one
                            // string.
                            TtsHelper.speak(article.title + "\n" + article.summary, tts, activity, true, true);
                            AnalyticsTracker analyticsTracker = new AnalyticsTracker();
                            analyticsTracker.sendEventSafely((Application) getApplication(), "SpeechEvent", "SummaryStart");
                        }
                    }
                } catch (Exception e) {
                    // Exceptions from a tap are reported and printed rather than ending the
                    // activity.
                    ErrorReporter.reportException(e, getApplicationContext());
                    e.printStackTrace();
                }
            }
        });

        // For example, category "science" looks up the string resource "category_science".
        // getIdentifier returns 0 when no such resource exists and getText then throws, so every
        // category passed here needs a matching string.
        if (category != null && category.length() > 0) {
            //get the correct name identifier for category
            int categoryKey = getResources().getIdentifier("category_" + category, "string", getPackageName());
            String categoryName = getResources().getText(categoryKey).toString();
            ActionBar actionBar = getSupportActionBar();
            actionBar.setTitle("");
            TextView toolbarTitle = (TextView) findViewById(R.id.toolbar_category_title);

            toolbarTitle.setText(categoryName);
            if (color != Color.WHITE) {
                toolbarTitle.setTextColor(color);
                toolbarTitle.setTypeface(ubuntuFont);
            }

        }

        //get the actionbar
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);

        int position = getIntent().getIntExtra("position", 0);
        // This check comes after the toolbar setup. At this point flipView is still null, so
        // onBackPressed sends no broadcast before finish closes the screen.
        if (category == null || category.length() == 0) {
            onBackPressed();
            finish();
            return;
        }

        flipView = (FlipView) findViewById(R.id.flip_view);

        // For "for_you" the list depends on the language. A currentLanguage containing "en" gives
        // technology, science, space, computers, particle and for_you; any other language gives
        // technology, science and for_you. Any other category loads only itself, so "space"
        // becomes ["space"].
        NewsContentHelper.loadArticles(category.equals("for_you") ?
                        LocaleHelper.currentLanguage.contains("en") ? Arrays.asList("technology", "science", "space", "computers", "particle", "for_you") : Arrays.asList("technology", "science", "for_you") :
                        Arrays.asList(category),
                -1, getApplicationContext(), this, category,
                100, false)
                .continueWith(new Continuation<List<NewsItem>, Object>() {
                    @Override
                    public Object then(Task<List<NewsItem>> task) throws Exception {
                        // On error nothing happens here: articles stays null, the flip view stays
                        // empty and the speech button does nothing.
                        if (task.getError() == null) {
                            articles = task.getResult();
                            articleAdapter = new SummaryAdapter(articles, activity);
                            // The adapter is built on the continuation's thread and attached only
                            // on the UI thread.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (flipView != null) {
                                        flipView.setAdapter(articleAdapter);
                                        flipView.invalidate();

                                        try{
                                            // Jumps to the intent's page; an exception is reported
                                            // as non-fatal and the adapter stays attached.
                                            flipView.flipTo(position);
                                        }catch (Exception e) {
                                            ErrorReporter.reportExceptionWithFatal(e, getApplication(), false);
                                        }
                                    }
                                }
                            });
                        }

                        return null;
                    }
                });

        try {
            com.obmetra.news.tech.AnalyticsTracker screenTracker = new com.obmetra.news.tech.AnalyticsTracker();
            screenTracker.sendScreenView("SummaryViewActivity", (Application) getApplication());
        } catch (Exception e) {
        }
    }



    /**
     * Opens the full article screen with the item's id, URL, publisher, image, title and tags as
     * extras, then records a "view" tag event and shows an ad. Tag recording runs after
     * startActivity, and its failure is reported as non-fatal, so it does not block the ad call.
     */
    public void openArticle(NewsItem article) {
        Intent articleIntent = new Intent(getApplicationContext(), NewsContentActivity.class);
        articleIntent.putExtra("articleID", article.id);
        articleIntent.putExtra("url", article.articleUrl);
        articleIntent.putExtra("publisher", article.publisher);
        articleIntent.putExtra("imageUrl", article.imageUrl);
        articleIntent.putExtra("title", article.title);
        articleIntent.putStringArrayListExtra("tags", article.tags);
        startActivity(articleIntent);
        // Replaces the default transition with the app's enter and exit animations.
        overridePendingTransition(R.anim.enter, R.anim.exit);
        try {
            TagManager.recordTags(prefs, article.id, article.tags, "view", getApplicationContext());
        } catch (Exception e) {
            ErrorReporter.reportExceptionWithFatal(e, getApplication(), false);
            e.printStackTrace();
        }
        AdMobManager.showAd(activity, "SummaryActivity");

    }

    @Override
    protected void onDestroy() {
        try {
            if (tts != null) {
                // Releases the engine; failures here are only printed, and super.onDestroy still
                // runs.
                tts.shutdown();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {

        // Sends the page the reader stopped on to any receiver of the "MOVE_INDEX" action:
        // category "science" at page 7 gives category=science and index=7. The subclass and the
        // early exit in onCreate both arrive with a null flipView, so they send nothing.
        if(flipView != null && !TextUtils.isEmpty(category)) {
            Intent intent = new Intent("MOVE_INDEX");
            intent.putExtra("category", category);
            intent.putExtra("index", flipView.getCurrentPage());
            sendBroadcast(intent);
        }

        super.onBackPressed();
        finish();
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    public void onInit(int status) {
        // Called once the engine reports its status, which is not checked here; setup is left to
        // TtsHelper.
        TtsHelper.initialize(this, tts);
    }

    @Override
    protected void onPause() {
        try {
            // Stops any reading when the activity is paused; the engine stays alive until
            // onDestroy.
            if (tts != null && tts.isSpeaking()) {
                tts.stop();
            }
        } catch (Exception e) {
            ErrorReporter.reportException(e, this);
            e.printStackTrace();
        }
        super.onPause();
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
    }


}
