/*
 * Full-screen alarm screen that starts and binds PlayService, lets the user pick a snooze of 5 to
 * 30 minutes or slide to turn the alarm off, and shows the playing station and song. Binding
 * happens in onStart and is released in onStop or stopAlarm. On connect the service hands back the
 * current alarm and receives a weak reference to this activity, so it can push song titles through
 * callback(String). On creation, if twelve hours have passed since the last refresh, the station
 * ids of all saved alarms go to the server, and callback(ServerResponse) stores the refresh time
 * and swaps in the updated station data.
 */
package com.dalrovex.alarmclock;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.ncorti.slidetoact.SlideToActView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

import org.acra.ACRA;

public class AlarmActivity extends AppCompatActivity implements Callback<ServerResponse>, StringCallback {
	Button addSnoozeMin, deleteSnoozeMin;
	Button snoozeBtn;
	TextView songTitle;
	SlideToActView turnOffSlideToActView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_alarm);
		try {
			mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
		} catch (Throwable e) {
			LogWrapper.e("===", "try-catch", e);
		}
		songTitle = findViewById(R.id.songTitle);
		addSnoozeMin = findViewById(R.id.addSnoozeMin);
		addSnoozeMin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Steps of 5 keep the count between 5 and 30: at 25 a tap gives 30 and hides this
				// button, while the minus button always reappears.
				snoozeCount += 5;
				snoozeBtn.setText(getResources().getQuantityString(R.plurals.snooze_in_mins, snoozeCount, snoozeCount));
				deleteSnoozeMin.setVisibility(View.VISIBLE);
				if (snoozeCount == 30) {
					addSnoozeMin.setVisibility(View.GONE);
				} else {
					addSnoozeMin.setVisibility(View.VISIBLE);
				}
			}
		});
		deleteSnoozeMin = findViewById(R.id.deleteSnoozeMin);
		// Hidden at start because snoozeCount begins at its minimum of 5.
		deleteSnoozeMin.setVisibility(View.GONE);
		deleteSnoozeMin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				snoozeCount -= 5;
				snoozeBtn.setText(getResources().getQuantityString(R.plurals.snooze_in_mins, snoozeCount, snoozeCount));
				addSnoozeMin.setVisibility(View.VISIBLE);
				if (snoozeCount == 5) {
					deleteSnoozeMin.setVisibility(View.GONE);
				} else {
					deleteSnoozeMin.setVisibility(View.VISIBLE);
				}
			}
		});
		snoozeBtn = findViewById(R.id.snoozeBtn);
		snoozeBtn.setText(getResources().getQuantityString(R.plurals.snooze_in_mins, snoozeCount, snoozeCount));
		snoozeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Schedules the snooze first, then stopAlarm tears down playback and closes the
				// task.
				AlarmListFragment.addSnooze(getApplicationContext(), snoozeCount, currentAlarmValues);
				stopAlarm();
			}
		});

		turnOffSlideToActView = findViewById(R.id.turnOffSlideToActView);
		turnOffSlideToActView.setOnSlideCompleteListener(new SlideToActView.OnSlideCompleteListener() {
			@Override
			public void onSlideComplete(SlideToActView slideToActView) {
				stopAlarm();
			}
		});
		// A missing timestamp reads as 0, so the first launch always refreshes, and Math.abs also
		// triggers a refresh when the stored time lies more than 12 hours ahead of the clock.
		SharedPreferences settings = getSharedPreferences(RadioStationsActivity.APP_PREFERENCES, MODE_PRIVATE);

		// Refresh the stations of the saved alarms at most every 12 hours
		if (Math.abs(Calendar.getInstance().getTimeInMillis() - settings.getLong("lastUpdateOfAlarmStations", 0)) > AlarmManager.INTERVAL_HALF_DAY) {
			Gson gson = new Gson();
			// A missing list falls back to "[]", which yields an empty id list that is still sent.
			String alarmsJson = settings.getString("alarms", "[]");
			AlarmValues[] listAlarmValues = gson.fromJson(alarmsJson, AlarmValues[].class);
			ArrayList<Long> radioIds = new ArrayList<>(listAlarmValues.length);
			for (AlarmValues alarm : listAlarmValues) {
				// Alarms without a station contribute no id.
				if (alarm.radio != null) {
					radioIds.add(alarm.radio.id);
				}
			}
			// The reply arrives in callback(ServerResponse), since this activity is passed as the
			// callback.
			ServerConnector.getInstance().getStationsByIds(radioIds, Utils.getAppVersionName(AlarmActivity.this), getPackageName(), AlarmActivity.this);

		}
	}

	/**
	 * Clearing playService and playServiceConn here means the later onStop skips a second unbind.
	 */
	private void stopAlarm() {
		if (playService != null) {
			playService.stop();
		}
		unBindPlayService();
		stopService(new Intent(getApplicationContext(), PlayService.class));
		finishAndRemoveTask();
	}

	@Override
	protected void onStart() {
		super.onStart();
		bindPlayService(null);

	}

	@Override
	protected void onResume() {
		super.onResume();
		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// The heads-up notification is removed once the full-screen alarm is showing.
		notificationManager.cancel(AlarmManagerBroadcastReceiver.HEADS_UP_ALARM_NOTIFICATION_ID);
		// Wakes the screen and shows the activity over the keyguard so the alarm is visible on a
		// locked device.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		// testString collects markers from the lifecycle and callbacks and is attached to the
		// silent error report in callback(String).
		testString += "1";
		AlarmListFragmentBase.countAndSetAlarm(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// A bind that has not connected yet is released too.
		if (playServiceConn != null) {
			unBindPlayService();

		}
	}

	private FirebaseAnalytics mFirebaseAnalytics;
	int snoozeCount = 5;
	String testString = "";

	/**
	 * cb, when non-null, runs after the service is connected and its state has been copied.
	 */
	public void bindPlayService(OnPlayerConnected cb) {
		Intent playIntent = new Intent(getApplicationContext(), PlayService.class);
		// Starting the service as well as binding keeps it running when the activity unbinds;
		// stopAlarm calls stopService to end it.
		startService(playIntent);
		playServiceConn = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				testString += "2";
				playService = ((PlayService.PlayBinder) service).getService();
				currentAlarmValues = playService.currentAlarmValues;
				testString += "4";
				if (currentAlarmValues == null) {
					testString += "cur4rentAlarmValuesISNULL ";
				} else if (currentAlarmValues.radio == null) {
					testString += "cur4rentAlarmValues.radioISNULL ";
				}
				if (currentAlarmValues != null) {
					testString += "cur4rentAlarmValues.signalType=" + currentAlarmValues.signalType + "--";
				}
				if (currentAlarmValues != null && currentAlarmValues.radio != null) {
					testString += "5";
					callback(playService.songTitle);
				}
				// A weak reference keeps the service from holding the activity alive;
				// unBindPlayService removes it again.
				playService.songCallbacks.add(new WeakReference<StringCallback>(AlarmActivity.this));
				// Only signal type 2 shows the song title line.
				if (currentAlarmValues != null && currentAlarmValues.signalType == 2) {
					songTitle.setVisibility(View.VISIBLE);
				} else {
					songTitle.setVisibility(View.GONE);
				}
				if (cb != null) {
					cb.onConnected();
				}

			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				playService = null;
			}
		};

		Intent i = new Intent(this, PlayService.class);
		// Bound through the application context, so unBindPlayService unbinds through the same
		// context.
		getApplicationContext().bindService(i, playServiceConn, Context.BIND_AUTO_CREATE);
	}

	public void unBindPlayService() {
		testString += "8";
		if (playService != null) {
			// Drops only this activity's entry so the service stops pushing titles here.
			Iterator<WeakReference<StringCallback>> iter = playService.songCallbacks.iterator();
			while (iter.hasNext()) {
				if (iter.next().get() == this) {
					iter.remove();
				}
			}
		}

		// unbindService throws if the connection is no longer registered, so the failure is only
		// printed.
		try {
			getApplicationContext().unbindService(playServiceConn);
		} catch (Exception e) {
			e.printStackTrace();
		}
		playService = null;
		playServiceConn = null;
	}

	PlayService playService;
	ServiceConnection playServiceConn;
	AlarmValues currentAlarmValues;

	@Override
	public void callback(String song) {
		if (currentAlarmValues == null) {
			testString += "cur9rentAlarmValuesISNULL ";
		} else if (currentAlarmValues.radio == null) {
			testString += "cur9rentAlarmValues.radioISNULL ";
		}
		if (playService == null) {
			testString += "pla9yServiceISNULL ";
		}
		if (currentAlarmValues != null) {
			testString += "cur9rentAlarmValues.signalType=" + currentAlarmValues.signalType + "--";
		}

		try {
			// A blank or whitespace-only song shows the station name alone, while station
			// "Morning" with song "Tune" gives "Morning - Tune". A missing alarm or radio ends in
			// the catch, which reports the failure silently with testString.
			songTitle.setText(currentAlarmValues.radio.name + ((song != null && song.trim().length() > 0) ? (" - " + song) : ""));
		} catch (Exception e) {
			LogWrapper.e("===", "try-catch", e);
			ACRA.getErrorReporter().handleSilentException(new Exception("Caught in try-catch. testString=" + testString, e));
		}
	}


	@Override
	public void callback(ServerResponse serverResponse) {
		// Server settings are applied even when the response carries an exception.
		SettingsFromServer.updateSettings(serverResponse.settingsFromServer, getApplicationContext());
		// Timestamps are stored only on success, so a failed request is tried again on the next
		// creation.
		if (serverResponse.ex == null) {
			SharedPreferences settings = getSharedPreferences(RadioStationsActivity.APP_PREFERENCES, MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putLong("lastUpdateOfAlarmStations", Calendar.getInstance().getTimeInMillis());
			editor.putLong("lastUpdateOfSettings", Calendar.getInstance().getTimeInMillis());
			editor.apply();
			if (serverResponse.stations != null) {
				if (currentAlarmValues != null && currentAlarmValues.radio != null) {
					currentAlarmValues.radio = AlarmListFragmentBase.updateAlarmRadios(this, serverResponse.stations, currentAlarmValues.radio);
					// The playing station is switched only while the service is in alarm mode.
					if (playService != null && playService.isAlarm()) {
						playService.currentPlayingRadio = currentAlarmValues.radio;
						songTitle.setText(currentAlarmValues.radio.name);
					}
				} else {
					// With no current radio, the saved alarms are still updated by passing null.
					AlarmListFragmentBase.updateAlarmRadios(this, serverResponse.stations, null);
				}
			}

		}
	}
}
