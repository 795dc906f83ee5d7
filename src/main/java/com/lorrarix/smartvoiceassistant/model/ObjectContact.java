/*
 * Holds one contact as a name, a number, the spoken sentence that selects it, and a row id. Only
 * the sentence can change after construction. getContactFromCursor maps a contacts_table cursor
 * positioned on a row into this object, parsing the id column from its string form.
 */
package com.lorrarix.smartvoiceassistant.model;

import android.database.Cursor;
import android.util.Log;

/**
 * Object contact class: a contact's name and number with the sentence that calls it
 */

public class ObjectContact {

    private int id;
    private String name;
    private String number;
    private String sentence;

    public ObjectContact(int id, String name, String number, String sentence){
        this(name, number, sentence);
        this.id = id;
    }

    public ObjectContact(String name, String number, String sentence){
        this.name = name;
        this.number = number;
        this.sentence = sentence;
    }

    public String getName() {
        return this.name;
    }

    public String getNumber() {
        return this.number;
    }

    public String getSentence() {
        return this.sentence;
    }

    public void setSentence(String sentence) {
        this.sentence = sentence;
    }

    /**
     * Reads a contacts_table row (_id, name, number, key); the key column holds the sentence. Any
     * failure is logged and null is returned.
     */
    public static ObjectContact getContactFromCursor(Cursor cursor) {
        ObjectContact contact = null;
        try {
            // The cursor must already be on a row. Column 0 is read as a string and parsed, so a
            // non-numeric id throws NumberFormatException. The catch turns that into a null
            // result, the same as a cursor that is not on a row.
            contact = new ObjectContact(Integer.parseInt(cursor.getString(0)), cursor.getString(1),
                    cursor.getString(2), cursor.getString(3));
        }catch(Exception e){
            Log.w("ObjectContact","Cannot retrieve object from cursor",e);
        }
        return contact;
    }

}
