package com.dalrovex.alarmclock;

/**
 * Receives one text value, such as the current song title sent by PlayService.
 */
public interface StringCallback {
    void callback(String value);
}
