/*
 * ArrayList that trims itself after each single add, removing elements from the front until at
 * most limit remain.
 */
package com.obmetra.news.tech.elements;

import java.util.ArrayList;

public class LimitedSizeQueue<K> extends ArrayList<K> {

    private int limit;

    public LimitedSizeQueue(int limit) {
        this.limit = limit;
    }

    @Override
    public boolean add(K k) {
        boolean r = super.add(k);
        if (size() > limit) {
            removeRange(0, size() - limit);
        }
        return r;
    }

}
