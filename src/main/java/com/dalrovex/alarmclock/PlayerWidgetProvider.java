/*
 * Starts NotificationPlayerManagerService for every broadcast it receives, reading nothing from
 * the intent.
 */
package com.dalrovex.alarmclock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PlayerWidgetProvider extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        Intent intentStartService = new Intent(context, NotificationPlayerManagerService.class);
        context.startService(intentStartService);

    }
}
