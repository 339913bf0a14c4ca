/*
 * Builds analytics events and sends them through the Tracker that the Application supplies. Each
 * method creates a new EventBuilder, sets a category and sometimes an action, a label or a value,
 * and sends the built hit at once. Four of the five methods also read an identifier from the
 * private "data" preferences and attach it as custom dimension 1. Only sendEventSafely catches
 * failures; it prints them and passes them to ErrorReporter, while the other methods let
 * exceptions reach the caller.
 */
package com.obmetra.news.tech.analytics;

import android.content.Context;

import com.google.android.gms.analytics.HitBuilders.EventBuilder;
import com.google.android.gms.analytics.Tracker;
import com.obmetra.news.tech.Application;
import com.obmetra.news.tech.ads.ErrorReporter;

public class AnalyticsTracker {

    /**
     * value must not be null, because the longValue() call unboxes it and throws a
     * NullPointerException when it is null.
     */
    public void sendEventWithTime(Application application, String tag, String action, String label, Long value) {
        Tracker tracker = application.getTracker();
        EventBuilder eventParameters = new EventBuilder();
        eventParameters.setCategory(tag);
        eventParameters.setAction(action);
        // If no "userId" string has been stored, the literal "Default" is sent as the dimension
        // value.
        eventParameters.setCustomDimension(1, application.getSharedPreferences("data", Context.MODE_PRIVATE).getString("userId", "Default"));
        eventParameters.setLabel(label);
        eventParameters.setValue(value.longValue());

        tracker.send(eventParameters.build());
    }

    public void sendEventWithLabel(Application application, String tag, String action, String label) {
        Tracker tracker = application.getTracker();
        EventBuilder eventParameters = new EventBuilder();
        eventParameters.setCategory(tag);
        eventParameters.setAction(action);
        eventParameters.setLabel(label);
        eventParameters.setCustomDimension(1, application.getSharedPreferences("data", Context.MODE_PRIVATE).getString("userId", "Default"));

        tracker.send(eventParameters.build());
    }

    /**
     * The whole build-and-send sequence is inside the try block, so a failure in getTracker, the
     * preferences lookup or send is reported and does not propagate.
     */
    public void sendEventSafely(Application application, String tag, String action) {
        try {
            Tracker tracker = application.getTracker();
            EventBuilder eventParameters = new EventBuilder();
            eventParameters.setCategory(tag);
            eventParameters.setAction(action);
            eventParameters.setCustomDimension(1, application.getSharedPreferences("data", Context.MODE_PRIVATE).getString("userId", "Default"));
            tracker.send(eventParameters.build());
        } catch (Exception e) {
            e.printStackTrace();
            ErrorReporter.reportException(e, application);
        }
    }

    public void sendUserEvent(Application application, String tag) {
        Tracker tracker = application.getTracker();
        EventBuilder eventParameters = new EventBuilder();
        eventParameters.setCategory(tag);
        // Reads a long under the key "userID" rather than the string "userId", and sends it as
        // text; an absent value is sent as "-1".
        eventParameters.setCustomDimension(1, String.valueOf(application.getSharedPreferences("data", Context.MODE_PRIVATE).getLong("userID", -1L)));

        tracker.send(eventParameters.build());
    }

    /**
     * The label becomes the value of the custom dimension at the given index instead of the event
     * label, and no user identifier is attached.
     */
    public void sendEventWithIndex(Application application, String tag, String action, String label, int index) {
        Tracker tracker = application.getTracker();
        EventBuilder eventParameters = new EventBuilder();
        eventParameters.setCategory(tag);
        eventParameters.setAction(action);
        eventParameters.setCustomDimension(index, label);

        tracker.send(eventParameters.build());
    }
}
