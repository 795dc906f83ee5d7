/*
 * Handles incoming SMS_RECEIVED broadcasts. It rebuilds the message from its PDUs, looks up the
 * sender's contact name, and stores the body, name and number under lastMessage, lastContact and
 * lastNumber. If VoiceService.status is 1, it plays the pref_key_nsms sound, may open
 * ActivityGetSms with the message, copies the message into the SMS inbox provider and aborts the
 * broadcast. Otherwise, if background reading is on, it broadcasts startservice and holds
 * VoiceService.mode at 6 for 30 seconds. After that it waits until TTSService stops speaking and
 * broadcasts stopservice.
 */
package com.lorrarix.smartvoiceassistant.service.receivers;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.telephony.SmsMessage;
import android.util.Log;

import com.lorrarix.smartvoiceassistant.model.ObjContainer;
import com.lorrarix.smartvoiceassistant.service.TTSService;
import com.lorrarix.smartvoiceassistant.service.VoiceService;
import com.lorrarix.smartvoiceassistant.service.notification.NotificationPlayer;
import com.lorrarix.smartvoiceassistant.util.CommonUtils;
import com.lorrarix.smartvoiceassistant.views.activities.ActivityGetSms;

/**
 * The SMSReceiver class extends BroadcastReceiver class and handle an incoming SMS.
 */
public class SMSReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {

        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

        // Only SMS_RECEIVED is handled; any other action passes through with no effect.
        if (intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED")) {
            Bundle bundle = intent.getExtras();

            String messageBody = "";
            String senderNumber = "";

            // Without extras nothing is stored or played.
            if (bundle != null) {

                try {
                    // A long message arrives as several PDUs. Their bodies are joined in order,
                    // and the sender is taken from the last one. If anything here throws, it is
                    // swallowed, lastMessage is not written, and messageBody keeps whatever was
                    // built so far.
                    Object[] pdus = (Object[]) bundle.get("pdus");
                    SmsMessage[] msgs = new SmsMessage[pdus.length];

                    for (int i = 0; i < msgs.length; i++) {

                        msgs[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
                        senderNumber = msgs[i].getDisplayOriginatingAddress();
                        messageBody = messageBody + msgs[i].getMessageBody();

                    }

                    SharedPreferences.Editor editor = pref.edit();
                    editor.putString("lastMessage", messageBody);
                    editor.commit();

                } catch (Exception e) {}

                // The holder lets the anonymous cursor callback pass the display name back out to
                // this method.
                final ObjContainer<String> contactHolder = new ObjContainer<>();

                try {
                    // PhoneLookup's filter URI matches the number against the contacts, and the
                    // callback copies the display name from column 0. If the query or the cursor
                    // throws, the raw number is stored as the contact.
                    Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(senderNumber));

                    CommonUtils.iterateOnceCursor(
                            context.getContentResolver().query(uri, new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, ContactsContract.PhoneLookup.DISPLAY_NAME),
                            new CommonUtils.CursorIterator(){
                                @Override
                                public boolean iterate(Cursor c) {
                                    contactHolder.assign(c.getString(0));
                                    return true;
                                }});
                } catch (Exception e) {
                    contactHolder.assign(senderNumber);
                }

                // These keys are written even when PDU parsing failed early; in that case the
                // number and body can still be the empty strings they started as.
                SharedPreferences.Editor editor = pref.edit();
                editor.putString("lastContact", contactHolder.get());
                editor.putString("lastNumber", senderNumber);
                editor.commit();

                if (VoiceService.status == 1) {

                    new NotificationPlayer(context).playNotification();

                    // The background branch below writes mode 6 on every tick of its 30-second
                    // timer. A message arriving in that window still plays the sound and is saved,
                    // but opens no screen.
                    if(pref.getBoolean("pref_key_get_SMS", true) && VoiceService.mode != 6) {

                        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                        // ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is taken, and
                        // ON_AFTER_RELEASE keeps it lit for a while after the immediate release,
                        // so no lock is held.
                        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "TAG");
                        wl.acquire();
                        wl.release();

                        // Any ActivityGetSms already open is closed first, so the new instance
                        // shows the fresh contact, number and message extras.
                        ActivityGetSms.close();

                        Intent i = new Intent(context, ActivityGetSms.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        i.putExtra("Contact", contactHolder.get());
                        i.putExtra("Number", senderNumber);
                        i.putExtra("Message", messageBody);
                        context.startActivity(i);
                    }

                    try{

                        ContentValues values = new ContentValues();
                        values.put("address", senderNumber);
                        values.put("body", messageBody);
                        context.getContentResolver().insert(Uri.parse("content://sms/inbox"), values);

                        Log.d("save inbox", "success");

                    }catch (Exception e){
                        Log.d("save inbox", "unsuccessful " + e);
                    }

                    // Aborting keeps lower-priority receivers of this ordered broadcast from
                    // seeing the SMS; the inbox copy above is attempted first.
                    abortBroadcast();

                } else if (pref.getBoolean("pref_key_read_sms_background", false)) {

                    Intent i = new Intent("com.lorrarix.smartvoiceassistant.startservice");
                    context.sendBroadcast(i);

                    // For 30 seconds the timer writes mode 6 every 500 ms, so any other write to
                    // mode in that window is overwritten within half a second.
                    new CountDownTimer(30000, 500){

                        public void onTick(long millisUntilFinished) {

                            VoiceService.mode = 6;
                        }

                        // Loops until TTSService reports it is no longer speaking, then broadcasts
                        // stopservice and sets mode 0.
                        public void onFinish() {

                            while(TTSService.isSpeaking()){
                            }
                            context.sendBroadcast(new Intent("com.lorrarix.smartvoiceassistant.stopservice"));
                            VoiceService.mode = 0;
                        }
                    }.start();
                    // In the background branch the SMS sound plays right after the timer is
                    // started.
                    new NotificationPlayer(context).playNotification();
                }
            }
        }
    }
}
