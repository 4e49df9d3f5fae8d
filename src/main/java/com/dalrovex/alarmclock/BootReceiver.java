/*
 * Reacts only to the boot-completed broadcast, compared case-insensitively, by queuing an empty
 * intent to StarterService through its enqueueWork; any other action is ignored.
 */
package com.dalrovex.alarmclock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action.equalsIgnoreCase(Intent.ACTION_BOOT_COMPLETED)) {
            Intent startServiceIntent = new Intent(context, StarterService.class);
            StarterService.enqueueWork(context, startServiceIntent);
        }
    }

}
