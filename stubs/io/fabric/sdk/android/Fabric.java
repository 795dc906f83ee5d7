// Stand-in for the Fabric SDK (not the real library): starts nothing, no network.
package io.fabric.sdk.android;

import android.content.Context;

/**
 * with returns nothing here, unlike Fabric, whose with returns the Fabric instance.
 */
public final class Fabric {

    private Fabric() {
    }

    public static void with(Context context, Object... kits) {
    }
}
