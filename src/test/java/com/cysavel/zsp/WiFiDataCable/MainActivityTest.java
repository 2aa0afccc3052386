package com.cysavel.zsp.WiFiDataCable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cysavel.zsp.WiFiDataCable.CustomDialog.SettingFragment;
import com.cysavel.zsp.WiFiDataCable.optionbar.HelpActivity;
import com.cysavel.zsp.WiFiDataCable.util.WFMConstants;

import java.io.File;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

/** The phone screen's jobs, run as the program joins them, with the launcher's host. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();
	private Context app;
	private File storage;
	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		storage = temp.newFolder("sdcard");
		// The storage is a new temporary folder per test, so files made by one test are not seen
		// by the next.
		Launcher.setUpDevice(storage);
	}

	@After
	public void tearDown() {
		if (controller != null) {
			// Pausing, stopping and destroying the activity can send service commands. runHost
			// then carries them out, so the port is free for the next test.
			controller.pause().stop().destroy();
			Launcher.runHost();
		}
	}

	private void launch() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
	}

	private static boolean listening(int port) throws Exception {
		try {
			new Socket("127.0.0.1", port).close();
			return true;
		} catch (ConnectException e) {
			return false;
		}
	}

	/**
	 * Opens the settings popup, taps one of its buttons and returns the AlertDialog of the
	 * DialogFragment shown under the tag. runHost lets the fragment transaction and posts run
	 * before the lookup. By then the popup must have closed.
	 */
	private AlertDialog openDialog(int settingButton, String tag) {
		activity.findViewById(R.id.btn_setting).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		popup.getContentView().findViewById(settingButton).performClick();
		Launcher.runHost();
		assertFalse(popup.isShowing());
		return (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
	}

	@Test
	public void startsAndStopsTheServer() throws Exception {
		launch();
		// 1520 is the port after a fresh launch. The status line is the started message, a space,
		// then the address.
		assertEquals(app.getString(R.string.msg_status_started) + " http://127.0.0.1:1520", Launcher.toggle(activity));
		assertTrue(activity.findViewById(R.id.button_start).isEnabled());
		assertTrue(activity.isServiceRunning());
		assertTrue(listening(1520));
		// The screen opened again from the notification sends one more start command.
		PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
		Robolectric.buildActivity(MainActivity.class).setup();
		// sService is already set, so runHost hands this command to the running service instead of
		// creating a new one.
		Launcher.runHost();
		// After a stop the address part is empty, so the text ends with the separating space.
		assertEquals(app.getString(R.string.msg_status_stopped) + " ", Launcher.toggle(activity));
		assertFalse(wakeLock.isHeld());
		assertFalse(activity.isServiceRunning());
		assertFalse(listening(1520));
	}

	@Test
	public void startErrorsAreShown() throws Exception {
		launch();
		// With the storage removed, the tap shows the storage error. The state is then mounted
		// again, so the next cases reach their own failure.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		assertEquals(app.getString(R.string.msg_sdcard_error) + " ", Launcher.toggle(activity));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

		// Holding port 1520 here makes the server's bind fail. try-with-resources frees the port
		// before the next start.
		try (ServerSocket busy = new ServerSocket(1520)) {
			assertEquals(app.getString(R.string.message_service_fail_to_start) + " ", Launcher.toggle(activity));
		}
		assertFalse(activity.isServiceRunning());

		// A storage folder that does not exist makes the app's folder creation fail. The Start
		// button stays enabled afterwards.
		ShadowEnvironment.setExternalStorageDirectory(new File(storage, "missing").toPath());
		assertEquals(app.getString(R.string.msg_create_folder_fail) + " ", Launcher.toggle(activity));
		assertTrue(activity.findViewById(R.id.button_start).isEnabled());

		// Wi-Fi is reported as disconnected, so the tap shows the NoWiFiDialog and no service
		// runs.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(
				ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
						ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		Launcher.toggle(activity);
		assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("NoWiFiDialog"));
		assertFalse(activity.isServiceRunning());
	}

	@Test
	public void exitStopsTheServer() throws Exception {
		launch();
		Launcher.toggle(activity);
		// Exit only finishes the activity. The test drives the destroy by hand and clears
		// controller, so tearDown does not destroy it a second time. runHost then carries out the
		// stop.
		activity.findViewById(R.id.button_exit).performClick();
		assertTrue(activity.isFinishing());
		controller.pause().stop().destroy();
		controller = null;
		Launcher.runHost();
		assertFalse(listening(1520));
	}

	@Test
	public void notificationShowsWhileTheScreenIsHidden() {
		launch();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Hiding the screen while stopped posts nothing. Only once the server is serving does
		// pause post the notification, and resume cancels it again.
		controller.pause();
		assertEquals(0, shadowOf(nm).size());
		controller.resume();
		Launcher.toggle(activity);
		controller.pause();
		// The notification's id is the app_name string resource id. FLAG_NO_CLEAR keeps it from
		// being cleared by the user.
		Notification n = shadowOf(nm).getNotification(R.string.app_name);
		assertEquals(app.getString(R.string.notification_trickText), shadowOf(n).getContentTitle());
		assertTrue((n.flags & Notification.FLAG_NO_CLEAR) != 0);
		controller.resume();
		assertEquals(0, shadowOf(nm).size());
		// Going back while serving leaves one notification posted.
		activity.onBackPressed();
		assertEquals(1, shadowOf(nm).size());
	}

	@Test
	public void warnsOnlyWithoutPassword() {
		launch();
		// A launch with no password shows the no-password toast. After a password is stored, a
		// second launch shows no toast at all, because reset cleared the earlier one.
		assertEquals(app.getString(R.string.warning_nopasswd), ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		WFMConstants.setConnPassword(app, "secret");
		Robolectric.buildActivity(MainActivity.class).setup();
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void passwordDialogSetsAndChecksThePassword() {
		launch();
		AlertDialog dialog = openDialog(R.id.btn_setting_pswd, "PasswdSettingDialog");
		// With no password set, the old-password row is hidden, so the first save needs only two
		// matching new entries.
		assertEquals(View.GONE, dialog.findViewById(R.id.oldpasswordinput_layout).getVisibility());
		((EditText) dialog.findViewById(R.id.newpasswordinput_passwdET1)).setText("pw1");
		((EditText) dialog.findViewById(R.id.newpasswordinput_passwdET2)).setText("pw2");
		// Entries that differ give a toast and leave the dialog open. Matching entries store the
		// password and close the dialog once the host runs.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals(app.getString(R.string.msg_passwd_different), ShadowToast.getTextOfLatestToast());
		assertTrue(dialog.isShowing());
		((EditText) dialog.findViewById(R.id.newpasswordinput_passwdET2)).setText("pw1");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Launcher.runHost();
		assertEquals("pw1", WFMConstants.getConnPassword(app));
		assertFalse(dialog.isShowing());

		// Once a password exists, the dialog asks for the old one first. A wrong one shows an
		// error toast, and the right one reveals the new-password rows.
		dialog = openDialog(R.id.btn_setting_pswd, "PasswdSettingDialog");
		View newGroup = dialog.findViewById(R.id.newpasswordinput_layout);
		assertEquals(View.GONE, newGroup.getVisibility());
		((EditText) dialog.findViewById(R.id.oldpasswordinput_passwdET)).setText("wrong");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals(app.getString(R.string.msg_passwd_error), ShadowToast.getTextOfLatestToast());
		((EditText) dialog.findViewById(R.id.oldpasswordinput_passwdET)).setText("pw1");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals(View.VISIBLE, newGroup.getVisibility());
	}

	@Test
	public void portDialogSavesThePortAndMovesTheServer() throws Exception {
		launch();
		Launcher.toggle(activity);
		AlertDialog dialog = openDialog(R.id.btn_setting_port, "PortSettingDialog");
		EditText input = (EditText) dialog.findViewById(R.id.timepicker_input);
		// The picker starts at the stored port. 80 is refused because it is below the minimum,
		// which the toast shows as 1025.
		assertEquals("1520", input.getText().toString());
		input.setText("80");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals(app.getString(R.string.port_number_lessthan_min) + 1025, ShadowToast.getTextOfLatestToast());
		assertTrue(dialog.isShowing());
		// From 2000, the + button validates the text and steps to 2001. The positive button saves
		// that port, and the running server moves off 1520.
		input.setText("2000");
		dialog.findViewById(R.id.increment).performClick();
		assertEquals("2001", input.getText().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Launcher.runHost();
		assertEquals("2001", WFMConstants.getHttpPort(app));
		assertEquals(app.getString(R.string.msg_port_changed), ShadowToast.getTextOfLatestToast());
		assertTrue(listening(2001));
		assertFalse(listening(1520));
	}

	@Test
	public void aboutDialogShowsTheVersionAndOffersMail() {
		launch();
		// checkActivities makes starting an intent that no activity resolves throw. The mail
		// button therefore takes its error path here.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		activity.findViewById(R.id.btn_about).performClick();
		Launcher.runHost();
		AlertDialog dialog = (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager()
				.findFragmentByTag("AboutDialog")).getDialog();
		assertEquals("1.0", ((TextView) dialog.findViewById(R.id.version_name)).getText().toString());
		dialog.findViewById(R.id.email_btn).performClick();
		assertEquals(app.getString(R.string.error_no_mail), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void helpButtonOpensTheHelpScreen() {
		launch();
		activity.findViewById(R.id.btn_help).performClick();
		// The tap only records the started intent. The help screen is then built from that intent
		// by hand, and its first text is checked.
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(HelpActivity.class.getName(), started.getComponent().getClassName());
		HelpActivity help = Robolectric.buildActivity(HelpActivity.class, started).setup().get();
		ViewGroup page = (ViewGroup) ((ViewGroup) help.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(app.getString(R.string.text_howtouse_1), ((TextView) page.getChildAt(0)).getText().toString());
	}

	@Test
	public void removingTheSdCardWhileServingWarns() {
		launch();
		Launcher.toggle(activity);
		// A media-removed broadcast for the storage folder while serving shows the removed-card
		// toast once the main looper runs.
		app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_REMOVED, Uri.fromFile(storage)));
		Launcher.runHost();
		assertEquals(app.getString(R.string.error_sdcard_removed), ShadowToast.getTextOfLatestToast());
	}

	/** SettingFragment has no host in the program: this activity is its host here. */
	public static class SettingHost extends FragmentActivity implements SettingFragment.OnSettingItemSelectedListener {
		/**
		 * Positions reported by the fragment, in the order the buttons were tapped.
		 */
		final List<Integer> selected = new ArrayList<Integer>();

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Puts the fragment in the content view. The commit is applied when the main looper
			// idles.
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, new SettingFragment()).commit();
		}

		@Override
		public void onSettingItemSelected(int position) {
			selected.add(position);
		}
	}

	@Test
	public void settingFragmentReportsItsButtons() {
		SettingHost host = Robolectric.buildActivity(SettingHost.class).setup().get();
		Launcher.runHost();
		host.findViewById(R.id.button_port).performClick();
		host.findViewById(R.id.button_password).performClick();
		// Tapping port, then password, must report POSITION_PORT, then POSITION_PASSWD, each once.
		assertEquals(List.of(SettingFragment.POSITION_PORT, SettingFragment.POSITION_PASSWD), host.selected);
	}
}
