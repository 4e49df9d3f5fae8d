/*
 * Lets a row's ViewHolder ask its adapter to toggle that row's expansion.
 */
package com.dalrovex.alarmclock;

public interface AlarmListAdapterCallback
{
    void onCollapse(int adapterPosition);
}
