/*
 * Base for the engine tests. Before each test it writes one fixed preference set: Wi-Fi is the
 * managed module, the stop comes 15 seconds after screen off, and stand-by runs every 30 minutes
 * for 60 seconds. It also turns Wi-Fi on and clears all scheduled alarms. The helpers play the OS:
 * they post broadcasts and run the main looper, and they pass each service intent the app started
 * back into the one ServiceController with a rising start id. They also fire alarms found by their
 * intent action. startIc must run before any helper that calls deliver, because deliver uses the
 * service field.
 */
package de.zalnoria.internetcom;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import de.zalnoria.AppTest;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the engine tests: IC runs as its users run it, the host delivers the broadcasts, the
 * started service intents and the due alarms.
 */
public abstract class EngineTest extends AppTest {

	/**
	 * Set by each start, so deliver and the notification checks act on the latest service
	 * instance.
	 */
	ServiceController<ReceiverService> service;
	WifiManager wifi;
	/**
	 * Rises across every startCommand in a test, as the OS gives each start a new id.
	 */
	int startId = 0;

	@Before
	public void defaults() {
		prefs.edit().putBoolean("firstStart", false).putBoolean("3g", false).putBoolean("wifi", true)
				.putBoolean("stopInternet", true).putInt("S_Off_startOnScreenOn", 15).putInt("startOnScreenOn", 2)
				.putInt("S_Off_Interval", 30).putInt("S_Off_Duration", 60).putBoolean("ScreenOnStart", true)
				.putBoolean("S_Off_startInternet", true).putBoolean("log", true).commit();
		wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		// Each test starts with Wi-Fi on, so a later false shows the engine switched it off.
		wifi.setWifiEnabled(true);
		// Clears alarms left over from an earlier test, so alarm lookups see only this test's
		// schedule.
		ShadowAlarmManager.reset();
	}

	/** The host sets the battery state, as the OS keeps it in a sticky broadcast. */
	void battery(int level, int plugged) {
		// Scale 100 makes the level a percentage. The sticky broadcast is followed by idle, so the
		// receiver reacts, and by deliver, so the service gets the intents that reaction started.
		Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
		battery.putExtra(BatteryManager.EXTRA_LEVEL, level);
		battery.putExtra(BatteryManager.EXTRA_SCALE, 100);
		battery.putExtra(BatteryManager.EXTRA_PLUGGED, plugged);
		app.sendStickyBroadcast(battery);
		idle();
		deliver();
	}

	/** Switches the service on as the Summary page does. */
	void startIc() {
		start(80);
	}

	void start(int level) {
		// The battery state is posted before the service starts, so the level is already known at
		// start; startIc uses 80, which the tests read back as batLevel 80.
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
				.putExtra(BatteryManager.EXTRA_SCALE, 100));
		service = runService();
		// Starts the service with serviceStarted, then runs the looper and delivers the intents
		// this start caused.
		service.withIntent(new Intent(app, ReceiverService.class).putExtra("serviceStarted", true)).startCommand(0, ++startId);
		idle();
		deliver();
	}

	/** The OS hands the intents that the app started to the running service. */
	List<Intent> deliver() {
		// Each intent from startedServices is passed to the service in order. idle then runs the
		// work those start commands posted, and the list is returned so that callers can check
		// extras.
		List<Intent> sent = new ArrayList<Intent>();
		for (Intent i : startedServices()) {
			sent.add(i);
			service.withIntent(i).startCommand(0, ++startId);
		}
		idle();
		return sent;
	}

	/**
	 * True if any intent carries the extra as boolean true; an empty list gives false.
	 */
	boolean sentExtra(List<Intent> sent, String extra) {
		for (Intent i : sent)
			if (i.getBooleanExtra(extra, false))
				return true;
		return false;
	}

	void broadcast(Intent intent) {
		app.sendBroadcast(intent);
		idle();
	}

	void screenOff() {
		// The interactive state is set before the broadcast, so code that asks PowerManager sees
		// the same screen state the broadcast reports.
		shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
		broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
	}

	void screenOn() {
		shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(true);
		broadcast(new Intent(Intent.ACTION_SCREEN_ON));
	}

	void call(String state) {
		broadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state));
	}

	ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	}

	/**
	 * Matches on the action of the PendingIntent's saved intent only and returns the first hit, or
	 * null when no such alarm is scheduled.
	 */
	ShadowAlarmManager.ScheduledAlarm alarm(String action) {
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms())
			if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction()))
				return alarm;
		return null;
	}

	/** The host fires the alarm when it is due. */
	List<Intent> fire(String action) throws PendingIntent.CanceledException {
		ShadowAlarmManager.ScheduledAlarm alarm = alarm(action);
		// The failure message names the missing action.
		assertNotNull("no alarm " + action, alarm);
		alarms().fireAlarm(alarm);
		idle();
		return deliver();
	}

	/** The alarm is due in about that many seconds from now. */
	void assertDue(String action, long seconds) {
		// Allows 2000 ms either way: assertDue("stopInternet", 15) passes for a trigger 13 to 17
		// seconds from now.
		assertEquals(seconds * 1000.0, alarm(action).triggerAtTime - System.currentTimeMillis(), 2000);
	}

	static ActivityManager.RunningAppProcessInfo process(String pkg, int importance) {
		// Each fake process gets pid 1 and a package list holding just its own package; only
		// importance varies between tests.
		ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo(pkg, 1, new String[] { pkg });
		info.importance = importance;
		return info;
	}

	int brightness() {
		// Returns -1 when the brightness setting was never written.
		return Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1);
	}
}
