/*
 * Shows the categories the user has not yet subscribed to as a list or grid, and tells the hosting
 * activity when one is picked. onCreate reads the column count and subscribed names from the
 * arguments and starts loadTopics. loadTopics takes the category JSON from
 * NewsContentHelper.loadCategories, drops subscribed names, and stores the result in topics.
 * onCreateView then builds the adapter from topics, and a later reload through setSubscriptions
 * swaps in a new adapter on the UI thread once a view exists. The host must implement
 * OnTopicSelectedListener, which is held only between attach and detach.
 */
package com.obmetra.news.tech.elements;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obmetra.news.tech.R;
import com.obmetra.news.tech.ads.AppUtils;
import com.obmetra.news.tech.ads.ErrorReporter;
import com.obmetra.news.tech.analytics.NewsContentHelper;
import com.obmetra.news.tech.elements.model.NewsPageDataWithFlag;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A fragment representing a list of Items.
 * <p/>
 * Activities containing this fragment MUST implement the {@link OnTopicSelectedListener}
 * interface.
 */
public class TopicsFragment extends Fragment {

    /**
     * Overwritten from the arguments in onCreate. A value of 1 or less gives a single-column list;
     * anything higher gives a grid with that many columns.
     */
    private int columnCount = 2;
    private OnTopicSelectedListener listener;
    /**
     * Taken in onCreate and used to post adapter updates to the UI thread.
     */
    private Activity activity;
    private RecyclerView recyclerView;
    /**
     * Static, so every instance shares it and a new toast from any instance cancels the one still
     * showing. It is made with the application context, so it holds on to no activity.
     */
    private static Toast lastToast;


    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public TopicsFragment() {
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment holds no reference to a detached host.
        this.listener = null;
    }

    private bolts.Task<List<NewsPageDataWithFlag>> parseTopicsAsync(final JSONArray subscriptions, final Context context){
        // Java evaluates the argument first, so loadCategories runs on the calling thread and the
        // task starts out already completed with its result.
        return bolts.Task.forResult(NewsContentHelper.loadCategories(context))
                .onSuccess(new bolts.Continuation<JSONArray, List<NewsPageDataWithFlag>>() {
                    @Override
                    public List<NewsPageDataWithFlag> then(bolts.Task<JSONArray> task) {
                        try {
                            JSONArray tags = task.getResult();
                            List<NewsPageDataWithFlag> newTopics = new ArrayList<>();
                            // A null category array yields an empty list rather than an error.
                            if (tags == null) {
                                return newTopics;
                            }
                            for (int i = 0; i < tags.length(); i++) {
                                JSONObject tag = (JSONObject)tags.get(i);
                                final String name = tag.getString("name");
                                // Names already in the subscriptions array are left out, so only
                                // unsubscribed categories are offered.
                                if(!AppUtils.toStringList(subscriptions).contains(name)) {
                                    final int tagId = tag.getInt("category_id");

                                    final String colorArgb = tag.getString("color_argb");

                                    // A JSON null for sub_categories becomes a Java null and a
                                    // missing level becomes 0; a missing name, category_id or
                                    // color_argb throws instead.
                                    JSONArray subCategories = tag.isNull("sub_categories") ? null : tag.getJSONArray("sub_categories");
                                    int level = tag.has("level") ? tag.getInt("level") : 0;
                                    newTopics.add(new NewsPageDataWithFlag(tagId, name, subCategories, level, colorArgb, false));
                                }
                            }
                            return newTopics;
                        } catch (Exception e){
                            // Any failure discards every category parsed so far, and the
                            // continuation returns an empty list.
                            e.printStackTrace();
                            ErrorReporter.reportException(e, getActivity());
                        }
                        return new ArrayList<>();
                    }
                });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        if (getArguments()!=null) {
            // getInt returns 0 when the key is absent, which would select the list layout.
            columnCount = getArguments().getInt("column-count");
            try {
                String subscriptionString = getArguments().getString("SUBSCRIPTIONS_CATEGORIES");
                // If the stored text does not parse as a JSON array, the catch below substitutes
                // an empty one.
                subscriptions = new JSONArray(subscriptionString);
            } catch (Exception e){
                e.printStackTrace();
                subscriptions = new JSONArray();
            }
        }
        // On a fresh instance recyclerView is still null here, so this load only fills topics,
        // which onCreateView then hands to its adapter.
        loadTopics(getContext());
    }

    public static TopicsFragment newInstance(int columnCount, int dotsIndex, JSONArray subscriptions) {
        TopicsFragment fragment = new TopicsFragment();
        Bundle args = new Bundle();
        args.putInt("column-count", columnCount);
        String subscriptionsString = subscriptions!=null ? subscriptions.toString() : "";
        args.putString("SUBSCRIPTIONS_CATEGORIES", subscriptionsString);
        fragment.setArguments(args);
        return fragment;
    }

    private List<NewsPageDataWithFlag> topics;
    private TopicsAdapter adapter;
    private JSONArray subscriptions;

    private void loadTopics(final Context context){
        parseTopicsAsync(subscriptions, context).onSuccess(new bolts.Continuation<List<NewsPageDataWithFlag>, Object>() {
            @Override
            public Object then(bolts.Task<List<NewsPageDataWithFlag>> task) {
                try {
                    topics = task.getResult();
                    // The view must exist and the fragment must be attached for the adapter to be
                    // replaced; otherwise only topics is updated.
                    if (recyclerView!=null && topics!=null && activity!=null) {
                        // Posting to the UI thread keeps setAdapter off whatever thread ran the
                        // continuation.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                adapter = new TopicsAdapter(topics, listener, getActivity());
                                if (recyclerView!=null)
                                    recyclerView.setAdapter(adapter);
                            }
                        });
                    }
                } catch (Exception e){
                    e.printStackTrace();
                    ErrorReporter.reportException(e, getActivity());
                }
                return null;
            }
        });
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_topics_item_list, container, false);

        // The layout's root is cast straight to RecyclerView, so it must be one.
        recyclerView = (RecyclerView) view;
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // Set the adapter
            Context context = recyclerView.getContext();
            if (columnCount <= 1) {
                recyclerView.setLayoutManager(new LinearLayoutManager(context));
            } else {
                recyclerView.setLayoutManager(new GridLayoutManager(context, columnCount));
            }

            // Built from whatever topics holds now, which may still be null if no load has
            // finished.
            adapter = new TopicsAdapter(topics, listener, getActivity());
            recyclerView.setAdapter(adapter);

    return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnTopicSelectedListener) {
            listener = (OnTopicSelectedListener) context;
        } else {
            // Attaching to a host that does not implement OnTopicSelectedListener fails at once.
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
    }

    public void showSubscriptionAdded(NewsPageDataWithFlag topic) {
        if (adapter!=null) {
            String resourceName = "category_" + topic.title;
            // getIdentifier returns 0 when no string named category_ plus the title exists.
            // getString then throws and the catch drops the toast, but the adapter is still told
            // about the subscription.
            int resourceId = getResources().getIdentifier(resourceName, "string", getContext().getPackageName());
            try {
                if (lastToast!=null) {
                    lastToast.cancel();
                }
                lastToast = Toast.makeText(getContext().getApplicationContext(), " Subscription added: " + getResources().getString(resourceId), Toast.LENGTH_SHORT);
                lastToast.show();
            } catch (Exception ignored) {
            }
            adapter.onTopicSubscribed(topic);
        }
    }

    public void setSubscriptions(JSONArray subscriptions, Context context) {
        // Replaces the filter and reloads, so topics just subscribed drop out of the offered list.
        this.subscriptions  = subscriptions;
        loadTopics(context);

    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnTopicSelectedListener {
        void onTopicSelected(NewsPageDataWithFlag topic);
    }
}
