/*
 * Switches mobile data, Wi-Fi and Bluetooth on and off in answer to screen, unlock, battery,
 * connectivity, call, tethering and Wi-Fi scan broadcasts, and to its own alarm actions. onReceive
 * handles boot first, then once per process sets up the alarm manager, the log switch, the battery
 * state and the task killer alarm, then re-arms or cancels night and peak mode before it
 * dispatches on the action. Screen off leads through a delayed "stopInternet" alarm to
 * stopAfterDelay, then stopAndStandBy, whose "standByStart" and "standByStop" alarms let the
 * connection come back for a while at intervals until the screen turns on. State is held in static
 * fields shared with ReceiverService, NightMode and PeakMode.
 */
package de.zalnoria.internetcom;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import de.zalnoria.utils.MobileDataManager;
import de.zalnoria.utils.MyLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The engine. ReceiverService registers one instance for the system broadcasts; the manifest
 * entry gets a new instance for each explicit Intent (the alarms of the screen cycle, night mode,
 * peak mode and the task killer, "serviceStarted", "dummy" and boot). All state is static.
 */
public class ScreenReceiver extends BroadcastReceiver {

	/**
	 * Set lazily in onReceive or planTaskKillerSchedule; cancelCycle and schedule use it without a
	 * null check.
	 */
	public static AlarmManager alarmManager;
	/**
	 * The one pending alarm of the screen cycle: delayed stop, stand-by start or stop, or delayed
	 * start.
	 */
	public static PendingIntent pendingIntent;
	/**
	 * Uses request code 1, while the cycle alarm uses 0.
	 */
	public static PendingIntent taskKillerIntent;
	/**
	 * Cleared on the first broadcast that is not boot, so the setup block runs once per process.
	 */
	public static boolean firstTime = true;
	/**
	 * Reset to false here only in stopNM and stopPM, right before the next period is planned.
	 */
	public static boolean nightModeAlreadyManaged = false, peakModeAlreadyManaged = false;
	public static boolean inNightmode = false, inPeakmode = false;
	public static boolean isDataOn = false, isWifiOn = false;
	/**
	 * Percent derived in onBattery; it stays 100 until the first battery intent.
	 */
	public static int batLevel = 100;
	public static boolean lowBattery = false;
	/**
	 * isUsbCharging keeps the internet on; usbChargingNoOption means plugged in while the "usb"
	 * setting is off.
	 */
	public static boolean isUsbCharging = false, usbChargingNoOption = false;
	/**
	 * -1 means no brightness has been saved, so there is nothing to restore.
	 */
	public static int screen_brightness = -1, screen_brightness_mode = 0;

	static boolean screenOff = false, inCall = false, tethering = false;
	/**
	 * -1 until the first plug state arrives, so that first state is neither logged nor reported.
	 */
	static int plugged = -1;
	/**
	 * Set when IC started Wi-Fi and waits for the scan: Wi-Fi may go off again, mobile data may
	 * start.
	 */
	static boolean wifiScanPending = false, dataAfterScan = false;
	/**
	 * Indexed by frequency 1..4; index 0 is never read. Frequency 3 gives 30 minutes, which is
	 * 1,800,000 ms.
	 */
	static final int[] TASK_KILLER_MINUTES = { 0, 5, 15, 30, 60 };

	@SuppressLint("InlinedApi")
	static SharedPreferences prefs(Context c) {
		// Every reader of settings goes through this, so all see the same "InternetTimer" file.
		return c.getSharedPreferences("InternetTimer", Context.MODE_MULTI_PROCESS);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (action == null)
			return;
		// The application context stays valid after onReceive returns, for the Runnables posted
		// below.
		Context c = context.getApplicationContext();
		SharedPreferences p = prefs(c);
		if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
			// Boot only starts the service (default: yes); the setup below is left to later
			// broadcasts.
			if (p.getBoolean("startAtBoot", true)) {
				MyLogger.Log((short) 12, "Boot completed, service started");
				c.startService(new Intent(c, ReceiverService.class).putExtra("serviceStarted", true));
			}
			return;
		}
		if (alarmManager == null)
			alarmManager = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
		if (firstTime) {
			firstTime = false;
			MyLogger.setEnabled(p.getBoolean("log", false));
			// With a null receiver this just returns the sticky battery intent, so the level and
			// plug state are known before the first ACTION_BATTERY_CHANGED arrives.
			Intent battery = c.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
			if (battery != null)
				onBattery(c, p, battery);
			planTaskKillerSchedule();
		}
		// Checked on every broadcast: when night or peak mode is off or the app is not pro, its
		// pending alarm is cancelled.
		boolean pro = p.getBoolean("pro", false);
		if (pro && p.getBoolean("night_mode", false)) {
			if (!nightModeAlreadyManaged)
				new NightMode(c).startNightMode();
		} else if (NightMode.pendingIntentNM != null)
			alarmManager.cancel(NightMode.pendingIntentNM);
		if (pro && p.getBoolean("peakModeOnOff", false)) {
			if (!peakModeAlreadyManaged)
				new PeakMode(c).startPeakMode();
		} else if (PeakMode.pendingIntentPM != null)
			alarmManager.cancel(PeakMode.pendingIntentPM);

		if (Intent.ACTION_SCREEN_OFF.equals(action)) {
			screenOff = true;
			// Drops any pending stop or start alarm so only the timer for the new screen state
			// remains.
			cancelCycle();
			// Seconds; with the default 15 the "stopInternet" alarm fires 15,000 ms later, and 0
			// stops at once.
			int delay = p.getInt("S_Off_startOnScreenOn", 15);
			if (!p.getBoolean("stopInternet", false) || inCall)
				return;
			if (delay == 0)
				stopAfterDelay(c, p);
			else
				schedule(c, "stopInternet", delay * 1000L);
		} else if (Intent.ACTION_SCREEN_ON.equals(action)) {
			screenOff = false;
			cancelCycle();
			// Mode 1 starts at screen on, mode 2 waits for the unlock branch below, mode 3 starts
			// after "startOnScreenOnTime" seconds; other values start nothing here.
			int mode = p.getInt("startOnScreenOn", 2);
			if (inCall || !p.getBoolean("ScreenOnStart", false))
				return;
			if (mode == 1)
				startOnScreen(c, p);
			else if (mode == 3)
				schedule(c, "startInternet", p.getInt("startOnScreenOnTime", 15) * 1000L);
		} else if (Intent.ACTION_USER_PRESENT.equals(action)
				|| "com.teslacoilsw.widgetlocker.intent.UNLOCKED".equals(action)
				|| "com.teslacoilsw.widgetlocker.intent.HIDDEN".equals(action)) {
			screenOff = false;
			if (!inCall && p.getBoolean("ScreenOnStart", false) && p.getInt("startOnScreenOn", 2) == 2)
				startOnScreen(c, p);
		} else if ("startInternet".equals(action)) {
			startOnScreen(c, p);
		} else if ("stopInternet".equals(action) || "standByStop".equals(action)) {
			stopAfterDelay(c, p);
		} else if ("standByStart".equals(action)) {
			// Ignored once the screen is back on; otherwise the connection runs for
			// "S_Off_Duration" seconds (default 60, so 60,000 ms), and the "standByStop" that
			// follows goes through stopAfterDelay, which can plan the next start.
			if (screenOff) {
				startInternet(c, p, true);
				schedule(c, "standByStop", p.getInt("S_Off_Duration", 60) * 1000L);
			}
		} else if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
			onBattery(c, p, intent);
		} else if (Intent.ACTION_POWER_DISCONNECTED.equals(action)) {
			// Only a known plugged state is changed, so an unlock before the first battery intent
			// or a second disconnect is not reported.
			if (plugged > 0)
				onPlug(c, p, 0);
		} else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
			NetworkInfo info = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
			if (info != null) {
				// Each type updates only its own flag; other network types change neither.
				if (info.getType() == ConnectivityManager.TYPE_WIFI)
					isWifiOn = info.isConnected();
				else if (info.getType() == ConnectivityManager.TYPE_MOBILE)
					isDataOn = info.isConnected();
				MyLogger.Log((short) 9, info.getTypeName() + " " + info.getState());
				if (p.getInt("Notification", 3) == 2)
					refreshNotification(c);
			}
		} else if ("android.net.wifi.SCAN_RESULTS".equals(action)) {
			onScanResults(c, p);
		} else if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(action)) {
			// Ringing and off-hook both count as a call; a missing state is not idle either, so it
			// counts too.
			inCall = !TelephonyManager.EXTRA_STATE_IDLE.equals(intent.getStringExtra(TelephonyManager.EXTRA_STATE));
		} else if (ReceiverService.ACTION_TETHER_STATE_CHANGED.equals(action)) {
			ArrayList<String> active = intent.getStringArrayListExtra("tetherArray");
			// A null or empty list means no tethering.
			tethering = active != null && !active.isEmpty();
			MyLogger.Log((short) 13, "Tethering " + (tethering ? "on" : "off"));
		} else if ("startNM".equals(action)) {
			// The alarm can fire after the mode was switched off, so the settings are checked
			// again.
			if (!pro || !p.getBoolean("night_mode", false))
				return;
			inNightmode = true;
			MyLogger.Log((short) 16, "Night Mode started");
			setModules(c, false, p.getBoolean("NMnoInternet", true), p.getBoolean("NMwifi", true),
					p.getBoolean("NMbluetooth", true));
			// Only up to SDK 16, where the airplane setting is in Settings.System.
			if (p.getBoolean("NMfm", false) && android.os.Build.VERSION.SDK_INT <= 16)
				Settings.System.putInt(c.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 1);
			NightMode nm = new NightMode(c);
			nm.current_or_next_NM_calender = nm.calcStartTime();
			nm.StopNightMode();
			refreshNotification(c);
		} else if ("stopNM".equals(action)) {
			inNightmode = false;
			MyLogger.Log((short) 18, "Night Mode stopped");
			if (p.getBoolean("NMfm", false) && android.os.Build.VERSION.SDK_INT <= 16)
				Settings.System.putInt(c.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0);
			// With the screen off the internet stays off; the next screen on starts it.
			if (isScreenOn())
				startInternet(c, p, false);
			// Reset before startNightMode so the next night is planned.
			nightModeAlreadyManaged = false;
			if (pro && p.getBoolean("night_mode", false))
				new NightMode(c).startNightMode();
			refreshNotification(c);
		} else if ("startPM".equals(action)) {
			if (!pro || !p.getBoolean("peakModeOnOff", false))
				return;
			inPeakmode = true;
			MyLogger.Log((short) 19, "Peak Mode started");
			// No screen-off stop may fire during peak mode; keepOnReason also blocks stops while
			// inPeakmode is set.
			cancelCycle();
			setModules(c, true, p.getBoolean("peakMode3g", true), p.getBoolean("peakModeWifi", true),
					p.getBoolean("peakModeBluetooth", true));
			PeakMode pm = new PeakMode(c);
			pm.current_or_next_PM_calender = pm.calcStartTime();
			pm.StopPeakMode();
			refreshNotification(c);
		} else if ("stopPM".equals(action)) {
			inPeakmode = false;
			MyLogger.Log((short) 21, "Peak Mode stopped");
			// A stop held back by peak mode is run now when the screen is already off.
			if (!isScreenOn() && p.getBoolean("stopInternet", false))
				stopAfterDelay(c, p);
			peakModeAlreadyManaged = false;
			if (pro && p.getBoolean("peakModeOnOff", false))
				new PeakMode(c).startPeakMode();
			refreshNotification(c);
		} else if ("taskKiller".equals(action)) {
			killTasks(c, p);
		}
	}

	/**
	 * Only the alarm last set by schedule is cancelled.
	 */
	static void cancelCycle() {
		if (pendingIntent != null)
			alarmManager.cancel(pendingIntent);
	}

	static boolean isScreenOn() {
		// Asks ReceiverService's power manager when it is set, else falls back to the screenOff
		// flag.
		return ReceiverService.pm == null ? !screenOff : ReceiverService.pm.isInteractive();
	}

	/**
	 * Each call replaces pendingIntent, so cancelCycle reaches only the latest cycle alarm.
	 * RTC_WAKEUP wakes the device; a delay of 15,000 ms fires 15 s from now.
	 */
	static void schedule(Context c, String action, long delay) {
		Intent i = new Intent(c, ScreenReceiver.class);
		i.setAction(action);
		pendingIntent = PendingIntent.getBroadcast(c, 0, i, 0);
		alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delay, pendingIntent);
	}

	static void refreshNotification(Context c) {
		c.startService(new Intent(c, ReceiverService.class).putExtra("refresh", true));
	}

	/**
	 * Start on screen on, on unlock or after the delay; only when IC has the internet off.
	 */
	static void startOnScreen(Context c, SharedPreferences p) {
		// Skips the start when the internet is already on, so screen on and unlock do not start it
		// twice.
		if (!ReceiverService.isInetOn)
			startInternet(c, p, false);
	}

	/**
	 * The stop after the screen-off delay and at the end of a stand-by start, unless a rule keeps
	 * the internet on. With "check_transfer" the traffic is measured first; while it flows the
	 * stop is tried again after the delay.
	 */
	static void stopAfterDelay(final Context c, final SharedPreferences p) {
		// The screen is back on, so the stop is dropped.
		if (!screenOff)
			return;
		String reason = keepOnReason(c, p);
		if (reason != null) {
			// Code 23 files the entry under the white list category, 10 under state change.
			MyLogger.Log((short) (reason.equals("white list app running") ? 23 : 10), "Internet kept on: " + reason);
			return;
		}
		if (p.getBoolean("pro", false) && p.getBoolean("check_transfer", false)) {
			// Sum of received and sent bytes now; the Runnable compares it after
			// "check_Traffic_duration" seconds (default 3). Any byte moved plans a new stop one
			// screen-off delay later, so steady traffic keeps putting the stop off.
			final long before = TrafficStats.getTotalRxBytes() + TrafficStats.getTotalTxBytes();
			ReceiverService.taskHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// The screen may have come on during the wait.
					if (!screenOff)
						return;
					if (TrafficStats.getTotalRxBytes() + TrafficStats.getTotalTxBytes() > before) {
						MyLogger.Log((short) 10, "Internet kept on: traffic");
						schedule(c, "stopInternet", p.getInt("S_Off_startOnScreenOn", 15) * 1000L);
					} else
						stopAndStandBy(c, p);
				}
			}, p.getInt("check_Traffic_duration", 3) * 1000L);
		} else
			stopAndStandBy(c, p);
	}

	/**
	 * Returns the first reason that applies, in this order, or null when the internet may go off.
	 */
	static String keepOnReason(Context c, SharedPreferences p) {
		if (isUsbCharging)
			return "charging";
		if (tethering && p.getBoolean("tethering", true))
			return "tethering";
		if (inPeakmode)
			return "peak mode";
		if (inCall)
			return "call";
		if (p.getBoolean("pro", false) && p.getBoolean("whiteListOnOff", false)) {
			// Maps package names to Booleans; only a stored true keeps the internet on.
			@SuppressWarnings("unchecked")
			Map<String, Boolean> whitelist = (Map<String, Boolean>) c.getSharedPreferences("whitelist",
					Context.MODE_PRIVATE).getAll();
			ActivityManager am = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
			if (processes != null)
				for (ActivityManager.RunningAppProcessInfo process : processes)
					for (String pkg : process.pkgList)
						if (Boolean.TRUE.equals(whitelist.get(pkg)))
							return "white list app running";
		}
		return null;
	}

	/**
	 * "standByStart" follows after "S_Off_Interval" minutes: the default 30 gives 1,800,000 ms.
	 */
	static void stopAndStandBy(Context c, SharedPreferences p) {
		stopInternet(c, p);
		if (p.getBoolean("S_Off_startInternet", false))
			schedule(c, "standByStart", p.getInt("S_Off_Interval", 30) * 60000L);
	}

	static void startInternet(Context c, SharedPreferences p, boolean standBy) {
		// Low battery blocks every start, stand-by included, until setLowBattery clears it.
		if (lowBattery)
			return;
		boolean data = p.getBoolean("3g", false), wifi = p.getBoolean("wifi", false);
		boolean bt = p.getBoolean("bluetooth", false);
		// In night mode a module starts only if night mode does not hold it off.
		if (inNightmode) {
			data &= !p.getBoolean("NMnoInternet", true);
			wifi &= !p.getBoolean("NMwifi", true);
			bt &= !p.getBoolean("NMbluetooth", true);
		}
		// With data, Wi-Fi and "start_3g_if_no_wifi_found" all on, data waits for the scan:
		// wifiScanPending is set, data is not switched now, and onScanResults starts it only if no
		// known network is in reach.
		dataAfterScan = data && wifi && p.getBoolean("start_3g_if_no_wifi_found", false);
		wifiScanPending = wifi && (dataAfterScan || p.getBoolean("stop_wifi_when_no_hotspots", true));
		setModules(c, true, data && !dataAfterScan, wifi, bt);
		// Stand-by starts always turn sync on; normal starts only when "syncPing" is off.
		if (p.getBoolean("sync", false) && (standBy || !p.getBoolean("syncPing", false)))
			ContentResolver.setMasterSyncAutomatically(true);
		// Set before the check below, which reports only while this is still true.
		ReceiverService.isInetOn = true;
		vibrate(c, p);
		c.startService(new Intent(c, ReceiverService.class).putExtra("notificationOn", true));
		MyLogger.Log((short) (standBy ? 6 : 5), standBy ? "Stand by start" : "Internet started");
		final Context context = c;
		// After 20 s an error notification is sent when there is no connected network, unless the
		// internet was stopped in between.
		ReceiverService.taskHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				NetworkInfo info = ((ConnectivityManager) context.getSystemService(
						Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
				if (ReceiverService.isInetOn && (info == null || !info.isConnected())) {
					MyLogger.Log((short) 27, "No internet connectivity after start");
					context.startService(new Intent(context, ReceiverService.class).putExtra("notificationError", true));
				}
			}
		}, 20000);
	}

	static void stopInternet(Context c, SharedPreferences p) {
		// Cleared so a late scan result cannot switch Wi-Fi or data after the stop.
		wifiScanPending = dataAfterScan = false;
		// Turns off every configured module, without the night mode mask used when starting.
		setModules(c, false, p.getBoolean("3g", false), p.getBoolean("wifi", false), p.getBoolean("bluetooth", false));
		if (p.getBoolean("sync", false))
			ContentResolver.setMasterSyncAutomatically(false);
		ReceiverService.isInetOn = false;
		vibrate(c, p);
		c.startService(new Intent(c, ReceiverService.class).putExtra("notificationOFF", true));
		MyLogger.Log((short) 7, "Internet stopped");
		// Frequency 0 runs the killer on each stop; killTasks still returns unless pro and
		// "taskKillerOnOff" are set.
		if (p.getInt("taskKillerFrequency", 0) == 0)
			killTasks(c, p);
	}

	static void setModules(Context c, boolean on, boolean data, boolean wifi, boolean bt) {
		// Only flagged modules are touched; on chooses the direction.
		if (data)
			new MobileDataManager(c).switchState(on);
		if (wifi)
			((WifiManager) c.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(on);
		// Null on devices without Bluetooth.
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (bt && adapter != null) {
			if (on)
				adapter.enable();
			else
				adapter.disable();
		}
	}

	static void vibrate(Context c, SharedPreferences p) {
		// A 50 ms pulse, left out in night mode when "NMnoVibration" is set.
		if (p.getBoolean("vibration", false) && !(inNightmode && p.getBoolean("NMnoVibration", false)))
			((Vibrator) c.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(50);
	}

	/**
	 * After IC started Wi-Fi: when no configured network is in reach, Wi-Fi goes off again (with
	 * "stop_wifi_when_no_hotspots") and mobile data starts (with "start_3g_if_no_wifi_found").
	 */
	static void onScanResults(Context c, SharedPreferences p) {
		if (!wifiScanPending)
			return;
		// Cleared at once, so only the first scan after a start is judged.
		wifiScanPending = false;
		WifiManager wifi = (WifiManager) c.getSystemService(Context.WIFI_SERVICE);
		List<WifiConfiguration> known = wifi.getConfiguredNetworks();
		List<ScanResult> results = wifi.getScanResults();
		boolean found = false;
		if (known != null && results != null)
			for (WifiConfiguration config : known)
				for (ScanResult result : results)
					found |= ("\"" + result.SSID + "\"").equals(config.SSID) || result.SSID.equals(config.SSID);
		if (!found) {
			if (p.getBoolean("stop_wifi_when_no_hotspots", true)) {
				MyLogger.Log((short) 9, "No known hotspot found, Wifi stopped");
				wifi.setWifiEnabled(false);
			}
			if (dataAfterScan)
				new MobileDataManager(c).switchState(true);
		}
		// Cleared whether or not a network was found, so data is started at most once per start.
		dataAfterScan = false;
	}

	static void onBattery(Context c, SharedPreferences p, Intent intent) {
		int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
		// Converted to percent: level 45 with scale 50 gives 90. A missing or zero scale is taken
		// as 100; a missing level falls back to the previous batLevel.
		int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, batLevel) * 100 / (scale > 0 ? scale : 100);
		if (level != batLevel)
			MyLogger.Log((short) 2, "Battery level " + level + "%");
		batLevel = level;
		int plug = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
		if (plug != plugged)
			onPlug(c, p, plug);
		// Low when "lowBat" is on and the level is at or below "lowBatPerc" (default 15); only a
		// change calls setLowBattery.
		boolean low = p.getBoolean("lowBat", false) && batLevel <= p.getInt("lowBatPerc", 15);
		if (low != lowBattery)
			setLowBattery(c, p, low);
		c.startService(new Intent(c, ReceiverService.class).putExtra("battery", batLevel));
	}

	static void onPlug(Context c, SharedPreferences p, int plug) {
		// The first report after -1 sets the state but is neither logged nor sent to the service.
		boolean first = plugged == -1;
		plugged = plug;
		// Any plug source counts; the internet is kept on only with the "usb" setting.
		isUsbCharging = plug > 0 && p.getBoolean("usb", false);
		usbChargingNoOption = plug > 0 && !isUsbCharging;
		if (!first) {
			MyLogger.Log((short) 11, plug > 0 ? "Plugged" : "Unplugged");
			c.startService(new Intent(c, ReceiverService.class).putExtra(plug > 0 ? "plugged" : "unplugged", true));
		}
	}

	static void setLowBattery(Context c, SharedPreferences p, boolean low) {
		lowBattery = low;
		ContentResolver cr = c.getContentResolver();
		if (low) {
			MyLogger.Log((short) 28, "Low battery mode started at " + batLevel + "%");
			// While lowBattery is set, startInternet returns early, so the internet stays off.
			stopInternet(c, p);
			if (p.getBoolean("screen_brightness_on/off", false)) {
				// The current brightness and mode are saved to restore when low battery mode ends.
				screen_brightness = Settings.System.getInt(cr, Settings.System.SCREEN_BRIGHTNESS, -1);
				screen_brightness_mode = Settings.System.getInt(cr, Settings.System.SCREEN_BRIGHTNESS_MODE, 0);
				Settings.System.putInt(cr, Settings.System.SCREEN_BRIGHTNESS_MODE,
						Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
				// Percent to the 0..255 range: 20 gives 20 * 255 / 100 = 51.
				Settings.System.putInt(cr, Settings.System.SCREEN_BRIGHTNESS, p.getInt("screen_brightness", 20) * 255 / 100);
			}
			if (p.getBoolean("sound_nofitication", false)) {
				Ringtone sound = RingtoneManager.getRingtone(c,
						RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
				if (sound != null)
					sound.play();
			}
		} else {
			MyLogger.Log((short) 28, "Low battery mode stopped at " + batLevel + "%");
			// Restored only when saved; setting -1 again keeps a second call from restoring twice.
			if (screen_brightness != -1) {
				Settings.System.putInt(cr, Settings.System.SCREEN_BRIGHTNESS, screen_brightness);
				Settings.System.putInt(cr, Settings.System.SCREEN_BRIGHTNESS_MODE, screen_brightness_mode);
				screen_brightness = -1;
			}
		}
	}

	/**
	 * Cancels the old task killer alarm and, with "taskKillerOnOff" and a frequency of 1..4, plans
	 * a repeating one; frequency 0 runs the killer whenever IC stops the internet.
	 */
	public static void planTaskKillerSchedule() {
		// Takes its context from ReceiverService, which must have set mContext before this runs.
		Context c = ReceiverService.mContext;
		SharedPreferences p = prefs(c);
		if (alarmManager == null)
			alarmManager = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
		// Cancelled first so a changed frequency never leaves two repeating alarms.
		if (taskKillerIntent != null) {
			alarmManager.cancel(taskKillerIntent);
			taskKillerIntent = null;
		}
		int frequency = p.getInt("taskKillerFrequency", 0);
		if (p.getBoolean("pro", false) && p.getBoolean("taskKillerOnOff", false) && frequency >= 1 && frequency <= 4) {
			// Frequency 2 gives 15 minutes, an interval of 900,000 ms.
			long interval = TASK_KILLER_MINUTES[frequency] * 60000L;
			Intent i = new Intent(c, ScreenReceiver.class);
			i.setAction("taskKiller");
			taskKillerIntent = PendingIntent.getBroadcast(c, 1, i, 0);
			// The first run comes one interval from now, then once per interval.
			alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + interval,
					interval, taskKillerIntent);
		}
	}

	/**
	 * Kills the background processes at or below the chosen importance: 1 cached and empty, 2
	 * also services, 3 also perceptible and visible. Never this app, and with "taskKillerMode" 2
	 * never the apps checked in the "taskkiller" list.
	 */
	static void killTasks(Context c, SharedPreferences p) {
		if (!p.getBoolean("pro", false) || !p.getBoolean("taskKillerOnOff", false))
			return;
		int level = p.getInt("taskKillerImportance", 2);
		// Higher importance numbers mean less important processes; level 3 reaches down to visible
		// ones, the default 2 to services, any other value only cached ones.
		int importance = level == 3 ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE
				: level == 2 ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE
						: ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
		SharedPreferences keep = c.getSharedPreferences("taskkiller", Context.MODE_PRIVATE);
		boolean useList = p.getInt("taskKillerMode", 1) == 2;
		ActivityManager am = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
		if (processes == null)
			return;
		for (ActivityManager.RunningAppProcessInfo process : processes) {
			// Processes more important than the threshold are left alone.
			if (process.importance < importance)
				continue;
			for (String pkg : process.pkgList) {
				// The app's own package is never killed; with "taskKillerMode" 2 packages stored
				// as true in "taskkiller" are kept too.
				if (pkg.equals(c.getPackageName()) || (useList && keep.getBoolean(pkg, false)))
					continue;
				am.killBackgroundProcesses(pkg);
				MyLogger.Log((short) 22, "Killed " + pkg);
			}
		}
	}
}
