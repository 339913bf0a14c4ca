/*
 * Broadcast receiver that, for any intent it receives, calls
 * AppUtils.scheduleContentAlarm(context, true) and logs under its TAG.
 */
package com.obmetra.news.tech.alarms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.obmetra.news.tech.ads.AppUtils;

public class alarmSetter extends BroadcastReceiver {
    public static final String TAG = "alarmSetter";

    @Override
    public void onReceive(Context context, Intent intent) {
        AppUtils.scheduleContentAlarm(context, true);
        Log.d(TAG, "Alarm set");
    }
}
