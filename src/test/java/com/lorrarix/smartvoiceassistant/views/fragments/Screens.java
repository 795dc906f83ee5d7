/*
 * Shared steps for the fragment tests, all driven on Robolectric's main looper. launchMain starts
 * the main screen, openCategory and row tap through the RecyclerViews, speak stands in for the
 * speech recogniser, yes confirms dialogs, and waitUntil polls for work that needs real time.
 * Every helper that causes a UI change idles the main looper afterwards, so posted work has run
 * before the caller checks anything.
 */
package com.lorrarix.smartvoiceassistant.views.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.speech.RecognizerIntent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.lorrarix.smartvoiceassistant.Host;
import com.lorrarix.smartvoiceassistant.R;
import com.lorrarix.smartvoiceassistant.views.activities.ActivityCommandSettings;
import com.lorrarix.smartvoiceassistant.views.activities.ActivityMain;

import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Shared steps of the screen tests: launch the main screen as the launcher does and tap rows. */
class Screens {

    /** Launches ActivityMain (Google app installed) and waits for the first run's default commands. */
    static ActivityMain launchMain() throws Exception {
        ActivityMain main = Host.launchMain().get();
        // The first run's migration dialog is job 1's; drop it so only taps made here are seen.
        while (shadowOf(main).getNextStartedActivityForResult() != null) ;
        return main;
    }

    /** Polls a condition, idling the main looper, for at most 20 s. */
    static void waitUntil(Callable<Boolean> condition) throws Exception {
        // 400 tries of 50 ms each make the 20 s limit; the final idle and check after the loop let
        // the assert see the latest state.
        for (int i = 0; i < 400 && !condition.call(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        ShadowLooper.idleMainLooper();
        assertTrue("condition not met in time", condition.call());
    }

    /** The row view at the position, scrolled into view. */
    static View row(RecyclerView list, int position) {
        // Scrolling and idling binds the holder; findViewHolderForAdapterPosition returns null for
        // an unbound position.
        list.scrollToPosition(position);
        ShadowLooper.idleMainLooper();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * The main screen's category list; actions is the list that a category opens, which
     * openCategory returns.
     */
    static RecyclerView categories(ActivityMain main) {
        return (RecyclerView) main.findViewById(R.id.fragment_recycle_view_actions_recycle_view);
    }

    static RecyclerView actions(ActivityMain main) {
        return (RecyclerView) main.findViewById(R.id.fragment_recycle_view_list_recycle_view);
    }

    /** Taps a category row on the main screen and returns the opened screen's list. */
    static RecyclerView openCategory(ActivityMain main, int position) {
        row(categories(main), position).performClick();
        ShadowLooper.idleMainLooper();
        return actions(main);
    }

    /** Taps add and answers the recogniser's activity as the device's recogniser would. */
    static void speak(ActivityCommandSettings editor, String said) {
        editor.findViewById(R.id.command_settings_add_image_button).performClick();
        // The add button must start the recogniser for result. Its intent is answered with
        // RESULT_OK and a one-item EXTRA_RESULTS list holding the spoken text.
        Intent recognizer = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, recognizer.getAction());
        Intent answer = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
                new ArrayList<>(Arrays.asList(said)));
        shadowOf(editor).receiveResult(recognizer, Activity.RESULT_OK, answer);
    }

    /** Answers "yes" in the latest confirmation dialog. */
    static void yes() {
        // Acts on the most recent alert dialog, so call it straight after the tap that opened the
        // dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
