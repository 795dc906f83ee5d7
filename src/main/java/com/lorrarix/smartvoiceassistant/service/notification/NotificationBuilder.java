/*
 * Builds and posts the app's single status notification under id 0. Its icon, text and tap target
 * follow VoiceService.status and the default shared preferences. build() makes a fresh
 * NotificationCompat.Builder each time and fetches the NotificationManager, so it must be called
 * before run() or cancel(), which both use that manager. run() then posts the notification, or
 * removes it when the notification preference is off. On API 16 and up the notification gets an
 * expanded inbox view and three action buttons, whose broadcasts NotificationButtonReceiver
 * handles. Tapping the notification either sends the start or stop broadcast or opens
 * ActivityMain.
 */
package com.lorrarix.smartvoiceassistant.service.notification;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.lorrarix.smartvoiceassistant.R;
import com.lorrarix.smartvoiceassistant.service.VoiceService;
import com.lorrarix.smartvoiceassistant.views.activities.ActivityMain;

public class NotificationBuilder {

    /**
     * Recreated on every build(), so a rebuild drops earlier actions and flags instead of adding
     * to them; run() posts whatever this holds.
     */
    private NotificationCompat.Builder builder;
    /**
     * Null until build() runs; run() and cancel() both depend on it.
     */
    private NotificationManager notificationManager;
    Context context;

    public NotificationBuilder(Context context){

        this.context = context;
    }

    /**
     * tickerText must not be null; an empty string means no ticker is set. The icon, text and tap
     * target reflect VoiceService.status at the time of the call, so the status must be updated
     * before rebuilding.
     */
    public void build(String tickerText){

        builder = new NotificationCompat.Builder(context);
        builder.setContentTitle(context.getResources().getString(R.string.notification_title));

        // Status 1 gets the on icon and the primary color; any other value gets the off icon and
        // no color.
        if (VoiceService.status == 1){
            builder.setSmallIcon(R.drawable.on_notification);
            builder.setColor(context.getResources().getColor(R.color.color_primary));
        }
        else
            builder.setSmallIcon(R.drawable.off_notification);

        if(!tickerText.equals(""))
            builder.setTicker(tickerText);

        // The expanded view and the action buttons exist only from API 16; older versions get just
        // the one-line content text in the else branch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){

            NotificationCompat.InboxStyle inboxStyle= new NotificationCompat.InboxStyle();

            // Sets a title for the Inbox style big view
            inboxStyle.setBigContentTitle(context.getResources().getString(R.string.notification_title));

            inboxStyle.addLine(context.getResources().getString(R.string.n_message));

            if (VoiceService.status == 1) {
                builder.setContentText(context.getResources().getString(R.string.n_message_service_on));
                inboxStyle.addLine(context.getResources().getString(R.string.n_message_service_on));
            }

            else {
                builder.setContentText(context.getResources().getString(R.string.n_message_service_off));
                inboxStyle.addLine(context.getResources().getString(R.string.n_message_service_off));

            }

            // The three PendingIntents share request code 0 but differ by action, so the system
            // keeps them as separate broadcasts rather than one replacing another.
            Intent intentOn = new Intent();
            intentOn.setAction("com.lorrarix.smartvoiceassistant.buttonOne");
            PendingIntent pendingIntentOn = PendingIntent.getBroadcast(context, 0, intentOn, 0);
            builder.addAction(R.drawable.on_notification, context.getResources().getString(R.string.n_on_btn), pendingIntentOn);

            Intent intentOff = new Intent();
            intentOff.setAction("com.lorrarix.smartvoiceassistant.buttonTwo");
            PendingIntent pendingIntentOff = PendingIntent.getBroadcast(context, 0, intentOff, 0);
            builder.addAction(R.drawable.off_notification, context.getResources().getString(R.string.n_off_btn), pendingIntentOff);

            Intent intentSettings = new Intent();
            intentSettings.setAction("com.lorrarix.smartvoiceassistant.buttonThree");
            PendingIntent pendingIntentSettings = PendingIntent.getBroadcast(context, 0, intentSettings, 0);
            builder.addAction(R.drawable.settings_notification, context.getResources().getString(R.string.n_settings_btn), pendingIntentSettings);

            builder.setStyle(inboxStyle);
        }
        else{

            if (VoiceService.status == 1)
                builder.setContentText(context.getResources().getString(R.string.n_message_service_on));
            else
                builder.setContentText(context.getResources().getString(R.string.n_message_service_off));
        }

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        PendingIntent contentIntent;

        // With the click preference on (default off), a tap toggles the service: status 0 sends
        // startservice and any other status sends stopservice. Otherwise the tap opens
        // ActivityMain.
        if(pref.getBoolean("pref_key_notification_click", false)) {

            Intent intent;

            if (VoiceService.status == 0)
                intent = new Intent("com.lorrarix.smartvoiceassistant.startservice");
            else
                intent = new Intent("com.lorrarix.smartvoiceassistant.stopservice");

            contentIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
        }
        else{

            Intent intent = new Intent(context, ActivityMain.class);
            contentIntent = PendingIntent.getActivity(context, 0, intent, 0);
        }

        builder.setContentIntent(contentIntent);

        // The ongoing flag is only set here, never cleared; because the builder is new on each
        // call, leaving the preference off gives a dismissable notification.
        if (pref.getBoolean("pref_key_notification_on_going", false)){
            builder.setOngoing(true);
        }

        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Posts under id 0, so each call replaces the previous notification. If the notification
     * preference (default on) is off, the existing one is cancelled instead.
     */
    public void run(){

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        if (pref.getBoolean("pref_key_notification", true))
            notificationManager.notify(0, builder.build());

        else cancel();

    }

    public void cancel(){

        notificationManager.cancel(0);
    }

}
