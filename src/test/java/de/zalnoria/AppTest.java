/*
 * Abstract Robolectric base that, before each test, sets via reflection the static fields of the
 * app's classes back to the values a new process starts with, so no state from one test reaches
 * the next. Subclasses get the application, its "InternetTimer" preferences and helpers to fake
 * the running-service list, start ReceiverService, collect the intents sent to startService and
 * run the main looper.
 */
package de.zalnoria;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import de.zalnoria.internetcom.ReceiverService;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Base of the tests. The app keeps its state in static fields, which live on between tests in
 * one Robolectric sandbox: before each test they get the values of a fresh process.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	/**
	 * Reassigned before every test.
	 */
	protected Application app;
	protected SharedPreferences prefs;

	@Before
	public void freshProcess() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Same file name ScreenReceiver reads, so values put here are the app's settings.
		prefs = app.getSharedPreferences("InternetTimer", Context.MODE_PRIVATE);
		set("de.zalnoria.internetcom.InternetTimerActivity", "proEnabled", false);
		set("de.zalnoria.internetcom.ViewPagerAdapter", "firstTime", true);
		set("de.zalnoria.internetcom.ViewPagerAdapter", "titles",
				new String[] { "Summary", "General", "Screen On", "Screen Off", "Pro", "Log" });
		for (String view : new String[] { "GeneralView", "ScreenOnView", "ScreenOffView", "ProView", "LogView" })
			set("de.zalnoria.gui." + view, "firstTime", true);
		String sr = "de.zalnoria.internetcom.ScreenReceiver";
		for (String f : new String[] { "firstTime" })
			set(sr, f, true);
		// Each static flag of ScreenReceiver must be listed here; one left out keeps its value
		// from the previous test.
		for (String f : new String[] { "nightModeAlreadyManaged", "peakModeAlreadyManaged", "inNightmode", "inPeakmode",
				"isDataOn", "isWifiOn", "lowBattery", "isUsbCharging", "usbChargingNoOption", "screenOff", "inCall",
				"tethering", "wifiScanPending", "dataAfterScan" })
			set(sr, f, false);
		set(sr, "batLevel", 100);
		set(sr, "plugged", -1);
		set(sr, "screen_brightness", -1);
		// Nulled so the app creates its alarm manager and intents again from the current test's
		// context.
		for (String f : new String[] { "alarmManager", "pendingIntent", "taskKillerIntent" })
			set(sr, f, null);
		set("de.zalnoria.internetcom.NightMode", "pendingIntentNM", null);
		set("de.zalnoria.internetcom.PeakMode", "pendingIntentPM", null);
		// With pm null, ScreenReceiver.isScreenOn falls back to its own screenOff flag.
		String rs = "de.zalnoria.internetcom.ReceiverService";
		set(rs, "firstTime", true);
		set(rs, "isInetOn", false);
		set(rs, "battery", 0);
		set(rs, "mContext", null);
		set(rs, "pm", null);
		set("de.zalnoria.internetcom.TimeLeft", "ms", new LinkedList<Long>());
		set("de.zalnoria.utils.MyLogger", "enabled", false);
		set("de.zalnoria.utils.MyLogger", "startTime", 0L);
		set("de.zalnoria.utils.MyLogger", "filteredCount", 0);
		set("de.zalnoria.utils.MyLogger", "filteredLog", "");
		((List<?>) get("de.zalnoria.utils.MyLogger", "entries")).clear();
	}

	/**
	 * getDeclaredField finds fields of this exact class, private ones included; a wrong name
	 * throws NoSuchFieldException and fails the test. The null target works because every field
	 * set is static.
	 */
	protected static void set(String cls, String field, Object value) throws Exception {
		Field f = Class.forName(cls).getDeclaredField(field);
		f.setAccessible(true);
		f.set(null, value);
	}

	/**
	 * Same lookup as set, reading the static value.
	 */
	protected static Object get(String cls, String field) throws Exception {
		Field f = Class.forName(cls).getDeclaredField(field);
		f.setAccessible(true);
		return f.get(null);
	}

	/** The host's part: the OS lists ReceiverService as running, or no longer. */
	protected void serviceRunning(boolean running) {
		ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> list = new ArrayList<ActivityManager.RunningServiceInfo>();
		if (running) {
			ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
			info.service = new ComponentName(app, "de.zalnoria.internetcom.ReceiverService");
			list.add(info);
		}
		// The list replaces the previous one, so false leaves no running services.
		shadowOf(am).setServices(list);
	}

	/** The host starts ReceiverService as the OS would and lists it as running. */
	protected ServiceController<ReceiverService> runService() {
		serviceRunning(true);
		// create() runs onCreate only; onStartCommand is not called.
		return Robolectric.buildService(ReceiverService.class).create();
	}

	/** The intents the app sent to startService since the last call. */
	protected List<Intent> startedServices() {
		List<Intent> out = new ArrayList<Intent>();
		Intent i;
		// Each call removes the next intent, so every intent is returned once and in order.
		while ((i = shadowOf(app).getNextStartedService()) != null)
			out.add(i);
		return out;
	}

	protected static void idle() {
		// Runs the tasks due now on the main looper; delayed ones stay queued.
		ShadowLooper.idleMainLooper();
	}
}
