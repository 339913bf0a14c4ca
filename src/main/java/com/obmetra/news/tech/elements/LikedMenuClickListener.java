/*
 * Opens the liked_article_menu popup anchored to a row's menu button and sends its item clicks to
 * LikedMenuItemListener, which reaches the row through this listener's adapter and holder fields.
 * A view with any other id gets no menu.
 */
package com.obmetra.news.tech.elements;

import android.view.View;

import androidx.appcompat.widget.PopupMenu;

import com.obmetra.news.tech.R;

class LikedMenuClickListener implements View.OnClickListener {
    final LikedArticlesAdapter adapter;
    final LikedArticlesAdapter.LikedViewHolder holder;

    LikedMenuClickListener(LikedArticlesAdapter adapter, LikedArticlesAdapter.LikedViewHolder holder) {
        this.adapter = adapter;
        this.holder = holder;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.menu_liked_item) {
            PopupMenu popup = new PopupMenu(v.getContext(), v);
            popup.getMenuInflater().inflate(R.menu.liked_article_menu, popup.getMenu());
            popup.show();
            popup.setOnMenuItemClickListener(new LikedMenuItemListener(this));
        }
    }
}
