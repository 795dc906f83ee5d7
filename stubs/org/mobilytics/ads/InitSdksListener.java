// Stand-in for the Mobilytics ads SDK (not the real library): the listener this app implements.
package org.mobilytics.ads;

public interface InitSdksListener {

    void onInitResult(int statusCode);

    void onError(String error);
}
