/*
 * Application class that, when its base context is attached, loads the server settings and then
 * sets up ACRA to POST JSON crash reports to the URL taken from those settings.
 */
package com.dalrovex.alarmclock;

import android.content.Context;

import androidx.multidex.MultiDexApplication;

import org.acra.ACRA;
import org.acra.config.CoreConfigurationBuilder;
import org.acra.config.HttpSenderConfigurationBuilder;
import org.acra.data.StringFormat;
import org.acra.sender.HttpSender;

public class AlarmClock extends MultiDexApplication {
	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// Must run before initAcra, which reads the report URL from this instance.
		SettingsFromServer.initInstance(this);
		initAcra();
	}

	private void initAcra() {
		String url = SettingsFromServer.getInstance().acrariumUrl;
		CoreConfigurationBuilder builder = new CoreConfigurationBuilder(this);
		builder.withBuildConfigClass(BuildConfig.class)
				.withReportFormat(StringFormat.JSON);
		builder.getPluginConfigurationBuilder(HttpSenderConfigurationBuilder.class).withUri(url)
				.withHttpMethod(HttpSender.Method.POST)
				.withBasicAuthLogin("ACRA_LOGIN_PLACEHOLDER")
				.withBasicAuthPassword("ACRA_PASSWORD_PLACEHOLDER")
				.withEnabled(true);

		ACRA.init(this, builder);
	}
}
