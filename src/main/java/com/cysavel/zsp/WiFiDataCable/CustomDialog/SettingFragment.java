/*
 * A settings menu fragment with a port button and a password button. Each button reports its fixed
 * position to the hosting activity through OnSettingItemSelectedListener. The host is stored in
 * onAttach, which runs before onCreateView wires the buttons.
 */
package com.cysavel.zsp.WiFiDataCable.CustomDialog;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.cysavel.zsp.WiFiDataCable.R;

public class SettingFragment extends Fragment {
	/**
	 * Set only in onAttach; the click handlers call it without a null check.
	 */
	OnSettingItemSelectedListener mCallback;
	/**
	 * Position codes passed to the listener: 0 for the port button, 1 for the password button.
	 */
	public static final int POSITION_PORT = 0;
	public static final int POSITION_PASSWD = 1;

	public interface OnSettingItemSelectedListener {
		public void onSettingItemSelected(int position);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// The container activity must implement the callback interface,
		// otherwise the cast throws.
		mCallback = (OnSettingItemSelectedListener) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Passing false keeps the inflated layout detached, because the fragment manager adds the
		// returned view to the container.
		ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.setting_fragment, container, false);

		// Port button
		Button btn_port = (Button) layout.findViewById(R.id.button_port);
		btn_port.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mCallback.onSettingItemSelected(POSITION_PORT);
			}
		});

		// Password button
		Button btn_passwd = (Button) layout.findViewById(R.id.button_password);
		btn_passwd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mCallback.onSettingItemSelected(POSITION_PASSWD);
			}
		});

		return layout;
	}
}
