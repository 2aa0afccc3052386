/*
 * Builds the About dialog. It shows this app's version name, read from the package manager, in an
 * inflated layout. An email button opens a mail app addressed to the author, with a feedback line
 * that repeats the same version. The hosting activity is captured in onAttach and used as the
 * context for the package lookup and for the error toast.
 */
package com.cysavel.zsp.WiFiDataCable.CustomDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.cysavel.zsp.WiFiDataCable.R;

public class AboutDialog extends DialogFragment {

	/**
	 * Set in onAttach, which the fragment framework calls before onCreateDialog, so it is non-null
	 * both when the dialog is built and when the email click runs.
	 */
	private Activity mActivity;
	/**
	 * Holds the versionName, or "" if the package lookup fails; the email listener reads it later
	 * so the mail body shows the same version as the dialog.
	 */
	private String mCurrVersion; 
	
	
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
    	
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View dlgLayout = inflater.inflate(R.layout.about_dlg,null);

        PackageInfo pi;
        try {
        	// Looks up this app's own package with no extra flags; only versionName is used from
        	// the result.
        	pi = mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0);
       	 	mCurrVersion = pi.versionName;
        }  catch (PackageManager.NameNotFoundException e) {
        	mCurrVersion = "";	            	 
       }	    
    	

       TextView version_name = (TextView) dlgLayout.findViewById(R.id.version_name);
       version_name.setText(mCurrVersion);
       
       
       Button email_btn = (Button) dlgLayout.findViewById(R.id.email_btn);
       email_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) { 
			    
				  //调用系统发邮件  
		        Uri uri = Uri.parse("mailto:"+ getResources().getString(R.string.author_email));  
		        // ACTION_SENDTO with a mailto URI limits the choice to mail apps; if none is
		        // installed, startActivity throws and the catch below shows a toast instead.
		        Intent it = new Intent(Intent.ACTION_SENDTO, uri);  
		        // Body is app name, then version, then feedback text, then ":\n" with no
		        // separators; when the version lookup failed, the app name runs straight into the
		        // feedback text.
		        it.putExtra(Intent.EXTRA_TEXT, getString(R.string.app_name)+mCurrVersion+getString(R.string.text_feedback)+":\n");  
		        try {
		        	startActivity(it);
		        }catch (Exception ex) {
		        	Toast.makeText(mActivity, R.string.error_no_mail, Toast.LENGTH_LONG).show();
		        }
				
			}
    	   
       });

    		
    	// Use the Builder class for convenient dialog construction
        
         AlertDialog.Builder builder=new AlertDialog.Builder(getActivity()); 
         builder.setView(dlgLayout)
         .setTitle(getString(R.string.app_name))
         .setIcon(R.drawable.about_icon)
         .setNegativeButton(R.string.btn_close, null);

         return builder.create();
         
    }
    
	@Override
    public void onAttach(Activity activity) {
    	super.onAttach(activity);
    	mActivity=activity;
    }

}
