package com.dalrovex.alarmclock;

import android.content.Context;

import com.dalrovex.radioservice.RadioService;
import com.google.gson.Gson;

/**
 * The app as it runs here (the start and the tests, through robolectric.properties): before
 * AlarmClock loads its settings, the radio service stand-in is started on a free loopback port,
 * the service URLs point at it, and the stored settings send reports and statistics to it too.
 * Nothing reaches an address written in the code.
 */
public class LocalAlarmClock extends AlarmClock {
    static RadioService radioService;

    @Override
    protected void attachBaseContext(Context base) {
        if (radioService == null)
            radioService = RadioService.start(0);
        RadioStationsActivity.serviceUrl = radioService.baseUrl();
        RadioStationsActivity.fallbackServiceUrl = radioService.baseUrl();
        SettingsFromServer settings = new SettingsFromServer();
        settings.acrariumUrl = radioService.baseUrl() + "/report";
        settings.urlForRadioStatistics = radioService.baseUrl();
        base.getSharedPreferences(SettingsFromServer.APP_PREFERENCES, MODE_PRIVATE).edit()
                .putString("settingsFromServer", new Gson().toJson(settings)).commit();
        SettingsFromServer.instance = null;
        super.attachBaseContext(base);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ServiceHost.install(this);
    }
}
