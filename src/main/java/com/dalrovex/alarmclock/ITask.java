/*
 * Contract for a tagged unit of work that runs, reports and ends.
 */
package com.dalrovex.alarmclock;

public interface ITask {
    void doTask();

    boolean notifyResult();

    boolean canNotify();

    void redirectResponse(Object response);

    void endTask();

    void setUserAgent(String agent);

    String getTag();
}
