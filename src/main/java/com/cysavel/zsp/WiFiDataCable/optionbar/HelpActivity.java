/*
 * Opens a screen made only of the help layout, with no behaviour beyond inflating it.
 */
package com.cysavel.zsp.WiFiDataCable.optionbar;

import android.app.Activity;
import android.os.Bundle;

import com.cysavel.zsp.WiFiDataCable.R;

/**
 * Shows how to use the app.
 */
public class HelpActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help);
	}
}
