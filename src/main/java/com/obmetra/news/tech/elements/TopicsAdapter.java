/*
 * Binds each topic to a row that shows its localized name and passes taps to the listener. The
 * list is kept exactly as passed, not copied, so onTopicSubscribed's removals also change the
 * caller's list.
 */
package com.obmetra.news.tech.elements;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obmetra.news.tech.R;
import com.obmetra.news.tech.elements.model.NewsPageDataWithFlag;

import java.util.List;

/**
 * The categories not yet subscribed. A tap hands the category to the
 * {@link TopicsFragment.OnTopicSelectedListener}, which subscribes it; once it has,
 * onTopicSubscribed takes it off this list.
 */
public class TopicsAdapter extends RecyclerView.Adapter<TopicsAdapter.TopicViewHolder> {

    /**
     * May be null while the categories are still loading, which shows an empty list.
     */
    private final List<NewsPageDataWithFlag> topics;
    private final TopicsFragment.OnTopicSelectedListener listener;
    /**
     * Used to look up the category string resources.
     */
    private final Context context;

    public TopicsAdapter(List<NewsPageDataWithFlag> topics, TopicsFragment.OnTopicSelectedListener listener, Context context) {
        this.topics = topics;
        this.listener = listener;
        this.context = context;
    }

    @Override
    public TopicViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_topics_item, parent, false);
        return new TopicViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final TopicViewHolder holder, int position) {
        // The holder keeps the bound topic, so a tap sends whichever topic the row shows at that
        // moment, even after it has been rebound.
        holder.topic = topics.get(position);
        // The name shown is the "category_<name>" string, or the name itself when there is none.
        int resId = context.getResources().getIdentifier("category_" + holder.topic.title, "string", context.getPackageName());
        // getIdentifier returns 0 when no resource has that name.
        holder.nameView.setText(resId != 0 ? context.getString(resId) : holder.topic.title);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onTopicSelected(holder.topic);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return topics == null ? 0 : topics.size();
    }

    /**
     * Drops a category that has just been subscribed.
     */
    public void onTopicSubscribed(NewsPageDataWithFlag topic) {
        // indexOf relies on NewsPageDataWithFlag's equals; a topic not in the list, or a null
        // list, changes nothing.
        int index = topics == null ? -1 : topics.indexOf(topic);
        if (index != -1) {
            topics.remove(index);
            notifyItemRemoved(index);
        }
    }

    public class TopicViewHolder extends RecyclerView.ViewHolder {
        public final TextView nameView;
        public NewsPageDataWithFlag topic;

        public TopicViewHolder(View view) {
            super(view);
            nameView = (TextView) view.findViewById(R.id.topic_name);
        }
    }
}
