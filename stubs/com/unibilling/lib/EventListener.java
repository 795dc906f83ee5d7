// Stand-in for the UniBilling SDK (not the real library): the listener this app implements.
package com.unibilling.lib;

public interface EventListener {

    void onProStatusChanged();

    void onProAvailabilityChanged();
}
