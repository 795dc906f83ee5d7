// Stand-in for the OffersRing SDK (not the real library): the listener this app implements.
package com.orsdk.offersrings.appwall;

public interface AppWallListener {

    void onAppWallReady();

    void onError(Throwable throwable);

    void onAdClicked(String s);

    void onAdOpened(String s);

    void onAdDismissed(String s);

    void onAppWallClosed();
}
