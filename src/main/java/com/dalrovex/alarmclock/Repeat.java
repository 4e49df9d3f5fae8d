/*
 * Pairs a time with alarm values; comparing by time alone lets sorting put the earliest repeat
 * first.
 */
package com.dalrovex.alarmclock;

public class Repeat implements Comparable<Repeat>{
    long time;
    AlarmValues av;

    @Override
    public int compareTo(Repeat anotherRepeat) {
        return Long.compare(this.time, anotherRepeat.time);
    }
}
