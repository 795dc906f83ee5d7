/*
 * Speaks text, incoming messages and caller announcements through a shared text-to-speech engine
 * that lives in static fields. onStartCommand must run first: it stores the context and audio
 * manager, creates a TextToSpeechHelper and registers a StatePhoneReceiver for call-state changes.
 * Until then, or once onDestroy clears the audio manager, every static speak method returns
 * without speaking. Each speak method reads the "speed" preference, picks an audio stream from the
 * Bluetooth and wired-headset state, and speaks with QUEUE_FLUSH. The contact lookups also turn a
 * phone number into a display name.
 */
package com.lorrarix.smartvoiceassistant.service;

import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.speech.tts.TextToSpeech;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.lorrarix.smartvoiceassistant.model.ObjContainer;
import com.lorrarix.smartvoiceassistant.service.bluetooth.BluetoothHelper;
import com.lorrarix.smartvoiceassistant.service.receivers.StatePhoneReceiver;
import com.lorrarix.smartvoiceassistant.util.CommonUtils;

import java.util.HashMap;
import java.util.Locale;

/**
 * Started service whose static members let other components reach the speech engine and audio
 * manager without binding.
 */
public class TTSService extends Service {

    private StatePhoneReceiver phoneReceiver;

    /**
     * Static so the static helpers can reach it; null before the first start and after onDestroy,
     * which the null checks rely on.
     */
    private static AudioManager audioManager;
    private TelephonyManager telephonyManager;

    private static TextToSpeechHelper ttsHelper;
    private static Context context;

    /**
     * Holds a volume between calls; only saveVolume writes it, and it starts at 0.
     */
    private static int savedVolume;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        super.onStartCommand(intent, flags, startId);
        // A repeated start replaces the engine and call listener, so the old ones go first.
        if (phoneReceiver != null) {
            ttsHelper.destroy();
            telephonyManager.listen(phoneReceiver, PhoneStateListener.LISTEN_NONE);
        }

        audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
        context = this;
        ttsHelper = new TextToSpeechHelper(context);

        phoneReceiver = new StatePhoneReceiver(context);

        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Call state changes go to phoneReceiver until onDestroy or a repeated start unregisters it.
        telephonyManager.listen(phoneReceiver, PhoneStateListener.LISTEN_CALL_STATE);

        // START_STICKY lets the system recreate the service after killing it, which runs this
        // setup again.
        return START_STICKY;
    }

    public static void saveVolume(int volume) {
        savedVolume = volume;
    }
    public static int getSavedVolume() {
        return savedVolume;
    }

    public static void setStreamVolume(int type, int index, int flags) {
        if (audioManager != null) audioManager.setStreamVolume(type, index, flags);
    }

    public static int getStreamVolume(int type) {
        // Returns 0 when the service has not started or has been destroyed, since the audio
        // manager is null then.
        if (audioManager != null) return audioManager.getStreamVolume(type);
        else return 0;
    }

    public static boolean isMusicActive(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // The "pause music" preference defaults to true; when it is off this reports false even
        // while music plays.
        return audioManager != null && sp.getBoolean("pref_key_pause_music_active", true) && audioManager.isMusicActive();
    }

    @Override
    public void onDestroy() {
        if (ttsHelper != null) ttsHelper.destroy();
        // Clearing the audio manager makes the static speak methods and volume helpers stop
        // working after destruction.
        audioManager = null;
        if (telephonyManager != null && phoneReceiver != null) telephonyManager.listen(phoneReceiver, PhoneStateListener.LISTEN_NONE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; callers use the static methods instead.
        return null;
    }

    public static boolean isSpeaking() {
        return ttsHelper != null && ttsHelper.getTTS() != null && ttsHelper.getTTS().isSpeaking();
    }


    public static void speakOut(String text) {

        // Any missing piece means the service has not been started, so the call is dropped without
        // speaking.
        if (ttsHelper == null || ttsHelper.getTTS() == null || context == null || audioManager == null) return;


        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        int speed = sp.getInt("speed", 28);

        // Maps the stored speed to an engine rate: the default 28 gives 28 / 40 + 0.1 = 0.8, 0
        // gives 0.1 and 36 gives 1.0.
        float realSpeed = speed / 40.0F + 0.1F;
        ttsHelper.getTTS().setSpeechRate(realSpeed);

        HashMap<String, String> myHashAlarm = new HashMap<>();

        // With no Bluetooth link and no wired headset the text plays on the ring stream; otherwise
        // it plays on the voice-call stream. QUEUE_FLUSH drops any speech still playing or queued.
        if (!BluetoothHelper.btConnected && !audioManager.isWiredHeadsetOn()) {
            myHashAlarm.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(AudioManager.STREAM_RING));
            //noinspection deprecation
            ttsHelper.getTTS().speak(text, TextToSpeech.QUEUE_FLUSH, myHashAlarm);
        } else {
            myHashAlarm.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(AudioManager.STREAM_VOICE_CALL));
            //noinspection deprecation
            ttsHelper.getTTS().speak(text, TextToSpeech.QUEUE_FLUSH, myHashAlarm);
        }
    }

    public static void speakOut(String text, String number) {

        if (ttsHelper == null || ttsHelper.getTTS() == null || context == null || audioManager == null) return;
        // Empty text or number ends the call with nothing spoken.
        if (text.equals("") || number.equals("")) return;

        final ObjContainer <String> name = new ObjContainer<>();

        try {
            Uri lookupUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                    Uri.encode(number));
            ContentResolver resolver = context.getContentResolver();

            // Looks up the contact whose phone number matches and asks only for the display name,
            // reading column 0 below.
            Cursor contactCursor = resolver.query(lookupUri, new String[]{ContactsContract.Contacts.DISPLAY_NAME}, null, null, ContactsContract.Data.DISPLAY_NAME);

            CommonUtils.iterateOnceCursor(contactCursor, new CommonUtils.CursorIterator() {

                @Override
                public boolean iterate(Cursor cursor) {
                    name.assign(cursor.getString(0));
                    return true;
                }
            });
        }
        catch (Exception e) {
            // If the lookup throws, the raw number is used as the name.
            name.assign(number);
        }

        String msg = "";
        // Only Polish, English and German get a sender prefix; in other languages just the text is
        // spoken. For example, in English with no name found for 555, orElse gives "555" and the
        // message becomes "555 wrote " + text.
        if (Locale.getDefault().getLanguage().equals("pl")) {
            msg += name.orElse(number) + " napisał ";
        }
        else if (Locale.getDefault().getLanguage().startsWith("en")) {
            msg += name.orElse(number) + " wrote ";
        }
        else if (Locale.getDefault().getLanguage().startsWith("de")) {
            msg += name.orElse(number) + " schrieb ";
        }

        Log.d("locale", Locale.getDefault().getDisplayLanguage());
        msg += text;

        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        int speed = sp.getInt("speed", 28);

        float realSpeed = speed / 40.0F + 0.1F;
        ttsHelper.getTTS().setSpeechRate(realSpeed);

        HashMap<String, String> myHashAlarm = new HashMap<>();

        if (!BluetoothHelper.btConnected && !audioManager.isWiredHeadsetOn()) {
            myHashAlarm.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(AudioManager.STREAM_RING));
            //noinspection deprecation
            ttsHelper.getTTS().speak(msg, TextToSpeech.QUEUE_FLUSH, myHashAlarm);
        } else {
            myHashAlarm.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(AudioManager.STREAM_VOICE_CALL));
            //noinspection deprecation
            ttsHelper.getTTS().speak(msg, TextToSpeech.QUEUE_FLUSH, myHashAlarm);
        }
    }

    /**
     * Announces an incoming call by caller name or number, using the same lookup, rate and stream
     * choice as the message version.
     */
    public static void incomeSpeakOut(String number) {

        if (ttsHelper == null || ttsHelper.getTTS() == null || context == null || audioManager == null) return;

        final ObjContainer <String> name = new ObjContainer<>();

        try {
            Uri lookupUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                    Uri.encode(number));
            ContentResolver resolver = context.getContentResolver();

            Cursor contactCursor = resolver.query(lookupUri, new String[]{ContactsContract.Contacts.DISPLAY_NAME}, null, null, ContactsContract.Data.DISPLAY_NAME);

            CommonUtils.iterateOnceCursor(contactCursor, new CommonUtils.CursorIterator() {

                @Override
                public boolean iterate(Cursor cursor) {
                    name.assign(cursor.getString(0));
                    return true;
                }
            });
        }
        catch (Exception e) {
            // When the lookup throws, the name becomes the local word for "unknown" in Polish,
            // English or German, and stays the raw number in any other language.
            name.assign(number);

            if (Locale.getDefault().getLanguage().equals("pl")) {
                name.assign("nieznany");
            }
            else if (Locale.getDefault().getLanguage().startsWith("en")) {
                name.assign("unknown");
            }
            else if (Locale.getDefault().getLanguage().startsWith("de")) {
                name.assign("unbekannt");
            }
        }

        String msg = "";
        // Polish puts the verb first ("dzwoni" then the name). In languages other than the three
        // handled, msg stays empty and an empty string is spoken.
        if (Locale.getDefault().getLanguage().equals("pl")) {
            msg += "dzwoni " + name.orElse(number);
        }
        else if (Locale.getDefault().getLanguage().startsWith("en")) {
            msg += name.orElse(number) + " is calling";
        }
        else if (Locale.getDefault().getLanguage().startsWith("de")) {
            msg += name.orElse(number) + " anruft";
        }

        Log.d("locale", Locale.getDefault().getDisplayLanguage());


        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        int speed = sp.getInt("speed", 28);

        float realSpeed = speed / 40.0F + 0.1F;
        ttsHelper.getTTS().setSpeechRate(realSpeed);

        HashMap<String, String> myHashAlarm = new HashMap<>();

        if (!BluetoothHelper.btConnected && !audioManager.isWiredHeadsetOn()) {
            myHashAlarm.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(AudioManager.STREAM_RING));
            //noinspection deprecation
            ttsHelper.getTTS().speak(msg, TextToSpeech.QUEUE_FLUSH, myHashAlarm);
        } else {
            myHashAlarm.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(AudioManager.STREAM_VOICE_CALL));
            //noinspection deprecation
            ttsHelper.getTTS().speak(msg, TextToSpeech.QUEUE_FLUSH, myHashAlarm);
        }
    }

}
