/*
 * Builds and posts one silent, ongoing notification that opens an activity when tapped, and can
 * cancel it again. getInstance keeps a single shared instance but replaces the static context on
 * every call, and clear cancels through that context. notifyInfoNotification builds the
 * notification through createInfoNotification and posts it only when POST_NOTIFICATIONS is
 * granted.
 */
package com.dalrovex.notifications;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.dalrovex.alarmclock.R;

import java.util.HashMap;

public class NotificationUtils {
    private static final String TAG = "NotificationUtils";

    /**
     * Posting and clear both use this id, so a newly posted info notification replaces the one
     * already shown under it.
     */
    private static int lastId = 12;

    private static Context context;
    public static final String NOTIFICATION_DEFAULT_CHANNEL_ID = "default_alarm";
    private NotificationManager manager;
    private HashMap<Integer, Notification> notifications;
    private static NotificationUtils instance;

    private NotificationUtils(Context context) {
        NotificationUtils.context = context;
        manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notifications = new HashMap<>();
    }

    /**
     * The first call builds the instance from the given context; later calls keep that instance
     * but overwrite the static context, so clear uses whichever context was passed most recently.
     */
    public static NotificationUtils getInstance(Context context) {
        if(instance==null) {
            instance = new NotificationUtils(context);
        }
        else
            NotificationUtils.context = context;

        return instance;
    }

    public void clear() {
        NotificationManagerCompat.from(context).cancel(lastId);
    }

    public static void notifyInfoNotification(Context context, String msg) {
        Notification notification = createInfoNotification(context, msg, com.dalrovex.alarmclock.AlarmListActivity.class);

        // Without the grant this returns silently, after the channel has already been registered
        // while building.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        NotificationManagerCompat.from(context).notify(lastId, notification);
    }

    public static Notification createInfoNotification(Context context, String msg, Class<?> activity) {
        // Channels exist only from API 26. Registering an existing id again does not change its
        // sound or importance, so the settings below only take effect the first time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create a NotificationChannel
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_DEFAULT_CHANNEL_ID, NOTIFICATION_DEFAULT_CHANNEL_ID, NotificationManager.IMPORTANCE_DEFAULT);
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationChannel.setSound(null, null);
            notificationChannel.setShowBadge(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        Intent intent = new Intent(context, activity);
        // Request code 0 with FLAG_UPDATE_CURRENT means every call reuses one PendingIntent for
        // the activity. An explicit mutability flag is required from API 31.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        Notification notification = new NotificationCompat.Builder(context, NOTIFICATION_DEFAULT_CHANNEL_ID)
                .setSmallIcon(R.drawable.icon_white)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_white_small))
                .setAutoCancel(false)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_white))
                .setContentIntent(pendingIntent)
                .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
                .setWhen(System.currentTimeMillis())
                .setContentTitle("AlarmClock")
                .setContentText(msg).build();
        // Together with setAutoCancel(false), this keeps the notification from being swiped away
        // or dismissed by a tap; clear cancels it.
        notification.flags |= Notification.FLAG_ONGOING_EVENT;

        return notification;
    }
}
