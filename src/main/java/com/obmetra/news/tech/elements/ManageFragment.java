/*
 * Keeps its own copy of the subscription names, read from the "data" preferences under a key per
 * user, and shows it in a RecyclerView. Changes go out as broadcasts, not through the listener,
 * which only hears taps. The copy is reloaded in onCreateView and refreshSubscriptions and edited
 * in place by drag moves and removals, each followed by the matching adapter notification.
 */
package com.obmetra.news.tech.elements;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obmetra.news.tech.HomeActivity;
import com.obmetra.news.tech.R;
import com.obmetra.news.tech.ads.AppUtils;
import com.obmetra.news.tech.ads.ErrorReporter;
import com.obmetra.news.tech.analytics.UserCategoryHelper;
import com.obmetra.news.tech.elements.model.NewsPageData;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * The subscriptions panel: the subscribed categories in tab order ("for you" left out, so row i is
 * tab i + 1). A row's remove icon unsubscribes it and sends REMOVE_NEWS_TAB; dragging a row (long
 * press) sends UPDATE_POSITION_TAB for every step, numbered by updateCount so the host can keep them
 * in order.
 */
public class ManageFragment extends Fragment {

    /**
     * Set only when the host activity implements OnManageListener and cleared on detach; taps are
     * ignored while it is null.
     */
    private OnManageListener listener;
    private final List<String> subscriptions = new ArrayList<>();
    private SubscriptionsAdapter adapter;
    /**
     * Only ever incremented, so the broadcasts of one fragment instance carry strictly rising
     * numbers starting at 1.
     */
    private int updateCount = 0;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnManageListener) {
            listener = (OnManageListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout's root view is the RecyclerView itself.
        RecyclerView recyclerView = (RecyclerView) inflater.inflate(R.layout.fragment_manage, container, false);
        recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));
        // Loaded before the adapter is attached, so the first layout already has its rows.
        loadSubscriptions(recyclerView.getContext());
        adapter = new SubscriptionsAdapter();
        recyclerView.setAdapter(adapter);

        // Up and down drags only; 0 swipe directions turns swiping off, which is why onSwiped does
        // nothing.
        new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0) {
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                int oldPosition = viewHolder.getAdapterPosition();
                int newPosition = target.getAdapterPosition();
                // Called each time the dragged row passes another, so one drag can send several
                // broadcasts: moving row 2 to row 0 gives 2→1, then 1→0. The positions sent are
                // list rows.
                subscriptions.add(newPosition, subscriptions.remove(oldPosition));
                adapter.notifyItemMoved(oldPosition, newPosition);

                Intent intent = new Intent("UPDATE_POSITION_TAB");
                intent.putExtra("oldPosition", oldPosition);
                intent.putExtra("newPosition", newPosition);
                intent.putExtra("updateCount", ++updateCount);
                recyclerView.getContext().sendBroadcast(intent);
                // true tells ItemTouchHelper the move has been applied.
                return true;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            }
        }).attachToRecyclerView(recyclerView);
        return recyclerView;
    }

    /**
     * Reloads the list from the saved subscriptions. May be called from any thread.
     */
    public void refreshSubscriptions() {
        // Posting to the main looper keeps list and adapter changes on the UI thread; the runnable
        // may run after the fragment has detached, hence the context check.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Context context = getContext();
                if (context == null) {
                    return;
                }
                loadSubscriptions(context);
                // adapter stays null until onCreateView has run.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    private void loadSubscriptions(Context context) {
        // Cleared first, so a missing key or a parse failure leaves an empty list rather than the
        // old one.
        subscriptions.clear();
        try {
            String json = context.getSharedPreferences("data", Context.MODE_PRIVATE)
                    .getString("CategorySubscriptions_" + HomeActivity.userId, null);
            if (json != null) {
                subscriptions.addAll(AppUtils.toStringList(new JSONArray(json)));
            }
            // "for_you" is never shown as a removable row, even when stored.
            subscriptions.remove("for_you");
        } catch (Exception e) {
            ErrorReporter.reportException(e, context);
            e.printStackTrace();
        }
    }

    private void removeSubscription(int position, Context context) {
        String name = subscriptions.remove(position);
        // The row leaves the view first, then the category is removed for the current user, and
        // the host is told the row index and the name.
        adapter.notifyItemRemoved(position);
        UserCategoryHelper.removeCategory(name, HomeActivity.userId, context);

        Intent intent = new Intent("REMOVE_NEWS_TAB");
        intent.putExtra("position", position);
        intent.putExtra("name", name);
        context.sendBroadcast(intent);
    }

    /**
     * Implemented by the host; hears which subscription was tapped.
     */
    public interface OnManageListener {
        void onNewsPageSelected(NewsPageData item);
    }

    private class SubscriptionsAdapter extends RecyclerView.Adapter<SubscriptionViewHolder> {

        @Override
        public SubscriptionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.manage_item, parent, false);
            return new SubscriptionViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final SubscriptionViewHolder holder, int position) {
            final String name = subscriptions.get(position);
            Context context = holder.itemView.getContext();
            // The row label is the string resource named "category_" plus the subscription name.
            int resId = context.getResources().getIdentifier("category_" + name, "string", context.getPackageName());
            holder.nameView.setText(context.getString(resId));
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        // Only the name carries meaning here; the other fields are zero or null.
                        listener.onNewsPageSelected(new NewsPageData(0, name, null, 0, null));
                    }
                }
            });
            holder.removeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at click time rather than captured at bind, because
                    // rows shift after moves and removals; NO_POSITION means the row is no longer
                    // in the adapter's data.
                    int position = holder.getAdapterPosition();
                    if (position != RecyclerView.NO_POSITION) {
                        removeSubscription(position, v.getContext());
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return subscriptions.size();
        }
    }

    private static class SubscriptionViewHolder extends RecyclerView.ViewHolder {
        final TextView nameView;
        final View removeView;

        SubscriptionViewHolder(View view) {
            super(view);
            nameView = view.findViewById(R.id.manage_item_name);
            removeView = view.findViewById(R.id.manage_item_remove);
        }
    }
}
