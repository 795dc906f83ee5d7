/*
 * Plays whole voice sessions for notes and lists. A spoken sentence is fed to the recognizer that
 * VoiceService listens with, then the activity the service asked for is started the way the system
 * would start it, and the result is read from files, views, toasts, speech and the
 * started-activity queue. setUp first runs the main screen once so that the default commands
 * exist, then starts the service. The static VoiceService.mode and ActivityNotepad.write carry
 * state between calls, so tearDown resets them.
 */
package com.lorrarix.smartvoiceassistant.views.activities;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.speech.SpeechRecognizer;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lorrarix.smartvoiceassistant.Host;
import com.lorrarix.smartvoiceassistant.R;
import com.lorrarix.smartvoiceassistant.model.ObjectCommand;
import com.lorrarix.smartvoiceassistant.service.TTSService;
import com.lorrarix.smartvoiceassistant.service.VoiceService;
import com.lorrarix.smartvoiceassistant.service.database.DbHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NotesTest {
    private Application app;
    private ServiceController<VoiceService> service;

    /** The main screen's first run stores the default English commands; the service is started as the app starts it. */
    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The main screen is launched only to store the default commands. It is then torn down,
        // and its queued start intents are cleared so that launched() only sees intents caused by
        // speech.
        ActivityController<ActivityMain> main = Host.launchMain();
        assertNotNull("default commands not stored", new DbHandler(app).getCommand("showCommands"));
        main.pause().stop().destroy();
        shadowOf(app).clearNextStartedActivities();
        // This starts the service the same way the app does. The idle then runs its posted work,
        // so a recognizer exists before the first call to say.
        service = Robolectric.buildService(VoiceService.class, new Intent(app, VoiceService.class)).create().startCommand(0, 1);
        ShadowLooper.idleMainLooper();
    }

    @After
    public void tearDown() {
        service.destroy();
        // mode and write are static, so they are reset here to give every test the same starting
        // values.
        VoiceService.mode = 0;
        ActivityNotepad.write = false;
    }

    /** Delivers one recognition result to the recognizer the service is listening with. */
    private void say(String sentence) {
        // The most recently created recognizer is taken, which follows whichever one the service
        // made last.
        SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        Bundle results = new Bundle();
        // The result list holds a single candidate, the sentence itself.
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(sentence)));
        shadowOf(recognizer).triggerOnResults(results);
        // Idling lets the service's handling and any work it posted to the UI finish before the
        // caller asserts.
        ShadowLooper.idleMainLooper();
    }

    /** The system's part: starts the activity the app asked for. */
    private <T extends android.app.Activity> ActivityController<T> launched(Class<T> type) {
        // Takes the next queued start intent and checks its target class. setup then runs the
        // activity through resume with that intent, as the system would.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertNotNull("no activity started", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup();
    }

    private static File notesDir() {
        return new File(Environment.getExternalStorageDirectory(), "SmartVoiceAssistant/notes");
    }

    private static String read(File file) throws Exception {
        // The "\A" delimiter makes the whole file a single token. An empty file has no token, so
        // the method returns "".
        Scanner s = new Scanner(file).useDelimiter("\\A");
        String text = s.hasNext() ? s.next() : "";
        s.close();
        return text;
    }

    /** Job 6: new note -> dictate -> save note -> open note shows the saved text. */
    @Test
    public void newDictateSaveOpen() throws Exception {
        say("new note shopping");
        ActivityController<ActivityNotepad> note = launched(ActivityNotepad.class);
        assertEquals("shopping", ((TextView) note.get().findViewById(R.id.TitleId)).getText().toString());
        // A new note opens in write mode, and the words after "new note" become its title.
        assertTrue(ActivityNotepad.write);

        say("buy milk dot");
        say("and bread");
        say("save note");
        File file = new File(notesDir(), "shopping.txt");
        // "dot" ends the sentence with ".", so "and" is capitalised. The two dictations are joined
        // with a space and saved as the title plus ".txt".
        assertEquals("Buy milk. And bread", read(file));
        assertTrue(note.get().isFinishing());
        Intent home = shadowOf(app).getNextStartedActivity();
        // Saving closes the note and starts the home screen.
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        note.pause().stop().destroy();

        say("open note shopping");
        ActivityController<ActivityNotepad> opened = launched(ActivityNotepad.class);
        // A note opened from a file starts in read mode with its saved text loaded, and the mode
        // label shows the read-access string.
        assertFalse(ActivityNotepad.write);
        assertEquals("Buy milk. And bread", ((EditText) opened.get().findViewById(R.id.noteText)).getText().toString());
        assertEquals(app.getString(R.string.note_read_access), ((TextView) opened.get().findViewById(R.id.mode)).getText().toString());
        opened.pause().stop().destroy();
    }

    /** Save and delete of the file only in write mode, "edit mode"/"read mode" switch it; "read" speaks; a missing note does not open. */
    @Test
    public void modesGuardSaveAndDelete() throws Exception {
        // The TTS service is started so that the "read" command below has something to speak
        // through.
        ServiceController<TTSService> tts = Robolectric.buildService(TTSService.class, new Intent(app, TTSService.class)).create().startCommand(0, 1);
        File file = new File(notesDir(), "plan.txt");
        say("new note plan");
        ActivityController<ActivityNotepad> note = launched(ActivityNotepad.class);
        say("first step");
        say("read mode");
        assertFalse(ActivityNotepad.write);
        say("save note");
        assertFalse(file.exists());
        // In read mode, "save note" writes nothing and keeps the note open.
        assertFalse(note.get().isFinishing());
        say("edit mode");
        assertTrue(ActivityNotepad.write);
        // After "edit mode" turns write back on, the same command writes the file.
        say("save note");
        assertTrue(file.exists());
        note.pause().stop().destroy();
        shadowOf(app).clearNextStartedActivities();

        say("open note nothing");
        // A title with no matching file starts no activity at all.
        assertNull(shadowOf(app).getNextStartedActivity());
        say("open note plan");
        ActivityController<ActivityNotepad> opened = launched(ActivityNotepad.class);
        say("delete note");
        assertTrue(file.exists());
        // In read mode, "delete note" keeps the file and the note stays open.
        assertFalse(opened.get().isFinishing());
        say("read");
        // "read" speaks the note's text, so the last spoken text must equal the file's contents.
        assertEquals(read(file), shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
        say("edit mode");
        say("delete note");
        assertFalse(file.exists());
        // In write mode, delete removes the file and closes the note.
        assertTrue(opened.get().isFinishing());
        opened.pause().stop().destroy();
        tts.destroy();
    }

    /** noteFile refuses a title that leads out of the notes folder, for saving and for deleting. */
    @Test
    public void titleCannotLeaveNotesFolder() throws Exception {
        // This file sits next to the notes folder, which is exactly where the title "../outside"
        // would point.
        File outside = new File(notesDir().getParentFile(), "outside.txt");
        say("new note ../outside");
        ActivityController<ActivityNotepad> note = launched(ActivityNotepad.class);
        say("secret");
        say("save note");
        assertFalse(outside.exists());
        assertEquals("Error", ShadowToast.getTextOfLatestToast());       // not shown as saved
        // A refused save shows "Error" and, unlike a successful save, starts no home screen.
        assertNull(shadowOf(app).getNextStartedActivity());
        note.pause().stop().destroy();
        shadowOf(app).clearNextStartedActivities();

        // The file is created beforehand so the test can show that delete leaves it untouched.
        outside.getParentFile().mkdirs();
        FileWriter w = new FileWriter(outside);
        w.write("kept");
        w.close();
        say("new note ../outside");
        note = launched(ActivityNotepad.class);
        say("delete note");
        assertEquals("kept", read(outside));
        note.pause().stop().destroy();
    }

    private static List<String> rows(ActivityShow show) {
        // Each adapter item is taken as a String, which is the form both the notes list and the
        // help list use.
        ListAdapter adapter = ((ListView) show.findViewById(R.id.listNotes)).getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) rows.add((String) adapter.getItem(i));
        return rows;
    }

    /** "display notes" lists the note files; "help" lists each command once with its label, hidden keys left out. */
    @Test
    public void showListsNotesAndCommands() throws Exception {
        notesDir().mkdirs();
        // An empty note file is enough, since the list shows file names and not their contents.
        new File(notesDir(), "todo.txt").createNewFile();
        // Stores "help" as the sentence for showCommands so that the test can speak it.
        new DbHandler(app).addCommand(new ObjectCommand("showCommands", "help"));

        say("display notes");
        ActivityController<ActivityShow> notes = launched(ActivityShow.class);
        assertEquals(Arrays.asList("todo.txt"), rows(notes.get()));
        notes.pause().stop().destroy();

        say("help");
        ActivityController<ActivityShow> help = launched(ActivityShow.class);
        List<String> rows = rows(help.get());
        assertEquals(app.getString(R.string.layout_activity_commands_title), help.get().getTitle().toString());
        // Each row is the sentence in upper case and in quotes, then a colon and the action's
        // label.
        assertTrue(rows.contains("\"HELP\": " + app.getString(R.string.action_showCommands)));
        assertTrue(rows.contains("\"SAVE NOTE\": " + app.getString(R.string.action_saveNote)));
        assertTrue(rows.contains("\"EDIT MODE\": " + app.getString(R.string.action_editNote)));
        // The list and its set are the same size, so no command appears twice.
        assertEquals(rows.size(), new HashSet<>(rows).size());
        for (String row : rows) {
            // The keys for delete, delete text and read must not appear in the help list.
            assertFalse(row, row.startsWith("\"DELETE\":") || row.startsWith("\"DELETE TEXT\":") || row.startsWith("\"READ\":"));
        }
        help.pause().stop().destroy();
    }
}
