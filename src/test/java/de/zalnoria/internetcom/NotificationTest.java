/*
 * Checks the service's foreground notification: its title, the text line, the expanded lines and
 * the icon. They follow battery changes, charging, low battery, peak mode, the notification style
 * and preference edits. Each helper fetches the latest foreground notification from the shadow of
 * the running service, so it reflects the last update, and it needs startIc to have run first.
 */
package de.zalnoria.internetcom;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

/** The ongoing notification of the running service. */
public class NotificationTest extends EngineTest {

	Notification notification() {
		return shadowOf(service.get()).getLastForegroundNotification();
	}

	String title() {
		return notification().extras.getCharSequence(Notification.EXTRA_TITLE).toString();
	}

	String text() {
		return notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}

	/**
	 * Turns the text-line array into a list of strings, so the lines can be compared with
	 * Arrays.asList.
	 */
	List<String> lines() {
		CharSequence[] lines = notification().extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
		String[] out = new String[lines.length];
		for (int i = 0; i < lines.length; i++)
			out[i] = lines[i].toString();
		return Arrays.asList(out);
	}

	String iconName() {
		return app.getResources().getResourceEntryName(notification().icon);
	}

	/**
	 * The lines follow the EngineTest defaults: start mode 2 (on unlock), stop 15 seconds after
	 * screen off, and stand-by every 30 minutes for 60 seconds. At level 80 the icon resource is
	 * notif_c_080.
	 */
	@Test
	public void showsTitleTextLinesAndTheBatteryIcon() {
		startIc();
		assertEquals("IC Free", title());
		assertTrue(text(), text().startsWith("Unplugged: 0h 0m  Left: 2d 0h"));
		assertEquals(Arrays.asList("Start Internet on screen unlocked", "Stop Internet 15s after screen turns off",
				"Stand By start every 30m for 60s", "Time in Internet 0h 0m"), lines());
		assertEquals(2130837799 + 80, notification().icon);
		assertEquals("notif_c_080", iconName());
		assertNotNull(app.getResources().getDrawable(notification().icon));
	}

	/**
	 * Icon families follow the state: low battery at 12 uses notif_a_012 and peak mode at 100 uses
	 * notif_b_100. The "dummy" broadcast makes ScreenReceiver read the new peak mode preferences
	 * and plan startPM.
	 */
	@Test
	public void iconFollowsLowBatteryAndTheModes() throws Exception {
		prefs.edit().putBoolean("lowBat", true).putInt("lowBatPerc", 15).commit();
		startIc();
		battery(12, 0);
		assertEquals("IC Free - Low Battery", title());
		assertEquals(2130837638 + 12, notification().icon);
		assertEquals("notif_a_012", iconName());
		battery(100, 0);
		prefs.edit().putBoolean("pro", true).putBoolean("peakModeOnOff", true).commit();
		for (int i = 0; i < 7; i++)
			prefs.edit().putBoolean("pmday" + i, true).commit();
		broadcast(new Intent(app, ScreenReceiver.class).setAction("dummy"));
		fire("startPM");
		assertEquals("IC Pro - Peak Mode", title());
		assertEquals(2130837694 + 100, notification().icon);
		assertEquals("notif_b_100", iconName());
	}

	/**
	 * Style 2 shows an off/on icon instead of the battery level. A "refresh" start command
	 * rebuilds the notification after isWifiOn is set.
	 */
	@Test
	public void standardStyleShowsTheConnectionState() {
		prefs.edit().putInt("Notification", 2).commit();
		startIc();
		assertEquals(R.drawable.off_not, notification().icon);
		ScreenReceiver.isWifiOn = true;
		service.withIntent(new Intent(app, ReceiverService.class).putExtra("refresh", true)).startCommand(0, ++startId);
		assertEquals(R.drawable.on_not, notification().icon);
	}

	@Test
	public void chargingReplacesTheTimeLeft() {
		startIc();
		battery(80, 2);
		assertEquals("IC Free - USB/Charging", title());
		assertEquals("Charging", text());
	}

	/**
	 * Setting lastBatteryChange one hour back makes the drop from 80 to 79 a one-percent-per-hour
	 * sample, which gives "Left: 3d 7h". A restart and a drop to 78 gives "3d 6h". Clearing the
	 * samples in TimeLeft.ms before the next start leaves that estimate unchanged.
	 */
	@Test
	public void timeLeftComesFromTheMeasuredDrain() throws Exception {
		startIc();
		TimeLeft.ms.clear();
		ReceiverService.lastBatteryChange = System.currentTimeMillis() - 3600000;
		battery(79, 0);
		assertTrue(text(), text().endsWith("Left: 3d 7h"));
		service.destroy();
		start(78); // the time the service was off is no drain sample
		assertTrue(text(), text().endsWith("Left: 3d 6h"));
		service.destroy();
		TimeLeft.ms.clear(); // a new process
		start(78);
		assertTrue(text(), text().endsWith("Left: 3d 6h"));
	}

	/**
	 * A committed preference edit alone rebuilds the first line, with no broadcast or start
	 * command in between.
	 */
	@Test
	public void settingChangeRebuildsTheLines() {
		startIc();
		prefs.edit().putInt("startOnScreenOn", 3).putInt("startOnScreenOnTime", 30).commit();
		assertEquals("Start Internet with delay, 30s", lines().get(0));
	}
}
