/*
 * Runs the main screen that starts and stops JettyService and shows its state. The toggle's
 * listener checks storage and Wi-Fi, queues a status message, then starts the service with
 * mReceiver as an extra. The service's replies arrive in onReceiveResult and become handler
 * messages that update the status and address text and re-enable the toggle. stopServer follows
 * the same queue-then-act pattern and reports run time to analytics. Lifecycle callbacks sync the
 * toggle with the running-service list and show a persistent notification while the service runs
 * unseen.
 */
package com.cysavel.zsp.WiFiDataCable;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.baidu.mobads.AdView;
import com.baidu.mobads.IconsAd;
import com.cysavel.zsp.WiFiDataCable.CustomDialog.NoWiFiDialog;
import com.cysavel.zsp.WiFiDataCable.JettyService.JettyService;
import com.cysavel.zsp.WiFiDataCable.optionbar.OptionBar;
import com.cysavel.zsp.WiFiDataCable.util.StorageUtils;
import com.cysavel.zsp.WiFiDataCable.util.WFMConstants;
import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengUpdateAgent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MainActivity extends FragmentActivity implements MyResultReceiver.Receiver{
	/**
	 * Message codes for the UI handler. STARTED and START_ERROR carry a String in msg.obj: the
	 * address text or the error text.
	 */
	private final static int MSG_STARTED_MESSAGE = 1;
	private final static int MSG_STARTING_MESSAGE=2;
	private final static int MSG_STOPPING_MESSAGE=3;
	private final static int MSG_STOPPED_MESSAGE=4;
	private final static int MSG_START_ERROR_MESSAGE=5;
	
	/**
	 * Result codes read by onReceiveResult. STARTED is expected to carry "ipPort" in the bundle,
	 * and START_ERROR is expected to carry "msg".
	 */
	public  final static int RESULT_CODE_STARTED=1;
	public  final static int RESULT_CODE_START_ERROR=2;
	
	private TextView status_textview;
	private TextView ip_port_textview;
	private ToggleButton startBtn;
	private Button exitBtn;
	private NotificationManager mNotificationMg;
	
	public MyResultReceiver mReceiver;
	private Handler handler;
	private OptionBar mOptionBar;
	/**
	 * Wall-clock time of the last successful start, set in onReceiveResult. Zero means there is no
	 * run to report.
	 */
	private long mServiceStartTime;
	
	@SuppressLint("HandlerLeak")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		UmengUpdateAgent.update(this);
		setContentView(R.layout.activity_main);
		
		// The Handler is bound to the main looper, so service results are delivered on the UI
		// thread.
		mReceiver = new MyResultReceiver(new Handler());
		mReceiver.setReceiver(this);
		
		// These properties are process-wide and make later socket code in this process prefer IPv4
		// addresses.
		System.setProperty("java.net.preferIPv4Stack", "true");
		System.setProperty("java.net.preferIPv6Addresses", "false");

		// Every status and text change goes through this handler. Only STARTED, STOPPED and
		// START_ERROR re-enable the toggle, so it stays disabled while starting or stopping.
		handler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case MSG_STARTED_MESSAGE:
					status_textview.setText(getString(R.string.msg_status_started));
					ip_port_textview.setText((String)msg.obj);
					startBtn.setEnabled(true);
					break;
				case MSG_STARTING_MESSAGE:
					status_textview.setText(getString(R.string.msg_status_starting));
					ip_port_textview.setText("");
					break;
				case MSG_STOPPING_MESSAGE:
					status_textview.setText(getString(R.string.msg_status_stopping));
					break;
				case MSG_STOPPED_MESSAGE:
					status_textview.setText(getString(R.string.msg_status_stopped));
					ip_port_textview.setText("");
					startBtn.setEnabled(true);
					break;
				case MSG_START_ERROR_MESSAGE:
					status_textview.setText((String)msg.obj);
					ip_port_textview.setText("");
					startBtn.setEnabled(true);
					break;
				}
			}
		};

		initViews();
		
		AdView adView = new AdView(this);
		RelativeLayout.LayoutParams rllp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		rllp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		((RelativeLayout)findViewById(R.id.baiduAdLayout)).addView(adView, rllp);
		
		IconsAd iconsAd = new IconsAd(this);
		iconsAd.loadAd(this);
		
		
		// Shows a long toast when the stored connection password is null or empty.
		checkPasswordAndWarning();
	}
	private void checkPasswordAndWarning() {
		String currentPassword = WFMConstants.getConnPassword(this);
		if(currentPassword==null || currentPassword.length()==0)
			Toast.makeText(this, R.string.warning_nopasswd, Toast.LENGTH_LONG).show();
	}
	private void initViews() {
		status_textview = (TextView) findViewById(R.id.status);
		ip_port_textview = (TextView) findViewById(R.id.ip_port_textview);
		startBtn = (ToggleButton) findViewById(R.id.button_start);
		exitBtn = (Button) findViewById(R.id.button_exit);
		startBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {     
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
               // The toggle is disabled first so repeated taps can't overlap. Each branch below
               // must re-enable it, directly or through a handler message.
               startBtn.setEnabled(false);
               if(!isChecked){   
            	   //stop server
            	   if(isServiceRunning())
            		   stopServer();
            	   else
            		   startBtn.setEnabled(true);
               }
               else{
            	 //start server
            	   //check sd card state
            	   if(!StorageUtils.isSdCardMounted()){
            		   // setChecked(false) runs this listener again with isChecked false. With no
            		   // service running, that call just re-enables the toggle.
            		   startBtn.setChecked(false);
            		   Message m = handler.obtainMessage(MSG_START_ERROR_MESSAGE, 
							getString(R.string.msg_sdcard_error));
						handler.sendMessage(m);
						return;
            	   }
            	   //check wifi connection
            	   if(!WFMConstants.isWiFiConected(MainActivity.this)){
            		   NoWiFiDialog noWifiDlg = new NoWiFiDialog();
						noWifiDlg.show(getSupportFragmentManager(), "NoWiFiDialog");
						// With no Wi-Fi, no handler message is sent, so the toggle is re-enabled
						// here directly.
						startBtn.setChecked(false);
						startBtn.setEnabled(true);
            		   return;
            	   }
            	   
					// sendMessage and post share one FIFO queue, so the "starting" text is shown
					// before startService is called.
					Message msg = handler.obtainMessage(MSG_STARTING_MESSAGE);
					handler.sendMessage(msg);

					handler.post(new Runnable() {
						public void run() {
							Intent i = new Intent(MainActivity.this, JettyService.class);
							// The receiver lets the service report back through onReceiveResult.
							i.putExtra("receiver", mReceiver);
							startService(i);
						}
					});
               }        
            }
		});
		
		exitBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mOptionBar = new OptionBar(this);
	}
	
	private void stopServer(){
		Message msg = handler.obtainMessage(MSG_STOPPING_MESSAGE);
		handler.sendMessage(msg);
		// Stopping runs after the "stopping" text is shown, since it is queued behind that
		// message.
		handler.post(new Runnable() {
			public void run() {
				try {
					Intent i = new Intent(MainActivity.this, JettyService.class);
					stopService(i);
					
					Message msg = handler.obtainMessage(MSG_STOPPED_MESSAGE);
					handler.sendMessage(msg);
					
					// mServiceStartTime is reset once reported, so a later stop without a new
					// successful start reports nothing.
					if(mServiceStartTime>0){
						//umeng statistics
						final int duration = (int) ((System.currentTimeMillis()-mServiceStartTime)/60000f);
						// The duration is whole minutes, rounded down. For example, 150000 ms /
						// 60000 = 2.5, which is cast to 2.
						Log.i("zsp", "duration: "+duration);
						Map<String, String> map_value = new HashMap<String, String>();
						map_value.put("time", "minutes");
						MobclickAgent.onEventValue(MainActivity.this, "serviceRunning", map_value, duration);
						mServiceStartTime = 0;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	@Override
	public void onBackPressed() {
		if (isServiceRunning()) {
			showNotification();
		}
		// The activity stays alive in the background rather than finishing, so the service is not
		// stopped by onDestroy.
		moveTaskToBack(true);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// A running service without a stored address is treated as broken: it is stopped and an
		// error is shown. setChecked only fires the listener when the state actually changes.
		if (isServiceRunning()) {
			String ipStr = WFMConstants.getIP_PORT(MainActivity.this);
			if (ipStr != null) {
				startBtn.setChecked(true);
				status_textview.setText(getString(R.string.msg_status_started));
				ip_port_textview.setText(ipStr);
			} else {
				Intent i = new Intent(MainActivity.this, JettyService.class);
				stopService(i);
				startBtn.setChecked(false);
				Message msg = handler.obtainMessage(MSG_START_ERROR_MESSAGE, 
						getString(R.string.msg_cannot_get_ip));
				handler.sendMessage(msg);
			}
		} else {
			startBtn.setChecked(false);
			Log.i("WiFiDataCable", "MainActivity onStart() --> service is not running");
		}
	}

	/**
	 * Scans every running service and matches by fully qualified class name.
	 */
	public boolean isServiceRunning() {
		ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);
		for (ActivityManager.RunningServiceInfo service : services) {
			if (JettyService.class.getName().equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}
	
	@Override
	public void onReceiveResult(int resultCode, Bundle resultData) {
		switch(resultCode){
		case RESULT_CODE_STARTED:
			// The start time is only recorded on a success report, so a failed start never
			// produces a duration.
			Message msg = handler.obtainMessage(MSG_STARTED_MESSAGE, resultData.getString("ipPort"));
			handler.sendMessage(msg);
			
			mServiceStartTime = System.currentTimeMillis();
			break;
		case RESULT_CODE_START_ERROR:
			// Unchecking fires the toggle listener, which calls stopServer if the service is still
			// listed as running.
			startBtn.setChecked(false);
			Message msg1 = handler.obtainMessage(MSG_START_ERROR_MESSAGE, 
					resultData.getString("msg"));
			handler.sendMessage(msg1);
			break;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The notification signals that the service is still running while the screen is hidden.
		// onResume removes it.
		if (isServiceRunning()) {
			showNotification();
		}
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		cancelNotification();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.i("WiFiDataCable", "wififilemanager --> MainActivity --> onDestroy()");
		// Destroying the activity always requests a stop, even if the service isn't running.
		stopServer();
		cancelNotification();
	}

	private void showNotification() {
		mNotificationMg = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				MainActivity.this).setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(getString(R.string.notification_trickText))
				.setContentText(getString(R.string.notification_contentText));
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				new Intent(this, MainActivity.class),
				PendingIntent.FLAG_UPDATE_CURRENT);
		mBuilder.setContentIntent(contentIntent);
		Notification notification = mBuilder.build();
		// Assigning replaces any flags the builder set. It marks the notification as not removable
		// by the clear-all action.
		notification.flags = Notification.FLAG_NO_CLEAR;
		// The string resource id is used as the notification id, and cancelNotification must use
		// the same id.
		mNotificationMg.notify(R.string.app_name, notification);
	}
	private void cancelNotification() {
		// The manager is fetched lazily because onResume can run before showNotification ever has.
		if(mNotificationMg==null)
			mNotificationMg = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationMg.cancel(R.string.app_name);
	}
}
