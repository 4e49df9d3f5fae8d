/*
 * Shows the user's alarms, kept as a Gson JSON array under "alarms" in the app's private
 * SharedPreferences, and turns every edit into a save plus a new schedule. Adapter callbacks, the
 * time picker, the signal-type popup and the station-chooser result change the in-memory alarms
 * list, then call alarmsChanged. alarmsChanged saves the list, drops pending snoozes, runs
 * countAndSetAlarm and refreshes the next-alarm header. countAndSetAlarm is static, so any Context
 * can call it: it reloads alarms and snoozes from preferences, schedules the earliest occurrence
 * as a one-time alarm, and records nextAlarm, nextAlarmTime and nextAlarmIsRepeat, which
 * updateNextAlarmNotification reads back. Subclasses supply consent and ad behaviour through the
 * abstract hooks.
 */
package com.dalrovex.alarmclock;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalrovex.notifications.NotificationUtils;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.timepicker.MaterialTimePicker;
import com.google.android.material.timepicker.TimeFormat;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

/**
 * Serves as the adapter's FragmentCallback and as the click listener of the add button;
 * addConsentForm, setTimerForAd and initAd must be supplied by a subclass.
 */
public abstract class AlarmListFragmentBase extends Fragment implements AlarmListAdapter.FragmentCallback, View.OnClickListener {
    /**
     * Positions passed to the adapter callbacks index into this list, so each change must go
     * through alarmsChanged to be persisted and rescheduled.
     */
    List<AlarmValues> alarms = new ArrayList<>();
    private AlarmListAdapter alarmListAdapter;
    private RecyclerView recyclerView;
    private TextView nextAlarmTextView;
    private TextView nextAlarmSubTextView;
    FloatingActionButton addAlarmBtn;
    private Dialog appRateDialog;

    /**
     * Loaded in onCreateView from the adLastTime preference; when that key is absent it holds
     * epoch time zero.
     */
    Calendar adLastTime;
    FirebaseAnalytics mFirebaseAnalytics;
    Timer timerAd;

    /**
     * Request code for the station chooser; onActivityResult acts only on results carrying this
     * code.
     */
    final static int SELECT_RADIO_STATION = 2;
    /**
     * Passed with the POST_NOTIFICATIONS request in getNotificationPermission.
     */
    final static int PERMISSION_REQUEST_CODE = 112;

    @Override
    public View onCreateView( LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // The subclass consent hook runs before anything else in view creation.
        addConsentForm();
        final SharedPreferences prefsGet = getActivity().getSharedPreferences(RadioStationsActivity.APP_PREFERENCES, Context.MODE_PRIVATE);


        // Get alarm list and add it to initially empty alarms List.
        AlarmValues[] alarmsArr = new Gson().fromJson(prefsGet.getString("alarms", null), AlarmValues[].class);
        // Gson returns null for a null string, so with no stored "alarms" key the list simply
        // stays empty.
        if (alarmsArr!=null) alarms.addAll(Arrays.asList(alarmsArr));

        View v = inflater.inflate(R.layout.alarm_list_fragment, container, false);

        addAlarmBtn = v.findViewById(R.id.addAlarmBtn);
        addAlarmBtn.setOnClickListener(this);

        // Without this flag onCreateOptionsMenu and onOptionsItemSelected would not be called for
        // this fragment.
        setHasOptionsMenu(true);
        Toolbar toolbar = v.findViewById(R.id.toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);

        nextAlarmTextView = v.findViewById(R.id.nextAlarmTextView);
        nextAlarmSubTextView = v.findViewById(R.id.nextAlarmSubTextView);
        // Must run after both header TextViews are found, because it writes to them; it only reads
        // the stored next-alarm keys and does not reschedule anything.
        updateNextAlarmNotification();

        recyclerView = v.findViewById(R.id.alarmsRecyclerView);
        // A span count of 1 makes the grid a plain single-column list.
        GridLayoutManager manager = new GridLayoutManager(getActivity(), 1);
        recyclerView.setLayoutManager(manager);

        // Create a new adapter with current alarms
        alarmListAdapter = new AlarmListAdapter(this, this, new View.OnClickListener() {
            public void onClick(View view) {
            }
        });

        recyclerView.setAdapter(alarmListAdapter);

        //Inserting Divider Line between the recycler view items
        DividerItemDecoration mDividerItemDecoration = new DividerItemDecoration(
                recyclerView.getContext(),
                manager.getOrientation());
        recyclerView.addItemDecoration(mDividerItemDecoration);

        // A missing key yields 0, which becomes the epoch instant in the Calendar below.
        long adLastTimelong = prefsGet.getLong("adLastTime", 0);
        adLastTime = Calendar.getInstance();
        adLastTime.setTimeInMillis(adLastTimelong);
        // If analytics cannot start, the error is logged and mFirebaseAnalytics stays null.
        try {
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
        } catch (Throwable e) {
            LogWrapper.e("===", "try-catch", e);
        }
        // Called last, after adLastTime and the analytics instance have been set.
        initAd();

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Coming back to the list dismisses the heads-up alarm notification and stops PlayService.
        NotificationManager mNotificationManager = (NotificationManager) (getContext().getSystemService(Context.NOTIFICATION_SERVICE));
        mNotificationManager.cancel(AlarmManagerBroadcastReceiver.HEADS_UP_ALARM_NOTIFICATION_ID);

        getActivity().stopService(new Intent(getContext(), PlayService.class));


        SharedPreferences prefsGet = getActivity().getSharedPreferences(RadioStationsActivity.APP_PREFERENCES, Context.MODE_PRIVATE);

        // The use counter grows by one on each resume; it drives the upgrade, rate and
        // support-button rules.
        int useCount = prefsGet.getInt("uc", 0);
        useCount++;
        SharedPreferences.Editor prefsPut = prefsGet.edit();
        prefsPut.putInt("uc", useCount);


        // Update settings from server once in 12 hours
        if (Math.abs(Calendar.getInstance().getTimeInMillis() - prefsGet.getLong("lastUpdateOfSettings", 0)) > 12 * 60 * 60 * 1000) {
            ServerConnector.getInstance().getSettingsFromServer(getContext(), getContext().getPackageName());
            prefsPut.putLong("lastUpdateOfSettings", Calendar.getInstance().getTimeInMillis());
        }

        // One apply writes both the new use count and, when a fetch was started, its timestamp.
        prefsPut.apply();


        // Check version and show update dialog
        boolean upToDate = true;
        try {
            double appVersion =  Double.parseDouble(Utils.getAppVersionName(getActivity()));
            if (Double.parseDouble(SettingsFromServer.getInstance().lastAppVersion) - appVersion > 0.01) upToDate = false;
        } catch (Exception e) {
            LogWrapper.e("===", "try-catch", e);
        }

        // apply has already updated the in-memory preferences, so this reads the new count. The
        // upgrade dialog appears on every third resume while outdated, and otherwise the rate
        // check runs.
        if (prefsGet.getInt("uc", 0) % 3 == 0 && !upToDate) {
            showUpgradeDialog(getContext());
        } else {
            // rate app dialog
            if (useCount > 20 && (useCount % 10 == 9 || useCount % 10 == 3)) {
                appRateDialog = AppRater.showRateDialog(getActivity());
            }

        }

    }

    /**
     * Loads stored snoozes and keeps only those still in the future, ordered by Repeat's natural
     * ordering; entries that compare equal collapse into one. Expired entries leave storage only
     * when a caller writes the set back.
     */
    public static TreeSet<Repeat> getRepeats(Context context) {
        SharedPreferences prefsGet = context.getSharedPreferences(RadioStationsActivity.APP_PREFERENCES, Context.MODE_PRIVATE);
        Repeat[] repsArr = new Gson().fromJson(prefsGet.getString("repeats", null), Repeat[].class);

        TreeSet<Repeat> repeats = new TreeSet<>();

        Calendar nowCal = Calendar.getInstance();
        if (repsArr!=null) {
            for (Repeat rep : repsArr) {
                // Strictly later than now, so a snooze due at this exact millisecond is dropped.
                if (rep.time > nowCal.getTimeInMillis()) {
                    repeats.add(rep);
                }
            }
        }
        return repeats;
    }

    /**
     * Schedules a snooze `minutes` from now, keeping the current seconds. Example: minutes = 5 at
     * 07:00:30 gives 07:05:30, unlike regular alarms, whose seconds are zeroed. It then
     * reschedules everything.
     */
    public static void addSnooze(Context context, int minutes, AlarmValues av) {
        SharedPreferences prefs = context.getSharedPreferences(RadioStationsActivity.APP_PREFERENCES, Context.MODE_PRIVATE);

        TreeSet<Repeat> repeats = getRepeats(context);

        Calendar nowCal = Calendar.getInstance();
        nowCal.add(Calendar.MINUTE, minutes);

        Repeat r = new Repeat();
        r.time = nowCal.getTimeInMillis();
        r.av = av;
        repeats.add(r);

        SharedPreferences.Editor prefsPut = prefs.edit();
        // Writing back the filtered set also prunes snoozes that have already passed.
        prefsPut.putString("repeats", new Gson().toJson(repeats.toArray(new Repeat[0])));
        prefsPut.apply();

        countAndSetAlarm(context);
    }


    /**
     * Reads alarms from preferences instead of any fragment field, so callers must store their
     * changes first; alarmsChanged and updateAlarmRadios do so before calling.
     */
    public static void countAndSetAlarm(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(RadioStationsActivity.APP_PREFERENCES, Context.MODE_PRIVATE);
        // Get alarm list and add it to initially empty alarms List.
        AlarmValues[] alarmsArr = new Gson().fromJson(prefs.getString("alarms", null), AlarmValues[].class);
        List<AlarmValues> alarms = new ArrayList<>();
        if (alarmsArr!=null) alarms.addAll(Arrays.asList(alarmsArr));

        // The previous schedule is cancelled first, so when nothing qualifies below, nothing
        // remains scheduled.
        AlarmManagerBroadcastReceiver.cancelAlarm(context);

        TreeMap<Long, AlarmValues> treeMap = new TreeMap<>();

        Calendar nowCal = Calendar.getInstance();
        Calendar alarmCal;

        long nowTime = nowCal.getTimeInMillis();
        // Collects candidate fire times, keyed by epoch millis, for each active alarm. Days are
        // matched against Calendar.DAY_OF_WEEK, so stored days must use that numbering. Two alarms
        // at the same minute share a key, and the one later in the list replaces the earlier.
        for (AlarmValues av : alarms) {
            if (av.isActive) {
                // Cloned from now so the date is today; seconds and milliseconds are zeroed so
                // alarms fire on the minute.
                alarmCal  = (Calendar)nowCal.clone();
                alarmCal.set(Calendar.HOUR_OF_DAY, av.hours);
                alarmCal.set(Calendar.MINUTE, av.minutes);
                alarmCal.set(Calendar.SECOND, 0);
                alarmCal.set(Calendar.MILLISECOND, 0);

                // Today's occurrence counts only if its weekday is selected and it is still ahead
                // of now.
                if (av.days.contains(alarmCal.get(Calendar.DAY_OF_WEEK)) && alarmCal.getTimeInMillis() > nowTime) {
                    treeMap.put(alarmCal.getTimeInMillis(), av);
                }

                // Adds the next 8 days. Example: a Monday 08:00 alarm checked on Monday at 09:00
                // skips today and gets next Monday at i = 6, i.e. seven days ahead.
                for (int i = 0; i < 8; i++) {
                    alarmCal.add(Calendar.DAY_OF_MONTH, 1);
                    if (av.days.contains(alarmCal.get(Calendar.DAY_OF_WEEK))) {
                        treeMap.put(alarmCal.getTimeInMillis(), av);
                    }
                }
            }
        }

        long timeWillBeSet = 0;
        boolean isRepeat = false;
        AlarmValues alarm = null;

        SharedPreferences.Editor prefsPut = prefs.edit();

        TreeSet<Repeat> repeats = getRepeats(context);

        // A snooze is chosen only when an alarm occurrence also exists and the snooze is strictly
        // earlier; on a tie the regular alarm wins.
        if (repeats.size() > 0 && treeMap.size() > 0 && repeats.first().time < treeMap.firstEntry().getKey()) {
            timeWillBeSet = repeats.first().time;
            isRepeat = true;
            alarm = repeats.first().av;
        } else {
            if (treeMap.size() > 0) {
                timeWillBeSet = treeMap.firstEntry().getKey();
                alarm = treeMap.firstEntry().getValue();
            }
        }

        // The chosen alarm's JSON travels in the scheduled alarm's bundle and is also stored,
        // together with its time and whether it is a snooze, for updateNextAlarmNotification.
        if (alarm != null) {
            Bundle bundle = new Bundle();
            bundle.putString("nextAlarm", new Gson().toJson(alarm));

            AlarmManagerBroadcastReceiver.setOnetimeAlarm(context, timeWillBeSet, bundle);

            prefsPut.putString("nextAlarm", new Gson().toJson(alarm));
            prefsPut.putLong("nextAlarmTime", timeWillBeSet);
            prefsPut.putBoolean("nextAlarmIsRepeat", isRepeat);
            prefsPut.apply();

            // Formats in the device's default time zone with a 24-hour, day-first pattern for the
            // info notification.
            String dateFormatted = new SimpleDateFormat("HH:mm dd.MM.yyyy").format(new Date(timeWillBeSet));
            NotificationUtils.notifyInfoNotification(context, context.getResources().getString(R.string.next_alarm) + ": " + dateFormatted);
        } else {
            // Removing these keys makes updateNextAlarmNotification show the all-off text instead
            // of a countdown.
            prefsPut.remove("nextAlarm");
            prefsPut.remove("nextAlarmTime");
            prefsPut.remove("nextAlarmIsRepeat");
            prefsPut.apply();

            NotificationUtils.getInstance(context).clear();
        }
    }

    public void getNotificationPermission() {
        // Any exception from the request is logged and swallowed, so callers carry on whether or
        // not the dialog appeared.
        try {
            // This need for Android 13 (getting notification permission)
            // POST_NOTIFICATIONS is a runtime permission from API 33 on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                ActivityCompat.requestPermissions(
                        getActivity(),
                        new String[]{Manifest.permission.POST_NOTIFICATIONS},
                        PERMISSION_REQUEST_CODE
                );
            }
        }
        catch (Exception e) {
            LogWrapper.e("===", "try-catch", e);
        }
    }

    /**
     * Common path after every edit. The list is written before countAndSetAlarm because that
     * method reads preferences, and apply updates the in-memory values at once, so the read sees
     * the new list.
     */
    public void alarmsChanged() {
        SharedPreferences prefs = getActivity().getSharedPreferences(RadioStationsActivity.APP_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsPut = prefs.edit();

        prefsPut.putString("alarms", new Gson().toJson(alarms.toArray(new AlarmValues[0])));

        // Any edit discards all pending snoozes, so a snoozed alarm will not ring again after the
        // user changes the list.
        prefsPut.remove("repeats");

        prefsPut.apply();

        countAndSetAlarm(getContext());
        updateNextAlarmNotification();
    }
    /**
     * Called at the very start of onCreateView.
     */
    abstract void addConsentForm();


    @Override
    public void onCheckedChanged(int position, boolean isChecked) {
        // Returning early when nothing changed avoids a needless save and reschedule.
        if (isChecked ==  alarms.get(position).isActive) return;
        alarms.get(position).isActive = isChecked;
        alarmsChanged();
        alarmListAdapter.notifyItemChanged(position);
    }

    @Override
    public void onDeleteAlarm(int position) {
        // Removal comes before notifyItemRemoved; later items shift down one position, so old
        // positions no longer match.
        alarms.remove(position);
        alarmsChanged();
        alarmListAdapter.notifyItemRemoved(position);
    }

    @Override
    public void onShowPopup(int position, View view) {
        showSignalTypePopupMenu(position, view);
    }

    @Override
    public void onChooseMelodyOrRadio(int position) {
        setTimerForAd();
        // The chooser opens for every signal type except 1. The position goes on the intent, and
        // onActivityResult reads it back from the result extras.
        if (alarms.get(position).signalType != 1) {
            Intent intent = new Intent(getContext(), RadioStationsActivity.class);
            intent.putExtra("alarmPosition", position);
            if (alarms.get(position).radio!=null)
                intent.putExtra("chosenStation", new Gson().toJson(alarms.get(position).radio));
            // The result arrives in onActivityResult under SELECT_RADIO_STATION.
            startActivityForResult(intent, SELECT_RADIO_STATION);
        }
    }

       @Override
    public void onStopTrackingTouchSlider(int position, double progress) {
        // The slider value is truncated toward zero, e.g. 42.9 becomes 42.
        alarms.get(position).volume = (int)progress;
        alarmsChanged();

    }

    @Override
    public void onClickDay(int position, int day, boolean isChecked) {
        System.out.println("day = " + day + "isChecked-" +isChecked);
        // Values stored here are later matched against Calendar.DAY_OF_WEEK by countAndSetAlarm.
        if (isChecked) alarms.get(position).days.add(day);
        else alarms.get(position).days.remove(day);
        alarmsChanged();
    }

    /**
     * menu1 sets signal type 0 and menu3 sets 2; any other item returns false, so the popup treats
     * it as unhandled.
     */
    private void showSignalTypePopupMenu(int position, View view) {
        PopupMenu popupMenu = new PopupMenu(getContext(), view);
        popupMenu.inflate(R.menu.signal_type_popup_menu);
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.menu1:
                        alarms.get(position).signalType = 0;
                        alarmsChanged();
                        alarmListAdapter.notifyItemChanged(position);
                        return true;
                    case R.id.menu3:
                        alarms.get(position).signalType = 2;
                        alarmsChanged();
                        alarmListAdapter.notifyItemChanged(position);

                        return true;
                    default:
                        return false;
                }
            }
        });
        popupMenu.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The station arrives as JSON in the extras, and the alarm position is read from those
        // same extras.
        if (requestCode == SELECT_RADIO_STATION && resultCode == Activity.RESULT_OK) {
            Bundle extras = data.getExtras();
            StationValues stationClicked = new Gson().fromJson(extras.getString("chosenStation", null), StationValues.class);

            // getInt returns 0 when the key is absent, which would target the first alarm.
            int alarmPosition = extras.getInt("alarmPosition");
            alarms.get(alarmPosition).radio = stationClicked;
            alarmsChanged();
            alarmListAdapter.notifyItemChanged(alarmPosition);
        }
    }

    @Override
    public void onAlarmTimeClick(int position) {
        showTimePicker(position);
    }


    /**
     * A negative position means a new alarm, and the picker then starts at 12:10; otherwise it
     * opens on the alarm's current time.
     */
    private void showTimePicker(int alarmPosition) {
        boolean is24HourFormat = DateFormat.is24HourFormat(getActivity());
        final MaterialTimePicker picker =
            new MaterialTimePicker.Builder()
                .setTimeFormat(is24HourFormat ? TimeFormat.CLOCK_24H : TimeFormat.CLOCK_12H)
                .setHour(alarmPosition >= 0 ? alarms.get(alarmPosition).hours : 12)
                .setMinute(alarmPosition >= 0 ? alarms.get(alarmPosition).minutes : 10)
                .build();
        picker.show(getActivity().getSupportFragmentManager(), "fragment_tag");
        picker.addOnPositiveButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlarmValues alarm;
                // Existing alarms are edited in place; new ones are appended as active.
                // notifyDataSetChanged covers both cases, since the list may have grown.
                if (alarmPosition >= 0) {
                    alarm = alarms.get(alarmPosition);
                } else {
                    alarm = new AlarmValues();
                    alarm.isActive = true; // Active by default

                    alarms.add(alarm);
                }
                alarm.hours = picker.getHour();
                alarm.minutes = picker.getMinute();

                alarmsChanged();
                alarmListAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onClick(View view) {

        // Starts the ad timer, opens the picker for a new alarm, and on API 33+ requests
        // notification permission. shouldShowRequestPermissionRationale returns false both before
        // the first request and after the permission is granted, so the request is made in those
        // cases.
        if (view == addAlarmBtn) {
            setTimerForAd();
            showTimePicker(-1);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
                getNotificationPermission();
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.alarm_list_activity_menu, menu);

        MenuItem menuItem = menu.findItem(R.id.darkMode);

        SharedPreferences prefsGet = getActivity().getSharedPreferences(RadioStationsActivity.APP_PREFERENCES, Context.MODE_PRIVATE);
        // The dark-mode checkbox mirrors the stored flag that onOptionsItemSelected writes.
        menuItem.setChecked(prefsGet.getBoolean("nightMode", false));

        MenuItem supMenuItem = menu.findItem(R.id.supBtn);
        int useCount = prefsGet.getInt("uc", 0);

        // Support button cycle: visible for 3 days from the period start, hidden for the next 28,
        // and restartable after that. Example: start at day 0 means visible on days 0 to 3, hidden
        // until day 31, then a new period. A stored 0 makes readyToRestart true, so the first
        // showing records its start.
        long lastSupportBtnShowStart = prefsGet.getLong("lastSupportBtnShowStart", 0);

        // The button is shown for 3 days from the start of a showing period
        boolean canShowSupportBtn = lastSupportBtnShowStart == 0 || (lastSupportBtnShowStart + 3 * 24 * 60 * 60 * 1000) > System.currentTimeMillis();
        // A new showing period starts 28 days after the previous one ended
        boolean readyToRestart = (28 * 24 * 60 * 60 * 1000L) + (lastSupportBtnShowStart + 3 * 24 * 60 * 60 * 1000) < System.currentTimeMillis();
        if (readyToRestart) canShowSupportBtn = true;


        // Shown only after more than 70 uses and when at least one link is known. A new start time
        // is stored only when a period actually restarts.
        if (useCount > 70 && canShowSupportBtn && (SettingsFromServer.getInstance().paLink!= null || SettingsFromServer.getInstance().yaLink!= null)) {
            supMenuItem.setVisible(true);

            if (readyToRestart) {
                SharedPreferences.Editor prefsPut = prefsGet.edit();
                prefsPut.putLong("lastSupportBtnShowStart", System.currentTimeMillis());
                prefsPut.apply();

            }

        } else {
            supMenuItem.setVisible(false);
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        SharedPreferences prefsGet = getActivity().getSharedPreferences(RadioStationsActivity.APP_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsPut = prefsGet.edit();
        if (item.getItemId() == R.id.darkMode) {

            // isChecked is still the state before the tap, so this branch turns night mode on and
            // the else branch returns to following the system.
            if (!item.isChecked()) {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                prefsPut.putBoolean("nightMode", true);
            } else {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
                prefsPut.putBoolean("nightMode", false);
            }
            prefsPut.apply();

            item.setChecked(!item.isChecked());

        } else if (item.getItemId() == R.id.supBtn) {

            showSupportDialog(getContext());
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Views are looked up only after show(), once the dialog has inflated support_dialog. Each
     * link row is visible only when its link is non-null; the button shows the link and opens it
     * with ACTION_VIEW, re-reading the link when clicked.
     */
    public static Dialog showSupportDialog(Context mContext) {

        Dialog dialog = new MaterialAlertDialogBuilder(mContext)
                .setTitle(mContext.getResources().getString(R.string.txtForMakeDonation))
                .setMessage(R.string.donation_message)
                .setView(R.layout.support_dialog)
                .setPositiveButton(mContext.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();


        LinearLayout layoutPa = dialog.findViewById(R.id.layoutPa);
        if (SettingsFromServer.getInstance().paLink != null) {
            layoutPa.setVisibility(View.VISIBLE);
            Button supPaBtn = dialog.findViewById(R.id.supPaBtn);
            supPaBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(SettingsFromServer.getInstance().paLink)));
                }
            });
            supPaBtn.setText(SettingsFromServer.getInstance().paLink);
        } else {
            layoutPa.setVisibility(View.GONE);
        }

        LinearLayout layoutYa = dialog.findViewById(R.id.layoutYa);
        if (SettingsFromServer.getInstance().yaLink != null) {
            layoutYa.setVisibility(View.VISIBLE);
            Button supYaBtn = dialog.findViewById(R.id.supYaBtn);
            supYaBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(SettingsFromServer.getInstance().yaLink)));
                }
            });
            supYaBtn.setText(SettingsFromServer.getInstance().yaLink);
        } else {
            layoutYa.setVisibility(View.GONE);
        }
        return dialog;
    }

    public static Dialog showUpgradeDialog(Context mContext) {

        return new MaterialAlertDialogBuilder(mContext)
                .setTitle(mContext.getResources().getString(R.string.version_too_old_title))
                .setMessage(R.string.version_too_old)
                .setPositiveButton(mContext.getResources().getString(R.string.version_too_old_upgrade), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mContext.startActivity(
                                new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + mContext.getPackageName())));
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(mContext.getResources().getString(R.string.version_too_old_close), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * The header has three states: no alarms, all alarms off (no nextAlarmTime stored), or a
     * countdown. The remaining time is split into whole days, leftover hours and leftover minutes.
     * Example: 1 h 30 m gives hrs = 1 and mns = 30, which selects the one-hour-and-minutes text.
     */
    private void updateNextAlarmNotification() {
        SharedPreferences prefsGet = getActivity().getSharedPreferences(RadioStationsActivity.APP_PREFERENCES, Context.MODE_PRIVATE);

        nextAlarmSubTextView.setVisibility(View.GONE);

        // The empty list is checked before preferences, so stale next-alarm keys cannot show a
        // countdown when no alarms exist.
        if (alarms.size() == 0) {
            nextAlarmTextView.setText(R.string.alarm_no_alarm);
        } else if (!prefsGet.contains("nextAlarmTime")) {
            nextAlarmTextView.setText(R.string.alarm_main_alert_all_off);
        } else {

            long diff = prefsGet.getLong("nextAlarmTime", 0) - Calendar.getInstance().getTimeInMillis();

            int days = (int) TimeUnit.MILLISECONDS.toDays(diff);
            int hrs = (int) TimeUnit.MILLISECONDS.toHours(diff - TimeUnit.DAYS.toMillis(days));
            int mns = (int) TimeUnit.MILLISECONDS.toMinutes(diff - TimeUnit.DAYS.toMillis(days) - TimeUnit.HOURS.toMillis(hrs));

            // For a snooze only the minutes are shown; under one minute, or when already past, it
            // shows the will-sound text.
            if (prefsGet.getBoolean("nextAlarmIsRepeat", false)) {
                nextAlarmTextView.setText(R.string.alarm_main_alert_snoozed_alarm);
                if (mns > 0) {
                    nextAlarmSubTextView.setText(getResources().getQuantityString(R.plurals.alarm_main_alert_snooze_in_min_plurals, mns, mns));
                } else {
                    nextAlarmSubTextView.setText(R.string.alarm_main_alert_alarm_will_sound);
                }
                nextAlarmSubTextView.setVisibility(View.VISIBLE);
            } else {
                // Any whole day hides the hours and minutes. hrs == 1 with mns == 0 falls through
                // to the hour plural branch. A time already passed makes every part zero or
                // negative, so it ends at the will-sound text.
                if (days > 0) {
                    nextAlarmTextView.setText(getResources().getQuantityString(R.plurals.alarm_main_alert_in_day_plurals, days, days));
                } else if (hrs == 1 && mns == 1) {
                    nextAlarmTextView.setText(R.string.alarm_main_alert_in_one_hour_one_min_plurals);
                } else if (hrs == 1 && mns > 1) {
                    nextAlarmTextView.setText(getString(R.string.alarm_main_alert_one_hour_minutes, mns));
                } else if (hrs > 0 && mns == 0) {
                    nextAlarmTextView.setText(getResources().getQuantityString(R.plurals.alarm_main_alert_in_hour_plurals, hrs, hrs));
                } else if (hrs > 0 && mns == 1) {
                    nextAlarmTextView.setText(getString(R.string.alarm_main_alert_in_hours_one_min_plurals, hrs));
                } else if (hrs > 0 && mns > 0) {
                    nextAlarmTextView.setText(getString(R.string.alarm_main_alert_hours_minutes, hrs, mns));
                } else if (mns > 0) {
                    nextAlarmTextView.setText(getResources().getQuantityString(R.plurals.alarm_main_alert_in_min_plurals, mns, mns));
                } else {
                    nextAlarmTextView.setText(R.string.alarm_main_alert_alarm_will_sound);
                }

            }
        }

    }

    /**
     * Re-links each stored alarm's station to the refreshed station list, matching by id or by a
     * listed old id, picks a stream for it, saves the alarms and reschedules. selectedStation is
     * replaced by the refreshed entry only when some alarm uses that same station; otherwise it
     * comes back as passed.
     */
    public static StationValues updateAlarmRadios(Context context, List<StationValues> stations, StationValues selectedStation) {
        SharedPreferences prefsGet = context.getSharedPreferences(RadioStationsActivity.APP_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsPut = prefsGet.edit();

        // The "[]" default keeps the loop from failing when nothing is stored.
        AlarmValues[] alarms = new Gson().fromJson(prefsGet.getString("alarms", "[]"), AlarmValues[].class);
        for (AlarmValues alarm : alarms) {

            for (StationValues sv : stations) {
                if (alarm.radio != null && (alarm.radio.id == sv.id || (sv.oldIds != null && sv.oldIds.contains(alarm.radio.id)))) {
                    boolean urlFound = false;
                    // urls, streamIds and bitrates are indexed in parallel, so the three lists
                    // must have equal length.
                    for (int i = 0; i < sv.urls.size(); i++) {
                        if (alarm.radio.urlId == sv.streamIds.get(i)) {
                            urlFound = true;
                            sv.changeBitrate(i);
                            break;
                        }
                    }

                    // if urlId is not found,
                    // find a bitrate differing by less than 7
                    if (!urlFound) {
                        for (int i = 0; i < sv.urls.size(); i++) {
                            if (Math.abs(sv.bitrates.get(i) - alarm.radio.bitrate) < 7) {
                                sv.changeBitrate(i);
                                urlFound = true;
                                break;
                            }
                        }
                    }

                    // find a bitrate differing by less than 20
                    if (!urlFound) {
                        for (int i = 0; i < sv.urls.size(); i++) {
                            if (Math.abs(sv.bitrates.get(i) - alarm.radio.bitrate) < 20) {
                                sv.changeBitrate(i);
                                urlFound = true;
                                break;
                            }
                        }
                    }

                    if (selectedStation != null && ((sv.id == selectedStation.id) || (sv.oldIds != null && sv.oldIds.contains(selectedStation.id)))) {
                        selectedStation = sv;
                    }

                    // alarm.radio becomes a copy of the refreshed station with this alarm's
                    // stream, so alarms on the same station keep their own bitrates.
                    alarm.radio = new Gson().fromJson(new Gson().toJson(sv), StationValues.class);
                }
            }
        }

        // The whole array is rewritten; rescheduling then puts the refreshed station data into the
        // scheduled alarm's bundle.
        prefsPut.putString("alarms", new Gson().toJson(alarms));
        prefsPut.apply();

        countAndSetAlarm(context);

        return selectedStation;
    }

    /**
     * setTimerForAd runs before the picker opens for a new alarm and before the station chooser
     * opens; initAd runs at the end of onCreateView.
     */
    abstract void setTimerForAd();
    abstract void initAd();
}
