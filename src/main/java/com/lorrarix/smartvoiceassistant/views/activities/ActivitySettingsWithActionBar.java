/*
 * Shows the app's preference screen in an action-bar activity and acts on a few preference clicks
 * and changes. The activity puts a SettingsFragment into the content area and tints the bar when
 * the dark-theme flag is set. It also remembers that flag, so onPause can relaunch the app if the
 * flag changed. The fragment loads the preference XML, sets itself as click listener on each entry
 * and, while resumed, listens for preference changes to rebuild the service notification. Clicks
 * on backup, restore, read speed and wait period open confirmation or slider dialogs, which write
 * to the default SharedPreferences or copy files through StorageUtils.
 */
package com.lorrarix.smartvoiceassistant.views.activities;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lorrarix.smartvoiceassistant.ApplicationSVA;
import com.lorrarix.smartvoiceassistant.R;
import com.lorrarix.smartvoiceassistant.service.VoiceService;
import com.lorrarix.smartvoiceassistant.service.notification.NotificationBuilder;
import com.lorrarix.smartvoiceassistant.util.StorageUtils;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class ActivitySettingsWithActionBar extends AppCompatActivity {
	
	/**
	 * Dark-theme flag as read in onPostCreate; onPause compares the stored preference against it
	 * to detect a theme switch made while on this screen.
	 */
	private boolean darkThemeAtCreate;

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		// The fragment is added only when savedInstanceState is null, because after recreation the
		// fragment manager restores the existing fragment itself; commitAllowingStateLoss lets the
		// transaction go through even if state was already saved.
		super.onPostCreate(savedInstanceState);

		// Display the fragment as the main content
		if (savedInstanceState == null)
			getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commitAllowingStateLoss();

		// The up arrow this enables arrives in onOptionsItemSelected as android.R.id.home and
		// finishes the activity.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		//adjust themes
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		// With the dark flag set, the action bar gets the grey drawable and, on API 21 and later
		// where setStatusBarColor exists, the status bar turns black.
		if(sp.getBoolean("pref_key_theme_dark", false) == true){
			getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.color.grey));
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
				getWindow().setStatusBarColor(Color.BLACK);
			}
		}
		// Read after the theme is applied; if the user toggles the flag in the fragment, onPause
		// sees a value that differs from this one.
		darkThemeAtCreate = sp.getBoolean("pref_key_theme_dark", false);
	}

	/**
	 * Preference UI that caches the host activity and sets itself as click listener on the
	 * entries; it keeps the open dialog's slider value in waitPeriod or readSpeed until the
	 * positive button stores it.
	 */
	public static class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceClickListener {
		/**
		 * Slider position of the wait-period dialog in seconds, 0 to 15; written to the
		 * "waitPeriod" key only when the dialog is confirmed.
		 */
		private int waitPeriod;
		/**
		 * Slider position of the read-speed dialog, 0 to 56 with default 28; saved under "speed"
		 * only when the dialog is confirmed.
		 */
		private int readSpeed;
		private Activity activity;
		
		@Override
		public void onAttach(Activity activity) {
			super.onAttach(activity);
			// Kept as the Context for dialogs, toasts and notifications; onCreate sets it again
			// from getActivity().
			this.activity = activity;
		}

		@SuppressWarnings("deprecation")
		@Override
		public void onCreate(Bundle saveInstanceState) {
			super.onCreate(saveInstanceState);

			// Jelly Bean and later load R.xml.preferences, older versions the separate
			// preferences_old resource.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
				addPreferencesFromResource(R.xml.preferences);
			else
				addPreferencesFromResource(R.xml.preferences_old);
			activity = getActivity();
			
			// set summary and listener for each preference
			for (int k = 0; k < getPreferenceScreen().getPreferenceCount(); k++) {
				// Assumes every top-level entry of the screen is a PreferenceCategory; any other
				// type would throw ClassCastException on this cast.
				PreferenceCategory preferCategory = (PreferenceCategory) getPreferenceScreen().getPreference(k);
				for (int i = 0; i < preferCategory.getPreferenceCount(); i++) {
					// Each entry gets this fragment as click listener, even one that no branch in
					// onPreferenceClick handles; such keys are only logged. Each entry also needs
					// a key, since getKey() is compared right after.
					preferCategory.getPreference(i).setOnPreferenceClickListener(this);
					//set app current version to information
					if (preferCategory.getPreference(i).getKey().equals("pref_key_info")) {
						try {
							// The summary becomes the version label text, a space and versionName
							// from the package manager; if the package lookup fails, the declared
							// summary stays and only a debug line is logged.
							preferCategory.getPreference(i).setSummary(getResources().getString(R.string.layout_pref_version_summary) + " "
									+ activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName);
						} catch (PackageManager.NameNotFoundException nnfe) {
							Log.d("tried set version", "failed");
						}
					} else if("free".equals("pro") && preferCategory.getPreference(i).getKey().equals("pref_key_pro")){
						// the pro build hides the link to the pro version
						preferCategory.removePreference(preferCategory.getPreference(i));
					}
				}
			}
		}
		
		@SuppressWarnings("deprecation")
		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			// Only the two notification keys are handled; for either one a fresh notification is
			// built right away, so the new setting shows without restarting the service. Other
			// keys are ignored.
			if (key.equals("pref_key_notification") || key.equals("pref_key_notification_click")) {
				// VoiceService.status == 1 selects the "service on" message and any other value
				// the "service off" message; both branches build and run a NotificationBuilder the
				// same way.
				if (VoiceService.status == 1) {
					NotificationBuilder notification = new NotificationBuilder(activity);
					notification.build(getResources().getString(R.string.n_message_service_on));
					notification.run();
				}else{
					NotificationBuilder notification = new NotificationBuilder(activity);
					notification.build(getResources().getString(R.string.n_message_service_off));
					notification.run();
				}
			}
		}

		@SuppressWarnings("deprecation")
		@Override
		public void onResume() {
			super.onResume();
			// The listener is registered only between onResume and onPause, so changes made while
			// the fragment is not visible do not rebuild the notification.
			getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
			ApplicationSVA.setTrackerScreen(activity);
		}

		@SuppressWarnings("deprecation")
		@Override
		public void onPause() {
			super.onPause();
			// Matches the registration in onResume, so the preferences object holds no listener
			// reference to a paused fragment.
			getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		}
		
		@Override
		public boolean onPreferenceClick(Preference preference) {
			// Dispatch by preference key: each branch opens a dialog or starts an activity, and
			// after any branch the key is logged and false is returned.
			if (preference.getKey().equals("pref_key_make_backup")) {
				AlertDialog.Builder alert = ApplicationSVA.getAlertDialogBuilder(activity);
				alert.setTitle(R.string.layout_pref_make_backup_title)
						.setMessage(R.string.layout_pref_make_backup_confirm)
						.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Work happens only on the positive button; the negative button
								// has a null listener, which just dismisses the dialog.
								backupData();
								Log.i("preference", which + "");
							}
						}).setNegativeButton(android.R.string.no, null)
						.show();
			} else if (preference.getKey().equals("pref_key_restore_backup")) {
				AlertDialog.Builder alert = ApplicationSVA.getAlertDialogBuilder(activity);
				alert.setTitle(R.string.layout_pref_restore_backup_title)
						.setMessage(R.string.layout_pref_restore_backup_confirm)
						.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// After restoring, the app's launch intent is started with
								// CLEAR_TOP and the current process is killed, so a new process
								// reads the restored database and preference files.
								restoreBackup();
								
								//restart application and then close this process
								Intent i = activity.getBaseContext().getPackageManager().getLaunchIntentForPackage(activity.getBaseContext().getPackageName());
								i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(i);
								android.os.Process.killProcess(android.os.Process.myPid());
								Log.i("preference", which + "");
							}
						}).setNegativeButton(android.R.string.no, null)
						.show();
			} else if(preference.getKey().equals("pref_key_read_speed")){
				AlertDialog.Builder alert = ApplicationSVA.getAlertDialogBuilder(activity);
				alert.setTitle(R.string.layout_pref_read_speed_title);
				alert.setMessage(R.string.layout_pref_read_speed_summary);
				
				LinearLayout layout = new LinearLayout(activity);
				layout.setOrientation(LinearLayout.VERTICAL);
				SeekBar seekBar = new SeekBar(activity);
				// Range 0 to 56 puts the default of 28 at the midpoint; the raw progress is what
				// gets stored under "speed".
				seekBar.setMax(56);
				seekBar.setProgress(PreferenceManager.getDefaultSharedPreferences(activity).getInt("speed", 28));
				// Seeds readSpeed with the stored value, so pressing yes without moving the slider
				// writes the same value back.
				readSpeed = PreferenceManager.getDefaultSharedPreferences(activity).getInt("speed", 28);
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					
					@Override
					public void onStopTrackingTouch(SeekBar bar) {}
					
					@Override
					public void onStartTrackingTouch(SeekBar bar) {}
					
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						readSpeed = progress;
					}
				});
				//add a linear layout to make margins for seek bar
				layout.setPadding(10, 0, 10, 10);
				layout.addView(seekBar);
				
				alert.setView(layout);
				
				alert.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
						editor.putInt("speed", readSpeed);
						// commit writes synchronously and returns whether the write succeeded; the
						// result is not checked here.
						editor.commit();
					}
				});
				alert.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				alert.show();
			} else if(preference.getKey().equals("pref_key_rate")){
				try {
					// Opens the store page for this package through a market URI; if no activity
					// can handle it, ActivityNotFoundException is caught and a short toast is
					// shown instead.
					activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+ activity.getPackageName())));
				} catch (ActivityNotFoundException ignore) {
					Toast.makeText(activity, "Google play not installed?", Toast.LENGTH_SHORT).show();
				}
			} else if(preference.getKey().equals("pref_key_pro")){
				activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.lorrarix.smartvoiceassistant.pro")));
			} else if(preference.getKey().equals("pref_key_wait_period")){
				AlertDialog.Builder alert = ApplicationSVA.getAlertDialogBuilder(activity);
				alert.setTitle(R.string.layout_pref_wait_period_title);
				alert.setMessage(R.string.layout_pref_wait_period_summary);

				LinearLayout layout = new LinearLayout(activity);
				layout.setOrientation(LinearLayout.VERTICAL);
				
				SeekBar seekBar = new SeekBar(activity);
				// A range of 0 to 15 matches the "/15s" label; the default is 8 when nothing is
				// stored.
				seekBar.setMax(15);
				
				final TextView summaryText = new TextView(activity);
				summaryText.setGravity(Gravity.RIGHT);
				// Shows the stored value, e.g. "8s/15s" on first use, and is rewritten on each
				// slider move.
				summaryText.setText(PreferenceManager.getDefaultSharedPreferences(activity).getInt("waitPeriod", 8) + "s/15s");
				
				seekBar.setProgress(PreferenceManager.getDefaultSharedPreferences(activity).getInt("waitPeriod", 8));
				waitPeriod = PreferenceManager.getDefaultSharedPreferences(activity).getInt("waitPeriod", 8);
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {}
					
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {}
					
					@Override
					public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						waitPeriod = progress;
						// Moving the slider to 12 sets waitPeriod to 12 and the label to
						// "12s/15s"; nothing is saved until the positive button.
						summaryText.setText(progress + "s/15s");
					}
				});		
				
				//add a linear layout to make margins for seek bar
				layout.setPadding(10, 0, 10, 10);
				layout.addView(seekBar);
				layout.addView(summaryText);
				
				alert.setView(layout);
				
				alert.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
					editor.putInt("waitPeriod", waitPeriod);
					editor.commit();
				}
			});
			alert.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			alert.show();
			}

			Log.i("preference", preference.getKey());
			// Returning false tells the framework the click was not consumed, so the preference's
			// default click handling still runs.
			return false;
		}
		
		private void backupData(){
			// Copies the database and the preferences file to ApplicationSVA.EXTERNAL_DATA_PATH;
			// the toast shows only when both copies report success, and a failure produces no
			// message.
			boolean databaseSaved = StorageUtils.saveDatabase("DatabaseSVA.db", ApplicationSVA.EXTERNAL_DATA_PATH, "DatabaseSVA.db");
			boolean preferencesSaved = StorageUtils.savePreferences(ApplicationSVA.EXTERNAL_DATA_PATH, ApplicationSVA.PREFERENCES_FILENAME);
			if(databaseSaved && preferencesSaved){
				Toast.makeText(activity, R.string.toast_message_database_save, Toast.LENGTH_SHORT).show();
			}
		}
		
		private void restoreBackup(){
			// Clears StorageUtils.DATABASE_DIR first, then restores three database files and the
			// preferences from EXTERNAL_DATA_PATH.
			StorageUtils.cleanDirectory(StorageUtils.DATABASE_DIR);
			
			// Backup names map to different target names here: database_backup.db becomes
			// Actions.db and database_backup2.db becomes Contacts.db; backupData in this class
			// writes only DatabaseSVA.db and the preferences.
			boolean synoRestore = StorageUtils.restoreDatabase(ApplicationSVA.EXTERNAL_DATA_PATH, "database_backup.db", "Actions.db");
			boolean sayrecRestore = StorageUtils.restoreDatabase(ApplicationSVA.EXTERNAL_DATA_PATH, "database_backup2.db", "Contacts.db");
			boolean prefRestore = StorageUtils.restorePreferences(ApplicationSVA.EXTERNAL_DATA_PATH, ApplicationSVA.PREFERENCES_FILENAME);
			// The DatabaseSVA.db restore runs inside this condition, after the other three; as the
			// first operand of the && chain it always executes, and the toast needs all four
			// results to be true.
			if(StorageUtils.restoreDatabase(ApplicationSVA.EXTERNAL_DATA_PATH, "DatabaseSVA.db", "DatabaseSVA.db") 
					&& synoRestore && sayrecRestore && prefRestore){
				Toast.makeText(activity, R.string.toast_message_database_restore, Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		// A theme switch made on this screen is detected on leaving it: the app is relaunched
		// through its launch intent and the process killed, so the screens are created again with
		// the new theme.
		if(this.darkThemeAtCreate != sp.getBoolean("pref_key_theme_dark", false)){
			//restart application and then close this process
			Intent i = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			android.os.Process.killProcess(android.os.Process.myPid());
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// The up arrow finishes this activity and returns true; other items go to the superclass,
		// and its result is returned.
		boolean returnValue = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		default:
			returnValue = super.onOptionsItemSelected(item);
			break;
		}
		return returnValue;
	}
}
