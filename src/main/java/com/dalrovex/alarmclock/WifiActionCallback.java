/*
 * Listener that WifiActionReceiver notifies when the Wi-Fi adapter becomes enabled.
 */
package com.dalrovex.alarmclock;

public interface WifiActionCallback {
	public void wifiEnabled();
}
