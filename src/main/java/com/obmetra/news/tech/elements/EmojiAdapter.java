/*
 * Binds each EmojiItem to a row that shows its count in Lato and an image found by the item's name
 * among the app's drawables. A tap on a row toggles that emoji for the adapter's article through
 * EmojiStore and reads the article's counts back. It then replaces the adapter's list with a copy
 * of those counts and redraws every row. Failures while binding or handling a tap are reported
 * through ErrorReporter instead of being thrown.
 */
package com.obmetra.news.tech.elements;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obmetra.news.tech.R;
import com.obmetra.news.tech.ads.EmojiStore;
import com.obmetra.news.tech.ads.ErrorReporter;
import com.obmetra.news.tech.elements.model.EmojiItem;
import com.obmetra.news.tech.widgets.GifImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows emoji counts for one article. A tap toggles that emoji in EmojiStore and reloads the whole
 * list.
 */
public class EmojiAdapter extends RecyclerView.Adapter<EmojiAdapter.EmojiViewHolder> {

    private List<EmojiItem> emojis = new ArrayList<>();
    /**
     * Fixed at construction; every toggle and reload in this adapter uses this article.
     */
    private final long articleId;

    public EmojiAdapter(List<EmojiItem> items, Context context, long articleId) {
        emojis = items;
        this.articleId = articleId;
    }

    @Override
    public void onBindViewHolder(final EmojiViewHolder holder, int position) {
        try {
            holder.emoji = emojis.get(position);
            // Concatenation turns the count into text, so setText never reads it as a string
            // resource id.
            holder.emojiCount.setText("" + holder.emoji.count);
            try {
                // getIdentifier returns 0 when no drawable has the emoji's name.
                int res = holder.rootView.getResources().getIdentifier(holder.emoji.name, "drawable", holder.rootView.getContext().getPackageName());
                holder.emojiDisplay.setImageResource(res);
            } catch (Exception ex){
                ErrorReporter.reportException(ex, holder.rootView.getContext());
                ex.printStackTrace();
            }
            // A new Typeface is created from the asset on every bind.
            Typeface typeface = Typeface.createFromAsset(holder.rootView.getContext().getResources().getAssets(), "fonts/Lato-Regular.ttf");
            holder.emojiCount.setTypeface(typeface);
            holder.emojiLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // The toggle is written before the counts are read back, so the reload
                        // includes this tap.
                        EmojiStore.toggleEmoji(articleId, holder.emoji.name, false, holder.rootView.getContext());
                        List<EmojiItem> emojiItems = EmojiStore.getEmojiCounts(articleId, holder.rootView.getContext());
                        // The store's whole list replaces the current one, so an adapter built on
                        // a shorter sublist shows every entry after its first tap. Copying keeps
                        // the adapter's list separate from the one the store returned.
                        EmojiAdapter.this.emojis = new ArrayList<>(emojiItems);
                        EmojiAdapter.this.notifyDataSetChanged();
                    } catch (Exception ex) {
                        Exception e = new Exception("EmojiOnCLickKeyboard Exception", ex);
                        ErrorReporter.reportException(e, holder.rootView.getContext());
                        ex.printStackTrace();
                    }
                }

            });

        } catch (Exception ex){
            ex.printStackTrace();
            ErrorReporter.reportException(ex, null);
        }
    }

    @Override
    public EmojiViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.layout_emoji_item, parent, false);
        return new EmojiViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return emojis.size();
    }

    public class EmojiViewHolder extends RecyclerView.ViewHolder {
        public final View rootView;
        /**
         * Set on each bind and read by the click listener and by toString.
         */
        public EmojiItem emoji;
        public final GifImageView emojiDisplay;
        public final TextView emojiCount;
        public final View emojiLayout;

        public EmojiViewHolder(View view) {
            super(view);
            rootView = view;
            emojiDisplay = (GifImageView) view.findViewById(R.id.emojiDisplay);
            emojiCount = (TextView) view.findViewById(R.id.emojiCount);
            emojiLayout = view.findViewById(R.id.emoji_layout);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + emoji.toString() + "'";
        }
    }
}
