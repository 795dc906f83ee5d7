// Stand-in for the Crashlytics SDK (not the real library): reports nothing, no network.
package com.crashlytics.android;

public class Crashlytics {

    public Crashlytics() {
    }
}
