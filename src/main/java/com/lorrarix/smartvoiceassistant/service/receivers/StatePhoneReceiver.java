/*
 * Follows the phone's call state to coordinate the voice service with calls. It uses static flags
 * that carry information from one state change to the next. On ringing it can announce the caller
 * through TTSService, repeating about every ten seconds. When background reading is on, it can
 * also start the service just for that ring. On off-hook it sets VoiceService.mode, marks the
 * service for a restart after the call, and may turn the speakerphone on. On idle it undoes these
 * steps: it stops a ring-only service, sends startservice again if a reset was marked, and turns
 * the speakerphone off.
 */
package com.lorrarix.smartvoiceassistant.service.receivers;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.lorrarix.smartvoiceassistant.service.TTSService;
import com.lorrarix.smartvoiceassistant.service.VoiceService;

public class StatePhoneReceiver extends PhoneStateListener {

    Context context;

    /**
     * When true, the next off-hook takes the speakerphone path and, with single recognition on,
     * marks no restart; the off-hook handler clears it.
     */
    public static boolean callFromApp = false;
    /**
     * Set when off-hook took the speakerphone path, so the next idle turns the speakerphone off
     * and clears it.
     */
    public static boolean callFromOffHook = false;
    /**
     * Set on off-hook while the service is on; the next idle, if status is still 1, sends
     * startservice and clears it.
     */
    public static boolean reset = false;
    /**
     * Set when a ring started the service only for that ring. Idle then sends stopservice instead
     * of the status-1 handling, and off-hook leaves mode and reset alone.
     */
    public static boolean onlyRingService = false;
    public static boolean timerStart = false;
    /**
     * True only between an off-hook change and the next state change of any kind.
     */
    public static boolean isOffHook = false;

    public StatePhoneReceiver(Context context){
        this.context=context;
    }

    /**
     * The repeating caller-announcement timer. It is created only on a ringing change with
     * announcements enabled, and stays null until then.
     */
    CountDownTimer timer;

    @Override
    public void onCallStateChanged(final int state, final String phoneNumber) {
        super.onCallStateChanged(state, phoneNumber);
        
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Every state change cancels the ringing timer. Before the first ring, or when the caller
        // is not announced, the timer is null, and that exception is swallowed.
        isOffHook = false;
        try {
            timerStart = false;
            timer.cancel();
        }catch (Exception e){
            
        }

        switch (state) {
            case TelephonyManager.CALL_STATE_IDLE:
                
                // A ring-only service is stopped on idle, and the status-1 handling is skipped
                // even if the service is now on.
                if(onlyRingService){
                    onlyRingService = false;
                    Intent i = new Intent("com.lorrarix.smartvoiceassistant.stopservice");
                    context.sendBroadcast(i);
                }else if (VoiceService.status == 1) {
                    
                    VoiceService.mode = 0;

                    if (reset){
                        Log.d("broadcast voice service", "reset");
                        Intent startIntent = new Intent("com.lorrarix.smartvoiceassistant.startservice");
                        context.sendBroadcast(startIntent);
                        reset = false;
                    }
                }

                // Independent of the branches above: this undoes a speakerphone switch made on
                // off-hook.
                if (callFromOffHook) {
                    callFromOffHook = false;
                    AudioManager myAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                    myAudioManager.setSpeakerphoneOn(false);

                }

                Log.d("state phone", "CALL_STATE_IDLE");
                break;

            case TelephonyManager.CALL_STATE_OFFHOOK:

                isOffHook = true;

                Log.d("state phone OFFHOOK", "onlyRingService " +  onlyRingService);

                // Unless the service was started just for the ring, off-hook sets mode 3 and marks
                // a restart for idle. The restart is always marked when single recognition is off;
                // when it is on, only calls not flagged by callFromApp mark it.
                if (VoiceService.status == 1 && !onlyRingService) {

                    VoiceService.mode = 3;

                    if(!prefs.getBoolean("pref_key_single_recognition", false)){

                        reset = true;
                        Log.d("state phone", "odebrano reset=true 1");

                    }else if(!callFromApp) {

                        reset = true;
                        Log.d("state phone", "odebrano reset=true 2");
                    }
  
                }

                // Runs whether or not the service is on: a call flagged by callFromApp, or the
                // always-loudspeaker preference, takes the speakerphone path.
                if(callFromApp || prefs.getBoolean("pref_key_loudspeaker_always", false)) {

                    callFromApp = false;
                    callFromOffHook = true;

                    try {
                        // Blocks this callback for 500 ms before changing the speakerphone; an
                        // interrupt only ends the wait early.
                        Thread.sleep(500);
                    } catch (InterruptedException e) {

                    }

                    if (prefs.getBoolean("pref_key_loudspeaker", true)) {

                        AudioManager myAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                        // The speakerphone stays off while a wired headset or Bluetooth SCO audio
                        // is in use. callFromOffHook is already set, though, so idle still
                        // switches the speakerphone off.
                        if (!myAudioManager.isWiredHeadsetOn() && !myAudioManager.isBluetoothScoOn())
                            myAudioManager.setSpeakerphoneOn(true);
                    }
                }

                Log.d("state phone", "CALL_STATE_OFFHOOK");
                break;

            case TelephonyManager.CALL_STATE_RINGING:

                final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

                // With the service on, ringing sets mode 5 and, if announcements are enabled
                // (default on), starts the caller-announcement timer.
                if (VoiceService.status == 1) {

                    VoiceService.mode = 5;

                    if (!timerStart) {
                        timerStart = true;
                        if (pref.getBoolean("pref_key_read_income", true)) {

                            // Ten-second cycle ticking every 100 ms. The announcement fires on the
                            // first tick with 7 to 8 seconds left, about 2 seconds after the
                            // start, and incomeSpeakPending keeps it from repeating within the
                            // cycle. Before speaking it loops until TTSService is no longer
                            // speaking.
                            timer =
                            new CountDownTimer(10000,100){

                                private boolean incomeSpeakPending = true;
 
                                public void onTick(long millisUntilFinished) {

                                    if(millisUntilFinished>7000 && millisUntilFinished<8000) {
                                        if(incomeSpeakPending) {
                                            while(TTSService.isSpeaking()){
                                            }
                                            TTSService.incomeSpeakOut(phoneNumber);
                                            VoiceService.mode = 5;
                                            incomeSpeakPending = false;
                                        }
                                    }

                                }

                                // The timer is built only in the ringing case, so the captured
                                // state is always RINGING and onFinish always restarts it.
                                // Re-arming the flag announces the caller again each cycle, e.g.
                                // at about 2, 12 and 22 seconds, until the next state change
                                // cancels the timer.
                                public void onFinish() {

                                    if(state == TelephonyManager.CALL_STATE_RINGING) {
                                        start();
                                    }
                                    incomeSpeakPending = true;
                                }
                            }.start();
                        }
                    }

                }
                else if (pref.getBoolean("pref_key_read_sms_background", false)) {
                    // With the service off but background reading on, the ring starts the service
                    // itself and marks it ring-only, so idle stops it again. The announcement
                    // timer below works the same way as the one above.
                    if(!timerStart) {

                        Intent i = new Intent("com.lorrarix.smartvoiceassistant.startservice");
                        context.sendBroadcast(i);

                        onlyRingService = true;
                        timerStart = true;
                        Log.d("state phone ringing", "onlyRingService " +  onlyRingService);

                        if (pref.getBoolean("pref_key_read_income", true)) {

                            timer=
                            new CountDownTimer(10000, 100){

                                private boolean incomeSpeakPending = true;

                                public void onTick(long millisUntilFinished) {

                                    if(millisUntilFinished>7000 && millisUntilFinished<8000) {

                                        if(incomeSpeakPending) {

                                            while(TTSService.isSpeaking()){
                                            }
                                            TTSService.incomeSpeakOut(phoneNumber);
                                            VoiceService.mode = 5;
                                            incomeSpeakPending = false;
                                        }
                                    }

                                }

                                public void onFinish() {

                                    if(state == TelephonyManager.CALL_STATE_RINGING){
                                        start();
                                    }

                                    incomeSpeakPending = true;

                                }
                            }.start();
                        }
                    }
                }

                Log.d("state phone", "CALL_STATE_RINGING");
        }
    }
}
