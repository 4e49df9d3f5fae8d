/*
 * Forwards warning, verbose and error messages to Android's Log only while SettingsFromServer's
 * shared instance has isReleaseBuild false. Otherwise each call does nothing.
 */
package com.dalrovex.alarmclock;

import android.util.Log;

public class LogWrapper {

	public static void w(String tag, String string) {
		if (!SettingsFromServer.getInstance().isReleaseBuild)
			Log.w(tag, string);
	}

	public static void v(String tag, String string) {
		if (!SettingsFromServer.getInstance().isReleaseBuild)
			Log.v(tag, string);
	}

	public static void e(String tag, String string, Throwable throwable) {
		if (!SettingsFromServer.getInstance().isReleaseBuild)
			Log.e(tag, string, throwable);
	}
}
