/*
 * Runs enqueued work under the fixed job id 1; each intent, whatever it holds, just recomputes and
 * sets the alarm through AlarmListFragment.countAndSetAlarm.
 */
package com.dalrovex.alarmclock;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

public class StarterService extends JobIntentService {

    public static final int JOB_ID = 1;

    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, StarterService.class, JOB_ID, work);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        AlarmListFragment.countAndSetAlarm(getApplicationContext());
        stopSelf();
    }
}
