/*
 * Keeps detached views keyed by adapter position, with one SparseArray for each view type, so they
 * can be reused. setViewTypeCount must run first, because until then the arrays are null and every
 * other method fails on them. A lookup returns the view pooled at the same position when there is
 * one, and otherwise the entry with the highest position.
 */
package com.obmetra.news.tech.elements.flip;

import android.annotation.TargetApi;
import android.os.Build;
import android.util.SparseArray;
import android.view.View;

/**
 * A class that manages recycle pool.
 */
public class ViewRecycler {

    private int viewTypeCount;
    /**
     * Refers to the same array as scrapViewsByType[0], so the single-type case skips indexing by
     * type.
     */
    private SparseArray<ScrapView> scrapViews;
    private SparseArray<ScrapView>[] scrapViewsByType;

    /**
     * The arrays are rebuilt only on the first call or when the count changes, and a rebuild
     * discards every pooled view.
     */
    void setViewTypeCount(int viewTypeCount) {
        if (viewTypeCount < 1) {
            throw new IllegalArgumentException("Can't have a viewTypeCount < 1");
        }

        if (scrapViews == null || viewTypeCount != scrapViewsByType.length) {
            SparseArray<ScrapView>[] newScrapViews = new SparseArray[viewTypeCount];
            for (int i = 0; i < viewTypeCount; i++) {
                newScrapViews[i] = new SparseArray<>();
            }
            this.viewTypeCount = viewTypeCount;
            scrapViews = newScrapViews[0];
            scrapViewsByType = newScrapViews;
        }
    }

    /**
     * With a single type, viewType is ignored. With several types, a viewType out of range returns
     * null.
     */
    ScrapView getScrapView(int position, int viewType) {
        if (viewTypeCount == 1) {
            return retrieveFromScrap(scrapViews, position);
        } else if (viewType >= 0 && viewType < scrapViewsByType.length) {
            return retrieveFromScrap(scrapViewsByType[viewType], position);
        }
        return null;
    }

    /**
     * The entry is stored with inUse true and replaces any view already pooled at that position.
     * viewType is not range-checked here. Any accessibility delegate on the view is removed.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    void addScrapView(View scrap, int position, int viewType) {
        ScrapView scrapView = new ScrapView(scrap, true);
        if (viewTypeCount == 1) {
            scrapViews.put(position, scrapView);
        } else {
            scrapViewsByType[viewType].put(position, scrapView);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            scrap.setAccessibilityDelegate(null);
        }
    }

    /**
     * Example: with keys 2, 5 and 9 pooled, a request for 5 returns that entry unchanged. A
     * request for 4 removes the entry at 9, the largest key, because SparseArray keeps keys
     * sorted, and marks it not in use.
     */
    static ScrapView retrieveFromScrap(SparseArray<ScrapView> scrapViews, int position) {
        int size = scrapViews.size();
        if (size > 0) {
            // See if we still have a view for this position.
            ScrapView result = scrapViews.get(position, null);
            if (result != null) {
                scrapViews.remove(position);
                return result;
            } else {
                // Otherwise just pull off an arbitrary item.
                int index = size - 1;
                result = scrapViews.valueAt(index);
                scrapViews.removeAt(index);
                result.inUse = false;
                return result;
            }
        }
        return null;
    }

    /**
     * Leaves every view in the pool and only sets each inUse flag to false.
     */
    void clear() {
        for (SparseArray<ScrapView> scrap : scrapViewsByType) {
            for (int j = 0; j < scrap.size(); j++)
                scrap.valueAt(j).inUse = false;
        }
    }

    static class ScrapView {

        View view;
        boolean inUse;

        public ScrapView(View view, boolean inUse) {
            this.view = view;
            this.inUse = inUse;
        }
    }

}
