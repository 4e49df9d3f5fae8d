package com.dalrovex.alarmclock;

/**
 * Called when the player is connected
 */

interface OnPlayerConnected {
    /**
     * Package-private, so only this package can implement it.
     */
    void onConnected();
}
