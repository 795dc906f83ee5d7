/*
 * Checks the contacts screen and the app-launch screen against a fake address book and packages
 * installed through ShadowPackageManager. AddressBook is registered as the ContactsContract
 * provider before each test and serves whatever the static addressBook list holds, so each test
 * fills that list before launching the main screen. The lists fill in after some delay, so every
 * check first polls with Screens.waitUntil, then reads rows through findRow and stored sentences
 * through DbHandler's getContactNo and getApp. The tests also check that opening a screen while
 * the database holds entries reads only the database, and that the refresh row rescans the device
 * while keeping sentences already stored.
 */
package com.lorrarix.smartvoiceassistant.views.fragments;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.lorrarix.smartvoiceassistant.R;
import com.lorrarix.smartvoiceassistant.model.ObjectContact;
import com.lorrarix.smartvoiceassistant.service.database.DbHandler;
import com.lorrarix.smartvoiceassistant.views.activities.ActivityCommandSettings;
import com.lorrarix.smartvoiceassistant.views.activities.ActivityMain;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ContactsAndAppsTest {

    /**
     * On the contacts screen the refresh row sits at index ACTIONS and contacts start at ACTIONS +
     * 1, so N contacts give ACTIONS + 1 + N rows.
     */
    private static final int ACTIONS = 6; // phone & SMS actions before the refresh row
    /**
     * Static because Robolectric creates the provider instance itself; setUp clears it so that
     * rows never carry over between tests.
     */
    private static final List<String[]> addressBook = new ArrayList<>();
    private ActivityMain main;

    /** The device's address book: one row per phone number, in display-name order. */
    public static class AddressBook extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Ignores the URI, projection, selection and sort order: every query returns all rows in
         * the list's order, with only the name and number columns.
         */
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{
                    ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER});
            for (String[] row : addressBook) cursor.addRow(row);
            return cursor;
        }
        /**
         * Type, insert, delete and update do nothing; the screens under test only query.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void setUp() {
        addressBook.clear();
        // Registered under ContactsContract.AUTHORITY so that the app's contact queries reach
        // AddressBook.
        Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);
    }

    /** Job 9: the phone & SMS and app launch screens list the device's contacts and apps with stored sentences. */
    @Test
    public void contactsAndAppsAreListedAndStored() throws Exception {
        addressBook.add(new String[]{"Anna Smith", "111"});
        // A label with capitals and punctuation, used to check how the sentence is derived:
        // "My-Maps (Beta)" becomes "my maps beta".
        installApp("com.example.maps", "My-Maps (Beta)");
        main = Screens.launchMain();

        final RecyclerView contacts = Screens.openCategory(main, 0);
        // One contact gives ACTIONS + 2 rows: the actions, the refresh row and that contact.
        Screens.waitUntil(() -> contacts.getAdapter().getItemCount() == ACTIONS + 2);
        View row = Screens.row(contacts, ACTIONS + 1);
        assertEquals("Anna Smith", Screens.text(row, R.id.name_contact));
        assertEquals("111", Screens.text(row, R.id.number_contact));
        assertEquals("anna smith", Screens.text(row, R.id.key_contact));
        // Opening the screen also stores the derived sentence in the database, keyed by the phone
        // number.
        assertEquals("anna smith", new DbHandler(main).getContactNo("111").getSentence());

        main.onBackPressed();
        ShadowLooper.idleMainLooper();
        // Category 5 is the app-launch screen; more than two rows means at least one app has
        // loaded after the leading rows.
        final RecyclerView apps = Screens.openCategory(main, 5);
        Screens.waitUntil(() -> apps.getAdapter().getItemCount() > 2);
        row = findRow(apps, R.id.name_app, "My-Maps (Beta)");
        assertEquals("my maps beta", Screens.text(row, R.id.key_app));
        assertNotNull(((ImageView) row.findViewById(R.id.icon_app)).getDrawable());
        assertEquals("my maps beta", new DbHandler(main).getApp("com.example.maps").getSentence());
    }

    /**
     * Names are cleaned, lowercased and numbered when repeated; a cleaned-out name gives the number.
     * A later open reads the database only; refresh reads the device again and keeps stored sentences.
     */
    @Test
    public void contactSentencesFromDatabaseAndRefresh() throws Exception {
        // The database already holds one contact when the screen opens, so the first open lists
        // only that one (ACTIONS + 2 rows) and ignores the five in the address book.
        addressBook.add(new String[]{"!!!", "400"});
        addressBook.add(new String[]{"Anna", "200"});
        addressBook.add(new String[]{"Anna", "300"});
        addressBook.add(new String[]{"Bob", "500"});
        addressBook.add(new String[]{"Dr. Smith-Jones", "100"});
        main = Screens.launchMain();
        DbHandler db = new DbHandler(main);
        db.addContact(new ObjectContact("Bob", "500", "bobby"));

        final RecyclerView list = Screens.openCategory(main, 0);
        Screens.waitUntil(() -> list.getAdapter().getItemCount() == ACTIONS + 2);
        assertEquals("bobby", Screens.text(Screens.row(list, ACTIONS + 1), R.id.key_contact));

        // The refresh row reads the address book again, and all five contacts then appear, giving
        // ACTIONS + 6 rows.
        Screens.row(list, ACTIONS).findViewById(R.id.refresh_btn).performClick();
        Screens.waitUntil(() -> list.getAdapter().getItemCount() == ACTIONS + 6);
        // Pairs of number and expected sentence. "!!!" cleans to nothing, so its number "400" is
        // used. The second "Anna" becomes "anna 2". The stored "bobby" survives the refresh
        // instead of "bob". "Dr. Smith-Jones" loses its dot and hyphen and becomes "dr smith
        // jones".
        String[][] expected = {{"400", "400"}, {"200", "anna"}, {"300", "anna 2"}, {"500", "bobby"}, {"100", "dr smith jones"}};
        for (String[] contact : expected) {
            assertEquals(contact[1], Screens.text(findRow(list, R.id.number_contact, contact[0]), R.id.key_contact));
            assertEquals(contact[1], db.getContactNo(contact[0]).getSentence());
        }
    }

    /** Tap edits a contact's sentences keyed by its number; long-press clears only that contact to "####". */
    @Test
    public void contactEditAndClear() throws Exception {
        addressBook.add(new String[]{"Anna", "200"});
        addressBook.add(new String[]{"Anna", "300"});
        main = Screens.launchMain();
        final RecyclerView list = Screens.openCategory(main, 0);
        // Two contacts give ACTIONS + 3 rows.
        Screens.waitUntil(() -> list.getAdapter().getItemCount() == ACTIONS + 3);

        findRow(list, R.id.number_contact, "300").performClick();
        Intent editor = shadowOf(main).getNextStartedActivityForResult().intent;
        // The editor is keyed by the number, since both contacts share the same name.
        assertEquals("300", editor.getStringExtra("key"));
        ActivityCommandSettings settings = Robolectric.buildActivity(ActivityCommandSettings.class, editor).setup().get();
        settings.findViewById(R.id.command_settings_clear_button).performClick();
        Screens.speak(settings, "Annie");
        settings.findViewById(R.id.command_settings_confirm_button).performClick();
        shadowOf(main).receiveResult(editor, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
        // Polls until the spoken "Annie" is stored as "annie"; the contact's name stays as the
        // address book gave it.
        Screens.waitUntil(() -> {
            ObjectContact saved = new DbHandler(main).getContactNo("300"); // null while the save runs
            return saved != null && "annie".equals(saved.getSentence());
        });
        assertEquals("Anna", new DbHandler(main).getContactNo("300").getName());
        assertEquals("annie", Screens.text(findRow(list, R.id.number_contact, "300"), R.id.key_contact));

        // Clearing one of two contacts with the same name stores "####" for that number only; its
        // row shows the layout_empty text, and the other contact keeps "annie".
        findRow(list, R.id.number_contact, "200").performLongClick();
        Screens.yes();
        assertEquals("####", new DbHandler(main).getContactNo("200").getSentence());
        assertEquals(main.getString(R.string.layout_empty), Screens.text(findRow(list, R.id.number_contact, "200"), R.id.key_contact));
        assertEquals("annie", new DbHandler(main).getContactNo("300").getSentence());
    }

    /**
     * Long-press clears an app to "####" ("empty"); a later open reads the database (icons from the
     * cache); refresh rescans, adds a newly installed app and keeps the cleared one.
     */
    @Test
    public void appClearReopenAndRescan() throws Exception {
        installApp("com.example.maps", "My-Maps (Beta)");
        main = Screens.launchMain();
        RecyclerView apps = Screens.openCategory(main, 5);
        // Screens.actions is the same list as apps. The count is taken only after an app row has
        // loaded, so it includes the maps app.
        Screens.waitUntil(() -> Screens.actions(main).getAdapter().getItemCount() > 2);
        final int count = apps.getAdapter().getItemCount();
        findRow(apps, R.id.name_app, "My-Maps (Beta)").performLongClick();
        Screens.yes();

        // Installed after the first scan, so it should appear only after a refresh.
        installApp("org.example.notes", "Notes+");
        main.onBackPressed();
        ShadowLooper.idleMainLooper();
        final RecyclerView reopened = Screens.openCategory(main, 5);
        // Reopening the screen shows a loading dialog; waiting for it to close means the database
        // read has finished.
        Screens.waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing()); // the loading dialog
        assertEquals(count, reopened.getAdapter().getItemCount()); // from the database: no "Notes+" yet
        View row = findRow(reopened, R.id.name_app, "My-Maps (Beta)");
        assertEquals(main.getString(R.string.layout_empty), Screens.text(row, R.id.key_app));
        assertNotNull(((ImageView) row.findViewById(R.id.icon_app)).getDrawable());

        // On the app screen the refresh row is at index 1.
        Screens.row(reopened, 1).findViewById(R.id.refresh_btn).performClick();
        // Refresh adds exactly the new app, which gets "notes" from "Notes+", while the cleared
        // app keeps "####" instead of having its sentence derived again.
        Screens.waitUntil(() -> reopened.getAdapter().getItemCount() == count + 1);
        assertEquals("notes", Screens.text(findRow(reopened, R.id.name_app, "Notes+"), R.id.key_app));
        assertEquals("####", new DbHandler(main).getApp("com.example.maps").getSentence());
    }

    /** Installs a package whose activity the launcher lists. */
    private static void installApp(String packageName, String label) {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        pm.installPackage(info);
        ComponentName activity = new ComponentName(packageName, packageName + ".Main");
        pm.addActivityIfNotPresent(activity);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(activity, launcher);
    }

    /**
     * Scrolls each position into view and skips rows that lack the view, such as action or refresh
     * rows; if no row matches, it throws an AssertionError naming the value.
     */
    private static View findRow(RecyclerView list, int id, String value) {
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = Screens.row(list, i);
            if (row.findViewById(id) != null && value.equals(Screens.text(row, id))) return row;
        }
        throw new AssertionError("no row with " + value);
    }
}
