/*
 * Shows one note for voice-driven reading or dictation. It switches between read mode, where the
 * text scrolls back and forth on a timer, and write mode, where incoming text is added. While the
 * activity is resumed, commands arrive as "notepad" broadcasts. The receiver maps boolean extras
 * to EditTextUtils edits, clipboard actions, speech, mode switches, and saving or deleting a file
 * named after the title in the notes folder on external storage. The static write flag, instance,
 * noteReceiver, close() and clearBroadcastReceiver() let other classes see and end this state.
 * VoiceService.mode is 4 while resumed and reset to 0 on pause.
 */
package com.lorrarix.smartvoiceassistant.views.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorrarix.smartvoiceassistant.ApplicationSVA;
import com.lorrarix.smartvoiceassistant.R;
import com.lorrarix.smartvoiceassistant.model.ObjContainer;
import com.lorrarix.smartvoiceassistant.service.ControlManager;
import com.lorrarix.smartvoiceassistant.service.TTSService;
import com.lorrarix.smartvoiceassistant.service.VoiceService;
import com.lorrarix.smartvoiceassistant.util.EditTextUtils;
import com.lorrarix.smartvoiceassistant.views.dialogs.DialogCancelAndConfirm;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

public class ActivityNotepad extends AppCompatActivity {
    /**
     * Used by the static close() and clearBroadcastReceiver(), and passed to EditTextUtils as its
     * activity.
     */
    private static ActivityNotepad instance;
    private ScrollView scrollView;
    private TextView titleView;
    private EditText noteText;
    private TextView modeView;
    private CountDownTimer scrollTimer;
    /**
     * Pixels moved per autoscroll tick: 1 scrolls down and -1 scrolls up. It flips when a tick
     * leaves the position unchanged.
     */
    private int scrollDirection = 1;
    /**
     * Scroll position after the previous tick, compared with the current one to detect that an end
     * of the text was reached.
     */
    private int lastScrollY;

    /**
     * True while the note is in write mode. It is set from the "write" extra and changed by the
     * writeAccess and readAccess broadcasts.
     */
    public static boolean write;

    /**
     * Broadcast receiver for every action at this activity.
     */
    private static BroadcastReceiver noteReceiver = null;

    /**
     * Holder shared with EditTextUtils so both see the same Boolean. onCreate assigns it true
     * before the helper is built.
     */
    private ObjContainer<Boolean> capitalizeNext;
    private EditTextUtils editTextUtils;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The dark theme uses a separate layout and also recolors the action bar and, from
        // Lollipop on, the status bar.
        if (prefs.getBoolean("pref_key_theme_dark", false)) {
            setContentView(R.layout.dark_activity_notepad);
            getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.color.grey));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().setStatusBarColor(Color.BLACK);
            }
        } else {
            setContentView(R.layout.activity_notepad);
        }

        instance = this;
        capitalizeNext = new ObjContainer<>();
        capitalizeNext.assign(true);

        // The "Title" extra is shown and later becomes the note's file name. A missing "write"
        // extra means read mode.
        String title = getIntent().getStringExtra("Title");
        write = getIntent().getBooleanExtra("write", false);

        titleView = (TextView) findViewById(R.id.TitleId);
        modeView = (TextView) findViewById(R.id.mode);
        noteText = (EditText) findViewById(R.id.noteText);
        scrollView = (ScrollView) findViewById(R.id.scrollView);

        titleView.setText(title);

        //if read access, show the note text
        if (!write) {
            // Only in read mode is the "Note" extra placed in the editor, and it is spoken at once
            // when auto read is enabled.
            String note = getIntent().getStringExtra("Note");

            noteText.setText(note);
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
            if (sharedPrefs.getBoolean("pref_key_auto_read", false)) {
                TTSService.speakOut(noteText.getText().toString());
            }
        }

        // The receiver delegates all text edits and clipboard work to this helper, which holds the
        // scroll view, editor and shared holder.
        editTextUtils = new EditTextUtils(instance, scrollView, noteText, capitalizeNext);

    }
    @Override
    public void onResume() {
        super.onResume();
        //set current mode which takes voice commands
        VoiceService.mode = 4;

        // Read mode builds and starts a fresh timer on every resume, because onPause cancels the
        // previous one.
        if (!write) {
            initTimer();
            scrollTimer.start();
            modeView.setText(R.string.note_read_access);
        } else {
            modeView.setText(R.string.note_write_access);
        }

        // A new receiver is created on each resume. Registering it with
        // ControlManager.APP_BROADCAST_PERMISSION limits delivery to senders holding that
        // permission.
        noteReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                //delete all text
                if (intent.getBooleanExtra("deleteAll", false) == true) {
                    // Extras are tested in the order shown, and the first true flag wins. A
                    // broadcast carrying none of the flags is treated as text, passed to addText
                    // from the "addText" extra.
                    editTextUtils.deleteAll();
                    //delete word
                } else if (intent.getBooleanExtra("delete", false) == true) {
                    editTextUtils.deleteWord();
                    //delete since word
                } else if (intent.getBooleanExtra("deleteSince", false) == true) {
                    editTextUtils.deleteSinceWord(intent.getStringExtra("word"));
                    //save note text to the file
                } else if (intent.getBooleanExtra("saveNote", false) == true) {
                    // If the file cannot be written, the method returns after the error toast and
                    // the user stays on the note. Otherwise the home screen is opened.
                    Log.d("saveNote", "save note");
                    // A note that could not be written is not shown as saved.
                    if (!saveNoteToFile()) return;
                    //go home
                    Intent startMain = new Intent(Intent.ACTION_MAIN);
                    startMain.addCategory(Intent.CATEGORY_HOME);
                    startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(startMain);
                    //read note
                } else if (intent.getBooleanExtra("read", false) == true) {
                    TTSService.speakOut(noteText.getText().toString());
                    //set write access
                } else if (intent.getBooleanExtra("writeAccess", false) == true) {
                    // Entering write mode stops autoscroll. The scroll to the end is posted so it
                    // runs after the editor's pending layout.
                    write = true;
                    if (scrollTimer != null) {
                        scrollTimer.cancel();
                    }
                    //autoscroll to the end of text
                    noteText.post(new Runnable() {
                        public void run() {
                            scrollView.fullScroll(View.FOCUS_DOWN);
                        }
                    });

                    modeView.setText(R.string.note_write_access);
                } else if (intent.getBooleanExtra("readAccess", false) == true) {
                    // Switching to read mode builds a new timer and starts it.
                    write = false;
                    initTimer();
                    scrollTimer.start();
                    modeView.setText(R.string.note_read_access);
                } else if (intent.getBooleanExtra("pasteClipboard", false) == true) {
                    editTextUtils.pasteFromClipboard();
                } else if (intent.getBooleanExtra("copyClipboard", false) == true) {
                    editTextUtils.copyToClipboard();
                } else if (intent.getBooleanExtra("fileDeleteNote", false) == true) {
                    deleteNoteFile();
                } else {
                    // This is the fallback for any broadcast without one of the command flags.
                    editTextUtils.addText(intent.getStringExtra("addText"));
                }
            }
        };
        registerReceiver(noteReceiver, new IntentFilter("notepad"), ControlManager.APP_BROADCAST_PERMISSION, null);

        ApplicationSVA.setTrackerScreen(this);

    }

    @Override
    public void onPause() {
        super.onPause();
        //reset voice command mode
        VoiceService.mode = 0;
        // The receiver stays registered while DialogCancelAndConfirm.dialog is true, so commands
        // still arrive while that dialog covers this screen. clearBroadcastReceiver removes it
        // later.
        if (noteReceiver != null && !DialogCancelAndConfirm.dialog) {
            Log.d("onPause", "unregister");
            unregisterReceiver(noteReceiver);
            noteReceiver = null;
        }
        // scrollTimer is null if the note opened in write mode. The write check avoids cancelling
        // it then. A switch to write mode has already cancelled it.
        if (!write) {
            scrollTimer.cancel();
        }
    }

    /**
     * Unregister receiver.
     */
    public static void clearBroadcastReceiver() {
        Log.d("clearBroadcastReceiver", "clear");
        // The null check and the reset make repeated calls do nothing. A failed unregister is only
        // logged, and the field is still cleared.
        if (noteReceiver != null) {
            try {
                instance.unregisterReceiver(noteReceiver);
            } catch (Exception e) {
                Log.d("clearBroadcastReceiver", "cannot clear");
            }
            noteReceiver = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Save note text to a file. Returns false, after an error toast, when it cannot be written.
     */
    private boolean saveNoteToFile() {
        try {
            // Notes live in SmartVoiceAssistant/notes under external storage. The mkdirs result is
            // ignored, and a folder that could not be made shows up as an exception when the
            // stream opens.
            String path = Environment.getExternalStorageDirectory() + "/SmartVoiceAssistant/notes";
            File root = new File(path);
            root.mkdirs();
            File file = noteFile(root);

            // FileOutputStream truncates an existing file, so saving under the same title replaces
            // the earlier text. The writer uses the platform default charset.
            FileOutputStream fstream = new FileOutputStream(file);
            OutputStreamWriter out = new OutputStreamWriter(fstream);

            out.write(noteText.getText().toString());

            out.close();
            fstream.close();
            return true;
        } catch (Exception e) {
            // Any failure, including the folder check in noteFile, ends here, so the caller gets
            // false and stays on the note.
            Log.e("Exception", "File write failed: " + e.toString());
            Toast.makeText(this, "Error", Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    /**
     * Delete note file.
     */
    private void deleteNoteFile() {
        try {
            File root = new File(Environment.getExternalStorageDirectory() + "/SmartVoiceAssistant/notes");
            // The file is found with the same noteFile rule as saving. The delete result is
            // ignored and the activity closes either way. If an exception is thrown, the activity
            // stays open.
            File file = noteFile(root);
            file.delete();
            close();
        } catch (Exception e) {
            Log.e("Exception", "File delete failed: " + e.toString());
        }
    }

    /**
     * Resolve the file of the current note inside the notes folder.
     */
    private File noteFile(File root) throws IOException {
        // The file name is the displayed title plus ".txt". Canonical paths resolve ".." segments,
        // so the title "../x" becomes SmartVoiceAssistant/x.txt and throws. The trailing separator
        // in base also rejects "../notes2/a", whose path starts with "notes" but not with
        // "notes/".
        File file = new File(root, titleView.getText().toString() + ".txt");
        String base = root.getCanonicalPath() + File.separator;
        if (!file.getCanonicalPath().startsWith(base)) {
            throw new IOException("Note file is outside the notes folder");
        }
        return file;
    }

    /**
     * Close note editor activity.
     */
    public static void close() {
        try {
            // Finishes the last created notepad. A null instance throws an exception that is
            // caught, so nothing happens.
            instance.finish();
        } catch (Exception ignore) {
        }
    }

    /**
     * Init timer which is used for autoscroll.
     */
    public void initTimer() {
        // The timer lasts 1000 ms and ticks every 20 ms, about 50 one-pixel steps per second.
        // onFinish restarts it, so scrolling continues until the timer is cancelled.
        scrollTimer = new CountDownTimer(1000L, 20) {
            public void onTick(long millisUntilFinished) {
                scrollView.scrollBy(0, scrollDirection);
                // ScrollView stops at its edges, so an unchanged position means an end was reached
                // and the direction flips. Text too short to scroll flips on every tick and stays
                // still.
                if (scrollView.getScrollY() == lastScrollY) {
                    if (scrollDirection == 1) {
                        scrollDirection = -1;
                    } else {
                        scrollDirection = 1;
                    }
                }
                lastScrollY = scrollView.getScrollY();
            }

            public void onFinish() {
                start();
            }
        };
    }
}
