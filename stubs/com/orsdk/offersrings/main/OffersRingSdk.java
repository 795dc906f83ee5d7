// Stand-in for the OffersRing SDK (not the real library). It loads nothing, never touches the
// network, never calls the listener and never shows an app wall.
package com.orsdk.offersrings.main;

import android.app.Activity;
import android.content.Context;

import com.orsdk.offersrings.appwall.AppWallAdsRequest;
import com.orsdk.offersrings.appwall.AppWallListener;

public class OffersRingSdk {

    public OffersRingSdk(String appId, Context context) {
    }

    /** Does nothing: the app wall never becomes ready, so the listener is not called. */
    public void loadAppWall(Activity activity, AppWallAdsRequest request, AppWallListener listener) {
    }

    /** Shows nothing. */
    public void showAppWall() {
    }
}
