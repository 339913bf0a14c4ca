/*
 * Both setSelection forms compare the requested position with the current one before delegating,
 * and they call the listener themselves only on a repeat.
 */
package com.obmetra.news.tech.widgets;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatSpinner;

/**
 * Spinner that also notifies its listener when the already selected position is selected again.
 */

public class NDSpinner extends AppCompatSpinner {
    public NDSpinner(Context context) {
        super(context);
    }

    @Override
    public void setSelection(int position, boolean animate) {
        // Read before super, because afterwards the selected position already equals the request.
        boolean sameSelected = position == getSelectedItemPosition();
        super.setSelection(position, animate);
        // A changed position is left to the Spinner's own notification. On a repeat, the listener
        // gets the selected view and id as they stand after super.
        if (sameSelected && getOnItemSelectedListener() != null) {
            getOnItemSelectedListener().onItemSelected(this, getSelectedView(), position, getSelectedItemId());
        }
    }

    @Override
    public void setSelection(int position) {
        // Same check as the two-argument form, for callers that pass no animate flag.
        boolean sameSelected = position == getSelectedItemPosition();
        super.setSelection(position);
        if (sameSelected && getOnItemSelectedListener() != null) {
            getOnItemSelectedListener().onItemSelected(this, getSelectedView(), position, getSelectedItemId());
        }
    }

    public NDSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NDSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
