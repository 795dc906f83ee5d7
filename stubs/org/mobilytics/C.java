// Stand-in for the Mobilytics SDK (not the real library): starts nothing, no network.
package org.mobilytics;

import android.content.Context;

public final class C {

    private C() {
    }

    public static void initialize(Context context, boolean flag) {
    }

    public static void setPaused(Context context, boolean paused) {
    }
}
