// Stand-in for the Unity Ads SDK (not the real library). It never touches the network, never
// calls the listener, is never ready and never shows an ad.
package com.unity3d.ads;

import android.app.Activity;

public final class UnityAds {

    /** Named in the listener signature only; the app uses no constant of it. */
    public enum FinishState {
    }

    /** Named in the listener signature only; the app uses no constant of it. */
    public enum UnityAdsError {
    }

    private UnityAds() {
    }

    /** Does nothing; the listener is not called. */
    public static void initialize(Activity activity, String gameId, IUnityAdsListener listener) {
    }

    public static boolean isReady() {
        return false;
    }

    /** Shows nothing. */
    public static void show(Activity activity) {
    }
}
