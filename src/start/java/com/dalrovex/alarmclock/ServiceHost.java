package com.dalrovex.alarmclock;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the part of Android's service manager for the app's services, which Robolectric only
 * records: PlayService runs once, binds hand out its binder, and run() delivers the starts and
 * stops the app asked for since the last call and runs StarterService's queued jobs (JobScheduler
 * only records them). idleUntil lets the main thread run and the clock go on, as the device's
 * would, while background work (the radio service calls, ExoPlayer's playback thread) goes on.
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
        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        for (JobInfo job : jobs.getAllPendingJobs())
            if (job.getService().getClassName().equals(StarterService.class.getName())) {
                jobs.cancel(job.getId());
                Robolectric.buildService(StarterService.class).create().get().onHandleWork(new Intent(app, StarterService.class));
            }
    }

    /**
     * Runs the main looper and the services until the condition holds or timeoutMs passes;
     * returns the condition.
     */
    public static boolean idleUntil(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        do {
            run(RuntimeEnvironment.getApplication());
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean())
                return true;
            Thread.sleep(50);
        } while (System.currentTimeMillis() < end);
        return condition.getAsBoolean();
    }
}
