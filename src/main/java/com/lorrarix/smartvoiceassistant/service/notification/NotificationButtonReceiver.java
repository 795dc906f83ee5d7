/*
 * Receives the three action broadcasts from the status notification and maps each one to an app
 * action. The first sends the startservice broadcast, the second sends stopservice, and the third
 * opens the settings screen. Each branch then broadcasts ACTION_CLOSE_SYSTEM_DIALOGS, which
 * collapses the notification shade after a tap. Actions that match none of the three do nothing.
 */
package com.lorrarix.smartvoiceassistant.service.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import com.lorrarix.smartvoiceassistant.views.activities.ActivitySettings;
import com.lorrarix.smartvoiceassistant.views.activities.ActivitySettingsWithActionBar;

public class NotificationButtonReceiver extends BroadcastReceiver{

    public NotificationButtonReceiver(){

    }

	@Override
	public void onReceive(Context context, Intent intent) {

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

        if (intent.getAction().equals("com.lorrarix.smartvoiceassistant.buttonOne")){

            Intent buttonOneIntent = new Intent("com.lorrarix.smartvoiceassistant.startservice");
            context.sendBroadcast(buttonOneIntent);
            Log.d("key", "button one");
            context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));

        } else if (intent.getAction().equals("com.lorrarix.smartvoiceassistant.buttonTwo")) {

            Intent buttonTwoIntent = new Intent("com.lorrarix.smartvoiceassistant.stopservice");
            context.sendBroadcast(buttonTwoIntent);
            Log.d("key", "button two");
            context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));

        } else if (intent.getAction().equals("com.lorrarix.smartvoiceassistant.buttonThree")) {

            Intent buttonThreeIntent;
            // Honeycomb (API 11) and later get the action-bar settings activity; older versions
            // get the plain one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                buttonThreeIntent = new Intent(context, ActivitySettingsWithActionBar.class);
            else
                buttonThreeIntent = new Intent(context, ActivitySettings.class);

            // FLAG_ACTIVITY_NEW_TASK is required because a receiver's Context is not an Activity.
            buttonThreeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(buttonThreeIntent);
            Log.d("key", "button three");

            context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        }
	}

}
