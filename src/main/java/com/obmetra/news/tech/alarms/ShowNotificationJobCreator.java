/*
 * Maps a job tag to a job: the show-notification tag gives a new ShowNotificationJob, and any
 * other tag gives null.
 */
package com.obmetra.news.tech.alarms;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobCreator;

public class ShowNotificationJobCreator implements JobCreator {

    @Override
    public Job create(String tag) {
        switch (tag) {
            case ShowNotificationJob.SHOW_NOTIFICATIONS_JOB_TAG:

                return new ShowNotificationJob();

            default:
                return null;
        }
    }
}
