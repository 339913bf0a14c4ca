package com.obmetra.news.tech.analytics;

import com.google.android.gms.analytics.e;
import com.google.android.gms.analytics.k;
import com.obmetra.news.tech.Application;
import com.obmetra.news.tech.ads.ErrorReporter;

public class AnalyticsTracker {

    public void sendEventWithTime(Application application, String tag, String action, String label, Long value) {
        k mTracker = application.getTracker();
        e eventParameters = new e();
        eventParameters.b(tag);
        eventParameters.a(action);
        // The user id comes from the "userId" string in the "data" preferences, or "Default" when
        // absent.
        eventParameters.a(1, application.getSharedPreferences("data", 0).getString("userId", "Default"));
        eventParameters.c(label);
        // A null value throws here on unboxing.
        eventParameters.a(value.longValue());

        mTracker.a(eventParameters.a());
    }

    public void sendEventWithLabel(Application application, String tag, String action, String label) {
        k mTracker = application.getTracker();
        e eventParameters = new e();
        eventParameters.b(tag);
        eventParameters.a(action);
        eventParameters.c(label);
        eventParameters.a(1, application.getSharedPreferences("data", 0).getString("userId", "Default"));

        mTracker.a(eventParameters.a());
    }

    /**
     * Only this method catches exceptions, printing them and passing them to ErrorReporter. The
     * other methods let them propagate.
     */
    public void sendEventSafely(Application application, String tag, String action) {
        try {
            k mTracker = application.getTracker();
            e eventParameters = new e();
            eventParameters.b(tag);
            eventParameters.a(action);
            eventParameters.a(1, application.getSharedPreferences("data", 0).getString("userId", "Default"));
            mTracker.a(eventParameters.a());
        } catch (Exception e) {
            e.printStackTrace();
            ErrorReporter.reportException(e, application);
        }
    }

    public void sendUserEvent(Application application, String tag) {
        k mTracker = application.getTracker();
        e eventParameters = new e();
        eventParameters.b(tag);
        // Reads a long stored under "userID", a different key from the "userId" string used
        // elsewhere. When it is absent, "-1" is sent.
        eventParameters.a(1, String.valueOf(application.getSharedPreferences("data", 0).getLong("userID", -1L)));

        mTracker.a(eventParameters.a());
    }

    /**
     * Unlike the others, this reads nothing from preferences.
     */
    public void sendEventWithIndex(Application application, String tag, String action, String label, int index) {
        k mTracker = application.getTracker();
        e eventParameters = new e();
        eventParameters.b(tag);
        eventParameters.a(action);
        eventParameters.a(index, label);

        mTracker.a(eventParameters.a());
    }
}
