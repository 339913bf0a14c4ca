/*
 * Fragment showing a horizontal row of page dots, one per tab, where only the entry for
 * HomeActivity.currentPage is true. The tab count comes from the "tabsCount" preference in the
 * "data" file and defaults to 2. A receiver registered on the activity for the
 * UPDATE_TAB_DOTS_COUNT action rebuilds the list and swaps in a new DotsAdapter whenever that
 * broadcast arrives. The host context must implement OnDotsInteractionListener, and that reference
 * is handed to every adapter.
 */
package com.obmetra.news.tech.elements;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obmetra.news.tech.HomeActivity;
import com.obmetra.news.tech.R;
import com.obmetra.news.tech.ads.ErrorReporter;

import java.util.ArrayList;
import java.util.List;

public class DotsFragment extends Fragment {

    private DotsFragment.OnDotsInteractionListener listener;
    private TabsCountReceiver tabsReceiver;
    private SharedPreferences prefs;
    private RecyclerView recyclerView;

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            getActivity().unregisterReceiver(tabsReceiver);
        } catch (Exception exception) {
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
        try {
            // onDestroy runs before onDetach and has normally unregistered the receiver already.
            // This second call then throws IllegalArgumentException, which the empty catch
            // absorbs.
            getActivity().unregisterReceiver(tabsReceiver);
        } catch (Exception exception) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        recyclerView = (RecyclerView) inflater.inflate(R.layout.dots_fragment_item_list, container, false);
        tabsReceiver = new TabsCountReceiver();
        final IntentFilter intentFilter = new IntentFilter("android.intent.action.UPDATE_TAB_DOTS_COUNT");
        // The receiver runs on the main thread, so prefs, assigned just below, is set before any
        // broadcast is handled.
        getActivity().registerReceiver(tabsReceiver, intentFilter);

        prefs = getActivity().getSharedPreferences("data", Context.MODE_PRIVATE);
        int totalCount = prefs.getInt("tabsCount", 2);
        List<Boolean> items = new ArrayList<>();
        // Example: tabsCount 3 and currentPage 1 give [false, true, false].
        for (int count = 0; count < totalCount; count++) {
            items.add(HomeActivity.currentPage == count);
        }

        // Set the adapter
        Context context = recyclerView.getContext();
        recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        try {
            // listener was set in onAttach, which always runs before onCreateView.
            recyclerView.setAdapter(new DotsAdapter(items, listener));
        } catch (Exception e) {
            ErrorReporter.reportException(e, getActivity());
            e.printStackTrace();
        }

        return recyclerView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            int mColumnCount = getArguments().getInt("column-count");
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a host that does not implement the listener throws, so this fragment can
        // only live in activities that do.
        if (context instanceof DotsFragment.OnDotsInteractionListener) {
            listener = (DotsFragment.OnDotsInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
    }

    public interface OnDotsInteractionListener {
        void onDotSelected(Object dot);
    }

    private class TabsCountReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            int totalCount = prefs.getInt("tabsCount", 2);
            List<Boolean> items = new ArrayList<>();
            for (int count = 0; count < totalCount; count++) {
                items.add(count == HomeActivity.currentPage);
            }
            // A fresh adapter replaces the old one rather than updating it, so the whole row is
            // redrawn with the new count and current page.
            if (recyclerView != null)
                recyclerView.setAdapter(new DotsAdapter(items, listener));
        }
    }
}
