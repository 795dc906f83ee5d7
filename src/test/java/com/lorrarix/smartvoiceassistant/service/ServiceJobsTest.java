/*
 * Exercises the assistant's user-facing jobs end to end under Robolectric: switching the voice
 * service on and off, running spoken commands, speech output settings, and starting at boot. Every
 * test drives the app through one shared Device field, which sends broadcasts, speaks sentences,
 * advances the clock and hands back started activities one at a time. Actions are followed by
 * device.run() or a clock advance before asserting, so posted work has finished first. tearDown
 * stops the services after each test, so the static VoiceService.status and any registered
 * receivers do not carry into the next test.
 */
package com.lorrarix.smartvoiceassistant.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.app.SearchManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.media.AudioManager;
import android.os.Bundle;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.widget.Button;
import android.widget.TextView;

import com.lorrarix.smartvoiceassistant.Host;
import com.lorrarix.smartvoiceassistant.R;
import com.lorrarix.smartvoiceassistant.model.ObjectApplication;
import com.lorrarix.smartvoiceassistant.model.ObjectCommand;
import com.lorrarix.smartvoiceassistant.model.ObjectContact;
import com.lorrarix.smartvoiceassistant.service.database.DbHandler;
import com.lorrarix.smartvoiceassistant.views.WidgetProvider;
import com.lorrarix.smartvoiceassistant.views.activities.ActivityShow;
import com.lorrarix.smartvoiceassistant.views.activities.ActivityMain;
import com.lorrarix.smartvoiceassistant.views.activities.BluetoothActivity;
import com.lorrarix.smartvoiceassistant.views.dialogs.DialogBuyPro;
import com.lorrarix.smartvoiceassistant.views.dialogs.DialogNoTTS;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ServiceJobsTest {
    /**
     * JUnit creates a new test instance for each test method, so each test gets its own Device.
     */
    private final Device device = new Device();

    @After
    public void tearDown() {
        // This matters because VoiceService.status is static; a test that fails halfway would
        // otherwise leave the service marked on for the next test.
        device.stopAll();
    }

    private ActivityMain launchMain() throws InterruptedException {
        ActivityMain main = Host.launchMain().get();
        // Lets the work the main screen posts at startup finish before anything is checked.
        device.run();
        // Drops the activities started during launch, so the first device.nextActivity() in a test
        // returns only what the test itself caused.
        shadowOf(device.app).clearNextStartedActivities();
        return main;
    }

    /** Job 2: button, notification button, widget and reset broadcast switch the service; the pro offer at most weekly. */
    @Test
    public void enableButtonNotificationAndWidgetSwitchTheService() throws Exception {
        Button enable = (Button) launchMain().findViewById(R.id.enable_btn);
        NotificationManager notifications = (NotificationManager) device.app.getSystemService(Context.NOTIFICATION_SERVICE);

        // One click turns the service on: status becomes 1, the button then offers "Disable", and
        // notification 0 carries three actions.
        enable.performClick();
        device.run();
        assertEquals(1, VoiceService.status);
        assertEquals("Disable", enable.getText().toString());
        Notification notification = shadowOf(notifications).getNotification(0);
        assertEquals("Voice service is on", shadowOf(notification).getContentText().toString());
        assertEquals(3, notification.actions.length);
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(device.app));
        int widget = widgets.createWidget(WidgetProvider.class, R.layout.appwidget);  // placed while on
        TextView widgetText = (TextView) widgets.getViewFor(widget).findViewById(R.id.widget_text);
        assertEquals("On", widgetText.getText().toString());

        notification.actions[1].actionIntent.send();   // the notification's "off" button
        device.run();
        assertEquals(0, VoiceService.status);
        assertEquals("Enable", enable.getText().toString());
        assertEquals("Off", widgetText.getText().toString());
        assertEquals("Voice service is off", shadowOf(shadowOf(notifications).getNotification(0)).getContentText().toString());
        // Turning off offers the pro dialog because no offer has been recorded yet; setting the
        // dialog up records the time that suppresses a second offer further down.
        Intent buyPro = device.nextActivity();
        assertEquals(DialogBuyPro.class.getName(), buyPro.getComponent().getClassName());
        Robolectric.buildActivity(DialogBuyPro.class, buyPro).setup();

        widgets.getViewFor(widget).performClick();     // the widget opens BluetoothActivity, which toggles
        device.run();
        Intent tap = device.nextActivity();
        assertEquals(BluetoothActivity.class.getName(), tap.getComponent().getClassName());
        // The widget tap only starts BluetoothActivity; the service turns on once that activity is
        // created and the queue is run.
        Robolectric.buildActivity(BluetoothActivity.class, tap).setup();
        device.run();
        assertEquals(1, VoiceService.status);

        // The reset broadcast stops the service at once and brings it back later: status is still
        // 0 right after, and 1 after 1200 ms.
        device.send("com.lorrarix.smartvoiceassistant.resetservice");
        assertEquals(0, VoiceService.status);
        device.advance(1200);
        assertEquals(1, VoiceService.status);

        device.send("com.lorrarix.smartvoiceassistant.stopservice");
        assertEquals(0, VoiceService.status);
        assertNull(device.nextActivity());              // no second pro offer within a week

        // Started again while on, the services keep one speech engine at a time and one set of receivers.
        device.send("com.lorrarix.smartvoiceassistant.startservice");
        // Captured after the first start; after the second start and stopAll, this engine must be
        // shut down and neither the SMS-sent nor the headset receiver may still be registered, so
        // a repeated start leaves no duplicate engine or receiver behind.
        TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
        device.send("com.lorrarix.smartvoiceassistant.startservice");
        device.stopAll();
        assertTrue(shadowOf(engine).isShutdown());
        assertFalse(shadowOf(device.app).hasReceiverForIntent(new Intent("CTS_SMS_SEND_ACTION")));
        assertFalse(shadowOf(device.app).hasReceiverForIntent(new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)));
    }

    /** Job 3: with the default English commands stored, each spoken command does its thing. */
    @Test
    public void spokenCommandsDoTheirThing() throws Exception {
        launchMain();
        // Gives the contact and app commands something to resolve: "john" maps to number 555123
        // and "notes" to package com.example.notes.
        DbHandler db = new DbHandler(device.app);
        db.addContact(new ObjectContact("John Smith", "555123", "john"));
        db.addApp(new ObjectApplication("com.example.notes", "notes", "Notes", null));
        db.close();
        ComponentName notes = new ComponentName("com.example.notes", "com.example.notes.Main");
        // Registers a launcher activity for the stored package, so "run notes" resolves to a real
        // component.
        shadowOf(device.app.getPackageManager()).addActivityIfNotPresent(notes);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(device.app.getPackageManager()).addIntentFilterForActivity(notes, launcher);
        WifiManager wifi = (WifiManager) device.app.getSystemService(Context.WIFI_SERVICE);
        // Wi-Fi starts off so that "turn on wifi" makes a visible change.
        wifi.setWifiEnabled(false);
        device.send("com.lorrarix.smartvoiceassistant.startservice");

        // "call john" goes through the contact table: the call intent dials the stored number, not
        // the spoken name.
        device.say("call john");
        Intent call = device.nextActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:555123", call.getDataString());
        device.say("run notes");
        assertEquals(notes, device.nextActivity().getComponent());
        device.say("navigation big ben");
        // The pattern accepts an optional space after "q=", so both "q=big ben" and "q= big ben"
        // pass.
        assertTrue(device.nextActivity().getDataString().matches("google\\.navigation:q= ?big ben"));
        device.say("search weather in london");
        Intent search = device.nextActivity();
        assertEquals(Intent.ACTION_WEB_SEARCH, search.getAction());
        assertEquals("weather in london", search.getStringExtra(SearchManager.QUERY));
        device.say("display notes");
        Intent show = device.nextActivity();
        assertEquals(ActivityShow.class.getName(), show.getComponent().getClassName());
        // "display notes" and "help" both open ActivityShow and are told apart by the Mode extra,
        // true for notes and false for help; each get call defaults to the opposite value, so a
        // missing extra fails.
        assertTrue(show.getBooleanExtra("Mode", false));
        device.say("help");
        assertFalse(device.nextActivity().getBooleanExtra("Mode", true));
        device.say("turn on wifi");
        assertTrue(wifi.isWifiEnabled());
        device.say("turn off wifi");
        assertFalse(wifi.isWifiEnabled());
        device.say("turn on bluetooth");
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        device.say("turn off bluetooth");
        assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
        device.say("battery");
        // The battery level is spoken rather than shown, so it is read back from the last
        // TextToSpeech instance.
        assertEquals("45%", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
        // Toasts are cleared first, so the check below sees only the toast this command makes.
        ShadowToast.reset();
        device.say("wake up screen");
        assertEquals("Listening…", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        // An unmatched sentence does nothing: no toast and no started activity.
        device.say("good morning");
        assertNull(ShadowToast.getLatestToast());
        assertNull(device.nextActivity());
        device.say("home");
        assertTrue(device.nextActivity().hasCategory(Intent.CATEGORY_HOME));

        // Each recognition error shows its own text; while music plays, listening waits.
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnError(SpeechRecognizer.ERROR_NETWORK);
        assertEquals("Connection error. Check network connection.", ShadowToast.getTextOfLatestToast());
        device.advance(200);
        AudioManager audio = (AudioManager) device.app.getSystemService(Context.AUDIO_SERVICE);
        // With music active, the restart after an error is held back: a second later the same
        // recognizer is still the latest.
        shadowOf(audio).setIsMusicActive(true);
        SpeechRecognizer listening = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        shadowOf(listening).triggerOnError(SpeechRecognizer.ERROR_SERVER);
        assertEquals("Server error. Cannot connect with server.", ShadowToast.getTextOfLatestToast());
        device.advance(1000);
        assertSame(listening, ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        // Once music stops, 400 ms is enough for a new recognizer to be created.
        shadowOf(audio).setIsMusicActive(false);
        device.advance(400);
        assertNotSame(listening, ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        // Ends the run with the service off, status 0.
        device.say("stop service");
        assertEquals(0, VoiceService.status);
    }

    /** Job 7: speech at the set speed on the voice-call stream with a headset, else the ring stream; DialogNoTTS on failures. */
    @Test
    public void textToSpeechSpeedStreamAndNoTtsDialog() {
        DbHandler db = new DbHandler(device.app);
        // Only readBattery is stored, so "battery" is the one sentence this test speaks.
        db.addCommand(new ObjectCommand("readBattery", "battery"));
        db.close();
        // The speed is stored before the service starts, so the engine it creates picks it up.
        device.prefs.edit().putInt("speed", 40).commit();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);   // a headset is connected
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setProfileConnectionState(BluetoothProfile.HEADSET, BluetoothProfile.STATE_CONNECTED);
        device.send("com.lorrarix.smartvoiceassistant.startservice");
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);   // the engine lacks the language
        // A successful init whose language is missing still opens DialogNoTTS, with action 2.
        Intent noLanguage = device.nextActivity();
        assertEquals(DialogNoTTS.class.getName(), noLanguage.getComponent().getClassName());
        assertEquals(2, noLanguage.getIntExtra("action", 0));

        device.say("battery");
        // The rate is read through reflection from the engine's mParams field; a stored speed of
        // 40 must show up there as 110.
        assertEquals(110, ((Bundle) ReflectionHelpers.getField(tts, "mParams")).getInt(TextToSpeech.Engine.KEY_PARAM_RATE));
        // With the headset connected, speech goes to STREAM_VOICE_CALL.
        assertEquals(AudioManager.STREAM_VOICE_CALL, ShadowTextToSpeech.getLastParams().getInt(TextToSpeech.Engine.KEY_PARAM_STREAM));
        // Only a disconnect broadcast is sent, with the adapter left as it was, yet later speech
        // moves to STREAM_RING, so the stream choice follows this receiver.
        device.app.sendBroadcast(new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED));
        device.run();
        device.say("battery");
        assertEquals(AudioManager.STREAM_RING, ShadowTextToSpeech.getLastParams().getInt(TextToSpeech.Engine.KEY_PARAM_STREAM));

        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.ERROR);     // the engine fails
        Intent noEngine = device.nextActivity();
        // An engine failure opens the same dialog with action 1 instead of 2.
        assertEquals(1, noEngine.getIntExtra("action", 0));
        device.send("com.lorrarix.smartvoiceassistant.stopservice");        // "Disable", then "Enable" after an install
        shadowOf(device.app).clearNextStartedActivities();
        device.send("com.lorrarix.smartvoiceassistant.startservice");
        TextToSpeech second = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Restarting replaces the engine: the first one is shut down and the new one reports its
        // own failure with another action-1 dialog.
        assertTrue(shadowOf(tts).isShutdown());
        shadowOf(second).getOnInitListener().onInit(TextToSpeech.ERROR);
        assertEquals(1, device.nextActivity().getIntExtra("action", 0));
        // The dialog is built from noEngine, the intent captured from the first failure before the
        // restart.
        DialogNoTTS dialog = Robolectric.buildActivity(DialogNoTTS.class, noEngine).setup().get();
        shadowOf(device.app).checkActivities(true);                       // no app store to install from
        // With no store activity to resolve, the install button shows a toast instead of starting
        // anything.
        dialog.findViewById(R.id.tts_action_btn).performClick();
        assertEquals("Google play not installed?", ShadowToast.getTextOfLatestToast());
        // After the disable button, a later engine failure starts no further DialogNoTTS.
        dialog.findViewById(R.id.tts_disable_btn).performClick();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.ERROR);
        assertNull(device.nextActivity());
    }

    /** Job 11: boot completed starts TTSService and posts the ongoing notification when set. */
    @Test
    public void bootStartsTextToSpeechAndPostsNotification() {
        // Auto-start and the ongoing notification are both switched on before the boot broadcast.
        device.prefs.edit().putBoolean("pref_key_auto_start_tts", true).putBoolean("pref_key_notification_on_going", true).commit();
        device.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Robolectric delivers broadcasts on the main looper, so it is idled before checking.
        ShadowLooper.idleMainLooper();
        assertEquals(TTSService.class.getName(), shadowOf(device.app).getNextStartedService().getComponent().getClassName());
        NotificationManager notifications = (NotificationManager) device.app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(shadowOf(notifications.getActiveNotifications()[0].getNotification()).isOngoing());
    }
}
