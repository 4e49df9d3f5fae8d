/*
 * Single-method listener through which code hands back one boolean result.
 */
package com.dalrovex.alarmclock;

public interface BooleanCallback {
    void callback(boolean b);
}
