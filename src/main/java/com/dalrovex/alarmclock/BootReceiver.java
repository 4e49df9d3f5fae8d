package com.dalrovex.alarmclock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReceiver extends BroadcastReceiver {
    private final String BOOT_ACTION = "android.intent.action.BOOT_COMPLETED";
    Context mContext;
    @Override
    public void onReceive(Context context, Intent intent) {
        mContext = context;
        String action = intent.getAction();
        // The action is compared case-insensitively, and any other action is ignored. The startup
        // work goes to StarterService through enqueueWork instead of running in this receiver.
        if (action.equalsIgnoreCase(BOOT_ACTION)) {
            Intent startServiceIntent = new Intent(context, StarterService.class);
            StarterService.enqueueWork(context, startServiceIntent);
        }
    }

}
