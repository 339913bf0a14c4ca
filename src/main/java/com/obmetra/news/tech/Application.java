/*
 * Sets up app-wide services: at start it registers the notification job creator with JobManager,
 * and it builds a single analytics tracker on first request that every caller then shares.
 */
package com.obmetra.news.tech;

import com.evernote.android.job.JobManager;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.obmetra.news.tech.alarms.ShowNotificationJobCreator;

public class Application extends android.app.Application {

    private Tracker tracker;

    @Override
    public void onCreate() {
        // The framework's own setup runs before JobManager is created with this context.
        super.onCreate();
        // The notification jobs scheduled by tag are created through this creator.
        JobManager.create(this).addJobCreator(new ShowNotificationJobCreator());
    }

    /**
     * The app's one analytics tracker, made on first use.
     */
    public synchronized Tracker getTracker() {
        // The method is synchronized on the Application, so two threads asking at once still get
        // one tracker; its id comes from the ga_tracking_id string resource.
        if (tracker == null) {
            tracker = GoogleAnalytics.getInstance(this).newTracker(getString(R.string.ga_tracking_id));
        }
        return tracker;
    }
}
