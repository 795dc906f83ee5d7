/*
 * Runs a background loop of hands-free speech recognition: each start creates a recognizer and
 * listens, the best-guess phrases go to CommandListener for a decision and then to ControlManager,
 * and listening restarts. Control flows through numbered messages on an internal Handler. Message
 * 2 tears the recognizer down and message 1 builds a new one, and resetListener always sends them
 * as a pair in that order. CountDownTimers keep the loop alive: a retry timer restarts listening
 * after silence, errors or blocked starts, and a one-second timer turns settled partial results
 * into a final result. Static status and mode fields let other classes see whether the service
 * runs and which mode applies, and no start happens unless status is 1.
 */
package com.lorrarix.smartvoiceassistant.service;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.Log;
import android.widget.Toast;

import com.lorrarix.smartvoiceassistant.R;
import com.lorrarix.smartvoiceassistant.service.bluetooth.BluetoothHelper;
import com.lorrarix.smartvoiceassistant.service.notification.NotificationBuilder;
import com.lorrarix.smartvoiceassistant.service.receivers.StatePhoneReceiver;
import com.lorrarix.smartvoiceassistant.views.activities.ActivityNotepad;
import com.lorrarix.smartvoiceassistant.views.fragments.FragmentActions;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class VoiceService extends Service {
    /**
     * One intent object is reused for every recognizer start; onStartCommand puts its extras,
     * overwriting the same keys on each repeated start.
     */
    private final Intent recognizerIntent = new Intent(RecognizerIntent.ACTION_VOICE_SEARCH_HANDS_FREE);
    /**
     * Messages sent here are queued on ServiceHandler and handled one at a time in send order, so
     * a stop sent before a start always completes first.
     */
    private final Messenger messenger = new Messenger(new ServiceHandler(this));
    /**
     * A single listener serves every recognizer created, so its fields (last results, debounce
     * timer, toast) carry over between listening sessions.
     */
    private final RecognitionResultListener recognitionListener = new RecognitionResultListener();
    /**
     * On Jelly Bean and later the recognizer is bound explicitly to this component instead of the
     * default recognition service.
     */
    private final ComponentName googleRecognitionService = new ComponentName("com.google.android.googlequicksearchbox",
            "com.google.android.voicesearch.serviceapi.GoogleRecognitionService");

    /**
     * Set to 1 by onStartCommand and 0 by onDestroy; a start message does nothing unless it is 1,
     * so retries still queued after destruction are ignored.
     */
    public static int status = 0;
    /**
     * Any value the checks below don't list, such as 0, counts as global and normal but neither
     * edit nor readable.
     */
    public static int mode = 0;

    private Context context;
    private CommandListener commandListener;
    private ControlManager controlManager;
    private BluetoothHelper bluetoothHelper;
    private SpeechRecognizer recognizer;

    private BroadcastReceiver smsReceiver = null;

    /**
     * True from a started recognizer until the stop message; the start message refuses to create a
     * second recognizer while it is set.
     */
    private boolean listening;
    /**
     * Set when the user starts talking and cleared on errors and after each start message; the
     * retry timer reads it to extend its wait instead of cutting off speech in progress.
     */
    private volatile boolean speaking;

    private KeyguardManager keyguardManager;
    /**
     * Kept so the same lock can be re-enabled on a repeated start and in onDestroy.
     */
    private KeyguardManager.KeyguardLock keyguardLock;

    /**
     * At most one retry timer is live, because scheduleRetry cancels the previous one before
     * replacing it.
     */
    private CountDownTimer timer;

    /**
     * Equal to isGlobalMode() && !isEditMode(); for example mode 4 is normal while
     * ActivityNotepad.write is false and edit once it becomes true.
     */
    public static boolean isNormalMode() {
        return isGlobalMode() && mode != 1 && !(mode == 4 && ActivityNotepad.write) && mode != 7;
    }

    public static boolean isEditMode() {
        return mode == 1 || (mode == 4 && ActivityNotepad.write) || mode == 7;
    }

    /**
     * Unlike the edit check, mode 4 counts here whether or not the notepad is writing.
     */
    public static boolean isReadableMode() {
        return mode == 1 || mode == 2 || mode == 4 || mode == 7;
    }

    /**
     * Values 3, 5 and 6 are the non-global modes; every other value, including 0, is global.
     */
    public static boolean isGlobalMode() {
        return mode != 3 && mode != 5 && mode != 6;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        Log.d("VoiceService", "onStartCommand");
        // Kept as a field because onDestroy and the listener's error handler need a context;
        // onDestroy skips its preference, notification and volume work while this is still null.
        context = this;

        recognizerIntent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, getPackageName());

        // Marks the service as running before resetListener below, since the queued start message
        // only acts while status is 1.
        status = 1;
        FragmentActions.setStartEnableBtn(context, true);

        NotificationBuilder nb = new NotificationBuilder(context);
        nb.build(context.getResources().getString(R.string.n_message_service_on));
        nb.run();

        commandListener = new CommandListener(context);
        controlManager = new ControlManager(context);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            // A repeated start replaces the helper, so the old one's receiver goes first.
            if (bluetoothHelper != null) bluetoothHelper.bluetoothStop();
            bluetoothHelper = new BluetoothHelper(this);
            bluetoothHelper.bluetoothStart();
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        Log.d("VoiceServiceSpeech", "available = " + SpeechRecognizer.isRecognitionAvailable(this));
        // Queues a stop followed by a start, so a repeated start command also discards any
        // recognizer left from before.
        resetListener();

        // A repeated start replaces the receiver, so the old one is unregistered first.
        if (smsReceiver != null) unregisterReceiver(smsReceiver);
        // getResultCode reads the code the broadcast was sent with; only a successful send shows a
        // toast and every other code is ignored.
        smsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("CTS_SMS_SEND_ACTION")) {
                    switch (getResultCode()) {
                        case Activity.RESULT_OK:
                            Toast.makeText(context,
                                    context.getResources().getString(R.string.sms_sent_message),
                                    Toast.LENGTH_SHORT).show();
                            break;
                        default:
                            break;
                    }
                }
            }
        };

        registerReceiver(smsReceiver, new IntentFilter("CTS_SMS_SEND_ACTION"));

        // Keyguard disabling
        if (prefs.getBoolean("pref_key_lockscreen", true)) {
            try {
                // A repeated start makes a new lock, so the previous one is re-enabled first
                // rather than left holding the keyguard off with no reference to release it.
                if (keyguardLock != null) {
                    keyguardLock.reenableKeyguard();
                }

                keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
                keyguardLock = keyguardManager.newKeyguardLock("keyguard");
                keyguardLock.disableKeyguard();
                Log.d("VoiceService", "keyguard disable successful");
            } catch (Exception ex) {
                Log.d("VoiceService", "keyguard disable unsuccessful");
            }
        }
        Log.d("VoiceService", "created");

        // START_STICKY asks the system to restart the service after it is killed; the intent
        // argument is not read here, so a restart with a null intent runs the same setup.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        Log.d("VoiceService", "onDestroy");

        status = 0;
        FragmentActions.setStartEnableBtn(context, false);

        // Mirrors the start-up version check so the helper is stopped only where it could have
        // been created.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && bluetoothHelper != null) {
            bluetoothHelper.bluetoothStop();
        }

        // If receiver exists unregister it and nulify object
        if (smsReceiver != null) {
            unregisterReceiver(smsReceiver);
            smsReceiver = null;
        }

        // Cancelling the retry timer stops it from sending new start messages; any that still
        // arrive are ignored because status is now 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && timer != null) {
            timer.cancel();
        }

        // Same stop, cancel, destroy order as the stop message; errors are logged so the rest of
        // the teardown still runs.
        if (recognizer != null) {
            try {
                recognizer.stopListening();
                recognizer.cancel();
                recognizer.destroy();
                recognizer = null;
                Log.d("VoiceService", "speech recognizer destroy done");
            } catch (Exception ex) {
                Log.d("VoiceService", "speech recognizer destroy failed");
            }
        }

        if (context != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

            // Enable lock screen on app stop
            if (prefs.getBoolean("pref_key_lockscreen", true)) {
                // If no lock was created, for example because the preference was off at start and
                // turned on later, this call throws on the null lock and is only logged.
                try {
                    keyguardLock.reenableKeyguard();
                    Log.d("VoiceService", "keyguard reenable successful");
                } catch (Exception ex) {
                    Log.e("VoiceService", "keyguard reenable unsuccessful", ex);
                }
            }

            NotificationBuilder nb = new NotificationBuilder(context);
            nb.build(context.getResources().getString(R.string.n_message_service_off));
            nb.run();

            // Restore stream volume after app stop
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                try {
                    // Restores the music volume saved when listening muted it; the restore is
                    // skipped only when the preference is off and the saved volume is 0.
                    if (prefs.getBoolean("pref_key_block_media", true)
                            || TTSService.getSavedVolume() != 0) {
                        TTSService.setStreamVolume(
                                AudioManager.STREAM_MUSIC,
                                TTSService.getSavedVolume(), 0);
                    }
                } catch (Exception ex) {
                    Log.d("VoiceService", "cannot set stream volume on destroy");
                }
            }
        }
        Log.d("VoiceService", "destroyed");
        super.onDestroy();
    }

    /**
     * Called after each handled result and by retry timers; both messages only go to the queue, so
     * the actual restart happens later on the handler's thread, not inside this call.
     */
    public void resetListener() {
        Log.d("VoiceService", "resetListener");

        try {
            // 2 stops listening, 1 starts it again
            Message msg = Message.obtain(null, 2);
            messenger.send(msg);
            msg = Message.obtain(null, 1);
            messenger.send(msg);
        } catch (RemoteException e) {
            Log.e("VoiceService", "resetListener error", e);
        }
    }

    /**
     * Starts a countdown that restarts listening when it ends, while each tick lets an active call
     * end it early; scheduleRetry(5000, 100) after a start gives five seconds, checked every 100
     * ms for an off-hook phone.
     */
    private void scheduleRetry(long milisInFuture, long countDownMillis) {
        if (timer != null) {
            timer.cancel();
        }

        timer = new CountDownTimer(milisInFuture, countDownMillis) {
            @Override
            public void onTick(long milisUntilFinished) {
                // A call going off hook retries at once, and cancel stops this timer from ticking
                // further; the resulting start message sees the call and keeps scheduling 300 ms
                // retries until it ends.
                if (StatePhoneReceiver.isOffHook) {
                    retryListening();
                    cancel();
                }
            }

            @Override
            public void onFinish() {
                retryListening();
            }

            // While speech is in progress the same countdown restarts with its full duration
            // instead of tearing down the recognizer; for example, speech beginning 4 s into a 5 s
            // wait makes the timer run another 5 s at the end.
            private void retryListening() {
                if (speaking) {
                    start();
                } else {
                    resetListener();
                }
            }
        };
        timer.start();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Created with the service on the main looper; case 1 builds and starts a recognizer, case 2
     * destroys it, other codes are ignored, and exceptions are logged so one failing message does
     * not stop later ones.
     */
    private class ServiceHandler extends Handler {
        private VoiceService service;

        ServiceHandler(VoiceService service) {
            this.service = service;
        }

        @Override
        public void handleMessage(Message msg) {
            try {
                switch (msg.what) {
                    case 1: // start listening
                        Log.d("VoiceService", "isMusicActive? = "
                                + TTSService.isMusicActive(service.context));

                        // Start requests arriving after onDestroy set status to 0 are dropped with
                        // no retry scheduled, which ends the loop.
                        if (status == 1) {
                            // Listening, TTS playback, an active call or playing music (when set)
                            // all defer the start to a 300 ms retry.
                            if (!service.listening && !TTSService.isSpeaking() && !StatePhoneReceiver.isOffHook
                                    && !TTSService.isMusicActive(service.context)) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                    if (PreferenceManager
                                            .getDefaultSharedPreferences(service.context)
                                            .getBoolean("pref_key_block_media", true)) {
                                        // A volume of 0 is not saved, so a later start after
                                        // muting keeps the earlier level: with volume 7 the first
                                        // start saves 7 and mutes, and the next reads 0 and leaves
                                        // 7 saved for onDestroy to restore.
                                        int curVolume = TTSService.getStreamVolume(AudioManager.STREAM_MUSIC);
                                        if (curVolume != 0) {
                                            TTSService.saveVolume(curVolume);
                                        }
                                        TTSService.setStreamVolume(
                                                AudioManager.STREAM_MUSIC, 0, 0);
                                    }

                                    service.recognizer = SpeechRecognizer.createSpeechRecognizer(
                                            service, googleRecognitionService);
                                } else {
                                    recognizer = SpeechRecognizer.createSpeechRecognizer(service);
                                }

                                service.recognizer.setRecognitionListener(recognitionListener);
                                service.recognizer.startListening(service.recognizerIntent);
                                service.listening = true;
                                Log.d("VoiceService", "message start listening");
                                // This five-second timer ends a session that produced no result:
                                // at the end it resets the recognizer unless speech has begun.
                                scheduleRetry(5000L, 100L);
                            } else {
                                // Blocked starts poll again after 300 ms instead of waiting for a
                                // callback.
                                scheduleRetry(300L, 100L);
                            }
                            // Cleared on both paths, so a speaking flag left from an earlier
                            // session cannot extend the new session's timeout.
                            service.speaking = false;
                        }
                        break;
                    case 2: // stop listening
                        if (service.recognizer != null) {
                            service.recognizer.stopListening();
                            service.recognizer.cancel();
                            service.recognizer.destroy();
                        }
                        // Cleared even when no recognizer existed, so the next start message is
                        // never blocked by a stale listening flag.
                        service.recognizer = null;
                        service.listening = false;
                        Log.d("VoiceService", "message canceled recognizer");
                        break;
                }
            } catch (Exception e) {
                Log.e("VoiceService" + "handle msg", "cannot handle message", e);
            }
        }
    }

    private class RecognitionResultListener implements RecognitionListener {
        /**
         * Timestamps used only to log how long recognition, decisions and partial updates take.
         */
        long endOfSpeechTime;
        long resultTime;
        long lastPartialTime;
        private Bundle lastResults;
        private Toast toast;

        /**
         * Debounce for partial results: each changed partial restarts it, and if one second passes
         * with no change the latest partial is handled as the final result.
         */
        CountDownTimer resultsTimer = new CountDownTimer(1000, 100) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                handleResults(lastResults);
            }
        };

        @Override
        public void onResults(Bundle results) {
            Log.i("VoiceService", "onResults");
            // A final result supersedes any pending partial, so the debounce timer is cancelled
            // before handling.
            resultsTimer.cancel();
            lastResults = results;
            handleResults(lastResults);
        }

        @Override
        public void onPartialResults(Bundle partialResults) {
            // Unchanged partials do not restart the timer, so repeated identical updates cannot
            // delay handling past one second from the last real change.
            if (!hasResultsChanged(lastResults, partialResults)) {
                Log.d("VoiceService", "Results not changed.");
                return;
            }
            long time = System.currentTimeMillis();
            Log.i("VoiceService", "Last timestamp results: " + (time - lastPartialTime));
            lastPartialTime = time;
            resultsTimer.cancel();
            lastResults = partialResults;
            resultsTimer.start();
        }

        /**
         * Order is ignored: old ["call home", "call tom"] and new ["call tom", "call home"] have
         * equal size and every new entry is in the old list, so the result is false. A null new
         * bundle or a missing list in either bundle also counts as unchanged, while any new bundle
         * counts as changed when the old one is null.
         */
        private boolean hasResultsChanged(Bundle oldResults, Bundle newResults) {
            if (newResults == null) {
                return false;
            } else if (oldResults == null) {
                return true;
            } else {
                List<String> oldStringsList = oldResults.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                List<String> newStringsList = newResults.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                if (oldStringsList == null || newStringsList == null) {
                    return false;
                } else if (oldStringsList.size() != newStringsList.size()) {
                    return true;
                } else {
                    for (String str : newStringsList) {
                        if (!oldStringsList.contains(str)) {
                            return true;
                        }
                    }
                }
            }
            return false;
        }

        private void handleResults(Bundle results) {
            if (results == null) {
                Log.d("VoiceService", "results null");
                return;
            }

            ArrayList<String> nBest = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
            // Null, empty or all-blank lists return without a reset; the session's retry timer
            // then restarts listening.
            if (nBest == null || nBest.isEmpty()) {
                Log.d("VoiceService", "Empty results");
                return;
            }

            boolean allBlank = true;
            for (String sentence : nBest) {
                if (StringUtils.isNotBlank(sentence)) {
                    allBlank = false;
                    break;
                }
            }

            if (allBlank) {
                Log.d("VoiceService", "Blank results");
                return;
            }

            resultTime = System.currentTimeMillis();
            Log.i("VoiceService", "Result received in: " + (resultTime - endOfSpeechTime) + "ms");

            CommandListener.Decision decision = null;

            // A failing decision is logged and leaves decision null, which is still passed to
            // control before the listener is reset.
            try {
                long beforeDecision = System.currentTimeMillis();
                decision = commandListener.makeDecision(nBest);
                long afterDecision = System.currentTimeMillis();
                Log.i("VoiceService", "Recognized command in: " + (afterDecision - beforeDecision) + "ms");
            } catch (Exception ex) {
                Log.w("VoiceService", "Error occured while making decision", ex);
            }

            controlManager.control(decision);
            resetListener();
        }

        @Override
        public void onReadyForSpeech(Bundle noiseParams) {
            Log.i("VoiceService", "onReadyForSpeech");
            // Clears the previous session's results so the first partial of this session always
            // counts as changed.
            lastResults = null;
        }

        @Override
        public void onError(int error) {
            Log.w("VoiceService", "onError " + error);

            // This switch only logs; only busy, network, network-timeout and server errors get a
            // user message in the next one.
            switch (error) {
                case SpeechRecognizer.ERROR_AUDIO:
                    Log.d("VoiceService", "ERROR AUDIO");
                    break;
                case SpeechRecognizer.ERROR_CLIENT:
                    Log.d("VoiceService", "ERROR CLIENT");
                    break;
                case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
                    Log.d("VoiceService", "ERROR INSUFFICIENT PERMISSIONS");
                    break;
                case SpeechRecognizer.ERROR_NETWORK:
                    Log.d("VoiceService", "ERROR NETWORK");
                    break;
                case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
                    Log.d("VoiceService", "ERROR NETWORK TIMEOUT");
                    break;
                case SpeechRecognizer.ERROR_NO_MATCH:
                    Log.d("VoiceService", "ERROR NO MATCH");
                    break;
                case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
                    Log.d("VoiceService", "ERROR RECOGNIZER BUSY");
                    break;
                case SpeechRecognizer.ERROR_SERVER:
                    Log.d("VoiceService", "ERROR SERVER");
                    break;
                case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
                    Log.d("VoiceService", "ERROR SPEECH TIMEOUT");
                    break;
            }

            String message = null;
            switch (error) {
                case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
                    message = "Recognizer is busy. Recognizer cannot be used while recognition service is running.";
                    break;
                case SpeechRecognizer.ERROR_NETWORK:
                case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
                    message = "Connection error. Check network connection.";
                    break;
                case SpeechRecognizer.ERROR_SERVER:
                    message = "Server error. Cannot connect with server.";
                    break;
                default:
                    message = null;
            }

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            if (message != null && prefs.getBoolean("pref_key_toast_error", true)) {
                // The toast is built once and reused for later errors, each with its own message.
                if (toast == null) {
                    toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
                }
                toast.setText(message);
                toast.show();
            }

            // After any error, speaking is cleared and a 100 ms retry is set, so the retry resets
            // the recognizer rather than extending a wait.
            speaking = false;
            scheduleRetry(100L, 10L);
        }

        @Override
        public void onRmsChanged(float rmsdB) {
        }

        @Override
        public void onEvent(int eventType, Bundle params) {
            Log.d("VoiceService", "onEvent");
        }

        @Override
        public void onBeginningOfSpeech() {
            Log.i("VoiceService", "onBeginningOfSpeech");
            // Lets the retry timer extend its countdown while the user talks.
            speaking = true;
        }

        @Override
        public void onBufferReceived(byte[] buffer) {
            Log.d("VoiceService", "onBufferReceived");
        }

        @Override
        public void onEndOfSpeech() {
            Log.i("VoiceService", "onEndOfSpeech");
            // handleResults measures result latency from this time.
            endOfSpeechTime = System.currentTimeMillis();
        }
    }
}
