/*
 * Runs on whatever broadcast it is registered for, without checking the action, and sets up
 * background pieces from the preferences. It starts TTSService when auto-start TTS is on. When the
 * ongoing-notification preference is on, it builds the status notification with the service-off
 * text as its ticker and posts it.
 */
package com.lorrarix.smartvoiceassistant.service.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.lorrarix.smartvoiceassistant.R;
import com.lorrarix.smartvoiceassistant.service.TTSService;
import com.lorrarix.smartvoiceassistant.service.notification.NotificationBuilder;

public class AutoStart extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

        if (pref.getBoolean("pref_key_auto_start_tts", false)) {

            Intent i = new Intent(context, TTSService.class);
            context.startService(i);
        }

        if (pref.getBoolean("pref_key_notification_on_going", false)){

            NotificationBuilder notificationBuilder = new NotificationBuilder(context);
            notificationBuilder.build(context.getResources().getString(R.string.n_message_service_off));
            notificationBuilder.run();
        }
    }
}
