/*
 * Shows one tab of news in a RecyclerView inside a SwipeRefreshLayout, loads its articles through
 * NewsContentHelper and moves a row of dots above the list in and out as the list scrolls.
 * onCreate reads the tab arguments, builds the category list, registers a MOVE_INDEX receiver and
 * starts the first load. onCreateView builds the views and a NewsAdapter over the shared articles
 * list. onResume loads when the list is empty, or reloads when the stored update time is more than
 * 120 minutes old. Each completed load clears and refills that list on the UI thread and then
 * attaches a fresh NewsAdapter.
 */
package com.obmetra.news.tech.elements;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.obmetra.news.tech.R;
import com.obmetra.news.tech.ads.AppUtils;
import com.obmetra.news.tech.ads.EmojiStore;
import com.obmetra.news.tech.ads.ErrorReporter;
import com.obmetra.news.tech.ads.LocaleHelper;
import com.obmetra.news.tech.analytics.NewsContentHelper;
import com.obmetra.news.tech.elements.model.NewsItem;
import com.obmetra.news.tech.widgets.ResourceImageView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A fragment representing a list of Items.
 * <p/>
 * Activities containing this fragment MUST implement the {@link OnListFragmentInteractionListener}
 * interface.
 */
public class NewsListFragment extends Fragment {

    /**
     * Set from the column-count argument in onCreate: 1 or less gives a linear list, and anything
     * higher gives a grid with that many columns.
     */
    private int columnCount = 1;
    private OnListFragmentInteractionListener listener;
    /**
     * The single list every NewsAdapter here is built on. loadArticles clears and refills it
     * instead of replacing it, so an adapter that is already attached sees the same object.
     */
    private List<NewsItem> articles = new ArrayList<>();
    private String tab;
    private int tabIndex;
    /**
     * Taken from getActivity() in onCreate. The load callbacks and background threads post to the
     * UI thread through it.
     */
    private Activity activity;
    /**
     * lastItemCount is the list size when an adapter was last attached, and MoveIndexReceiver uses
     * it to bound its scroll target. lastFirstVisible stays -1 until updateDotsAnimation records a
     * first visible position.
     */
    private int lastItemCount, lastFirstVisible = -1;
    private int savedDotsHeight;

    private MoveIndexReceiver moveIndexReceiver;
    private View rootView;
    private SwipeRefreshLayout swipeRefresh;
    private ResourceImageView loadingImage;
    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    private ResourceImageView contentLoadingImage;
    private View appBarLayout;
    private LinearLayout dotsLayout;
    /**
     * Built in onCreate from the tab argument and passed to every load and to the cache key for
     * the stored update time.
     */
    private List<String> categories;

    /**
     * Static, so every instance of this fragment shares one shown or hidden state rather than
     * keeping one per tab.
     */
    private static boolean dotsShown = true;
    private int scrollOffset = 0;
    /**
     * -1 until the first scroll event measures dotsLayout; both animations scale the top margin by
     * it.
     */
    private int dotsHeight = -1;
    /**
     * -1 until the first toggle. updateDotsAnimation ignores calls that come within 500 ms of the
     * last toggle.
     */
    private long lastToggleTime = -1;
    private Animation hideAnimation, showAnimation;


    /**
     * These keys must match the ones read in onCreate(Bundle).
     */
    public static NewsListFragment newInstance(int columnCount, String tabKey, int tabIndex) {
        NewsListFragment fragment = new NewsListFragment();
        Bundle args = new Bundle();
        args.putInt("column-count", columnCount);
        args.putString("tab", tabKey);
        args.putInt("tabIndex", tabIndex);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnListFragmentInteractionListener) {
            listener = (OnListFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach. A NewsAdapter created after this gets null, and its row taps then do
        // nothing.
        listener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.news_item_fragment_list, container, false);

        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayout);
        // The list sits inside the refresh layout, so setLoadingVisible hides the list whenever it
        // hides swipeRefresh.
        recyclerView = (RecyclerView) swipeRefresh.findViewById(R.id.newsListView);

        loadingImage = (ResourceImageView) rootView.findViewById(R.id.news_loading);
        contentLoadingImage = (ResourceImageView) rootView.findViewById(R.id.news_content_loading);

        // Builds hideAnimation and showAnimation before the scroll listener below can start them.
        initAnimations();

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Measured on the first scroll, once layout has given dotsLayout a height;
                // savedDotsHeight keeps the same value.
                if (dotsHeight == -1) {
                    dotsHeight = dotsLayout.getHeight();
                    savedDotsHeight = dotsHeight;
                }
                // Movements of 2 dp or less per event do not reach updateDotsAnimation.
                if (Math.abs(dy) > AppUtils.dpToPx(2, getResources())) {
                    updateDotsAnimation(false);
                }
            }
        });

        // Set the adapter
        Context context = recyclerView.getContext();
        // onCreate runs before this and has already set columnCount from the arguments.
        if (columnCount <= 1) {
            layoutManager = new LinearLayoutManager(context);
            recyclerView.setLayoutManager(layoutManager);
            ((LinearLayoutManager) layoutManager).findFirstVisibleItemPosition();
        } else {
            layoutManager = new GridLayoutManager(context, columnCount);
            recyclerView.setLayoutManager(layoutManager);
            ((GridLayoutManager) layoutManager).findFirstVisibleItemPosition();
        }
        // Built on the fragment's own articles list, which may still be empty; each completed load
        // attaches a fresh adapter over the same list.
        recyclerView.setAdapter(new NewsAdapter(articles,
                activity.getSharedPreferences("data", Context.MODE_PRIVATE),
                listener));

        recyclerView.invalidate();
        recyclerView.setHasFixedSize(true);
        // Recorded so that MoveIndexReceiver bounds its scroll target by the count this adapter
        // was built with.
        lastItemCount = articles.size();

        loadingImage.loadResource();
        contentLoadingImage.loadResource();

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull refresh reloads with forceRefresh true and initialMode false.
                loadArticles(categories, true, false);
                scrollOffset = 0;
                // After 15 seconds, if the pull spinner is still showing, it is stopped and the
                // list is shown again, whether or not the load has finished.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(15000);
                        } catch (InterruptedException e) {
                        }

                        try {
                            if (activity != null) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Checked on the UI thread, so a refresh that the load
                                        // callback has already ended is left alone.
                                        if (swipeRefresh.isRefreshing()) {
                                            swipeRefresh.setRefreshing(false);
                                            setLoadingVisible(false);
                                        }
                                    }
                                });
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                            ErrorReporter.reportException(e, NewsListFragment.this.getContext());
                        }
                    }

                }).start();
            }

        });
        return rootView;
    }

    private void initAnimations() {
        // Slides dotsLayout up by its own height while fading it out. With dotsHeight 60 at t 0.5,
        // the top margin is -30 and the alpha is 0.5; it ends at -60 and alpha 0.
        hideAnimation = new Animation() {
            @Override
            protected void applyTransformation(float t, Transformation transformation) {
                LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) dotsLayout.getLayoutParams();
                p.topMargin = -(int) (dotsHeight * t);
                dotsLayout.setLayoutParams(p);
                dotsLayout.setAlpha(1 - t);
            }
        };
        hideAnimation.setDuration(250);

        // The reverse slide: at t 0 the margin is -dotsHeight and the alpha is 0. With a height of
        // 60 it is -30 at t 0.5, and at t 1 it is 0 and fully opaque.
        showAnimation = new Animation() {
            @Override
            protected void applyTransformation(float t, Transformation transformation) {
                LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) dotsLayout.getLayoutParams();
                p.topMargin = (int) (dotsHeight * (t - 1));
                dotsLayout.setLayoutParams(p);
                dotsLayout.setAlpha(t);
            }
        };
        showAnimation.setDuration(250);
    }

    /**
     * Toggles only the small content spinner; the list stays visible.
     */
    private void setContentLoadingVisible(boolean visible) {
        try {
            if (contentLoadingImage != null) {
                if (visible) {
                    contentLoadingImage.setVisibility(View.VISIBLE);
                } else {
                    contentLoadingImage.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            ErrorReporter.reportException(e, activity);
            e.printStackTrace();
        }
    }

    /**
     * Swaps the full-screen loading image with the refresh layout that holds the list, so only one
     * of the two shows at a time.
     */
    private void setLoadingVisible(boolean visible) {
        try {
            if (loadingImage != null) {
                if (visible) {
                    loadingImage.setVisibility(View.VISIBLE);

                    swipeRefresh.setVisibility(View.GONE);
                } else {
                    loadingImage.setVisibility(View.GONE);
                    swipeRefresh.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception e) {
            ErrorReporter.reportException(e, activity);
            e.printStackTrace();
        }
    }

    /**
     * Gathers the article ids for EmojiStore.applyEmojisForArticles and caches the emojis of each
     * item that has extra data under its numeric id along the way. A NumberFormatException from
     * caching skips that item's cache but keeps its id. Any exception outside that inner catch
     * ends the loop, and the ids gathered so far are returned.
     */
    private List<Long> collectIds(List<NewsItem> articles, Context context) {
        List<Long> ids = new ArrayList<>();
        try {
            for (NewsItem item : articles) {
                ids.add(Long.valueOf(item.id));

                if (item.extra != null) {
                    try {
                        EmojiStore.cacheArticleEmojis(item.extra, Long.valueOf(item.id).longValue(), context);
                    } catch (NumberFormatException e) {
                        ErrorReporter.reportException(e, context);
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            ErrorReporter.reportException(e, context);
            e.printStackTrace();
        }
        return ids;
    }

    @Override
    public void onResume() {
        super.onResume();

        try {
            // An empty list means nothing has loaded yet, so a full initial load runs with the
            // loading screen.
            if (articles.size() == 0) {
                loadArticles(categories, true, true);
            } else {
                setLoadingVisible(false);
                // The categories' cache key plus _Time, the same key the follow-up load in
                // onCreate checks.
                String timeKey = NewsContentHelper.buildCacheKey(categories) + "_Time";

                long updateTime = getContext().getSharedPreferences("data",
                        Context.MODE_PRIVATE).getLong(timeKey, -1);
                if (updateTime != -1) {
                    long passedTime = (System.currentTimeMillis() - updateTime);

                    // Whole minutes since the stored update; 121 or more forces a reload. For
                    // example, 7,260,000 ms is 121 minutes. A missing key (-1) skips the check
                    // entirely.
                    int min = (int) (passedTime / DateUtils.MINUTE_IN_MILLIS);
                    if (min > 120) {
                        loadArticles(categories, true, false);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            ErrorReporter.reportException(e, getContext());
        }
    }

    public List<NewsItem> getArticles() {
        return articles;
    }

    /**
     * Starts a load through NewsContentHelper, passing 100 and forceRefresh on to it. The returned
     * task yields true only when the list was replaced while recyclerView existed. With
     * initialMode and an empty list it shows the full-screen loader; otherwise a forced load
     * outside a pull refresh shows the small content spinner.
     */
    private bolts.Task<Boolean> loadArticles(List<String> categories, final boolean forceRefresh,
                                          final boolean initialMode) {
        if (initialMode && activity != null && articles.size() == 0) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setLoadingVisible(true);
                }
            });
        } else if (forceRefresh && !swipeRefresh.isRefreshing()) {
            // A pull refresh already shows its own spinner, so the content spinner is used only
            // for forced loads started elsewhere, such as the stale-time checks.
            System.out.println("Content loading true..");
            setContentLoadingVisible(true);
        } else {
            setContentLoadingVisible(false);
        }
        bolts.Task<List<NewsItem>> articlesTask = NewsContentHelper
                .loadArticles(categories, tabIndex, getContext(), activity, tab, 100, forceRefresh);
        // Runs on the UI thread: it refills the list the adapter shows and touches the views.
        return articlesTask.continueWith(new bolts.Continuation<List<NewsItem>, Boolean>() {
            @Override
            public Boolean then(bolts.Task<List<NewsItem>> t) {
                // Both loaders are hidden whatever the result, including on error.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setLoadingVisible(false);
                        setContentLoadingVisible(false);
                    }
                });
                // The list is replaced only when t.getError() is null and t.getResult() is not
                // null. Otherwise t.getError() is passed to reportExceptionWithFatal and false is
                // returned.
                if (t.getError() == null && t.getResult() != null) {
                    NewsListFragment.this.articles.clear();
                    NewsListFragment.this.articles.addAll(t.getResult());
                    // NewsAdapter reads each item's place in this list.
                    for (int i = 0; i < articles.size(); i++) {
                        articles.get(i).position = i;
                    }

                    // collectIds caches each article's emoji data before applyEmojisForArticles
                    // gets the id list.
                    EmojiStore.applyEmojisForArticles(NewsListFragment.this.collectIds(
                            NewsListFragment.this.articles, getContext()), activity);

                    if (recyclerView != null) {
                        try {
                            // A missing fade_out resource is reported as non-fatal, and the swap
                            // goes ahead without that animation.
                            Animation a = null;
                            try {
                                a = AnimationUtils.loadAnimation(activity, R.anim.fade_out);
                            } catch (Resources.NotFoundException r) {
                                ErrorReporter.reportExceptionWithFatal(r, getContext(), false);
                                r.printStackTrace();
                            }
                            if (a != null) {
                                swipeRefresh.setAnimation(a);
                            }

                            // After a 50 ms pause, the fade_in animation is set and a new
                            // NewsAdapter is attached on the UI thread. That step also ends any
                            // pull refresh that is still spinning.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        Thread.sleep(50);
                                    } catch (InterruptedException e) {
                                        //Do nothing
                                    }
                                    if (activity != null) {
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    Animation b = AnimationUtils.loadAnimation(activity, R.anim.fade_in);
                                                    swipeRefresh.setAnimation(b);
                                                } catch (Resources.NotFoundException r) {
                                                    ErrorReporter.reportExceptionWithFatal(r,
                                                            getContext(), false);
                                                    r.printStackTrace();
                                                }
                                                if (swipeRefresh.isRefreshing()) {
                                                    swipeRefresh.setRefreshing(false);
                                                    setLoadingVisible(false);
                                                }

                                                if (recyclerView != null) {
                                                    // The list was cleared and refilled with no notify
                                                    // calls, so a fresh adapter over the same list is
                                                    // what makes every row bind again, view types
                                                    // included.
                                                    recyclerView.setAdapter(new NewsAdapter(articles,
                                                            activity.getSharedPreferences("data",
                                                                    Context.MODE_PRIVATE), listener));
                                                    recyclerView.invalidate();
                                                    recyclerView.setHasFixedSize(true);
                                                    // Updated to the refilled size, so MoveIndexReceiver
                                                    // bounds its scrolls by the new count.
                                                    lastItemCount = articles.size();
                                                }
                                            }
                                        });
                                    }
                                }
                            }).start();
                        } catch (Exception e) {
                            e.printStackTrace();
                            ErrorReporter.reportException(e, activity);
                        }

                        return true;
                    }
                } else {
                    ErrorReporter.reportExceptionWithFatal(t.getError(), NewsListFragment.this.getContext(), false);
                }
                return false;
            }
        }, bolts.Task.UI_THREAD_EXECUTOR);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set here, before onCreateView, which needs it for the adapter's preferences.
        activity = getActivity();

        // dotsLayout and appBarLayout belong to the host activity, not to this fragment's view, so
        // they are looked up there.
        dotsLayout = (LinearLayout) activity.findViewById(R.id.dotsFragmentLayout);
        appBarLayout = activity.findViewById(R.id.app_bar_layout);
        if (getArguments() != null) {
            moveIndexReceiver = new MoveIndexReceiver();
            // Registered only when arguments exist. onDestroy() unregisters it and catches the
            // failure when nothing was registered.
            getActivity().registerReceiver(moveIndexReceiver,
                    new IntentFilter("MOVE_INDEX"));

            columnCount = getArguments().getInt("column-count");
            tab = getArguments().getString("tab");
            tabIndex = getArguments().getInt("tabIndex");
            // The for_you tab combines fixed categories with its own key, and uses a longer list
            // when currentLanguage contains en. Any other tab uses only its own name.
            if (tab.equals("for_you")) {
                if (LocaleHelper.currentLanguage.contains("en")) {
                    categories = Arrays.asList("technology", "science", "space", "computers", "particle", tab);
                } else {
                    categories = Arrays.asList("technology", "science", tab);
                }
            } else {
                categories = Arrays.asList(tab);
            }

            // The first load passes forceRefresh false. When it finishes, a stored update time more
            // than 120 minutes old starts a second load with forceRefresh true, on the UI thread,
            // where the view it touches has been created by then.
            bolts.Task<Boolean> firstLoad = loadArticles(categories, false, true);
            final String timeKey = NewsContentHelper.buildCacheKey(categories) + "_Time";
            final SharedPreferences prefs = getContext().getSharedPreferences("data", Context.MODE_PRIVATE);

            firstLoad.continueWith(new bolts.Continuation<Boolean, Object>() {
                @Override
                public Object then(bolts.Task<Boolean> t) {
                    long updateTime = prefs.getLong(timeKey, -1);
                    if (updateTime != -1) {
                        long passedTime = (System.currentTimeMillis() - updateTime);

                        int min = (int) (passedTime / DateUtils.MINUTE_IN_MILLIS);
                        if (min > 120) {
                            loadArticles(categories, true, false);
                        }
                    }

                    return null;
                }
            }, bolts.Task.UI_THREAD_EXECUTOR);
        } else {
            // Without arguments, tab and categories stay unset, so the activity's back action runs
            // instead of a load.
            activity.onBackPressed();
        }
    }

    @Override
    public void onDestroy() {
        try {
            getActivity().unregisterReceiver(moveIndexReceiver);
        } catch (Exception e) {
            ErrorReporter.reportExceptionWithFatal(e, getActivity(), false);
            e.printStackTrace();
        }
        super.onDestroy();
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnListFragmentInteractionListener {
        void onArticleClick(NewsItem item);
    }

    /**
     * Scrolls this fragment's list when a MOVE_INDEX broadcast names this tab in its category
     * extra. With lastItemCount 20, index 10 scrolls to 12, index 16 to 18, and index 17 or above
     * scrolls to that index unchanged. A missing index (-1) does nothing.
     */
    private class MoveIndexReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("MOVE_INDEX")) {
                String tabName = intent.getStringExtra("category");
                if (recyclerView != null && tab != null && tab.equals(tabName)) {
                    int newIndex = intent.getIntExtra("index", -1);

                    if (newIndex != -1) {
                        int index = newIndex;
                        if (newIndex < lastItemCount - 3) {
                            index = newIndex + 2;
                        }
                        recyclerView.scrollToPosition(index);
                    }
                }
            }
        }
    }

    public int getFirstVisiblePosition() {
        // GridLayoutManager is a subclass of LinearLayoutManager, so both managers set in
        // onCreateView take this first branch.
        if (layoutManager instanceof LinearLayoutManager) {
            return ((LinearLayoutManager) layoutManager).findFirstVisibleItemPosition();
        } else {
            return ((GridLayoutManager) layoutManager).findFirstVisibleItemPosition();
        }
    }

    /**
     * Calls within 500 ms of the last toggle do nothing. An unchanged first visible row also does
     * nothing unless ignoreIndex is set, and ignoreIndex blocks hiding, so such a call can only
     * show the dots. With the dots shown, the first visible row moving from 0 to 1 hides them;
     * with them hidden, moving from 2 back to 1 shows them.
     */
    public void updateDotsAnimation(boolean ignoreIndex) {

        try {
            if (lastToggleTime == -1 ||
                    System.currentTimeMillis() - lastToggleTime >= 500) {
                int firstVisible = getFirstVisiblePosition();

                if (lastFirstVisible == -1 || ignoreIndex ||
                        (firstVisible - lastFirstVisible != 0)) {

                    if (firstVisible > 0 && dotsShown && !ignoreIndex) {
                        dotsLayout.clearAnimation();
                        dotsLayout.startAnimation(hideAnimation);

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            // The app bar gets a 5 dp elevation while the dots are hidden and 0
                            // when they show, on API level 21 and above only.
                            appBarLayout.setElevation(AppUtils.dpToPx(5, getResources()));
                        }

                        dotsShown = false;
                        lastToggleTime = System.currentTimeMillis();
                    } else if (firstVisible < 2 && !dotsShown) {

                        dotsLayout.clearAnimation();
                        dotsLayout.startAnimation(showAnimation);

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            appBarLayout.setElevation(0);
                        }

                        dotsShown = true;
                        lastToggleTime = System.currentTimeMillis();
                    }

                    // Recorded even when nothing toggled, so the next call compares against the
                    // latest row.
                    lastFirstVisible = firstVisible;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Wrapped so that the report carries the DotsFragmentInteract label.
            ErrorReporter.reportException(new Exception("DotsFragmentInteract", e), activity);
        }
    }

}
