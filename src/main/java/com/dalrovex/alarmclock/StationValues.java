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
     * Chooses stream i. An index outside urls leaves the current choice unchanged.
     */
    public void changeBitrate(int i) {
        if (urls == null || i < 0 || i >= urls.size())
            return;
        url = urls.get(i);
        urlId = (streamIds != null && i < streamIds.size() && streamIds.get(i) != null) ?
                streamIds.get(i) : 0;
        bitrate = (bitrates != null && i < bitrates.size() && bitrates.get(i) != null) ?
                bitrates.get(i) : 0;
    }

    /**
     * Orders each station's streams by bitrate, lowest first, keeping the parallel lists in step,
     * then chooses stream i. Streams with equal bitrates keep their order. A station whose
     * bitrates don't match its urls is left unsorted.
     */
    public static void sortBitrates(List<StationValues> stations, int i) {
        if (stations == null)
            return;
        for (StationValues sv : stations) {
            if (sv.urls != null && sv.bitrates != null && sv.bitrates.size() == sv.urls.size()) {
                final List<Integer> bitrates = sv.bitrates;
                Integer[] order = new Integer[bitrates.size()];
                for (int k = 0; k < order.length; k++)
                    order[k] = k;
                // Arrays.sort on objects is stable.
                Arrays.sort(order, (a, b) ->
                        Integer.compare(valueOf(bitrates.get(a)), valueOf(bitrates.get(b))));

                // New lists are built because streamIds and u_ids are often the same list
                // object, which must not be reordered twice.
                boolean idsShared = sv.u_ids == sv.streamIds;
                sv.urls = reorder(sv.urls, order);
                sv.bitrates = reorder(sv.bitrates, order);
                sv.streamIds = reorder(sv.streamIds, order);
                sv.u_ids = idsShared ? sv.streamIds : reorder(sv.u_ids, order);
            }
            sv.changeBitrate(i);
        }
    }

    private static int valueOf(Integer value) {
        return value != null ? value : 0;
    }

    /**
     * Returns the list rearranged so entry k is list.get(order[k]). A null list, or one of
     * another length, is returned unchanged.
     */
    private static <T> ArrayList<T> reorder(ArrayList<T> list, Integer[] order) {
        if (list == null || list.size() != order.length)
            return list;
        ArrayList<T> result = new ArrayList<>(order.length);
        for (Integer index : order)
            result.add(list.get(index));
        return result;
    }
}
