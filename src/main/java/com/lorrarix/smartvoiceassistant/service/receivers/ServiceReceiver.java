/*
 * Starts, stops or restarts the app's voice and text-to-speech services in response to the
 * startservice, stopservice and resetservice broadcasts. The notification and the phone and SMS
 * receivers send the start and stop broadcasts. Every broadcast first wakes the screen. A start is
 * diverted to DialogMigration until the db_migrated preference is set; otherwise it starts
 * TTSService and VoiceService. Stop and reset both close ActivityGetSms, ActivitySms,
 * ActivityNotepad and ActivityShow and stop VoiceService. Stop may then open DialogBuyPro, while
 * reset starts both services again one second later. Start and stop refresh the home-screen
 * widgets and, from API 21, show a toast.
 */
package com.lorrarix.smartvoiceassistant.service.receivers;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.lorrarix.smartvoiceassistant.R;
import com.lorrarix.smartvoiceassistant.service.TTSService;
import com.lorrarix.smartvoiceassistant.service.VoiceService;
import com.lorrarix.smartvoiceassistant.views.WidgetProvider;
import com.lorrarix.smartvoiceassistant.views.activities.ActivityGetSms;
import com.lorrarix.smartvoiceassistant.views.activities.ActivityNotepad;
import com.lorrarix.smartvoiceassistant.views.activities.ActivityShow;
import com.lorrarix.smartvoiceassistant.views.activities.ActivitySms;
import com.lorrarix.smartvoiceassistant.views.dialogs.DialogBuyPro;
import com.lorrarix.smartvoiceassistant.views.dialogs.DialogMigration;

public class ServiceReceiver extends BroadcastReceiver {

    public static int num = 1;

    @Override
    public void onReceive(final Context context, Intent intent) {

        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // Same wake pattern as in SMSReceiver: the lock is released at once, while its flags turn
        // the screen on and keep it lit briefly after release.
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "TAG");
        wl.acquire();
        wl.release();

        if (intent.getAction().equals("com.lorrarix.smartvoiceassistant.startservice")) {

            // Until the migration flag is true the services are not started. DialogMigration gets
            // runService=true, and this broadcast ends without updating the widget or showing the
            // toast.
            if(!PreferenceManager.getDefaultSharedPreferences(context).getBoolean("db_migrated", false)) {

                Intent activ = new Intent(context, DialogMigration.class);
                activ.putExtra("runService", true);
                activ.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(activ);

                return;
            }

            // Starting a service that is already running only delivers another start command to
            // it; no second instance is created.
            context.startService(new Intent(context, TTSService.class));
            context.startService(new Intent(context, VoiceService.class));

            updateWidget(context);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                Toast.makeText(context, context.getResources().getString(R.string.n_message_service_on), Toast.LENGTH_SHORT).show();

        } else if (intent.getAction().equals("com.lorrarix.smartvoiceassistant.stopservice")) {

            ActivityGetSms.close();
            ActivitySms.close();
            ActivityNotepad.close();
            ActivityShow.close();

            context.stopService(new Intent(context, VoiceService.class));

            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

            // On stop, TTSService keeps running unless pref_key_auto_start_tts is stored as false;
            // a missing key leaves it running.
            if (!pref.getBoolean("pref_key_auto_start_tts", true))
                context.stopService(new Intent(context, TTSService.class));

            updateWidget(context);

            // DialogBuyPro.shouldShow decides from the preferences whether the pro dialog opens
            // after the service stops.
            if(context != null && DialogBuyPro.shouldShow(pref)){
                Intent dialogBuyPro = new Intent(context, DialogBuyPro.class);
                dialogBuyPro.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(dialogBuyPro);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                Toast.makeText(context, context.getResources().getString(R.string.n_message_service_off), Toast.LENGTH_SHORT).show();

        } else if (intent.getAction().equals("com.lorrarix.smartvoiceassistant.resetservice")) {

            ActivityGetSms.close();
            ActivitySms.close();
            ActivityNotepad.close();
            ActivityShow.close();

            Log.d("voice service", "stop");

            context.stopService(new Intent(context, VoiceService.class));

            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

            // On reset, a missing auto-start key counts as off, so TTSService is stopped unless
            // the key is stored as true.
            if (!pref.getBoolean("pref_key_auto_start_tts", false))
                context.stopService(new Intent(context, TTSService.class));

            // After one second the timer starts both services again; its ticks do nothing. If
            // TTSService was left running, its start only delivers a new command.
            new CountDownTimer(1000,500){

                public void onTick(long millisUntilFinished) {}

                public void onFinish() {

                    Log.d("voice service", "start");

                    context.startService(new Intent(context, VoiceService.class));
                    context.startService(new Intent(context, TTSService.class));
                }
            }.start();
        }
    }

    /**
     * Sends an explicit APPWIDGET_UPDATE to WidgetProvider with the ids of all its placed widgets,
     * so each one is asked to redraw for the new service state.
     */
    private void updateWidget(Context context){

        Intent intent = new Intent(context, WidgetProvider.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        int[] ids = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, WidgetProvider.class));
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        context.sendBroadcast(intent);
    }

}
