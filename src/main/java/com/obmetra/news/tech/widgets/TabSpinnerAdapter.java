/*
 * Standard ArrayAdapter binding of tab name strings; the only change is reusing the item layout
 * for the drop-down rows.
 */
package com.obmetra.news.tech.widgets;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * The tab drop-down of the home screen: the names of the other tabs, each row and the drop-down
 * drawn with the same item layout.
 */
public class TabSpinnerAdapter extends ArrayAdapter<String> {

    /**
     * resource must be a layout whose root is a TextView, as ArrayAdapter requires when no field
     * id is given.
     */
    public TabSpinnerAdapter(Context context, int resource, List<String> tabs) {
        super(context, resource, tabs);
        setDropDownViewResource(resource);
    }
}
