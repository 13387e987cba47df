/*
 * Drives the main activity's general page under Robolectric and checks what each control leaves
 * behind: stored shared preferences, button images, toasts, pager page counts and service intents.
 * Each test starts with launch(), which builds and sets up the activity, flushes pending work and
 * clears the recorded dialogs. The click and idle helpers run posted handlers after every action,
 * so the asserts see settled state. The prefs, idle, startedServices and serviceRunning members
 * come from AppTest.
 */
package de.zalnoria.gui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import de.zalnoria.AppTest;
import de.zalnoria.internetcom.InternetTimerActivity;
import de.zalnoria.internetcom.R;
import de.zalnoria.internetcom.ReceiverService;
import de.zalnoria.internetcom.ScreenReceiver;
import de.zalnoria.utils.MyLogger;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class GeneralViewTest extends AppTest {

	InternetTimerActivity activity;

	void launch() {
		activity = Robolectric.buildActivity(InternetTimerActivity.class).setup().get();
		idle();
		// The reset comes after setup, so any dialog shown during startup is not taken for the
		// latest dialog later.
		ShadowAlertDialog.reset();
	}

	void click(int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	int imageOf(int id) {
		// Returns the resource id that the image view's current drawable was created from, which
		// tells which on or off picture a module button shows.
		return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void modulesAreChosenAndMobileDataAnswersWithItsToast() {
		launch();
		assertEquals(R.drawable.button_on_wifi, imageOf(R.id.moduleWifi));
		// Wifi starts on, as the image assert above shows, so one click turns it off and stores
		// false.
		click(R.id.moduleWifi);
		assertFalse(prefs.getBoolean("wifi", true));
		assertEquals(R.drawable.button_off_wifi, imageOf(R.id.moduleWifi));
		click(R.id.moduleBluetooth);
		assertTrue(prefs.getBoolean("bluetooth", false));
		assertEquals(R.drawable.button_on_bt, imageOf(R.id.moduleBluetooth));
		// Mobile data is stored as false and answers with a toast whose text is matched by prefix
		// only.
		click(R.id.moduleMobileData);
		assertFalse(prefs.getBoolean("3g", true));
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Not working on Android >=5.0"));
	}

	@Test
	public void longPressOpensTheModuleOptions() {
		launch();
		activity.findViewById(R.id.moduleWifi).performLongClick();
		assertEquals("Wifi", ShadowToast.getTextOfLatestToast());
		// This is the options dialog opened by the long press, and its whole content view is the
		// checkbox that gets unticked before OK.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((CheckBox) shadowOf(dialog).getView()).setChecked(false);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(prefs.getBoolean("stop_wifi_when_no_hotspots", true));
	}

	@Test
	public void togglesStoreTheirSettings() {
		launch();
		click(R.id.restart);
		assertFalse(prefs.getBoolean("startAtBoot", true));
		click(R.id.vibration);
		assertTrue(prefs.getBoolean("vibration", false));
		click(R.id.bTethering);
		assertFalse(prefs.getBoolean("tethering", true));
		click(R.id.usb);
		assertTrue(prefs.getBoolean("usb", false));
		// One SyncPing click sets both sync and syncPing. syncOff then clears only sync, and
		// syncOn sets sync again while clearing syncPing.
		click(R.id.SyncPing);
		assertTrue(prefs.getBoolean("sync", false));
		assertTrue(prefs.getBoolean("syncPing", false));
		click(R.id.syncOff);
		assertFalse(prefs.getBoolean("sync", true));
		click(R.id.syncOn);
		assertTrue(prefs.getBoolean("sync", false));
		assertFalse(prefs.getBoolean("syncPing", true));
	}

	@Test
	public void logOnAddsTheLogPageAndStartsRecording() {
		launch();
		click(R.id.logButton);
		assertTrue(prefs.getBoolean("log", false));
		// With logging on, the pager holds six pages, and switching it off again drops it to five.
		assertEquals(6, ((ViewPager) activity.findViewById(R.id.viewpager)).getAdapter().getCount());
		MyLogger.Log((short) 1, "recorded");
		assertTrue(MyLogger.getFullLog().contains("recorded"));
		click(R.id.logButton);
		assertEquals(5, ((ViewPager) activity.findViewById(R.id.viewpager)).getAdapter().getCount());
	}

	@Test
	public void notificationStyleRefreshesTheRunningNotification() {
		launch();
		click(R.id.notifNone);
		assertEquals(1, prefs.getInt("Notification", 0));
		// No service intent is sent while the service is not running.
		assertTrue(startedServices().isEmpty());
		// From here the service counts as running, so each style change sends an intent whose
		// "battery" extra is checked.
		serviceRunning(true);
		click(R.id.notifBattery);
		assertEquals(3, prefs.getInt("Notification", 0));
		List<Intent> sent = startedServices();
		assertEquals(103, sent.get(0).getIntExtra("battery", 0));
		click(R.id.notifStandard); // the device's mobile data is connected
		assertEquals(102, startedServices().get(0).getIntExtra("battery", 0));
	}

	NumberPicker openLowBatteryDialog() {
		click(R.id.lowbat);
		// The number picker is the first child of the selectll layout in the dialog's view, and
		// the cast relies on that layout.
		View layout = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		return (NumberPicker) ((LinearLayout) layout.findViewById(R.id.selectll)).getChildAt(0);
	}

	@Test
	public void lowBatteryDialogStoresAThresholdInRange() {
		launch();
		serviceRunning(true);
		// The battery level is set before the dialog opens, and the receiver's lowBattery flag is
		// asserted set once the threshold is stored.
		ScreenReceiver.batLevel = 16;
		NumberPicker picker = openLowBatteryDialog();
		// The picker opens at 15, since one increment shows 16 in the next test, so two increments
		// give the 17 asserted below.
		picker.increment.performClick();
		picker.increment.performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		View layout = shadowOf(dialog).getView();
		((CheckBox) ((LinearLayout) layout.findViewById(R.id.soundLayoutt)).getChildAt(0)).setChecked(true);
		// The first child of soundLayoutt is the sound checkbox, which is ticked so that
		// sound_nofitication is stored as true.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(prefs.getBoolean("lowBat", false));
		assertEquals(17, prefs.getInt("lowBatPerc", 0));
		assertTrue(prefs.getBoolean("sound_nofitication", false));
		assertTrue(ScreenReceiver.lowBattery);
		assertTrue(startedServices().get(0).getBooleanExtra("refresh", false));

		// A second click on the button clears both the lowBat pref and the receiver flag.
		click(R.id.lowbat);
		assertFalse(prefs.getBoolean("lowBat", true));
		assertFalse(ScreenReceiver.lowBattery);
	}

	@Test
	public void lowBatteryPickerKeepsItsOwnDisplay() {
		launch();
		NumberPicker picker = openLowBatteryDialog();
		// Builds a second, unrelated picker. The increment that follows must still update the
		// first picker's own text, which shows that the display is not shared between instances.
		new NumberPicker(activity, null, 0, 10, 0);
		picker.increment.performClick();
		assertEquals("16", ((TextView) picker.getChildAt(1)).getText().toString());
	}

	void touch(View button, int action) {
		// Sends a touch at (5, 5) inside the button, with down time 0 and the current uptime as
		// the event time.
		button.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 5, 5, 0));
	}

	@Test
	public void lowBatteryPickerRepeatsOnlyWhileHeld() {
		launch();
		NumberPicker picker = openLowBatteryDialog();
		// Holding the button down repeats steps. From 15, a value above 16 after one second means
		// at least two steps were taken.
		touch(picker.increment, MotionEvent.ACTION_DOWN);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		int held = picker.value;
		assertTrue(held > 16);
		// After the release, another second of looper time must leave the value unchanged.
		touch(picker.increment, MotionEvent.ACTION_UP);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(held, picker.value.intValue());

		for (View button : new View[] { picker.increment, picker.decrement }) {
			held = picker.value;
			touch(button, MotionEvent.ACTION_DOWN);
			// Each button is held for 600 ms and then cancelled. The value must have moved, and
			// five more seconds must not move it, so a cancel stops the repeat just as a release
			// does.
			ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
			touch(button, MotionEvent.ACTION_CANCEL);
			int cancelled = picker.value;
			assertNotEquals(held, cancelled);
			ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
			assertEquals(cancelled, picker.value.intValue());
		}
	}

	@Test
	public void lowBatteryDialogRefusesAThresholdOutsideTheRange() {
		// With firstStart off and a stored threshold of 3, the dialog opens on a value that it
		// refuses on OK.
		prefs.edit().putBoolean("firstStart", false).putInt("lowBatPerc", 3).commit();
		launch();
		openLowBatteryDialog();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("Invalide number!!!", ShadowToast.getTextOfLatestToast());
		assertFalse(prefs.getBoolean("lowBat", false));
	}
}
