package com.dalrovex.alarmclock;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

/**
 * One alarm, stored as JSON by Gson. Field initializers are the defaults for a new alarm and for
 * any field missing from stored JSON.
 */
public class AlarmValues {
    public int hours;
    public int minutes;
    public boolean isActive;
    /**
     * Calendar day numbers, SUNDAY = 1 through SATURDAY = 7. A new alarm rings every day.
     */
    public Set<Integer> days = new HashSet<>(Arrays.asList(
            Calendar.SUNDAY, Calendar.MONDAY, Calendar.TUESDAY, Calendar.WEDNESDAY,
            Calendar.THURSDAY, Calendar.FRIDAY, Calendar.SATURDAY));
    /**
     * Percent of the maximum stream volume, 0..100, as set by the row's slider.
     */
    public int volume = 80;
    /**
     * 0 is the default ring, 1 a melody from the phone, 2 a radio station.
     */
    public int signalType = 0;
    public StationValues radio;
    public String melodyFromPhone;
}
