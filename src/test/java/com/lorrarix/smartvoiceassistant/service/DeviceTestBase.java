/*
 * Sets up, for each test, what a phone would supply: a contacts provider that knows one number, an
 * in-memory SMS store, a stub SMS system service, the English default commands and one stored
 * contact. startServices, say, callState and receiveSms then drive the services the way the system
 * and the user would. Teardown destroys the services and resets the static state of VoiceService
 * and StatePhoneReceiver, so tests do not affect each other.
 */
package com.lorrarix.smartvoiceassistant.service;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.speech.SpeechRecognizer;
import android.telephony.TelephonyManager;

import com.android.internal.telephony.ISms;
import com.lorrarix.smartvoiceassistant.model.ObjectContact;
import com.lorrarix.smartvoiceassistant.service.database.DbHandler;
import com.lorrarix.smartvoiceassistant.service.database.ExampleCommandManager;
import com.lorrarix.smartvoiceassistant.service.receivers.StatePhoneReceiver;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import static org.robolectric.Shadows.shadowOf;

/** Shared host setup: the device's address book and SMS store, the English commands, running services. */
public abstract class DeviceTestBase {
    /**
     * JOHN is in the device contacts and stored in the app with the sentence john; STRANGER is in
     * neither.
     */
    static final String JOHN = "+48600100200";
    static final String STRANGER = "+48111222333";
    static final String START = "com.lorrarix.smartvoiceassistant.startservice";
    static final String STOP = "com.lorrarix.smartvoiceassistant.stopservice";

    protected Application app;
    protected SharedPreferences prefs;
    ServiceController<TTSService> tts;
    ServiceController<VoiceService> voice;

    /** Stand-in for the device's contacts (phone_lookup) and SMS (inbox/sent) providers. */
    public static class DeviceProvider extends ContentProvider {
        /**
         * Each row is _id, address, body, read, box. The _id is the 1-based list position, which
         * update relies on.
         */
        final List<Object[]> sms = new ArrayList<>();

        @Override public boolean onCreate() { return true; }

        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            // Contact lookups answer a display name only when the URI's last segment is JOHN's
            // number; any other number gives an empty cursor.
            if (uri.getAuthority().equals("com.android.contacts")) {
                MatrixCursor c = new MatrixCursor(new String[]{"display_name"});
                if (JOHN.equals(uri.getLastPathSegment())) c.addRow(new Object[]{"John Smith"});
                return c;
            }
            MatrixCursor c = new MatrixCursor(new String[]{"_id", "address", "body", "read", "box"});
            for (Object[] row : sms) c.addRow(row);
            return c;
        }

        @Override public Uri insert(Uri uri, ContentValues v) {
            // A missing read value counts as unread. The box column stores the last path segment
            // of the insert URI, such as inbox or sent.
            boolean read = Boolean.TRUE.equals(v.getAsBoolean("read"));
            sms.add(new Object[]{sms.size() + 1, v.getAsString("address"), v.getAsString("body"), read ? 1 : 0, uri.getLastPathSegment()});
            return Uri.withAppendedPath(uri, "" + sms.size());
        }

        @Override public int update(Uri uri, ContentValues v, String where, String[] a) {
            // Expects a where clause of the form _id=N and maps N back to list index N-1. Any
            // other form throws NumberFormatException, and a missing read value throws on
            // unboxing.
            sms.get(Integer.parseInt(where.replace("_id=", "")) - 1)[3] = v.getAsBoolean("read") ? 1 : 0;
            return 1;
        }

        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public String getType(Uri uri) { return null; }
    }

    DeviceProvider smsStore;

    @Before
    public void setUpDevice() throws Exception {
        Locale.setDefault(Locale.US);
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Each authority gets its own DeviceProvider instance; only the sms one is kept, so tests
        // can read its rows.
        Robolectric.setupContentProvider(DeviceProvider.class, "com.android.contacts");
        smsStore = Robolectric.setupContentProvider(DeviceProvider.class, "sms");
        // The device's SMS service, which SmsManager.divideMessage asks for the subscription.
        ShadowServiceManager.addBinderService("isms", ISms.class, (ISms) Proxy.newProxyInstance(ISms.class.getClassLoader(),
                new Class<?>[]{ISms.class}, (p, m, a) -> m.getName().equals("asBinder") ? new Binder()
                        : m.getReturnType() == int.class ? (Object) 1 : m.getReturnType() == boolean.class ? (Object) false : null));

        // The English commands, as the main screen's first run stores them.
        new ExampleCommandManager(Robolectric.buildActivity(Activity.class).setup().get(), Locale.US).fillCommands();
        // Polls up to 100 times at 100 ms until readBattery is stored, idling the looper so the
        // command filling can finish. The contact is added only after that wait.
        DbHandler db = new DbHandler(app);
        for (int i = 0; i < 100 && db.getCommand("readBattery") == null; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        db.addContact(new ObjectContact("John Smith", JOHN, "john"));
        db.close();
    }

    /** Service on: TTSService and VoiceService started as ServiceReceiver starts them. */
    void startServices() {
        tts = Robolectric.buildService(TTSService.class).create().startCommand(0, 1);
        // TTSService is created before VoiceService; the idle then runs what both posted while
        // starting.
        voice = Robolectric.buildService(VoiceService.class).create().startCommand(0, 1);
        ShadowLooper.idleMainLooper();
    }

    @After
    public void tearDownDevice() {
        if (voice != null) voice.destroy();
        if (tts != null) tts.destroy();
        ShadowLooper.idleMainLooper();
        VoiceService.mode = 0;
        VoiceService.status = 0;
        StatePhoneReceiver.callFromApp = StatePhoneReceiver.callFromOffHook = StatePhoneReceiver.reset = false;
        StatePhoneReceiver.onlyRingService = StatePhoneReceiver.timerStart = StatePhoneReceiver.isOffHook = false;
    }

    /** The recognizer VoiceService is listening with hears the sentence. */
    void say(String sentence) {
        // Idles before, so pending work that creates a recognizer has run, and after, so whatever
        // the results trigger has run before the test checks.
        ShadowLooper.idleMainLooper();
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(sentence)));
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results);
        ShadowLooper.idleMainLooper();
    }

    int broadcasts(String action) {
        int n = 0;
        // Counts every matching broadcast sent since the test began, not since an earlier check.
        for (Intent i : shadowOf(app).getBroadcastIntents()) if (action.equals(i.getAction())) n++;
        return n;
    }

    String lastSpoken() {
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText();
    }

    void callState(int state, String number) {
        // Reaches TelephonyManager through the TTSService context, so tts must be set. The shadow
        // then notifies the registered listeners, and the idle lets their work run.
        TelephonyManager tm = (TelephonyManager) tts.get().getSystemService(TELEPHONY);
        shadowOf(tm).setCallState(state, number);
        ShadowLooper.idleMainLooper();
    }

    static final String TELEPHONY = android.content.Context.TELEPHONY_SERVICE;

    /** An SMS-DELIVER PDU (UCS-2 body); with total > 1 it carries a concatenation header. */
    static byte[] pdu(String from, String body, int total, int seq) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // The leading plus is dropped. The remaining digits are written two per byte with the
        // second digit in the high nibble, and an odd count pads the last high nibble with F. JOHN
        // gives 11 digits, so 6 bytes, the last being F over the final digit 0.
        String digits = from.substring(1);
        b.write(0);                            // no SMSC
        b.write(total > 1 ? 0x44 : 0x04);      // SMS-DELIVER, UDHI when concatenated
        b.write(digits.length());
        b.write(0x91);                         // international number
        for (int i = 0; i < digits.length(); i += 2) {
            int hi = i + 1 < digits.length() ? digits.charAt(i + 1) - '0' : 0xF;
            b.write(hi << 4 | (digits.charAt(i) - '0'));
        }
        b.write(0);                            // PID
        b.write(8);                            // DCS: UCS-2
        // The same seven fixed bytes follow the coding byte in every PDU built here.
        b.write(new byte[]{0x52, 0x10, 0x01, 0x21, 0x43, 0, 0}, 0, 7);
        // UTF-16BE uses two bytes per character, so a 10-character body gives 20 bytes of user
        // data.
        byte[] ud = body.getBytes(StandardCharsets.UTF_16BE);
        // total and seq fill the last two header bytes, so a 3-part message passes total 3 and seq
        // 1, 2 and 3 on its parts.
        byte[] udh = total > 1 ? new byte[]{5, 0, 3, 7, (byte) total, (byte) seq} : new byte[0];
        // One length byte covers header plus body, and only its low 8 bits are written. A
        // 10-character part of a concatenated message gives 6 + 20 = 26.
        b.write(udh.length + ud.length);
        b.write(udh, 0, udh.length);
        b.write(ud, 0, ud.length);
        return b.toByteArray();
    }

    /** The modem's SMS_RECEIVED broadcast, ordered as the system sends it. */
    void receiveSms(byte[]... pdus) {
        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
        sms.putExtra("pdus", (Object[]) pdus);
        sms.putExtra("format", "3gpp");
        // Sent ordered, so receivers get it one at a time by priority as from the system; the idle
        // lets them finish before the test checks.
        app.sendOrderedBroadcast(sms, null);
        ShadowLooper.idleMainLooper();
    }
}
