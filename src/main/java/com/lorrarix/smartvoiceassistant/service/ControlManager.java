/*
 * Turns a recognized voice decision into an action: it opens screens, apps, calls and searches,
 * switches system toggles, or sends instructions to the app's own screens. control() wakes the
 * screen and, depending on preferences, either runs the decision at once through executeCommand()
 * or routes it through cancelDialog() or confirmDialog(). Those two show DialogCancelAndConfirm
 * and run the decision from a CountDownTimer. The static dialogTimer and confirmCommand, with the
 * instance fields confirmDialogStart and pendingDecision, carry state from a first decision to a
 * later confirm. executeCommand() reads VoiceService.mode to pick a broadcast action, and it may
 * end by waiting for speech to finish and broadcasting a stop of the service.
 */
package com.lorrarix.smartvoiceassistant.service;

import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.Pair;
import android.view.KeyEvent;
import android.widget.Toast;

import com.android.internal.telephony.ITelephony;
import com.lorrarix.smartvoiceassistant.R;
import com.lorrarix.smartvoiceassistant.model.ObjectApplication;
import com.lorrarix.smartvoiceassistant.model.ObjectCommand;
import com.lorrarix.smartvoiceassistant.model.ObjectContact;
import com.lorrarix.smartvoiceassistant.service.database.DbHandler;
import com.lorrarix.smartvoiceassistant.service.notification.NotificationPlayer;
import com.lorrarix.smartvoiceassistant.service.receivers.StatePhoneReceiver;
import com.lorrarix.smartvoiceassistant.views.activities.ActivityMain;
import com.lorrarix.smartvoiceassistant.views.activities.ActivityNotepad;
import com.lorrarix.smartvoiceassistant.views.activities.ActivityShow;
import com.lorrarix.smartvoiceassistant.views.activities.ActivitySms;
import com.lorrarix.smartvoiceassistant.views.activities.ActivitySocial;
import com.lorrarix.smartvoiceassistant.views.dialogs.DialogCancelAndConfirm;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.lang.reflect.Method;

public class ControlManager {

    /** Held only by apps signed like this one; the screens take their commands only from holders. */
    public static final String APP_BROADCAST_PERMISSION = "com.lorrarix.smartvoiceassistant.permission.APP_BROADCAST";

    /**
     * The one countdown of the open cancel or confirm dialog. It is static, so a call on any
     * instance cancels the timer an earlier call started. It stays null until the first dialog
     * starts.
     */
    public static CountDownTimer dialogTimer;
    /**
     * Polled by the confirm timer on every 500 ms tick and again when it finishes; when it is true
     * the pending decision runs and the flag is reset to false.
     */
    public static boolean confirmCommand = false;
    /**
     * True from the moment a confirm dialog opens until its decision runs or its timer ends; a
     * spoken confirmCommand decision acts only while this is true.
     */
    public boolean confirmDialogStart;
    Context context;
    /**
     * The decision waiting for confirmation; set when the confirm dialog opens and cleared once a
     * spoken confirm runs it.
     */
    private CommandListener.Decision pendingDecision;

    public ControlManager(Context applicationContext) {
        this.context = applicationContext;
    }

    /**
     * Null and NONE decisions are dropped before the screen is woken.
     */
    public void control(CommandListener.Decision decision) {
        if (decision == null || decision.getType() == CommandListener.Decision.DecisionType.NONE)
            return;

        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is taken, and ON_AFTER_RELEASE
        // keeps it lit for a while after the immediate release below.
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "TAG");

        // Briefly acquire the lock to turn the screen on
        wakeLock.acquire();
        wakeLock.release();

        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // TEXT decisions never go through a dialog, so dictated text reaches its screen at once.
        // With pref_key_cancel_dialog on, pref_key_cancel_or_confirm picks the mode: confirm runs
        // the decision only after a confirmation, and cancel runs it when the countdown ends.
        if (mPrefs.getBoolean("pref_key_cancel_dialog", false) && decision.getType() != CommandListener.Decision.DecisionType.TEXT) {
            if (mPrefs.getBoolean("pref_key_cancel_or_confirm", false)) {
                confirmDialog(decision);
            } else {
                cancelDialog(decision);
            }
        } else {
            executeCommand(decision);
        }
        Log.d("voice service", "rozpoznano " + decision.getType().name());
    }

    /**
     * Maps VoiceService.mode to the broadcast action of the screen that takes text and note
     * commands: 1 and 2 give "SMS", 4 gives "notepad", 7 gives "social", and any other mode gives
     * null.
     */
    private String getModeAction() {
        String sAction = null;
        switch (VoiceService.mode) {
            case 1:
                sAction = "SMS";
                break;
            case 2:
                sAction = "SMS";
                break;
            case 4:
                sAction = "notepad";
                break;
            case 7:
                sAction = "social";
                break;
        }
        return sAction;
    }

    /**
     * Dispatches first on the decision type and then on the command key; an unknown key does
     * nothing beyond the announcement. stopservice starts true and is cleared by commands that
     * leave an interactive screen open, so only the other commands can end the service in
     * single-recognition mode.
     */
    private void executeCommand(CommandListener.Decision decision) {
        boolean stopservice = true;
        Log.d("executeCommand", "executeCommand");
        Intent i;
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (decision.getType() == CommandListener.Decision.DecisionType.CONTACT_COMMAND) {
            Pair<ObjectCommand, ObjectContact> pair = (Pair<ObjectCommand, ObjectContact>) decision.getObject();
            ObjectCommand command = pair.first;
            ObjectContact contact = pair.second;

            // The announcement joins the command sentence and the contact sentence with a space.
            announceCommand(command.getSentence() + " " + contact.getSentence());

            if (command.getKey().equals("writeSMS")) {
                // Any open SMS screen is closed first, then a new one is started with this
                // contact's name and number.
                ActivitySms.close();
                i = new Intent(context, ActivitySms.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.putExtra("Contact", contact.getName());
                i.putExtra("Number", contact.getNumber());
                context.startActivity(i);
                stopservice = false;
                Log.d("executeCommand", "writeSMS");
            } else if (command.getKey().equals("phone")) {
                // The flag is raised before ACTION_CALL starts, the same way answerCall() raises
                // it.
                StatePhoneReceiver.callFromApp = true;
                i = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + contact.getNumber()));
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Wait until text-to-speech is done before dialing
                while (true)
                    if (!TTSService.isSpeaking()) break;
                context.startActivity(i);
                Log.d("executeCommand", "phone");
            }
        } else if (decision.getType() == CommandListener.Decision.DecisionType.APP_COMMAND) {

            Pair<ObjectCommand, ObjectApplication> pair = (Pair<ObjectCommand, ObjectApplication>) decision.getObject();
            ObjectCommand command = pair.first;
            ObjectApplication application = pair.second;

            announceCommand(command.getSentence() + " " + application.getSentence());

            if (command.getKey().equals("app")) {
                try {
                    PackageManager manager = context.getPackageManager();
                    // getLaunchIntentForPackage returns null for a package that is gone or has no
                    // launcher activity. The next line then throws, and the catch removes that
                    // application from the database.
                    i = manager.getLaunchIntentForPackage(application.getLink());
                    i.addCategory(Intent.CATEGORY_LAUNCHER);
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(i);
                } catch (Exception e) {
                    Log.d("executeCommand", "no app");
                    DbHandler dbHandler = new DbHandler(context);
                    dbHandler.deleteApp(application);
                    dbHandler.close();
                }
                Log.d("executeCommand", "app");
            }
        } else if (decision.getType() == CommandListener.Decision.DecisionType.TEXT) {
            // TEXT carries the dictated string, sent as addText to the screen that getModeAction()
            // picks for the current mode.
            String note = (String) decision.getObject();
            Intent gotNote = new Intent(getModeAction());
            gotNote.putExtra("addText", note);
            sendAppBroadcast(gotNote);
            stopservice = false;
        } else if (decision.getType() == CommandListener.Decision.DecisionType.SIMPLE_COMMAND) {
            ObjectCommand command = (ObjectCommand) decision.getObject();

            announceCommand(command.getSentence());

            // replySMS reopens the SMS screen for the contact and number last stored in
            // preferences; both default to an empty string.
            if (command.getKey().equals("replySMS")) {
                ActivitySms.close();
                i = new Intent(context, ActivitySms.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.putExtra("Contact", mPrefs.getString("lastContact", ""));
                i.putExtra("Number", mPrefs.getString("lastNumber", ""));
                context.startActivity(i);
                Log.d("executeCommand", "replySMS");
                stopservice = false;
            } else if (command.getKey().equals("readNote")) {
                // Modes 1, 4 and 7 have a screen that reads its own content. In any other mode the
                // last stored message is spoken along with its sender, looked up from its number.
                if (VoiceService.mode == 1 || VoiceService.mode == 4 || VoiceService.mode == 7) {
                    i = new Intent(getModeAction());
                    i.putExtra("read", true);
                    sendAppBroadcast(i);
                } else {
                    TTSService.speakOut(mPrefs.getString("lastMessage", ""), mPrefs.getString("lastNumber", ""));
                }
                Log.d("executeCommand", "read");
                stopservice = false;
            } else if (command.getKey().equals("home")) {
                // home closes the main screen and brings up the launcher, and leaves stopservice
                // true.
                ActivityMain.close();
                i = new Intent(Intent.ACTION_MAIN);
                i.addCategory(Intent.CATEGORY_HOME);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(i);
                Log.d("executeCommand", "home");
            } else if (command.getKey().equals("wakeUp")) {
                Log.d("executeCommand", "wakeUp");
                stopservice = false;
            } else if (command.getKey().equals("off")) {

                // Outside mode 0 the launcher is brought up first. Then, once speech has ended,
                // the main screen is closed and the stop broadcast is sent.
                if (VoiceService.mode != 0) {
                    i = new Intent(Intent.ACTION_MAIN);
                    i.addCategory(Intent.CATEGORY_HOME);
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(i);
                }

                // The loop spins until TTSService reports no speech, so the announcement is heard
                // in full before the service is told to stop.
                while (true) {
                    if (!TTSService.isSpeaking()) {
                        ActivityMain.close();
                        context.sendBroadcast(new Intent("com.lorrarix.smartvoiceassistant.stopservice"));
                        break;
                    }
                }
                Log.d("executeCommand", "off");
            } else if (command.getKey().equals("sendSMS")) {
                // sendSMS always targets the "SMS" action, whatever the mode.
                i = new Intent("SMS");
                i.putExtra("sendSMS", true);
                sendAppBroadcast(i);
                Log.d("executeCommand", "sendSMS");
            } else if (command.getKey().equals("deleteAllNote")) {
                i = new Intent(getModeAction());
                i.putExtra("deleteAll", true);
                sendAppBroadcast(i);
                Log.d("executeCommand", "Note deleteAll");
                stopservice = false;
            } else if (command.getKey().equals("deleteNote")) {
                i = new Intent(getModeAction());
                i.putExtra("delete", true);
                sendAppBroadcast(i);
                Log.d("executeCommand", "Note delete");
                stopservice = false;
            } else if (command.getKey().equals("saveNote")) {
                // saveNote and fileDeleteNote always address the notepad screen; saveNote also
                // closes ActivityNotepad right after sending.
                i = new Intent("notepad");
                i.putExtra("saveNote", true);
                sendAppBroadcast(i);
                Log.d("executeCommand", "saveNote");
                ActivityNotepad.close();
            } else if (command.getKey().equals("fileDeleteNote")) {
                i = new Intent("notepad");
                i.putExtra("fileDeleteNote", true);
                sendAppBroadcast(i);
                Log.d("executeCommand", "Note fileDeleteNote");

            } else if (command.getKey().equals("copyClipboardNote")) {
                i = new Intent(getModeAction());
                i.putExtra("copyClipboard", true);
                sendAppBroadcast(i);
                Log.d("executeCommand", "Note copyClipboard");
                stopservice = false;
            } else if (command.getKey().equals("pasteClipboardNote")) {
                i = new Intent(getModeAction());
                i.putExtra("pasteClipboard", true);
                sendAppBroadcast(i);
                Log.d("executeCommand", "Note pasteClipboard");
                stopservice = false;
            } else if (command.getKey().equals("writeAccess")) {
                i = new Intent("notepad");
                i.putExtra("writeAccess", true);
                sendAppBroadcast(i);
                Log.d("executeCommand", "writeAccess");
                stopservice = false;
            } else if (command.getKey().equals("readAccess")) {
                i = new Intent("notepad");
                i.putExtra("readAccess", true);
                sendAppBroadcast(i);
                Log.d("executeCommand", "readAccess");
                stopservice = false;
            } else if (command.getKey().equals("showNotes")) {
                // showNotes and showCommands share ActivityShow; the boolean Mode extra is true
                // for notes and false for commands.
                ActivityShow.close();
                i = new Intent(context, ActivityShow.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.putExtra("Mode", true);
                context.startActivity(i);
                Log.d("executeCommand", "showNotes");
            } else if (command.getKey().equals("showCommands")) {
                ActivityShow.close();
                i = new Intent(context, ActivityShow.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.putExtra("Mode", false);
                context.startActivity(i);
                Log.d("executeCommand", "showCommands");
            } else if (command.getKey().equals("answerCall")) {
                answerCall();
                Log.d("voice service", "answer call");
            } else if (command.getKey().equals("rejectCall")) {
                rejectCall();
                Log.d("voice service", "reject call");
            } else if (command.getKey().equals("wifiOn")) {
                // Each toggle command uses a fresh ToggleManager on the same context.
                new ToggleManager(context).turnOnWifi();
                Log.d("executeCommand", "wifiOn");
            } else if (command.getKey().equals("wifiOff")) {
                new ToggleManager(context).turnOffWifi();
                Log.d("executeCommand", "wifiOff");
            } else if (command.getKey().equals("mobileOn")) {
                new ToggleManager(context).turnOnMobileData();
                Log.d("executeCommand", "mobileOn");
            } else if (command.getKey().equals("mobileOff")) {
                new ToggleManager(context).turnOffMobileData();
                Log.d("executeCommand", "mobileOff");
            } else if (command.getKey().equals("bluetoothOn")) {
                new ToggleManager(context).turnOnBluetooth();
                Log.d("executeCommand", "bluetoothOn");
            } else if (command.getKey().equals("bluetoothOff")) {
                new ToggleManager(context).turnOffBluetooth();
                Log.d("executeCommand", "bluetoothOff");
            } else if (command.getKey().equals("readBattery")) {
                // Passing a null receiver returns the last sticky ACTION_BATTERY_CHANGED intent
                // without registering anything.
                Intent batteryIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

                float batteryLevel;
                // A missing extra leaves -1 and falls back to 50%. Otherwise the level is scaled
                // to a percentage: level 45 of scale 100 gives 45.0, and level 3 of scale 4 gives
                // 75.0.
                if (level == -1 || scale == -1) {
                    batteryLevel = 50.0f;
                } else {
                    batteryLevel = ((float) level / (float) scale) * 100.0f;
                }

                // The int cast truncates, so 66.7 is spoken as "66%".
                TTSService.speakOut((int) batteryLevel + "%");
                Log.d("executeCommand", "readBattery " + batteryLevel);
            } else if (command.getKey().equals("social_note")) {
                // social_note opens the social screen and keeps the service running. The two post
                // commands broadcast to that screen and leave the single-recognition stop in
                // effect.
                ActivitySocial.close();
                i = new Intent(context, ActivitySocial.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(i);
                Log.d("executeCommand", "social_note");
                stopservice = false;
            } else if (command.getKey().equals("social_facebook_post")) {
                i = new Intent("social");
                i.putExtra("postFacebook", true);
                sendAppBroadcast(i);
                Log.d("executeCommand", "social_facebook_post");
            } else if (command.getKey().equals("social_twitter_post")) {
                i = new Intent("social");
                i.putExtra("postTwitter", true);
                sendAppBroadcast(i);
                Log.d("executeCommand", "social_twitter_post");
            }

        } else if (decision.getType() == CommandListener.Decision.DecisionType.TARGET_COMMAND) {
            // TARGET_COMMAND pairs the command with the spoken target text.
            Pair<ObjectCommand, String> pair = (Pair<ObjectCommand, String>) decision.getObject();
            ObjectCommand command = pair.first;
            String target = pair.second;

            announceCommand(command.getSentence());

            // A null or empty target ends here, after the announcement, which also skips the
            // single-recognition stop at the end.
            if (target == null || target.isEmpty()) return;

            if (command.getKey().equals("navigation")) {
                // The target goes straight into the query of the navigation URI. If no app handles
                // that scheme, a toast is shown instead.
                Intent navigation = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q= " + target));
                navigation.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    context.startActivity(navigation);
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(context, "Google maps not installed?", Toast.LENGTH_SHORT).show();
                }
                Log.d("executeCommand", "navigation");

            } else if (command.getKey().equals("search")) {
                // ACTION_WEB_SEARCH takes the target as SearchManager.QUERY. CLEAR_TOP clears any
                // activities above an already running search activity in its task.
                Intent searchIntent = new Intent(Intent.ACTION_WEB_SEARCH);
                searchIntent.putExtra(SearchManager.QUERY, target);
                searchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(searchIntent);
                Log.d("executeCommand", "search");

            } else if (command.getKey().equals("openNote")) {
                // Opens the note named by the target read-only (write is false) with its content.
                // When readNoteFile() gives "#", no screen opens, but the service is still kept
                // running.
                String note = readNoteFile(target);
                if (!note.equals("#")) {
                    ActivityNotepad.close();
                    i = new Intent(context, ActivityNotepad.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    i.putExtra("Title", target);
                    i.putExtra("Note", note);
                    i.putExtra("write", false);
                    context.startActivity(i);
                } else {
                    Log.d("load", "there is no data");
                }
                Log.d("executeCommand", "openNote");
                stopservice = false;
            } else if (command.getKey().equals("newNote")) {
                // newNote opens an empty notepad in write mode, titled with the target.
                ActivityNotepad.close();
                i = new Intent(context, ActivityNotepad.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.putExtra("Title", target);
                i.putExtra("write", true);
                context.startActivity(i);
                Log.d("newNote", "startActivity");
                stopservice = false;
            } else if (command.getKey().equals("deleteSinceNote")) {
                // The target is passed as word to the current mode's screen, together with the
                // deleteSince flag.
                i = new Intent(getModeAction());
                i.putExtra("deleteSince", true);
                i.putExtra("word", target);
                sendAppBroadcast(i);
                Log.d("executeCommand", "Note deleteSince");
                stopservice = false;
            }
        }

        // Every path except an empty target reaches this check. With single recognition on, only
        // commands that left stopservice true stop the service, and only after speech ends.
        if (mPrefs.getBoolean("pref_key_single_recognition", false) && stopservice) {
            while (true) {
                if (!TTSService.isSpeaking()) {
                    context.sendBroadcast(new Intent("com.lorrarix.smartvoiceassistant.stopservice"));
                    break;
                }
            }
        }
    }

    /**
     * Plays the notification sound, then speaks the command sentence. When pref_key_read_command
     * is off it only shows the generic recognition toast.
     */
    private void announceCommand(String message) {
        new NotificationPlayer(context).playSound();
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (mPrefs.getBoolean("pref_key_read_command", false)) {
            TTSService.speakOut(message);
        } else {
            Toast.makeText(context, context.getResources().getString(R.string.recognition_message), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Setting the package limits delivery to this app's own receivers, which require the
     * permission of their senders.
     */
    private void sendAppBroadcast(Intent intent) {
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent, APP_BROADCAST_PERMISSION);
    }

    // Returns the note's content, or "#" if it cannot be read
    private String readNoteFile(String title) {
        // Notes are stored as <title>.txt under SmartVoiceAssistant/notes on external storage; the
        // title is used as given.
        String baseDir = Environment.getExternalStorageDirectory() + "/SmartVoiceAssistant/notes";
        File f = new File(baseDir, title + ".txt");
        StringBuilder text = new StringBuilder();
        // Any exception, such as a missing file, leaves the "#" marker as the result.
        String note = "#";
        try {
            BufferedReader br = new BufferedReader(new FileReader(f));
            String line;

            // Each line is added back with a newline: lines "a" and "b" give "a\nb\n", which the
            // trim below turns into "a\nb". An empty file gives "".
            while ((line = br.readLine()) != null)
                text.append(line).append('\n');

            br.close();
            // The last line break is one readLine added, not part of the note.
            note = text.length() == 0 ? "" : text.substring(0, text.length() - 1);
        } catch (Exception e) {
        }

        return note;
    }

    /**
     * Answers by faking a headset button release. A MEDIA_BUTTON broadcast carrying
     * KEYCODE_HEADSETHOOK goes only to receivers holding CALL_PRIVILEGED, and a headset-unplugged
     * broadcast (state 0) follows it.
     */
    private void answerCall() {
        StatePhoneReceiver.callFromApp = true;
        Intent buttonUp = new Intent(Intent.ACTION_MEDIA_BUTTON);

        buttonUp.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK));
        context.sendOrderedBroadcast(buttonUp, "android.permission.CALL_PRIVILEGED");

        Intent headSetUnPluggedintent = new Intent(Intent.ACTION_HEADSET_PLUG);
        // FLAG_RECEIVER_REGISTERED_ONLY delivers this broadcast to runtime-registered receivers
        // only, so no manifest-declared receiver is started for it.
        headSetUnPluggedintent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
        headSetUnPluggedintent.putExtra("state", 0);
        headSetUnPluggedintent.putExtra("name", "Headset");
        try {
            context.sendOrderedBroadcast(headSetUnPluggedintent, "android.permission.CALL_PRIVILEGED");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void rejectCall() {
        // Before Jelly Bean the same headset trick is used, with a key press instead of a release,
        // and the unplug broadcast is sent without a receiver permission.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            Intent buttonDown = new Intent(Intent.ACTION_MEDIA_BUTTON);
            buttonDown.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
            context.sendOrderedBroadcast(buttonDown, "android.permission.CALL_PRIVILEGED");

            Intent headSetUnPluggedintent = new Intent(Intent.ACTION_HEADSET_PLUG);
            headSetUnPluggedintent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
            headSetUnPluggedintent.putExtra("state", 0);
            headSetUnPluggedintent.putExtra("name", "Headset");

            try {
                context.sendOrderedBroadcast(headSetUnPluggedintent, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {

            Log.v("rejectPhone", "Now disconnecting using ITelephony....");
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            try {
                Log.v("rejectPhone", "Get getTeleService...");
                // Reach the hidden ITelephony interface through reflection
                Class c = Class.forName(telephonyManager.getClass().getName());
                Method m = c.getDeclaredMethod("getITelephony");
                m.setAccessible(true);
                ITelephony telephonyService = (ITelephony) m.invoke(telephonyManager);

                Log.v("rejectPhone", "Disconnecting Call now...");
                Log.v("rejectPhone", "Call disconnected...");
                telephonyService.endCall();
                // Where the device's ITelephony has no endCall() (as on the host, SDK 35) the call
                // throws NoSuchMethodError, an Error that would take the service down; logged instead.
            } catch (Exception | NoSuchMethodError e) {
                e.printStackTrace();
                Log.e("rejectPhone", "FATAL ERROR: could not connect to telephony subsystem");
                Log.e("rejectPhone", "Exception object: " + e);
            }
        }
    }

    /**
     * Keys that skip the dialog: home, writeAccess, wakeUp, and any key starting with read,
     * delete, copyClipboard or pasteClipboard. So readNote, readAccess, readBattery, deleteNote,
     * deleteAllNote and deleteSinceNote all run at once.
     */
    private boolean isImmediateCommand(CommandListener.Decision decision) {
        return decision.getKey().equals("home") || decision.getKey().equals("writeAccess")
                || decision.getKey().startsWith("read") || decision.getKey().startsWith("delete")
                || decision.getKey().startsWith("copyClipboard") || decision.getKey().startsWith("pasteClipboard")
                || decision.getKey().equals("wakeUp");
    }

    /**
     * Cancel mode: the decision runs when the countdown ends, unless the timer is cancelled first.
     */
    public void cancelDialog(final CommandListener.Decision decision) {
        DialogCancelAndConfirm.dialog = true;

        // Stops any earlier dialog and its countdown. On the first call dialogTimer is null, and
        // the exception is ignored.
        try {
            dialogTimer.cancel();
            DialogCancelAndConfirm.close();
        } catch (Exception ignored) {
        }
        Intent i;
        if (isImmediateCommand(decision)) {
            executeCommand(decision);
        } else {
            i = new Intent(context, DialogCancelAndConfirm.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
            // waitPeriod is in seconds and defaults to 8, so the timer runs 8000 ms; its 500 ms
            // ticks do nothing here.
            int sec = PreferenceManager.getDefaultSharedPreferences(context).getInt("waitPeriod", 8);
            long millis = sec * 1000;
            dialogTimer = new CountDownTimer(millis, 500) {
                public void onTick(long millisUntilFinished) {
                }

                public void onFinish() {
                    executeCommand(decision);
                    DialogCancelAndConfirm.close();
                }
            };
            dialogTimer.start();
        }
    }

    /**
     * Confirm mode works in two steps: a normal decision is stored in pendingDecision and a dialog
     * opens. The decision runs only if confirmCommand turns true before the countdown ends, or if
     * a later decision with key confirmCommand arrives while confirmDialogStart is true.
     */
    public void confirmDialog(final CommandListener.Decision decision) {
        DialogCancelAndConfirm.dialog = true;

        try {
            Log.d("confirmDialog", decision.getKey() + " " + confirmCommand + " " + confirmDialogStart);
            // A confirmCommand decision leaves the open dialog and its timer in place, since it
            // acts on them below.
            if (!decision.getKey().equals("confirmCommand")) {
                dialogTimer.cancel();
                confirmCommand = false;
                DialogCancelAndConfirm.close();
            }
        } catch (Exception ignored) {
        }

        if (isImmediateCommand(decision)) {
            executeCommand(decision);
            pendingDecision = null;
            // The dialog was closed above, so a later confirm has nothing to run.
            confirmDialogStart = false;
        } else if (decision.getKey().equals("confirmCommand") && confirmDialogStart) {
            // Runs the stored decision, then tears down the timer and dialog and resets both
            // flags, so a repeated confirm does nothing.
            Log.d("else if ", pendingDecision.getKey());
            executeCommand(pendingDecision);
            pendingDecision = null;
            confirmDialogStart = false;
            dialogTimer.cancel();
            confirmCommand = false;
            DialogCancelAndConfirm.close();
        } else if (!decision.getKey().equals("confirmCommand")) {
            pendingDecision = decision;
            Intent i = new Intent(context, DialogCancelAndConfirm.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
            int sec = PreferenceManager.getDefaultSharedPreferences(context).getInt("waitPeriod", 8);
            long millis = sec * 1000;
            confirmDialogStart = true;
            Log.d("", "new previous action new dialog" + confirmDialogStart);
            dialogTimer = new CountDownTimer(millis, 500) {
                public void onTick(long millisUntilFinished) {
                    // Checking on every tick lets a confirmation act within about 500 ms instead
                    // of waiting out the full period.
                    if (confirmCommand) {
                        Log.d("confirmDialog on tick", pendingDecision.getKey() + " " + confirmCommand);
                        executeCommand(pendingDecision);
                        confirmCommand = false;
                        confirmDialogStart = false;
                        DialogCancelAndConfirm.close();
                    }
                }

                // A confirmation set after the last tick still runs here. Otherwise the dialog
                // closes and the stored decision is not run.
                public void onFinish() {
                    if (confirmCommand) {
                        Log.d("confirmDialog on finish", pendingDecision.getKey() + " " + confirmCommand);
                        executeCommand(pendingDecision);
                        confirmCommand = false;
                    }
                    DialogCancelAndConfirm.close();
                    confirmDialogStart = false;
                }
            };
            dialogTimer.start();
        }
    }
}
