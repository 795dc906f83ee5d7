/*
 * Holds custom permission name strings, nested in a permission class so callers write
 * Manifest.permission.READ_CONTACTS; three use an sva prefix, the fourth the package name.
 */
package com.lorrarix.smartvoiceassistant;

/**
 * Custom permission names used by the app.
 */
public final class Manifest {
    public static final class permission {
        public static final String READ_CONTACTS="sva.permission.READ_CONTACTS";
        public static final String READ_ACTIONS="sva.permission.READ_ACTIONS";
        public static final String READ_DATABASE="sva.permission.READ_DATABASE";
        public static final String C2D_MESSAGE="com.lorrarix.smartvoiceassistant.permission.C2D_MESSAGE";
    }
}
