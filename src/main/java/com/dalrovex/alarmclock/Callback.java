/*
 * Generic single-method listener that passes back one value of type T.
 */
package com.dalrovex.alarmclock;

public interface Callback<T> {
    void callback(T val);
}
