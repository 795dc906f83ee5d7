/*
 * Stores voice commands, contacts and app entries in three tables of one SQLite database and turns
 * their rows back into model objects. Each public method opens the database through the
 * SQLiteOpenHelper, runs one statement and closes it again, so no connection is kept between
 * calls. Text lookups go through quote and LIKE, while deletes bind values to ? placeholders and
 * compare exactly. Most read failures are logged and give back null or a list of the rows read so
 * far. App rows are converted together with a shared drawable cache.
 */
package com.lorrarix.smartvoiceassistant.service.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.lorrarix.smartvoiceassistant.model.ObjContainer;
import com.lorrarix.smartvoiceassistant.model.ObjectApplication;
import com.lorrarix.smartvoiceassistant.model.ObjectCommand;
import com.lorrarix.smartvoiceassistant.model.ObjectContact;
import com.lorrarix.smartvoiceassistant.util.CommonUtils;

import java.util.ArrayList;
import java.util.List;

public class DbHandler extends SQLiteOpenHelper {

    Context context;
    /**
     * Drawable cache kept in the "AppIconCache" cache subfolder and passed to
     * ObjectApplication.getAppFromCursor for every app row read.
     */
    private CacheStorage<Drawable> iconCache;

    public DbHandler(Context context) {
        // Database file name and schema version 1; raising the version makes onUpgrade drop all
        // three tables, and their rows with them.
        super(context, "DatabaseSVA.db", null, 1);

        this.context = context;
        DrawableCacheConverter converter = new DrawableCacheConverter(context);
        DrawableCacheBuilder  builder = new DrawableCacheBuilder(context);
        this.iconCache = new CacheStorage<>(context, "AppIconCache", builder, converter);
    }

    // Escapes quotes so the value stays a single SQL string literal
    private static String quote(String value) {
        // String.valueOf turns a null argument into the text null, so the resulting literal is
        // 'null' and not SQL NULL.
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Each table is created in its own try block, so a failure on one, such as a table that
        // already exists, is logged without stopping the others. The delete-all methods depend on
        // this: they call onCreate to rebuild one table while the other two still exist.
        try {
            String CREATE_COMMANDS_TABLE = "CREATE TABLE commands_table(_id INTEGER PRIMARY KEY,key TEXT,sentence TEXT)";
            db.execSQL(CREATE_COMMANDS_TABLE);
        } catch (Exception e) {
            Log.w("DbHandler", "cannot create command table", e);
        }

        try {
            String CREATE_CONTACTS_TABLE = "CREATE TABLE contacts_table(_id INTEGER PRIMARY KEY,name TEXT,number TEXT,key TEXT)";
            db.execSQL(CREATE_CONTACTS_TABLE);
        } catch (Exception e) {
            Log.w("DbHandler", "cannot create contact table", e);
        }

        try {
            String CREATE_APPS_TABLE = "CREATE TABLE apps_table(_id INTEGER PRIMARY KEY,link TEXT, sentence TEXT, name TEXT)";
            db.execSQL(CREATE_APPS_TABLE);
        } catch (Exception e) {
            Log.w("DbHandler", "cannot create app table", e);
        }
    }


    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // No data is migrated; every table is dropped and recreated empty.
        db.execSQL("DROP TABLE IF EXISTS commands_table");
        db.execSQL("DROP TABLE IF EXISTS contacts_table");
        db.execSQL("DROP TABLE IF EXISTS apps_table");
        onCreate(db);
    }

    public void addCommand(ObjectCommand objectCommand) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("key", objectCommand.getKey());
        values.put("sentence", objectCommand.getSentence());

        // SQLiteDatabase.insert reports failure by returning -1 instead of throwing, and that
        // value is not used here.
        db.insert("commands_table", null, values);
        db.close();
    }

    public ObjectCommand getCommand(String key) {
        // SQLite LIKE compares ASCII letters without regard to case, and % or _ inside the value
        // act as wildcards, so "Call" finds a row whose key is "call".
        return queryCommand("key LIKE " + quote(key));
    }

    public ObjectCommand getCommand(String key, String sentence) {
        return queryCommand("key LIKE " + quote(key) + " AND sentence LIKE " + quote(sentence));
    }

    public List<ObjectCommand> getCommands(String key) {
        return getAllCommandsBySelection("SELECT * FROM commands_table WHERE key LIKE " + quote(key));
    }

    /**
     * filter is a WHERE clause without the keyword, handed to SQLiteDatabase.query. The callback
     * converts the cursor row with ObjectCommand.getCommandFromCursor and assigns it to the
     * container, whose content is returned after the database is closed. A query exception is
     * logged, and the container is returned as it stands.
     */
    private ObjectCommand queryCommand(String filter) {

        SQLiteDatabase db = this.getReadableDatabase();
        final ObjContainer<ObjectCommand> container = new ObjContainer<>();

        try {

            Cursor cursor = db.query("commands_table",
                    new String[]{"_id", "key", "sentence"},
                    filter, null, null, null, null);

            CommonUtils.iterateOnceCursor(cursor, new CommonUtils.CursorIterator() {
                @Override
                public boolean iterate(Cursor cursor) {
                    ObjectCommand command = ObjectCommand.getCommandFromCursor(cursor);
                    container.assign(command);
                    return true;
                }
            });

        } catch (Exception e) {
            Log.w("DbHandler", "Exception while getting command", e);
        }

        db.close();
        return container.get();
    }

    /**
     * Runs whatever full SQL statement it is given, so the caller chooses the filter and the
     * order. Rows that getCommandFromCursor turns into null are skipped. An exception is logged
     * and ends the scan, and the rows gathered up to that point are returned.
     */
    public List<ObjectCommand> getAllCommandsBySelection(final String sql) {
        final List<ObjectCommand> commands = new ArrayList<ObjectCommand>();
        SQLiteDatabase db = this.getReadableDatabase();

        try {
            Cursor cursor = db.rawQuery(sql, null);
            CommonUtils.iterateCursor(cursor, new CommonUtils.CursorIterator() {
                @Override
                public boolean iterate(Cursor cursor) {
                    ObjectCommand command = ObjectCommand.getCommandFromCursor(cursor);
                    if(command != null) {
                        commands.add(command);
                        Log.d("DbHandler", command.getKey() + " " + command.getSentence());
                    }
                    return true;
                }
            });
        } catch (Exception e) {
            Log.w("DbHandler", "Exception while getting commands", e);
        }

        db.close();
        return commands;
    }

    public List<ObjectCommand> getAllCommandsByLength() {
        // Longest sentence first: a 12-character sentence is listed before a 5-character one, and
        // rows of equal length come in no defined order.
        String selectQuery = "SELECT * FROM commands_table ORDER BY LENGTH(sentence) DESC";
        return getAllCommandsBySelection(selectQuery);
    }

    public List<ObjectCommand> getAllCommandsByName() {
        String selectQuery = "SELECT * FROM commands_table ORDER BY sentence";
        return getAllCommandsBySelection(selectQuery);
    }

    /**
     * Values are bound to the ? placeholders, so matching is exact and case-sensitive, unlike the
     * LIKE lookups: deleteCommand("Call") does not remove a row whose key is "call". Errors,
     * including a failure to open the database, are logged and not thrown.
     */
    private void deleteCommandRows(String where, String[] params) {

        try {
            SQLiteDatabase db = this.getWritableDatabase();
            db.delete("commands_table", where, params);
            db.close();
        } catch (Exception e) {
            Log.w("DbHandler", "Cannot delete command", e);
        }
    }


    public void deleteCommand(String key) {
        deleteCommandRows("key=?", new String[]{key});
    }

    public void deleteCommandBySentence(String sentence) {
        deleteCommandRows("sentence=?", new String[]{sentence});
    }

    public void deleteCommand(ObjectCommand delLine) {
        deleteCommandRows("key=? AND sentence=?", new String[]{delLine.getKey(), delLine.getSentence()});
    }

    /**
     * Drops and recreates commands_table, which removes every command. onCreate also tries to
     * create the other two tables, and because they already exist those attempts fail and are only
     * logged.
     */
    public void deleteCommands() {
        SQLiteDatabase db = this.getWritableDatabase();

        db.execSQL("DROP TABLE IF EXISTS commands_table");
        onCreate(db);

        db.close();
    }

    /**
     * True only when a row with this sentence belongs to a different key. With a stored row (call,
     * "ring home"), ("call", "ring home") gives false because the row's own key is excluded, while
     * ("text", "ring home") gives true.
     */
    public boolean isCommandSentenceInUse(String key, String sentence) {
        String selectQuery = "SELECT * FROM commands_table WHERE sentence LIKE " + quote(sentence) + " AND key NOT LIKE " + quote(key);
        List<ObjectCommand> allCommand = getAllCommandsBySelection(selectQuery);
        return !allCommand.isEmpty();
    }


    public void addContact(ObjectContact objectContact) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("name", objectContact.getName());
        values.put("number", objectContact.getNumber());
        // The contact's sentence is stored in the column named key.
        values.put("key", objectContact.getSentence());

        db.insert("contacts_table", null, values);
        db.close();
    }

    public ObjectContact getContact(int id) {
        // The id is an int written straight into the clause, so it needs no quoting.
        return getContactBySelection("_id=" + String.valueOf(id));
    }

    /**
     * Works like queryCommand on contacts_table: the callback assigns the converted row to the
     * container, and a query exception is logged at error level while the container is returned as
     * it stands.
     */
    public ObjectContact getContactBySelection(String where) {

        final ObjContainer<ObjectContact> container = new ObjContainer<>();
        SQLiteDatabase db = this.getReadableDatabase();

        try {

            Cursor cursor = db.query("contacts_table",
                    new String[]{"_id", "name", "number", "key"},
                    where, null, null, null, null);

            CommonUtils.iterateOnceCursor(cursor, new CommonUtils.CursorIterator() {
                @Override
                public boolean iterate(Cursor cursor) {
                    ObjectContact contact = ObjectContact.getContactFromCursor(cursor);
                    container.assign(contact);
                    return true;
                }
            });
        } catch (Exception e) {
            Log.e("DbHandler", "Cannot read contact from database", e);
        }

        db.close();
        return container.get();
    }

    public ObjectContact getContactNo(String no) {
        return getContactBySelection("number LIKE " + quote(no));
    }

    public List<ObjectContact> getContactsNo(String no) {
        return queryContacts( "SELECT * FROM contacts_table WHERE number LIKE " + quote(no));
    }

    public ObjectContact getContact(String name) {
        return getContactBySelection("name LIKE " + quote(name));
    }

    public ArrayList<ObjectContact> getAllContactsByLength() {
        String selectQuery = "SELECT * FROM contacts_table ORDER BY LENGTH(key) DESC";
        return queryContacts(selectQuery);
    }

    public ArrayList<ObjectContact> getAllContactsByName() {
        String selectQuery = "SELECT * FROM contacts_table ORDER BY name";
        return queryContacts(selectQuery);
    }
    public ArrayList<ObjectContact> getAllUniqueContactsByName() {
        // GROUP BY number keeps one row per distinct number. When two names share a number, SQLite
        // decides which row's other columns appear, and the result is then sorted by name.
        String selectQuery = "SELECT * FROM contacts_table GROUP BY number" + " ORDER BY name";
        return queryContacts(selectQuery);
    }

    /**
     * Rows that getContactFromCursor turns into null are skipped; an exception is logged and the
     * contacts collected before it are returned.
     */
    private ArrayList<ObjectContact> queryContacts(String selectQuery) {
        SQLiteDatabase db = this.getReadableDatabase();

        final ArrayList<ObjectContact> contacts = new ArrayList<ObjectContact>();

        try {
            Cursor cursor = db.rawQuery(selectQuery, null);
            CommonUtils.iterateCursor(cursor, new CommonUtils.CursorIterator() {
                @Override
                public boolean iterate(Cursor cursor) {
                    ObjectContact objContact = ObjectContact.getContactFromCursor(cursor);
                    if (null != objContact) {
                        contacts.add(objContact);
                    }

                    return true;
                }
            });
        } catch(Exception e) {
            Log.w("DbHandler", "Exception while getting contact", e);
        }

        db.close();
        return contacts;
    }

    /**
     * Exact, case-sensitive deletes through bound values; errors are logged and not thrown.
     */
    private void deleteContactRows(String where, String[] params) {

        try {
            SQLiteDatabase db = this.getWritableDatabase();
            db.delete("contacts_table", where, params);
            db.close();
        } catch (Exception e) {
            Log.w("DbHandler", "Cannot delete contact", e);
        }
    }

    public void deleteContact(String name) {
        deleteContactRows("name=?", new String[]{name});
    }

    public void deleteContactNo(String number) {
        deleteContactRows("number=?", new String[]{number});
    }

    public void deleteContacts() {
        SQLiteDatabase db = this.getWritableDatabase();

        // Only contacts_table is emptied; recreating the other two tables in onCreate fails
        // harmlessly because they still exist.
        db.execSQL("DROP TABLE IF EXISTS contacts_table");
        onCreate(db);

        db.close();
    }

    public boolean isContactSentenceInUse(String number, String sentence) {
        // Matches on the key column, which holds the sentence, and excludes rows with this number.
        // A stored row (Ann, "555", "call ann") gives false for ("555", "call ann") and true for
        // ("777", "call ann").
        String selectQuery = "SELECT * FROM contacts_table WHERE key LIKE " + quote(sentence) + " AND number NOT LIKE " + quote(number);
        ArrayList<ObjectContact> allContact = queryContacts(selectQuery);
        return !allContact.isEmpty();
    }


    public void addApp(ObjectApplication objectApp) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("link", objectApp.getLink());
        values.put("sentence", objectApp.getSentence());
        values.put("name", objectApp.getName());

        db.insert("apps_table", null, values);
        db.close();
    }

    public ObjectApplication getApp(String link) {
        return queryApp("link LIKE " + quote(link));
    }

    public List<ObjectApplication> getApps(String link) {
        return queryApps("SELECT * FROM apps_table WHERE link LIKE " + quote(link));
    }

    public ObjectApplication getApp(String link, String sentence) {
        return queryApp("link LIKE " + quote(link) + " AND sentence LIKE " + quote(sentence));
    }

    /**
     * Same single-row pattern as queryCommand on apps_table, except that each row is converted
     * with the shared iconCache.
     */
    private ObjectApplication queryApp(String where) {

        final ObjContainer<ObjectApplication> container = new ObjContainer<>();
        SQLiteDatabase db = this.getReadableDatabase();

        try {
            Cursor cursor = db.query("apps_table",
                    new String[]{"_id", "link", "sentence", "name"},
                    where, null, null, null, null);

            CommonUtils.iterateOnceCursor(cursor, new CommonUtils.CursorIterator() {
                @Override
                public boolean iterate(Cursor cursor) {
                    ObjectApplication objectApp = ObjectApplication.getAppFromCursor(cursor, iconCache);
                    container.assign(objectApp);
                    return true;
                }
            });
        } catch (Exception e) {
            Log.w("DbHandler", "Exception while getting command", e);
        }

        db.close();
        return container.get();
    }

    public List<ObjectApplication> getAllAppsByLength() {
        // Longest sentence first, in the same way as getAllCommandsByLength.
        String selectQuery = "SELECT * FROM apps_table ORDER BY LENGTH(sentence) DESC";
        return queryApps(selectQuery);
    }

    public List<ObjectApplication> getAllAppsByName() {
        String selectQuery = "SELECT * FROM apps_table ORDER BY name";
        return queryApps(selectQuery);
    }

    public List<ObjectApplication> getAllUniqueAppsByName() {
        // One row per distinct link, with SQLite choosing which duplicate supplies the other
        // columns, sorted by name.
        String selectQuery = "SELECT * FROM apps_table GROUP BY link" + " ORDER BY name";
        return queryApps(selectQuery);
    }

    /**
     * Rows that getAppFromCursor turns into null are skipped; an exception is logged and the apps
     * read so far are returned.
     */
    private List<ObjectApplication> queryApps(String selectQuery) {
        SQLiteDatabase db = this.getReadableDatabase();

        final List<ObjectApplication> apps = new ArrayList<ObjectApplication>();

        try {
            Cursor cursor = db.rawQuery(selectQuery, null);
            CommonUtils.iterateCursor(cursor, new CommonUtils.CursorIterator(){
                @Override
                public boolean iterate(Cursor cursor) {
                    ObjectApplication objectApp = ObjectApplication.getAppFromCursor(cursor, iconCache);
                    if(null != objectApp) {
                        apps.add(objectApp);
                    }
                    return true;
                }
            });
        } catch (Exception e) {
            Log.w("DbHandler", "Exception while getting commands", e);
        }

        db.close();
        return apps;
    }

    /**
     * Exact, case-sensitive deletes through bound values; errors are logged and not thrown.
     */
    private void deleteAppRows(String where, String[] params) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            db.delete("apps_table", where, params);
            db.close();
        } catch (Exception e) {
            Log.w("DbHandler", "Cannot delete app", e);
        }
    }

    public void deleteApp(String link) {
        deleteAppRows("link=?", new String[]{link});
    }

    public void deleteAppBySentence(String sentence) {
        deleteAppRows("sentence=?", new String[]{sentence});
    }

    public void deleteApp(ObjectApplication delLine) {
        // Removes only rows whose link and sentence both equal the given app's values exactly.
        deleteAppRows("link=? AND sentence=?", new String[]{delLine.getLink(), delLine.getSentence()});
    }

    public void deleteApps() {
        SQLiteDatabase db = this.getWritableDatabase();

        // Only apps_table is emptied; recreating the other two tables in onCreate fails and is
        // logged.
        db.execSQL("DROP TABLE IF EXISTS apps_table");
        onCreate(db);

        db.close();
    }

    public boolean isAppSentenceInUse(String link, String sentence) {
        // True only when another link already uses this sentence; the given link's own rows never
        // count.
        String selectQuery = "SELECT * FROM apps_table WHERE sentence LIKE " + quote(sentence) + " AND link NOT LIKE " + quote(link);
        List<ObjectApplication> allApp = queryApps(selectQuery);
        return !allApp.isEmpty();
    }
}
