package com.dalrovex.alarmclock;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowApplication;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the part of Android's service manager for the app's services, which Robolectric only
 * records: PlayService runs once, binds hand out its binder, and run() delivers the starts and
 * stops the app asked for since the last call.
 */
public class ServiceHost {
    static PlayService playService;

    static void install(Application app) {
        playService = Robolectric.buildService(PlayService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, PlayService.class), playService.onBind(null));
    }

    public static void run(Application app) {
        ShadowApplication shadow = shadowOf(app);
        Intent intent;
        while ((intent = shadow.getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (name.equals(PlayService.class.getName()))
                playService.onStartCommand(intent, 0, 1);
            else if (name.equals(NotificationPlayerManagerService.class.getName()))
                Robolectric.buildService(NotificationPlayerManagerService.class, intent).create().get().onStart(intent, 1);
        }
        while ((intent = shadow.getNextStoppedService()) != null) {
            if (intent.getComponent().getClassName().equals(PlayService.class.getName()))
                playService.stop();
        }
    }
}
