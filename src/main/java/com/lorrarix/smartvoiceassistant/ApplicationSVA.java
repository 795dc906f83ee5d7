/*
 * Application subclass that installs multidex when its base context is attached, then initializes
 * the ad library with one banner and one interstitial placement and the billing library in
 * onCreate. Static helpers give activities a single lazily built analytics tracker, screen-view
 * reporting, and dialogs themed on API 11 and later.
 */
package com.lorrarix.smartvoiceassistant;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.support.multidex.MultiDex;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.staticads.lib.StaticAds;
import com.unibilling.lib.UniBilling;

import java.util.Arrays;

/**
 * This class has information related to Permissions on Android 6+ and Google Analytics
 */
public class ApplicationSVA extends Application {

    public static final String TAG = "ApplicationSVA";
    public static final int MY_PERMISSIONS_REQUEST_READ_CONTACTS = 100001;
    public static final int MY_PERMISSIONS_REQUEST_RECORD = 100002;
    public static final int MY_PERMISSIONS_REQUEST_MEMORY = 100003;
    public static final int MY_PERMISSIONS_REQUEST_SMS = 100004;
    public static final int MY_PERMISSIONS_REQUEST_CALL = 100005;
    public static final int MY_PERMISSIONS_REQUEST_PERMISSIONS = 55;
    public static final String PREFERENCES_DIR_PATH = "/data/data/com.lorrarix.smartvoiceassistant/shared_prefs/";
    public static final String PREFERENCES_FILENAME = "com.lorrarix.smartvoiceassistant_preferences.xml";
    /**
     * Built once at class load from the external storage root plus the folder name, so later
     * storage changes are not reflected.
     */
    public static final String EXTERNAL_DATA_PATH = Environment.getExternalStorageDirectory() +"/SmartVoiceAssistant/";

    private Tracker tracker;

    /**
     * Builds the tracker from the global_tracker config on first call and reuses it afterwards;
     * synchronized so racing first calls create only one.
     */
    synchronized public Tracker getDefaultTracker() {
        if (tracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            tracker = analytics.newTracker(R.xml.global_tracker);
        }
        return tracker;
    }

    /**
     * Static synchronized locks the class, not the instance that getDefaultTracker locks. The
     * activity's application must be an ApplicationSVA or the cast throws ClassCastException.
     * Example: activity class MainActivity is reported as MainActivity [free].
     */
    synchronized static public void setTrackerScreen(Activity activity){
        // Set screen name.
        ApplicationSVA application = (ApplicationSVA) activity.getApplication();
        Tracker mTracker = application.getDefaultTracker();
        String name = activity.getClass().getSimpleName() + " [free]";
        mTracker.setScreenName(name);
        // Send a screen view.
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        Log.d(TAG,name );
    }

    public static AlertDialog.Builder getAlertDialogBuilder(final Activity activity){
        AlertDialog.Builder builder;
        // The themed constructor exists only from API 11, so older devices get the default theme;
        // getProgressDialog applies the same check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            builder = new AlertDialog.Builder(activity, R.style.AlertDialogTheme);
        else builder = new AlertDialog.Builder(activity);
        return builder;
    }

    public static ProgressDialog getProgressDialog(Activity activity){
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ?
                new ProgressDialog(activity, R.style.AlertDialogTheme): new ProgressDialog(activity);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        StaticAds.init(Arrays.asList("MainScreenBottomBanner"),
                Arrays.asList("Interstitial"),this);
        UniBilling.init(this);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installs secondary dex files before onCreate runs, so classes outside the main dex can
        // load during startup.
        MultiDex.install(this);
    }
}
