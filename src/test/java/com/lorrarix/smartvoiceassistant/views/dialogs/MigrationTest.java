/*
 * Runs ActivityMain and DialogMigration under Robolectric to check two things: data in the older
 * DbHandlerAction and DbHandlerContact stores is moved into DbHandler, and the "db_migrated"
 * preference gates both the main screen and the service start. Each test seeds some state and lets
 * the app start DialogMigration through an intent. It then builds that activity from the same
 * intent, since Robolectric does not start activities by itself. Finally it waits until the flag
 * is set and checks that the dialog is finishing, what it started next and what the databases
 * hold.
 */
package com.lorrarix.smartvoiceassistant.views.dialogs;

import com.lorrarix.smartvoiceassistant.Host;
import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.lorrarix.smartvoiceassistant.model.ObjectAction;
import com.lorrarix.smartvoiceassistant.model.ObjectContact;
import com.lorrarix.smartvoiceassistant.service.TTSService;
import com.lorrarix.smartvoiceassistant.service.VoiceService;
import com.lorrarix.smartvoiceassistant.service.database.DbHandler;
import com.lorrarix.smartvoiceassistant.service.database.DbHandlerAction;
import com.lorrarix.smartvoiceassistant.service.database.DbHandlerContact;
import com.lorrarix.smartvoiceassistant.views.activities.ActivityMain;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MigrationTest {
    /**
     * The Robolectric application, shared by the flag reader, the database handlers and the
     * broadcast.
     */
    private Application app;

    @Before
    public void googleSearchInstalled() {
        app = RuntimeEnvironment.getApplication();
        Host.installGoogleSearch();
    }

    /**
     * Reads "db_migrated" with false as the default, so a fresh preference file counts as not
     * migrated; both tests wait on this value.
     */
    private boolean migrated() {
        return PreferenceManager.getDefaultSharedPreferences(app).getBoolean("db_migrated", false);
    }

    /** Job 1: the first launch moves an older version's actions and contacts into DatabaseSVA.db and reopens the main screen. */
    @Test
    public void firstLaunchMigratesLegacyData() throws Exception {
        // Seeds the older stores with two actions and one contact, closing each handler after
        // writing.
        DbHandlerAction actions = new DbHandlerAction(app);
        actions.addAction(new ObjectAction("phone", "Call Me", "", ""));
        actions.addAction(new ObjectAction("app", "Open", "com.google.android.googlequicksearchbox", "Google"));
        actions.close();
        DbHandlerContact contacts = new DbHandlerContact(app);
        contacts.addContact(new ObjectContact("Anna", "123", "Anna Smith"));
        contacts.close();
        // The older version had run already, so it left firstRun false (the pro flavour's check in
        // ActivityMain relies on that); otherwise the default commands would be filled as well.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("firstRun", false).commit();

        // With the flag unset, launching the main screen starts DialogMigration; the test takes
        // that started intent and builds the dialog from it.
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        Intent migration = shadowOf(main).getNextStartedActivity();
        assertEquals(DialogMigration.class.getName(), migration.getComponent().getClassName());
        DialogMigration dialog = Robolectric.buildActivity(DialogMigration.class, migration).setup().get();
        // The migration needs real time to finish. This polls the flag every 100 ms for at most 50
        // tries, about 5 s, idling the main looper so posted callbacks run; if the flag is still
        // false, the asserts below fail.
        for (int i = 0; i < 50 && !migrated(); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }

        assertTrue(migrated());
        assertTrue(dialog.isFinishing());
        assertEquals(ActivityMain.class.getName(), shadowOf(dialog).getNextStartedActivity().getComponent().getClassName());
        DbHandler db = new DbHandler(app);
        // Sentences come back lowercased: "Call Me" becomes "call me". The legacy app action is
        // split: its sentence "open" is stored under command "app", and its label "Google" becomes
        // "google" under the package name.
        assertEquals("call me", db.getCommand("phone").getSentence());
        assertEquals("open", db.getCommand("app").getSentence());
        assertEquals("google", db.getApp("com.google.android.googlequicksearchbox").getSentence());
        assertEquals("anna smith", db.getContact("Anna").getSentence());
        // The old action store is left empty by the move.
        assertTrue(new DbHandlerAction(app).getAllActions().isEmpty());
    }

    /** Until the flag is set, a service start opens the migration; without legacy data it sets the flag and starts the service. */
    @Test
    public void serviceStartRedirectsUntilMigrated() throws Exception {
        // This broadcast asks for the service. With the flag unset it must open DialogMigration
        // with runService set to true and start no service yet.
        app.sendBroadcast(new Intent("com.lorrarix.smartvoiceassistant.startservice"));
        ShadowLooper.idleMainLooper();
        Intent migration = shadowOf(app).getNextStartedActivity();
        assertEquals(DialogMigration.class.getName(), migration.getComponent().getClassName());
        assertTrue(migration.getBooleanExtra("runService", false));
        assertNull(shadowOf(app).getNextStartedService());

        // With no legacy data, a single looper idle is enough: the flag is set and no commands are
        // written. The dialog then starts TTSService and then VoiceService, in that order, and
        // starts no activity.
        DialogMigration dialog = Robolectric.buildActivity(DialogMigration.class, migration).setup().get();
        ShadowLooper.idleMainLooper();
        assertTrue(migrated());
        assertTrue(dialog.isFinishing());
        assertTrue(new DbHandler(app).getAllCommandsByName().isEmpty());
        assertEquals(TTSService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(VoiceService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
