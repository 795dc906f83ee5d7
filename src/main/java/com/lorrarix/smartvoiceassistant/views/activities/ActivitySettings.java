/*
 * Shows the app's settings screen and acts on taps and changed values. Preferences are loaded in
 * onPostCreate, where every item gets this activity as its click listener and the starting
 * dark-theme flag is recorded. onPreferenceClick opens confirmation or slider dialogs that save a
 * backup, restore one, or write the "speed" and "waitPeriod" integers into the default shared
 * preferences. While the activity is resumed it listens for preference changes and refreshes the
 * notification. When it pauses, and after a restore, it restarts the app and ends the process so
 * the new theme or restored data takes effect.
 */
package com.lorrarix.smartvoiceassistant.views.activities;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lorrarix.smartvoiceassistant.ApplicationSVA;
import com.lorrarix.smartvoiceassistant.R;
import com.lorrarix.smartvoiceassistant.model.ObjectAction;
import com.lorrarix.smartvoiceassistant.service.VoiceService;
import com.lorrarix.smartvoiceassistant.service.database.DbHandlerAction;
import com.lorrarix.smartvoiceassistant.service.notification.NotificationBuilder;
import com.lorrarix.smartvoiceassistant.util.StorageUtils;

public class ActivitySettings extends PreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener,
		Preference.OnPreferenceClickListener {

	/**
	 * Set to the activity itself in onPostCreate, and used for the preference reads and writes in
	 * the dialog callbacks.
	 */
	private Context context;
	/**
	 * Holds the slider value for read speed while its dialog is open, and is written to
	 * preferences only when the positive button is pressed.
	 */
	private int speed;
	/**
	 * Holds the slider value for wait period while its dialog is open, and is committed only from
	 * the positive button.
	 */
	private int waitPeriod;
	/**
	 * The theme flag at creation time, which onPause compares against the stored value.
	 */
	private boolean initialDarkTheme;

	@Override
	protected void onPostCreate(final Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		// JELLY_BEAN is API 16, so older devices get the alternative preference XML.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			addPreferencesFromResource(R.xml.preferences);
		} else {
			addPreferencesFromResource(R.xml.preferences_old);
		}

		context = this;

		// set click listeners and the version summary
		for (int i = 0; i < getPreferenceScreen().getPreferenceCount(); i++) {
			final PreferenceCategory mCat = (PreferenceCategory) getPreferenceScreen()
					.getPreference(i);
			for (int p = 0; p < mCat.getPreferenceCount(); p++) {
				mCat.getPreference(p).setOnPreferenceClickListener(this);
				if (mCat.getPreference(p).getKey().equals("pref_key_info")) {
					try {
						// The summary becomes the version label, a space and versionName. If the
						// package lookup fails, only a debug log is written and the summary is
						// left unchanged.
						mCat.getPreference(p)
								.setSummary(
										getResources()
												.getString(
														R.string.layout_pref_version_summary)
												+ " "
												+ getPackageManager()
														.getPackageInfo(
																getPackageName(),
																0).versionName);
					} catch (final PackageManager.NameNotFoundException e) {
						Log.d("tried set version", "failed");
					}
				} else if ("free".equals("pro")
						&& mCat.getPreference(p).getKey()
								.equals("pref_key_pro")) {
					mCat.removePreference(mCat.getPreference(p));
				}
			}
		}

		final SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(this);
		// Read after the XML is loaded and compared in onPause, so a theme toggle made on this
		// screen triggers the restart.
		initialDarkTheme = sharedPreferences.getBoolean("pref_key_theme_dark",
				false);
	}

	@Override
	public void onSharedPreferenceChanged(
			final SharedPreferences sharedPreferences, final String key) {

		// Only the two notification keys rebuild the notification. Any status other than 1 is
		// treated as service off.
		if (key.equals("pref_key_notification")
				|| (key.equals("pref_key_notification_click"))) {
			if (VoiceService.status == 1) {
				final NotificationBuilder notification = new NotificationBuilder(
						this);
				notification.build(getResources().getString(
						R.string.n_message_service_on));
				notification.run();
			} else {
				final NotificationBuilder notification = new NotificationBuilder(
						this);
				notification.build(getResources().getString(
						R.string.n_message_service_off));
				notification.run();
			}
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onResume() {
		super.onResume();
		// Paired with the unregister in onPause, so changes are heard only while the screen is in
		// the foreground.
		getPreferenceScreen().getSharedPreferences()
				.registerOnSharedPreferenceChangeListener(this);
		ApplicationSVA.setTrackerScreen(this);
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onPause() {
		super.onPause();
		getPreferenceScreen().getSharedPreferences()
				.unregisterOnSharedPreferenceChangeListener(this);

		final SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(this);
		final boolean currentDarkTheme = sharedPreferences.getBoolean(
				"pref_key_theme_dark", false);

		// A changed theme flag starts the launch intent with CLEAR_TOP and then ends this process,
		// so the app comes back up with the new theme.
		if (initialDarkTheme != currentDarkTheme) {
			final Intent mStartActivity = getBaseContext()
					.getPackageManager()
					.getLaunchIntentForPackage(getBaseContext().getPackageName());

			mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(mStartActivity);
			Process.killProcess(Process.myPid());
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public boolean onPreferenceClick(final Preference preference) {

		// Keys are checked in turn, and an unmatched key falls through to the log and return. Each
		// dialog acts only on its positive button, and the negative buttons do nothing.
		if (preference.getKey().equals("pref_key_make_backup")) {
			ApplicationSVA.getAlertDialogBuilder(this)
					.setTitle(R.string.layout_pref_make_backup_title)
					.setMessage(R.string.layout_pref_make_backup_confirm)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setPositiveButton(android.R.string.yes,
							new DialogInterface.OnClickListener() {

								public void onClick(
										final DialogInterface dialog,
										final int which) {
									saveBackup();
									Log.i("preference", "" + which);
								}

							}).setNegativeButton(android.R.string.no, null)
					.show();
		} else if (preference.getKey().equals("pref_key_restore_backup")) {
			ApplicationSVA.getAlertDialogBuilder(this)
					.setTitle(R.string.layout_pref_restore_backup_title)
					.setMessage(R.string.layout_pref_restore_backup_confirm)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setPositiveButton(android.R.string.yes,
							new DialogInterface.OnClickListener() {

								public void onClick(
										final DialogInterface dialog,
										final int which) {
									// The order here matters. Files are restored first, then the
									// action table is adjusted, then the app is started again and
									// this process ends, so it starts from the restored data.
									restoreBackup();
									checkActions();

									final Intent mStartActivity = getBaseContext()
											.getPackageManager()
											.getLaunchIntentForPackage(
													getBaseContext()
															.getPackageName());
									mStartActivity
											.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									startActivity(mStartActivity);
									Process.killProcess(Process.myPid());

									Log.i("preference", "" + which);
								}

							}).setNegativeButton(android.R.string.no, null)
					.show();
		} else if (preference.getKey().equals("pref_key_read_speed")) {
			final AlertDialog.Builder alert = ApplicationSVA
					.getAlertDialogBuilder(this);
			alert.setTitle(R.string.layout_pref_read_speed_title);
			alert.setMessage(R.string.layout_pref_read_speed_summary);

			final LinearLayout seekBarLayouts = new LinearLayout(this);
			seekBarLayouts.setOrientation(LinearLayout.VERTICAL);
			final SeekBar mSeekBarReadSpeed = new SeekBar(this);
			// The slider range is 0 to 56, and an unset preference starts it at 28.
			mSeekBarReadSpeed.setMax(42 + 14);
			mSeekBarReadSpeed.setProgress(PreferenceManager
					.getDefaultSharedPreferences(context).getInt("speed", 28));
			// Seeded from the stored value, so pressing yes without moving the slider writes back
			// the same number instead of 0.
			speed = PreferenceManager.getDefaultSharedPreferences(context)
					.getInt("speed", 28);
			mSeekBarReadSpeed
					.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
						@Override
						public void onProgressChanged(final SeekBar seekBar,
								final int progress, final boolean fromUser) {

							// Updated on every move, including non-user changes. Cancelling leaves
							// the stored "speed" untouched.
							speed = progress;
						}

						@Override
						public void onStartTrackingTouch(final SeekBar seekBar) {
						}

						@Override
						public void onStopTrackingTouch(final SeekBar seekBar) {
						}
					});
			seekBarLayouts.setPadding(10, 0, 10, 10);
			seekBarLayouts.addView(mSeekBarReadSpeed);

			alert.setView(seekBarLayouts);
			alert.setPositiveButton(android.R.string.yes,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(final DialogInterface dialog,
								final int which) {
							final SharedPreferences.Editor editor = PreferenceManager
									.getDefaultSharedPreferences(context)
									.edit();
							editor.putInt("speed", speed);
							// commit writes synchronously on the UI thread and its boolean result
							// is ignored.
							editor.commit();

						}
					});
			alert.setNegativeButton(android.R.string.no,
					new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog,
								final int whichButton) {
						}
					});
			alert.show();

		} else if (preference.getKey().equals("pref_key_rate")) {
			try {
				// A market URI built from this app's own package. If no activity can handle it, a
				// short toast is shown instead.
				context.startActivity(new Intent(Intent.ACTION_VIEW, Uri
						.parse("market://details?id=" + getPackageName())));
			} catch (ActivityNotFoundException ignore) {
				Toast.makeText(context, "Google play not installed?", Toast.LENGTH_SHORT).show();
			}
		} else if (preference.getKey().equals("pref_key_pro")) {
			// Unlike the rate branch, this launch has no catch for a missing handler.
			context.startActivity(new Intent(
					Intent.ACTION_VIEW,
					Uri.parse("market://details?id="
							+ "com.lorrarix.smartvoiceassistant.pro")));
		} else if (preference.getKey().equals("pref_key_wait_period")) {
			final AlertDialog.Builder alert = ApplicationSVA
					.getAlertDialogBuilder(this);
			alert.setTitle(R.string.layout_pref_wait_period_title);
			alert.setMessage(R.string.layout_pref_wait_period_summary);

			final LinearLayout seekBarLayouts = new LinearLayout(this);
			seekBarLayouts.setOrientation(LinearLayout.VERTICAL);
			final SeekBar mSeekBarWaitPeriod = new SeekBar(this);
			// Range is 0 to 15 seconds. With the default of 8, the label reads "8s/15s" and
			// changes on each slider move, for example to "12s/15s".
			mSeekBarWaitPeriod.setMax(15);

			final TextView summary = new TextView(this);
			summary.setGravity(Gravity.RIGHT);
			summary.setText(PreferenceManager.getDefaultSharedPreferences(
					context).getInt("waitPeriod", 8)
					+ "s/" + 15 + "s");

			mSeekBarWaitPeriod
					.setProgress(PreferenceManager.getDefaultSharedPreferences(
							context).getInt("waitPeriod", 8));
			// Seeded like speed, so confirming without dragging keeps the stored value.
			waitPeriod = PreferenceManager.getDefaultSharedPreferences(context)
					.getInt("waitPeriod", 8);
			mSeekBarWaitPeriod
					.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
						@Override
						public void onProgressChanged(final SeekBar seekBar,
								final int progress, final boolean fromUser) {

							waitPeriod = progress;
							// The label is updated together with the pending value, so what is
							// shown matches what the positive button will save.
							summary.setText(progress + "s/" + 15 + "s");
						}

						@Override
						public void onStartTrackingTouch(final SeekBar seekBar) {
						}

						@Override
						public void onStopTrackingTouch(final SeekBar seekBar) {
						}
					});

			seekBarLayouts.setPadding(10, 0, 10, 10);
			seekBarLayouts.addView(mSeekBarWaitPeriod);
			seekBarLayouts.addView(summary);

			alert.setView(seekBarLayouts);
			alert.setPositiveButton(android.R.string.yes,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(final DialogInterface dialog,
								final int which) {
							final SharedPreferences.Editor editor = PreferenceManager
									.getDefaultSharedPreferences(context)
									.edit();
							editor.putInt("waitPeriod", waitPeriod);
							editor.commit();

						}
					});
			alert.setNegativeButton(android.R.string.no,
					new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog,
								final int whichButton) {

						}
					});
			alert.show();

		}
		Log.i("preference", preference.getKey());
		// Returning false marks the click as not consumed, so the preference's default click
		// handling still runs after these dialogs open.
		return false;

	}

	/**
	 * Copies the database and the preferences file to the external data path. The toast appears
	 * only when both copies report success, and failure is silent.
	 */
	private void saveBackup() {
		final boolean databaseSaved = StorageUtils.saveDatabase("DatabaseSVA.db",
				ApplicationSVA.EXTERNAL_DATA_PATH, "DatabaseSVA.db");

		final boolean preferencesSaved = StorageUtils
				.savePreferences(
						ApplicationSVA.EXTERNAL_DATA_PATH,
						ApplicationSVA.PREFERENCES_FILENAME);

		if (databaseSaved && preferencesSaved) {
			Toast.makeText(getApplicationContext(),
					R.string.toast_message_database_save, Toast.LENGTH_SHORT)
					.show();
		}
	}

	private void restoreBackup() {
		// The database directory is emptied before any copy, so a partly failed restore can leave
		// fewer databases than before.
		StorageUtils.cleanDirectory(StorageUtils.DATABASE_DIR);
		// Four files are restored independently. A failure in one does not stop the others, and
		// the toast needs all four to succeed.
		final boolean actionsRestored = StorageUtils.restoreDatabase(
				ApplicationSVA.EXTERNAL_DATA_PATH, "database_backup.db",
				"Actions.db");

		final boolean contactsRestored = StorageUtils.restoreDatabase(
				ApplicationSVA.EXTERNAL_DATA_PATH, "database_backup2.db",
				"Contacts.db");

		final boolean preferencesRestored = StorageUtils
				.restorePreferences(
						ApplicationSVA.EXTERNAL_DATA_PATH,
						ApplicationSVA.PREFERENCES_FILENAME);

		final boolean databaseRestored = StorageUtils.restoreDatabase(
				ApplicationSVA.EXTERNAL_DATA_PATH, "DatabaseSVA.db",
				"DatabaseSVA.db");

		if (actionsRestored && contactsRestored && preferencesRestored && databaseRestored) {
			Toast.makeText(getApplicationContext(),
					R.string.toast_message_database_restore, Toast.LENGTH_SHORT)
					.show();
		}
	}

	/**
	 * For each of three pairs, if the SMS action exists and the matching note action has a null
	 * command, the note action is deleted and re-added. The new note action uses the SMS action's
	 * getCommandS text and "#notepad#" for both other arguments. For example, a restored
	 * "deleteSMS" row yields a new "deleteNote" row carrying its command text.
	 */
	public void checkActions() {
		final DbHandlerAction actionDB = new DbHandlerAction(this);
		if (actionDB.getAction("deleteAllSMS") != null
				&& actionDB.getAction("deleteAllNote").getCommand() == null) {

			Log.d("deleteAllSMS", "wszedlem");
			final ObjectAction action1 = new ObjectAction("deleteAllNote",
					actionDB.getAction("deleteAllSMS").getCommandS(),
					"#notepad#", "#notepad#");
			// Deleting before adding keeps a single row per action name, rather than leaving the
			// old entry beside the new one.
			actionDB.deleteAction("deleteAllNote");
			actionDB.addAction(action1);
		}
		if (actionDB.getAction("deleteSMS") != null
				&& actionDB.getAction("deleteNote").getCommand() == null) {

			Log.d("deleteSMS", "wszedlem");
			final ObjectAction action1 = new ObjectAction("deleteNote",
					actionDB.getAction("deleteSMS").getCommandS(),
					"#notepad#", "#notepad#");
			actionDB.deleteAction("deleteNote");
			actionDB.addAction(action1);
		}
		if (actionDB.getAction("readGetSMS") != null
				&& actionDB.getAction("readNote").getCommand() == null) {

			Log.d("readGetSMS", "wszedlem");
			final ObjectAction action1 = new ObjectAction("readNote",
					actionDB.getAction("readGetSMS").getCommandS(),
					"#notepad#", "#notepad#");
			actionDB.deleteAction("readNote");
			actionDB.addAction(action1);
		}

		// The handler is closed once all three checks are done. The restart that follows in the
		// restore callback then opens the data fresh.
		actionDB.close();
	}
}
