/*
 * Wraps one TextToSpeech engine for TTSService. The constructor starts the engine's asynchronous
 * setup, and the engine calls onInit later to report the result. onInit then sets the default
 * locale as the language, and opens DialogNoTTS when the language or the engine itself is
 * unavailable, unless the user has turned those prompts off. The static active flag is true from
 * construction until destroy.
 */
package com.lorrarix.smartvoiceassistant.service;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import com.lorrarix.smartvoiceassistant.views.dialogs.DialogNoTTS;

import java.util.Locale;

public class TextToSpeechHelper implements TextToSpeech.OnInitListener {

    private TextToSpeech textToSpeech;
    private AudioManager audioManager;
    /**
     * Static, so it reflects the most recently created or destroyed helper and not any one
     * instance.
     */
    public static boolean active;

    private Context context;

    public TextToSpeechHelper(Context context) {
        this.context = context;

        // Passing this as the listener makes the engine call onInit once setup finishes, so getTTS
        // returns an engine that may not be ready yet.
        textToSpeech = new TextToSpeech(context, this);
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        active = true;

        Log.d("tts", "create");
    }

    public TextToSpeech getTTS() {
        return this.textToSpeech;
    }

    @Override
    public void onInit(int status) {
        // status can be either TextToSpeech.SUCCESS or TextToSpeech.ERROR.
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

        if (status == TextToSpeech.SUCCESS) {

            // Use the device's default language.
            // Note that a language may not be available, and the result will indicate this.
            Locale lang = Locale.getDefault();

            try {

                int result = textToSpeech.setLanguage(lang);

                if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                    // Lanuage data is missing or the language is not supported.
                    if (!sp.getBoolean("pref_key_tts_disabled", false)) {
                        Intent myIntent = new Intent(context, DialogNoTTS.class);
                        // Action 2 tells the dialog that language data is missing or not
                        // supported, as opposed to action 1 for a failed engine.
                        myIntent.putExtra("action", 2);
                        // The context is usually a service, so starting an activity needs
                        // FLAG_ACTIVITY_NEW_TASK.
                        myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(myIntent);
                    }
                }

            }
            catch (Exception e) {
                Log.d("TTS", "cannot set lang");
            }

        } else {
            // Initilization failed.
            if (VoiceService.status == 1 && !sp.getBoolean("pref_key_tts_disabled", false)) {
                Intent myIntent = new Intent(context, DialogNoTTS.class);
                myIntent.putExtra("action", 1);
                myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(myIntent);
            }
            Log.e("TTS", "Initilization Failed!");
        }

    }

    public void destroy() {
        if (textToSpeech != null) {
            textToSpeech.stop();
            // Stops any current speech before shutdown frees the engine; the engine cannot be used
            // after shutdown.
            textToSpeech.shutdown();
        }
        active = false;

        Log.d("tts", "destroy");
    }
}
