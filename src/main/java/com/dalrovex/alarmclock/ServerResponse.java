/*
 * Carries one server reply: stations, settings, new-station ids, or the exception that ended a
 * request; Gson fills fields from JSON, while the constructor builds error replies.
 */
package com.dalrovex.alarmclock;

import java.util.ArrayList;

public class ServerResponse {
    public ArrayList<StationValues> stations;
    public SettingsFromServer settingsFromServer;
    public ArrayList<Long> newStationsIds;
    public Exception ex;

    public ServerResponse(ArrayList<StationValues> stations,
                          SettingsFromServer settingsFromServer,
                          Exception ex) {
        this.stations = stations;
        this.settingsFromServer = settingsFromServer;
        this.ex = ex;
    }
}
