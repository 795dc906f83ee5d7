/*
 * Shows one SMS, taking the contact, number and body from the Contact, Number and Message extras.
 * When the auto-read preference is on and the activity is newly created, it reads the body aloud
 * through TTSService. While resumed it sets VoiceService.mode to 2 and runs a self-restarting
 * CountDownTimer that scrolls the body back and forth. On pause it sets mode back to 0 and stops
 * the timer, and if the preference is on it marks the matching inbox message as read. A static
 * instance lets close() finish the screen from elsewhere.
 */
package com.lorrarix.smartvoiceassistant.views.activities;

import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lorrarix.smartvoiceassistant.ApplicationSVA;
import com.lorrarix.smartvoiceassistant.R;
import com.lorrarix.smartvoiceassistant.service.TTSService;
import com.lorrarix.smartvoiceassistant.service.VoiceService;
import com.lorrarix.smartvoiceassistant.util.CommonUtils;

public class ActivityGetSms extends AppCompatActivity {


	private TextView contactView;
	private TextView numberView;
	private EditText smsEditText;
	private ScrollView scrollView;
	/**
	 * Pixels scrolled per tick, always 1 or -1; the sign flips when a tick leaves the scroll
	 * position unchanged.
	 */
	private int scrollStep=1;

	private String phoneNumber;
	private String contactName;
	private String messageBody;
	/**
	 * Scroll position after the previous tick, compared against to detect that an end was reached.
	 */
	private int lastScrollY;

	private CountDownTimer scrollTimer;
	/**
	 * Set in onCreate, so close() finishes whichever instance was created last.
	 */
	private static ActivityGetSms instance;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		boolean darkTheme = PreferenceManager.getDefaultSharedPreferences(this).getBoolean( "pref_key_theme_dark", false );
		if (darkTheme) {
			setContentView(R.layout.dark_activity_get_sms);
			getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.color.grey));
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				getWindow().setStatusBarColor(Color.BLACK);
			}
		} else {
			setContentView(R.layout.activity_get_sms);
		}

		contactName = getIntent().getStringExtra("Contact");
		phoneNumber = getIntent().getStringExtra("Number");
		messageBody = getIntent().getStringExtra("Message");

		contactView = (TextView)findViewById(R.id.ContactId);
		numberView = (TextView)findViewById(R.id.NumberId);
		smsEditText = (EditText)findViewById(R.id.smsText);
		scrollView = (ScrollView)findViewById(R.id.scrollView);

		contactView.setText(contactName);
		numberView.setText(phoneNumber);
		smsEditText.setText(messageBody);

		instance = this;

		//If the Autoread pref is checked and the activity is not being recreated, read the message aloud
		if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean( "pref_key_auto_read", false )
				&& savedInstanceState == null && messageBody != null && phoneNumber != null) {
			TTSService.speakOut(messageBody, phoneNumber);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		VoiceService.mode = 2;

        // Scroll the message back and forth, restarting the timer when it finishes
        scrollTimer = new CountDownTimer(1000,20){

            @Override
            public void onTick(long millisUntilFinished) {
                // Example: at the bottom, scrollBy(0, 1) leaves getScrollY equal to lastScrollY,
                // so the step becomes -1 and the next tick moves up one pixel.
                scrollView.scrollBy(0, scrollStep);
                if(scrollView.getScrollY() == lastScrollY)
                {
                    if (scrollStep==1)scrollStep=-1;
                    else scrollStep=1;
                }
                lastScrollY = scrollView.getScrollY();

            }

            @Override
            public void onFinish() {

                // Restarting from onFinish keeps the 1000 ms timer with 20 ms ticks running until
                // onPause cancels it.
                this.start();
            }
        }.start();

		ApplicationSVA.setTrackerScreen(this);

	}

	@Override
	public void onPause() {
		super.onPause();
		// Mode returns to 0 whenever the screen leaves the foreground, undoing the 2 set in
		// onResume.
		VoiceService.mode = 0;

		boolean markAsReadEnabled = PreferenceManager.getDefaultSharedPreferences(this).getBoolean( "pref_key_mark_as_read", false );
		if (markAsReadEnabled) markAsRead();

		// onResume creates a new timer every time, so this one must be cancelled here or it would
		// keep scrolling alongside the next.
		scrollTimer.cancel();
	}

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

	/**
	 * Any exception, including a null instance when no screen has been created, is swallowed.
	 */
	public static void close() {

		try {
			instance.finish();
		} catch (Exception e){}
	}

	/**
	 * Walks the SMS inbox and marks as read an unread message whose address equals phoneNumber and
	 * whose body starts with messageBody, updating it by its _id. Any exception is logged and
	 * ignored.
	 */
	public void markAsRead() {
		try {
			Uri uriSms = Uri.parse("content://sms/inbox");
			CommonUtils.iterateCursor(
					getContentResolver().query( uriSms, null, null, null, null ),
					new CommonUtils.CursorIterator() {
						@Override
						public boolean iterate(Cursor cursor) {
							// A different address returns true at once; an unread message from
							// this number whose body does not match is only logged, and also
							// returns true.
							if ( cursor.getString( cursor.getColumnIndex("address") ).equals(phoneNumber) ){
								if ( cursor.getInt( cursor.getColumnIndex("read") ) == 0 ) {
									if ( cursor.getString( cursor.getColumnIndex("body") ).startsWith(messageBody) ) {
										String smsId = cursor.getString(cursor.getColumnIndex("_id"));
										ContentValues values = new ContentValues();
										values.put("read", true);
										getContentResolver().update( Uri.parse("content://sms/inbox") , values, "_id="+smsId, null );
										Log.d("Mark Read","if cursor body");
										// False is returned only right after a message has been
										// updated.
										return false;
									} else Log.d("Mark Read", "if cursor address");
								}
							}
							else {
								return true;
							}
							return true;
						}
					}
			);
		}
		catch (Exception ex) {
			Log.e("Mark Read", "Error in Read: "+ex.toString());
		}
	}

}
