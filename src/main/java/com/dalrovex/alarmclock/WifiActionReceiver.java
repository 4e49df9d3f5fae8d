/*
 * Receives Wi-Fi broadcasts and acts only on adapter state changes: it reads the new state from
 * the intent and hands it to checkState, which notifies the registered WifiActionCallback once the
 * adapter reports enabled. The callback must be set through setCallback before an enabled state
 * arrives.
 */
package com.dalrovex.alarmclock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

public class WifiActionReceiver extends BroadcastReceiver {

	/**
	 * Dereferenced only when checkState sees WIFI_STATE_ENABLED.
	 */
	WifiActionCallback callback;
	
	public void setCallback(WifiActionCallback callback) {
		this.callback = callback;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (action.equals(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION)) {

		} else if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) { //check for new state of network

		} else if (action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) { //check for scan results

		} else if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) { //check for change in Wifi Adapter State

			// A broadcast without the state extra defaults to UNKNOWN, which checkState passes
			// over.
			int wstate = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
			checkState(wstate);
		}
		
	}

	private void changeState(NetworkInfo.DetailedState detailedState) {
	    if (detailedState == NetworkInfo.DetailedState.SCANNING) {
	    } else if (detailedState == NetworkInfo.DetailedState.CONNECTING) {
	    } else if (detailedState == NetworkInfo.DetailedState.OBTAINING_IPADDR) {
	    } else if (detailedState == NetworkInfo.DetailedState.CONNECTED) {
	    } else if (detailedState == NetworkInfo.DetailedState.DISCONNECTING) {
	    } else if (detailedState == NetworkInfo.DetailedState.DISCONNECTED) {
	    } else if (detailedState == NetworkInfo.DetailedState.FAILED) {
	    }
	}
	
	/**
	 * Public, so callers can also feed it a WifiManager state constant directly; only ENABLED has
	 * an effect, and every other value falls through without action.
	 */
	public void checkState(int state) {
	    switch(state) {
	         case WifiManager.WIFI_STATE_DISABLING:
	    	 break;
	         case WifiManager.WIFI_STATE_DISABLED:
	          break;
	         case WifiManager.WIFI_STATE_ENABLING:
	          break;
	         case WifiManager.WIFI_STATE_ENABLED:
	    	  callback.wifiEnabled();
	             break;
	         case WifiManager.WIFI_STATE_UNKNOWN:
	         }	            
	  }
	
}
