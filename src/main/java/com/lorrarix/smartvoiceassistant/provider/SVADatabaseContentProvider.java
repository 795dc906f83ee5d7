/*
 * Read-only content provider over the database managed by DbHandler, exposing its commands,
 * contacts and apps tables. A static UriMatcher maps each table path under AUTHORITY to codes 1, 2
 * and 3; query turns the code into a table for SQLiteQueryBuilder and returns the resulting
 * cursor. onCreate must have run so dbHandler is set before any query. Insert, update and delete
 * always throw IllegalStateException.
 */
package com.lorrarix.smartvoiceassistant.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.util.Log;

import com.lorrarix.smartvoiceassistant.service.database.DbHandler;

/**
 * Content provider to be used for external import of this database from others installed
 * "SVA" compatible apps.
 */
public class SVADatabaseContentProvider extends ContentProvider {

    public static final String AUTHORITY = "com.lorrarix.smartvoiceassistant.provider.SVADatabaseContentProvider";
    /**
     * Same string as AUTHORITY; the PRO value differs only by the .pro segment, and neither of
     * these two is registered with the matcher.
     */
    public static final String AUTHORITY_SVA_FREE = "com.lorrarix.smartvoiceassistant.provider.SVADatabaseContentProvider";
    public static final String AUTHORITY_SVA_PRO = "com.lorrarix.smartvoiceassistant.pro.provider.SVADatabaseContentProvider";
    public static final String COMMANDS_TABLE = "commands_table";
    public static final String CONTACTS_TABLE = "contacts_table";
    public static final String APPS_TABLE = "apps_table";

    private static final UriMatcher uriMatcher;
    private DbHandler dbHandler;

    static {

        // NO_MATCH makes match return -1 for any URI not added below, for example another
        // authority or an action_table path.
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(AUTHORITY, COMMANDS_TABLE, 1);
        uriMatcher.addURI(AUTHORITY, CONTACTS_TABLE, 2);
        uriMatcher.addURI(AUTHORITY, APPS_TABLE,3);
    }

    @Override
    public boolean onCreate() {
        dbHandler = new DbHandler(getContext());
        return true;
    }

    @Nullable
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

        Cursor cursor = null;

        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();

        int uriMatch = uriMatcher.match(uri);

        // Opened before the code is checked, so an unknown URI still opens the readable database
        // before the exception is thrown.
        SQLiteDatabase dbReadable = dbHandler.getReadableDatabase();

        switch (uriMatch) {
            case 1:
                queryBuilder.setTables(COMMANDS_TABLE);
                break;
            case 2:
                queryBuilder.setTables(CONTACTS_TABLE);
                break;
            case 3:
                queryBuilder.setTables(APPS_TABLE);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI");
        }
        try {
            // Group-by and having are null, so rows come back filtered only by the caller's
            // selection and ordered by sortOrder.
            cursor = queryBuilder.query(dbReadable,
                    projection,
                    selection,
                    selectionArgs,
                    null,
                    null,
                    sortOrder);

            // Ties the cursor to the caller's URI, so a change notified on that URI reaches
            // observers of this cursor.
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
        } catch (SQLiteException e) {
            // An SQLite error is logged and null is returned as the cursor.
            Log.e("SVADbContentProvider", "Error occured while executing query", e);
        }
        return cursor;
    }

    @Nullable
    @Override
    public String getType(Uri uri) {

        String contentType = null;

        // Returns the bare table name for a known path and null for anything else, since the
        // switch has no default.
        switch (uriMatcher.match(uri)) {
            case 1:
                contentType = COMMANDS_TABLE;
                break;
            case 2:
                contentType = CONTACTS_TABLE;
                break;
            case 3:
                contentType = APPS_TABLE;
                break;
        }
        return contentType;
    }

    @Nullable
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new IllegalStateException("insert is not supported");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new IllegalStateException("delete is not supported");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new IllegalStateException("update is not supported");
    }


}
