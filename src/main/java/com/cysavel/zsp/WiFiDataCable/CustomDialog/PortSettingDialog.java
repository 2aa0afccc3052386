/*
 * Builds a dialog for choosing the HTTP port with a NumberPicker. The picker starts at the port
 * currently stored in WFMConstants. The title shows the allowed range, and OK saves the picked
 * port only if the picker's validation passes. When the host is MainActivity with its service
 * running, a notice is also shown. Cancel dismisses without saving.
 */
package com.cysavel.zsp.WiFiDataCable.CustomDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.cysavel.zsp.WiFiDataCable.MainActivity;
import com.cysavel.zsp.WiFiDataCable.R;
import com.cysavel.zsp.WiFiDataCable.util.WFMConstants;

public class PortSettingDialog extends DialogFragment {

	/**
	 * Set in onAttach before onCreateDialog; used to read and write the port, for toasts, and to
	 * reach MainActivity.
	 */
	private Activity mActivity;
	
	
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
    	
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        View v = inflater.inflate(R.layout.set_port, null);
	     

        String curr_port = WFMConstants.getHttpPort(mActivity);
        final NumberPicker np = (NumberPicker) v.findViewById(R.id.number_picker);
        // The stored port is a String and must parse as a decimal integer here, or parseInt throws
        // a NumberFormatException.
        np.setCurrent( Integer.parseInt(curr_port) );
        
    	// Use the Builder class for convenient dialog construction
        
         AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
         // The title gets the range appended, for example text_set_port followed by "(MIN-MAX)"
         // with the two constants.
         builder.setTitle(getString(R.string.text_set_port)+"("+ WFMConstants.PORT_NUMBER_MIN+
        		 "-"+ WFMConstants.PORT_NUMBER_MAX+ ")")
         .setView(v)
         .setPositiveButton(R.string.btn_ok, null)
         .setNegativeButton(R.string.btn_cancel, null);   
         final AlertDialog d = builder.create();
         
         d.setOnShowListener(new DialogInterface.OnShowListener() {

	            @Override
	            public void onShow(DialogInterface dialog) {
	            	
	                // The positive button is fetched in onShow because it exists only once the
	                // dialog is shown; replacing its click listener stops an invalid value from
	                // closing the dialog.
	                Button b = d.getButton(AlertDialog.BUTTON_POSITIVE);
	                b.setOnClickListener(new View.OnClickListener() {

	                    @Override
	                    public void onClick(View view) {
	                    	
	                    	// On a failed check, the toast reports the minimum port value and the
	                    	// dialog stays open for correction.
	                    	boolean isInputOK = np.validateInput();
	                        if (!isInputOK) {
	                        	Toast.makeText(mActivity, getResources().getString(R.string.port_number_lessthan_min)+WFMConstants.PORT_NUMBER_MIN,  Toast.LENGTH_LONG).show();
	                        	
	                        } else {
	                        	
	                        	WFMConstants.setHttpPort(mActivity, np.getCurrent());
	                        	
	                        	// The service is not touched here; when it is running, the dialog
	                        	// only shows msg_port_changed after the new port is saved.
	                        	if( mActivity instanceof MainActivity) {
	                        		if( ((MainActivity)mActivity).isServiceRunning()) {
	                        			Toast.makeText(mActivity, R.string.msg_port_changed, Toast.LENGTH_LONG).show();
	                        		}
	                        	}
	                        	
	                        	
	                            // The dialog closes only after a valid port has been saved.
	                            PortSettingDialog.this.dismiss();
	                        }

	                        
	                    }
	                });
	            }
	        });
    		
         return d;
         
    }
    
	@Override
    public void onAttach(Activity activity) {
    	super.onAttach(activity);
    	mActivity=activity;
    }

}
