/*
 * Shows a small untitled dialog activity with one button while a voice command is pending, working
 * with ControlManager's static dialogTimer and confirmCommand. With the cancel-or-confirm
 * preference set, the button confirms the command; otherwise it cancels the timer and closes this
 * dialog. The last created instance is kept statically so close() can finish it from other code.
 */
package com.lorrarix.smartvoiceassistant.views.dialogs;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.lorrarix.smartvoiceassistant.R;
import com.lorrarix.smartvoiceassistant.service.ControlManager;
import com.lorrarix.smartvoiceassistant.views.activities.ActivityNotepad;
import com.lorrarix.smartvoiceassistant.views.activities.ActivitySms;
import com.lorrarix.smartvoiceassistant.views.activities.ActivitySocial;

public class DialogCancelAndConfirm extends Activity implements View.OnClickListener {

    private Button cancelButton;
    /**
     * Set in onCreate to the most recent instance; close() acts on it.
     */
    private static DialogCancelAndConfirm instance;

    public static boolean dialog = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (prefs.getBoolean("pref_key_theme_dark", false)) {
            setContentView(R.layout.dark_dialog_activity);
        } else {
            setContentView(R.layout.dialog_activity);
        }

        TextView title = (TextView) findViewById(R.id.title);
        cancelButton = (Button) findViewById(R.id.cancel);

        // Only the title changes in confirm mode; the button keeps its layout text.
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("pref_key_cancel_or_confirm", false)) {
            title.setText(getResources().getString(R.string.dialog_confirm_title));
        }
        instance = this;

        cancelButton.setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the foreground resets the shared dialog flag and clears the broadcast receivers
        // held by the SMS, notepad and social activities.
        dialog = false;

        ActivitySms.clearBroadcastReceiver();
        ActivityNotepad.clearBroadcastReceiver();
        ActivitySocial.clearBroadcastReceiver();
    }

    /**
     * Any exception from finishing, such as a null instance before any onCreate, is swallowed.
     */
    public static void close() {
        try {
            instance.finish();
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancel:
                if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("pref_key_cancel_or_confirm", false)) {
                    ControlManager.confirmCommand = true;
                } else {
                    // Without an active timer the cancel tap does nothing and the dialog stays
                    // open.
                    if (ControlManager.dialogTimer != null) {
                        ControlManager.dialogTimer.cancel();
                        close();
                    }
                }
                break;
        }
    }
}
