/*
 * Launcher-style activity that applies the saved night mode before inflating its layout and
 * attaches the alarm list fragment.
 */
package com.dalrovex.alarmclock;

import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

public class AlarmListActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SharedPreferences settings = getSharedPreferences(RadioStationsActivity.APP_PREFERENCES, MODE_PRIVATE);
		boolean nightMode = settings.getBoolean("nightMode", false);
		// Only a stored true forces night mode; false leaves the current default untouched.
		if (nightMode) {
			AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
		}
		setContentView(R.layout.alarm_list_activity);
		// On recreation the fragment manager restores the existing fragment, so it is added only
		// on first creation.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.container, AlarmListFragment.newInstance())
					.commitNow();
		}
	}
}
