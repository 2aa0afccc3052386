/*
 * Keeps a port number in mCurrent and shows it in an EditText. The + and - buttons first parse the
 * typed text, then move the value by one and clamp it to the port range. Typed text becomes
 * current only when validateInput succeeds.
 */
package com.cysavel.zsp.WiFiDataCable.CustomDialog;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.cysavel.zsp.WiFiDataCable.R;
import com.cysavel.zsp.WiFiDataCable.util.WFMConstants;

/**
 * A port picker: the number can be typed, or stepped with the + and - buttons, within
 * PORT_NUMBER_MIN..PORT_NUMBER_MAX.
 */
public class NumberPicker extends LinearLayout {
	private final EditText mInput;
	/**
	 * The last accepted value. It can differ from the text box until validateInput or a step runs.
	 */
	private int mCurrent;

	public NumberPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		LayoutInflater.from(context).inflate(R.layout.number_picker, this, true);
		mInput = (EditText) findViewById(R.id.timepicker_input);
		findViewById(R.id.increment).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				step(1);
			}
		});
		findViewById(R.id.decrement).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				step(-1);
			}
		});
	}

	private void step(int delta) {
		// A step on unreadable or out-of-range text does nothing, so the box keeps what was typed.
		// At PORT_NUMBER_MAX, the + button leaves the value at the maximum.
		if (validateInput()) {
			setCurrent(Math.max(WFMConstants.PORT_NUMBER_MIN,
					Math.min(WFMConstants.PORT_NUMBER_MAX, mCurrent + delta)));
		}
	}

	/**
	 * Stores the value as given. Only step and validateInput check the range.
	 */
	public void setCurrent(int current) {
		mCurrent = current;
		mInput.setText(String.valueOf(current));
	}

	public int getCurrent() {
		return mCurrent;
	}

	/**
	 * Takes the typed number as the current one; false when the text is no number in range.
	 */
	public boolean validateInput() {
		try {
			int value = Integer.parseInt(mInput.getText().toString().trim());
			if (value < WFMConstants.PORT_NUMBER_MIN || value > WFMConstants.PORT_NUMBER_MAX) {
				return false;
			}
			// The bounds are inclusive. Only a value inside them replaces mCurrent.
			mCurrent = value;
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}
}
