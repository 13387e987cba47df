/*
 * Exercises the pro page, pager index 4, with the static proEnabled flag chosen per test. Free
 * users must get the pro toast from every control, with no prefs changed and no dialog. Pro users
 * switch night mode, peak mode, traffic check, white list and task killer on, and confirm dialogs
 * through ok(). The tests then read back prefs, displayed texts, broadcast intents and alarms from
 * the shadow alarm manager. Tests that need planning also call runService() and store the pro
 * pref, while installApp and appList supply and wait for the app lists.
 */
package de.zalnoria.gui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import de.zalnoria.AppTest;
import de.zalnoria.internetcom.InternetTimerActivity;
import de.zalnoria.internetcom.R;
import de.zalnoria.internetcom.ScreenReceiver;
import de.zalnoria.internetcom.ViewPagerAdapter;

import kankan.wheel.widget.WheelView;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class ProViewTest extends AppTest {

	InternetTimerActivity activity;

	void open(boolean pro) {
		// The flag is set before the activity is built, and a test that passes false expects the
		// pro toast everywhere.
		InternetTimerActivity.proEnabled = pro;
		activity = Robolectric.buildActivity(InternetTimerActivity.class).setup().get();
		idle();
		((ViewPager) activity.findViewById(R.id.viewpager)).setCurrentItem(4);
		idle();
		ShadowAlertDialog.reset();
	}

	void click(int id) {
		activity.findViewById(id).performClick();
		// Advances 200 ms of looper time, so work posted with a short delay runs before the
		// asserts.
		ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
	}

	AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	void ok() {
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	@Test
	public void freeUsersGetTheToastOnEveryControl() {
		open(false);
		for (int id : new int[] { R.id.NMbutton, R.id.PMbutton, R.id.start_night_mode, R.id.checkTransferOnOff,
				R.id.bWhiteListOnOff, R.id.taskkilleronoff, R.id.tkLvlAgressive, R.id.pmWifi, R.id.nmAirplain }) {
			// Resetting per id keeps a toast from an earlier control from satisfying this
			// control's assert.
			ShadowToast.reset();
			click(id);
			assertEquals("Only available in Pro Version", ShadowToast.getTextOfLatestToast());
		}
		assertFalse(prefs.getBoolean("night_mode", false));
		assertFalse(prefs.getBoolean("peakModeOnOff", false));
		assertFalse(prefs.getBoolean("taskKillerOnOff", false));
		// None of the nine controls opened a dialog since the reset in open().
		assertNull(dialog());
	}

	@Test
	public void nightModeIsSwitchedOnAndPlannedByTheRunningService() {
		runService();
		open(true);
		prefs.edit().putBoolean("pro", true).commit();
		click(R.id.NMbutton);
		assertTrue(prefs.getBoolean("night_mode", false));
		// Switching night mode on fills in a default start hour of "22" and turns its wifi module
		// on.
		assertEquals("22", prefs.getString("nmHoursStart", ""));
		assertTrue(prefs.getBoolean("NMwifi", false));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.nmTable).getVisibility());
		// The most recent broadcast must carry the action "dummy".
		Intent dummy = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
		assertEquals("dummy", dummy.getAction());
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		// The next alarm carries startNM, and the receiver flag shows that night mode is being
		// managed.
		assertEquals("startNM", shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent().getAction());
		assertTrue(ScreenReceiver.nightModeAlreadyManaged);

		click(R.id.nmWifi);
		assertFalse(prefs.getBoolean("NMwifi", true));
		click(R.id.NMbutton);
		assertFalse(prefs.getBoolean("night_mode", true));
		assertEquals(View.GONE, activity.findViewById(R.id.nmTable).getVisibility());
	}

	@Test
	public void peakModeIsPlannedWhileNightModeIsPlanned() {
		runService();
		open(true);
		prefs.edit().putBoolean("pro", true).commit();
		click(R.id.NMbutton);
		click(R.id.PMbutton);
		assertTrue(prefs.getBoolean("peakModeOnOff", false));
		Set<String> planned = new HashSet<String>();
		// Gathers the action of every scheduled alarm, so the check does not depend on which alarm
		// comes first.
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
				.getScheduledAlarms())
			planned.add(shadowOf(alarm.operation).getSavedIntent().getAction());
		assertTrue(planned.containsAll(Arrays.asList("startNM", "startPM")));
	}

	@Test
	public void timePickerStoresTimesAndTogglesDays() {
		SharedPreferences.Editor days = prefs.edit();
		// All seven days start on, so unticking Sunday, child 6, leaves "Mo - Sa".
		for (int i = 0; i < 7; i++)
			days.putBoolean("nmday" + i, true);
		days.commit();
		open(true);
		click(R.id.NMbutton);
		click(R.id.start_night_mode);
		View layout = shadowOf(dialog()).getView();
		((WheelView) layout.findViewById(R.id.TimerPicker1)).setCurrentItem(21);
		((WheelView) layout.findViewById(R.id.TimerPicker2)).setCurrentItem(30);
		// The wheels were set to items 21 and 30, which are stored as "21" and "30" and shown as
		// "21:30 - 06:00".
		ExpandableListView list = (ExpandableListView) layout.findViewById(R.id.expandableListView1);
		list.expandGroup(0);
		myExpandableAdapter adapter = (myExpandableAdapter) list.getExpandableListAdapter();
		// The group and child views are built by hand, and child 6 of group 0 must read "Sunday".
		adapter.getGroupView(0, true, null, list);
		View sunday = adapter.getChildView(0, 6, true, null, list);
		assertEquals("Sunday", ((TextView) sunday.findViewById(R.id.childtxt)).getText().toString());
		// With group 0 expanded, the header sits at flat position 0 and its children at 1 to 7, so
		// child 6 is at position 7, with id 6.
		list.performItemClick(sunday, 7, 6);
		assertFalse(prefs.getBoolean("nmday6", true));
		assertEquals("Mo - Sa", myExpandableAdapter.grouptxt.getText().toString());
		ok();
		assertEquals("21", prefs.getString("nmHoursStart", ""));
		assertEquals("30", prefs.getString("nmMinsStart", ""));
		assertEquals("21:30 - 06:00", ((TextView) activity.findViewById(R.id.nm_week_time)).getText().toString());
		assertEquals("Mo - Sa", ((TextView) activity.findViewById(R.id.textView7)).getText().toString());
	}

	@Test
	public void peakModeAndItsModules() {
		open(true);
		click(R.id.PMbutton);
		assertTrue(prefs.getBoolean("peakModeOnOff", false));
		assertTrue(prefs.getBoolean("peakModeWifi", false));
		click(R.id.pmWifi);
		assertFalse(prefs.getBoolean("peakModeWifi", true));
		// Confirming the weekend dialog unchanged stores its default start hour, "10".
		click(R.id.pm_weekend_button);
		ok();
		assertEquals("10", prefs.getString("pmweHoursStart", ""));
	}

	@Test
	public void checkTrafficStoresItsDuration() {
		open(true);
		click(R.id.checkTransferOnOff);
		// Item 2 of the duration list is stored as 5 and appears in the title as "(5 s)".
		shadowOf(dialog()).clickOnItem(2);
		ok();
		assertTrue(prefs.getBoolean("check_transfer", false));
		assertEquals(5, prefs.getInt("check_Traffic_duration", 0));
		assertEquals("Check traffic (5 s)", ((TextView) activity.findViewById(R.id.tvCheckTrafficTitle)).getText().toString());
	}

	/** The host installs an app that uses the internet. */
	void installApp(String pkg) {
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		info.applicationInfo.sourceDir = "/data/app/" + pkg + ".apk";
		info.requestedPermissions = new String[] { "android.permission.INTERNET" };
		info.requestedPermissionsFlags = new int[] { PackageInfo.REQUESTED_PERMISSION_GRANTED };
		shadowOf(app.getPackageManager()).installPackage(info);
	}

	ListView appList() throws Exception {
		ListView list = (ListView) shadowOf(dialog()).getView().findViewById(R.id.mainListView);
		// Polls at most 100 rounds of a 20 ms sleep plus 150 ms of looper time until the adapter
		// is attached. It returns the list either way, leaving a timeout to the caller's asserts.
		for (int i = 0; i < 100 && list.getAdapter() == null; i++) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper(150, TimeUnit.MILLISECONDS);
		}
		return list;
	}

	@Test
	public void lowBatteryDialogOfTheProPageStoresTheThreshold() {
		open(true);
		// Opens the dialog directly with bounds 5 and 50, and confirming without a change stores
		// the starting value, 15.
		ViewPagerAdapter.proView.LoadNumberPickerLowBattery(5, 50);
		ok();
		assertTrue(prefs.getBoolean("lowBat", false));
		assertEquals(15, prefs.getInt("lowBatPerc", 0));
	}

	@Test
	public void whiteListAppsAreChosen() throws Exception {
		installApp("com.example.radio");
		open(true);
		click(R.id.bWhiteListOnOff);
		assertTrue(prefs.getBoolean("whiteListOnOff", false));
		click(R.id.whiteListChooseButton);
		ListView list = appList();
		// The single installed package is the only entry.
		assertEquals(1, list.getAdapter().getCount());
		// Tapping row 0 ticks the app in the separate "whitelist" prefs file. After the cancel,
		// the title shows the count of 1.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		assertTrue(app.getSharedPreferences("whitelist", 0).getBoolean("com.example.radio", false));
		dialog().cancel();
		idle();
		assertEquals("White list apps (1)", ((TextView) activity.findViewById(R.id.whiteListChooseTitle)).getText().toString());
	}

	@Test
	public void taskKillerSettingsAndSchedule() throws Exception {
		runService();
		installApp("com.example.game");
		prefs.edit().putBoolean("pro", true).commit();
		open(true);
		click(R.id.taskkilleronoff);
		assertTrue(prefs.getBoolean("taskKillerOnOff", false));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.tkLvlSafe).getVisibility());
		click(R.id.tkLvlAgressive);
		// The aggressive level is stored as 3.
		assertEquals(3, prefs.getInt("taskKillerImportance", 0));
		click(R.id.tkFrequency);
		// Frequency item 2 is stored as 2, and the next alarm repeats every 15 * 60000 ms, which
		// is 15 minutes.
		shadowOf(dialog()).clickOnItem(2);
		ok();
		assertEquals(2, prefs.getInt("taskKillerFrequency", 0));
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
				.getNextScheduledAlarm();
		assertEquals(15 * 60000L, alarm.interval);

		click(R.id.taskkillerapps);
		ListView list = appList();
		// Picking an app and confirming stores taskKillerMode 2 and records the app in the
		// "taskkiller" prefs file.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		ok();
		assertEquals(2, prefs.getInt("taskKillerMode", 0));
		assertTrue(app.getSharedPreferences("taskkiller", 0).getBoolean("com.example.game", false));
	}
}
