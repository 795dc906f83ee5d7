/*
 * Cursor-walking helpers and small callback interfaces. iterateCursor passes each row to a
 * CursorIterator until the rows run out or the callback returns false, while iterateOnceCursor
 * passes only the first row; both close the cursor afterwards and do nothing on null.
 * ListBuildingCursorIterator always returns true, so iterateCursor collects every non-null build
 * result into its list.
 */
package com.lorrarix.smartvoiceassistant.util;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

public class CommonUtils {
    public static void iterateCursor(Cursor cursor, CursorIterator it) {
        if (cursor != null) {
            // The loop body is empty: moveToNext advances the row, and a false from iterate stops
            // early.
            while (cursor.moveToNext() && it.iterate(cursor))
                ;
            cursor.close();
        }
    }

    public static void iterateOnceCursor(Cursor cursor, CursorIterator it) {
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                it.iterate(cursor);
            }
            cursor.close();
        }
    }

    public abstract static class ListBuildingCursorIterator<T> implements CursorIterator {
        private List<T> list = new ArrayList<T>();

        @Override
        public boolean iterate(Cursor cursor) {
            T object = build(cursor);
            if (object != null) {
                list.add(object);
            }
            // Returning true keeps iterateCursor reading until the last row.
            return true;
        }

        public List<T> getList() {
            return list;
        }

        public abstract T build(Cursor cursor);
    }

    public interface CursorIterator {
        public boolean iterate(Cursor cursor);
    }

    public interface Consumer<T> {
        public void consume(T obj);
    }

    public interface Function<A, R> {
        public R apply(A obj);
    }
}
