/*
 * Runs the alarm under Robolectric from saved list to silence. save() stores alarms as Gson JSON
 * in shared preferences and has the app schedule the next one. fire() sends the scheduled
 * PendingIntent and starts the services it asked for, and each test then inspects the PlayService
 * that ServiceHost exposes through ps(). Playback, stream fetches and binding finish
 * asynchronously, so waiting goes through idle(), which polls a condition via ServiceHost. The
 * radio service's request and user-agent logs only grow, so tests snapshot their sizes first and
 * compare only the tail with after().
 */
package com.dalrovex.alarmclock;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.android.exoplayer2.Player;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 16-22: the alarm fires, sounds, shows the ringing screen, snoozes and stops. */
@RunWith(RobolectricTestRunner.class)
public class AlarmRingingTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Mode 0 is Context.MODE_PRIVATE; tests write alarms and the station refresh stamp here and
     * read the scheduling flags back.
     */
    private final SharedPreferences prefs = app.getSharedPreferences(RadioStationsActivity.APP_PREFERENCES, 0);
    private final AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    private final AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);

    /**
     * Stops the player service after each test, so a ringing alarm or stream does not carry
     * playback into the next test.
     */
    @After
    public void quit() {
        ps().stop();
    }

    @Test
    public void alarmFiresStartsSoundAndFullScreenNotification() throws Exception {
        // With notifications allowed, the receiver posts the heads-up alarm notification checked
        // below.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        AlarmValues alarm = save(alarm(120, 2, station(1)));
        // Peeking keeps the alarm scheduled; fire() then takes it off.
        long at = next().triggerAtTime;
        fire();
        // After firing, an alarm is scheduled again at the same trigger time, so the daily alarm
        // stays set.
        assertEquals(at, next().triggerAtTime);
        // Comparing Gson JSON checks every serialized field, so the service got exactly the saved
        // alarm.
        assertEquals(new Gson().toJson(alarm), new Gson().toJson(ps().currentAlarmValues));
        Notification n = notification();
        assertEquals(Notification.PRIORITY_HIGH, n.priority);
        assertEquals(Notification.CATEGORY_ALARM, n.category);
        // Action order matters: index 0 resumes and index 1 dismisses, which
        // dismissFromNotificationStopsSound relies on.
        assertEquals(app.getString(R.string.resume), n.actions[0].title.toString());
        assertEquals(app.getString(R.string.dismiss), n.actions[1].title.toString());
        assertTrue(idle(() -> ps().isPlaying()));
        // Sending the full-screen PendingIntent as the system would must start AlarmActivity.
        n.fullScreenIntent.send();
        assertEquals(AlarmActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void melodyLoopsAndWithoutPermissionThereIsNoNotification() throws Exception {
        // Signal type 0 with no station rings the built-in melody, and the notification permission
        // is not granted here.
        save(alarm(60, 0, null));
        fire();
        // Without POST_NOTIFICATIONS the heads-up notification is absent, yet the service still
        // runs in the foreground under its own notification ID, checked below.
        assertNull(notification());
        assertTrue(idle(() -> ps().isPlaying()));
        assertEquals("rawresource:///" + R.raw.fallen, ps().player.getCurrentMediaItem().playbackProperties.uri.toString());
        // REPEAT_MODE_ALL keeps the melody going until something stops it.
        assertEquals(Player.REPEAT_MODE_ALL, ps().player.getRepeatMode());
        assertEquals(579, shadowOf(ps()).getLastForegroundNotificationId());
    }

    @Test
    public void dismissFromNotificationStopsSound() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        save(alarm(120, 0, null));
        fire();
        assertTrue(idle(() -> ps().isPlaying()));
        // actions[1] is the dismiss action.
        notification().actions[1].actionIntent.send();
        assertTrue(idle(() -> ps().player == null));
        assertNull(notification());
        assertTrue(shadowOf(ps()).isForegroundStopped());
        // the volume rise ended with the alarm: a station played by hand later keeps its volume
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 12, 0);
        ps().start(station(1), null, -1, false);
        assertTrue(idle(() -> ps().isPlaying()));
        assertFalse(idle(() -> audio.getStreamVolume(AudioManager.STREAM_MUSIC) != 12, 6000));
    }

    @Test
    public void aCallStopsTheSoundUntilAudioFocusReturns() throws Exception {
        save(alarm(120, 0, null));
        fire();
        assertTrue(idle(() -> ps().isPlaying()));
        // Robolectric records the last focus request, whose listener is the service's focus
        // handler.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio).getLastAudioFocusRequest().listener;
        // A transient loss, as during a call, releases the player at once, with no idling.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertNull(ps().player);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(idle(() -> ps().isPlaying()));
    }

    @Test
    public void stationStreamPlaysWithTitleAndRisingVolume() throws Exception {
        // Snapshot of the user-agent log, so only agents sent for this alarm are compared.
        int agents = LocalAlarmClock.radioService.streamUserAgents().size();
        AlarmValues alarm = alarm(120, 2, station(1));
        alarm.volume = 60; // 9 of the 15 volume steps: one step per ninth
        save(alarm);
        fire();
        String[] title = new String[1];
        StringCallback titles = song -> title[0] = song;
        // Song callbacks are held through a WeakReference; the local titles variable is what
        // references this one strongly.
        ps().songCallbacks.add(new java.lang.ref.WeakReference<>(titles));
        // Right after firing, the rise starts at volume 1, well below the target.
        assertEquals(1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(idle(() -> "Blue Harbor Quartet - Slow Tide".equals(title[0])));
        assertTrue(ps().isPlaying());
        // Exactly one new user-agent entry: the single stream request of this station.
        assertEquals(Collections.singletonList("Winamp"), after(LocalAlarmClock.radioService.streamUserAgents(), agents));
        // The foreground notification shows the station name as its text.
        assertEquals("Harbor Jazz FM", shadowOf(ps()).getLastForegroundNotification().extras.getString(Notification.EXTRA_TEXT));
        // the rise timer steps every 5 s of real time: go to its last step, which ends the rise at
        // the alarm's volume
        field("volumeParts").setInt(ps(), 9);
        assertTrue(idle(() -> audio.getStreamVolume(AudioManager.STREAM_MUSIC) == 9));
        // The volume reaches 9 and then holds for 6 s, longer than one 5 s step, so the rise has
        // ended rather than paused between steps.
        assertFalse(idle(() -> audio.getStreamVolume(AudioManager.STREAM_MUSIC) != 9, 6000));
    }

    @Test
    public void streamUrlAndUserAgentFollowTheStation() throws Exception {
        // Station 8 builds its stream URL from a fetched page, so two requests are expected.
        save(alarm(120, 2, station(8)));
        StationValues talk = station(6);
        int requests = LocalAlarmClock.radioService.requests().size();
        int agents = LocalAlarmClock.radioService.streamUserAgents().size();
        fire();
        assertTrue(idle(() -> ps().isPlaying()));
        // The order shows that the page is fetched before the stream it names.
        assertEquals(Arrays.asList("/page/8", "/stream/89"), after(LocalAlarmClock.radioService.requests(), requests));
        // Starting station 6 by hand at volume 80 adds a second stream request with that station's
        // own user agent.
        ps().start(talk, null, 80, true);
        // Two new entries are expected: one for the alarm's stream and one for station 6.
        assertTrue(idle(() -> LocalAlarmClock.radioService.streamUserAgents().size() == agents + 2));
        assertEquals(Arrays.asList("Winamp", "LondonTalkPlayer/2.0"), after(LocalAlarmClock.radioService.streamUserAgents(), agents));
    }

    @Test
    public void failingStreamIsRetriedThenAlarmFallsBackToMelody() throws Exception {
        StationValues broken = station(1);
        // Points the station at a stream path the radio service fails.
        broken.url = LocalAlarmClock.radioService.baseUrl() + "/stream/999";
        save(alarm(120, 2, broken));
        fire();
        // At least two requests for the bad stream show that it is retried.
        assertTrue(idle(() -> Collections.frequency(LocalAlarmClock.radioService.requests(), "/stream/999") >= 2));
        assertFalse(ps().isPlaying());
        // Moving the start of the failing connects 31 s into the past lets the retry window run
        // out now, without real waiting.
        ps().startOfFailConnectsInMillis = Calendar.getInstance().getTimeInMillis() - 31000;
        assertTrue(idle(() -> ps().isPlaying()));
        // The fallback is the same looping melody as signal type 0.
        assertEquals("rawresource:///" + R.raw.fallen, ps().player.getCurrentMediaItem().playbackProperties.uri.toString());
    }

    @Test
    public void ringingScreenShowsSongAndSnoozes() throws Exception {
        // stations were refreshed just now, so the 12-hourly refresh (not this job) stays out
        prefs.edit().putLong("lastUpdateOfAlarmStations", Calendar.getInstance().getTimeInMillis()).commit();
        AlarmValues alarm = save(alarm(120, 2, station(1)));
        AlarmActivity activity = ring();
        TextView song = activity.findViewById(R.id.songTitle);
        // The ringing screen joins the station name and the current song with " - ".
        assertTrue(idle(() -> song.getText().toString().equals("Harbor Jazz FM - Blue Harbor Quartet - Slow Tide")));
        View add = activity.findViewById(R.id.addSnoozeMin), delete = activity.findViewById(R.id.deleteSnoozeMin);
        TextView snooze = activity.findViewById(R.id.snoozeBtn);
        // Five additions reach 30 minutes and hide the add button, so 30 is the upper limit.
        for (int i = 0; i < 5; i++)
            add.performClick();
        assertEquals(View.GONE, add.getVisibility());
        assertEquals(app.getResources().getQuantityString(R.plurals.snooze_in_mins, 30, 30), snooze.getText().toString());
        // Five removals hide the remove button at the lower limit; one addition from there gives
        // the 10 minutes checked below.
        for (int i = 0; i < 5; i++)
            delete.performClick();
        assertEquals(View.GONE, delete.getVisibility());
        add.performClick();
        // now is read just before the click; the 5 s tolerance covers the time between it and the
        // scheduling.
        long now = Calendar.getInstance().getTimeInMillis();
        snooze.performClick();
        long snoozeAt = next().triggerAtTime;
        assertTrue(Math.abs(snoozeAt - now - 10 * 60000) < 5000);
        // With a default of false, a missing flag also fails; the snooze is stored as a repeat of
        // the same alarm.
        assertTrue(prefs.getBoolean("nextAlarmIsRepeat", false));
        assertEquals(new Gson().toJson(alarm), new Gson().toJson(AlarmListFragmentBase.getRepeats(app).first().av));
        assertTrue(idle(() -> ps().player == null));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void slideTurnsTheAlarmOff() throws Exception {
        prefs.edit().putLong("lastUpdateOfAlarmStations", Calendar.getInstance().getTimeInMillis()).commit();
        save(alarm(120, 0, null));
        AlarmActivity activity = ring();
        assertTrue(idle(() -> ps().isPlaying()));
        ((com.ncorti.slidetoact.SlideToActView) activity.findViewById(R.id.turnOffSlideToActView)).completeSlider();
        assertTrue(idle(() -> ps().player == null));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void nextAlarmIsTheEarlierOfAlarmAndSnooze() throws Exception {
        // late rings in 120 min and soon in 3 min; the 5 min snooze falls between them.
        AlarmValues late = alarm(120, 0, null), soon = alarm(3, 2, station(1));
        save(late);
        AlarmListFragmentBase.addSnooze(app, 5, late);
        long snoozeAt = AlarmListFragmentBase.getRepeats(app).first().time;
        assertEquals(snoozeAt, next().triggerAtTime);
        assertTrue(prefs.getBoolean("nextAlarmIsRepeat", false));
        // Adding soon, 3 min away, puts a regular alarm ahead of the 5 min snooze, so it becomes
        // the next alarm and the repeat flag clears.
        save(late, soon);
        // The default is true, so only a stored false passes.
        assertFalse(prefs.getBoolean("nextAlarmIsRepeat", true));
        assertEquals(prefs.getLong("nextAlarmTime", 0), next().triggerAtTime);
        assertTrue(next().triggerAtTime < snoozeAt);
        // The alarm that fires is soon, not the snoozed late one.
        fire();
        assertEquals(new Gson().toJson(soon), new Gson().toJson(ps().currentAlarmValues));
    }

    @Test
    public void bootSetsTheNextAlarmAgain() throws Exception {
        save(alarm(120, 0, null));
        long at = next().triggerAtTime;
        alarmManager.cancel(next().operation); // a reboot clears every alarm
        assertNull(next());
        // The boot receiver must schedule the same trigger time again from the saved alarms.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertTrue(idle(() -> next() != null));
        assertEquals(at, next().triggerAtTime);
    }

    @Test
    public void broadcastToPlayerWidgetStopsSound() throws Exception {
        save(alarm(120, 0, null));
        fire();
        assertTrue(idle(() -> ps().isPlaying()));
        // An explicit broadcast with no action, sent to the widget provider, stops playback.
        app.sendBroadcast(new Intent(app, PlayerWidgetProvider.class));
        assertTrue(idle(() -> ps().player == null));
        // No service connection stays bound afterwards.
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
    }

    /**
     * The service instance ServiceHost holds; tests read and set its fields directly.
     */
    private static PlayService ps() {
        return ServiceHost.playService;
    }

    /** An alarm minutes from now, every day, as the list stores it. */
    private static AlarmValues alarm(int minutes, int signalType, StationValues radio) {
        Calendar c = Calendar.getInstance();
        // Adding minutes lets Calendar carry into the next hour or day: at 23:30, adding 120 gives
        // hours 1 and minutes 30.
        c.add(Calendar.MINUTE, minutes);
        AlarmValues a = new AlarmValues();
        a.hours = c.get(Calendar.HOUR_OF_DAY);
        a.minutes = c.get(Calendar.MINUTE);
        a.isActive = true;
        a.signalType = signalType;
        a.radio = radio;
        return a;
    }

    private AlarmValues save(AlarmValues... alarms) {
        // commit() writes synchronously, so countAndSetAlarm sees the new list when it schedules
        // the next alarm.
        prefs.edit().putString("alarms", new Gson().toJson(alarms)).commit();
        AlarmListFragmentBase.countAndSetAlarm(app);
        // Returns the first alarm for comparisons; with no alarms passed, this throws
        // ArrayIndexOutOfBoundsException.
        return alarms[0];
    }

    /** The station as the radio service sends it, its first stream chosen (a copy: the app caches the reply). */
    private StationValues station(long id) throws Exception {
        ServerResponse[] reply = new ServerResponse[1];
        Callback<ServerResponse> callback = r -> reply[0] = r;
        // Asks the radio service for one station by ID, giving the version name and package name.
        ServerConnector.getInstance().getStationsByIds(Collections.singletonList(id), "4.3", app.getPackageName(), callback);
        assertTrue(idle(() -> callback != null && reply[0] != null));
        // A test that changes url on the returned object leaves the cached reply as it was.
        return new Gson().fromJson(new Gson().toJson(reply[0].stations.get(0)), StationValues.class);
    }

    private ShadowAlarmManager.ScheduledAlarm next() {
        // Peeks without removing, unlike getNextScheduledAlarm in fire(); returns null when
        // nothing is scheduled.
        return shadowOf(alarmManager).peekNextScheduledAlarm();
    }

    /**
     * The system's part when the alarm time comes: the one-time alarm is dropped and sent, and
     * the services the receiver started get their start.
     */
    private void fire() throws Exception {
        shadowOf(alarmManager).getNextScheduledAlarm().operation.send();
        // Runs the broadcast receiver queued by the send.
        shadowOf(Looper.getMainLooper()).idle();
        ServiceHost.run(app);
    }

    /** The alarm fires and the full-screen notification opens the ringing screen. */
    private AlarmActivity ring() throws Exception {
        // Without this permission there is no notification, and so no full-screen intent to read
        // below.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        fire();
        // Reads the Intent held in the PendingIntent, so the activity can be built with it
        // directly.
        Intent intent = shadowOf(notification().fullScreenIntent).getSavedIntent();
        // setup() takes the activity through create, start and resume.
        AlarmActivity activity = Robolectric.buildActivity(AlarmActivity.class, intent).setup().get();
        // Waits for the activity to bind PlayService.
        assertTrue(idle(() -> activity.playService != null));
        return activity;
    }

    private Notification notification() {
        // Returns null when no notification with that ID is posted, which the no-permission and
        // dismiss tests check.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(AlarmManagerBroadcastReceiver.HEADS_UP_ALARM_NOTIFICATION_ID);
    }

    private static boolean idle(BooleanSupplier condition) throws InterruptedException {
        // Uses a 15 s default limit for asynchronous steps.
        return idle(condition, 15000);
    }

    private static boolean idle(BooleanSupplier condition, long ms) throws InterruptedException {
        // Tests read a true result as the condition being met; a false result with a short limit
        // shows a value stayed unchanged for the whole wait.
        return ServiceHost.idleUntil(condition, ms);
    }

    private static <T> List<T> after(List<T> list, int from) {
        // Returns a view on the list's tail; from must not exceed the current size.
        return list.subList(from, list.size());
    }

    private static Field field(String name) throws Exception {
        // Reflection reaches the non-public rise step counter.
        Field f = PlayService.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
