/*
 * Caches battery readings from ACTION_BATTERY_CHANGED broadcasts in one lazily created shared
 * instance. getInstance registers a receiver on the first context it is given. Each broadcast
 * overwrites the level, voltage and temperature, plus Chinese text for status and health. destory
 * unregisters the receiver and clears the shared instance. Only the level has a public getter.
 */
package com.cysavel.zsp.WiFiDataCable.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

public class BatteryMonitor {
	
	/**
	 * Null before the first getInstance call and again after destory.
	 */
	private static BatteryMonitor mBatteryMonitor = null;
	private Context mContext;
	
	public int getmBatteryLevel() {
		return mBatteryLevel;
	}
	/**
	 * 电池的剩余电量 
	 */
	private int  mBatteryLevel;
	private int  mBatteryVoltage;
	private double 	 mBatteryTemperature;
	private String mBatteryStatus;
	private String mBatteryHealth;

	/**
	 * Battery-changed is a sticky broadcast, so the receiver gets the latest reading as soon as it
	 * is registered, not only on the next change.
	 */
	private BroadcastReceiver mBatInfoReceiver = new BroadcastReceiver() {
	
	    @Override
	
	    public void onReceive(Context context, Intent intent) {
	
	        String action = intent.getAction();
	
	        if(Intent.ACTION_BATTERY_CHANGED.equals(action)){
	            /**
	             *判断它是否是为电量变化的Broadcast Action
	             */
	
	            mBatteryLevel= intent.getIntExtra("level", 0);//电量
	            mBatteryVoltage = intent.getIntExtra("voltage", 0);//电压
	            // The temperature extra is an int in tenths of a degree Celsius, stored unchanged;
	            // 315 means 31.5 °C.
	            mBatteryTemperature = intent.getIntExtra("temperature", 0);
	            // Status codes not listed leave the previous text, which is null until the first
	            // matching broadcast.
	            switch(intent.getIntExtra("status", BatteryManager.BATTERY_STATUS_UNKNOWN)){
	
	            case BatteryManager.BATTERY_STATUS_UNKNOWN:
	
	                mBatteryStatus = "未知道状态";
	
	                break;
	
	            case BatteryManager.BATTERY_STATUS_CHARGING:
	
	                mBatteryStatus = "充电状态";
	
	                break;
	
	            case BatteryManager.BATTERY_STATUS_DISCHARGING:
	
	                mBatteryStatus = "放电状态";
	
	                break;
	
	            case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
	
	                mBatteryStatus = "未充电";
	
	                break;
	
	            case BatteryManager.BATTERY_STATUS_FULL:
	
	                mBatteryStatus = "充满电";
	
	                break;
	
	            }
	
	            // Health values not matched here keep the previous text.
	            switch(intent.getIntExtra("health", BatteryManager.BATTERY_HEALTH_UNKNOWN)){
	
	            case BatteryManager.BATTERY_HEALTH_UNKNOWN:
	
	                mBatteryHealth = "未知错误";
	            
	                break;
	
	            case BatteryManager.BATTERY_HEALTH_GOOD:
	
	                mBatteryHealth = "状态良好";
	
	                break;
	
	            case BatteryManager.BATTERY_HEALTH_DEAD:
	
	                mBatteryHealth = "电池没有电";
	
	                break;
	
	            case BatteryManager.BATTERY_HEALTH_OVERHEAT:
	
	                mBatteryHealth = "电池过热";
	
	                break;
	
	            case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE:
	
	                mBatteryHealth = "电池电压过高";
	
	                break;
	
	
	
	            }
	        }
	    }
	
	};
	
	private BatteryMonitor(Context ctx){
		mContext = ctx;
		// The receiver is bound to the context kept here, and destory must unregister through that
		// same context.
		this.mContext.registerReceiver(this.mBatInfoReceiver,
				   new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

	}
	
	public static BatteryMonitor getInstance(Context ctx){
		// Not synchronized; the first caller's context is kept and contexts passed to later calls
		// are ignored.
		if(mBatteryMonitor == null){
			mBatteryMonitor = new BatteryMonitor(ctx);
		}
		
		return mBatteryMonitor;
	}
	
	/**
	 * After this call the cached values stop updating; the next getInstance registers anew.
	 */
	public void destory(){
		// Tests the static field rather than this object, so a second destory on a stale instance
		// does not unregister twice.
		if(mBatteryMonitor != null){
			mContext.unregisterReceiver(mBatInfoReceiver);
			mBatteryMonitor = null;
		}
	}
}
