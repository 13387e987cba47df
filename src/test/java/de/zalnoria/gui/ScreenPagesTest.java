/*
 * Opens the pager at page 2 for screen on or page 3 for screen off, clicks the choice buttons and
 * checks the ints and booleans they store. Custom values go through a wheel dialog that pickWheel
 * sets and confirms. Before proEnabled is set, the custom buttons give the pro toast and open no
 * dialog.
 */
package de.zalnoria.gui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.support.v4.view.ViewPager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import de.zalnoria.AppTest;
import de.zalnoria.internetcom.InternetTimerActivity;
import de.zalnoria.internetcom.R;

import kankan.wheel.widget.WheelView;

/** The Screen On and Screen Off pages. */
public class ScreenPagesTest extends AppTest {

	InternetTimerActivity activity;

	void open(int page) {
		activity = Robolectric.buildActivity(InternetTimerActivity.class).setup().get();
		idle();
		((ViewPager) activity.findViewById(R.id.viewpager)).setCurrentItem(page);
		idle();
		// Clearing the recorded dialogs after opening means only dialogs opened by the test count.
		ShadowAlertDialog.reset();
	}

	void click(int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	/** Picks the wheel item in the open dialog and confirms it. */
	void pickWheel(int index) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((WheelView) shadowOf(dialog).getView().findViewById(R.id.number)).setCurrentItem(index);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	@Test
	public void screenOnChoicesAreStored() {
		open(2);
		click(R.id.ScreenOn);
		// ScreenOn, Delay and ScreenUnlocked store modes 1, 3 and 2. The delay button btime2 is
		// enabled only in mode 3.
		assertEquals(1, prefs.getInt("startOnScreenOn", 0));
		click(R.id.Delay);
		assertEquals(3, prefs.getInt("startOnScreenOn", 0));
		assertTrue(activity.findViewById(R.id.btime2).isEnabled());
		click(R.id.btime2);
		// btime2 stores a time of 30.
		assertEquals(30, prefs.getInt("startOnScreenOnTime", 0));
		click(R.id.ScreenUnlocked);
		assertEquals(2, prefs.getInt("startOnScreenOn", 0));
		assertFalse(activity.findViewById(R.id.btime2).isEnabled());
		// Switching the feature off stores false and disables the choice buttons.
		click(R.id.screenOnButton);
		assertFalse(prefs.getBoolean("ScreenOnStart", true));
		assertFalse(activity.findViewById(R.id.ScreenOn).isEnabled());
	}

	@Test
	public void unlockWithGoLockerAsksFirst() {
		PackageInfo goLocker = new PackageInfo();
		goLocker.packageName = "com.jiubang.goscreenlock";
		// With this package installed, the unlock choice asks first: the mode stays 1 until the
		// dialog is confirmed, then becomes 2.
		shadowOf(app.getPackageManager()).installPackage(goLocker);
		open(2);
		assertEquals(1, prefs.getInt("startOnScreenOn", 0));
		click(R.id.ScreenUnlocked);
		assertEquals(1, prefs.getInt("startOnScreenOn", 0));
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("GO Locker is installed", shadowOf(alert).getTitle().toString());
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(2, prefs.getInt("startOnScreenOn", 0));
	}

	@Test
	public void customDelayIsProOnly() {
		// The prefs start with the feature on and in delay mode, mode 3.
		prefs.edit().putBoolean("firstStart", false).putBoolean("ScreenOnStart", true).putInt("startOnScreenOn", 3).commit();
		open(2);
		click(R.id.screenon_custom);
		assertEquals("Only available in Pro Version", ShadowToast.getTextOfLatestToast());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		InternetTimerActivity.proEnabled = true;
		click(R.id.screenon_custom);
		// On this wheel, index 40 stores 45.
		pickWheel(40);
		assertEquals(45, prefs.getInt("startOnScreenOnTime", 0));
	}

	@Test
	public void screenOffChoicesAreStored() {
		open(3);
		click(R.id.SOscreenoff);
		// The default of -1 tells a stored 0 apart from a missing key.
		assertEquals(0, prefs.getInt("S_Off_startOnScreenOn", -1));
		click(R.id.SOtime2);
		// SOtime2 stores a start delay of 30, SOtime5 an interval of 15 and SOtime10 a duration of
		// 180.
		assertEquals(30, prefs.getInt("S_Off_startOnScreenOn", -1));
		click(R.id.SOtime5);
		assertEquals(15, prefs.getInt("S_Off_Interval", 0));
		click(R.id.SOtime10);
		assertEquals(180, prefs.getInt("S_Off_Duration", 0));
		click(R.id.screenOffStandByButton);
		assertFalse(prefs.getBoolean("S_Off_startInternet", true));
		click(R.id.screenOffInetButton);
		assertFalse(prefs.getBoolean("stopInternet", true));
	}

	@Test
	public void screenOffCustomsAreProOnly() {
		open(3);
		click(R.id.custom2);
		assertEquals("Only available in Pro Version", ShadowToast.getTextOfLatestToast());
		InternetTimerActivity.proEnabled = true;
		click(R.id.custom2);
		pickWheel(20);
		// On the interval wheel index 20 gives 25, while on the duration wheel index 0 gives 15.
		assertEquals(25, prefs.getInt("S_Off_Interval", 0));
		click(R.id.custom3);
		pickWheel(0);
		assertEquals(15, prefs.getInt("S_Off_Duration", 0));
	}
}
