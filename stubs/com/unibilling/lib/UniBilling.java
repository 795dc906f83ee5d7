// Stand-in for the UniBilling SDK (not the real library). It has only the members this app
// calls, never touches the network or a billing service, and reports the user as not pro.
package com.unibilling.lib;

import android.app.Activity;
import android.content.Context;

public final class UniBilling {

    private static boolean pro;

    private UniBilling() {
    }

    public static void init(Context context) {
    }

    /** False unless a test has called {@link #setProForTest(boolean)}. */
    public static boolean isPro() {
        return pro;
    }

    public static void onStartActivity(Activity activity) {
    }

    public static void onStopActivity(Activity activity) {
    }

    /** Test-only hook; this stand-in never calls it itself. */
    public static void setProForTest(boolean value) {
        pro = value;
    }
}
