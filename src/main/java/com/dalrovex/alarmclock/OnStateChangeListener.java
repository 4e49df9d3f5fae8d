/*
 * A parameterless state-change callback that carries no details of the change.
 */
package com.dalrovex.alarmclock;

public interface OnStateChangeListener {
    void onStateChanged();
}
