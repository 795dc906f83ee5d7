/*
 * Plays the system's part in the service tests. Whenever the app starts or stops a service, run
 * builds, starts or destroys it through Robolectric, and keeps going until no service request is
 * pending and the main looper is idle. send, say and advance all end with run, so every step
 * leaves the services as the app asked. running maps class names to the live controllers until
 * stopAll destroys them.
 */
package com.lorrarix.smartvoiceassistant.service;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.speech.SpeechRecognizer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/** The device's part in the service tests: starts and stops the services the app asks for and speaks to the recognizer. */
class Device {
    final Application app = RuntimeEnvironment.getApplication();
    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private final Map<String, ServiceController<?>> running = new HashMap<>();

    Device() {
        // Marks the migration as done and resets the static mode, so each test starts from the
        // same state. The sticky battery broadcast means a receiver registered later for battery
        // changes gets level 45 of scale 100 at once.
        prefs.edit().putBoolean("db_migrated", true).commit();
        VoiceService.mode = 0;
        battery(45, 100);
    }

    void battery(int level, int scale) {
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, scale));
    }

    /** Runs the main looper's due tasks; a service starts or stops as soon as the app asks, as on a device. */
    void run() {
        ShadowApplication shadowApp = shadowOf(app);
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        while (true) {
            // Starts take priority over stops, and both over looper tasks, so a service requested
            // by a task exists before the next task runs. A repeated start reuses the running
            // controller and only calls startCommand again.
            Intent intent = shadowApp.getNextStartedService();
            if (intent != null) {
                String name = intent.getComponent().getClassName();
                if (!running.containsKey(name)) running.put(name, build(name, intent).create());
                running.get(name).startCommand(0, 1);
            } else if ((intent = shadowApp.getNextStoppedService()) != null) {
                ServiceController<?> service = running.remove(intent.getComponent().getClassName());
                // A stop for a service that is not running is ignored.
                if (service != null) service.destroy();
            } else if (looper.isIdle()) {
                return;
            } else {
                looper.runOneTask();
            }
        }
    }

    /** Advances the clock, running the services' timers on the way. */
    void advance(int millis) {
        // Steps in 100 ms, so services started on the way see their own timers fire; advance(3000)
        // runs 30 steps. A value that is not a multiple of 100 rounds up: 250 runs steps at 0, 100
        // and 200, so 3 steps.
        for (int i = 0; i < millis; i += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            run();
        }
    }

    void send(String action) {
        app.sendBroadcast(new Intent(action));
        run();
    }

    void stopAll() {
        for (ServiceController<?> service : running.values()) service.destroy();
        running.clear();
    }

    /** The recognizer hears the sentences (best first). */
    void say(String... sentences) {
        // The most recently created recognizer hears the results, so a recognizer must already
        // exist.
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results(sentences));
        run();
    }

    static Bundle results(String... sentences) {
        Bundle bundle = new Bundle();
        bundle.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(sentences)));
        return bundle;
    }

    Intent nextActivity() {
        return shadowOf(app).getNextStartedActivity();
    }

    @SuppressWarnings("unchecked")
    private static ServiceController<?> build(String name, Intent intent) {
        try {
            return Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent);
        } catch (ClassNotFoundException e) {
            // A class name that has no class fails the test rather than surfacing as a checked
            // exception.
            throw new AssertionError(e);
        }
    }
}
