// Stand-in for the Mobilytics ads SDK (not the real library): the listener this app implements.
package org.mobilytics.ads;

public interface LoadAdsListener {

    void onLoadResult(int statusCode);

    void onError(String error);

    void onAdRequestResult(int statusCode, String placement);
}
