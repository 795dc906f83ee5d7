/*
 * Activity whose onCreate only calls the superclass, so it sets no content view.
 */
package com.lorrarix.smartvoiceassistant.views.activities;

import android.app.Activity;
import android.os.Bundle;

public class ActivityLoginSocial extends Activity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

}
