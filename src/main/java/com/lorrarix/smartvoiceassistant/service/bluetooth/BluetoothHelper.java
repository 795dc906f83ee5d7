/*
 * Keeps SCO audio routing in step with the headset connection while the owning service runs.
 * bluetoothStart registers a receiver for headset connection changes and then reads the current
 * state once, so a headset connected before the start is also picked up. Both paths go through
 * setConnected, which switches SCO and updates the shared static flag. bluetoothStop unregisters
 * the receiver if one was registered and always sets the flag to false.
 */
package com.lorrarix.smartvoiceassistant.service.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.util.Log;

import com.lorrarix.smartvoiceassistant.service.VoiceService;

/**
 * Tracks whether a Bluetooth headset is connected while VoiceService runs. When one is, btConnected
 * is true and the voice-call stream, which TTSService and NotificationPlayer then use, goes to the
 * headset over SCO.
 */
public class BluetoothHelper {

    /**
     * Static and public, so readers need no reference to this helper; here it is set only through
     * setConnected.
     */
    public static boolean btConnected = false;

    private VoiceService service;
    private AudioManager audioManager;
    private BroadcastReceiver headsetReceiver;

    public BluetoothHelper(VoiceService service) {
        this.service = service;
        this.audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
    }

    public void bluetoothStart() {
        headsetReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A missing state extra counts as disconnected, as does any state other than
                // connected, such as connecting.
                setConnected(intent.getIntExtra(BluetoothProfile.EXTRA_STATE,
                        BluetoothProfile.STATE_DISCONNECTED) == BluetoothProfile.STATE_CONNECTED);
            }
        };
        service.registerReceiver(headsetReceiver, new IntentFilter(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED));
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // A missing adapter or a disabled adapter counts as disconnected without asking for the
        // profile state.
        setConnected(adapter != null && adapter.isEnabled()
                && adapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED);
    }

    public void bluetoothStop() {
        if (headsetReceiver != null) {
            service.unregisterReceiver(headsetReceiver);
            headsetReceiver = null;
        }
        setConnected(false);
    }

    private void setConnected(boolean connected) {
        Log.d("BluetoothHelper", "headset connected = " + connected);
        if (connected) {
            audioManager.startBluetoothSco();
            audioManager.setBluetoothScoOn(true);
        } else if (btConnected) {
            audioManager.setBluetoothScoOn(false);
            audioManager.stopBluetoothSco();
        }
        btConnected = connected;
    }
}
