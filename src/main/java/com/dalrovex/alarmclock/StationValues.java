package com.dalrovex.alarmclock;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * One radio station as sent by the radio service and filled by Gson. The station offers several
 * streams described by the parallel lists urls, u_ids/streamIds and bitrates; url, urlId and
 * bitrate hold the stream currently chosen with changeBitrate.
 */
public class StationValues {
    public long id;
    /**
     * Ids this station had before, so stored alarms can find it again. May be null.
     */
    public ArrayList<Long> oldIds;
    public String name;
    public String genre;
    /**
     * Index into Countries.countries.
     */
    public int country_id;
    public boolean notRoundClock;
    /**
     * Sent instead of the default user agent when not null.
     */
    public String user_agent;
    /**
     * When set, the stream URL is resolved by this script before playing, and url is the
     * fallback.
     */
    public DynamicStream dyncamicScript;

    public ArrayList<String> urls = new ArrayList<>();
    /**
     * Stream ids as named by the service. ServerConnector copies them into streamIds.
     */
    public ArrayList<Long> u_ids = new ArrayList<>();
    public ArrayList<Long> streamIds = new ArrayList<>();
    /**
     * In kbps.
     */
    public ArrayList<Integer> bitrates = new ArrayList<>();

    public String url;
    public long urlId;
    public int bitrate;

    /**
     * Chooses stream i.
     */
    public void changeBitrate(int i) {
        url = urls.get(i);
        urlId = streamIds.get(i);
        bitrate = bitrates.get(i);
    }

    /**
     * Orders each station's streams by bitrate, lowest first, keeping the parallel lists in step,
     * then chooses stream i. New lists are built, because streamIds and u_ids are often the same
     * list.
     */
    public static void sortBitrates(List<StationValues> stations, int i) {
        for (StationValues sv : stations) {
            Integer[] order = new Integer[sv.bitrates.size()];
            for (int k = 0; k < order.length; k++)
                order[k] = k;
            final List<Integer> bitrates = sv.bitrates;
            Arrays.sort(order, (a, b) -> Integer.compare(bitrates.get(a), bitrates.get(b)));
            sv.urls = reorder(sv.urls, order);
            sv.bitrates = reorder(sv.bitrates, order);
            sv.streamIds = reorder(sv.streamIds, order);
            sv.u_ids = sv.streamIds;
            sv.changeBitrate(i);
        }
    }

    private static <T> ArrayList<T> reorder(ArrayList<T> list, Integer[] order) {
        ArrayList<T> result = new ArrayList<>(order.length);
        for (Integer index : order)
            result.add(list.get(index));
        return result;
    }
}
