package com.dalrovex.alarmclock;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

/**
 * Asks the user to rate the app in the store.
 */
public class AppRater {

    /**
     * Shows the dialog and returns it. The rate button opens the app's store page; both buttons
     * close the dialog.
     */
    public static Dialog showRateDialog(final Activity activity) {
        return new MaterialAlertDialogBuilder(activity)
                .setTitle(R.string.evaluate_program)
                .setMessage(R.string.program_radio_alarm_clock)
                .setPositiveButton(R.string.evaluate_program, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + activity.getPackageName())));
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }
}
