/*
 * Wires the three bottom-bar buttons of a FragmentActivity. About opens a dialog and help starts
 * HelpActivity. Setting highlights itself and pops a menu just above the bar, whose password and
 * port entries open their dialogs. The popup is built once on first use and reused after that.
 * Both its dismiss listener and its outside-touch interceptor reset the setting button to a
 * transparent background, so the highlight lasts only while the menu is open.
 */
package com.cysavel.zsp.WiFiDataCable.optionbar;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cysavel.zsp.WiFiDataCable.CustomDialog.AboutDialog;
import com.cysavel.zsp.WiFiDataCable.CustomDialog.PasswdSettingDialog;
import com.cysavel.zsp.WiFiDataCable.CustomDialog.PortSettingDialog;
import com.cysavel.zsp.WiFiDataCable.R;

public class OptionBar {
	private FragmentActivity mActivity;
	private TextView mSettingBtn;
	private TextView mAboutBtn;
	private TextView mHelpBtn;
	private PopupWindow mSettingPopup;
	
	public OptionBar(FragmentActivity activity)
	{
		mActivity = activity;
		// initViews looks up views by id, so the activity's layout must already contain
		// btn_setting, btn_about and btn_help, or the listener calls fail on a null view.
		initViews();
	}
	
	private void initViews()
	{
		mSettingBtn = (TextView)mActivity.findViewById(R.id.btn_setting);
		mSettingBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mSettingBtn.setBackgroundResource(R.drawable.bottom_btn_selected_bg);
				// The popup is anchored to the button's parent, the bar, so showWindow computes
				// the vertical offset from the bar's height rather than the button's.
				showWindow((View)mSettingBtn.getParent());
			}
		});
		mAboutBtn = (TextView)mActivity.findViewById(R.id.btn_about);
		mAboutBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AboutDialog aboutDlg = new AboutDialog();
                aboutDlg.show(mActivity.getSupportFragmentManager(), "AboutDialog");
			}
		});
		mHelpBtn = (TextView)mActivity.findViewById(R.id.btn_help);
		mHelpBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent(mActivity,HelpActivity.class);
				mActivity.startActivity(i);
			}
		});
	}
    
    private void showWindow(View parent) {  
    	  
        // Inflation and listener setup run only on the first click; later clicks reuse the same
        // window.
        if (mSettingPopup == null) {  
            LayoutInflater layoutInflater   
                = (LayoutInflater)mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
            View view = layoutInflater.inflate(R.layout.setting_popup, null);  
            // Width wraps the content and height is fixed at 120 pixels, so getHeight later
            // returns 120 for the offset calculation.
            mSettingPopup = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, 120);  
              
            // 设置popupwindow的参数  
            mSettingPopup.setFocusable(true);  
            mSettingPopup.setOutsideTouchable(true);  
            
            // 设置popupwindow消失的回调事件，在回调中隐藏底部按钮的背景图片
            mSettingPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {  
                  
                @Override  
                public void onDismiss() {  
                	mSettingBtn.setBackgroundResource(android.R.color.transparent);
                }  
            });  
              
            //设置非popupwindow区域可触摸  
            mSettingPopup.setBackgroundDrawable(new BitmapDrawable());//一定要有这句话
            mSettingPopup.setTouchInterceptor(new View.OnTouchListener() {  
                  
                @Override  
                public boolean onTouch(View v, MotionEvent event) {  
                    //点击窗口外部时关闭并恢复按钮背景  
                	boolean processed = false;
                    // Only touches outside the window arrive as ACTION_OUTSIDE; returning false
                    // for anything else lets the menu's own buttons receive their clicks.
                    if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {  
                    	mSettingPopup.dismiss();  
                    	mSettingBtn.setBackgroundResource(android.R.color.transparent);
                    	processed = true;
                    } 
                    return processed;  
                }  
            });  
              
            
            view.findViewById(R.id.btn_setting_pswd).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
                	// Dismissing first closes the menu before the dialog appears, and the dismiss
                	// listener clears the button highlight.
                	mSettingPopup.dismiss();
                    PasswdSettingDialog passwdSetDlg = new PasswdSettingDialog();
                    passwdSetDlg.show(mActivity.getSupportFragmentManager(), "PasswdSettingDialog");
				}
			});
            
            view.findViewById(R.id.btn_setting_port).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					mSettingPopup.dismiss();
                    PortSettingDialog portSetDlg = new PortSettingDialog();
                    portSetDlg.show(mActivity.getSupportFragmentManager(), "PortSettingDialog");
				}
			});
        }
        // showAsDropDown normally places the popup's top at the anchor's bottom edge. Shifting it
        // up by the bar height plus the popup height puts its bottom on the bar's top. For
        // example, an 80-pixel bar and a 120-pixel popup give a y offset of -200.
        if (!mSettingPopup.isShowing()) {
        	//在底部按钮正上方显示
        	mSettingPopup.showAsDropDown(parent, 0, -(parent.getHeight() + mSettingPopup.getHeight()));
        }
    }

}
