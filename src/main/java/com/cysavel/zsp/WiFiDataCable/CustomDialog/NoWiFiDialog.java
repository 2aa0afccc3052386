/*
 * Builds a dialog telling the user WiFi is not connected. The OK button opens the system wireless
 * settings and the close button just dismisses.
 */
package com.cysavel.zsp.WiFiDataCable.CustomDialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;

import com.cysavel.zsp.WiFiDataCable.R;

public class NoWiFiDialog extends DialogFragment {


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

    	return new AlertDialog.Builder(getActivity())
        .setTitle(R.string.app_title)
        .setMessage(R.string.msg_wifi_not_connect)
        .setPositiveButton(R.string.btn_ok,
                new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						// If no activity handles the wireless-settings action, the exception is
						// swallowed, so OK simply closes the dialog.
						try {
							startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
						}catch (ActivityNotFoundException ex) {
						}
					}            
                })
        .setNegativeButton(R.string.btn_close, null)
        .create();
    	
    }

}
