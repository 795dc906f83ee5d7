/*
 * Plays a sound the user chose. playSound() reads the URI stored under pref_key_notif and
 * playNotification() reads the one under pref_key_nsms; both then follow the same steps. An empty
 * or missing preference plays nothing. Each call creates its own MediaPlayer and skips playback
 * when the notification stream volume is 0. The sound goes to the voice-call stream whenever a
 * wired headset is on or BluetoothHelper.btConnected is set. A player that starts is released by
 * the shared completion listener; every other path releases it at once.
 */
package com.lorrarix.smartvoiceassistant.service.notification;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import com.lorrarix.smartvoiceassistant.service.bluetooth.BluetoothHelper;

public class NotificationPlayer {

    private Context context;

    /** Each sound gets its own player, released once the sound has played. */
    private static final MediaPlayer.OnCompletionListener RELEASE_WHEN_DONE = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            mediaPlayer.release();
        }
    };

    public NotificationPlayer(Context context) {

        this.context = context;
    }

    /**
     * Play the sound preference defined for the notification. If the preference hasn't been
     * defined, nothing is played.
     *
     */
    public void playSound(){

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        String soundUri = pref.getString("pref_key_notif", "");

        Log.d("playSound", soundUri);
        if(!soundUri.equals("")) {

            Uri alert = Uri.parse(soundUri);
            MediaPlayer mMediaPlayer = new MediaPlayer();

            // Any failure, such as a bad URI or a failed prepare, is only logged, and nothing
            // plays. A player that plays nothing is released at once.
            try {
                mMediaPlayer.setDataSource(context, alert);

                AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

                if (audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION) != 0) {

                    // With neither a wired headset nor BluetoothHelper.btConnected, the sound uses
                    // the notification stream; otherwise it is set to the voice-call stream.
                    if (!audioManager.isWiredHeadsetOn() && !BluetoothHelper.btConnected) {

                        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);

                    } else {

                        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
                    }

                    // The stream type is set before prepare(), as MediaPlayer requires. The
                    // completion listener is attached before start(), so even a very short sound
                    // is released when it ends.
                    mMediaPlayer.prepare();
                    mMediaPlayer.setOnCompletionListener(RELEASE_WHEN_DONE);
                    mMediaPlayer.start();
                    Log.d("play sound", "successful");
                } else {
                    mMediaPlayer.release();
                }

            } catch (Exception e) {

                mMediaPlayer.release();
                Log.d("play sound", "unsuccessful");
            }
        }
    }

    /**
     * Same steps as playSound(), but the sound comes from the pref_key_nsms preference;
     * SMSReceiver calls this for incoming messages.
     */
    public void playNotification(){

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        String soundUri = pref.getString("pref_key_nsms", "");

        Log.d("playNotification", soundUri);
        if(!soundUri.equals("")) {

            Uri alert = Uri.parse(soundUri);
            MediaPlayer mMediaPlayer = new MediaPlayer();

            try {
                mMediaPlayer.setDataSource(context, alert);

                AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

                // The check is always against the notification stream's volume, so muting it also
                // silences sounds that would have gone to the voice-call stream.
                if (audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION) != 0) {

                    if (!audioManager.isWiredHeadsetOn() && !BluetoothHelper.btConnected) {

                        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);

                    } else {

                        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
                    }

                    mMediaPlayer.prepare();
                    mMediaPlayer.setOnCompletionListener(RELEASE_WHEN_DONE);
                    mMediaPlayer.start();
                    Log.d("play sound", "successful");
                } else {
                    mMediaPlayer.release();
                }

            } catch (Exception e) {

                mMediaPlayer.release();
                Log.d("play sound", "unsuccessful");
            }
        }
    }
}
