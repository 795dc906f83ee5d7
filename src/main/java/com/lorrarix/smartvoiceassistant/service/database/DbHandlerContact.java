/*
 * Stores contacts in contacts_table of its own database file, Contacts.db, with the same columns
 * and queries as the contact part of DbHandler. Because it is a separate file, rows written
 * through one helper are not seen by the other. Each method opens the database, runs one statement
 * and closes it. Name and number lookups use LIKE on quoted text, deletes bind exact values, and
 * read or delete errors are logged and not thrown.
 */
package com.lorrarix.smartvoiceassistant.service.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.lorrarix.smartvoiceassistant.model.ObjContainer;
import com.lorrarix.smartvoiceassistant.model.ObjectContact;
import com.lorrarix.smartvoiceassistant.util.CommonUtils;

import java.util.ArrayList;

public class DbHandlerContact extends SQLiteOpenHelper {

    /**
     * Public constant naming the database file this helper creates and opens.
     */
    public static final String DBNAME="Contacts.db";

    Context context;

    public DbHandlerContact(Context context) {
        super(context, DBNAME, null , 1);
        this.context = context;
    }

    // Escapes quotes so the value stays a single SQL string literal
    private static String quote(String value) {
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            String CREATE_CONTACTS_TABLE = "CREATE TABLE contacts_table(_id INTEGER PRIMARY KEY,name TEXT,number TEXT,key TEXT)";
            db.execSQL(CREATE_CONTACTS_TABLE);
        } catch (Exception e) {
            Log.d("DbHandlerContact","cannot create table");
        }
    }


    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Upgrading drops and recreates the table, so stored contacts are lost.
        db.execSQL("DROP TABLE IF EXISTS " + "contacts_table");
        onCreate(db);
    }

    public void addContact(ObjectContact contact) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("name", contact.getName());
        values.put("number", contact.getNumber());
        // The contact's sentence is stored in the column named key.
        values.put("key", contact.getSentence());

        db.insert("contacts_table", null, values);
        db.close();
    }

    public ObjectContact getContact(int id) {
        // The id is an int, so it goes into the clause unquoted.
        return getContactBySelection("_id=" + String.valueOf(id));
    }

    /**
     * where is a WHERE clause without the keyword. The callback assigns each converted row to the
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
            Log.e("DbHandlerContact", "Cannot read contact from database", e);
        }

        db.close();
        return container.get();
    }

    public ObjectContact getContactNo(String no) {
        // LIKE ignores ASCII case and treats % and _ in the number as wildcards, so a stored "555"
        // is found only by "555" or by a pattern such as "5%".
        return getContactBySelection("number LIKE " + quote(no));
    }

    public ObjectContact getContact(String name) {
        return getContactBySelection("name LIKE " + quote(name));
    }

    public ArrayList<ObjectContact> getAllContactsByLength() {
        // Longest key first, where key holds the sentence: a 9-character sentence comes before a
        // 3-character one.
        String selectQuery = "SELECT * FROM contacts_table ORDER BY LENGTH(key) DESC";
        return queryContacts(selectQuery);
    }

    public ArrayList<ObjectContact> getAllContactsByName() {
        String selectQuery = "SELECT * FROM contacts_table ORDER BY name";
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
            Log.w("DbHandlerContact", "Exception while getting contact", e);
        }

        db.close();
        return contacts;
    }

    /**
     * Bound values make the match exact and case-sensitive, unlike the LIKE lookups; errors are
     * logged and not thrown.
     */
    private void deleteContactRows(String where, String[] params) {

        try {
            SQLiteDatabase db = this.getWritableDatabase();
            db.delete("contacts_table", where, params);
            db.close();
        } catch (Exception e) {
            Log.w("DbHandlerContact", "Cannot delete contact", e);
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

        // contacts_table is the only table, so the create in onCreate succeeds right after the
        // drop and leaves an empty table.
        db.execSQL("DROP TABLE IF EXISTS " + "contacts_table");
        onCreate(db);

        db.close();
    }

}
