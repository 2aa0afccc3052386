/*
 * Builds a two-stage password dialog. If a password is stored, the user must first type it
 * correctly; then the user enters the new one twice. Which stage is active is tracked only by the
 * visibility of the old-password layout. The OK button's listener is replaced once the dialog is
 * shown, so a failed check leaves the dialog open.
 */
package com.cysavel.zsp.WiFiDataCable.CustomDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.cysavel.zsp.WiFiDataCable.R;
import com.cysavel.zsp.WiFiDataCable.util.WFMConstants;

public class PasswdSettingDialog extends DialogFragment {

	/**
	 * Captured in onAttach, before onCreateDialog runs; used to read and write the stored password
	 * and for toasts.
	 */
	private Activity mActivity;
	
	
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
    	
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View dlgLayout = inflater.inflate(R.layout.set_passwd,null);
	     
        //如果已经设置了密码，就显示原始密码输入界面，否则直接显示新密码输入界面
        
       final View oldpasswordinput_layout =  dlgLayout.findViewById(R.id.oldpasswordinput_layout);
       
       final View newpasswordinput_layout =  dlgLayout.findViewById(R.id.newpasswordinput_layout);

       // Read once and captured as final, so the old-password check compares against the value
       // stored when the dialog was built.
       final String currentPassword = WFMConstants.getConnPassword(mActivity);
       
       // With no stored password (null or empty), the old-password stage is skipped and the dialog
       // opens straight on the new-password fields.
       if( currentPassword ==null || currentPassword.length() == 0) {
    	   oldpasswordinput_layout.setVisibility( View.GONE );
    	   newpasswordinput_layout.setVisibility(View.VISIBLE);
       }
       
	   //检查输入合法性，决定是否切换视图或者关闭对话框
   	   final View.OnClickListener okBtnLsten = new View.OnClickListener() {
   		   
			@Override
			public void onClick(View v) {
				// A visible old-password layout means stage one; once it is hidden, every later
				// click runs the new-password branch.
				if( oldpasswordinput_layout.getVisibility() == View.VISIBLE ) {
					EditText edt = (EditText) dlgLayout.findViewById(R.id.oldpasswordinput_passwdET);
					Editable passwdEditable = edt.getText();
					String passwd = (passwdEditable == null)?"":passwdEditable.toString();
					// A wrong entry shows a toast and leaves both the stage and the dialog
					// unchanged, so the user can retry.
					if( !passwd.equals(currentPassword) ) {
						Toast.makeText(mActivity, R.string.msg_passwd_error, Toast.LENGTH_SHORT).show();
					}else {
					   oldpasswordinput_layout.setVisibility(View.GONE);
					   newpasswordinput_layout.setVisibility(View.VISIBLE);
					}
				}else {
					EditText edt1 = (EditText) dlgLayout.findViewById(R.id.newpasswordinput_passwdET1);
					Editable passwdEditable1 = edt1.getText();
					String passwd1 = (passwdEditable1 == null)?"":passwdEditable1.toString();
					EditText edt2 = (EditText) dlgLayout.findViewById(R.id.newpasswordinput_passwdET2);
					Editable passwdEditable2 = edt2.getText();
					String passwd2 = (passwdEditable2==null)?"":passwdEditable2.toString();
					// The two new entries must match exactly. If both are empty, "" is saved, and
					// the next opening then skips the old-password stage.
					if( !passwd1.equals(passwd2) ) {
						Toast.makeText(mActivity, R.string.msg_passwd_different, Toast.LENGTH_SHORT).show();
					}else {
						WFMConstants.setConnPassword(mActivity, passwd1);
						PasswdSettingDialog.this.dismiss();
					}
				}
				
			}
		};
    		
    	// Use the Builder class for convenient dialog construction
        
         AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
         builder.setTitle(getString(R.string.text_set_password))
         .setView(dlgLayout)
         .setPositiveButton(R.string.btn_ok, null)
         .setNegativeButton(R.string.btn_cancel, null);   
         final AlertDialog d = builder.create();
        
         d.setOnShowListener(new DialogInterface.OnShowListener() {

	            @Override
	            public void onShow(DialogInterface dialog) {

	                // The dialog's buttons exist only once it is being shown, which is why the
	                // listener is attached here rather than right after create().
	                Button b = d.getButton(AlertDialog.BUTTON_POSITIVE);
	                b.setOnClickListener( okBtnLsten );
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
