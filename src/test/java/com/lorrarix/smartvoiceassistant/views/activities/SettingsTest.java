/*
 * Runs the settings screen the way a user reaches it from the main menu and checks what each
 * preference does: stored values, the notification, backup files, restoring from backup, the store
 * link and the dark theme. openSettings waits until the main screen has stored its commands, then
 * follows the menu's intent. click finds a preference row by key, and confirm presses a dialog's
 * positive button, setting its seek bar first when asked. A restart shows up as a killed process
 * plus a start of ActivityMain.
 */
package com.lorrarix.smartvoiceassistant.views.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Process;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;

import com.lorrarix.smartvoiceassistant.ApplicationSVA;
import com.lorrarix.smartvoiceassistant.DeviceDataDir;
import com.lorrarix.smartvoiceassistant.Host;
import com.lorrarix.smartvoiceassistant.R;
import com.lorrarix.smartvoiceassistant.service.database.DbHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private Context context;

    @Before
    public void hostPart() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Host.installGoogleSearch and DeviceDataDir.link prepare the device before any activity
        // starts, and removeHostPart undoes the link.
        Host.installGoogleSearch();
        DeviceDataDir.link(context);
    }

    @After
    public void removeHostPart() throws Exception {
        DeviceDataDir.unlink();
    }

    private ActivityController<ActivitySettingsWithActionBar> openSettings() throws Exception {
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        // Commands are stored after launch. The loop polls for "phone" up to 50 times, 100 ms
        // apart, which is about 5 seconds, idling the looper each round so that posted work can
        // finish.
        for (int i = 0; i < 50 && new DbHandler(main).getCommand("phone") == null; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        // The menu click does not open settings itself. It queues an intent, which is checked and
        // then used to build the activity.
        shadowOf(main).clickMenuItem(R.id.settings);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivitySettingsWithActionBar.class.getName(), intent.getComponent().getClassName());
        ActivityController<ActivitySettingsWithActionBar> settings =
                Robolectric.buildActivity(ActivitySettingsWithActionBar.class, intent).setup();
        ShadowLooper.idleMainLooper();
        return settings;
    }

    /**
     * Walks the list rows, clicks the preference whose key matches and idles so its dialog or
     * action runs. It throws if the key is not on screen.
     */
    private static Preference click(ActivitySettingsWithActionBar settings, String key) {
        ListView list = (ListView) settings.findViewById(android.R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                list.performItemClick(null, i, list.getItemIdAtPosition(i));
                ShadowLooper.idleMainLooper();
                return (Preference) item;
            }
        }
        throw new AssertionError("no preference " + key);
    }

    private static void confirm(int progress) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Passing a negative progress skips the seek bar, for dialogs that are only a
        // confirmation.
        if (progress >= 0) findSeekBar(shadowOf(dialog).getView()).setProgress(progress);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * A restart means the current process was killed and ActivityMain was started with
     * FLAG_ACTIVITY_CLEAR_TOP set.
     */
    private static Intent restartIntent(Activity activity) {
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityMain.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        return restart;
    }

    /**
     * Depth-first search through the view tree. It returns the first SeekBar found, or null when
     * there is none.
     */
    private static SeekBar findSeekBar(View view) {
        if (view instanceof SeekBar) return (SeekBar) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            SeekBar found = findSeekBar(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /** Job 10: settings from the main menu; dialogs store their values, the notification is rebuilt, backup writes the files. */
    @Test
    public void settingsStoreValuesRebuildNotificationAndBackUp() throws Exception {
        ActivitySettingsWithActionBar settings = openSettings().get();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        assertEquals("Version 1.0-free", click(settings, "pref_key_info").getSummary().toString());
        click(settings, "pref_key_read_speed");
        confirm(40);
        click(settings, "pref_key_wait_period");
        confirm(3);
        // The stored values equal the seek bar progress, with no offset: 40 stays 40 and 3 stays
        // 3.
        assertEquals(40, prefs.getInt("speed", 0));
        assertEquals(3, prefs.getInt("waitPeriod", 0));

        click(settings, "pref_key_notification_click");
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Clicking the notification preference leaves exactly one notification posted.
        assertEquals(1, shadowOf(nm).size());

        click(settings, "pref_key_make_backup");
        confirm(-1);
        assertEquals(context.getString(R.string.toast_message_database_save), ShadowToast.getTextOfLatestToast());
        assertTrue(new File(ApplicationSVA.EXTERNAL_DATA_PATH, "DatabaseSVA.db").length() > 0);
        // The backup must contain a non-empty database file and a non-empty preferences file.
        assertTrue(new File(ApplicationSVA.EXTERNAL_DATA_PATH, ApplicationSVA.PREFERENCES_FILENAME).length() > 0);

        click(settings, "pref_key_rate");
        // The rate preference opens the market details link for the app's package.
        assertEquals("market://details?id=com.lorrarix.smartvoiceassistant",
                shadowOf(settings).getNextStartedActivity().getDataString());
    }

    /** Restore copies the backup back over the database and preferences and restarts the app. */
    @Test
    public void restoreCopiesBackupBackAndRestarts() throws Exception {
        ActivitySettingsWithActionBar settings = openSettings().get();
        click(settings, "pref_key_make_backup");
        // A backup is made first so that the later changes have something to be restored from.
        confirm(-1);
        Path prefsFile = DeviceDataDir.PATH.resolve("shared_prefs/" + ApplicationSVA.PREFERENCES_FILENAME);
        // The preferences file is read right after the backup, so these bytes are what the restore
        // must bring back.
        byte[] savedPrefs = Files.readAllBytes(prefsFile);
        DbHandler db = new DbHandler(context);
        // The commands are deleted and speed is changed, so each change is undone only if the
        // restore really ran.
        db.deleteCommands();
        db.close();
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("speed", 1).commit();

        click(settings, "pref_key_restore_backup");
        confirm(-1);

        assertEquals(context.getString(R.string.toast_message_database_restore), ShadowToast.getTextOfLatestToast());
        assertEquals("call", new DbHandler(context).getCommand("phone").getSentence());
        // The preferences file must match the saved bytes exactly, not just the changed key.
        assertArrayEquals(savedPrefs, Files.readAllBytes(prefsFile));
        restartIntent(settings);
    }

    /** Switching the dark theme restarts the app, whose main screen then has the dark layout and grey action bar. */
    @Test
    public void darkThemeSwitchRestartsIntoDarkScreens() throws Exception {
        ActivityController<ActivitySettingsWithActionBar> settings = openSettings();
        click(settings.get(), "pref_key_theme_dark");
        // The activity is paused after the switch, before the restart intent is read.
        settings.pause();

        // The main screen is built from the restart intent, as it would be after a real restart.
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class, restartIntent(settings.get())).setup().get();
        int grey = context.getResources().getColor(R.color.grey);
        View categories = main.getSupportFragmentManager().findFragmentById(R.id.main).getView();
        assertEquals(grey, ((ColorDrawable) categories.getBackground()).getColor());
        // The action bar's background is read through reflection from its mBackground field and
        // must be the grey colour.
        Object actionBar = ReflectionHelpers.getField(main.findViewById(R.id.action_bar_container), "mBackground");
        assertEquals(grey, ((ColorDrawable) actionBar).getColor());
    }
}
