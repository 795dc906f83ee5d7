/*
 * Mutable key and sentence pair for a stored command, with a factory that reads one from a
 * database cursor row.
 */
package com.lorrarix.smartvoiceassistant.model;

import android.database.Cursor;
import android.util.Log;

/**
 * Object command class
 */

public class ObjectCommand {

    private String key;
    private String sentence;

    public ObjectCommand(String key, String sentence){
        this.key = key;
        this.sentence = sentence;
    }

    public String getKey() {
        return this.key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getSentence() {
        return this.sentence;
    }

    public void setSentence(String sentence) {
        this.sentence = sentence;
    }

    /**
     * Reads column 1 as key and column 2 as sentence; on any exception, such as a closed cursor or
     * a missing column, it logs a warning and returns null.
     */
    public static ObjectCommand getCommandFromCursor(Cursor cursor) {
        ObjectCommand command = null;
        try {
            command = new ObjectCommand(cursor.getString(1), cursor.getString(2));
        }catch(Exception e){
            Log.w("ObjectCommand","Cannot retrieve object from cursor",e);
        }
        return command;
    }

}
