package com.cysavel.zsp.WiFiDataCable;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

/**
 * Passes the results that JettyService sends on to the receiver set with setReceiver.
 */
public class MyResultReceiver extends ResultReceiver {
	private Receiver mReceiver;

	public interface Receiver {
		public void onReceiveResult(int resultCode, Bundle resultData);
	}

	public MyResultReceiver(Handler handler) {
		super(handler);
	}

	public void setReceiver(Receiver receiver) {
		mReceiver = receiver;
	}

	@Override
	protected void onReceiveResult(int resultCode, Bundle resultData) {
		// Runs on the Handler's thread when one was given, else on the sending thread. A receiver
		// must have been set before the first result.
		mReceiver.onReceiveResult(resultCode, resultData);
	}
}
