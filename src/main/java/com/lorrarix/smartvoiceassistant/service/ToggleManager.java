/*
 * Turns Wi-Fi, mobile data and Bluetooth on or off through the system services of the context
 * passed in. The Wi-Fi and Bluetooth methods read the current state first and act only when it
 * differs from the target. The mobile-data methods reach the connectivity manager's inner service
 * through reflection and call its setMobileDataEnabled method. They catch every exception and only
 * log it, so the caller gets no sign of success or failure.
 */
package com.lorrarix.smartvoiceassistant.service;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class ToggleManager  {

    private Context context;

    public ToggleManager(Context c) {
        context = c;
    }

    public void turnOnWifi() {
        Log.d("ToggleManager", "wifi on");
        WifiManager wm = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        // setWifiEnabled returns whether the request was accepted, and that result is ignored
        // here.
        if (!wm.isWifiEnabled()) wm.setWifiEnabled(true);
    }

    public void turnOffWifi() {
        Log.d("ToggleManager", "wifi off");
        WifiManager wm = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        if (wm.isWifiEnabled()) wm.setWifiEnabled(false);
    }

    public void turnOnMobileData() {
        Log.d("ToggleManager", "mobile on");
        try {
            ConnectivityManager dataManager;
            dataManager  = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Reads the connectivity manager's "mService" field; setAccessible is needed because
            // the field is not public.
            Field serviceField = Class.forName(dataManager.getClass().getName()).getDeclaredField("mService");
            serviceField.setAccessible(true);
            Object connectivityService = serviceField.get(dataManager);
            // Boolean.TYPE matches a primitive boolean parameter, so an overload taking a Boolean
            // object would not be found.
            Method dataMtd = Class.forName(connectivityService.getClass().getName())
                    .getDeclaredMethod("setMobileDataEnabled", Boolean.TYPE);
            dataMtd.setAccessible(true);
            // If the field or method is missing or refuses access, the exception goes to the catch
            // below and mobile data stays as it was.
            dataMtd.invoke(connectivityService, true);
        } catch (Exception e) {
            // Some problem accessible private API
            e.printStackTrace();
            Log.d("ToggleManager", "cannot turn on mobile data");
        }
    }

    public void turnOffMobileData() {
        Log.d("ToggleManager", "mobile off");
        try {
            ConnectivityManager dataManager;
            dataManager  = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            Field serviceField = Class.forName(dataManager.getClass().getName()).getDeclaredField("mService");
            serviceField.setAccessible(true);
            Object connectivityService = serviceField.get(dataManager);
            // Mirrors turnOnMobileData except that it passes false.
            Method dataMtd = Class.forName(connectivityService.getClass().getName())
                    .getDeclaredMethod("setMobileDataEnabled", Boolean.TYPE);
            dataMtd.setAccessible(true);
            dataMtd.invoke(connectivityService, false);
        } catch (Exception e) {
            // Some problem accessible private API
            e.printStackTrace();
            Log.d("ToggleManager", "cannot turn off mobile data");
        }
    }

    public void turnOnBluetooth() {
        Log.d("ToggleManager", "bluetooth on");
        BluetoothAdapter ba = BluetoothAdapter.getDefaultAdapter();
        // enable and disable only start an asynchronous change. The adapter state has not switched
        // yet when these methods return.
        // A device without Bluetooth has no default adapter.
        if (ba != null && !ba.isEnabled()) ba.enable();
    }

    public void turnOffBluetooth() {
        Log.d("ToggleManager", "bluetooth off");
        BluetoothAdapter ba = BluetoothAdapter.getDefaultAdapter();
        // A device without Bluetooth has no default adapter, so null is checked before reading the
        // state.
        if (ba != null && ba.isEnabled()) {
            ba.disable();
        }
    }
}
