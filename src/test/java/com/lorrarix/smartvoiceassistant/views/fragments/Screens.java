package com.lorrarix.smartvoiceassistant.views.fragments;

import android.content.pm.PackageInfo;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.lorrarix.smartvoiceassistant.R;
import com.lorrarix.smartvoiceassistant.service.database.DbHandler;
import com.lorrarix.smartvoiceassistant.views.activities.ActivityMain;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Shared steps of the screen tests: launch the main screen as the launcher does and tap rows. */
class Screens {

    /** Launches ActivityMain (Google app installed) and waits for the first run's default commands. */
    static ActivityMain launchMain() throws Exception {
        PackageInfo google = new PackageInfo();
        google.packageName = "com.google.android.googlequicksearchbox";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(google);
        final ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        waitUntil(() -> new DbHandler(main).getCommand("readBattery") != null);
        // The first run's migration dialog is job 1's; drop it so only taps made here are seen.
        while (shadowOf(main).getNextStartedActivityForResult() != null) ;
        return main;
    }

    /** Polls a condition, idling the main looper, for at most 10 s. */
    static void waitUntil(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200 && !condition.call(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        ShadowLooper.idleMainLooper();
        assertTrue("condition not met in time", condition.call());
    }

    /** The row view at the position, scrolled into view. */
    static View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        ShadowLooper.idleMainLooper();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static RecyclerView categories(ActivityMain main) {
        return (RecyclerView) main.findViewById(R.id.fragment_recycle_view_actions_recycle_view);
    }

    static RecyclerView actions(ActivityMain main) {
        return (RecyclerView) main.findViewById(R.id.fragment_recycle_view_list_recycle_view);
    }

    /** Taps a category row on the main screen and returns the opened screen's list. */
    static RecyclerView openCategory(ActivityMain main, int position) {
        row(categories(main), position).performClick();
        ShadowLooper.idleMainLooper();
        return actions(main);
    }
}
