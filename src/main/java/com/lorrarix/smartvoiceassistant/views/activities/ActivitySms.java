/*
 * Shows a contact name and number taken from the launching intent above an editable message body
 * that voice commands fill in through broadcasts. While the activity is resumed, a receiver for
 * the "SMS" action checks boolean extras and either edits the text through EditTextUtils, reads it
 * aloud, uses the clipboard, or sends the message. Sending splits the text with SmsManager, sends
 * it, records it in the sent-messages provider, and on success closes the app's other activities
 * and goes to the home screen. The static instance and receiver let other code close this screen
 * or unregister its receiver, and VoiceService.mode is 1 only between onResume and onPause.
 */
package com.lorrarix.smartvoiceassistant.views.activities;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.telephony.SmsManager;
import android.util.Log;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorrarix.smartvoiceassistant.ApplicationSVA;
import com.lorrarix.smartvoiceassistant.R;
import com.lorrarix.smartvoiceassistant.model.ObjContainer;
import com.lorrarix.smartvoiceassistant.service.ControlManager;
import com.lorrarix.smartvoiceassistant.service.TTSService;
import com.lorrarix.smartvoiceassistant.service.VoiceService;
import com.lorrarix.smartvoiceassistant.util.EditTextUtils;
import com.lorrarix.smartvoiceassistant.views.dialogs.DialogCancelAndConfirm;

import java.util.ArrayList;

public class ActivitySms extends AppCompatActivity {

    /**
     * Action of the Intent wrapped in the sent PendingIntent that sendSms hands to SmsManager.
     */
    public static final String SMS_SEND_ACTION = "CTS_SMS_SEND_ACTION";
    /**
     * Most recently created ActivitySms; set in onCreate and used by the static close and
     * clearBroadcastReceiver and as the Context inside sendSms.
     */
    private static ActivitySms instance;
    /**
     * Static so clearBroadcastReceiver can reach it; a new receiver is created on every onResume,
     * and null means none is registered.
     */
    private static BroadcastReceiver receiver = null;
    private TextView contactIdTV;
    private TextView numberTV;
    private EditText smsTextET;
    private ScrollView scrollView;
    private EditTextUtils editTextUtils;
    /**
     * Shared with EditTextUtils, starting as true, so both read and update the same flag.
     */
    private ObjContainer<Boolean> capitalizeNext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        // The dark theme preference picks the dark layout, a grey action bar and, on API 21 and
        // later, a black status bar; otherwise the default layout is used.
        if (sharedPref.getBoolean("pref_key_theme_dark", false)) {
            this.setContentView(R.layout.dark_activity_sms);
            this.getSupportActionBar().setBackgroundDrawable(this.getResources().getDrawable(R.color.grey));
            // Set status bar color for api >= 21
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                this.getWindow().setStatusBarColor(Color.BLACK);
            }
        } else {
            this.setContentView(R.layout.activity_sms);
        }
        // Must be set before EditTextUtils is built below, which receives instance as its context.
        instance = this;
        capitalizeNext = new ObjContainer<>();
        capitalizeNext.assign(true);
        String contactName = this.getIntent().getStringExtra("Contact");
        // The number shown here is also the destination sendSms reads back from numberTV.
        String number = this.getIntent().getStringExtra("Number");
        this.contactIdTV = (TextView) this.findViewById(R.id.ContactId);
        this.numberTV = (TextView) this.findViewById(R.id.NumberId);
        this.smsTextET = (EditText) this.findViewById(R.id.smsText);
        this.contactIdTV.setText(contactName);
        this.numberTV.setText(number);
        this.scrollView = (ScrollView) this.findViewById(R.id.scrollView);
        this.editTextUtils = new EditTextUtils(instance, scrollView, smsTextET, capitalizeNext);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Mode 1 holds only while this screen is in front; onPause sets it back to 0.
        VoiceService.mode = 1;
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Flags are tested in this order and the first true one wins; an intent with none
                // of them is treated as text to append from the "addText" extra.
                if (intent.getBooleanExtra("deleteAll", false)) {
                    editTextUtils.deleteAll();
                } else if (intent.getBooleanExtra("delete", false)) {
                    editTextUtils.deleteWord();
                } else if (intent.getBooleanExtra("deleteSince", false)) {
                    editTextUtils.deleteSinceWord(intent.getStringExtra("word"));
                } else if (intent.getBooleanExtra("sendSMS", false)) {
                    // A message that could not be sent stays on the screen.
                    if (!sendSms()) return;
                    // Finishes the app's other activities and this one before launching the home
                    // screen, so the app leaves the foreground after a successful send.
                    ActivityGetSms.close();
                    close();
                    ActivityNotepad.close();
                    ActivityShow.close();
                    ActivityMain.close();
                    //Exit Application
                    Intent homeIntent = new Intent(Intent.ACTION_MAIN);
                    homeIntent.addCategory(Intent.CATEGORY_HOME);
                    homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    ActivitySms.this.startActivity(homeIntent);
                } else if (intent.getBooleanExtra("read", false)) {
                    TTSService.speakOut(smsTextET.getText().toString());
                } else if (intent.getBooleanExtra("pasteClipboard", false)) {
                    editTextUtils.pasteFromClipboard();
                } else if (intent.getBooleanExtra("copyClipboard", false)) {
                    editTextUtils.copyToClipboard();
                } else {
                    editTextUtils.addText(intent.getStringExtra("addText"));
                }
            }
        };
        // Only senders holding ControlManager.APP_BROADCAST_PERMISSION can deliver "SMS"
        // broadcasts to this receiver.
        this.registerReceiver(receiver, new IntentFilter("SMS"), ControlManager.APP_BROADCAST_PERMISSION, null);
        ApplicationSVA.setTrackerScreen(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        VoiceService.mode = 0;
        // While DialogCancelAndConfirm.dialog is true the receiver stays registered through the
        // pause.
        if (receiver != null && !DialogCancelAndConfirm.dialog) {
            ActivitySms.this.unregisterReceiver(receiver);
            receiver = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Returns true once sendMultipartTextMessage returns without throwing; any exception while
     * splitting or sending shows an "Error" toast and returns false, and a failure to save the
     * sent copy does not change the result.
     */
    private boolean sendSms() {

        try {

            Intent sentIntent = new Intent(SMS_SEND_ACTION);
            PendingIntent sPI = null;

            SmsManager smsManager = SmsManager.getDefault();

            // divideMessage splits the body into parts that each fit in one SMS; a short body
            // yields one part.
            ArrayList<String> multiSms = smsManager.divideMessage(smsTextET.getText().toString());
            ArrayList<PendingIntent> sPI_list = new ArrayList<>();

            // A single PendingIntent for SMS_SEND_ACTION with request code 0 is the only entry of
            // the sent list, and no delivery intents are passed.
            sPI = PendingIntent.getBroadcast(instance, 0,
                    sentIntent, 0);

            sPI_list.add(sPI);

            smsManager.sendMultipartTextMessage(numberTV.getText().toString(), null, multiSms, sPI_list, null);
            try {
                ContentValues values = new ContentValues();
                values.put("address", numberTV.getText().toString());
                values.put("body", smsTextET.getText().toString());
                values.put("read", true);
                ActivitySms.this.getContentResolver().insert(
                        Uri.parse("content://sms/sent"), values);
                Log.d("save inbox", "success");
            } catch (Exception e) {
                Log.d("save inbox", "unsuccessful " + e);
            }
            return true;

        } catch (Exception e) {

            Toast.makeText(instance, "Error", Toast.LENGTH_SHORT).show();
            return false;
        }
    }


    /**
     * Unregisters through the last instance and logs instead of throwing if that fails; receiver
     * is set to null either way, so a second call does nothing.
     */
    public static void clearBroadcastReceiver() {
        if (receiver != null) {
            try {
                instance.unregisterReceiver(receiver);
            } catch (Exception ignored) {
                Log.d("clearBroadcastReceiver", "cannot clear");
            }
            receiver = null;
        }
    }

    /**
     * Finishes the last created instance; any exception, such as none having been created yet, is
     * swallowed so callers can always call it.
     */
    public static void close() {
        try {
            instance.finish();
        } catch (Exception ignored) {
        }
    }
}
