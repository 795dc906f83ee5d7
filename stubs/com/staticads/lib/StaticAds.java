// Stand-in for the StaticAds SDK (not the real library). Compile-time/test stand-in only:
// it has only the members this app calls, never touches the network and never shows an ad.
package com.staticads.lib;

import android.app.Activity;
import android.content.Context;

import java.util.List;

public final class StaticAds {

    private StaticAds() {
    }

    public static void init(List<String> bannerPlacements, List<String> interstitialPlacements,
            Context context) {
    }

    public static void onCreateActivity(Activity activity) {
    }

    public static void onStartActivity(Activity activity) {
    }

    public static void onStopActivity(Activity activity) {
    }

    public static void onDestroyActivity(Activity activity) {
    }

    /** Places nothing: no banner is ever shown. */
    public static void placeBanner(Activity activity, String placement, BannerPosition position) {
    }

    public static void enableAds() {
    }

    public static void disableAds() {
    }

    /** Shows nothing: no interstitial is ever shown. */
    public static void showInterstitial(String placement) {
    }
}
