/*
 * Provides setup helpers shared by the tests: registering a package in the shadow package manager,
 * and launching the main activity, then polling until its first-run data is in the database.
 */
package com.lorrarix.smartvoiceassistant;

import android.content.pm.PackageInfo;

import com.lorrarix.smartvoiceassistant.service.database.DbHandler;
import com.lorrarix.smartvoiceassistant.views.activities.ActivityMain;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

/** The host's part shared by the tests: a device has the Google search app; the main screen's first launch. */
public class Host {

    public static void installGoogleSearch() {
        PackageInfo google = new PackageInfo();
        google.packageName = "com.google.android.googlequicksearchbox";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(google);
    }

    /** Launches ActivityMain and waits (at most 10 s) until its first run has stored the last default command. */
    public static ActivityController<ActivityMain> launchMain() throws InterruptedException {
        installGoogleSearch();
        ActivityController<ActivityMain> main = Robolectric.buildActivity(ActivityMain.class).setup();
        DbHandler db = new DbHandler(main.get());
        // Polls up to 100 times at 100 ms while readBattery is absent, idling the main looper each
        // time so the first run's posted work can finish. If it never appears, the loop simply
        // ends after about 10 s and the caller gets the activity anyway.
        for (int i = 0; i < 100 && db.getCommand("readBattery") == null; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        db.close();
        // A last idle runs whatever the final poll left queued before the controller is returned.
        ShadowLooper.idleMainLooper();
        return main;
    }
}
