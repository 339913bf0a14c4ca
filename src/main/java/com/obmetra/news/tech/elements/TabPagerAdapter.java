/*
 * Wraps the host's fragment list together with a parallel list of item ids; every change is
 * applied to both lists at the same index and then notifyDataSetChanged is called.
 */
package com.obmetra.news.tech.elements;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * The home tabs: "for you", one tab per subscription and the categories tab last. Works on the
 * host's own list, so tabs added, removed or moved here show in that list too. Each fragment keeps
 * the item id it got when it came in, so a moved tab keeps its fragment.
 */
public class TabPagerAdapter extends FragmentPagerAdapter {

    private final List<Fragment> fragments;
    /**
     * Same length and order as fragments; ids come from nextItemId, which only grows, so an id is
     * never handed out twice in one adapter.
     */
    private final List<Long> itemIds = new ArrayList<>();
    private long nextItemId;

    public TabPagerAdapter(FragmentManager fragmentManager, List<Fragment> fragments) {
        super(fragmentManager);
        this.fragments = fragments;
        for (int i = 0; i < fragments.size(); i++) {
            // The initial tabs get ids 0, 1, 2 and so on in list order.
            itemIds.add(nextItemId++);
        }
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    public Fragment getFragment(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public long getItemId(int position) {
        // FragmentPagerAdapter tags each fragment with this id, so a moved tab keeps the fragment
        // it already has.
        return itemIds.get(position);
    }

    @Override
    public int getItemPosition(Object object) {
        int position = fragments.indexOf(object);
        // POSITION_NONE lets the pager drop a fragment that has left the list; the others report
        // their new index, so moves are followed.
        return position < 0 ? POSITION_NONE : position;
    }

    public void addTab(Fragment fragment, int position) {
        fragments.add(position, fragment);
        itemIds.add(position, nextItemId++);
        notifyDataSetChanged();
    }

    public void removeTab(int position) {
        fragments.remove(position);
        itemIds.remove(position);
        notifyDataSetChanged();
    }

    public void moveTab(int fromPosition, int toPosition) {
        // Remove, then insert at toPosition: moving 1 to 3 in [a, b, c, d] gives [a, c, d, b].
        fragments.add(toPosition, fragments.remove(fromPosition));
        itemIds.add(toPosition, itemIds.remove(fromPosition));
        notifyDataSetChanged();
    }
}
