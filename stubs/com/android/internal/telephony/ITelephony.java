// Stand-in for the device's hidden telephony interface (not the real one), compile-time only:
// android-all (SDK 35) holds ITelephony without endCall(). On a device the framework's own
// class is loaded instead. endCall() keeps the hidden method's shape (boolean, RemoteException)
// so the compiled call links to it; the app ignores the result and catches Exception.
package com.android.internal.telephony;

import android.os.RemoteException;

public interface ITelephony {

    boolean endCall() throws RemoteException;
}
