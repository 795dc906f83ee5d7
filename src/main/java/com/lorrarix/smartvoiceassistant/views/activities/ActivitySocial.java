/*
 * Activity with no behavior: onCreate only calls the superclass, and the static
 * clearBroadcastReceiver and close do nothing.
 */
package com.lorrarix.smartvoiceassistant.views.activities;

import android.app.Activity;
import android.os.Bundle;

public class ActivitySocial extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public static void clearBroadcastReceiver() {
    }

    public static void close() {
    }
}
