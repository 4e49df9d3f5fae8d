/*
 * Each test puts alarms and counters straight into preferences, starts AlarmListActivity through
 * Robolectric, and acts on the screen as a user would: taps in recycled rows, the toolbar menu,
 * the Material time picker and popups. It then checks up to three places: the alarms JSON in
 * preferences, the earliest alarm AlarmManager holds (with the AlarmValues serialized into its
 * PendingIntent), and the texts and colours on screen. The helpers idle the main looper after each
 * action, so posted work and rebinding finish before the asserts. start() destroys any earlier
 * screen, so several starts in one test act as separate launches that read what the previous one
 * saved.
 */
package com.dalrovex.alarmclock;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.slider.Slider;
import com.google.android.material.timepicker.MaterialTimePicker;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import static androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM;
import static androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_YES;
import static androidx.appcompat.app.AppCompatDelegate.getDefaultNightMode;
import static androidx.appcompat.app.AppCompatDelegate.setDefaultNightMode;
import static com.google.android.material.R.id.material_hour_text_input;
import static com.google.android.material.R.id.material_minute_text_input;
import static com.google.android.material.R.id.material_timepicker_cancel_button;
import static com.google.android.material.R.id.material_timepicker_edit_text;
import static com.google.android.material.R.id.material_timepicker_mode_button;
import static com.google.android.material.R.id.material_timepicker_ok_button;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The alarm list screen's jobs, driven through its views as a user runs them. */
@RunWith(RobolectricTestRunner.class)
public class AlarmListTest {
    /**
     * Milliseconds, used to build the time-left offsets below.
     */
    private static final long MIN = 60000, HOUR = 60 * MIN;
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<AlarmListActivity> controller;
    private AlarmListActivity activity;

    @Before
    public void setUp() {
        // Forces the 24-hour system setting, on which row texts such as "21:45" and the %02d:%02d
        // check rely.
        Settings.System.putString(app.getContentResolver(), Settings.System.TIME_12_24, "24");
        // Settings were just fetched, so no refresh from the radio service runs meanwhile.
        prefs().edit().putLong("lastUpdateOfSettings", System.currentTimeMillis()).commit();
    }

    @After
    public void tearDown() {
        // Every test calls start() at least once, directly or through textIn or dialogAfter, so
        // controller is set here.
        controller.pause().stop().destroy();
        // Night mode is process-wide static state in AppCompatDelegate, so it is reset here or the
        // next test would start dark.
        setDefaultNightMode(MODE_NIGHT_FOLLOW_SYSTEM);
    }

    private SharedPreferences prefs() {
        // All keys the tests read and write (alarms, uc, nextAlarmTime, nightMode, adLastTime and
        // others) live in this one preference file.
        return app.getSharedPreferences(RadioStationsActivity.APP_PREFERENCES, Context.MODE_PRIVATE);
    }

    /** A start from the launcher; an earlier screen is closed first. */
    private void start() {
        if (controller != null)
            controller.pause().stop().destroy();
        // ShadowDialog keeps the latest dialog across activities; resetting it lets dialogAfter
        // see only a dialog shown by this start.
        ShadowDialog.reset();
        // setup() runs create, start, postCreate, resume and makes the window visible.
        controller = Robolectric.buildActivity(AlarmListActivity.class).setup();
        activity = controller.get();
        idle();
    }

    private static void idle() {
        // Runs only the tasks already due on the main looper and does not move the clock, so
        // delayed posts stay pending.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlarmValues alarm(int h, int m, int signalType) {
        AlarmValues a = new AlarmValues();
        a.hours = h;
        a.minutes = m;
        a.isActive = true;
        a.signalType = signalType;
        return a;
    }

    /** Stores these alarms as the app does and schedules them. */
    private void seed(AlarmValues... alarms) {
        // Written as a JSON array under "alarms", the same key and form stored() reads back.
        prefs().edit().putString("alarms", new Gson().toJson(alarms)).commit();
        // Schedules the seeded alarms at once, so scheduled() has an entry even before a screen
        // opens.
        AlarmListFragmentBase.countAndSetAlarm(app);
    }

    private AlarmValues[] stored() {
        // Yields null when nothing was ever stored, which the Cancel check in
        // addAlarmThroughTimePicker relies on.
        return new Gson().fromJson(prefs().getString("alarms", null), AlarmValues[].class);
    }

    private ShadowAlarmManager.ScheduledAlarm scheduledAlarm() {
        // The earliest pending alarm, or null when none is scheduled.
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
    }

    private long scheduled() {
        // 0 stands for nothing scheduled, so a switched-off alarm compares equal to 0.
        return scheduledAlarm() == null ? 0 : scheduledAlarm().triggerAtTime;
    }

    /** The alarm the schedule will hand to PlayService. */
    private AlarmValues scheduledValues() {
        // The saved intent carries a bundle whose nextAlarm string is the alarm's JSON, so changes
        // to volume, sound or station can be checked in the schedule itself.
        Intent i = shadowOf(scheduledAlarm().operation).getSavedIntent();
        return new Gson().fromJson(i.getBundleExtra("com.dalrovex.alarmclock.bundle").getString("nextAlarm"), AlarmValues.class);
    }

    /** When a daily alarm at h:m rings next. */
    private static long nextAt(int h, int m) {
        Calendar c = Calendar.getInstance();
        long now = c.getTimeInMillis();
        c.set(Calendar.HOUR_OF_DAY, h);
        c.set(Calendar.MINUTE, m);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        // A time equal to now counts as past, so asking at exactly 07:30:00.000 for 7:30 gives
        // tomorrow's 07:30.
        if (c.getTimeInMillis() <= now)
            c.add(Calendar.DAY_OF_MONTH, 1);
        return c.getTimeInMillis();
    }

    private View row(int i) {
        idle();
        // idle() comes first because findViewHolderForAdapterPosition returns null for a row not
        // yet laid out, which would fail here.
        return ((RecyclerView) activity.findViewById(R.id.alarmsRecyclerView)).findViewHolderForAdapterPosition(i).itemView;
    }

    private void click(int row, int id) {
        // The row is looked up again on each call, since a change rebinds rows and an older
        // itemView may no longer sit at that position.
        row(row).findViewById(id).performClick();
        idle();
    }

    private String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private MaterialTimePicker picker() {
        idle();
        // Null when no picker is open under this tag.
        return (MaterialTimePicker) activity.getSupportFragmentManager().findFragmentByTag("fragment_tag");
    }

    /** Types h:m into the open picker's keyboard mode and presses OK; Cancel when h < 0. */
    private void pick(int h, int m) {
        View d = picker().getDialog().getWindow().getDecorView();
        if (h >= 0) {
            // The mode button toggles input mode; from the dial, one click shows the hour and
            // minute text fields.
            d.findViewById(material_timepicker_mode_button).performClick();
            idle();
            ((EditText) d.findViewById(material_hour_text_input).findViewById(material_timepicker_edit_text)).setText("" + h);
            ((EditText) d.findViewById(material_minute_text_input).findViewById(material_timepicker_edit_text)).setText("" + m);
        }
        // Cancel when h is negative, as in pick(-1, 0).
        d.findViewById(h >= 0 ? material_timepicker_ok_button : material_timepicker_cancel_button).performClick();
        idle();
    }

    private MenuItem menuItem(int id) {
        idle();
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    private void menuClick(int id) {
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        idle();
    }

    private String nextText() {
        TextView sub = activity.findViewById(R.id.nextAlarmSubTextView);
        // Adds " / " and the sub text only while the sub text is visible, e.g. the snoozed text,
        // then " / Rings again in 10 minutes".
        return text(activity.getWindow().getDecorView(), R.id.nextAlarmTextView)
                + (sub.getVisibility() == View.VISIBLE ? " / " + sub.getText() : "");
    }

    @Test
    public void addAlarmThroughTimePicker() {
        // Without this grant the next-alarm notification checked at the end under id 12 would not
        // be posted.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        start();
        activity.findViewById(R.id.addAlarmBtn).performClick();
        // A new alarm's picker opens at 12.
        assertEquals(12, picker().getHour());
        pick(-1, 0);
        assertNull(stored());
        assertEquals(activity.getString(R.string.alarm_no_alarm), nextText());

        Calendar in3h = Calendar.getInstance();
        // The extra minute keeps the alarm past three hours: at 10:00:30, in3h is 13:01:30,
        // nextAt(13, 1) is 13:01:00, 3 h 0 min 30 s ahead, shown as "Alarm in 3 hours"; without it
        // 13:00:00 would be 2 h 59 min 30 s ahead.
        in3h.add(Calendar.MINUTE, 3 * 60 + 1);
        int h = in3h.get(Calendar.HOUR_OF_DAY), m = in3h.get(Calendar.MINUTE);
        activity.findViewById(R.id.addAlarmBtn).performClick();
        pick(h, m);
        AlarmValues a = stored()[0];
        assertEquals(1, stored().length);
        assertTrue(a.isActive);
        assertEquals(h * 60 + m, a.hours * 60 + a.minutes);
        assertEquals(nextAt(h, m), scheduled());
        assertEquals(String.format("%02d:%02d", h, m), text(row(0), R.id.alarmTimeTxt));
        // A zero minute part is left out of the text, as nextAlarmTextFromTimeLeft also shows.
        assertEquals("Alarm in 3 hours", nextText());
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(12);
        // The notification shows the next ring as HH:mm dd.MM.yyyy after the next_alarm label.
        assertEquals(activity.getString(R.string.next_alarm) + ": " + new SimpleDateFormat("HH:mm dd.MM.yyyy").format(nextAt(h, m)),
                n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void editTimeThroughTimePicker() {
        seed(alarm(6, 0, 0));
        start();
        click(0, R.id.alarmTimeTxt);
        // An existing alarm's picker opens at its own hour, 6.
        assertEquals(6, picker().getHour());
        pick(21, 45);
        assertEquals(21, stored()[0].hours);
        assertEquals(45, stored()[0].minutes);
        assertEquals(nextAt(21, 45), scheduled());
        assertEquals("21:45", text(row(0), R.id.alarmTimeTxt));
    }

    @Test
    public void switchTurnsAlarmOffAndOn() {
        seed(alarm(7, 30, 0));
        start();
        click(0, R.id.isActiveSwitch);
        assertFalse(stored()[0].isActive);
        // Switching off the only alarm leaves nothing scheduled, and the screen says all alarms
        // are off.
        assertEquals(0, scheduled());
        assertEquals(activity.getString(R.string.alarm_main_alert_all_off), nextText());
        // An inactive alarm's time is drawn gray.
        assertEquals(activity.getColor(R.color.gray), ((TextView) row(0).findViewById(R.id.alarmTimeTxt)).getCurrentTextColor());
        click(0, R.id.isActiveSwitch);
        assertTrue(stored()[0].isActive);
        assertEquals(nextAt(7, 30), scheduled());
    }

    @Test
    public void weekdayChipsSaveDaysAndColourLabels() {
        seed(alarm(7, 30, 0));
        start();
        Calendar next = Calendar.getInstance();
        next.setTimeInMillis(nextAt(7, 30));
        // The weekday of the next 7:30 ring, which is today or tomorrow.
        int day = next.get(Calendar.DAY_OF_WEEK);
        // The collapse checkbox is a toggle; this click expands the row to show the day chips, and
        // the one further down collapses it again.
        click(0, R.id.collapseCheckbox);
        // Chips are tagged with their Calendar day number, and findViewWithTag matches the boxed
        // day by equals.
        View chip = row(0).findViewWithTag(day);
        // The chip's position among its siblings is kept, because the collapsed labels are matched
        // by position, not by day number.
        int index = ((ViewGroup) chip.getParent()).indexOfChild(chip);
        chip.performClick();
        assertFalse(stored()[0].days.contains(day));
        assertEquals(6, stored()[0].days.size());
        next.add(Calendar.DAY_OF_MONTH, 1);
        // With that day removed the next ring moves one day later, e.g. from Tuesday 7:30 to
        // Wednesday 7:30, since the next day is still among the six left.
        assertEquals(next.getTimeInMillis(), scheduled());

        click(0, R.id.collapseCheckbox);
        ViewGroup labels = row(0).findViewById(R.id.alarmDaysText);
        for (int i = 0; i < 7; i++)
            assertEquals(activity.getColor(i == index ? R.color.gray : R.color.teal_400),
                    ((TextView) labels.getChildAt(i)).getCurrentTextColor());
    }

    @Test
    public void volumeSliderSavesVolume() {
        seed(alarm(7, 30, 0));
        start();
        click(0, R.id.collapseCheckbox);
        Slider slider = row(0).findViewById(R.id.volumeSlider);
        // A touch at 30% of the width dragged 20 px right stays below half, hence the < 50 check,
        // and clearly away from the default 80.
        float y = slider.getHeight() / 2f, x = slider.getWidth() * 0.3f;
        // All three events share downTime t, as events of one gesture must.
        long t = SystemClock.uptimeMillis();
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x + 20, y, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x + 20, y, 0));
        assertTrue(slider.getValue() < 50);
        assertEquals((int) slider.getValue(), stored()[0].volume);
        // The stored volume is the slider value cut to int, and the alarm is rescheduled with it
        // at once.
        assertEquals((int) slider.getValue(), scheduledValues().volume);
    }

    private void chooseSoundType(int position) {
        // Tapping the sound text opens a popup list; as the newest window it is the last root
        // view.
        click(0, R.id.signalType);
        WindowManagerGlobal wm = WindowManagerGlobal.getInstance();
        String[] roots = wm.getViewRootNames();
        // The popup position is not the signalType: position 1 stores 2 (radio) and position 0
        // stores 0.
        listIn(wm.getRootView(roots[roots.length - 1])).performItemClick(null, position, position);
        idle();
    }

    private static ListView listIn(View v) {
        // Depth-first search returning the first ListView met, or null when the tree has none.
        if (v instanceof ListView)
            return (ListView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            ListView l = listIn(((ViewGroup) v).getChildAt(i));
            if (l != null)
                return l;
        }
        return null;
    }

    @Test
    public void soundTypePopupSetsRadioOrDefaultRing() {
        seed(alarm(7, 30, 0));
        start();
        click(0, R.id.collapseCheckbox);
        // With the default ring the station button is hidden.
        assertEquals(View.GONE, row(0).findViewById(R.id.chosenSignalBtn).getVisibility());
        chooseSoundType(1);
        String sound = activity.getString(R.string.alarm_sound) + ": ";
        assertEquals(sound + activity.getString(R.string.radio), text(row(0), R.id.signalType));
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.chosenSignalBtn).getVisibility());
        assertEquals(activity.getString(R.string.choose_station), text(row(0), R.id.chosenSignalBtn));
        assertEquals(2, stored()[0].signalType);
        assertEquals(2, scheduledValues().signalType);

        chooseSoundType(0);
        assertEquals(sound + activity.getString(R.string.default_ring), text(row(0), R.id.signalType));
        assertEquals(View.GONE, row(0).findViewById(R.id.chosenSignalBtn).getVisibility());
        assertEquals(0, stored()[0].signalType);
        assertEquals(0, scheduledValues().signalType);
    }

    /** Taps the row's station button; the station screen that opens hands back sv. */
    private void chooseStation(StationValues sv) {
        click(0, R.id.collapseCheckbox);
        click(0, R.id.chosenSignalBtn);
        // Robolectric only records the started activity, so the station screen is built here with
        // that exact intent and its result is handed back by hand.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(RadioStationsActivity.class.getName(), started.intent.getComponent().getClassName());
        // alarmPosition names the row whose station is being chosen, here row 0.
        assertEquals(0, started.intent.getIntExtra("alarmPosition", -1));
        ActivityController<RadioStationsActivity> stations = Robolectric.buildActivity(RadioStationsActivity.class, started.intent).create();
        RadioStationsActivity radio = stations.get();
        // Acts as a tapped station would; the station screen sets its result and finishes.
        radio.setChosenStation(sv);
        assertTrue(radio.isFinishing());
        stations.destroy();
        // Delivers the station screen's result code and intent to the alarm list as a finished
        // child activity would.
        shadowOf(activity).receiveResult(started.intent, shadowOf(radio).getResultCode(), shadowOf(radio).getResultIntent());
    }

    @Test
    public void stationChosenForAlarm() {
        // signalType 2 makes the station button visible on the row.
        seed(alarm(7, 30, 2));
        start();
        StationValues sv = new StationValues();
        sv.id = 7;
        sv.name = "Test FM";
        sv.bitrate = 128;
        chooseStation(sv);
        assertEquals("Test FM", stored()[0].radio.name);
        assertEquals(128, stored()[0].radio.bitrate);
        assertEquals(7, scheduledValues().radio.id);
        // The button shows the station as name plus bitrate in kbps.
        assertEquals("Test FM (128kbps)", text(row(0), R.id.chosenSignalBtn));
    }

    @Test
    public void deleteAlarm() {
        seed(alarm(6, 0, 0), alarm(9, 0, 0));
        start();
        // With two active alarms the schedule holds whichever rings first.
        assertEquals(Math.min(nextAt(6, 0), nextAt(9, 0)), scheduled());
        click(0, R.id.collapseCheckbox);
        // Deleting row 0 removes the 6:00 alarm, so 9:00 becomes the only stored and scheduled
        // alarm.
        click(0, R.id.deleteAlarmBtn);
        assertEquals(1, stored().length);
        assertEquals(9, stored()[0].hours);
        assertEquals(nextAt(9, 0), scheduled());
        assertEquals(1, ((RecyclerView) activity.findViewById(R.id.alarmsRecyclerView)).getAdapter().getItemCount());
        click(0, R.id.isActiveSwitch); // the row that moved up is drawn again, and stays collapsed
        // The delete button being gone shows the moved-up row did not keep the expanded state of
        // the deleted row.
        assertEquals(View.GONE, row(0).findViewById(R.id.deleteAlarmBtn).getVisibility());
    }

    private String textIn(long ms, boolean snooze) {
        // Each call sets the next ring ms ahead and the snooze flag, then starts afresh so the new
        // screen shows them.
        prefs().edit().putLong("nextAlarmTime", System.currentTimeMillis() + ms).putBoolean("nextAlarmIsRepeat", snooze).commit();
        start();
        return nextText();
    }

    @Test
    public void nextAlarmTextFromTimeLeft() {
        seed(alarm(7, 0, 0));
        // The extra 30 s keeps each offset inside its intended minute while start() runs, so HOUR
        // + MIN + s still reads "1 hour 1 minute".
        long s = 30000;
        // Two days and three hours shows only the days.
        assertEquals("Alarm in 2 days", textIn(2 * 24 * HOUR + 3 * HOUR + s, false));
        assertEquals("Alarm in 3 hours 20 minutes", textIn(3 * HOUR + 20 * MIN + s, false));
        assertEquals("Alarm in 1 hour 1 minute", textIn(HOUR + MIN + s, false));
        assertEquals("Alarm in 1 hour 5 minutes", textIn(HOUR + 5 * MIN + s, false));
        assertEquals("Alarm in 3 hours", textIn(3 * HOUR + s, false));
        assertEquals("Alarm in 3 hours 1 minute", textIn(3 * HOUR + MIN + s, false));
        assertEquals("Alarm in 45 minutes", textIn(45 * MIN + s, false));
        // Under a minute left shows the will-sound text instead of a count.
        assertEquals(activity.getString(R.string.alarm_main_alert_alarm_will_sound), textIn(s, false));
        String snoozed = activity.getString(R.string.alarm_main_alert_snoozed_alarm) + " / ";
        assertEquals(snoozed + "Rings again in 10 minutes", textIn(10 * MIN + s, true));
        assertEquals(snoozed + activity.getString(R.string.alarm_main_alert_alarm_will_sound), textIn(s, true));
    }

    @Test
    public void nightModeFromMenuAppliedAtNextStart() {
        start();
        assertFalse(menuItem(R.id.darkMode).isChecked());
        menuClick(R.id.darkMode);
        // The menu switch applies night mode at once and saves the choice as nightMode.
        assertEquals(MODE_NIGHT_YES, getDefaultNightMode());
        assertTrue(prefs().getBoolean("nightMode", false));

        setDefaultNightMode(MODE_NIGHT_FOLLOW_SYSTEM); // a new process
        // The fresh start reads nightMode, so the configuration comes up night and the menu item
        // is checked.
        start();
        assertEquals(Configuration.UI_MODE_NIGHT_YES, activity.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);
        assertTrue(menuItem(R.id.darkMode).isChecked());
        menuClick(R.id.darkMode);
        assertEquals(MODE_NIGHT_FOLLOW_SYSTEM, getDefaultNightMode());
        assertFalse(prefs().getBoolean("nightMode", true));
    }

    /** The dialog the start shows after uses earlier starts, or null. */
    private AlertDialog dialogAfter(int uses) {
        // "uc" is the stored use count the start reads before deciding on a dialog.
        prefs().edit().putInt("uc", uses).commit();
        start();
        Dialog d = ShadowDialog.getLatestDialog();
        // Only a dialog still showing counts; one already dismissed yields null.
        return d != null && d.isShowing() ? (AlertDialog) d : null;
    }

    private String message(AlertDialog d) {
        return text(d.getWindow().getDecorView(), android.R.id.message);
    }

    @Test
    public void upgradeAndRateDialogsAtTheirUseCounts() {
        // With lastAppVersion "4.5" from the settings, counts 2 and 32 bring the version_too_old
        // dialog while 0 brings none.
        SettingsFromServer.getInstance().lastAppVersion = "4.5";
        assertNull(dialogAfter(0));
        AlertDialog upgrade = dialogAfter(2);
        assertEquals(activity.getString(R.string.version_too_old), message(upgrade));
        // The upgrade button opens the app's store page, the same market URL AppRater uses.
        upgrade.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("market://details?id=" + app.getPackageName(), shadowOf(activity).getNextStartedActivity().getDataString());
        assertEquals(activity.getString(R.string.version_too_old), message(dialogAfter(32)));

        SettingsFromServer.getInstance().lastAppVersion = "4.3";
        // With "4.3" there is no upgrade dialog; counts 2, 12 and 20 show nothing, while 22 and 28
        // show AppRater's rate dialog.
        assertNull(dialogAfter(2));
        assertNull(dialogAfter(12));
        assertNull(dialogAfter(20));
        String rate = activity.getString(R.string.program_radio_alarm_clock);
        assertEquals(rate, message(dialogAfter(22)));
        AlertDialog rated = dialogAfter(28);
        assertEquals(rate, message(rated));
        rated.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("market://details?id=" + app.getPackageName(), shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void supportMenuAfter70Uses() {
        SettingsFromServer.getInstance().paLink = "https://example.org/pa";
        // At 69 the first start keeps the support item hidden, and the second start, which sees
        // the count the first one raised, shows it, as long as paLink is set.
        prefs().edit().putInt("uc", 69).commit();
        start();
        assertFalse(menuItem(R.id.supBtn).isVisible());
        start();
        assertTrue(menuItem(R.id.supBtn).isVisible());
        // The first showing stores its start time, against which the later hiding and showing are
        // measured.
        long shownSince = prefs().getLong("lastSupportBtnShowStart", 0);
        assertTrue(shownSince > 0);
        menuClick(R.id.supBtn);
        Dialog d = ShadowDialog.getLatestDialog();
        // Only the pa button is used; layoutYa stays gone in this setup.
        assertEquals(View.GONE, d.findViewById(R.id.layoutYa).getVisibility());
        d.findViewById(R.id.supPaBtn).performClick();
        assertEquals("https://example.org/pa", shadowOf(activity).getNextStartedActivity().getDataString());

        // Four days after the showing began the item is hidden; at 32 days it is shown again; with
        // paLink null it stays hidden whatever the dates.
        prefs().edit().putLong("lastSupportBtnShowStart", System.currentTimeMillis() - 4 * 24 * HOUR).commit();
        start();
        assertFalse(menuItem(R.id.supBtn).isVisible());
        prefs().edit().putLong("lastSupportBtnShowStart", System.currentTimeMillis() - 32 * 24 * HOUR).commit();
        start();
        assertTrue(menuItem(R.id.supBtn).isVisible());
        SettingsFromServer.getInstance().paLink = null;
        start();
        assertFalse(menuItem(R.id.supBtn).isVisible());
    }

    @Test
    public void interstitialAdsAtMostEveryPba() throws Exception {
        // With aServices "g", opening the picker leads to an ad whose time is saved as adLastTime.
        SettingsFromServer.getInstance().aServices = "g";
        start();
        activity.findViewById(R.id.addAlarmBtn).performClick();
        // idleUntil is used because the ad work runs off the main thread and needs real time to
        // finish.
        assertTrue(ServiceHost.idleUntil(() -> prefs().contains("adLastTime"), 3000));
        long shown = prefs().getLong("adLastTime", 0);
        pick(-1, 0);
        activity.findViewById(R.id.addAlarmBtn).performClick();
        ServiceHost.idleUntil(() -> false, 300);
        // A second picker right after leaves adLastTime unchanged, so no new ad was shown.
        assertEquals(shown, prefs().getLong("adLastTime", 0));

        SettingsFromServer.getInstance().aServices = "y";
        // With aServices "y" and adLastTime cleared, the station button path must store a new ad
        // time.
        prefs().edit().remove("adLastTime").commit();
        // signalType 2 so the row offers the station button that this path taps.
        seed(alarm(7, 30, 2));
        start();
        click(0, R.id.collapseCheckbox);
        click(0, R.id.chosenSignalBtn);
        assertTrue(ServiceHost.idleUntil(() -> prefs().contains("adLastTime"), 3000));
    }
}
