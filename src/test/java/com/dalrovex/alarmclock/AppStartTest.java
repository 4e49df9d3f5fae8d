/*
 * Checks that the alarm list, started with no saved alarms, shows the no-alarm text in its
 * next-alarm field.
 */
package com.dalrovex.alarmclock;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void freshInstallShowsNoAlarms() {
        // setup() runs create, start and resume, so the field is filled by then.
        AlarmListActivity activity = Robolectric.buildActivity(AlarmListActivity.class).setup().get();
        TextView next = activity.findViewById(R.id.nextAlarmTextView);
        assertEquals(activity.getString(R.string.alarm_no_alarm), next.getText().toString());
    }
}
