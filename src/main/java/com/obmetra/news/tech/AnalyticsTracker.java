/*
 * Reports a screen view by setting the screen name on the application's Tracker and sending one
 * screen-view hit.
 */
package com.obmetra.news.tech;

import com.google.android.gms.analytics.Tracker;

public class AnalyticsTracker {

    public void sendScreenView(String screenName, Application application) {
        Tracker tracker = application.getTracker();
        tracker.setScreenName(screenName);
        tracker.send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().build());
    }

}
