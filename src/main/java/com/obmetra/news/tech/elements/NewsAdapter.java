/*
 * Binds NewsItem entries from a shared list into RecyclerView rows and picks a normal or an
 * expanded row layout for each position. getItemViewType returns 10 for the expanded layout,
 * deciding from the stored CurrentAvgScore preference and each item's isTop and readCount, and
 * onCreateViewHolder inflates the matching layout. onBindViewHolder fills in the title face, the
 * image with a placeholder, the relative time and the publisher. Row taps go to the fragment's
 * OnListFragmentInteractionListener, and where the layout has a share button it shares the
 * article.
 */
package com.obmetra.news.tech.elements;

import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obmetra.news.tech.R;
import com.obmetra.news.tech.ads.AppUtils;
import com.obmetra.news.tech.ads.ErrorReporter;
import com.obmetra.news.tech.elements.model.NewsItem;
import com.obmetra.news.tech.widgets.RemoteImageView;

import java.util.List;

public class NewsAdapter extends RecyclerView.Adapter<NewsAdapter.NewsViewHolder> {

    /**
     * Held by reference: NewsListFragment passes its own articles list, which it clears and
     * refills in place.
     */
    private final List<NewsItem> articles;
    private final NewsListFragment.OnListFragmentInteractionListener listener;

    private SharedPreferences preferences;
    /**
     * Both are loaded together on the first bind from the same Semibold asset. boldTypeface adds
     * the BOLD style and is used on expanded rows.
     */
    private Typeface typeface, boldTypeface;

    public class NewsViewHolder extends RecyclerView.ViewHolder {

        public final View itemView;
        public final RemoteImageView image;
        public final TextView titleView;
        private final TextView timeView;
        private final TextView siteView;

        /**
         * Null when the inflated layout has no news_share_button; onBindViewHolder then sets no
         * share listener.
         */
        private View shareButton;

        /**
         * Set on each bind; the click listeners read it at tap time.
         */
        public NewsItem article;

        public NewsViewHolder(View view) {
            super(view);
            itemView = view;
            this.image = (RemoteImageView) view.findViewById(R.id.article_top_image);
            this.titleView = (TextView) view.findViewById(R.id.content);
            this.siteView = (TextView) view.findViewById(R.id.content_site);
            this.timeView = (TextView) view.findViewById(R.id.content_time);
            try {
                this.shareButton = view.findViewById(R.id.news_share_button);
            } catch (Exception e) {
                e.printStackTrace();
                shareButton = null;
            }
        }

        @Override
        public String toString() {
            return super.toString() + " '" + titleView.getText() + "'";
        }
    }

    public NewsAdapter(List<NewsItem> items, SharedPreferences preferences, NewsListFragment.OnListFragmentInteractionListener listener) {
        articles = items;
        this.listener = listener;
        this.preferences = preferences;
    }

    @Override
    public int getItemViewType(int position) {

        // Read on every call, with 40 when the key is absent. With avgScore 40, position 4 is
        // expanded if it is top with a readCount of 37 or more, or if its readCount is 40 or more.
        // Position 5 never is, whatever its scores. Position 0 always is.
        int avgScore = preferences.getInt("CurrentAvgScore", 40);

        // the first item and well-scored items at every fourth position use the expanded layout
        if (position == 0 || (position % 4 == 0 && ((articles.get(position).isTop
                && articles.get(position).readCount > avgScore - 4) ||
                articles.get(position).readCount > avgScore - 1))) {
            return 10;
        } else {
            // The RecyclerView.Adapter default is 0, which onCreateViewHolder treats as the normal
            // layout.
            return super.getItemViewType(position);
        }
    }

    @Override
    public NewsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;

        // Must match the 10 returned by getItemViewType; any other type gets the normal row.
        if (viewType == 10) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_news_item_expanded, parent, false);
        } else {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_news_item, parent, false);
        }

        return new NewsViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final NewsViewHolder holder, int position) {
        try {
            // typeface and boldTypeface are set together, so checking one is enough to skip
            // loading them again on later binds.
            if (typeface == null) {
                typeface = Typeface
                        .createFromAsset(
                                holder.itemView.getResources().getAssets(),
                                "fonts/OpenSans-Semibold.ttf");
                boldTypeface = Typeface.create(Typeface
                        .createFromAsset(
                                holder.itemView.getResources().getAssets(),
                                "fonts/OpenSans-Semibold.ttf"), Typeface.BOLD);
            }

            holder.article = articles.get(position);

            // The face follows getItemViewType(int) called with the article's own position field,
            // not the bound position.
            if (getItemViewType(holder.article.position) == 10) {
                holder.titleView.setTypeface(boldTypeface);
            } else {
                holder.titleView.setTypeface(typeface);
            }

            holder.titleView.setText(articles.get(position).title);

            // Clears the image left over from this recycled holder's previous bind before
            // loadImage runs with a placeholder chosen by article id.
            holder.image.setImageDrawable(null);
            holder.image.loadImage(articles.get(position).imageUrl,
                    AppUtils.getPlaceholderDrawable(holder.article.id, holder.itemView.getContext()));

            String timeStr = AppUtils.formatTimeAgo(articles.get(position).publishTime,
                    holder.itemView.getContext(), true, position);
            holder.timeView.setText(timeStr);

            holder.siteView.setText(articles.get(position).publisherName);

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (null != listener) {
                        listener.onArticleClick(holder.article);
                    }
                }
            });


            if (holder.shareButton != null) {
                holder.shareButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // Reads holder.article at tap time, so it shares whatever is bound
                            // then. A failure is reported with the row's context.
                            AppUtils.shareArticleWithImage(holder.article.title, holder.image,
                                    holder.article.id, holder.itemView.getContext());

                        } catch (Exception e) {
                            ErrorReporter.reportException(e, holder.itemView.getContext());
                            e.printStackTrace();
                        }
                    }
                });
            }

        } catch (Exception e) {
            // Any failure in the bind, including loading the font asset, leaves the row partly set
            // and is reported with a null context.
            e.printStackTrace();
            ErrorReporter.reportException(e, null);
        }
    }

    @Override
    public int getItemCount() {
        return articles.size();
    }
}
