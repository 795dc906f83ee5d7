// Stand-in for the Mobilytics SDK (not the real library): logs nothing.
package org.mobilytics.core;

public final class DebugLog {

    private DebugLog() {
    }

    public static void showLog(boolean show) {
    }
}
