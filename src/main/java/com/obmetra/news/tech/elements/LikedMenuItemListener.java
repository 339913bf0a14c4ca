/*
 * Handles the two popup actions for a liked row. Share passes the article's title, the row image
 * and the article id to AppUtils.shareArticleWithImage. Remove drops the article from the
 * adapter's list and calls AppUtils.toggleLike with its id. Both then send an analytics event
 * through the adapter's activity, and any failure there is ignored.
 */
package com.obmetra.news.tech.elements;

import android.view.MenuItem;

import androidx.appcompat.widget.PopupMenu;

import com.obmetra.news.tech.Application;
import com.obmetra.news.tech.R;
import com.obmetra.news.tech.ads.AppUtils;
import com.obmetra.news.tech.analytics.AnalyticsTracker;
import com.obmetra.news.tech.elements.model.LikedArticle;

class LikedMenuItemListener implements PopupMenu.OnMenuItemClickListener {
    final LikedMenuClickListener clickListener;

    LikedMenuItemListener(LikedMenuClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_liked_share:
                LikedArticlesAdapter.LikedViewHolder holder = clickListener.holder;
                LikedArticle article = holder.article;
                AppUtils.shareArticleWithImage(article.title, clickListener.holder.topImage,
                        article.articleId, holder.itemView.getContext());
                try {
                    new AnalyticsTracker().sendEventSafely((Application)
                            clickListener.adapter.activity.getApplication(), "ClickEvent", "Article Liked Share: " + clickListener.holder.article.title);
                } catch (Exception e) {
                    // analytics failures are ignored
                }
                break;
            case R.id.action_liked_remove:
                // removeItem runs before toggleLike, so the row has already left the list if the
                // toggle throws. The holder's article is still read after removal, for the id and
                // for the event title.
                clickListener.adapter.removeItem(clickListener.holder.article);
                AppUtils.toggleLike(clickListener.holder.article.articleId, null, null,
                        clickListener.adapter.preferences, clickListener.adapter.activity);
                try {
                    new AnalyticsTracker().sendEventSafely((Application)
                            clickListener.adapter.activity.getApplication(), "ClickEvent", "Article Liked Remove: " + clickListener.holder.article.title);
                } catch (Exception e) {
                    // analytics failures are ignored
                }
                break;
        }
        // true is returned for every item id, including ids neither case handles, so every click
        // counts as consumed.
        return true;
    }
}
