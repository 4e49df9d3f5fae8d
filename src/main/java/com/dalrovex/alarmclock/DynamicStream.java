package com.dalrovex.alarmclock;

/**
 * Describes a stream whose URL changes over time and must be resolved before playing. The page at
 * site is fetched, and func is a JavaScript source defining ff(page) that returns the stream URL
 * found in that page.
 */
public class DynamicStream {
    public long id;
    public String site;
    public String func;

    public String getSite() {
        return site;
    }

    public String getFunc() {
        return func;
    }
}
