/*
 * Shows a list of LikedArticle items in a RecyclerView, one layout_news_liked_item row per entry,
 * filling in the title, image, publisher and relative time. The adapter keeps the very list object
 * passed to its constructor, so removeItem edits the caller's list in place and then redraws every
 * row. Each bound row gets a LikedMenuClickListener for its menu button, and the popup actions in
 * LikedMenuItemListener read this adapter's activity and preferences fields. Tapping a row hands
 * the holder's current article to UserProfileActivity.openArticle.
 */
package com.obmetra.news.tech.elements;

import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obmetra.news.tech.R;
import com.obmetra.news.tech.UserProfileActivity;
import com.obmetra.news.tech.ads.AppUtils;
import com.obmetra.news.tech.ads.ErrorReporter;
import com.obmetra.news.tech.elements.model.LikedArticle;
import com.obmetra.news.tech.widgets.RemoteImageView;

import java.util.List;

public class LikedArticlesAdapter extends RecyclerView.Adapter<LikedArticlesAdapter.LikedViewHolder> {

    private final List<LikedArticle> likedArticles;
    /**
     * Package-visible so LikedMenuItemListener can reach the activity for analytics and for the
     * like toggle, and the preferences it passes to AppUtils.toggleLike.
     */
    final UserProfileActivity activity;
    final SharedPreferences preferences;

    public class LikedViewHolder extends RecyclerView.ViewHolder {

        public final View itemView;
        public final ImageView menuButton;
        public final RemoteImageView topImage;
        public final TextView titleView;
        private final TextView siteView;
        private final TextView timeView;

        /**
         * Reassigned on every bind. The row click and both popup actions read it when they fire,
         * so they act on whatever article the holder shows at that moment.
         */
        public LikedArticle article;

        public LikedViewHolder(View view) {
            super(view);
            itemView = view;
            this.topImage = (RemoteImageView) view.findViewById(R.id.article_top_image);
            this.titleView = (TextView) view.findViewById(R.id.content_news_title);
            this.siteView = (TextView) view.findViewById(R.id.content_site);
            this.timeView = (TextView) view.findViewById(R.id.content_time);
            this.menuButton = (ImageView) view.findViewById(R.id.menu_liked_item);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + titleView.getText() + "'";
        }
    }

    public LikedArticlesAdapter(List<LikedArticle> items, UserProfileActivity activity, SharedPreferences preferences) {
        likedArticles = items;
        this.activity = activity;
        this.preferences = preferences;
    }

    /**
     * Only an article the list holds is removed. With a null list or an absent article, nothing
     * changes and notifyDataSetChanged() is not called.
     */
    public void removeItem(LikedArticle article) {
        if (likedArticles != null && likedArticles.contains(article)) {
            likedArticles.remove(article);
            notifyDataSetChanged();
        }
    }

    @Override
    public LikedViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.layout_news_liked_item, parent, false);
        return new LikedViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final LikedViewHolder holder, final int position) {
        try {
            // Stored first so that the listeners created below read the current article when they
            // fire.
            holder.article = likedArticles.get(position);

            holder.titleView.setText(likedArticles.get(position).title);

            holder.topImage.loadImage(likedArticles.get(position).imageUrl);

            String timeStr = AppUtils.formatTimeAgo(likedArticles.get(position).publishTime,
                    holder.itemView.getContext(), false, position);
            holder.timeView.setText(timeStr);

            holder.siteView.setText(likedArticles.get(position).publisherName);

            // A new listener on each bind ties the popup to this holder, and the menu actions take
            // their article from holder.article.
            holder.menuButton.setOnClickListener(new LikedMenuClickListener(this, holder));

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (activity != null) {
                        activity.openArticle(holder.article);
                    }
                }
            });

        } catch (Exception e) {
            // A failure part-way through leaves the row partly filled in; the exception is logged
            // and reported with a null context.
            e.printStackTrace();
            ErrorReporter.reportException(e, null);
        }

    }

    @Override
    public int getItemCount() {
        return likedArticles.size();
    }
}
