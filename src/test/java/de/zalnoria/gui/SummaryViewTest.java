/*
 * Checks the summary page. It covers the service toggle's start and stop intents, the summary
 * texts built from prefs, the side labels that switch pages, and the profile spinner. The spinner
 * offers default profiles plus saved ones, which are stored as files in an InternetCommander
 * folder on external storage. select() drives the spinner by calling its listener directly, and
 * profileAt reads a profile name from a spinner item.
 */
package de.zalnoria.gui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import de.zalnoria.AppTest;
import de.zalnoria.internetcom.InternetTimerActivity;
import de.zalnoria.internetcom.R;
import de.zalnoria.internetcom.ReceiverService;

import java.io.File;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class SummaryViewTest extends AppTest {

	InternetTimerActivity activity;

	void launch() {
		activity = Robolectric.buildActivity(InternetTimerActivity.class).setup().get();
		idle();
		ShadowAlertDialog.reset();
	}

	View page() {
		View v = SummaryView.tvStartInet;
		// Climbs the parents from a known summary text view up to the enclosing BounceScrollView,
		// which serves as the page root.
		while (!(v instanceof BounceScrollView))
			v = (View) v.getParent();
		return v;
	}

	/** The spinner ignores selections in the first two seconds (real time) after it was filled. */
	void select(int item) {
		// Lets pending posts run first, then waits past the two-second guard in real time.
		ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
		try {
			Thread.sleep(2100);
		} catch (InterruptedException e) {
		}
		// the platform's part: the spinner reports the row that the user picked
		Spinner spinner = SummaryView.profiles_spinner;
		View row = spinner.getAdapter().getView(item, null, spinner);
		spinner.getOnItemSelectedListener().onItemSelected(spinner, row, item, item);
		ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
	}

	@Test
	public void serviceToggleStartsAndStopsTheService() throws Exception {
		launch();
		SummaryView.ibStopService.performClick();
		Intent started = null;
		// Polls real time for up to about two seconds, since the start intent is not there right
		// after the click.
		for (int i = 0; i < 100 && started == null; i++) {
			Thread.sleep(20);
			started = shadowOf(app).getNextStartedService();
		}
		assertEquals(ReceiverService.class.getName(), started.getComponent().getClassName());
		assertTrue(started.getBooleanExtra("serviceStarted", false));
		assertTrue(SummaryView.ibStopService.on);

		// Marking the service as running makes the next click stop it instead of starting it.
		serviceRunning(true);
		SummaryView.ibStopService.performClick();
		Intent stopped = null;
		for (int i = 0; i < 100 && stopped == null; i++) {
			Thread.sleep(20);
			stopped = shadowOf(app).getNextStoppedService();
		}
		assertEquals(ReceiverService.class.getName(), stopped.getComponent().getClassName());
		assertFalse(SummaryView.ibStopService.on);
	}

	@Test
	public void summaryFollowsTheSettings() {
		// Days 0, 1, 2 and 4 are shown as "Mo - We, Fr", and an off delay of 60 reads "60 s after
		// the screen goes off".
		prefs.edit().putBoolean("firstStart", false).putBoolean("ScreenOnStart", true).putInt("startOnScreenOn", 3)
				.putInt("startOnScreenOnTime", 30).putBoolean("stopInternet", true).putInt("S_Off_startOnScreenOn", 60)
				.putBoolean("S_Off_startInternet", false).putBoolean("lowBat", true).putInt("lowBatPerc", 20)
				.putBoolean("night_mode", true).putBoolean("nmday0", true).putBoolean("nmday1", true)
				.putBoolean("nmday2", true).putBoolean("nmday4", true).commit();
		launch();
		assertEquals("Start internet: with delay, 30s", SummaryView.tvStartInet.getText().toString());
		assertEquals("Stop internet: 60 s after the screen goes off", SummaryView.tvStopInet.getText().toString());
		assertEquals("Internet doesn't start in Stand By", SummaryView.tvStopInetStandBy.getText().toString());
		assertEquals("Low battery: <20%", SummaryView.tvLowBattery.getText().toString());
		assertEquals("Night mode: Mo - We, Fr; 22:00 - 06:00", SummaryView.tvNightMode.getText().toString());
		assertTrue(SummaryView.cbNM.isChecked());
		assertTrue(SummaryView.cbLB.isChecked());
	}

	@Test
	public void sideLabelsSwitchPages() {
		launch();
		ViewPager pager = (ViewPager) activity.findViewById(R.id.viewpager);
		// tvScreenOff switches the pager to page 3, and tvPro switches it to page 4.
		page().findViewById(R.id.tvScreenOff).performClick();
		assertEquals(3, pager.getCurrentItem());
		page().findViewById(R.id.tvPro).performClick();
		assertEquals(4, pager.getCurrentItem());
	}

	@Test
	public void defaultProfilesSetTheirValues() {
		launch();
		// Positions 1 to 3 are fixed profiles, read as interval, duration and off delay. Position
		// 2 sets 5, 180 and 60, position 3 sets 60, 30 and 0, and position 1 sets 30, 60 and 15.
		// Position 4 only gives a toast, and the selection returns to 1, the previous pick.
		select(2);
		assertEquals(5, prefs.getInt("S_Off_Interval", 0));
		assertEquals(180, prefs.getInt("S_Off_Duration", 0));
		assertEquals(60, prefs.getInt("S_Off_startOnScreenOn", 0));
		select(3);
		assertEquals(60, prefs.getInt("S_Off_Interval", 0));
		assertEquals(30, prefs.getInt("S_Off_Duration", 0));
		assertEquals(0, prefs.getInt("S_Off_startOnScreenOn", -1));
		assertEquals(3, SummaryView.profiles_spinner.getSelectedItemPosition());
		select(1);
		assertEquals(30, prefs.getInt("S_Off_Interval", 0));
		assertEquals(60, prefs.getInt("S_Off_Duration", 0));
		assertEquals(15, prefs.getInt("S_Off_startOnScreenOn", 0));
		select(4);
		assertEquals(1, SummaryView.profiles_spinner.getSelectedItemPosition());
		assertEquals("No choosable Profile", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void profileIsSavedLoadedAndDeleted() {
		launch();
		prefs.edit().putInt("S_Off_Interval", 45).commit();
		// Position 0 opens the save dialog, whose view is an EditText for the name.
		select(0);
		AlertDialog save = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(save).getView()).setText("work");
		save.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		File folder = new File(Environment.getExternalStorageDirectory(), "InternetCommander");
		// The profile is saved as a file with its own name.
		assertTrue(new File(folder, "work").exists());
		assertEquals("work", prefs.getString("current_profile", ""));

		prefs.edit().putInt("S_Off_Interval", 5).commit();
		// The saved profile appears at position 5. The interval was changed to 5 just before, so
		// loading the profile visibly restores 45.
		assertEquals("work", profileAt(5));
		select(5);
		// In the profile's dialog, item 0 loads the profile and item 1 deletes it.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		idle();
		assertEquals(45, app.getSharedPreferences("InternetTimer", 4).getInt("S_Off_Interval", 0));

		select(5);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		idle();
		assertFalse(new File(folder, "work").exists());
		// After the delete, the spinner is back to 5 entries.
		assertEquals(5, SummaryView.profiles_spinner.getCount());
	}

	@Test
	public void unreadableProfileLeavesTheSettings() {
		// A directory under the profile's name lists as a profile but cannot be read as one, so
		// loading it must leave the interval at 45.
		new File(Environment.getExternalStorageDirectory(), "InternetCommander/broken").mkdirs();
		launch();
		prefs.edit().putInt("S_Off_Interval", 45).commit();
		assertEquals("broken", profileAt(5));
		select(5);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		idle();
		assertEquals(45, app.getSharedPreferences("InternetTimer", 4).getInt("S_Off_Interval", 0));
	}

	String profileAt(int position) {
		return ((SummaryView.Profile) SummaryView.profiles_spinner.getItemAtPosition(position)).profileName;
	}
}
