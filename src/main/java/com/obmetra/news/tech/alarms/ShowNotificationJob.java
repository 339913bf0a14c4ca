/*
 * Periodic background job that calls ContentAlarm.checkNewsAndNotify with the job's context and
 * then reports success. schedule() registers it under a fixed tag, and ShowNotificationJobCreator
 * turns that tag back into a new instance when the job runs.
 */
package com.obmetra.news.tech.alarms;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobRequest;

import java.util.concurrent.TimeUnit;

public class ShowNotificationJob extends Job {

    static final String SHOW_NOTIFICATIONS_JOB_TAG = "show_notification_job_tag";

    public static void schedule() {
        JobRequest.Builder builder = new JobRequest.Builder(SHOW_NOTIFICATIONS_JOB_TAG);
        // The job repeats every 145 minutes with a 25-minute flex window and needs a connected
        // network. setUpdateCurrent(true) replaces any job already scheduled under this tag, so
        // repeated calls keep a single periodic job.
        long period = TimeUnit.MINUTES.toMillis(145);
        long variance = TimeUnit.MINUTES.toMillis(25);
        builder.setPeriodic(period, variance)
                .setUpdateCurrent(true)
                .setRequiredNetworkType(JobRequest.NetworkType.CONNECTED)
                .setRequirementsEnforced(true)
                .build().schedule();
    }

    @Override
    protected Result onRunJob(Params params) {
        ContentAlarm.checkNewsAndNotify(getContext());
        return Result.SUCCESS;
    }

}
