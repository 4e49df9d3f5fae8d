/*
 * Holds settings the server can tune, as one static instance carrying the field defaults below
 * until replaced. initInstance builds it once, from the JSON last saved in SharedPreferences if
 * there is any, and updateSettings saves a new set and swaps it in. getInstance returns null until
 * initInstance has run, so that call must come before any reader such as ServerConnector.
 */
package com.dalrovex.alarmclock;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

public class SettingsFromServer {
    public static String APP_PREFERENCES = "SETTINGS_PREFERENCES_SHARE";
    static SettingsFromServer instance;

    public String paLink;
    public String yaLink;
    public int pba = 1800000;
    public String aServices = "gfy";
    public AppAds[] appAds;
    public int countLastFailsChecksForWarning = 1;
    public int countLastFailsChecksForUnavailable = 3;
    public String lastAppVersion = "-1";
    public boolean isReleaseBuild = true;
    public String acrariumUrl = "http://203.0.113.1:8080/report";
    public boolean logToACRACaughtErrors = false;
    /**
     * All times here are in milliseconds: 3 * 60 * 1000 is 180000, three minutes.
     */
    public long serverConnectorRequestCacheTime = 3 * 60 * 1000;
    public String urlForRadioStatistics = RadioStationsActivity.serviceUrl;
    public boolean isNeedSendRadioStatistics = true;
    public long sendRadioStatisticsAfter = 7 * 1000;
    public long sendRadioStatisticsEvery = 60 * 1000;
    public long checkPlayerBufferingEvery = 5 * 1000;

    public static void initInstance(Context context) {
        SharedPreferences settings = context.getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);

        // Only the first call builds the instance; later calls keep it even if the stored JSON has
        // changed.
        if (instance == null) {
            if (settings.contains("settingsFromServer")) {
                instance =
                        new Gson().fromJson(settings.getString("settingsFromServer",null),
                                SettingsFromServer.class);
            } else
                instance = new SettingsFromServer();
        }
    }

    public static SettingsFromServer getInstance() {
        return instance;
    }

    public static void updateSettings(SettingsFromServer settingsFromServer,
                                      Context context) {
        // A null set leaves both stored and in-memory settings untouched.
        if (settingsFromServer == null)
            return;

        SharedPreferences settings = context.getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        // clear removes every key in this preference file, so only the new JSON remains; commit
        // writes synchronously before the instance is swapped.
        editor.clear();
        editor.putString("settingsFromServer", new Gson().
                toJson(settingsFromServer));
        editor.commit();

        instance = settingsFromServer;
    }
}
