/*
 * Shows a dialog activity when text-to-speech cannot be used, offering an action button, a cancel
 * button and a disable button. The intent's "action" extra picks the case: 1 means the engine is
 * missing, so the action button opens its store page; 2 means the language is unsupported, so the
 * button opens TTS settings. Disable stores pref_key_tts_disabled as true; cancel and disable both
 * finish the activity.
 */
package com.lorrarix.smartvoiceassistant.views.dialogs;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.lorrarix.smartvoiceassistant.R;

public class DialogNoTTS extends Activity implements View.OnClickListener{

    /**
     * Case code from the intent, or -1 when the extra is absent.
     */
    private int action;

    public static boolean dialog = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (prefs.getBoolean("pref_key_theme_dark", false)) {
            setContentView(R.layout.dark_no_tts_dialog);
        } else {
            setContentView(R.layout.no_tts_dialog);
        }

        // The field is set before the local Button named action shadows it, so the checks below
        // use this.action to reach the int.
        this.action = getIntent().getIntExtra("action", -1);
        TextView message = (TextView) findViewById(R.id.message);
        Button action = (Button) findViewById(R.id.tts_action_btn);
        action.setOnClickListener(this);
        Button cancel = (Button) findViewById(R.id.tts_cancel_btn);
        cancel.setOnClickListener(this);
        Button disable = (Button) findViewById(R.id.tts_disable_btn);
        disable.setOnClickListener(this);

        // With any other code, including the -1 default, the layout's own message and button text
        // are kept.
        if (this.action == 1) {
            message.setText(getResources().getString(R.string.toast_tts_not_installed));
            action.setText(getResources().getString(R.string.tts_action_install));
        } else if (this.action == 2) {
            message.setText(getResources().getString(R.string.toast_tts_lang_not_supported));
            action.setText(getResources().getString(R.string.action_settings));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The action button does not finish the activity, so the dialog stays beneath the
            // store page or settings screen; with codes other than 1 or 2 the button does nothing.
            case R.id.tts_action_btn:
                if (this.action == 1) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.tts")));
                    } catch (ActivityNotFoundException ignore) {
                        Toast.makeText(this, "Google play not installed?", Toast.LENGTH_SHORT).show();
                    }
                } else if (this.action == 2) {
                    Intent intent_tts_settings = new Intent();
                    intent_tts_settings.setAction("com.android.settings.TTS_SETTINGS");
                    // The settings screen is reached through its action string and started in a
                    // new task.
                    intent_tts_settings.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent_tts_settings);
                }
                break;
            case R.id.tts_cancel_btn:
                finish();
                break;
            case R.id.tts_disable_btn:
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("pref_key_tts_disabled", true);
                // commit writes synchronously, so the flag is stored before finish runs.
                editor.commit();
                finish();
                break;
        }
    }
}
