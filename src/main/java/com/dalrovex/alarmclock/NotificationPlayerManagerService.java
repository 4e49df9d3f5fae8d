/*
 * Stops playback when started. It binds to PlayService without the auto-create flag, so it
 * connects only to an existing PlayService. It then calls stop, unbinds and ends itself.
 */
package com.dalrovex.alarmclock;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

public class NotificationPlayerManagerService extends Service {
	@Override
	public void onStart(Intent intent, int startId) {
		ServiceConnection mConnection = new ServiceConnection() {
			public void onServiceConnected(ComponentName className, IBinder binder) {
				PlayService playService = ((PlayService.PlayBinder) binder).getService();
				playService.stop();
				// Its work is done: the binding is released and this service ends.
				unbindService(this);
				stopSelf();
			}

			public void onServiceDisconnected(ComponentName className) {

			}
		};
		Intent playServiceIntent = new Intent(this, PlayService.class);
		bindService(playServiceIntent, mConnection, 0);

	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is refused; the service acts only through start requests.
		return null;
	}
}
