/*
 * Drives the running service through battery, charging, night mode, peak mode, task killer,
 * traffic check, boot and shutdown scenarios. Each test commits its preferences first, then calls
 * startIc and replays broadcasts and alarms through the EngineTest helpers. Assertions read the
 * static flags on ScreenReceiver and ReceiverService, the Wi-Fi state, the system brightness
 * setting and the shared log. The preferences must be committed before startIc, because the
 * schedules asserted here are planned when the service starts. fire also delivers the service
 * intents that an alarm caused, so the follow-up alarm can be checked right after it.
 */
package de.zalnoria.internetcom;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.TrafficStats;
import android.provider.Settings;
import android.text.format.DateUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTrafficStats;

import de.zalnoria.utils.MyLogger;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Battery, charging, night mode, peak mode, task killer, traffic check and boot. */
public class EngineModesTest extends EngineTest {

	/**
	 * Sets all seven day keys for a mode prefix, so "nm" writes nmday0 to nmday6; the mode's
	 * schedule then does not depend on the weekday the test runs on.
	 */
	void allDays(String mode) {
		for (int i = 0; i < 7; i++)
			prefs.edit().putBoolean(mode + "day" + i, true).commit();
	}

	/**
	 * The mode starts at a level equal to lowBatPerc (15 of 15) and ends one percent above it. On
	 * entry the brightness of 200 is saved in ScreenReceiver.screen_brightness and the preference
	 * value 20 is applied, which reads back as 51. On exit 200 is written back and the saved value
	 * returns to -1.
	 */
	@Test
	public void lowBatteryStopsTheInternetDimsTheScreenAndEnds() throws Exception {
		// startOnScreenOn 1 would normally start the Internet as soon as the screen turns on, so
		// the later screen cycle tests that low battery mode holds Wi-Fi off anyway.
		prefs.edit().putBoolean("lowBat", true).putInt("lowBatPerc", 15).putBoolean("screen_brightness_on/off", true)
				.putInt("screen_brightness", 20).putInt("startOnScreenOn", 1).commit();
		Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 200);
		startIc();
		battery(15, 0);
		assertTrue(ScreenReceiver.lowBattery);
		assertFalse(wifi.isWifiEnabled());
		assertEquals(51, brightness());
		assertEquals(200, ScreenReceiver.screen_brightness);
		// Wi-Fi staying off after this off/on pair shows that the screen-on start is suppressed
		// while lowBattery is set.
		screenOff();
		screenOn();
		assertFalse(wifi.isWifiEnabled());
		assertTrue(MyLogger.getFullLog().contains("Low battery mode started at 15%"));

		// Level 16 with threshold 15 ends the mode and restores the saved brightness.
		battery(16, 0);
		assertFalse(ScreenReceiver.lowBattery);
		assertEquals(200, brightness());
		assertEquals(-1, ScreenReceiver.screen_brightness);
	}

	/**
	 * With scale 100 a level of 42 reaches ReceiverService.battery unchanged, and the lowBattery
	 * flag stays false.
	 */
	@Test
	public void batteryLevelReachesTheNotification() {
		startIc();
		battery(42, 0);
		assertEquals(42, ReceiverService.battery);
		assertFalse(ScreenReceiver.lowBattery);
	}

	/**
	 * plugged 2 with the "usb" preference unset sets usbChargingNoOption but not isUsbCharging, so
	 * charging alone does not count as USB charging here. A power-disconnected broadcast clears
	 * the flag and sends "unplugged" to the service.
	 */
	@Test
	public void plugChangesReachTheService() {
		startIc();
		battery(80, 2);
		assertTrue(ScreenReceiver.usbChargingNoOption);
		assertFalse(ScreenReceiver.isUsbCharging);
		List<Intent> sent = startedServicesAfter(new Intent(Intent.ACTION_POWER_DISCONNECTED));
		assertTrue(sentExtra(sent, "unplugged"));
		assertFalse(ScreenReceiver.usbChargingNoOption);
		// The sticky intent is sent directly, not through battery(), so that deliver's return
		// value can be checked for the "plugged" extra.
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 80).putExtra("scale", 100)
				.putExtra("plugged", 1));
		idle();
		assertTrue(sentExtra(deliver(), "plugged"));
	}

	/**
	 * Broadcasts the intent, then hands every service intent it caused to the service and returns
	 * them.
	 */
	List<Intent> startedServicesAfter(Intent broadcast) {
		broadcast(broadcast);
		return deliver();
	}

	/**
	 * NMwifi is true and NMbluetooth false while Bluetooth is on. Entering night mode therefore
	 * switches Wi-Fi off, leaves Bluetooth on, sends "refresh" and plans stopNM. stopNM brings
	 * Wi-Fi back and plans the next startNM.
	 */
	@Test
	public void nightModeSwitchesItsModulesOffAndBack() throws Exception {
		prefs.edit().putBoolean("pro", true).putBoolean("night_mode", true).putBoolean("NMwifi", true)
				.putBoolean("bluetooth", true).putBoolean("NMbluetooth", false).commit();
		allDays("nm");
		BluetoothAdapter.getDefaultAdapter().enable();
		startIc();
		// Set during start because night mode is enabled for every day.
		assertTrue(ScreenReceiver.nightModeAlreadyManaged);
		List<Intent> sent = fire("startNM");
		assertTrue(ScreenReceiver.inNightmode);
		assertFalse(wifi.isWifiEnabled());
		assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
		assertTrue(sentExtra(sent, "refresh"));
		assertNotNull(alarm("stopNM"));
		// While night mode runs, the foreground notification title names it.
		assertEquals("IC Pro - Night Mode", shadowOf(shadowOf(service.get()).getLastForegroundNotification())
				.getContentTitle().toString());

		fire("stopNM");
		assertFalse(ScreenReceiver.inNightmode);
		assertTrue(wifi.isWifiEnabled());
		assertNotNull(alarm("startNM"));
	}

	/**
	 * Without "pro", no startNM alarm is planned, and an explicit startNM broadcast to
	 * ScreenReceiver changes nothing.
	 */
	@Test
	public void nightModeNeedsPro() throws Exception {
		prefs.edit().putBoolean("night_mode", true).commit();
		allDays("nm");
		startIc();
		assertNull(alarm("startNM"));
		broadcast(new Intent(app, ScreenReceiver.class).setAction("startNM"));
		assertFalse(ScreenReceiver.inNightmode);
		assertTrue(wifi.isWifiEnabled());
	}

	/**
	 * Peak mode turns Wi-Fi on even though the test switched it off. While peak mode runs, the
	 * screen-off stop alarm fires but leaves Wi-Fi on. stopPM switches Wi-Fi off and plans the
	 * next startPM.
	 */
	@Test
	public void peakModeKeepsItsModulesOnThroughScreenOff() throws Exception {
		prefs.edit().putBoolean("pro", true).putBoolean("peakModeOnOff", true).commit();
		allDays("pm");
		startIc();
		wifi.setWifiEnabled(false);
		fire("startPM");
		assertTrue(ScreenReceiver.inPeakmode);
		assertTrue(wifi.isWifiEnabled());
		screenOff();
		fire("stopInternet");
		assertTrue(wifi.isWifiEnabled());
		assertNotNull(alarm("stopPM"));

		fire("stopPM");
		assertFalse(ScreenReceiver.inPeakmode);
		assertFalse(wifi.isWifiEnabled());
		assertNotNull(alarm("startPM"));
	}

	@Test
	public void modesStartOnlyOnTheirChosenDays() throws Exception {
		// Worked example: on Monday DAY_OF_WEEK is 2, so day is 3, which is Thursday; on Saturday
		// it is 7, which gives 1, Tuesday.
		int day = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 1) % 7; // three days ahead, 0 = Monday
		SharedPreferences.Editor e = prefs.edit().putBoolean("pro", true).putBoolean("night_mode", true)
				.putBoolean("peakModeOnOff", true).putBoolean("nmDaysFirstTime", false).putBoolean("pmDaysFirstTime", false);
		// Night mode is allowed only on that day, and every pmday key is false.
		for (int i = 0; i < 7; i++)
			e.putBoolean("nmday" + i, i == day).putBoolean("pmday" + i, false);
		// Peak mode gets the same day through its pmweday key; its start alarm is expected at
		// 10:00 that day.
		e.putBoolean("pmweday" + day, true).commit();
		startIc();
		// The only allowed day is three days out, so the start must lie more than a day ahead.
		assertTrue(alarm("startNM").triggerAtTime > System.currentTimeMillis() + DateUtils.DAY_IN_MILLIS);
		Calendar pm = Calendar.getInstance();
		pm.setTimeInMillis(alarm("startPM").triggerAtTime);
		assertTrue(pm.getTimeInMillis() > System.currentTimeMillis() + DateUtils.DAY_IN_MILLIS);
		assertEquals(10, pm.get(Calendar.HOUR_OF_DAY));
		assertEquals(0, pm.get(Calendar.MINUTE));
	}

	/**
	 * After peak mode is switched off, any broadcast to ScreenReceiver, here the "dummy" action,
	 * makes it re-plan, and the startPM alarm is removed.
	 */
	@Test
	public void switchedOffModeHasItsAlarmCancelled() throws Exception {
		prefs.edit().putBoolean("pro", true).putBoolean("peakModeOnOff", true).commit();
		allDays("pm");
		startIc();
		assertNotNull(alarm("startPM"));
		prefs.edit().putBoolean("peakModeOnOff", false).commit();
		broadcast(new Intent(app, ScreenReceiver.class).setAction("dummy"));
		assertNull(alarm("startPM"));
	}

	@Test
	public void taskKillerRunsOnItsScheduleAndSparesTheChosenApps() throws Exception {
		// Frequency 1 gives a repeating alarm every 5 minutes. With importance 1 only the cached
		// processes are candidates, and mail is spared through the taskkiller preferences.
		prefs.edit().putBoolean("pro", true).putBoolean("taskKillerOnOff", true).putInt("taskKillerFrequency", 1)
				.putInt("taskKillerImportance", 1).putInt("taskKillerMode", 2).commit();
		app.getSharedPreferences("taskkiller", 0).edit().putBoolean("com.example.mail", true).commit();
		ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
		// Four fake processes: music runs at service importance, and game, mail and the app itself
		// are cached. Only game is expected to be killed, since the app never kills itself.
		shadowOf(am).setProcesses(Arrays.asList(
				process("com.example.music", ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE),
				process("com.example.game", ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED),
				process("com.example.mail", ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED),
				process(app.getPackageName(), ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED)));
		startIc();
		assertDue("taskKiller", 5 * 60);
		assertEquals(5 * 60000L, alarm("taskKiller").interval);
		fire("taskKiller");
		String log = MyLogger.getFullLog();
		assertTrue(log.contains("Killed com.example.game"));
		assertFalse(log.contains("Killed com.example.music"));
		assertFalse(log.contains("Killed com.example.mail"));
		assertFalse(log.contains("Killed " + app.getPackageName()));
		// The shadow records the package passed to killBackgroundProcesses, and game is the only
		// one killed.
		assertEquals("com.example.game", shadowOf(am).getBackgroundPackage());

		// Frequency 0 removes the periodic alarm. Importance 2 widens the candidates so that
		// music, a service-importance process, is killed when the Internet stops.
		prefs.edit().putInt("taskKillerFrequency", 0).putInt("taskKillerImportance", 2).commit();
		ScreenReceiver.planTaskKillerSchedule();
		assertNull(alarm("taskKiller"));
		screenOff();
		fire("stopInternet");
		assertTrue(MyLogger.getFullLog().contains("Killed com.example.music"));
	}

	@Test
	public void checkTrafficKeepsTheInternetOnWhileDataFlows() throws Exception {
		// check_Traffic_duration 3 makes the stop measure received bytes for 3 seconds before
		// switching off.
		prefs.edit().putBoolean("pro", true).putBoolean("check_transfer", true).putInt("check_Traffic_duration", 3).commit();
		startIc();
		screenOff();
		fire("stopInternet");
		// A rise of 5000 bytes during the window counts as data flowing, so Wi-Fi stays on and
		// stopInternet is armed again 15 seconds out. The cast is needed because the shadow setter
		// takes an int.
		ShadowTrafficStats.setTotalRxBytes((int) TrafficStats.getTotalRxBytes() + 5000);
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		assertTrue(wifi.isWifiEnabled());
		assertDue("stopInternet", 15);
		// The second stop sees no new bytes in its 3-second window and switches Wi-Fi off.
		fire("stopInternet");
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		assertFalse(wifi.isWifiEnabled());
	}

	/**
	 * With startAtBoot unset, boot starts ReceiverService with serviceStarted; writing false stops
	 * that.
	 */
	@Test
	public void bootStartsTheServiceWhenChosen() {
		broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		Intent start = shadowOf(app).getNextStartedService();
		assertEquals(ReceiverService.class.getName(), start.getComponent().getClassName());
		assertTrue(start.getBooleanExtra("serviceStarted", false));
		prefs.edit().putBoolean("startAtBoot", false).commit();
		broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertNull(shadowOf(app).getNextStartedService());
	}

	/**
	 * Destroying the service cancels both the pending stop alarm and the night mode alarm, and
	 * sets ScreenReceiver.firstTime back to true.
	 */
	@Test
	public void serviceStopCancelsTheAlarms() throws Exception {
		prefs.edit().putBoolean("pro", true).putBoolean("night_mode", true).commit();
		allDays("nm");
		startIc();
		screenOff();
		assertNotNull(alarm("stopInternet"));
		service.destroy();
		idle();
		assertNull(alarm("stopInternet"));
		assertNull(alarm("startNM"));
		assertTrue(ScreenReceiver.firstTime);
	}
}
