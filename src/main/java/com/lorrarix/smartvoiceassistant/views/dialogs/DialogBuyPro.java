/*
 * Runs as a host activity that shows an upgrade prompt at most once per interval and then
 * finishes. onCreate asks shouldShow whether the interval since the last stored show time has
 * passed. If so, it builds the dialog, records the current time, and finishes once the dialog is
 * dismissed; otherwise it finishes at once. The show time lives in the default shared preferences
 * under lastShowPrefKey.
 */
package com.lorrarix.smartvoiceassistant.views.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.lorrarix.smartvoiceassistant.ApplicationSVA;
import com.lorrarix.smartvoiceassistant.R;

import java.util.Date;

public class DialogBuyPro extends Activity {

    /**
     * In milliseconds: 7 × 24 × 60 × 60 × 1000.
     */
    private static long showIntervalMs = 604800000; // 7 days

    private static String lastShowPrefKey = "lastShowDialogPro";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bluetooth);

        final Activity activity = this;

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        if (shouldShow(sharedPreferences)) {
            AlertDialog.Builder builder = ApplicationSVA.getAlertDialogBuilder(activity);
            builder.setMessage(getResources().getString(R.string.dialog_message_changes_msg_free))
                    .setPositiveButton(R.string.dialog_pro_btn, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            try {
                                // Opens the pro package's store page through a market: URI; if no
                                // app handles it, ActivityNotFoundException is caught and a toast
                                // is shown instead.
                                activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("market://details?id=com.lorrarix.smartvoiceassistant.pro")));
                            } catch (ActivityNotFoundException anfe) {
                                Toast.makeText(activity, "Google play not installed?", Toast.LENGTH_SHORT).show();
                            }
                            dialog.dismiss();
                        }
                    })
                    .setTitle(R.string.dialog_pro_title)
                    .setIcon(R.drawable.ic_launcher)
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

            final AlertDialog alert = builder.create();
            // Both buttons end by dismissing, and a back press dismisses too, so this listener is
            // what finishes the host activity in every case.
            alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    activity.finish();
                }
            });
            alert.show();

            // Stored right after the dialog is shown, so the next prompt waits a full interval
            // even if no button is ever tapped.
            saveLastShown(sharedPreferences);
        } else {
            finish();
        }
    }

    public static boolean shouldShow(SharedPreferences sharedPreferences) {
        // The literal comparison is always true, so the timing check below always runs.
        if ("free".equals("free")) {
            long lastShownMs = sharedPreferences.getLong(lastShowPrefKey, 0);
            long currentTimeMs = (new Date()).getTime();

            // With no stored time the default of 0 lets any clock value above 604800000 ms pass,
            // so the first launch shows the prompt. After a show at time T, the next is allowed
            // only once the clock passes T + 604800000.
            if (currentTimeMs > lastShownMs + showIntervalMs) {
                return true;
            }
        }
        return false;
    }

    private static void saveLastShown(SharedPreferences sharedPreferences) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        long currentTime = (new Date()).getTime();
        editor.putLong(lastShowPrefKey, currentTime);
        // commit writes synchronously, so the time is stored before onCreate continues.
        editor.commit();
    }
}
