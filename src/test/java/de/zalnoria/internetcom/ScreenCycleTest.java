/*
 * Runs the screen-off and screen-on cycle and checks the rules that decide whether Wi-Fi, the
 * module enabled by the EngineTest defaults, stays on. The rules cover the stop delay, stand-by
 * windows, start modes on screen on or unlock, charging, tethering, calls, the white list, scan
 * results, sync and missing connectivity. Most tests run screenOff, fire("stopInternet"), then a
 * screen-on or unlock broadcast, and check Wi-Fi and the next alarm after each step.
 */
package de.zalnoria.internetcom;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Vibrator;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import de.zalnoria.utils.MyLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Screen off and on, stand-by, and the rules that keep the internet on. */
public class ScreenCycleTest extends EngineTest {

	/**
	 * batLevel takes the 80 from the sticky battery intent posted by startIc, and the notification
	 * is posted in the foreground with id 666.
	 */
	@Test
	public void serviceStartShowsTheNotification() {
		startIc();
		assertEquals(80, ScreenReceiver.batLevel);
		assertEquals(666, shadowOf(service.get()).getLastForegroundNotificationId());
	}

	/**
	 * Wi-Fi stays on until the 15-second alarm fires. The stop then sends notificationOFF, logs it
	 * and arms standByStart 30 minutes out.
	 */
	@Test
	public void screenOffStopsTheModulesAfterTheDelay() throws Exception {
		startIc();
		screenOff();
		assertTrue(wifi.isWifiEnabled());
		assertDue("stopInternet", 15);
		List<Intent> sent = fire("stopInternet");
		assertFalse(wifi.isWifiEnabled());
		assertTrue(sentExtra(sent, "notificationOFF"));
		assertTrue(MyLogger.getFullLog().contains("Internet stopped"));
		assertDue("standByStart", 30 * 60);
	}

	@Test
	public void noDelayStopsAtOnceAndStopInternetOffKeepsThemOn() {
		// A delay of 0 stops on the screen-off broadcast itself, without an alarm.
		prefs.edit().putInt("S_Off_startOnScreenOn", 0).commit();
		startIc();
		screenOff();
		assertFalse(wifi.isWifiEnabled());
		screenOn();
		// Wi-Fi is turned back on by hand, because start mode 2 does not start anything on screen
		// on alone.
		wifi.setWifiEnabled(true);
		prefs.edit().putBoolean("stopInternet", false).commit();
		screenOff();
		assertTrue(wifi.isWifiEnabled());
		assertNull(alarm("stopInternet"));
	}

	/**
	 * A stand-by window turns Wi-Fi on for 60 seconds. standByStop then turns it off and arms the
	 * next start 30 minutes out.
	 */
	@Test
	public void standByStartsTheModulesForTheDuration() throws Exception {
		startIc();
		screenOff();
		fire("stopInternet");
		List<Intent> sent = fire("standByStart");
		assertTrue(wifi.isWifiEnabled());
		assertTrue(sentExtra(sent, "notificationOn"));
		assertDue("standByStop", 60);
		fire("standByStop");
		assertFalse(wifi.isWifiEnabled());
		assertDue("standByStart", 30 * 60);
	}

	/**
	 * In the default mode 2, screen on starts nothing but removes the stand-by alarm; the unlock
	 * (USER_PRESENT) starts Wi-Fi and sends notificationOn.
	 */
	@Test
	public void unlockStartsWithTheDefaultMode() throws Exception {
		startIc();
		screenOff();
		fire("stopInternet");
		screenOn();
		assertFalse(wifi.isWifiEnabled());
		assertNull(alarm("standByStart"));
		broadcast(new Intent(Intent.ACTION_USER_PRESENT));
		assertTrue(wifi.isWifiEnabled());
		assertTrue(sentExtra(deliver(), "notificationOn"));
	}

	/**
	 * In mode 1, Wi-Fi starts on the screen-on broadcast without waiting for the unlock.
	 */
	@Test
	public void screenOnStartsInModeOne() throws Exception {
		prefs.edit().putInt("startOnScreenOn", 1).commit();
		startIc();
		screenOff();
		fire("stopInternet");
		screenOn();
		assertTrue(wifi.isWifiEnabled());
	}

	/**
	 * Mode 3 arms startInternet 30 seconds after screen on, taken from startOnScreenOnTime, and
	 * Wi-Fi starts only when that alarm fires.
	 */
	@Test
	public void delayedStartInModeThree() throws Exception {
		prefs.edit().putInt("startOnScreenOn", 3).putInt("startOnScreenOnTime", 30).commit();
		startIc();
		screenOff();
		fire("stopInternet");
		screenOn();
		assertFalse(wifi.isWifiEnabled());
		assertDue("startInternet", 30);
		fire("startInternet");
		assertTrue(wifi.isWifiEnabled());
	}

	/**
	 * ScreenOnStart false blocks both the screen-on start of mode 1 and the unlock start.
	 */
	@Test
	public void noStartWhenScreenOnStartIsOff() throws Exception {
		prefs.edit().putInt("startOnScreenOn", 1).commit();
		startIc();
		screenOff();
		fire("stopInternet");
		prefs.edit().putBoolean("ScreenOnStart", false).commit();
		screenOn();
		broadcast(new Intent(Intent.ACTION_USER_PRESENT));
		assertFalse(wifi.isWifiEnabled());
	}

	@Test
	public void chargingWithUsbKeepsTheInternetOn() throws Exception {
		// With "usb" true, plugged 2 sets isUsbCharging, unlike in plugChangesReachTheService, and
		// the stop is skipped with a log line.
		prefs.edit().putBoolean("usb", true).commit();
		startIc();
		battery(80, 2);
		assertTrue(ScreenReceiver.isUsbCharging);
		screenOff();
		fire("stopInternet");
		assertTrue(wifi.isWifiEnabled());
		assertTrue(MyLogger.getFullLog().contains("Internet kept on: charging"));
	}

	@Test
	public void tetheringKeepsTheInternetOnWhileItsOptionIsOn() throws Exception {
		startIc();
		// An active tether on wlan0 keeps Wi-Fi on through the stop while the "tethering"
		// preference is left unset. Once it is false, the next cycle switches Wi-Fi off.
		broadcast(new Intent(ReceiverService.ACTION_TETHER_STATE_CHANGED)
				.putStringArrayListExtra("tetherArray", new ArrayList<String>(Arrays.asList("wlan0"))));
		screenOff();
		fire("stopInternet");
		assertTrue(wifi.isWifiEnabled());
		prefs.edit().putBoolean("tethering", false).commit();
		// Screen on and off again arms a new stopInternet alarm for the second round.
		screenOn();
		screenOff();
		fire("stopInternet");
		assertFalse(wifi.isWifiEnabled());
	}

	/**
	 * While a call is off hook, screen off arms no stop alarm. After the call ends, a normal cycle
	 * stops Wi-Fi. A ringing call then keeps the mode-1 screen-on start from running.
	 */
	@Test
	public void screenSwitchesNothingDuringACall() throws Exception {
		prefs.edit().putInt("startOnScreenOn", 1).commit();
		startIc();
		call(TelephonyManager.EXTRA_STATE_OFFHOOK);
		screenOff();
		assertNull(alarm("stopInternet"));
		call(TelephonyManager.EXTRA_STATE_IDLE);
		screenOn();
		screenOff();
		fire("stopInternet");
		call(TelephonyManager.EXTRA_STATE_RINGING);
		screenOn();
		assertFalse(wifi.isWifiEnabled());
	}

	@Test
	public void whiteListAppKeepsTheInternetOnForPro() throws Exception {
		// The white list needs pro and whiteListOnOff, plus a whitelist entry for a running
		// process. The radio process is running as a foreground service, so the stop is skipped
		// and logged. Without pro the next stop switches Wi-Fi off.
		prefs.edit().putBoolean("pro", true).putBoolean("whiteListOnOff", true).commit();
		app.getSharedPreferences("whitelist", 0).edit().putBoolean("com.example.radio", true).commit();
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(
				Arrays.asList(process("com.example.radio", ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND_SERVICE)));
		startIc();
		screenOff();
		fire("stopInternet");
		assertTrue(wifi.isWifiEnabled());
		assertTrue(MyLogger.getFullLog().contains("white list app running"));

		prefs.edit().putBoolean("pro", false).commit();
		screenOn();
		screenOff();
		fire("stopInternet");
		assertFalse(wifi.isWifiEnabled());
	}

	/**
	 * A connected Wi-Fi NetworkInfo in the connectivity broadcast sets isWifiOn and leaves
	 * isDataOn false.
	 */
	@Test
	public void connectivityUpdatesTheModuleState() {
		startIc();
		NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
				true, NetworkInfo.State.CONNECTED);
		broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info));
		assertTrue(ScreenReceiver.isWifiOn);
		assertFalse(ScreenReceiver.isDataOn);
	}

	/**
	 * After the unlock start, a scan-results broadcast is enough to switch Wi-Fi off again here.
	 */
	@Test
	public void wifiGoesOffWhenTheScanFindsNoKnownHotspot() throws Exception {
		startIc();
		screenOff();
		fire("stopInternet");
		broadcast(new Intent(Intent.ACTION_USER_PRESENT));
		assertTrue(wifi.isWifiEnabled());
		broadcast(new Intent("android.net.wifi.SCAN_RESULTS"));
		assertFalse(wifi.isWifiEnabled());
	}

	@Test
	public void syncVibrationAndPingFollowTheStartsAndStops() throws Exception {
		// With sync on, a stop turns master sync off and vibrates, and the unlock turns sync back
		// on. With syncPing added, the unlock leaves sync off and only the stand-by start turns it
		// on.
		prefs.edit().putBoolean("sync", true).putBoolean("vibration", true).commit();
		ContentResolver.setMasterSyncAutomatically(true);
		startIc();
		screenOff();
		fire("stopInternet");
		assertFalse(ContentResolver.getMasterSyncAutomatically());
		assertTrue(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
		broadcast(new Intent(Intent.ACTION_USER_PRESENT));
		assertTrue(ContentResolver.getMasterSyncAutomatically());

		prefs.edit().putBoolean("syncPing", true).commit();
		screenOff();
		fire("stopInternet");
		broadcast(new Intent(Intent.ACTION_USER_PRESENT));
		assertFalse(ContentResolver.getMasterSyncAutomatically());
		screenOff();
		fire("stopInternet");
		fire("standByStart");
		assertTrue(ContentResolver.getMasterSyncAutomatically());
	}

	@Test
	public void startWithoutConnectivityReportsTheError() throws Exception {
		startIc();
		screenOff();
		fire("stopInternet");
		// Without an active network, the start after the unlock cannot reach the Internet.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		broadcast(new Intent(Intent.ACTION_USER_PRESENT));
		// Delivers the start intents before the clock moves, so the service's check is running
		// when the 20 seconds of looper time pass; the second deliver then carries
		// notificationError.
		deliver();
		ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
		assertTrue(sentExtra(deliver(), "notificationError"));
		assertTrue(MyLogger.getFullLog().contains("No internet connectivity after start"));
	}
}
