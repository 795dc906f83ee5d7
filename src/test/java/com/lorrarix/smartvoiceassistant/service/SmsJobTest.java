/*
 * Covers the SMS job through helpers inherited from DeviceTestBase: receiving a message, writing
 * and dictating a reply, sending, reading aloud, and what happens with the service off. Incoming
 * messages are fed as PDUs through receiveSms and spoken commands through say, and results are
 * read from prefs, the smsStore rows, started activities, toasts and lastSpoken. As these
 * assertions show, an smsStore row holds the body at index 2, the read flag at index 3 and the box
 * name at index 4.
 */
package com.lorrarix.smartvoiceassistant.service;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.telephony.SmsManager;
import android.widget.EditText;

import com.lorrarix.smartvoiceassistant.R;
import com.lorrarix.smartvoiceassistant.views.activities.ActivityGetSms;
import com.lorrarix.smartvoiceassistant.views.activities.ActivitySms;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 4: incoming SMS, writing / dictating / sending, reading the last message. */
@RunWith(RobolectricTestRunner.class)
public class SmsJobTest extends DeviceTestBase {

    /** An incoming SMS is stored, shown, read aloud, put in the inbox and marked read; "reply" answers it. */
    @Test
    public void incomingSmsIsShownReadAloudAndRepliedTo() {
        Uri sound = Uri.parse("content://media/internal/audio/media/7");
        // Registers a 500 ms sound under the URI stored as the SMS tone, so a player can prepare
        // and play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, sound), new ShadowMediaPlayer.MediaInfo(500, 0));
        List<MediaPlayer> players = new ArrayList<>();
        // Captures each MediaPlayer as it is created, so the SMS sound's player can be checked.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_NOTIFICATION, 5, 0);
        // Auto-read makes the shown message spoken; mark-as-read lets the stored row be flagged
        // read once the screen pauses.
        prefs.edit().putBoolean("pref_key_auto_read", true).putBoolean("pref_key_mark_as_read", true)
                .putString("pref_key_nsms", sound.toString()).commit();
        startServices();

        receiveSms(pdu(JOHN, "See you at noon", 1, 1));
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.get(0)).getState());   // the SMS sound
        // One second is longer than the 500 ms sound, so by then the player has finished and been
        // released.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());

        // The body, the sender's contact name and the number are kept in preferences, where "read"
        // and "reply" later take them from.
        assertEquals("See you at noon", prefs.getString("lastMessage", null));
        assertEquals("John Smith", prefs.getString("lastContact", null));
        assertEquals(JOHN, prefs.getString("lastNumber", null));
        // The row starts unread, with 0 at index 3, in the inbox.
        assertArrayEquals(new Object[]{1, JOHN, "See you at noon", 0, "inbox"}, smsStore.sms.get(0));

        Intent shown = shadowOf(app).getNextStartedActivity();
        assertEquals(ActivityGetSms.class.getName(), shown.getComponent().getClassName());
        ActivityController<ActivityGetSms> screen = Robolectric.buildActivity(ActivityGetSms.class, shown).setup();
        // The spoken text joins the contact name, "wrote" and the body.
        assertEquals("John Smith wrote See you at noon", lastSpoken());

        // "reply" fills the SMS screen from the last sender.
        say("reply");
        Intent reply = shadowOf(app).getNextStartedActivity();
        assertEquals(ActivitySms.class.getName(), reply.getComponent().getClassName());
        assertEquals("John Smith", reply.getStringExtra("Contact"));
        assertEquals(JOHN, reply.getStringExtra("Number"));

        // Pausing the screen is what flips the read flag to 1.
        screen.pause();
        assertEquals(1, smsStore.sms.get(0)[3]);
    }

    /** "write to john" opens the SMS screen; dictation and edit commands shape the text; "send" sends it. */
    @Test
    public void writeDictateEditAndSend() throws Exception {
        startServices();
        // "john" resolves to the stored contact name John Smith.
        say("write to john");
        Intent write = shadowOf(app).getNextStartedActivity();
        assertEquals("John Smith", write.getStringExtra("Contact"));
        ActivitySms sms = Robolectric.buildActivity(ActivitySms.class, write).setup().get();
        EditText text = (EditText) sms.findViewById(R.id.smsText);

        // Spoken punctuation words become marks and each sentence starts with a capital: "see dot"
        // after a question mark becomes "See.".
        say("hello comma how are you question mark");
        say("see dot");
        assertEquals("Hello, how are you? See.", text.getText().toString());
        // "delete" removes the last word together with its leading space.
        say("delete");
        assertEquals("Hello, how are you?", text.getText().toString());
        // "delete since are" cuts from the word "are" to the end.
        say("delete since are");
        assertEquals("Hello, how", text.getText().toString());
        // The copied text survives "delete text", so "paste" restores it and "smile" then appends
        // ":-)" after a space.
        say("copy");
        say("delete text");
        assertEquals("", text.getText().toString());
        say("paste");
        say("smile");
        assertEquals("Hello, how :-)", text.getText().toString());

        say("send");
        ShadowSmsManager.TextMultipartParams sent = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
        assertEquals(JOHN, sent.getDestinationAddress());
        assertEquals(Arrays.asList("Hello, how :-)"), sent.getParts());
        // The sent message is stored as read, 1, in the "sent" box.
        assertArrayEquals(new Object[]{1, JOHN, "Hello, how :-)", 1, "sent"}, smsStore.sms.get(0));
        // The screen closes on sending, before the network reports back.
        assertTrue(sms.isFinishing());
        sent.getSentIntents().get(0).send(Activity.RESULT_OK);   // the network reports it sent
        ShadowLooper.idleMainLooper();
        assertEquals(app.getString(R.string.sms_sent_message), ShadowToast.getTextOfLatestToast());
        // The sent report brings the toast and then a move to the home screen.
        assertTrue(shadowOf(app).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
    }

    /** "reply" with no message received opens a screen with no number: sending fails, the text stays. */
    @Test
    public void failedSendKeepsTheText() {
        startServices();
        // No SMS was received, so the reply screen gets no number and sending fails.
        say("reply");
        ActivitySms sms = Robolectric.buildActivity(ActivitySms.class, shadowOf(app).getNextStartedActivity()).setup().get();
        say("see you");
        say("send");
        assertEquals("Error", ShadowToast.getTextOfLatestToast());
        assertFalse(sms.isFinishing());
        assertEquals("See you", ((EditText) sms.findViewById(R.id.smsText)).getText().toString());
        // On failure the text stays and the home screen is not opened.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** "read" speaks the last message with its sender, the number when the sender is in no contact. */
    @Test
    public void readSpeaksLastMessageWithSender() {
        startServices();
        // STRANGER matches no contact, so the number itself is spoken as the sender.
        receiveSms(pdu(STRANGER, "Call me back", 1, 1));
        say("read");
        assertEquals(STRANGER + " wrote Call me back", lastSpoken());
    }

    /** A long SMS arrives as several PDUs: the bodies are joined in order, the sender taken from them. */
    @Test
    public void multiPartSmsIsJoined() {
        startServices();
        // Both parts of one message arrive in a single delivery; their bodies are joined in PDU
        // order.
        receiveSms(pdu(JOHN, "Part one, ", 2, 1), pdu(JOHN, "part two", 2, 2));
        assertEquals("Part one, part two", prefs.getString("lastMessage", null));
        assertEquals(JOHN, prefs.getString("lastNumber", null));
        assertEquals("Part one, part two", shadowOf(app).getNextStartedActivity().getStringExtra("Message"));
        assertEquals("Part one, part two", smsStore.sms.get(0)[2]);
    }

    /** With the service off an SMS is only stored, unless background reading starts the service for it. */
    @Test
    public void serviceOffSmsStartsServiceOnlyWithBackgroundRead() {
        // With the service off and background reading unset, the message reaches preferences only:
        // no screen and no start broadcast.
        receiveSms(pdu(JOHN, "Hi", 1, 1));
        assertEquals("Hi", prefs.getString("lastMessage", null));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(0, broadcasts(START));

        // Background reading sends one START broadcast; neither message is written to smsStore
        // while the service is off.
        prefs.edit().putBoolean("pref_key_read_sms_background", true).commit();
        receiveSms(pdu(JOHN, "Hi again", 1, 1));
        assertEquals(1, broadcasts(START));
        assertTrue(smsStore.sms.isEmpty());
    }
}
