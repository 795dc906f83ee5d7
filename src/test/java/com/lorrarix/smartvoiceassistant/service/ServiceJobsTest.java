package com.lorrarix.smartvoiceassistant.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.widget.Button;
import android.widget.TextView;

import com.lorrarix.smartvoiceassistant.R;
import com.lorrarix.smartvoiceassistant.views.WidgetProvider;
import com.lorrarix.smartvoiceassistant.views.activities.ActivityMain;
import com.lorrarix.smartvoiceassistant.views.activities.BluetoothActivity;
import com.lorrarix.smartvoiceassistant.views.dialogs.DialogBuyPro;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ServiceJobsTest {
    private final Device device = new Device();

    @After
    public void tearDown() {
        device.stopAll();
    }

    private ActivityMain launchMain() {
        PackageInfo google = new PackageInfo();
        google.packageName = "com.google.android.googlequicksearchbox";
        shadowOf(device.app.getPackageManager()).installPackage(google);
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        device.run();
        shadowOf(device.app).clearNextStartedActivities();
        return main;
    }

    /** Job 2: button, notification button, widget and reset broadcast switch the service; the pro offer at most weekly. */
    @Test
    public void enableButtonNotificationAndWidgetSwitchTheService() throws Exception {
        Button enable = (Button) launchMain().findViewById(R.id.enable_btn);
        NotificationManager notifications = (NotificationManager) device.app.getSystemService(Context.NOTIFICATION_SERVICE);

        enable.performClick();
        device.run();
        assertEquals(1, VoiceService.status);
        assertEquals("Disable", enable.getText().toString());
        Notification notification = shadowOf(notifications).getNotification(0);
        assertEquals("Voice service is on", shadowOf(notification).getContentText().toString());
        assertEquals(3, notification.actions.length);
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(device.app));
        int widget = widgets.createWidget(WidgetProvider.class, R.layout.appwidget);  // placed while on
        TextView widgetText = (TextView) widgets.getViewFor(widget).findViewById(R.id.widget_text);
        assertEquals("On", widgetText.getText().toString());

        notification.actions[1].actionIntent.send();   // the notification's "off" button
        device.run();
        assertEquals(0, VoiceService.status);
        assertEquals("Enable", enable.getText().toString());
        assertEquals("Off", widgetText.getText().toString());
        assertEquals("Voice service is off", shadowOf(shadowOf(notifications).getNotification(0)).getContentText().toString());
        Intent buyPro = device.nextActivity();
        assertEquals(DialogBuyPro.class.getName(), buyPro.getComponent().getClassName());
        Robolectric.buildActivity(DialogBuyPro.class, buyPro).setup();

        widgets.getViewFor(widget).performClick();     // the widget opens BluetoothActivity, which toggles
        device.run();
        Intent tap = device.nextActivity();
        assertEquals(BluetoothActivity.class.getName(), tap.getComponent().getClassName());
        Robolectric.buildActivity(BluetoothActivity.class, tap).setup();
        device.run();
        assertEquals(1, VoiceService.status);

        device.send("com.lorrarix.smartvoiceassistant.resetservice");
        assertEquals(0, VoiceService.status);
        device.advance(1200);
        assertEquals(1, VoiceService.status);

        device.send("com.lorrarix.smartvoiceassistant.stopservice");
        assertEquals(0, VoiceService.status);
        assertNull(device.nextActivity());              // no second pro offer within a week
    }
}
