/*
 * Callback reporting how a dialog closed, with EXIT_SAVE (0) or EXIT_CANCEL (1).
 */
package com.dalrovex.alarmclock;

public interface OnCancelDialog {
    int EXIT_SAVE = 0;
    int EXIT_CANCEL = 1;

    void onCancel(int type);
}
