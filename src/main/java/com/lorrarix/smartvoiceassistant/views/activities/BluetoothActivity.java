/*
 * Acts as a toggle for the voice service: every time it resumes it broadcasts a stop request when
 * VoiceService.status is 1, otherwise a start request, and then finishes itself.
 */
package com.lorrarix.smartvoiceassistant.views.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.lorrarix.smartvoiceassistant.ApplicationSVA;
import com.lorrarix.smartvoiceassistant.R;
import com.lorrarix.smartvoiceassistant.service.VoiceService;

public class BluetoothActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bluetooth);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only status 1 sends the stop broadcast; every other value sends the start broadcast.
        if (VoiceService.status == 1) {
            this.sendBroadcast(new Intent("com.lorrarix.smartvoiceassistant.stopservice"));
        } else {
            this.sendBroadcast(new Intent("com.lorrarix.smartvoiceassistant.startservice"));
        }
        this.finish();
        ApplicationSVA.setTrackerScreen(this);
    }
}
