/*
 * Backs a list of NewsItem rows with two layouts, chosen by whether an item has a video URL, and
 * stores each row's child views in a holder kept as the view's tag. Binding fills the text and
 * limits the summary lines by the screen height captured at construction. It then loads either the
 * top image or the video page and shows the like state read from the "data" preferences. It wires
 * clicks to the activity's openArticle, the site list, liking and sharing, and finally builds a
 * small emoji row from EmojiStore counts. The compact flag and the single confirmPending flag are
 * shared by every row.
 */
package com.obmetra.news.tech.elements;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Build;
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obmetra.news.tech.Application;
import com.obmetra.news.tech.R;
import com.obmetra.news.tech.SummarySiteViewActivity;
import com.obmetra.news.tech.SummaryViewActivity;
import com.obmetra.news.tech.ads.AppUtils;
import com.obmetra.news.tech.ads.EmojiStore;
import com.obmetra.news.tech.ads.ErrorReporter;
import com.obmetra.news.tech.analytics.AnalyticsTracker;
import com.obmetra.news.tech.elements.model.EmojiItem;
import com.obmetra.news.tech.elements.model.NewsItem;
import com.obmetra.news.tech.tagging.TagManager;
import com.obmetra.news.tech.widgets.RemoteImageView;

import java.util.List;

/**
 * The list adapter for news summaries. An item with an empty videoUrl uses the plain layout;
 * otherwise videoUrl is loaded into the row's WebView.
 */
public class SummaryAdapter extends BaseAdapter implements View.OnClickListener {
    private final SummaryViewActivity activity;
    private final List<NewsItem> items;
    private LayoutInflater inflater;
    /**
     * Opened once as the private "data" file. It supplies the likes list and CurrentTheme on every
     * bind, and it is handed to AppUtils and TagManager for likes, read history and tags.
     */
    private final SharedPreferences preferences;
    /**
     * Display height in pixels when the adapter was built. It is not read again, so after a
     * rotation the line limits in bindItem still use the old value.
     */
    private final int screenHeight;
    /**
     * When true, bindItem neither colours the site, time and author as links nor makes the data
     * row open the site list.
     */
    private boolean compact;
    /**
     * One flag for all rows: the first image tap on any row sets it and only hides the keyboard.
     * Nothing in this class clears it, so every later image tap on any row opens the article.
     */
    private boolean confirmPending;

    public SummaryAdapter(List<NewsItem> items, SummaryViewActivity activity){
        this.items = items;
        this.activity = activity;
        inflater = LayoutInflater.from(activity);
        preferences = activity.getSharedPreferences("data", Context.MODE_PRIVATE);
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        screenHeight = size.y;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Ids are parsed from the item's string id, so a non-numeric id throws
        // NumberFormatException; hasStableIds relies on these values.
        return Long.parseLong(items.get(i).id);
    }

    @Override
    public void onClick(View view) {
    }

    @Override
    public int getViewTypeCount() {
        // ListView requires getItemViewType to return values from 0 to this count minus one; the
        // two values used are 0 and 1.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Returns 0 for an item with an empty or null videoUrl and 1 otherwise; getView and
        // bindItem repeat the same test.
        return TextUtils.isEmpty(items.get(position).videoUrl) ? 0 : 1;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        boolean articleHasVideo = !TextUtils.isEmpty(items.get(position).videoUrl);
        SummaryViewHolder holder;
        View v;
        if (view==null) {
            holder = new SummaryViewHolder();
            // A reused view comes from the same view type, so it already has the right layout.
            if (TextUtils.isEmpty(items.get(position).videoUrl)){
                v = inflater.inflate(R.layout.layout_news_summary_item, parent, false);
            } else {
                v = inflater.inflate(R.layout.layout_news_summary_video_item, parent, false);
            }
            holder.rootView = v;
            holder.imageView = (RemoteImageView) v.findViewById(R.id.article_top_image);
            holder.titleView = (TextView) v.findViewById(R.id.content_news_title);
            holder.summaryView = (TextView) v.findViewById(R.id.content_news_summary);
            holder.siteView = (TextView) v.findViewById(R.id.content_site);
            holder.dataLayout = (View) v.findViewById(R.id.content_data);
            holder.timeView = (TextView) v.findViewById(R.id.content_time);
            holder.authorView = (TextView) v.findViewById(R.id.content_author);
            holder.shareButton = (View) v.findViewById(R.id.share_button_summary);
            holder.likeButton = (View) v.findViewById(R.id.like_button_summary);
            holder.authorDot = (View) v.findViewById(R.id.author_dot);
            holder.summaryBox = v.findViewById(R.id.news_summary_box);
            holder.emojiList = (RecyclerView)v.findViewById(R.id.emojisListView);
            // Only the video layout is asked for a WebView, so plain rows keep a null videoView,
            // and bindItem touches it only when hasVideo is true.
            if (articleHasVideo) {
                holder.videoView = (WebView) v.findViewById(R.id.article_top_video);
            }
            // The holder rides on the view, so a recycled view skips the findViewById lookups.
            v.setTag(holder);
        } else {
            holder = (SummaryViewHolder)view.getTag();
            v = view;
        }
        bindItem(holder, position, articleHasVideo);

        return v;
    }

    public void saveReadArticle(int position){
        // Marks the item at this adapter position as read, using the same preferences file as the
        // like state.
        AppUtils.saveReadArticle(items.get(position), preferences, activity);
    }

    static class SummaryViewHolder {
        View rootView;
        TextView titleView;
        TextView summaryView;
        RemoteImageView imageView;
        TextView siteView;
        View dataLayout;
        TextView timeView;
        TextView authorView;
        /**
         * The item last bound to this holder; click listeners read it at tap time.
         */
        NewsItem item;
        View likeButton;
        View shareButton;
        View authorDot;
        WebView videoView;
        View summaryBox;
        RecyclerView emojiList;
    }

    private void bindEmojis(RecyclerView emojiList, List<EmojiItem> emojis, long articleId, Context context) {
        // With null counts, the row's RecyclerView keeps whatever adapter it already had.
        if (emojis !=null) {
            try {
                // More than five counts keeps only the last five; for example, eight counts bind
                // indices 3 to 7. subList is a view backed by the original list.
                boolean showMore = emojis.size() > 5;
                EmojiAdapter emojiAdapter = showMore
                        ? new EmojiAdapter(emojis.subList(emojis.size() - 5, emojis.size()), context, articleId)
                        : new EmojiAdapter(emojis, context, articleId);
                emojiList.setAdapter(emojiAdapter);
                emojiList.invalidate();
            } catch (Exception e) {
                ErrorReporter.reportException(new Exception("EmojiException", e), context);
                e.printStackTrace();
            }
        }
    }

    private void bindItem(final SummaryViewHolder holder, int position, boolean hasVideo) {
        // Any exception in binding is reported and the remaining steps are skipped, so a row can
        // be left partly bound, for example when a title is null.
        try{
            Typeface openSans = Typeface.createFromAsset(holder.rootView.getResources().getAssets(), "fonts/OpenSans-Regular.ttf");
            holder.item = items.get(position);
            if (hasVideo) {
                try {
                    holder.videoView.getSettings().setJavaScriptEnabled(true);
                    holder.videoView.getSettings().setPluginState(WebSettings.PluginState.ON);
                    holder.videoView.setWebViewClient(new WebViewClient() {
                        @Override
                        public void onPageFinished(WebView view, String url) {
                            super.onPageFinished(view, url);
                        }

                        @Override
                        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                            // On any load error, the WebView is sent to a page bundled in the
                            // app's assets instead.
                            holder.videoView.loadUrl("file:///android_asset/www/myerrorpage.html");
                        }

                        @Override
                        public boolean shouldOverrideUrlLoading(WebView view, String url) {
                            // Links containing http load in this same WebView and all others are
                            // dropped; returning true means the WebView never navigates on its
                            // own.
                            if (url.contains("http")) {
                                view.loadUrl(url);
                            }
                            return true;
                        }
                    });
                    holder.videoView.setWebChromeClient(new WebChromeClient());

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        // chromium, enable hardware acceleration
                        holder.videoView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                    } else {
                        // older android version, disable hardware acceleration
                        holder.videoView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                    }
                    holder.videoView.getSettings().setMediaPlaybackRequiresUserGesture(false);
                    // Settings and clients are applied before loadUrl so they cover this load; a
                    // recycled row applies them again and loads its new item's video.
                    holder.videoView.loadUrl(holder.item.videoUrl);
                } catch (Exception e){
                    ErrorReporter.reportException(new Exception("VideoException", e), holder.rootView.getContext());
                    e.printStackTrace();
                }
            }
            // Long titles leave less room for the summary
            int correctionOffset = 2;
            String title = items.get(position).title;
            holder.titleView.setText(title);
            holder.summaryView.setText(items.get(position).summary);
            holder.summaryView.setTypeface(openSans);
            // Titles of up to 90 characters cost one line and longer ones cost two. For example, a
            // 100-character title on a 1200-pixel screen gives 8 minus 2 = 6 summary lines.
            if (title.length() <= 90) {
                correctionOffset = 1;
            }
            // A height of 3000 or more, or a height of 0, skips setMaxLines, so the layout's own
            // limit stays. Since screenHeight never changes, a recycled row always falls in the
            // same branch.
            if (screenHeight>0) {
                if (screenHeight < 1000) {
                    holder.summaryView.setMaxLines(7 - correctionOffset);
                } else if (screenHeight < 1500) {
                    holder.summaryView.setMaxLines(8 - correctionOffset);
                } else if (screenHeight < 2000) {
                    holder.summaryView.setMaxLines(9 - correctionOffset);
                } else if (screenHeight < 2500) {
                    holder.summaryView.setMaxLines(12 - correctionOffset);
                } else if (screenHeight < 3000) {
                    holder.summaryView.setMaxLines(14 - correctionOffset);
                }
            }
            if (!compact) {
                int linkColor = activity.getResources().getColor(R.color.blue_link);
                holder.siteView.setTextColor(linkColor);
                holder.timeView.setTextColor(linkColor);
                holder.authorView.setTextColor(linkColor);
            }
                if (!hasVideo) {
                    // Video rows load no image; the placeholder is derived from the item id.
                    holder.imageView.loadImage(
                            items.get(position).imageUrl,
                            AppUtils.getPlaceholderDrawable(holder.item.id, holder.rootView.getContext()));
                }

            String dateString = AppUtils.formatTimeAgo(items.get(position).publishTime, holder.rootView.getContext(), false, position);
            holder.timeView.setText(dateString);
            holder.siteView.setText(items.get(position).publisherName);
            String sourceName = items.get(position).sourceName;
            if (TextUtils.isEmpty(sourceName)) {
                // INVISIBLE keeps the dot's space, and the text is cleared because a recycled row
                // may still show the previous item's author.
                holder.authorDot.setVisibility(View.INVISIBLE);
                holder.authorView.setText("");
            } else {
                holder.authorDot.setVisibility(View.VISIBLE);
                holder.authorView.setText(sourceName);
            }

            // The liked list is read from preferences on each bind, so a like toggled elsewhere
            // shows the next time the row is bound.
            List<String> likes = AppUtils.toStringList(AppUtils.getLikes(preferences));
            boolean liked = likes.contains(holder.item.id);
            // Defaults to light when no theme has been saved.
            String currentTheme = preferences.getString("CurrentTheme", "light");
            if (liked){
                AppUtils.setLikeIcon(holder.likeButton, true, currentTheme, holder.rootView.getContext());
            }
            else{
                AppUtils.setLikeIcon(holder.likeButton, false, currentTheme, holder.rootView.getContext());
            }
            bindActionButtons(holder, holder.item, holder.rootView.getContext());
            // Listeners are set on every bind and read holder.item at tap time, so a recycled row
            // opens its current article.
            holder.summaryBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (SummaryAdapter.this.activity!=null) {
                        SummaryAdapter.this.activity.openArticle(holder.item);
                    }
                }
            });
            holder.titleView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (SummaryAdapter.this.activity!=null) {
                        SummaryAdapter.this.activity.openArticle(holder.item);
                    }
                }
            });
            if (!hasVideo) {
                holder.imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (activity != null) {
                            if (!confirmPending) {
                                confirmPending = true;
                                AppUtils.hideKeyboard(activity);
                            } else {
                                SummaryAdapter.this.activity.openArticle(holder.item);
                            }
                        }
                    }
                });
            }
            if (!compact) {
                holder.dataLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens the site list, passing publisher, publisherName and the
                        // for_you_color value as extras.
                        Intent dataIntent = new Intent(activity, SummarySiteViewActivity.class);
                        dataIntent.putExtra("site", holder.item.publisher);
                        dataIntent.putExtra("siteName", holder.item.publisherName);
                        dataIntent.putExtra("color", activity.getResources().getColor(R.color.for_you_color));
                        activity.startActivity(dataIntent);

                    }
                });
            }
            // Long.valueOf parses the string id; a non-numeric id throws and is caught by the
            // outer handler, leaving the emoji row unbound.
            List<EmojiItem> emojis = EmojiStore.getEmojiCounts(Long.valueOf(holder.item.id), holder.rootView.getContext());
            bindEmojis(holder.emojiList, emojis, Long.valueOf(holder.item.id), holder.rootView.getContext());

        } catch (Exception e){
            e.printStackTrace();
            ErrorReporter.reportException(e, null);
        }
    }

    private void bindActionButtons(final SummaryViewHolder holder, final NewsItem item, final Context context) {
        holder.likeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The id comes from the item bound when the listener was made. It matches
                // holder.item because both listeners are replaced on every bind.
                AppUtils.toggleLike(item.id, holder.likeButton, holder.item.tags, preferences, context);
                try {
                    // Analytics runs after the like is toggled, and any failure in it is ignored.
                    new AnalyticsTracker().sendEventSafely(((Application)activity.getApplication()),
                            "ClickEvent", "Article Liked:" + item.title);
                } catch (Exception ignored){
                }
            }
        });

        holder.shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sharing happens first, then tag recording and analytics, each with its own catch
                // so a failure in one does not stop the next.
                AppUtils.shareArticleWithImage(holder.item.title, holder.imageView, holder.item.id, context);
                try{
                    TagManager.recordTags(preferences, holder.item.id, holder.item.tags, "share", context);
                } catch (Exception e){
                    ErrorReporter.reportException(e, context);
                    e.printStackTrace();
                }

                try {
                    new AnalyticsTracker().sendEventSafely(((Application)activity.getApplication()), "ClickEvent", "Article Shared FlipAdapter:" + item.title);
                } catch (Exception ignored){
                }
            }
        });
    }

    public void setCompact(boolean compact) {
        // Does not notify the list, so rows already shown change only when they are next bound.
        this.compact = compact;
    }

    @Override
    public boolean hasStableIds() {
        // Ids come from getItemId's parsed item ids, so each id stays with its item when the list
        // order changes.
        return true;
    }


}
