package com.cysavel.zsp.WiFiDataCable;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.widget.TextView;

import com.android.providers.media.MediaProvider;
import com.cysavel.zsp.WiFiDataCable.JettyService.JettyService;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * Starts the app on this machine: MainActivity runs in Robolectric, which plays the phone, and this
 * class does only what a phone does by itself (device state, the service's lifecycle, the main
 * looper). Started by the README's command, with the storage folder as its argument; serves until
 * Enter or end of input. Tests use the same pieces.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
	private static ServiceController<JettyService> sService;

	public static void main(String[] args) {
		// A system property carries the folder because JUnitCore creates the test instance itself.
		// target/sdcard is used when no argument is given.
		System.setProperty("storage", args.length > 0 ? args[0] : "target/sdcard");
		// Exit code 0 only when serve ran without failure.
		System.exit(new JUnitCore().run(Launcher.class).wasSuccessful() ? 0 : 1);
	}

	/** Storage mounted at the folder, Wi-Fi connected at 127.0.0.1, a battery state, the media provider. */
	public static void setUpDevice(File storage) throws Exception {
		storage.mkdirs();
		ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Context app = RuntimeEnvironment.getApplication();
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(
				ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
						ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
		shadowOf(wifiInfo).setInetAddress(InetAddress.getByName("127.0.0.1"));
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifiInfo);
		// Sticky, so whoever registers for battery changes later gets level 80 at once. The
		// listing test expects 80.
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 80));
		Robolectric.setupContentProvider(MediaProvider.class, "media");
	}

	/**
	 * Runs the main looper, and runs the service intents that were sent through JettyService (a
	 * service that stops itself is destroyed too), until nothing is left to do.
	 */
	public static void runHost() {
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		boolean more = true;
		// Repeats because each pass can make new work: a looper message can start the service, and
		// a service result posts back to the looper.
		while (more) {
			shadowOf(Looper.getMainLooper()).idle();
			more = false;
			// The update clause sets more only after an intent was handled, so one more pass runs
			// whatever it posted.
			for (Intent i; (i = app.getNextStartedService()) != null; more = true) {
				// The first start intent creates the one service. It is also listed as running so
				// the screen's isServiceRunning sees it.
				if (sService == null) {
					sService = Robolectric.buildService(JettyService.class, i).create();
					setRunning(true);
				}
				// As on a phone, the service's result reaches the screen by a post, not within the call.
				final ResultReceiver screen = i.getParcelableExtra("receiver");
				i.putExtra("receiver", new ResultReceiver(null) {
					@Override
					protected void onReceiveResult(int resultCode, Bundle resultData) {
						new Handler(Looper.getMainLooper()).post(() -> screen.send(resultCode, resultData));
					}
				});
				// Robolectric only records started services, so each command is delivered here by
				// hand, always with startId 1.
				sService.get().onStartCommand(i, 0, 1);
				if (shadowOf(sService.get()).isStoppedBySelf()) {
					destroyService();
				}
			}
			// Any stop request destroys the one service; the intent's content is not looked at.
			for (Intent i; (i = app.getNextStoppedService()) != null; more = true) {
				destroyService();
			}
		}
	}

	private static void destroyService() {
		if (sService != null) {
			setRunning(false);
			sService.destroy();
			sService = null;
		}
	}

	/**
	 * Robolectric's ActivityManager reports only the list set here; an empty list means not
	 * running.
	 */
	private static void setRunning(boolean running) {
		Context app = RuntimeEnvironment.getApplication();
		List<ActivityManager.RunningServiceInfo> services = new ArrayList<ActivityManager.RunningServiceInfo>();
		if (running) {
			ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
			info.service = new ComponentName(app, JettyService.class);
			services.add(info);
		}
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(services);
	}

	/** Taps the Start/Stop toggle, lets the host answer, and answers the status the screen shows. */
	public static String toggle(MainActivity activity) {
		activity.findViewById(R.id.button_start).performClick();
		runHost();
		return ((TextView) activity.findViewById(R.id.status)).getText() + " "
				+ ((TextView) activity.findViewById(R.id.ip_port_textview)).getText();
	}

	@Test
	public void serve() throws Exception {
		setUpDevice(new File(System.getProperty("storage")).getAbsoluteFile());
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		System.out.println(toggle(activity));
		// System.in.read blocks, so it waits on its own thread while this thread keeps running the
		// host every 100 ms.
		Thread input = new Thread() {
			public void run() {
				try {
					System.in.read(); // Enter, or end of input
				} catch (IOException e) {
				}
			}
		};
		input.start();
		while (input.isAlive()) {
			runHost();
			Thread.sleep(100);
		}
		// The second tap stops the server before the run ends.
		System.out.println(toggle(activity));
	}
}
