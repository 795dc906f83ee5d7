/*
 * Stores actions in a single table of their own database file, Actions.db, and reads them back as
 * ObjectAction values. Each method opens the database, runs one statement and closes it. Lookups
 * match with LIKE on quoted text, deletes bind exact values, and getAllActions returns every row
 * in a fixed order by the length and text of commands and whats. Unlike the other handlers,
 * getAllActions and the delete methods catch nothing, so their errors reach the caller.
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
import com.lorrarix.smartvoiceassistant.model.ObjectAction;
import com.lorrarix.smartvoiceassistant.util.CommonUtils;

import java.util.ArrayList;
import java.util.List;

public class DbHandlerAction extends SQLiteOpenHelper {

    Context context;

    public DbHandlerAction(Context context) {
        super(context, "Actions.db", null, 1);
        this.context = context;
    }

    // Escapes quotes so the value stays a single SQL string literal
    private static String quote(String value) {
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            // A failed creation is logged at debug level without the exception.
            String CREATE_ACTION_TABLE = "CREATE TABLE action_table(_id INTEGER PRIMARY KEY,command TEXT,commands TEXT,what TEXT,whats TEXT)";
            db.execSQL(CREATE_ACTION_TABLE);
        } catch (Exception e) {
            Log.d("DbHandlerAction", "cannot create table");
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Upgrading discards every stored action instead of migrating it.
        db.execSQL("DROP TABLE IF EXISTS " + "action_table");
        onCreate(db);
    }

    public void addAction(ObjectAction action) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("command", action.getCommand());
        values.put("commands", action.getCommandS());
        values.put("what", action.getWhat());
        values.put("whats", action.getWhatS());

        db.insert("action_table", null, values);

        db.close();
    }

    /**
     * Reads columns by position 0 to 4, so it needs the order _id, command, commands, what, whats.
     * Both the explicit projection in queryAction and SELECT * in getAllActions give that order.
     * The _id is read as text and parsed, and any failure, such as a null _id, is logged and
     * yields null.
     */
    private ObjectAction readActionFromCursor(Cursor cursor) {

        ObjectAction action = null;

        try{
            action = new ObjectAction(Integer.parseInt(cursor.getString(0)),
                    cursor.getString(1),
                    cursor.getString(2),
                    cursor.getString(3),
                    cursor.getString(4));
        } catch(Exception e) {
            Log.w("DbHandlerAction", "Cannot retrieve action from cursor", e);
        }

        return action;
    }

    /**
     * filter is a WHERE clause without the keyword. Any exception sets the container to null, so
     * the caller gets null instead of a value read before the failure.
     */
    private ObjectAction queryAction(String filter) {

        final ObjContainer<ObjectAction> container = new ObjContainer<>();
        SQLiteDatabase db = this.getReadableDatabase();

        try {

            Cursor cursor = db.query("action_table",
                    new String[]{"_id", "command", "commands", "what", "whats"},
                    filter, null, null, null, null);

            CommonUtils.iterateOnceCursor(cursor, new CommonUtils.CursorIterator() {
                @Override
                public boolean iterate(Cursor cursor) {
                    ObjectAction action = readActionFromCursor(cursor);
                    container.assign(action);
                    return true;
                }
            });
        } catch (Exception e) {
            container.assign(null);
        }

        db.close();
        return container.get();
    }


    public ObjectAction getAction(int id) {
        // The id is an int, so it goes into the clause unquoted.
        return queryAction("_id=" + String.valueOf(id));
    }

    public ObjectAction getAction(String command) {
        // LIKE ignores ASCII case and treats % and _ in the command as wildcards.
        return queryAction("command LIKE " + quote(command));
    }

    public ObjectAction getAction(String command, String what) {
        return queryAction("command LIKE " + quote(command) + " AND what LIKE " + quote(what));
    }

    public List<ObjectAction> getAllActions() {
        final List<ObjectAction> actions = new ArrayList<ObjectAction>();
        // Longer commands values come first, then text order among equal lengths, then the same
        // two rules for whats. A 10-character commands value precedes a 4-character one, and
        // "abcd" precedes "abce".
        String selectQuery = "SELECT * FROM action_table ORDER BY LENGTH(commands) DESC, commands ASC, LENGTH(whats) DESC, whats ASC";

        SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.rawQuery(selectQuery, null);
        CommonUtils.iterateCursor(cursor, new CommonUtils.CursorIterator() {
            @Override
            public boolean iterate(Cursor cursor) {
                ObjectAction action = readActionFromCursor(cursor);
                if(action != null) {
                    actions.add(action);
                }
                return true;
            }
        });

        db.close();
        return actions;
    }

    public void deleteAction(String command) {
        SQLiteDatabase db = this.getWritableDatabase();

        // Bound values compare exactly and case-sensitively, unlike the LIKE lookups.
        db.delete("action_table", "command=?", new String[]{command});
        db.close();
    }

    public void deleteActionByWhat(String what) {
        SQLiteDatabase db = this.getWritableDatabase();

        db.delete("action_table", "what=?", new String[]{what});
        db.close();
    }

    public void deleteAction(String command, String what) {
        SQLiteDatabase db = this.getWritableDatabase();

        // Deletes only rows where both command and what match exactly.
        db.delete("action_table", "command=? AND what=?", new String[]{command, what});
        db.close();
    }

    //Deleting all the actions
    public void deleteActions() {
        SQLiteDatabase db = this.getWritableDatabase();

        // onCreate succeeds here because action_table is the only table and has just been dropped.
        db.execSQL("DROP TABLE IF EXISTS " + "action_table");
        onCreate(db);

        db.close();
    }
}
