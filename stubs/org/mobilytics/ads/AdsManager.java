// Stand-in for the Mobilytics ads SDK (not the real library). It never touches the network,
// never loads or plays an ad, never calls a listener, and no ad is ever ready.
package org.mobilytics.ads;

import android.app.Activity;

public final class AdsManager {

    private static AdsManager instance;

    private AdsManager() {
    }

    public static synchronized AdsManager getInstance() {
        if (instance == null) {
            instance = new AdsManager();
        }
        return instance;
    }

    /** Does nothing; the listener is not called. */
    public void initSdks(Activity activity, InitSdksListener listener) {
    }

    /** Does nothing; the listener is not called. */
    public void loadAds(Activity activity, LoadAdsListener listener) {
    }

    public boolean isAdReady() {
        return false;
    }

    /** Plays nothing; the listener is not called. */
    public void playAd(PlayAdListener listener) {
    }

    public void onStart(Activity activity) {
    }

    public void onResume(Activity activity) {
    }

    public void onPause(Activity activity) {
    }

    public void onStop(Activity activity) {
    }

    public void onDestroy(Activity activity) {
    }
}
