package com.obmetra.news.tech;

import com.google.android.gms.analytics.k;

public class AnalyticsTracker {

    public void sendScreenView(String screenName, Application application) {
        k tracker = application.getTracker();
        tracker.f(screenName);
        tracker.a(new com.google.android.gms.analytics.h().a());
    }

}
