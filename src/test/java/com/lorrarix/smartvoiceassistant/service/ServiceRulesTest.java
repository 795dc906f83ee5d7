/*
 * Checks the rules behind the jobs one piece at a time: how CommandListener picks a Decision from
 * recognized sentences in each mode, how ControlManager delays, cancels or confirms a command, and
 * the timing and preference rules for partial results, spoken output, single recognition and the
 * weekly pro offer. Tests set the static VoiceService.mode and ControlManager fields directly, so
 * tearDown puts them back along with stopping the services; without that, one test's mode or
 * pending dialog would change the next test's decisions.
 */
package com.lorrarix.smartvoiceassistant.service;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;

import com.lorrarix.smartvoiceassistant.R;
import com.lorrarix.smartvoiceassistant.model.ObjectCommand;
import com.lorrarix.smartvoiceassistant.model.ObjectContact;
import com.lorrarix.smartvoiceassistant.service.CommandListener.Decision;
import com.lorrarix.smartvoiceassistant.service.database.DbHandler;
import com.lorrarix.smartvoiceassistant.views.activities.ActivityShow;
import com.lorrarix.smartvoiceassistant.views.dialogs.DialogBuyPro;
import com.lorrarix.smartvoiceassistant.views.dialogs.DialogCancelAndConfirm;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.Arrays;
import java.util.Date;

import static com.lorrarix.smartvoiceassistant.service.CommandListener.Decision.DecisionType.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ServiceRulesTest {
    private final Device device = new Device();
    /**
     * showCommands is held back by the cancel dialog, unlike home, which runs at once, so it
     * serves as the command to delay.
     */
    private static final Decision HELP = new Decision(SIMPLE_COMMAND, new ObjectCommand("showCommands", "help"));

    @After
    public void tearDown() {
        device.stopAll();
        VoiceService.mode = 0;
        // dialogTimer may still be pending from a test that ended inside its wait; cancelling it
        // stops it firing into the next test.
        if (ControlManager.dialogTimer != null) ControlManager.dialogTimer.cancel();
        ControlManager.dialogTimer = null;
        ControlManager.confirmCommand = false;
    }

    /**
     * Arguments come in key, sentence pairs, so the count must be even: store("home", "home")
     * stores one command.
     */
    private void store(String... keysAndSentences) {
        DbHandler db = new DbHandler(device.app);
        for (int i = 0; i < keysAndSentences.length; i += 2) {
            db.addCommand(new ObjectCommand(keysAndSentences[i], keysAndSentences[i + 1]));
        }
        db.close();
    }

    /**
     * makeDecision receives all of the recognizer's alternatives in order, not only the best one.
     */
    private Decision decide(CommandListener listener, String... sentences) {
        return listener.makeDecision(Arrays.asList(sentences));
    }

    private void assertShown(Intent intent) {
        assertEquals(ActivityShow.class.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void commandListenerDecidesByModeLongestSentenceFirst() {
        // The sentences overlap: "delete" is a prefix of "delete text", and "send" and "delete
        // text" are edit commands, so the mode and longest-match rules decide which one wins.
        store("phone", "call", "navigation", "navigate to", "home", "home", "sendSMS", "send",
                "deleteNote", "delete", "deleteAllNote", "delete text", "answerCall", "answer call");
        DbHandler db = new DbHandler(device.app);
        db.addContact(new ObjectContact("John Smith", "555", "john"));
        db.close();
        CommandListener listener = new CommandListener(device.app);

        VoiceService.mode = 0;     // normal mode
        // Case does not matter: "Call John" matches the stored "call" and the contact name "john".
        assertEquals(CONTACT_COMMAND, decide(listener, "Call John").getType());
        // The longest stored sentence, "navigate to", is taken off the front and the remainder
        // becomes the Pair's second element.
        assertEquals("the old town", ((Pair<?, ?>) decide(listener, "navigate to the old town").getObject()).second);
        // When the first alternative matches nothing, the next one is tried: "good evening" fails
        // and "home" wins.
        assertEquals("home", decide(listener, "good evening", "home").getKey());
        // In normal mode the edit commands sendSMS and deleteAllNote give NONE.
        assertEquals(NONE, decide(listener, "send").getType());
        assertEquals(NONE, decide(listener, "delete text").getType());

        VoiceService.mode = 1;     // edit mode: writing an SMS
        // In edit mode "delete text" picks deleteAllNote over deleteNote's shorter "delete".
        assertEquals("deleteAllNote", decide(listener, "delete text").getKey());
        assertEquals("sendSMS", decide(listener, "send").getKey());
        assertEquals("home", decide(listener, "home").getKey());
        // A sentence that is not an edit command becomes TEXT to dictate, even one that would be a
        // contact call in normal mode.
        Decision text = decide(listener, "call john");
        assertEquals(TEXT, text.getType());
        assertEquals("call john", text.getObject());

        VoiceService.mode = 5;     // an incoming call: not a global mode
        // Mode 5 drops global commands such as home but still recognizes answerCall.
        assertEquals(NONE, decide(listener, "home").getType());
        assertEquals("answerCall", decide(listener, "answer call").getKey());
    }

    @Test
    public void cancelWindowRunsTheCommandWhenTheWaitEndsUnlessCancelled() {
        // With waitPeriod 2, advancing 2100 ms runs just past the wait.
        device.prefs.edit().putBoolean("pref_key_cancel_dialog", true).putInt("waitPeriod", 2).commit();
        ControlManager control = new ControlManager(device.app);

        control.control(HELP);
        Intent dialog = device.nextActivity();
        assertEquals(DialogCancelAndConfirm.class.getName(), dialog.getComponent().getClassName());
        // During the wait the command has not run; only the dialog was started.
        assertNull(device.nextActivity());
        device.advance(2100);
        assertShown(device.nextActivity());

        control.control(HELP);
        // Pressing cancel drops the pending command, so nothing starts when the wait ends.
        Robolectric.buildActivity(DialogCancelAndConfirm.class, device.nextActivity()).setup().get()
                .findViewById(R.id.cancel).performClick();
        device.advance(2100);
        assertNull(device.nextActivity());

        control.control(new Decision(SIMPLE_COMMAND, new ObjectCommand("home", "home")));   // runs at once
        assertTrue(device.nextActivity().hasCategory(Intent.CATEGORY_HOME));
        assertNull(device.nextActivity());
    }

    @Test
    public void confirmModeRunsOnlyConfirmedCommands() {
        // Adding pref_key_cancel_or_confirm reverses the wait: a command runs only if confirmed
        // and lapses when the wait ends unconfirmed.
        device.prefs.edit().putBoolean("pref_key_cancel_dialog", true).putBoolean("pref_key_cancel_or_confirm", true)
                .putInt("waitPeriod", 2).commit();
        ControlManager control = new ControlManager(device.app);

        control.control(HELP);
        assertEquals(DialogCancelAndConfirm.class.getName(), device.nextActivity().getComponent().getClassName());
        device.advance(2100);
        assertNull(device.nextActivity());

        control.control(HELP);
        device.nextActivity();
        // Saying confirm while the dialog is open runs the pending command at once.
        control.control(new Decision(SIMPLE_COMMAND, new ObjectCommand("confirmCommand", "confirm")));
        assertShown(device.nextActivity());

        control.control(HELP);
        // In confirm mode the dialog's R.id.cancel button leads to the command running when the
        // wait ends.
        Robolectric.buildActivity(DialogCancelAndConfirm.class, device.nextActivity()).setup().get()
                .findViewById(R.id.cancel).performClick();
        device.advance(2100);
        assertShown(device.nextActivity());
        assertNull(device.nextActivity());

        control.control(HELP);
        device.nextActivity();
        control.control(new Decision(SIMPLE_COMMAND, new ObjectCommand("home", "home")));   // runs at once, closes the dialog
        assertTrue(device.nextActivity().hasCategory(Intent.CATEGORY_HOME));
        // With nothing pending any more, confirm starts nothing.
        control.control(new Decision(SIMPLE_COMMAND, new ObjectCommand("confirmCommand", "confirm")));
        assertNull(device.nextActivity());
    }

    @Test
    public void bluetoothCommandsDoNothingOnADeviceWithoutBluetooth() {
        // With Bluetooth unsupported the default adapter is null, and both commands must return
        // without throwing.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        ControlManager control = new ControlManager(device.app);
        control.control(new Decision(SIMPLE_COMMAND, new ObjectCommand("bluetoothOn", "turn on bluetooth")));
        control.control(new Decision(SIMPLE_COMMAND, new ObjectCommand("bluetoothOff", "turn off bluetooth")));
        assertNull(BluetoothAdapter.getDefaultAdapter());
    }

    @Test
    public void batteryLevelIsSpokenAsWholePercent() {
        // TTSService is started so the battery command has an engine to speak with.
        device.app.startService(new Intent(device.app, TTSService.class));
        device.run();
        ControlManager control = new ControlManager(device.app);
        Decision battery = new Decision(SIMPLE_COMMAND, new ObjectCommand("readBattery", "battery"));

        // Level 2 of scale 3 is 66.67%, spoken as "66%": the fraction is cut, not rounded up to
        // 67.
        device.battery(2, 3);
        control.control(battery);
        assertEquals("66%", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
        // A sticky ACTION_BATTERY_CHANGED with no level or scale replaces the previous one, and
        // the expected result then becomes 50%.
        device.app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED));
        control.control(battery);
        assertEquals("50%", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
    }

    @Test
    public void partialResultsCountAsFinalOnceTheirSetStopsChangingForASecond() {
        store("showCommands", "help");
        device.send("com.lorrarix.smartvoiceassistant.startservice");

        // The first partial set starts the one-second quiet wait.
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnPartialResults(Device.results("help", "yelp"));
        device.advance(600);
        // The same two sentences in another order count as unchanged, so 1100 ms after the first
        // set the decision is made and help is shown.
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnPartialResults(Device.results("yelp", "help"));
        device.advance(500);
        assertShown(device.nextActivity());

        // onReadyForSpeech begins a new utterance, so the earlier partials do not carry over.
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnReadyForSpeech(new Bundle());
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnPartialResults(Device.results("help", "yelp"));
        device.advance(600);
        // Replacing yelp with kelp changes the set, so the wait starts again: nothing 500 ms
        // later, help shown 1100 ms after the change.
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnPartialResults(Device.results("help", "kelp"));
        device.advance(500);
        assertNull(device.nextActivity());
        device.advance(600);
        assertShown(device.nextActivity());
    }

    @Test
    public void readCommandSpeaksTheSentenceAndSingleRecognitionStopsTheService() {
        store("showCommands", "help");
        // With both options, the recognized sentence is spoken back and the service stops after
        // one recognition.
        device.prefs.edit().putBoolean("pref_key_read_command", true).putBoolean("pref_key_single_recognition", true).commit();
        device.send("com.lorrarix.smartvoiceassistant.startservice");

        device.say("help");
        assertEquals("help", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
        assertEquals(0, VoiceService.status);
    }

    @Test
    public void proOfferAtMostOnceAWeek() {
        // No lastShowDialogPro is stored yet, so the offer is due; setting up the dialog records
        // the current time.
        assertTrue(DialogBuyPro.shouldShow(device.prefs));
        Robolectric.buildActivity(DialogBuyPro.class).setup();
        assertFalse(DialogBuyPro.shouldShow(device.prefs));
        // One week is 604,800,000 ms; the checks below place the last offer one minute inside and
        // one minute past that span.
        long week = 7L * 24 * 60 * 60 * 1000;
        device.prefs.edit().putLong("lastShowDialogPro", new Date().getTime() - week + 60000).commit();
        assertFalse(DialogBuyPro.shouldShow(device.prefs));
        device.prefs.edit().putLong("lastShowDialogPro", new Date().getTime() - week - 60000).commit();
        assertTrue(DialogBuyPro.shouldShow(device.prefs));
    }
}
