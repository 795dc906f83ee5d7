/*
 * Lets the user edit the spoken sentences bound to one command, app or contact, chosen by the key
 * and type extras of the launching intent. onCreate loads the existing sentences from DbHandler
 * and wires the add, clear, cancel and confirm buttons. Adding starts speech recognition with
 * request code 10, and onActivityResult lowercases the top result. It drops a result the database
 * reports as in use, and otherwise appends it and calls refreshView. The edited list is not saved
 * here: buildResultIntent hands it back to the caller with RESULT_OK on confirm or RESULT_CANCELED
 * on cancel.
 */
package com.lorrarix.smartvoiceassistant.views.activities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.lorrarix.smartvoiceassistant.ApplicationSVA;
import com.lorrarix.smartvoiceassistant.R;
import com.lorrarix.smartvoiceassistant.model.ObjectApplication;
import com.lorrarix.smartvoiceassistant.model.ObjectCommand;
import com.lorrarix.smartvoiceassistant.model.ObjectContact;
import com.lorrarix.smartvoiceassistant.service.VoiceService;
import com.lorrarix.smartvoiceassistant.service.database.DbHandler;
import com.lorrarix.smartvoiceassistant.views.adapters.CustomRecyclerViewCommandsAdapter;

import java.util.ArrayList;

public class ActivityCommandSettings extends Activity {

	/**
	 * Extra names used both for the incoming intent and for the result intent, so the caller reads
	 * the result with the same keys it sent.
	 */
	public static final String VOICE_COMMAND_KEY		= "key";
	public static final String VOICE_COMMAND_TYPE		= "type";
	public static final String VOICE_COMMAND_APP_NAME	= "appName";
	public static final String VOICE_COMMAND_CONTACT_NAME	= "contactName";
	public static final String VOICE_COMMAND_SENTENCE_LIST	= "sentenceList";

	/**
	 * Holds this so the anonymous listeners below can pass the activity as a Context.
	 */
	private ActivityCommandSettings activity;

	/**
	 * Chooses which DbHandler queries load and check sentences and which name extra is carried; it
	 * travels in intents as a Serializable.
	 */
	public enum Type { COMMAND, APP, CONTACT }
	
	private String key;
	private Type type;
	private String targetName; // App name or contact name

	private RecyclerView recyclerView;
	private RecyclerView.Adapter adapter;
	private RecyclerView.LayoutManager layoutManager;
	private LinearLayout hintLayout;
	/**
	 * Working list shown by the adapter and returned as the result; it is only changed in place
	 * after onCreate, and each change must be followed by refreshView.
	 */
	private ArrayList<String> sentences;
	private Button clearButton;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = this;

		// Set Theme Dark
		boolean darkTheme = PreferenceManager.getDefaultSharedPreferences(activity)
				.getBoolean( "pref_key_theme_dark", false );
		if (darkTheme) {
			setContentView(R.layout.dark_activity_command_settings);
		} else {
			setContentView(R.layout.activity_command_settings);
		}

		// Makes the window fill the screen in both width and height whatever size the layout asks
		// for.
		getWindow().setLayout(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT);

		// Get command
		Intent intent = getIntent();
		key   = intent.getStringExtra(VOICE_COMMAND_KEY);
		// Callers must send the type extra: if it is missing this yields null and the switch below
		// throws.
		type  = (Type)intent.getSerializableExtra(VOICE_COMMAND_TYPE);
		sentences = new ArrayList<>();
		DbHandler dbHandler = new DbHandler(this);
		switch (type) {
			case COMMAND:{
				for ( ObjectCommand oc : dbHandler.getCommands(key) ) {
					sentences.add( oc.getSentence() );
				}
				break;
			}
			case APP:{
				targetName = intent.getStringExtra(VOICE_COMMAND_APP_NAME);
				for ( ObjectApplication oa : dbHandler.getApps(key) ) {
					// Rows whose sentence is "####" are kept out of the editable list, for both
					// apps and contacts.
					if (!oa.getSentence().equals("####")) {
						sentences.add( oa.getSentence() );
					}
				}
				break;
			}
			case CONTACT:{
				targetName = intent.getStringExtra(VOICE_COMMAND_CONTACT_NAME);
				for ( ObjectContact contact : dbHandler.getContactsNo(key) ) {
					if (!contact.getSentence().equals("####")) {
						sentences.add( contact.getSentence() );
					}
				}
				break;
			}
		}
		// The handler is closed once loading is done; later checks open a new one.
		dbHandler.close();

		// View References
		recyclerView = (RecyclerView) findViewById(R.id.command_settings_recycler_view);
		layoutManager = new LinearLayoutManager(activity);
		recyclerView.setLayoutManager(layoutManager);
		hintLayout = (LinearLayout) findViewById(R.id.command_settings_hint_linear_layout);

		// Add Button
		ImageButton addButton = (ImageButton) findViewById(R.id.command_settings_add_image_button);
		addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				// Both sides are the same literal, so isFree is always true: once the list holds
				// one sentence, tapping add shows the dialog instead of starting recognition.
				boolean isFree = "free".equals("free");
				if (isFree && sentences.size() >= 1) {
					ApplicationSVA.getAlertDialogBuilder(activity)
						.setTitle(R.string.dialog_pro_title)
						.setMessage(R.string.dialog_pro_sentence_msg)
						.setIcon(R.drawable.ic_launcher)
						.setPositiveButton(R.string.dialog_pro_btn, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								try {
									// Opens the store listing; if no activity handles the market
									// URI, the exception becomes a toast, and the dialog is
									// dismissed either way.
									startActivity( new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.lorrarix.smartvoiceassistant.pro")) );
								} catch (ActivityNotFoundException anfe) {
									Toast.makeText(activity, "Google play not installed?", Toast.LENGTH_SHORT).show();
								}
								dialog.dismiss();
							}
						})
						.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						})
						.show();
				} else {
					// Code 10 must match the case handled in onActivityResult, or the recognized
					// text is ignored.
					startSpeechRecognition(10);
				}

			}
		});

		// Clear Button
		clearButton = (Button) findViewById(R.id.command_settings_clear_button);
		clearButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Clearing only empties the in-memory list, and it reaches the caller only if
				// confirm is pressed afterwards.
				sentences.clear();
				refreshView();
			}
		});

		// Cancel Button
		Button cancelButton = (Button) findViewById(R.id.command_settings_cancel_button);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Cancel still sends the current key, type and sentences, so the caller must look
				// at the result code, not just the extras.
				setResult( Activity.RESULT_CANCELED, buildResultIntent() );
				finish();
			}
		});

		// Confirm Button
		Button confirmButton = (Button) findViewById(R.id.command_settings_confirm_button);
		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				setResult( Activity.RESULT_OK, buildResultIntent() );
				finish();
			}
		});

		refreshView();
	}

	/**
	 * Creates the adapter on the first call and only notifies it afterwards. It then shows either
	 * the list with the clear button, or the hint on its own when there are no items; for example,
	 * after clear the count is 0, so the list and clear button hide and the hint shows.
	 */
	public void refreshView() {
		if (adapter == null) {
			adapter = new CustomRecyclerViewCommandsAdapter(activity, sentences);
			recyclerView.setAdapter(adapter);
		} else {
			adapter.notifyDataSetChanged();
		}

		if (adapter.getItemCount() == 0) {
			recyclerView.setVisibility(View.GONE);
			clearButton.setVisibility(View.GONE);
			hintLayout.setVisibility(View.VISIBLE);
		} else {
			recyclerView.setVisibility(View.VISIBLE);
			clearButton.setVisibility(View.VISIBLE);
			hintLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * COMMAND carries no name extra. APP and CONTACT put targetName under their own key, and it is
	 * null if the launching intent lacked it.
	 */
	private Intent buildResultIntent() {
		Intent result = new Intent();
		result.putExtra(VOICE_COMMAND_KEY, key);
		result.putExtra(VOICE_COMMAND_TYPE, type);
		result.putStringArrayListExtra(VOICE_COMMAND_SENTENCE_LIST, sentences);
		switch (type) {
			case COMMAND: break;
			case APP:{
				result.putExtra(VOICE_COMMAND_APP_NAME, targetName);
				break;
			}
			case CONTACT:{
				result.putExtra(VOICE_COMMAND_CONTACT_NAME, targetName);
				break;
			}
		}
		return result;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		// Speech Recognition
		if (data != null && resultCode == RESULT_OK) {
			switch (requestCode) {
				case 10:{
					ArrayList<String> sentence = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
					if (sentence != null && sentence.size() != 0) {
						// Only the first result is taken, matching the limit of one result set
						// when recognition starts, and it is lowercased before the in-use check
						// and before being added.
						String newSentence = sentence.get(0).toLowerCase();

						// Check if it doesn't exist already
						DbHandler db = new DbHandler(activity);
						boolean sentenceInUse = false;
						// Each type asks its own DbHandler check with the same key and sentence,
						// and the handler is closed right after.
						switch (type) {
							case COMMAND: sentenceInUse = db.isCommandSentenceInUse(key, newSentence); break;
							case APP:     sentenceInUse = db.isAppSentenceInUse(key, newSentence); break;
							case CONTACT: sentenceInUse = db.isContactSentenceInUse(key, newSentence); break;
						}
						db.close();
						if (sentenceInUse) {
							String message = getResources().getString(R.string.toast_message_in_use);
							Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
							// This break leaves the request-code switch, so the sentence is not
							// added.
							break;
						}

						// Add new sentence
						sentences.add(newSentence);
						refreshView();
					}
				}
			}
		}
	}

	/**
	 * If VoiceService reports status 1, the stop-service broadcast is sent before the recognizer
	 * starts. A failure to launch recognition is only logged, so the add button then gives no
	 * visible response.
	 */
	private void startSpeechRecognition( int requestCode ){
		//If Voice Service is running
		if ( VoiceService.status == 1 ) {
			activity.sendBroadcast(new Intent("com.lorrarix.smartvoiceassistant.stopservice"));
		}
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, this.getClass().getPackage().getName());
		intent.putExtra(RecognizerIntent.EXTRA_PROMPT, activity.getResources().getString(R.string.dialog_message_recognition));
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
		try {
			startActivityForResult(intent, requestCode);
		} catch ( Exception e ){
			Log.d("recognize speech", "failed");
		}
	}

}
