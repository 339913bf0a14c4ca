/*
 * Runs the app's main news screen: a swipeable pager with one news list per subscribed category
 * and a topics page at the end, plus a navigation drawer, a slide-up subscription manager,
 * text-to-speech reading and a rate prompt. onCreate sends the user to LoginActivityLaunch when
 * the "initialised" flag is missing. Otherwise it loads the user record, from preferences or over
 * HTTP, and derives the subscription list with "for_you" in front; only after that does a
 * UI-thread continuation build the pager. subscribedCategories, tabNames, the static tabColors and
 * the adapter's fragments are kept index-aligned with the pages. Tab removal and reordering arrive
 * as in-app broadcasts whose positions leave out the "for_you" page, so each handler adds one.
 * List edits made from other threads lock on the activity instance and save the subscriptions to
 * SharedPreferences.
 */
package com.obmetra.news.tech;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.MobileAds;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.obmetra.news.tech.alarms.ShowNotificationJob;
import com.obmetra.news.tech.analytics.AnalyticsTracker;
import com.obmetra.news.tech.analytics.NewsContentHelper;
import com.obmetra.news.tech.analytics.UserCategoryHelper;
import com.obmetra.news.tech.ads.AdMobManager;
import com.obmetra.news.tech.ads.AppUtils;
import com.obmetra.news.tech.ads.ErrorReporter;
import com.obmetra.news.tech.ads.FacebookInterstitialManager;
import com.obmetra.news.tech.ads.LocaleHelper;
import com.obmetra.news.tech.ads.ShareHelper;
import com.obmetra.news.tech.ads.TtsHelper;
import com.obmetra.news.tech.elements.DotsFragment;
import com.obmetra.news.tech.elements.ManageFragment;
import com.obmetra.news.tech.elements.NewsListFragment;
import com.obmetra.news.tech.elements.TabPagerAdapter;
import com.obmetra.news.tech.elements.TopicsFragment;
import com.obmetra.news.tech.elements.model.NewsItem;
import com.obmetra.news.tech.elements.model.NewsPageData;
import com.obmetra.news.tech.elements.model.NewsPageDataWithFlag;
import com.obmetra.news.tech.horoscope.DailyContentActivity;
import com.obmetra.news.tech.http.HttpTasksExecutor;
import com.obmetra.news.tech.http.JSONResult;
import com.obmetra.news.tech.widgets.CircularRemoteImageView;
import com.obmetra.news.tech.widgets.ContentLoadingResourceImageView;
import com.obmetra.news.tech.widgets.GradualGrowingLine;
import com.obmetra.news.tech.widgets.TabSpinnerAdapter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import bolts.Continuation;
import bolts.Task;

public class HomeActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, NewsListFragment.OnListFragmentInteractionListener, DotsFragment.OnDotsInteractionListener, TopicsFragment.OnTopicSelectedListener, ManageFragment.OnManageListener, TextToSpeech.OnInitListener {
    static {
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    /**
     * Static, so the selected page survives the activity being recreated in the same process and
     * setupViewPager reopens it; a locale change seen in onResume resets it to 0.
     */
    public static int currentPage;
    public TabPagerAdapter pagerAdapter;

    /**
     * Category JSON objects keyed by their lower-cased "name"; parseCategories fills the map and
     * updateTabColors reads each subscription's "color_argb" from it.
     */
    public static Map<String, JSONObject> categoryData;
    /**
     * Colour strings indexed like the pager pages: the for-you colour at 0, one per subscribed
     * category, and the subscription colour for the topics page last. selectDot, updateTitle and
     * onArticleClick parse the entry at the current page, so this list must change whenever a page
     * is added, moved or removed.
     */
    public static List<String> tabColors = new ArrayList<>();
    public JSONArray subscriptions;
    public ViewPager viewPager;
    /**
     * Read from preferences in onCreate; -1 means no id is stored yet, which triggers
     * AppUtils.registerUser. It also keys the "UserData_" and "CategorySubscriptions_" preference
     * entries, so a different id reads a different cached record and subscription list.
     */
    public static long userId;
    /**
     * A single editor shared by every method and thread here, so a commit from any caller also
     * writes whatever puts other callers have staged but not yet committed.
     */
    SharedPreferences.Editor prefsEditor;
    SharedPreferences prefs;
    ArrayList<Fragment> fragments;
    private JSONArray allCategories;
    private TabChangeReceiver tabReceiver;
    private FinishReceiver finishReceiver;
    private Typeface mediumTypeface;
    private GradualGrowingLine toolbarLine;
    /**
     * Counts back presses made after the rate prompt has been shown. Nothing in this class resets
     * it, so only the first such press shows the "press back again" toast and every later one
     * takes the default back action.
     */
    private int backPressCount;
    private View topicsAddIcon;
    private View dropdownView;
    private AppCompatSpinner tabSpinner;
    private TopicsFragment topicsFragment;
    private View homeContentLayout;
    private TextView subscriptionsTitle;
    private TextView profileNameView;
    private Activity activity;
    private ContentLoadingResourceImageView loadingView;
    private TextToSpeech tts;
    private FloatingActionButton speechButton;
    private Dialog rateUsDialog;
    private Button submitRatingButton;
    private Button notSubmitRatingButton;
    private Dialog playStoreDialog;
    private Button playStoreSureButton;
    private Button playStoreNoThanksButton, feedbackNoThanksButton, feedbackSureButton;
    private Dialog feedbackDialog;
    private Button shareNoThanksButton;
    private Button shareSureButton;
    private Dialog shareDialog;
    private RatingBar ratingBar;
    /**
     * Number of failed user-data requests so far; loadUserData compares it against 30 and nothing
     * here resets it.
     */
    private int retryCount;
    /**
     * Set just before the dropdown spinner gets a new adapter, so that the selection the spinner
     * reports for the new adapter is consumed instead of switching pages.
     */
    private boolean ignoreSpinnerSelection;
    /**
     * True while the subscriptions panel is up; onBackPressed closes the panel before doing
     * anything else except closing the drawer.
     */
    private boolean subscriptionsShown;
    /**
     * Page indexes whose toolbar colour line has already animated; updateTitle animates only the
     * first visit to each index, and entries are never removed, even when tabs move.
     */
    private Set<Integer> seenTabPositions;
    /**
     * Three states: null until the first onResume, false after it, true once the user-data
     * continuation has scheduled the pager build. onResume restarts the activity when a later
     * resume still finds false.
     */
    private Boolean userDataLoaded = null;
    private JSONObject userData;
    private ManageFragment subscriptionsFragment;
    /**
     * Category names in pager order. After applyCategorySubscriptions, "for_you" is at index 0, so
     * entry i names page i and the list is one shorter than the pager, which also has the topics
     * page.
     */
    private List<String> subscribedCategories = new ArrayList<>();
    private long speechStartTime;

    View rateUsView;
    /**
     * Lower-cased page keys in pager order, ending with "categories" for the topics page; titles
     * and dropdown labels come from the "category_<name>" string resource for each key.
     */
    private ArrayList<String> tabNames;
    /**
     * Sequence number of the last "UPDATE_POSITION_TAB" broadcast that was applied;
     * updateTabPosition postpones broadcasts that run ahead of it.
     */
    private int updateCount = 0;

    /**
     * Applies locale and theme before super.onCreate so that the views inflated below pick them
     * up. After that it checks the "initialised" flag, starts background work, wires views and
     * receivers, and then starts the user-data load whose continuation builds the pager.
     */
    protected void onCreate(Bundle savedInstanceState) {

        activity = this;
        prefs = this.getSharedPreferences("data", MODE_PRIVATE);
        LocaleHelper.initLocale(this);
        AppUtils.applyTheme(prefs, this);
        super.onCreate(savedInstanceState);
        HttpTasksExecutor.init(getApplicationContext());
        // Without the "initialised" flag the activity hands over to LoginActivityLaunch in a fresh
        // task and returns, so no receivers, views or pager are set up; onDestroy copes with this
        // by swallowing errors from unregistering.
        if (!prefs.getBoolean("initialised", false)) {
            Intent intent = new Intent(getBaseContext(), LoginActivityLaunch.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
            return;
        }
        // Runs on each launch that gets past the flag check: schedules the notification job,
        // cancels the content alarm and loads the read-article state before any news list fragment
        // is created.
        ShowNotificationJob.schedule();
        AppUtils.cancelContentAlarm(getApplicationContext());
        AppUtils.loadReadArticles(prefs, getApplicationContext());

        // The screen stays on for as long as this window is visible, for example while articles
        // are read aloud.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        userId = prefs.getLong("userID", -1);

        com.facebook.FacebookSdk.setApplicationId("");
        com.facebook.FacebookSdk.sdkInitialize(getApplicationContext());

        setContentView(R.layout.activity_home);
        // A launch from the daily content icon or the horoscope notification logs which entry
        // point was used and opens DailyContentActivity on top, while the home screen keeps
        // building underneath. If both extras are true, the label is "DailyContentIcon" because
        // that flag is checked first.
        boolean notifHoroscope = getIntent().getBooleanExtra("fromHoroscopeNotif", false);
        boolean notifDailyContent = getIntent().getBooleanExtra("dailyContent", false);
        if (notifDailyContent || notifHoroscope) {
            new AnalyticsTracker().sendEventWithLabel((Application) getApplication(), "Session", "EntryPoint",
                    notifDailyContent ? "DailyContentIcon" : "DailyHoroscopeNotification");
            startActivity(new Intent(getApplicationContext(), DailyContentActivity.class));
        }
        try {

            // The activity is its own init listener, so onInit receives the engine status. If
            // construction throws, tts stays null; onPause and onDestroy check for that.
            tts = new TextToSpeech(activity, this);

        } catch (Exception e) {
            ErrorReporter.reportException(e, this);
            e.printStackTrace();
        }

        loadingView = activity.findViewById(R.id.home_content_loading);
        // loadUserData sets this view to VISIBLE while a failed fetch waits to retry, and to GONE
        // when a fetch succeeds.
        loadingView.loadResource();

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setTitle("");

        seenTabPositions = new HashSet<>();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Remote WebView debugging follows the manifest's debuggable flag, so it is enabled
            // only in debuggable builds; the call exists from KitKat on.
            WebView.setWebContentsDebuggingEnabled(0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
        }

        mediumTypeface = Typeface.createFromAsset(this.getAssets(), "fonts/Ubuntu-Medium.ttf");
        toolbarLine = (GradualGrowingLine) findViewById(R.id.toolBarLine);

        prefsEditor = prefs.edit();
        tabReceiver = new TabChangeReceiver();
        // Both tab actions go to one receiver. RECEIVER_NOT_EXPORTED limits delivery to broadcasts
        // sent from within this app, and onDestroy unregisters both receivers.
        IntentFilter filter = new IntentFilter("REMOVE_NEWS_TAB");
        filter.addAction("UPDATE_POSITION_TAB");
        ContextCompat.registerReceiver(this, tabReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

        finishReceiver = new FinishReceiver();
        IntentFilter filterFinish = new IntentFilter("FINISH_ACTIVITY");
        ContextCompat.registerReceiver(this, finishReceiver, filterFinish, ContextCompat.RECEIVER_NOT_EXPORTED);

        if (userId == -1)
            AppUtils.registerUser(this);

        initAds();

        findViewById(R.id.subscriptionsLayout).setVisibility(View.INVISIBLE);
        findViewById(R.id.action_theme).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Switches between "light" and "dark", treating a missing value as "light".
                    // commit writes synchronously, so the activity restarted in a cleared task
                    // reads the new theme in its own onCreate.
                    String currentTheme = prefs.getString("CurrentTheme", "light");
                    String newTheme = currentTheme.equals("light") ? "dark" : "light";
                    prefsEditor.putString("CurrentTheme", newTheme);
                    prefsEditor.commit();
                    AppUtils.applyTheme(prefs, activity);
                    Intent intent = new Intent(activity, com.obmetra.news.tech.HomeActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    activity.startActivity(intent);
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                    activity.finish();
                } catch (Exception e) {
                    ErrorReporter.reportException(e, getApplicationContext());
                    e.printStackTrace();
                }
            }
        });

        speechButton = findViewById(R.id.speech_button);
        speechButton.setRippleColor(getResources().getColor(R.color.pisces));
        if (LocaleHelper.currentLanguage.equals(""))
            speechButton.hide();
        speechButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // One button toggles speech. While speaking, it stops and logs the elapsed
                    // time in 2-second units, so 9,000 ms gives "HomeStop:4". Otherwise it reads
                    // the current page's articles from its first visible one, but only when that
                    // page is a NewsListFragment.
                    if (tts.isSpeaking()) {
                        tts.stop();
                        long time = System.currentTimeMillis() - speechStartTime;
                        new AnalyticsTracker().sendEventSafely((Application) getApplication(), "SpeechEvent", "HomeStop:" + time / 2000L);
                    } else {
                        new AnalyticsTracker().sendEventSafely((Application) getApplication(), "SpeechEvent", "HomeStart");
                        speechStartTime = System.currentTimeMillis();
                        Fragment fragment = pagerAdapter.getFragment(currentPage);
                        if (fragment instanceof NewsListFragment) {
                            NewsListFragment newsListFragment = (NewsListFragment) fragment;
                            List<NewsItem> newsList = newsListFragment.getArticles();
                            int position = newsListFragment.getFirstVisiblePosition();
                            TtsHelper.speakArticles(newsList, tts, position, activity);
                        }
                    }
                } catch (Exception e) {
                    ErrorReporter.reportException(e, activity);
                }
            }
        });
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The toggle drives the toolbar's drawer icon; syncState matches the icon to the drawer's
        // current open state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        View hView = navigationView.inflateHeaderView(R.layout.nav_header_home);
        CircularRemoteImageView profileImageView = hView.findViewById(R.id.action_profile);
        profileNameView = (TextView) hView.findViewById(R.id.navProfileTextView);
        // These values come from sign-in and may be null. A null name leaves the header text as
        // laid out, and an empty name shows "Unknown".
        final String authType = prefs.getString("authType", null);
        String imageUrl = prefs.getString("userPhotoUrl", null);
        final String userName = prefs.getString("displayName", null);
        if (userName != null) {
            if (userName.length() == 0) {
                profileNameView.setText("Unknown");
            } else {
                profileNameView.setText(userName);
            }
        }
        // Users with no auth type or no photo URL get the image with the placeholder icon and no
        // margin change.
        if (authType == null || TextUtils.isEmpty(imageUrl)) {
            profileImageView.loadImage(imageUrl, getResources().getDrawable(R.drawable.profile_icon));
        } else {
            // Shift short names right by a left margin
            if (profileNameView.getText() != null && profileNameView.getText().length() < 20) {
                // Names shorter than 20 characters get (20 minus their length) dp added to the
                // left margin: "Ana", with 3 characters, gains 17 dp, and a 19-character name
                // gains 1 dp.
                int padding = 20 - profileNameView.getText().length();
                int paddingPx = AppUtils.dpToPx(padding, getResources());
                profileImageView.loadImage(imageUrl, getResources().getDrawable(R.drawable.profile_icon));
                ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) profileNameView.getLayoutParams();
                int leftMargin = marginLayoutParams.leftMargin;
                marginLayoutParams.setMargins(leftMargin + paddingPx, marginLayoutParams.topMargin,
                        marginLayoutParams.rightMargin, marginLayoutParams.bottomMargin);
                profileNameView.requestLayout();
            }

        }

        profileImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getBaseContext(), UserProfileActivity.class);
                startActivity(intent);
            }
        });

        profileNameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = null;
                // With no auth type stored, the user is treated as signed out and the name opens
                // LoginActivity; otherwise it opens UserProfileActivity, like the image does.
                if (authType == null) {
                    intent = new Intent(getBaseContext(), LoginActivity.class);
                } else {
                    intent = new Intent(getBaseContext(), UserProfileActivity.class);
                }
                startActivity(intent);
            }
        });

        // allCategories must be set before loadUserData, because a cached record makes it call
        // applyCategorySubscriptions and then removeUnknownSubscriptions at once, and that
        // iterates this array.
        allCategories = NewsContentHelper.loadCategories(this);
        final Task<JSONObject> userDataTask = loadUserData(userId, this);
        // Runs on the UI thread. On error it clears "initialised", commits, and restarts
        // HomeActivity in a new task, whose onCreate then redirects to LoginActivityLaunch. On
        // success it adds the subscriptions fragment, builds tabColors and then builds the pager.
        userDataTask.continueWith(new Continuation<JSONObject, Object>() {
            @Override
            public Object then(final Task<JSONObject> task) {
                if (task.getError() != null) {
                    task.getError().printStackTrace();
                    ErrorReporter.reportException(new Exception("UserDataTaskException", task.getError()), getApplication());
                    prefsEditor.putBoolean("initialised", false);
                    prefsEditor.commit();
                    try {
                        Intent intent = new Intent(getApplication(), HomeActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    } catch (Exception e) {
                        ErrorReporter.reportException(e, getApplication());
                        e.printStackTrace();
                    }
                } else {
                    addSubscriptionsFragment();
                    // updateTabColors looks up categoryData for every subscription except
                    // "for_you", so categoryData must already hold those names; a missing entry
                    // makes this continuation end with an exception before the pager is built.
                    updateTabColors(getResources());
                    final JSONObject userObject = userDataTask.getResult();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Marking the data as loaded here keeps the next onResume from
                            // restarting the activity.
                            userDataLoaded = true;
                            setupViewPager(userObject);
                        }
                    });
                }
                return null;
            }
        }, Task.UI_THREAD_EXECUTOR);

        setupAddTopicsButton();
        dropdownView = findViewById(R.id.dropdownView);
        tabSpinner = findViewById(R.id.dropdown_tabs);
        homeContentLayout = activity.findViewById(R.id.content_home_layout);
        subscriptionsTitle = (TextView) homeContentLayout.findViewById(R.id.subscriptions_title);
        subscriptionsTitle.setTypeface(mediumTypeface);
        View.OnClickListener dropdownClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Builds the spinner list from every page except the current one, using each
                    // page's "category_<name>" string in upper case. The list is one entry shorter
                    // than the pager, and onItemSelected maps the indexes back.
                    int index = 0;
                    int idx;
                    ArrayList<String> tabs = new ArrayList<>();
                    for (String tabName : tabNames) {
                        idx = index++;
                        if (idx == currentPage)
                            continue;
                        int resId = getResources().getIdentifier("category_" + tabName, "string", getPackageName());
                        String categoryString = getResources().getText(resId).toString();
                        tabs.add(categoryString.toUpperCase());
                    }
                    TabSpinnerAdapter spinnerArrayAdapter = new TabSpinnerAdapter(getApplicationContext(), R.layout.spinner_tabs_item, tabs);
                    ignoreSpinnerSelection = true;
                    tabSpinner.setAdapter(spinnerArrayAdapter);
                    tabSpinner.performClick();
                    // Dims the content while the popup is open; onWindowFocusChanged restores full
                    // opacity when the window gets focus back.
                    homeContentLayout.setAlpha(0.5f);
                } catch (Exception e) {
                    ErrorReporter.reportException(new Exception("DropdownException", e), getApplicationContext());
                    e.printStackTrace();
                }
            }
        };
        final View contentLayout = activity.findViewById(R.id.content_home_layout);
        dropdownView.setOnClickListener(dropdownClick);
        tabSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, final int position, long id) {
                try {
                    if (ignoreSpinnerSelection) {
                        ignoreSpinnerSelection = false;
                        return;
                    }
                    // Maps a spinner index back to a page: entries before the current page keep
                    // their index and later ones move up by one. With currentPage 2 and pages [a,
                    // b, c, d], the list is [A, B, D], and picking index 2 opens page 3.
                    if (position < currentPage) {
                        viewPager.setCurrentItem(position);
                    } else {
                        viewPager.setCurrentItem(position + 1);
                    }
                    contentLayout.setAlpha(1.0f);
                } catch (Exception e) {
                    ErrorReporter.reportException(new Exception("DropdownException", e), getApplication());
                    e.printStackTrace();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        new AnalyticsTracker().sendEventSafely((Application) getApplication(), "LaunchEvent", "Home Create");
        new AnalyticsTracker().sendEventSafely((Application) getApplication(), "Language", LocaleHelper.currentLanguage);

        // The dialogs are built here, but their buttons get listeners only when showRateUsDialog
        // runs.
        setupRateUsDialogs();
    }

    @Override
    protected void onDestroy() {
        // Unregistering throws if onCreate returned before registering; the catch swallows that,
        // together with any error from shutting down TTS.
        try {

            if (tts != null) {
                tts.shutdown();
            }

            unregisterReceiver(tabReceiver);
            unregisterReceiver(finishReceiver);
        } catch (Exception ignored) {
        }
        super.onDestroy();
    }

    @Override
    public void onInit(int status) {

        // On success TtsHelper is handed the engine; on failure only a log line and a report are
        // produced.
        if (status == TextToSpeech.SUCCESS) {
            TtsHelper.initialize(activity, tts);
        } else {
            Log.e("", "Initilization Failed");
            ErrorReporter.reportException(new Exception("TTSInitializationFailed"), activity);
        }
    }

    @Override
    protected void onPause() {
        try {

            // Stops speech when the screen is left, so reading does not continue behind another
            // activity; the engine is released only in onDestroy.
            if (tts != null && tts.isSpeaking()) {
                tts.stop();
            }

        } catch (Exception e) {
            ErrorReporter.reportException(e, getApplicationContext());
            e.printStackTrace();
        }

        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // The same gate as in onCreate, for when the flag was cleared while this activity
            // stayed alive, for example by the failed user-data continuation.
            if (!prefs.getBoolean("initialised", false)) {
                Intent intent = new Intent(getBaseContext(), LoginActivityLaunch.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
                return;
            }
            // A locale change sets localeApplied. This consumes the flag, resets to the first page
            // and recreates the activity in a new task so that resources load in the new language.
            if (LocaleHelper.localeApplied) {
                LocaleHelper.localeApplied = false;
                currentPage = 0;
                // Launch activity again
                Intent intent = new Intent(getBaseContext(), HomeActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
                return;
            }

            // Coming back while on the last page, the topics page, switches to the first news tab.
            if (pagerAdapter != null && currentPage == pagerAdapter.getCount() - 1) {
                viewPager.setCurrentItem(0);
            }
            // The first resume moves null to false. A later resume that still sees false means the
            // pager was never built, so the activity restarts itself, setting true first.
            if (userDataLoaded == null) {
                userDataLoaded = false;
            } else if (!userDataLoaded) {
                Intent intent = new Intent(getBaseContext(), HomeActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                userDataLoaded = true;
                startActivity(intent);
                finish();
                return;
            }
            // Reapplies the dot and title for the current page. Before the pager exists, tabNames
            // is null, so updateTitle returns at once.
            selectDot(currentPage);
            updateTitle(currentPage);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Clears the 0.5 alpha set when the dropdown opens, because closing the popup gives focus
        // back to the window.
        if (hasFocus) {
            homeContentLayout.setAlpha(1);
        }
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else if (subscriptionsShown) {
            hideSubscriptions();
        } else if (viewPager != null && pagerAdapter != null && currentPage == pagerAdapter.getCount() - 1) {
            viewPager.setCurrentItem(0);
        } else {

            // showRateUsDialog sets "hasRateUsBeenShown" itself, so the prompt takes over exactly
            // one back press, including in later launches.
            if (!prefs.getBoolean("hasRateUsBeenShown", false)) {
                showRateUsDialog();
            } else if (backPressCount < 1) {
                backPressCount++;
                Context context = getApplicationContext();
                Toast.makeText(context, getApplicationContext().getResources().getString(R.string.pressBackAgain), Toast.LENGTH_SHORT).show();
            } else {
                super.onBackPressed();
            }
        }
    }

    private void setupAddTopicsButton() {
        try {
            topicsAddIcon = this.findViewById(R.id.topics_add_icon);
            topicsAddIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Opens the last page, the topics page, and then runs onBackPressed, which
                        // takes its first matching branch, such as closing the drawer if it is
                        // open.
                        viewPager.setCurrentItem(pagerAdapter.getCount() - 1);
                        onBackPressed();
                    } catch (Exception e) {
                        ErrorReporter.reportException(e, getApplication());
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            ErrorReporter.reportException(e, getApplicationContext());
            e.printStackTrace();
        }
    }

    private void sendFeedbackEmail() {
        try {

            // The send intent is limited to one mail app package. Without that app, startActivity
            // throws ActivityNotFoundException, which the catch reports.
            Intent email = new Intent(Intent.ACTION_SEND);
            email.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            email.setType("text/plain");
            email.setPackage("com.google.android.gm");
            email.putExtra(Intent.EXTRA_EMAIL, new String[]{""});
            email.putExtra(Intent.EXTRA_SUBJECT, "Customer Feedback");
            String deviceId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
            // The body holds the device's ANDROID_ID, model and manufacturer, SDK level, country
            // code and user id, one per line.
            String body = new StringBuilder(deviceId).append("\n")
                    .append(Build.MODEL + " ," + Build.MANUFACTURER).append("\n")
                    .append(Build.VERSION.SDK_INT).append("\n")
                    .append(LocaleHelper.getCountryCode(getApplicationContext())).append("\n")
                    .append(userId).append("\n").toString();
            email.putExtra(Intent.EXTRA_TEXT, body);
            new AnalyticsTracker().sendEventSafely((Application) getApplication(), "ClickEvent", "Feedback");
            startActivity(email);
        } catch (Exception e) {
            e.printStackTrace();
            ErrorReporter.reportException(e, getApplication());
        }
    }

    private void saveSubscriptions() {
        // Works on a copy so that the live list keeps its leading "for_you". The stored value is
        // the List.toString text, so [for_you, tech, science] is stored as "[tech, science]".
        final List<String> categories = new ArrayList<>(subscribedCategories);
        categories.remove("for_you");
        prefsEditor.putString("CategorySubscriptions_" + userId, categories.toString());
        // The put is staged at once but committed about 500 ms later from a background thread
        // through the shared editor, so other puts staged by then are written too.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(500L);
                } catch (InterruptedException e) {
                }
                prefsEditor.commit();
            }
        });
        thread.start();
    }

    /**
     * Shows the panel raised to Z 10 on Lollipop and later and slides it up. The action bar hides
     * after about 120 ms and the home content goes GONE about 150 ms after that, so the animation
     * covers them first. subscriptionsShown is set at once, before those steps run.
     */
    private void showSubscriptions() {
        final View homeContent = findViewById(R.id.homeContentLayout);
        final View subscriptionsLayout = findViewById(R.id.subscriptionsLayout);
        subscriptionsLayout.setVisibility(View.VISIBLE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            subscriptionsLayout.setZ(10);
        }
        Animation downToUpAni = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.slide_up);
        subscriptionsLayout.setAnimation(downToUpAni);
        // The sleeps run on a plain Thread, which must not touch views, so each view change is
        // posted with runOnUiThread.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(120);
                } catch (InterruptedException e) {
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        HomeActivity.this.getSupportActionBar().hide();
                    }
                });
                try {
                    Thread.sleep(150);
                } catch (InterruptedException e) {
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        homeContent.setVisibility(View.GONE);
                    }
                });
            }
        });
        thread.start();
        subscriptionsShown = true;
    }

    /**
     * Reverses showSubscriptions: home content and action bar return at once and the panel slides
     * down. After about 200 ms the panel goes GONE and its Z returns to 0, so it no longer sits
     * above the content.
     */
    private void hideSubscriptions() {
        try {
            final View subscriptionsLayout = findViewById(R.id.subscriptionsLayout);
            Animation upToDownAni = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.slide_down);
            subscriptionsLayout.setAnimation(upToDownAni);
            findViewById(R.id.homeContentLayout).setVisibility(View.VISIBLE);
            subscriptionsShown = false;
            this.getSupportActionBar().show();
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            subscriptionsLayout.setVisibility(View.GONE);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                subscriptionsLayout.setZ(0);
                            }
                        }
                    });
                }
            });
            thread.start();
        } catch (Exception e) {
            ErrorReporter.reportException(e, getApplicationContext());
        }
    }

    private void setupRateUsDialogs() {
        // Creates all four dialogs and looks up their buttons here; showRateUsDialog attaches the
        // listeners later. Because this runs on every onCreate, the "App Store" event is logged on
        // every launch.
        rateUsDialog = new Dialog(activity);
        rateUsDialog.setTitle(this.getApplicationContext().getResources().getString(R.string.PleaseRateUs));

        rateUsView = getLayoutInflater().inflate(R.layout.rateus, null);
        rateUsDialog.setContentView(rateUsView);

        new AnalyticsTracker().sendEventWithIndex((Application) activity.getApplication(), "User", "App Store", "Google", 2);

        playStoreDialog = new Dialog(activity);
        playStoreDialog.setTitle(this.getApplicationContext().getResources().getString(R.string.RateUsOnPlayStore));
        playStoreDialog.setContentView(R.layout.rateonplaystore);
        playStoreNoThanksButton = (Button) playStoreDialog.findViewById(R.id.Nothanks);
        playStoreSureButton = (Button) playStoreDialog.findViewById(R.id.Sure);

        feedbackDialog = new Dialog(activity);
        feedbackDialog.setTitle(this.getApplicationContext().getResources().getString(R.string.giveUsFeedback));
        feedbackDialog.setContentView(R.layout.giveusfeedback);
        feedbackNoThanksButton = (Button) feedbackDialog.findViewById(R.id.Nothanksfeedback);
        feedbackSureButton = (Button) feedbackDialog.findViewById(R.id.Surefeedback);

        shareDialog = new Dialog(activity);
        shareDialog.setTitle(this.getApplicationContext().getResources().getString(R.string.shareapp));
        shareDialog.setContentView(R.layout.shareappwithfriends);
        shareNoThanksButton = (Button) shareDialog.findViewById(R.id.NothanksShare);
        shareSureButton = (Button) shareDialog.findViewById(R.id.Sureshare);

        submitRatingButton = (Button) rateUsDialog.findViewById(R.id.submitrating);
        notSubmitRatingButton = (Button) rateUsDialog.findViewById(R.id.notsubmitrating);
        ratingBar = (RatingBar) rateUsDialog.findViewById(R.id.ratingbar);
    }

    private void addSubscriptionsFragment() {
        // The fragment is kept in subscriptionsFragment so that onTopicSelected can call
        // refreshSubscriptions on it. commit schedules the transaction and does not run it
        // immediately.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        subscriptionsFragment = new ManageFragment();
        transaction.add(R.id.subscriptions_container, subscriptionsFragment, "Subscriptions");
        transaction.commit();
    }

    /**
     * Removes every subscription that is not a "name" in allCategories. Each removal rebuilds the
     * array from a fresh list, and List.remove drops the first match, so an unknown name listed
     * twice is queued twice and removed twice. Example: known [tech, science] and subscriptions
     * [tech, old] leave [tech].
     */
    private void removeUnknownSubscriptions() throws JSONException {
        List<String> allCatNames = new ArrayList<>();

        for (int i = 0; i < allCategories.length(); i++) {
            JSONObject obj = allCategories.getJSONObject(i);
            allCatNames.add(obj.getString("name"));
        }

        List<String> toRemove = new ArrayList<>();
        for (int i = 0; i < subscriptions.length(); i++) {
            String subscription = subscriptions.getString(i);
            if (!allCatNames.contains(subscription))
                toRemove.add(subscription);
        }

        for (String sub : toRemove) {
            List<String> subs = AppUtils.toStringList(subscriptions);
            subs.remove(sub);
            subscriptions = new JSONArray(subs);
        }

    }

    /**
     * Failures are reported and swallowed, so startup continues without ads.
     */
    private void initAds() {
        try {
            final String appId = "";
            MobileAds.initialize(getApplicationContext(), appId);
        } catch (Exception e) {
            ErrorReporter.reportException(e, getApplication());
            e.printStackTrace();
        }
    }

    /**
     * Uses the first dot when the index is past the dot count, for example after a tab was
     * removed. Errors, including no dot view yet, are printed and otherwise ignored.
     */
    public void resetDot(int itemIndex) {
        try {
            ViewGroup dotsFragment = findViewById(R.id.dotsFragment);
            int idx = itemIndex;
            if (dotsFragment.getChildCount() <= idx) {
                idx = 0;
            }
            View subView = dotsFragment.getChildAt(idx);

            ImageView imageView = subView.findViewById(R.id.tabDot);
            imageView.setImageResource(R.drawable.default_dot);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Recolours the selected-dot layer with the page's tabColors entry. A missing child view
     * returns quietly, while an index past tabColors is reported.
     */
    public void selectDot(int itemIndex) {
        try {
            ViewGroup dotsFragment = findViewById(R.id.dotsFragment);
            View subView = dotsFragment.getChildAt(itemIndex);
            if (subView == null)
                return;
            ImageView imageView = subView.findViewById(R.id.tabDot);
            LayerDrawable selectedDotDrawable = (LayerDrawable) getResources().getDrawable(R.drawable.selected_dot);
            Drawable dotItem = selectedDotDrawable.findDrawableByLayerId(R.id.dotItem);
            GradientDrawable shape = (GradientDrawable) dotItem;
            shape.setColor(Color.parseColor(tabColors.get(itemIndex)));
            imageView.setImageDrawable(selectedDotDrawable);
        } catch (Exception e) {
            e.printStackTrace();
            ErrorReporter.reportException(e, getApplication());
        }
    }

    /**
     * The title text comes from the "category_<name>" string resource, so every page key needs
     * one. The toolbar line animates (second argument true) only on the first visit to an index
     * during this activity's life.
     */
    public void updateTitle(int itemIndex) {
        try {
            if (tabNames == null)
                return;
            TextView textView = findViewById(R.id.content_title);
            int resId = getResources().getIdentifier("category_" + tabNames.get(itemIndex), "string", getPackageName());
            String categoryString = getResources().getText(resId).toString();
            textView.setText(categoryString.toUpperCase());
            textView.setTypeface(mediumTypeface);
            textView.setTextColor(Color.parseColor(tabColors.get(itemIndex)));
            synchronized (HomeActivity.this) {
                if (seenTabPositions.contains(itemIndex)) {
                    toolbarLine.setLineColor(Color.parseColor(tabColors.get(itemIndex)), false);
                } else {
                    seenTabPositions.add(itemIndex);
                    toolbarLine.setLineColor(Color.parseColor(tabColors.get(itemIndex)), true);
                }
            }
        } catch (Exception e) {
            ErrorReporter.reportException(e, getApplication());
            e.printStackTrace();
        }
    }

    /**
     * The flag is committed before the dialog shows, so the prompt counts as shown even if showing
     * fails. The submit listener picks the next step by rating: 5 opens the store prompt, 1 or 2
     * the feedback prompt, 3 or 4 the share prompt; any other value, such as 0, leaves the rating
     * dialog open.
     */
    public void showRateUsDialog() {

        try {

            prefsEditor.putBoolean("hasRateUsBeenShown", true);
            prefsEditor.commit();

            rateUsDialog.show();
            new AnalyticsTracker().sendEventSafely((Application) activity.getApplication(), "ClickEvent", "RateUsPromptShown");
        } catch (Exception e) {
            e.printStackTrace();
            ErrorReporter.reportException(e, getApplication());
        }

        notSubmitRatingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    new AnalyticsTracker().sendEventSafely((Application) activity.getApplication(), "ClickEvent", "RateUsNotSubmitRating");
                    // Declining finishes the activity and then ends the whole process with
                    // System.exit(0); each "no thanks" button below does the same.
                    finish();
                    System.exit(0);
                } catch (Exception e) {
                    e.printStackTrace();
                }


            }
        });

        submitRatingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {

                    new AnalyticsTracker().sendEventWithLabel((Application) activity.getApplication(), "ClickEvent", "RateUsSubmitRating", String.valueOf(ratingBar.getRating()));

                    if (ratingBar.getRating() == 5) {

                        try {
                            if (rateUsDialog != null && rateUsDialog.isShowing()) {
                                rateUsDialog.dismiss();
                            }
                        } catch (Exception e) {
                            //ignore
                        }

                        playStoreDialog.show();
                        new AnalyticsTracker().sendEventSafely((Application) activity.getApplication(), "ClickEvent", "RateUsPlayStorePromptShown");

                        playStoreNoThanksButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                try {
                                    new AnalyticsTracker().sendEventSafely((Application) activity.getApplication(), "ClickEvent", "RateUsPlayStoreNotSubmitRating");
                                    finish();
                                    System.exit(0);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    ErrorReporter.reportException(e, getApplication());
                                }

                            }
                        });

                        playStoreSureButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                String appPackageName = getPackageName();
                                try {
                                    new AnalyticsTracker().sendEventSafely((Application) activity.getApplication(), "ClickEvent", "RateUsPlayStoreSubmitRating");
                                    // Tries the store app through a market URI first. If no app
                                    // handles it, the catch opens the store web page and exits.
                                    // Once the market intent starts, the dialog is dismissed and
                                    // the process exits.
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));

                                } catch (ActivityNotFoundException anfe) {
                                    // No market app: open the store web page instead
                                    try {
                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                                        try {
                                            if (playStoreDialog != null && playStoreDialog.isShowing()) {
                                                playStoreDialog.dismiss();
                                            }
                                        } catch (Exception e) {
                                            //ignore
                                        }
                                        finish();
                                        System.exit(0);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        ErrorReporter.reportException(e, getApplication());
                                    }
                                    return;
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    ErrorReporter.reportException(e, getApplication());
                                    return;
                                }

                                try {
                                    if (playStoreDialog != null && playStoreDialog.isShowing()) {
                                        playStoreDialog.dismiss();
                                    }
                                } catch (Exception e) {
                                    //ignore
                                }
                                try {
                                    finish();
                                    System.exit(0);
                                } catch (ActivityNotFoundException anfe) {
                                    try {
                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                                        try {
                                            if (playStoreDialog != null && playStoreDialog.isShowing()) {
                                                playStoreDialog.dismiss();
                                            }
                                        } catch (Exception e) {
                                            //ignore
                                        }
                                        finish();
                                        System.exit(0);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        ErrorReporter.reportException(e, getApplication());
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    ErrorReporter.reportException(e, getApplication());
                                }

                            }
                        });

                    } else if (ratingBar.getRating() == 1 || ratingBar.getRating() == 2) {
                        try {
                            rateUsDialog.dismiss();
                        } catch (Exception e) {
                            // ignore
                        }

                        feedbackDialog.show();
                        new AnalyticsTracker().sendEventSafely((Application) activity.getApplication(), "ClickEvent", "RateUsFeedbackPromptShown");

                        feedbackNoThanksButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    new AnalyticsTracker().sendEventSafely((Application) activity.getApplication(), "ClickEvent", "RateUsNotGiveFeedback");
                                    finish();
                                    System.exit(0);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    ErrorReporter.reportException(e, getApplication());
                                }

                            }
                        });

                        feedbackSureButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    feedbackDialog.dismiss();
                                } catch (Exception e) {
                                    // ignore
                                }
                                try {
                                    sendFeedbackEmail();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    ErrorReporter.reportException(e, getApplication());
                                }
                            }
                        });
                    } else if (ratingBar.getRating() == 3 || ratingBar.getRating() == 4) {
                        new AnalyticsTracker().sendEventSafely((Application) activity.getApplication(), "ClickEvent", "RateUsSharePromptShown");
                        try {
                            rateUsDialog.dismiss();
                        } catch (Exception e) {
                            // Ignore
                        }

                        shareDialog.show();

                        shareNoThanksButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    new AnalyticsTracker().sendEventSafely((Application) activity.getApplication(), "ClickEvent", "RateUsNotShare");
                                    finish();
                                    System.exit(0);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    ErrorReporter.reportException(e, getApplicationContext());
                                }

                            }
                        });

                        shareSureButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    shareDialog.dismiss();
                                } catch (Exception e) {
                                    // Ignore
                                }
                                try {

                                    new AnalyticsTracker().sendEventSafely((Application) activity.getApplication(), "ClickEvent", "RateShare");
                                    // Builds the share text with the app's store link and shows a
                                    // chooser; the dialog was dismissed first, so declining the
                                    // chooser returns to the home screen.
                                    Intent share = ShareHelper.buildShareIntent(getResources().getString(R.string.share_msg), "https://play.google.com/store/apps/details?id=com.obmetra.news.tech", getApplicationContext());
                                    startActivity(Intent.createChooser(share,
                                            getString(R.string.share_title_summary)));
                                    new AnalyticsTracker().sendEventSafely((Application) getApplication(), "ClickEvent", "ShareSettings");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    ErrorReporter.reportException(e, getApplication());
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    ErrorReporter.reportException(e, getApplication());
                }
            }
        });

    }

    /**
     * Maps each drawer news-source item to a host and display name for openSiteView. Any other id,
     * including the app's own menu items, reaches the default case and does nothing, which is why
     * onNavigationItemSelected can pass every id here.
     */
    private void openNavItemSite(int navItemId) {

        switch (navItemId) {
            case R.id.nav_abc:
                openSiteView("", "");
                break;
            case R.id.nav_bbc:
                openSiteView("", "");
                break;
            case R.id.nav_cnn:
                openSiteView("", "");
                break;
            case R.id.nav_fox:
                openSiteView("", "");
                break;
            case R.id.nav_inc:
                openSiteView("", "Inc.");
                break;
            case R.id.nav_geek:
                openSiteView("", "");
                break;
            case R.id.nav_time:
                openSiteView("", "Time");
                break;
            case R.id.nav_newsweek:
                openSiteView("", "");
                break;
            case R.id.nav_wired:
                openSiteView("", "Wired");
                break;
            case R.id.nav_science_news:
                openSiteView("www.sciencenews.org", "Science News");
                break;
            case R.id.nav_science_daily:
                openSiteView("www.sciencedaily.com", "ScienceDaily");
                break;
            case R.id.nav_gizmodo:
                openSiteView("gizmodo.com", "Gizmodo");
                break;
            case R.id.nav_techcrunc:
                openSiteView("techcrunch.com", "TechCrunch");
                break;
            case R.id.nav_ars:
                openSiteView("arstechnica.com", "Ars Technica");
                break;
            case R.id.nav_mashable:
                openSiteView("mashable.com", "Mashable");
                break;
            case R.id.nav_hackernoon:
                openSiteView("hackernoon.com", "Hackernoon");
                break;
            case R.id.nav_inquisitr:
                openSiteView("www.inquisitr.com", "Inquisitr");
                break;
            case R.id.nav_tnw:
                openSiteView("thenextweb.com", "TheNextWeb");
                break;
            case R.id.nav_qrius:
                openSiteView("qrius.com", "Qrius");
                break;
            case R.id.nav_verge:
                openSiteView("", "The Verge");
                break;
            case R.id.nav_cnet:
                openSiteView("", "CNET");
                break;
            case R.id.nav_endgadget:
                openSiteView("", "Endgadget");
                break;
            case R.id.nav_dezeen:
                openSiteView("", "Dezeen");
                break;
            case R.id.nav_guardian:
                openSiteView("www.theguardian.com", "The Guardian");
                break;
            case R.id.nav_nyt:
                openSiteView("", "New York Times");
                break;
            case R.id.nav_reuters:
                openSiteView("www.reuters.org", "Reuters");
                break;
            case R.id.nav_jazeera:
                openSiteView("www.aljazeera.com", "Al Jazeera");
                break;
            case R.id.nav_washington:
                openSiteView("www.washingtonpost.com", "Washington Post");
                break;
            case R.id.nav_france24:
                openSiteView("", "france24");
                break;
            case R.id.nav_economist:
                openSiteView("www.economist.com", "Economist");
                break;
            case R.id.nav_huffington:
                openSiteView("www.huffingtonpost.com", "Huffington");
                break;
            case R.id.nav_atlantic:
                openSiteView("www.theatlantic.com", "The Atlantic");
                break;
            case R.id.nav_independent:
                openSiteView("www.independent.co.uk", "The Independent");
                break;
            case R.id.nav_goal:
                openSiteView("", "Goal");
                break;
            case R.id.nav_mirror:
                openSiteView("", "Mirror");
                break;
            case R.id.nav_dailymail:
                openSiteView("", "Daily Mail");
                break;
            case R.id.nav_daily_beast:
                openSiteView("www.thedailybeast.com", "Daily Beast");
                break;
            case R.id.nav_medium:
                openSiteView("medium.com", "Medium");
                break;
            case R.id.nav_vice:
                openSiteView("", "Vice");
                break;
            case R.id.nav_buzzfeed:
                openSiteView("", "Buzzfeed");
                break;
            default:
                break;
        }

    }

    /**
     * Opens the site screen with the host, display name and the for-you colour as extras.
     */
    private void openSiteView(String baseUrl, String newsSourceName) {
        Intent intent = new Intent(this, SummarySiteViewActivity.class);
        intent.putExtra("site", baseUrl);
        intent.putExtra("siteName", newsSourceName);
        intent.putExtra("color", getResources().getColor(R.color.for_you_color));
        startActivity(intent);
    }

    private void updateTabPosition(final Intent intent) {
        try {
            synchronized (HomeActivity.this) {
                // Positions leave out the "for_you" page, so every list index is position + 1.
                // Each broadcast carries a sequence number: one more than one ahead of updateCount
                // is re-sent after about 200 ms so the earlier moves land first. With updateCount
                // 3, number 4 applies and 5 waits.
                final int oldPosition = intent.getIntExtra("oldPosition", -1);
                final int newPosition = intent.getIntExtra("newPosition", -1);
                int newUpdateCount = intent.getIntExtra("updateCount", -1);
                if (newUpdateCount > updateCount + 1) {
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(200);
                            } catch (InterruptedException e) {
                            }
                            sendBroadcast(intent);
                        }
                    });
                    thread.start();
                    return;
                }
                updateCount = newUpdateCount;
                // Moves the same entry in tabNames, subscribedCategories and tabColors, then in
                // the adapter on the UI thread, keeping all four aligned. oldPosition 0 and
                // newPosition 2 move index 1 to index 3, so [for_you, a, b, c, categories] becomes
                // [for_you, b, c, a, categories].
                String tabName = tabNames.get(oldPosition + 1);
                tabNames.remove(oldPosition + 1);
                tabNames.add(newPosition + 1, tabName);
                String toMove = subscribedCategories.remove(oldPosition + 1);
                subscribedCategories.add(newPosition + 1, toMove);
                String colorToMove = tabColors.remove(oldPosition + 1);
                tabColors.add(newPosition + 1, colorToMove);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        pagerAdapter.moveTab(oldPosition + 1, newPosition + 1);
                    }
                });
                saveSubscriptions();
            }
        } catch (Exception e) {
            e.printStackTrace();
            ErrorReporter.reportException(e, getApplicationContext());
        }
    }

    @SuppressLint("ResourceType")
    public static void parseCategories(String categoryString, Context context) {
        categoryData = new ConcurrentHashMap<>();
        try {
            JSONArray jsonArray = new JSONArray(categoryString);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = (JSONObject) jsonArray.get(i);
                String categoryName = jsonObject.getString("name");
                categoryData.put(categoryName.toLowerCase(), jsonObject);
            }
        } catch (Exception e) {
            ErrorReporter.reportException(e, context);
            e.printStackTrace();
        }
    }

    @SuppressLint("ResourceType")
    private void updateTabColors(Resources resources) {
        try {
            tabColors = new ArrayList<>();
            String forYouColor = resources.getString(R.color.for_you_color);
            tabColors.add(forYouColor);
            for (String sub : subscribedCategories) {
                if (sub.equals("for_you"))
                    continue;
                JSONObject js = categoryData.get(sub);
                String color_argb = js.getString("color_argb");
                tabColors.add(color_argb);
            }
            String subscriptionsColor = resources.getString(R.color.subscription_color);
            tabColors.add(subscriptionsColor);
        } catch (Throwable throwable) {
            throw rethrowUnchecked(throwable);
        }
    }

    /**
     * Returns a task for the user record. A cached "UserData_<id>" entry that parses completes at
     * once; otherwise the method POSTs user_id to "/users/get". Because userData is a field, once
     * it is set later calls return it without a request.
     */
    private Task<JSONObject> loadUserData(final long userId, final Context context) {
        String json = prefs.getString("UserData_" + userId, null);
        if (json != null) {
            try {
                userData = new JSONObject(json);
                applyCategorySubscriptions(userId);
            } catch (Exception e) {
                e.printStackTrace();
                ErrorReporter.reportException(e, getApplication());
            }
        }

        if (userData == null) {
            JSONObject data = new JSONObject();
            try {
                data.put("user_id", userId);
                return HttpTasksExecutor.execute("/users/get", JSONResult.ResultType.OBJECT, context, HttpTasksExecutor.Method.POST, data).continueWithTask(new Continuation<JSONResult, Task<JSONObject>>() {
                    @Override
                    public Task<JSONObject> then(Task<JSONResult> tasks) {
                        try {
                            // A failed or empty response shows a toast and the loading view, waits
                            // 4 s and calls the method again. Retries go ahead while retryCount is
                            // 0 through 30, so at most 32 requests are sent before the
                            // "GetUserDataException" error.
                            if (tasks.getError() != null || tasks.getResult() == null) {
                                ErrorReporter.reportException(tasks.getError(), getApplication());
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {

                                        Toast.makeText(getApplicationContext(), getString(R.string.unable_to_connect_net), Toast.LENGTH_SHORT).show();

                                    }
                                });
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        loadingView.setVisibility(View.VISIBLE);
                                    }
                                });
                                // Retry after a pause, giving up after 30 attempts
                                Thread.sleep(4000);
                                if (retryCount > 30) {
                                    return Task.forError(new Exception("GetUserDataException"));
                                }
                                retryCount++;
                                return loadUserData(userId, context);
                            } else {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        loadingView.setVisibility(View.GONE);
                                    }
                                });
                            }
                            // The record is only staged here; applyCategorySubscriptions commits
                            // the shared editor, which writes it together with the subscriptions.
                            userData = tasks.getResult().jsonObject;
                            prefsEditor.putString("UserData_" + userId, userData.toString());
                            applyCategorySubscriptions(userId);
                            return Task.forResult(userData);
                        } catch (Throwable throwable) {
                            throw rethrowUnchecked(throwable);
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                return Task.forError(e);
            }

        } else {
            return Task.forResult(userData);
        }
    }

    /**
     * Chooses the subscription source. The locally stored array is used when it is non-empty or
     * when the server record has no "category_subscriptions"; otherwise the server array is used,
     * falling back to the stored string if reading it throws. Unknown names are removed, "for_you"
     * is added in front if absent, and "tabsCount" is list size plus one for the topics page, so
     * [tech, science] gives [for_you, tech, science] and 4.
     */
    private void applyCategorySubscriptions(long userId) {
        if (userData == null) {
            return;
        }
        try {
            // Update subscriptions
            String storedSubscriptions = prefs.getString("CategorySubscriptions_" + HomeActivity.userId, null);

            subscriptions = new JSONArray();
            try {
                if (!TextUtils.isEmpty(storedSubscriptions) || !userData.has("category_subscriptions") || userData.get("category_subscriptions") == null) {
                    subscriptions = new JSONArray(storedSubscriptions);
                    removeUnknownSubscriptions();
                } else {
                    try {
                        subscriptions = userData.getJSONArray("category_subscriptions");
                        removeUnknownSubscriptions();
                    } catch (Exception ee) {
                        ErrorReporter.reportExceptionWithFatal(ee, getApplicationContext(), false);
                        ErrorReporter.reportExceptionWithFatal(new Exception(userData.getString("category_subscriptions")), getApplicationContext(), false);
                        subscriptions = new JSONArray(storedSubscriptions);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                ErrorReporter.reportException(e, getApplication());
            }

            subscribedCategories = AppUtils.toStringList(subscriptions);// Add foryou tab if not exists

            if (!subscribedCategories.contains("for_you")) {
                List<String> newFilters = new ArrayList<>();
                newFilters.add("for_you");
                newFilters.addAll(subscribedCategories);
                subscribedCategories = newFilters;
            }
            prefsEditor.putString("CategorySubscriptions_" + HomeActivity.userId, subscriptions.toString());
            prefsEditor.putInt("tabsCount", subscribedCategories.size() + 1);
            prefsEditor.commit();
            // Announces the new count so receivers of this action can re-read "tabsCount".
            Intent intent = new Intent("android.intent.action.UPDATE_TAB_DOTS_COUNT");
            sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates one NewsListFragment per subscribedCategories entry, numbered from 0, then puts the
     * TopicsFragment last, giving size + 1 pages. It must run after applyCategorySubscriptions and
     * updateTabColors so that tabNames and tabColors line up with the pages.
     */
    public ViewPager setupViewPager(JSONObject userData) {
        fragments = new ArrayList<>();
        int fragmentIndex = 0;

        tabNames = new ArrayList<>();
        for (String sub : subscribedCategories) {
            tabNames.add(sub.toLowerCase());
            fragments.add(NewsListFragment.newInstance(1, sub.toLowerCase(), fragmentIndex++));
        }
        tabNames.add("categories");
        topicsFragment = TopicsFragment.newInstance(2, fragmentIndex++, subscriptions);
        fragments.add(topicsFragment);
        viewPager = findViewById(R.id.news_viewpager);

        pagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), fragments);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(currentPage);
        updateTitle(currentPage);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            // Clears the dot of the old currentPage before updating it, refreshes the title, and
            // enables the speech button only on news pages; the topics page hides it.
            @Override
            public void onPageSelected(int position) {
                resetDot(currentPage);
                selectDot(position);
                currentPage = position;
                updateTitle(currentPage);
                Fragment f = pagerAdapter.getFragment(position);
                if (f instanceof NewsListFragment) {
                    NewsListFragment newsListFragment = (NewsListFragment) f;
                    newsListFragment.updateDotsAnimation(true);
                    if (speechButton != null) {
                        speechButton.setEnabled(true);
                        speechButton.show();
                    }
                } else {
                    if (speechButton != null) {
                        speechButton.setEnabled(false);
                        speechButton.hide();
                    }
                }
            }
        });

        return viewPager;
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {

        try {
            // Handle navigation view item clicks here.
            int id = item.getItemId();

            if (id == R.id.nav_rate) {

                Intent rateintent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.obmetra.news.tech"));
                new AnalyticsTracker().sendEventSafely((Application) getApplication(), "ClickEvent", "RateUs");
                startActivity(rateintent);
            } else if (id == R.id.nav_feedback) {


                sendFeedbackEmail();
            } else if (id == R.id.nav_share) {

                Intent share = ShareHelper.buildShareIntent(getResources().getString(R.string.share_msg), "https://play.google.com/store/apps/details?id=com.obmetra.news.tech", getApplicationContext());
                startActivity(Intent.createChooser(share,
                        getString(R.string.share_title_summary)));
                new AnalyticsTracker().sendEventSafely((Application) getApplication(), "ClickEvent", "ShareSettings");
            } else if (id == R.id.nav_settings) {
                startActivity(new Intent(getApplicationContext(), SettingsActivity.class));
            } else if (id == R.id.nav_astrology) {

                // Opens AstroDetailsActivity until "AstroInitialised" is set; after that the item
                // goes straight to daily content.
                if (prefs.getBoolean("AstroInitialised", false)) {
                    startActivity(new Intent(getApplicationContext(), DailyContentActivity.class));
                } else {
                    startActivity(new Intent(getApplicationContext(), AstroDetailsActivity.class));
                }

            } else if (id == R.id.nav_subscriptions) {
                showSubscriptions();
            } else if (id == R.id.nav_topics) {
                int idx = pagerAdapter.getCount() - 1;
                viewPager.setCurrentItem(idx);
            }

            openNavItemSite(id);
            DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
            drawer.closeDrawer(GravityCompat.START);


        } catch (Exception e) {
            ErrorReporter.reportException(e, activity);
            e.printStackTrace();
        }
        return true;
    }

    @Override
    public void onArticleClick(NewsItem item) {
        Intent intent = null;

        // One random draw picks the ad for each click: above 0.75, about a quarter of clicks,
        // FacebookInterstitialManager runs before the article opens; otherwise AdMobManager runs
        // right after the article starts.
        double random = Math.random();
        if (random > 0.75) {
            FacebookInterstitialManager.showInterstitial(this);
        }

        intent = new Intent(getBaseContext(), SummaryViewActivity.class);
        intent.putExtra("category", item.tag);
        intent.putExtra("position", item.position);


        try {
            // The article screen gets the current page's colour; a missing or unparsable entry
            // only leaves out this extra.
            intent.putExtra("color", Color.parseColor(tabColors.get(currentPage)));
        } catch (Exception e) {
            e.printStackTrace();
        }
        startActivity(intent);
        if (random <= 0.75) {
            AdMobManager.showAd(activity, "HomeActivity");
        }

    }

    @Override
    public void onNewsPageSelected(NewsPageData item) {

    }

    @Override
    public void onTopicSelected(final NewsPageDataWithFlag item) {
        // Ignores empty titles and names already in subscribedCategories. The lower-cased name is
        // added to the stored array, or, when none is stored, to the live list without "for_you",
        // and committed on this thread.
        try {
            final String title = item.title;
            if (TextUtils.isEmpty(title))
                return;
            if (subscribedCategories.contains(title)) {
                return;
            }
            final String categoryName = title.toLowerCase();
            final JSONArray  categoryArray;
            String storedSubscriptions = prefs.getString("CategorySubscriptions_" + userId, null);
            if (!TextUtils.isEmpty(storedSubscriptions)) {
                categoryArray = new JSONArray(storedSubscriptions);
            } else {
                List<String> list = new ArrayList<>();
                if ((subscribedCategories != null) && (subscribedCategories.size() > 0)) {
                    list.addAll(subscribedCategories);
                    list.remove("for_you");
                }
                categoryArray = new JSONArray(list);
            }
            // Stored before the thread starts, so a topic chosen right after this one reads it.
            categoryArray.put(categoryName);
            prefsEditor.putString("CategorySubscriptions_" + userId, categoryArray.toString());
            prefsEditor.commit();

            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Under the activity lock the name goes to the end of subscribedCategories
                        // and tabNames gets it at the same index, just before "categories".
                        // [for_you, a, b] plus c gives idx 3 and tabNames [for_you, a, b, c,
                        // categories]; updateTabColors then rebuilds tabColors to match.
                        synchronized (HomeActivity.this) {
                            if (subscribedCategories == null) {
                                subscribedCategories = new ArrayList<>();
                            }
                            subscribedCategories.add(categoryName);
                            updateTabColors(getResources());
                            final int idx = subscribedCategories.size() - 1;
                            tabNames.add(idx, categoryName);

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Made here: a fragment's lifecycle may only be set up on the main thread
                                    pagerAdapter.addTab(NewsListFragment.newInstance(1, categoryName, idx), idx);
                                }
                            });
                        }


                        // After the lock is released: the dots count is broadcast, the topics page
                        // marks the item as added, "tabsCount" is stored as size + 1, the manager
                        // list is refreshed and UserCategoryHelper is told about the new category.
                        Intent intent = new Intent("android.intent.action.UPDATE_TAB_DOTS_COUNT");
                        sendBroadcast(intent);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                topicsFragment.showSubscriptionAdded(item);
                            }
                        });
                        prefsEditor.putInt("tabsCount", subscribedCategories.size() + 1);
                        prefsEditor.commit();
                        subscriptionsFragment.refreshSubscriptions();
                        UserCategoryHelper.addCategory(categoryName, userId, getApplicationContext());
                    } catch (Exception e) {
                        ErrorReporter.reportException(e, getApplication());
                        e.printStackTrace();
                    }
                }
            });

            thread.start();
        } catch (Exception ee) {
            ee.printStackTrace();
            ErrorReporter.reportException(ee, getApplicationContext());
        }
    }

    @Override
    public void onDotSelected(Object dot) {

    }

    // Throws a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // T is inferred as RuntimeException at each call site and the cast is erased, so the
        // original throwable propagates unchanged. The RuntimeException return type lets callers
        // write "throw rethrowUnchecked(e)", which the compiler accepts as ending that path.
        throw (T) thrown;
    }

    /**
     * Handles tab edits sent from elsewhere in the app. Positions in these broadcasts leave out
     * the "for_you" page, so list indexes are position + 1.
     */
    private class TabChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, final Intent intent) {
            if (intent.getAction().equals("REMOVE_NEWS_TAB")) {
                int position = intent.getIntExtra("position", -1);
                String name = intent.getStringExtra("name");
                // A position of -1 means the extra was missing and nothing changes. Otherwise,
                // under the activity lock, the page is removed at position + 1 from the adapter,
                // tabNames and tabColors, and by name from subscribedCategories; then the dots
                // count, the topics list and the stored subscriptions are refreshed.
                if (position != -1) {
                    try {
                        synchronized (HomeActivity.this) {
                            pagerAdapter.removeTab(position + 1);
                            tabNames.remove(position + 1);
                            Intent dotsCountIntent = new Intent("android.intent.action.UPDATE_TAB_DOTS_COUNT");
                            prefsEditor.putInt("tabsCount", fragments.size());
                            prefsEditor.commit();
                            sendBroadcast(dotsCountIntent);
                            tabColors.remove(position + 1);
                            subscribedCategories.remove(name);

                            // Refreshes the title when the removed page was the current one, or
                            // when the current page now equals the new subscribedCategories size,
                            // which is the topics page's index.
                            if ((position + 1 == currentPage) || (currentPage == subscribedCategories.size())) {
                                updateTitle(currentPage);
                            }

                            topicsFragment.setSubscriptions(new JSONArray(subscribedCategories), getApplicationContext());
                            saveSubscriptions();
                        }

                    } catch (Exception e) {
                        ErrorReporter.reportException(e, getApplicationContext());
                        e.printStackTrace();
                    }
                }
            } else if (intent.getAction().equals("UPDATE_POSITION_TAB")) {
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        updateTabPosition(intent);
                    }
                });
                thread.run();
            }
        }
    }
    /**
     * Lets any component inside the app close this screen by broadcasting "FINISH_ACTIVITY".
     */
    private class FinishReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, final Intent intent) {
            if (intent.getAction().equals("FINISH_ACTIVITY")) {
                HomeActivity.this.finish();
            }
        }
    }
}
