// Stand-in for the Mobilytics ads SDK (not the real library): the listener this app implements.
package org.mobilytics.ads;

public interface PlayAdListener {

    void onStart();

    void onAdError(String error);

    void onAdComplete();

    void onAdClose();

    void onAdClick();
}
