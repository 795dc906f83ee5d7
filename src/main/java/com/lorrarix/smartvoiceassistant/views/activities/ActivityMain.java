/*
 * Runs the assistant's main screen. onCreate starts crash reporting, the banner and interstitial
 * ad SDKs and the app wall load. It then checks that the search app needed on this Android version
 * is installed and shows one-time dialogs driven by default SharedPreferences flags. Finally it
 * seeds default commands on the first run and adds FragmentActions as the root fragment. The
 * lifecycle callbacks pass start, resume, pause, stop and destroy to StaticAds, UniBilling and
 * AdsManager in matching pairs. The appWallReady flag, set by the app wall listener, decides
 * whether the menu and the back key show the wall at once or fall back to a spinner or a normal
 * exit.
 */
package com.lorrarix.smartvoiceassistant.views.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.initlib.InitLib;
import com.orsdk.offersrings.appwall.AppWallAdsRequest;
import com.orsdk.offersrings.appwall.AppWallListener;
import com.orsdk.offersrings.main.OffersRingSdk;
import com.staticads.lib.BannerPosition;
import com.staticads.lib.StaticAds;
import com.unibilling.lib.EventListener;
import com.unibilling.lib.UniBilling;
import com.lorrarix.smartvoiceassistant.ApplicationSVA;
import com.lorrarix.smartvoiceassistant.R;
import com.lorrarix.smartvoiceassistant.provider.UpgradeSVAManager;
import com.lorrarix.smartvoiceassistant.service.database.ExampleCommandManager;
import com.lorrarix.smartvoiceassistant.views.dialogs.DialogMigration;
import com.lorrarix.smartvoiceassistant.views.fragments.FragmentActions;

import io.fabric.sdk.android.Fabric;

import java.util.Locale;

import org.mobilytics.C;
import org.mobilytics.ads.AdsManager;
import org.mobilytics.ads.InitSdksListener;
import org.mobilytics.ads.LoadAdsListener;
import org.mobilytics.core.DebugLog;

/**
 * Main Activity with a list of commands and some functionality.
 */

public class ActivityMain extends AppCompatActivity implements FragmentManager.OnBackStackChangedListener {
    /** is used for closing activity */
    private static ActivityMain instance;
    /** checks if Offer Ring app wall is loaded, otherwise a loading dialog is displayed */
    private boolean appWallReady;

    /** provides Offer Ring ads */
    private OffersRingSdk offersRingSdk;
    /** shows progress bar while Offer rings content downloads */
    private ProgressDialog progressDialog;
    /** finishes the activity once the app wall shown on back press is closed */
    private boolean exitAfterAppWall;


    /**
     * Enables or disables ads whenever the pro status changes.
     */
    private final EventListener proStatusListener = new EventListener() {
        // onStart calls this method directly, so the ad state is reapplied each time the screen
        // becomes visible, not only when billing reports a change.
        @Override
        public void onProStatusChanged() {
            // Both directions are needed: a pro user gets StaticAds disabled, and anyone else gets
            // them enabled again, which undoes an earlier disable.
            if (UniBilling.isPro()) {
                StaticAds.disableAds();
            } else {
                StaticAds.enableAds();
            }
        }

        @Override
        public void onProAvailabilityChanged() {
        }
    };

    /**
     * The app wall is treated as unavailable until its listener reports ready. Closing the wall
     * only ends the activity after onBackPressed has opened it.
     */
    public ActivityMain() {
        appWallReady = false;
        exitAfterAppWall = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Crashlytics is started before the layout and the ad setup, so it is active for the rest
        // of onCreate.
        Fabric.with(this, new Crashlytics());

        setContentView(R.layout.activity_main);

        //bottom banner ad
        try {
            // Every StaticAds call is wrapped in a catch of Throwable, so a failure in the ad
            // library, even an Error, never stops the main screen from being built.
            StaticAds.onCreateActivity(this);



            StaticAds.placeBanner(this, "MainScreenBottomBanner", BannerPosition.BOTTOM);
        } catch (Throwable ignored) {
        }

        //loading Offer app wall
        initAppWall();

        DebugLog.showLog(true);
        // The two literals differ, so this test is always false. The paused branch never runs, and
        // C plus the AdsManager SDKs are always initialized.
        if ("free".equals("pro")) {
            C.setPaused(this, true);
        } else {
            C.initialize(this, false);
            C.setPaused(this, false);
            // loadAds is requested only from inside onInitResult, so ads load after SDK
            // initialization reports back, whatever statusCode it gives. Load results and errors
            // are ignored.
            AdsManager.getInstance().initSdks(this, new InitSdksListener() {
                @Override
                public void onInitResult(int statusCode) {
                    AdsManager.getInstance().loadAds(ActivityMain.this, new LoadAdsListener() {
                        @Override
                        public void onLoadResult(int statusCode) {
                        }

                        @Override
                        public void onError(String error) {
                        }

                        @Override
                        public void onAdRequestResult(int statusCode, String placement) {
                        }
                    });
                }

                @Override
                public void onError(String error) {
                }
            });
        }

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        //using dark theme
        if (sharedPreferences.getBoolean("pref_key_theme_dark", false)) {
            // The dark theme only recolors the action bar and, from Lollipop on where
            // setStatusBarColor exists, the status bar. The layout is the same one in both themes.
            getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.color.grey));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().setStatusBarColor(Color.BLACK);
            }
        }

        // instance must be set before any dialog is built, because the button handlers below use
        // ActivityMain.instance as the Toast context.
        instance = this;
        //check that google search (voice search on older versions) is installed
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // From Jelly Bean on the Google Search app is required. Cancelling the dialog or
            // pressing OK both finish the activity, so the screen cannot be used without it. OK
            // first tries to open its store page. The isFinishing check keeps a dialog from
            // opening on a screen that is already closing.
            if (!isGoogleSearchInstalled() && !isFinishing()) {
                ApplicationSVA.getAlertDialogBuilder(this)
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                ActivityMain.this.finish();
                            }
                        })
                        .setTitle(R.string.dialog_message_google_search)
                        .setMessage(R.string.dialog_message_google_search_msg)
                        .setIcon(R.drawable.ic_launcher)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    intent.setData(Uri.parse("market://details?id=com.google.android.googlequicksearchbox"));
                                    ActivityMain.this.startActivity(intent);
                                } catch (ActivityNotFoundException ignore) {
                                    // A market: URI needs a store app to handle it. Without one,
                                    // the ActivityNotFoundException is caught, a toast is shown
                                    // and the activity still finishes.
                                    Toast.makeText(ActivityMain.instance, "Google play not installed?", Toast.LENGTH_SHORT).show();
                                }
                                ActivityMain.this.finish();
                            }
                        })
                        .show();
            }
        } else {
            // Releases before Jelly Bean check for the voice search package instead, with the same
            // finish-on-any-answer behaviour.
            if (!isVoiceSearchInstalled() && !isFinishing()) {
                ApplicationSVA.getAlertDialogBuilder(this)
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                ActivityMain.this.finish();
                            }
                        })
                        .setTitle(R.string.dialog_message_voice_search)
                        .setMessage(R.string.dialog_message_voice_search_msg)
                        .setIcon(R.drawable.ic_launcher)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    intent.setData(Uri.parse("market://details?id=com.google.android.voicesearch"));
                                    ActivityMain.this.startActivity(intent);
                                } catch (ActivityNotFoundException ignore) {
                                    Toast.makeText(ActivityMain.instance, "Google play not installed?", Toast.LENGTH_SHORT).show();
                                }
                                ActivityMain.this.finish();
                            }
                        })
                        .show();
            }

        }

        // "info123" defaults to true and is cleared right after show(), whichever button is
        // pressed, so the changes dialog appears once per install.
        if (sharedPreferences.getBoolean("info123", true) && !isFinishing()) {
            AlertDialog.Builder alertDialogBuilder = ApplicationSVA.getAlertDialogBuilder(this);
            if ("free".equals("pro")) {
                alertDialogBuilder.setMessage(R.string.dialog_message_changes_msg);
            } else {
                // Because the constant test always fails, the message is the free text followed by
                // the common text. The neutral button opens the store page of the pro package.
                alertDialogBuilder.setMessage(getResources().getString(R.string.dialog_message_changes_msg_free) + getResources().getString(R.string.dialog_message_changes_msg));
                alertDialogBuilder.setNeutralButton(R.string.dialog_pro_btn, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse("market://details?id=com.lorrarix.smartvoiceassistant.pro"));
                            ActivityMain.this.startActivity(intent);
                        } catch (ActivityNotFoundException ignore) {
                            Toast.makeText(ActivityMain.instance, "Google play not installed?", Toast.LENGTH_SHORT).show();
                        }
                        dialog.dismiss();
                    }
                });
            }
            alertDialogBuilder
                    .setTitle(R.string.dialog_message_changes_title)
                    .setIcon(R.drawable.ic_launcher)
                    .setNegativeButton(R.string.dialog_message_changes_rate, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                // getPackageName makes the rate button open this app's own store
                                // page.
                                intent.setData(Uri.parse("market://details?id=" + getPackageName()));
                                ActivityMain.this.startActivity(intent);
                            } catch (ActivityNotFoundException ignore) {
                                Toast.makeText(ActivityMain.instance, "Google play not installed?", Toast.LENGTH_SHORT).show();
                            }
                            dialog.dismiss();
                        }
                    })
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
            // commit() writes synchronously, so the flag is stored before the rest of onCreate
            // reads preferences.
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("info123", false);
            editor.commit();
        }

        // Unlike "info123", "instruction" is cleared only by the OK button in
        // showInstructionDialog. The instructions therefore return on every launch until they are
        // acknowledged.
        if (sharedPreferences.getBoolean("instruction", true) && !isFinishing()) {
            showInstructionDialog();
        }

        // check if migrated old database
        if (!sharedPreferences.getBoolean("db_migrated", false)) {
            // With the constant comparison always false, the left operand is always true.
            // DialogMigration is started on every launch while "db_migrated" is false, without the
            // firstRun or isFinishing checks.
            if (!"free".equals("pro") || (!sharedPreferences.getBoolean("firstRun", true) && !isFinishing())) {
                startActivity(new Intent(this, DialogMigration.class));
            }
        }

        // first run of application
        if (sharedPreferences.getBoolean("firstRun", true) && !isFinishing()) {
            // fill database with default commands
            ExampleCommandManager ex = new ExampleCommandManager(this, Locale.getDefault());
            // Default commands are filled for the device locale only while "firstRun" is true. The
            // flag is then written false, so a later launch does not refill them. The import
            // dialog line is never reached because of the constant test.
            ex.fillCommands();
            if ("free".equals("pro")) {
                new UpgradeSVAManager(this).showImportDialog();
            }
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("firstRun", false);
            editor.commit();
        }

        // savedInstanceState is null only on a fresh start. After recreation the fragment manager
        // restores FragmentActions itself, and adding it again would stack a second copy.
        // commitAllowingStateLoss avoids the exception raised when committing after state has been
        // saved.
        if (savedInstanceState == null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(R.id.main, new FragmentActions());
            ft.commitAllowingStateLoss();
        }

        try {
            Class.forName("android.os.AsyncTask");
        } catch (Throwable ignore) {
        }

        // The listener is registered and shouldDisplayHomeUp is called once here. The Up arrow is
        // then correct both now and after every later push or pop.
        getSupportFragmentManager().addOnBackStackChangedListener(this);
        shouldDisplayHomeUp();

        InitLib.getInstance(getApplicationContext()).reportConversion();

    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    @Override
    public void onResume() {
        super.onResume();
        // While autorun is enabled, every resume broadcasts the start-service action, not just the
        // first one.
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("pref_key_autorun", false)) {
            sendBroadcast(new Intent("com.lorrarix.smartvoiceassistant.startservice"));
        }
        ApplicationSVA.setTrackerScreen(this);

        // Always true, so AdsManager receives every resume. It also receives the matching pause,
        // start, stop and destroy calls below.
        if (!"free".equals("pro")) {
            AdsManager.getInstance().onResume(this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Same catch-all guard as the other StaticAds calls, so ad teardown cannot break
            // activity destruction.
            StaticAds.onDestroyActivity(this);
        } catch (Throwable e) {
        }
        if (!"free".equals("pro")) {
            AdsManager.getInstance().onDestroy(this);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // result starts true so handled items consume the event. Only unknown ids fall through to
        // the superclass.
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up pops one fragment. shouldDisplayHomeUp shows the arrow only when the back
                // stack is non-empty, so this pop has an entry to remove.
                getSupportFragmentManager().popBackStack();
                break;
            case R.id.info:
                showInstructionDialog();
                break;
            case R.id.settings:
                // From Honeycomb on the settings screen with an action bar is used, and the plain
                // ActivitySettings before that.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    startActivity(new Intent(this, ActivitySettingsWithActionBar.class));
                } else {
                    startActivity(new Intent(this, ActivitySettings.class));
                }
                break;
            case R.id.moreapps:
                // If the wall is not loaded yet, a spinner is shown instead. onAppWallReady
                // dismisses the spinner but does not open the wall, so the user taps More apps
                // again. Cancel only dismisses the spinner, and loading goes on.
                if (appWallReady) {
                    offersRingSdk.showAppWall();
                } else {
                    progressDialog = new ProgressDialog(this);
                    progressDialog.setIndeterminate(true);
                    progressDialog.setMessage("  Fetching data... ");
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, "Cancel ", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    progressDialog.show();
                }
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Finishes the most recently created ActivityMain. If none was created, the
     * NullPointerException from the null instance is caught and nothing happens.
     */
    public static void close() {
        try {
            instance.finish();
        } catch (Exception ignore) {
        }
    }

    private void initAppWall() {
        // The SDK is built with the application context, while loadAppWall is given this activity.
        // The request asks for 20 ads with the listed colours and widths.
        offersRingSdk = new OffersRingSdk("YOUR_OFFERSRING_APP_ID", getApplicationContext());
        offersRingSdk.loadAppWall(this, new AppWallAdsRequest.Builder()
                .setAppWallType(0)
                .setNumberOfAds(20)
                .setMainColor("#455A64")
                .setButtonBackgroundColors("#14DBA9", "#14DBA9")
                .setButtonTextColors("#ffffff", "#ffffff")
                .setBackgroundColor("#ffffff")
                .setAdDividerWidth(2)
                .setMarginWidth(2)
                .setBorderWidth(0)
                .setAdBackgroundColor("#FFFFFF")
                .build(), new AppWallListener() {
            @Override
            public void onAppWallReady() {
                Log.d("MainActivity", "onAppWallReady");
                // Sets the flag read by onOptionsItemSelected and onBackPressed. It also dismisses
                // a spinner still open from an earlier menu tap.
                appWallReady = true;
                // progressDialog stays null unless More apps was tapped before loading finished.
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            }

            // On an error appWallReady stays false, so back exits normally and the menu item shows
            // the spinner.
            @Override
            public void onError(Throwable throwable) {

            }

            @Override
            public void onAdClicked(String s) {

            }

            @Override
            public void onAdOpened(String s) {

            }

            @Override
            public void onAdDismissed(String s) {

            }

            @Override
            public void onAppWallClosed() {
                // exitAfterAppWall is set only in onBackPressed. Closing a wall opened from the
                // menu keeps this screen, while closing one opened by the back key ends the
                // activity.
                if (exitAfterAppWall) {
                    finish();
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        //on main screen
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            //show app wall if it is loaded
            if (appWallReady) {
                // On the root screen with a loaded wall, back shows the wall instead of exiting.
                // The exit is deferred to onAppWallClosed through this flag.
                exitAfterAppWall = true;
                offersRingSdk.showAppWall();
                //otherwise, just exit
            } else {
                super.onBackPressed();
            }
            //other fragments
        } else {
            // With pushed fragments, the default handling pops one entry, and onBackStackChanged
            // then updates the Up arrow.
            super.onBackPressed();
        }
    }

    /**
     * Check if google search is installed on the device.
     *
     * @return true if google search is installed
     */
    private boolean isGoogleSearchInstalled() {
        // Only NameNotFoundException yields false. Any other failure while querying PackageManager
        // is logged and the method still returns true, so a failed check never shows the install
        // dialog.
        try {
            PackageManager pm = getPackageManager();
            try {
                pm.getPackageInfo("com.google.android.googlequicksearchbox", PackageManager.GET_ACTIVITIES);
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        } catch (Exception e) {
            Log.d("MainActivity", "cannot check if google search is installed");
        }
        return true;
    }

    /**
     * Check if the google voice service is installed on the device.
     *
     * @return true, if google voice service installed
     */
    private boolean isVoiceSearchInstalled() {
        // Same rule as isGoogleSearchInstalled: only a missing package returns false, and other
        // errors count as installed.
        try {
            PackageManager pm = getPackageManager();
            try {
                pm.getPackageInfo("com.google.android.voicesearch", PackageManager.GET_ACTIVITIES);
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        } catch (Exception e) {
            Log.d("MainActivity", "cannot check if voice search is installed");
        }
        return true;
    }

    /**
     * Show instruction for the user.
     */
    private void showInstructionDialog() {
        // prefs is final so the OK listener can clear "instruction" after the dialog is shown.
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        AlertDialog.Builder alertDialogBuilder = ApplicationSVA.getAlertDialogBuilder(this);
        alertDialogBuilder
                .setTitle(getResources().getString(R.string.ab_instruction));
        // setCancelable(false) blocks back and outside taps, so OK is the only way to clear the
        // flag. The rate button opens the store page and dismisses the dialog but leaves
        // "instruction" true, so the dialog returns next launch.
        alertDialogBuilder.setMessage(getResources().getString(R.string.instruction)).setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SharedPreferences.Editor prefsEditor = prefs.edit();
                        prefsEditor.putBoolean("instruction", false);
                        prefsEditor.commit();
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.dialog_message_changes_rate, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse("market://details?id=" + getPackageName()));
                            startActivity(intent);
                        } catch (ActivityNotFoundException ignore) {
                            Toast.makeText(ActivityMain.instance, "Google play not installed?", Toast.LENGTH_SHORT).show();
                        }
                        dialog.dismiss();
                    }
                });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Called from onCreate and on every back-stack change. For example, one pushed fragment gives
     * a count of 1 and shows the arrow, and popping it back to 0 hides the arrow again.
     */
    public void shouldDisplayHomeUp() {
        // Enable Up button only  if there are entries in the back stack
        boolean canback = getSupportFragmentManager().getBackStackEntryCount() > 0;
        getSupportActionBar().setDisplayHomeAsUpEnabled(canback);
    }

    /**
     * Manage back arrow at title bar
     */
    @Override
    public void onBackStackChanged() {
        shouldDisplayHomeUp();
    }

    @Override
    public void onStart() {
        super.onStart();
        // UniBilling start here pairs with UniBilling.onStopActivity in onStop.
        UniBilling.onStartActivity(this);
        try {
            StaticAds.onStartActivity(this);
        } catch (Throwable e) {
        }
        // Calling the listener directly applies the current pro status on every start, before
        // AdsManager is started.
        proStatusListener.onProStatusChanged();
        if (!"free".equals("pro")) {
            AdsManager.getInstance().onStart(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        try {
            // StaticAds is stopped before UniBilling, the reverse of the order used in onStart.
            StaticAds.onStopActivity(this);
        } catch (Throwable e) {
        }
        UniBilling.onStopActivity(this);
        if (!"free".equals("pro")) {
            AdsManager.getInstance().onStop(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (!"free".equals("pro")) {
            // Always runs because of the constant comparison, pairing with AdsManager.onResume.
            AdsManager.getInstance().onPause(this);
        }
    }


}
