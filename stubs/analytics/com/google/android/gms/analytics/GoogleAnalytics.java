// Plain stand-in for Google Analytics, which is not served in a working version here: only the
// members the app calls, and the trackers it hands out record the hits sent to them (Tracker.getSentHits).
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

    private GoogleAnalytics() {
    }

    /**
     * Unlike Google Analytics, whose getInstance returns one shared instance, this stub ignores
     * the context and returns a new object on every call.
     */
    public static GoogleAnalytics getInstance(Context context) {
        return new GoogleAnalytics();
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }
}
