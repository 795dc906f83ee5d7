/*
 * Tests call handling end to end. DeviceTestBase starts the services, and the shadow
 * TelephonyManager is driven through ringing, off-hook and idle. The tests then read
 * VoiceService's static mode, the spoken text, the broadcasts and the audio routing. The last test
 * uses Device instead, which starts and stops services on request as the system would. The base
 * class teardown resets the static flags these tests change.
 */
package com.lorrarix.smartvoiceassistant.service;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.speech.SpeechRecognizer;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import com.lorrarix.smartvoiceassistant.service.receivers.StatePhoneReceiver;
import com.lorrarix.smartvoiceassistant.views.activities.ActivitySettingsWithActionBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static android.telephony.TelephonyManager.CALL_STATE_IDLE;
import static android.telephony.TelephonyManager.CALL_STATE_OFFHOOK;
import static android.telephony.TelephonyManager.CALL_STATE_RINGING;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 5: the ringing caller announced, answer / reject by voice, speaker rules. */
@RunWith(RobolectricTestRunner.class)
public class CallJobTest extends DeviceTestBase {

    /** While ringing the caller is announced about 2 s into each 10 s cycle, by name or by number. */
    @Test
    public void ringingCallerIsAnnouncedEachCycle() {
        startServices();
        // A ringing and idle cycle with announcing off comes first, so the announcement below
        // shows that turning the preference back on takes effect at the next call.
        prefs.edit().putBoolean("pref_key_read_income", false).commit();   // a call not announced
        callState(CALL_STATE_RINGING, JOHN);
        callState(CALL_STATE_IDLE, null);
        prefs.edit().putBoolean("pref_key_read_income", true).commit();
        callState(CALL_STATE_RINGING, JOHN);
        assertEquals(5, VoiceService.mode);
        // Idling 3 s passes the first announcement, about 2 s in. Clearing the spoken text and
        // idling 10 s more then shows the repeat in the next cycle, rather than the first
        // announcement still being recorded.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("John Smith is calling", lastSpoken());
        shadowOf(org.robolectric.shadows.ShadowTextToSpeech.getLastTextToSpeechInstance()).clearLastSpokenText();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals("John Smith is calling", lastSpoken());

        callState(CALL_STATE_IDLE, null);
        // STRANGER has no row in the contacts provider, so the name lookup finds nothing and the
        // number itself is spoken.
        callState(CALL_STATE_RINGING, STRANGER);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(STRANGER + " is calling", lastSpoken());
    }

    /** "answer call" works only while ringing; answered, the speaker goes on, and off again at idle. */
    @Test
    public void answerAndRejectByVoiceWhileRinging() {
        startServices();
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Said while nothing rings, the command must leave the app-call flag false.
        say("answer call");
        assertFalse(StatePhoneReceiver.callFromApp);

        callState(CALL_STATE_RINGING, JOHN);
        say("answer call");
        Intent button = null;
        // Answering shows up as a media button broadcast carrying the headset hook key; if several
        // were sent, the last one is checked.
        for (Intent i : shadowOf(app).getBroadcastIntents())
            if (Intent.ACTION_MEDIA_BUTTON.equals(i.getAction())) button = i;
        KeyEvent key = button.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        assertEquals(KeyEvent.KEYCODE_HEADSETHOOK, key.getKeyCode());
        callState(CALL_STATE_OFFHOOK, null);
        assertTrue(audio.isSpeakerphoneOn());
        callState(CALL_STATE_IDLE, null);
        assertFalse(audio.isSpeakerphoneOn());
        assertEquals(0, VoiceService.mode);

        callState(CALL_STATE_RINGING, STRANGER);
        // The recognizer is captured before the command, so the test can show afterwards that a
        // new one was created.
        SpeechRecognizer listening = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        say("reject call");   // the host's ITelephony has no endCall(): the call rings on, listening goes on
        assertNotSame(listening, ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        assertEquals(1, VoiceService.status);
    }

    /** Off-hook turns the speaker on only when always-loudspeaker is set (or the app placed the call), never
     *  over a wired headset or with the loudspeaker option off; idle turns it off, restores mode 0 and restarts. */
    @Test
    public void offHookSpeakerAndIdleRules() {
        startServices();
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        callState(CALL_STATE_OFFHOOK, null);
        // With default preferences an off-hook call sets mode 3 and leaves the speaker off.
        assertEquals(3, VoiceService.mode);
        assertFalse(audio.isSpeakerphoneOn());
        callState(CALL_STATE_IDLE, null);
        assertEquals(0, VoiceService.mode);
        // Broadcasts are counted over the whole test, so exactly one START means only this idle
        // sent it.
        assertEquals(1, broadcasts(START));

        prefs.edit().putBoolean("pref_key_loudspeaker_always", true).commit();
        callState(CALL_STATE_OFFHOOK, null);
        assertTrue(audio.isSpeakerphoneOn());
        callState(CALL_STATE_IDLE, null);
        assertFalse(audio.isSpeakerphoneOn());

        // A wired headset wins over always-loudspeaker: the speaker stays off even though that
        // preference is still true.
        audio.setWiredHeadsetOn(true);
        callState(CALL_STATE_OFFHOOK, null);
        assertFalse(audio.isSpeakerphoneOn());
        callState(CALL_STATE_IDLE, null);

        audio.setWiredHeadsetOn(false);
        // With the headset gone, turning the loudspeaker option off still keeps the speaker off
        // while always-loudspeaker stays true.
        prefs.edit().putBoolean("pref_key_loudspeaker", false).commit();
        callState(CALL_STATE_OFFHOOK, null);
        assertFalse(audio.isSpeakerphoneOn());
    }

    /** With only TTSService running, background reading starts the service for a ringing call and stops it at idle. */
    @Test
    public void ringingWithServiceOffStartsServiceOnlyForTheCall() {
        // Only TTSService is built. callState reaches TelephonyManager through it, so tts must be
        // set before any callState call.
        tts = Robolectric.buildService(TTSService.class).create().startCommand(0, 1);
        callState(CALL_STATE_RINGING, JOHN);
        callState(CALL_STATE_IDLE, null);
        assertEquals(0, broadcasts(START) + broadcasts(STOP));

        prefs.edit().putBoolean("pref_key_read_sms_background", true).commit();
        callState(CALL_STATE_RINGING, JOHN);
        assertEquals(1, broadcasts(START));
        callState(CALL_STATE_IDLE, null);
        assertEquals(1, broadcasts(STOP));
    }

    /** Background reading ticked in Settings: once the service is switched off, a ringing call is still announced. */
    @Test
    public void ringingAfterServiceOffIsAnnouncedWithBackgroundReading() {
        // Device starts and stops services as the app asks, so the START and STOP broadcasts below
        // really create and destroy them, unlike startServices.
        Device device = new Device();
        Robolectric.buildActivity(ActivitySettingsWithActionBar.class).setup();
        prefs.edit().putBoolean("pref_key_read_sms_background", true).commit();
        device.send(START);
        device.send(STOP);
        assertEquals(0, VoiceService.status);

        TelephonyManager phone = (TelephonyManager) app.getSystemService(TELEPHONY);
        // The call state is set directly, because callState would need tts. advance then runs 3 s
        // in 100 ms steps, letting any service the call starts come up and speak.
        shadowOf(phone).setCallState(CALL_STATE_RINGING, JOHN);
        device.advance(3000);
        assertEquals("John Smith is calling", lastSpoken());
        // Device's services are not the fields that teardown destroys, so they are destroyed here.
        device.stopAll();
    }
}
