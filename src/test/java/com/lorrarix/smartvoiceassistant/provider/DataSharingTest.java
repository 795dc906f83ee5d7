/*
 * Tests the app's read-only content provider and the import from older installed providers. Each
 * test that needs data first launches the main activity so its first run fills the default tables.
 * It then adds rows through DbHandler and reads them back through the ContentResolver or the app's
 * own handlers. LegacyProvider is registered under the two legacy authorities and serves one fixed
 * row per table, which the import test expects to find copied into the app's database.
 */
package com.lorrarix.smartvoiceassistant.provider;

import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.lorrarix.smartvoiceassistant.Host;
import com.lorrarix.smartvoiceassistant.R;
import com.lorrarix.smartvoiceassistant.model.ObjectApplication;
import com.lorrarix.smartvoiceassistant.model.ObjectContact;
import com.lorrarix.smartvoiceassistant.service.database.DbHandler;
import com.lorrarix.smartvoiceassistant.service.database.DbHandlerAction;
import com.lorrarix.smartvoiceassistant.service.database.DbHandlerContact;
import com.lorrarix.smartvoiceassistant.views.activities.ActivityMain;
import com.lorrarix.smartvoiceassistant.views.dialogs.DialogMigration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DataSharingTest {
    /**
     * Provider URIs are this prefix followed by a table name, such as commands_table.
     */
    private static final String BASE = "content://" + SVADatabaseContentProvider.AUTHORITY + "/";

    private static ActivityMain launchMain() throws Exception {
        ActivityMain main = Host.launchMain().get();
        // Clears the activities the launch started, so a later getNextStartedActivity returns only
        // what the running test starts.
        shadowOf(main).clearNextStartedActivities();
        return main;
    }

    /** Job 12: another app's ContentResolver reads the stored commands and contacts through the manifest's provider. */
    @Test
    public void providerServesStoredTables() throws Exception {
        ActivityMain main = launchMain();
        DbHandler db = new DbHandler(main);
        // The sentence anna goes into the contacts table's key column, which the provider query
        // below reads back.
        db.addContact(new ObjectContact("Anna", "123", "anna"));
        db.close();

        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Map<String, String> commands = new HashMap<>();
        Cursor c = resolver.query(Uri.parse(BASE + "commands_table"), null, null, null, null);
        while (c.moveToNext()) {
            // Maps each command key to its sentence; the pair phone and call comes from the first
            // run's default commands, not from this test.
            commands.put(c.getString(c.getColumnIndex("key")), c.getString(c.getColumnIndex("sentence")));
        }
        c.close();
        assertEquals("call", commands.get("phone"));

        c = resolver.query(Uri.parse(BASE + "contacts_table"), null, null, null, null);
        c.moveToFirst();
        assertEquals("anna", c.getString(c.getColumnIndex("key")));
        c.close();
        // The apps table has no rows here, yet the provider still answers with a cursor rather
        // than null.
        c = resolver.query(Uri.parse(BASE + "apps_table"), null, null, null, null);
        assertNotNull(c);
        assertEquals(0, c.getCount());
        c.close();
    }

    /** Unknown tables are refused, and nothing can be written through the provider. */
    @Test
    public void providerRejectsUnknownUriAndWrites() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Uri commands = Uri.parse(BASE + "commands_table");
        ContentValues values = new ContentValues();
        values.put("key", "phone");
        // Each call must throw, and reaching fail means the provider accepted it. An unknown table
        // gives IllegalArgumentException, while any write gives IllegalStateException.
        try {
            resolver.query(Uri.parse(BASE + "notes_table"), null, null, null, null);
            fail("unknown URI answered");
        } catch (IllegalArgumentException expected) {
        }
        try {
            resolver.insert(commands, values);
            fail("insert accepted");
        } catch (IllegalStateException expected) {
        }
        try {
            resolver.update(commands, values, null, null);
            fail("update accepted");
        } catch (IllegalStateException expected) {
        }
        try {
            resolver.delete(commands, null, null);
            fail("delete accepted");
        } catch (IllegalStateException expected) {
        }
    }

    /** The legacy app's providers, as an older installation on the device serves them. */
    public static class LegacyProvider extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * The URI path decides the table. Any path containing action gets the action row and every
         * other path gets the contact row, so one class can serve both legacy authorities.
         */
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            if (uri.getPath().contains("action")) {
                MatrixCursor c = new MatrixCursor(new String[]{"_id", "command", "commands", "what", "whats"});
                // The command text Call is what the import test later reads through
                // DbHandlerAction, while the app's commands table still answers call for phone.
                c.addRow(new Object[]{1, "phone", "Call", "", ""});
                return c;
            }
            MatrixCursor c = new MatrixCursor(new String[]{"_id", "name", "number", "key"});
            // The last column, key, carries the sentence Anna, which the import test expects as
            // the imported contact's sentence.
            c.addRow(new Object[]{1, "Anna", "123", "Anna"});
            return c;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** Job 12: the import reads the provider tables and the legacy providers and reports success. */
    @Test
    public void importFromInstalledProvidersReportsSuccess() throws Exception {
        ActivityMain main = launchMain();
        DbHandler db = new DbHandler(main);
        db.addContact(new ObjectContact("Anna", "123", "anna"));
        // An app row is stored before the import, and the last assertion checks that it is still
        // there with its name afterwards.
        db.addApp(new ObjectApplication("com.google.android.googlequicksearchbox", "google", "Google", null));
        db.close();
        // Registering LegacyProvider under these two authorities is what makes the legacy
        // providers appear installed to the import.
        Robolectric.setupContentProvider(LegacyProvider.class, "com.lorrarix.smartvoiceassistant.provider.SVAActionsContentProvider");
        Robolectric.setupContentProvider(LegacyProvider.class, "com.lorrarix.smartvoiceassistant.provider.SVAContactsContentProvider");

        new UpgradeSVAManager(main).showImportDialog();
        // Pressing the positive button starts the import. The loop then waits up to 5 s, sleeping
        // and idling the main looper, until a toast appears, because the result is not yet shown
        // right after the click.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        for (int i = 0; i < 50 && ShadowToast.getTextOfLatestToast() == null; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }

        assertEquals(main.getString(R.string.dialog_toast_import_success_msg), ShadowToast.getTextOfLatestToast());
        // After success, the import has also opened DialogMigration.
        assertEquals(DialogMigration.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Call", new DbHandlerAction(main).getAction("phone").getCommandS());
        assertEquals("Anna", new DbHandlerContact(main).getContact("Anna").getSentence());
        assertEquals("call", new DbHandler(main).getCommand("phone").getSentence());
        assertEquals("Google", new DbHandler(main).getApp("com.google.android.googlequicksearchbox").getName());
    }
}
