/*
 * Schedules broadcasts to this receiver through AlarmManager and reacts when they arrive. Each
 * arrival first calls AlarmListFragment.countAndSetAlarm, then starts PlayService with the alarm's
 * bundle and brings up AlarmActivity: directly under a wake lock before Android Q, or from Q on
 * through a high-priority notification whose full-screen intent opens it. The notification's
 * dismiss button broadcasts back here with CANCEL_ALARM, which removes that notification and stops
 * PlayService. Every scheduler uses the same action, component and request code 0, so they share
 * one PendingIntent: a new schedule replaces the pending one, and cancelAlarm clears it.
 */
package com.dalrovex.alarmclock;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.format.DateFormat;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class AlarmManagerBroadcastReceiver extends BroadcastReceiver {
    public static final int ALARM_CALL = 555;

    /**
     * Extra key marking a scheduled broadcast as one-time: setAlarm stores false and both
     * setOnetimeAlarm methods store true, while onReceive takes the same path either way.
     */
    public static final String ONE_TIME = "onetime";
    // Channel id
    public static final String ALARM_CHANNEL_ID = "ALARM_CHANNEL";
    // General alarm notification id
    public static final int HEADS_UP_ALARM_NOTIFICATION_ID = 12345;


    /**
     * Also receives the dismiss broadcast, so countAndSetAlarm runs there too; calling it first
     * means it happens before either early return below.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        //set next day for repeating alarms
        AlarmListFragment.countAndSetAlarm(context);

        // Dismiss path: removes the notification posted below, matched by its fixed id, stops
        // PlayService, and returns before anything is started again.
        if (intent.getExtras() != null && intent.getExtras().getBoolean("CANCEL_ALARM", false)) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(HEADS_UP_ALARM_NOTIFICATION_ID);
            context.stopService(new Intent(context, PlayService.class));
            return;
        }


        // Forwards the alarm data stored under "com.dalrovex.alarmclock.bundle" to PlayService as
        // "bundle". Playback starts before any UI or permission check, so it begins on every path
        // below.
        Intent playService = new Intent(context, PlayService.class);
        // getBundle yields null when the key is absent, as for firings from setAlarm and the
        // no-argument setOnetimeAlarm, which attach no bundle; PlayService then gets a null extra.
        playService.putExtra("bundle", intent.getExtras()
                .getBundle("com.dalrovex.alarmclock.bundle"));
        context.startService(playService);
        Intent alarmStartActivityIntent = new Intent(context, AlarmActivity.class);
        // NEW_TASK is required to start an activity from a receiver's Context; CLEAR_TASK, added
        // next, clears the existing task so AlarmActivity starts fresh.
        alarmStartActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        alarmStartActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // Before Q there is no notification: the activity is started directly, with the full wake
        // lock held only across the startActivity call.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {

            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

            @SuppressLint("InvalidWakeLockTag")
            PowerManager.WakeLock mWakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK,
                    "alexsoalarm:tag");
            mWakeLock.acquire();
            context.startActivity(alarmStartActivityIntent);
            mWakeLock.release();
            return;
        }

        // Build the intent which cancels the alarm as it is used now, when called by notification.
        Intent dismissIntent = new Intent(context, AlarmManagerBroadcastReceiver.class);
        dismissIntent.putExtra("CANCEL_ALARM", Boolean.TRUE);


        // Channels exist only from O; creating a channel whose id already exists does not reset
        // its importance or sound, so doing it on every firing keeps user changes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_HIGH;

            NotificationChannel mChannel = new NotificationChannel(ALARM_CHANNEL_ID,
                    ALARM_CHANNEL_ID,
                    importance);
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(
                    Context.NOTIFICATION_SERVICE);
            mChannel.setSound(null, null);

            notificationManager.createNotificationChannel(mChannel);


        }

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent per target across
        // firings; FLAG_IMMUTABLE is required for apps targeting Android 12 and later.
        PendingIntent mainActivityPendingIntent = PendingIntent.getActivity(context, 0, alarmStartActivityIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        PendingIntent dismissPendingIntent = PendingIntent.getBroadcast(context, 0, dismissIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);


        Calendar calendar = Calendar.getInstance();

        String formatedTime = "";

        // The text shows the moment the alarm fired in the user's clock style: 7:05 in the evening
        // becomes "19:05" or "07:05 PM".
        if (DateFormat.is24HourFormat(context)) {
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
            formatedTime = sdf.format(calendar.getTime());
        } else {
            SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a");
            formatedTime = sdf.format(calendar.getTime());
        }

        // Resume reopens AlarmActivity and Dismiss sends CANCEL_ALARM here; the full-screen intent
        // lets the system launch AlarmActivity at once when the device is locked or idle,
        // otherwise it shows as a heads-up.
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context, ALARM_CHANNEL_ID)
                        .setSmallIcon(R.drawable.icon_white)
                        .setContentTitle(context.getResources().getString(R.string.app_name))
                        .setContentText(formatedTime)
                        .setAutoCancel(true)
                        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setCategory(NotificationCompat.CATEGORY_ALARM)
                        .setStyle(new NotificationCompat.BigTextStyle())
                        .addAction(
                                R.drawable.ic_baseline_radio_24,
                                context.getResources().getString(R.string.resume),
                                mainActivityPendingIntent)
                        .addAction(
                                R.drawable.ic_baseline_radio_24,
                                context.getResources().getString(R.string.dismiss),
                                dismissPendingIntent)
                        .setFullScreenIntent(mainActivityPendingIntent, true);


        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        // If notification permission is not granted, the method returns here with PlayService
        // already started and neither a notification nor AlarmActivity launched from this path.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // With a fixed id, a later firing replaces this notification instead of adding another,
        // and the dismiss branch cancels it by the same id.
        notificationManager.notify(/*notification id*/HEADS_UP_ALARM_NOTIFICATION_ID, builder.build());

    }

    /**
     * Fires now and then every 5000 ms, waking the device, with no alarm bundle; from KitKat
     * repeating alarms are inexact, so gaps can be longer.
     */
    public void setAlarm(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent("com.dalrovex.alarmclock.ALARM");
        i.setClass(context, AlarmManagerBroadcastReceiver.class);
        i.setPackage(context.getPackageName());
        i.putExtra(ONE_TIME, Boolean.FALSE);
        PendingIntent pi = PendingIntent.getBroadcast(
                context, 0, i, PendingIntent.FLAG_IMMUTABLE);
        am.setRepeating(AlarmManager.RTC_WAKEUP, System
                .currentTimeMillis(), 5000, pi);
    }

    /**
     * PendingIntent matching ignores extras, so this rebuilt intent matches the one from any
     * scheduler here and cancels whichever alarm is pending.
     */
    public static void cancelAlarm(Context context) {
        Intent intent = new Intent("com.dalrovex.alarmclock.ALARM");
        intent.setPackage(context.getPackageName());
        intent.setClass(context, AlarmManagerBroadcastReceiver.class);
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(sender);

    }

    /**
     * One wake-up broadcast 10 s ahead (1000 * 10 ms), with no bundle; without
     * FLAG_UPDATE_CURRENT, an existing matching PendingIntent keeps its older extras.
     */
    public void setOnetimeAlarm(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent("com.dalrovex.alarmclock.ALARM");
        i.setPackage(context.getPackageName());
        i.setClass(context, AlarmManagerBroadcastReceiver.class);
        i.putExtra(ONE_TIME, Boolean.TRUE);
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_IMMUTABLE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Wake up the device to fire the alarm even in idle mode
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System
                    .currentTimeMillis() + (1000 * 10), pi);
        } else {
            am.set(AlarmManager.RTC_WAKEUP, System
                    .currentTimeMillis() + (1000 * 10), pi);
        }
    }

    /**
     * time is wall-clock epoch millis, as RTC_WAKEUP expects. FLAG_UPDATE_CURRENT swaps the shared
     * PendingIntent's extras for this bundle, and since AlarmManager replaces an alarm using the
     * same PendingIntent, only the latest call stays pending.
     */
    public static void setOnetimeAlarm(Context context, long time, Bundle bundle) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent("com.dalrovex.alarmclock.ALARM");
        i.setPackage(context.getPackageName());
        i.setClass(context, AlarmManagerBroadcastReceiver.class);
        i.putExtra(ONE_TIME, Boolean.TRUE);
        i.putExtra("com.dalrovex.alarmclock.bundle", bundle);
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Wakes up the device in Doze Mode
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time, pi);
        } else {
            am.set(AlarmManager.RTC_WAKEUP, time, pi);
        }
    }
}
