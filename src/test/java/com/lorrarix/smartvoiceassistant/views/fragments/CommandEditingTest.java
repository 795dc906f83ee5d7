/*
 * Drives the command editor end to end. openEditor uses Screens to launch ActivityMain, open a
 * category and tap an action row, then builds ActivityCommandSettings from the intent the main
 * screen started for result. Speech is fed in through Screens.speak. returnResult hands the
 * editor's result code and data back to the main screen, and the tests then wait for the stored
 * sentences. openEditor must run first in each test, because it sets the fields that returnResult,
 * stored and the later taps rely on.
 */
package com.lorrarix.smartvoiceassistant.views.fragments;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.lorrarix.smartvoiceassistant.R;
import com.lorrarix.smartvoiceassistant.model.ObjectCommand;
import com.lorrarix.smartvoiceassistant.service.database.DbHandler;
import com.lorrarix.smartvoiceassistant.views.activities.ActivityCommandSettings;
import com.lorrarix.smartvoiceassistant.views.activities.ActivityMain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CommandEditingTest {

    /**
     * Set by openEditor; the Back presses, row taps, result hand-back and database reads use them.
     */
    private ActivityMain main;
    private RecyclerView list;
    /**
     * Kept because receiveResult must be given the same intent the main screen started for result,
     * so the result matches that request.
     */
    private Intent editorIntent;

    /** Job 8: text editing screen, tap "delete one word", replace its sentence by speech, confirm, Back. */
    @Test
    public void editedSentenceIsStoredAndListed() throws Exception {
        // Category 1, row 0 is the action whose stored key is "deleteNote" and whose sentence
        // starts out as "delete".
        ActivityCommandSettings editor = openEditor(1, 0);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main) instanceof FragmentActionsText);
        // Clear removes the existing sentence, so the spoken one replaces it rather than joining
        // it; spoken text is stored lowercased, so "Erase Word" becomes "erase word".
        editor.findViewById(R.id.command_settings_clear_button).performClick();
        Screens.speak(editor, "Erase Word");
        assertEquals(Arrays.asList("erase word"), sentencesOf(editor));

        returnResult(editor, R.id.command_settings_confirm_button);
        // The stored value is polled for rather than checked at once, because the save lands only
        // after the result is handed back.
        Screens.waitUntil(() -> stored("deleteNote").equals(Arrays.asList("erase word")));
        View row = Screens.row(list, 0);
        assertEquals(main.getString(R.string.layout_key_delete_one_word), Screens.text(row, R.id.row_keyword_title));
        assertEquals("erase word", Screens.text(row, R.id.row_keyword_keyword));

        // Back from the action list returns the main container to FragmentActions, the category
        // list.
        main.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main) instanceof FragmentActions);
    }

    /** A sentence another command uses is refused with a toast; the command's own old one is not. */
    @Test
    public void sentenceInUseByAnotherCommandIsRefused() throws Exception {
        ActivityCommandSettings editor = openEditor(1, 0);
        editor.findViewById(R.id.command_settings_clear_button).performClick();
        // "Call" is another command's sentence, so the editor shows the in-use toast and its list
        // stays empty. "Delete" was this command's own sentence before the clear, so it is
        // accepted.
        Screens.speak(editor, "Call");
        assertEquals(editor.getString(R.string.toast_message_in_use), ShadowToast.getTextOfLatestToast());
        assertTrue(sentencesOf(editor).isEmpty());
        Screens.speak(editor, "Delete");
        assertEquals(Arrays.asList("delete"), sentencesOf(editor));
    }

    /** Free flavour: a second sentence and the social (pro) actions show the pro dialog. */
    @Test
    public void freeFlavourLimits() throws Exception {
        ActivityCommandSettings editor = openEditor(1, 0);
        // The sentence is still present, so the add button shows the pro sentence dialog instead
        // of starting the recogniser, and nothing is started for result.
        editor.findViewById(R.id.command_settings_add_image_button).performClick();
        assertNull(shadowOf(editor).getNextStartedActivityForResult());
        assertEquals(editor.getString(R.string.dialog_pro_sentence_msg),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        main.onBackPressed();
        ShadowLooper.idleMainLooper();
        // Category 2, row 0 is a social action: tapping it shows the pro command dialog and opens
        // no editor.
        Screens.row(Screens.openCategory(main, 2), 0).performClick();
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        assertEquals(main.getString(R.string.dialog_pro_command_msg),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    /** Long-press in the editor removes a sentence, cancel saves nothing; long-press on the action row clears it. */
    @Test
    public void removingAndClearingSentences() throws Exception {
        ActivityCommandSettings editor = openEditor(1, 0);
        RecyclerView sentences = (RecyclerView) editor.findViewById(R.id.command_settings_recycler_view);
        // Long-press and "yes" remove the only sentence, but only from the editor's list.
        Screens.row(sentences, 0).performLongClick();
        Screens.yes();
        assertTrue(sentencesOf(editor).isEmpty());
        returnResult(editor, R.id.command_settings_cancel_button);
        // After cancel, the database must still hold "delete"; the fixed wait and looper idle give
        // any save time to land before the check.
        Thread.sleep(500); // a save started by the cancel would have run by now
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("delete"), stored("deleteNote"));

        // Long-press and "yes" on the action row itself delete every stored sentence for the key,
        // and the row then shows the layout_empty text.
        Screens.row(list, 0).performLongClick();
        Screens.yes();
        assertTrue(stored("deleteNote").isEmpty());
        assertEquals(main.getString(R.string.layout_empty), Screens.text(Screens.row(list, 0), R.id.row_keyword_keyword));
    }

    /** Launches the main screen, taps a category and an action row, and starts the editor it asked for. */
    private ActivityCommandSettings openEditor(int category, int action) throws Exception {
        main = Screens.launchMain();
        list = Screens.openCategory(main, category);
        Screens.row(list, action).performClick();
        editorIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(ActivityCommandSettings.class, editorIntent).setup().get();
    }

    /** Taps confirm or cancel and hands the editor's result back to the main screen. */
    private void returnResult(ActivityCommandSettings editor, int button) {
        editor.findViewById(button).performClick();
        assertTrue(editor.isFinishing());
        shadowOf(main).receiveResult(editorIntent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        ShadowLooper.idleMainLooper();
    }

    /**
     * Collects the text of every row in the editor's sentence list, using Screens.row so that
     * off-screen positions are scrolled into view and bound first.
     */
    private static List<String> sentencesOf(ActivityCommandSettings editor) {
        RecyclerView sentences = (RecyclerView) editor.findViewById(R.id.command_settings_recycler_view);
        List<String> result = new ArrayList<>();
        for (int i = 0; i < sentences.getAdapter().getItemCount(); i++) {
            result.add(Screens.text(Screens.row(sentences, i), R.id.row_command_text_view));
        }
        return result;
    }

    /**
     * Reads through a new DbHandler on each call and keeps only the sentences, in the order
     * getCommands returns them.
     */
    private List<String> stored(String key) {
        List<String> result = new ArrayList<>();
        for (ObjectCommand command : new DbHandler(main).getCommands(key)) result.add(command.getSentence());
        return result;
    }
}
