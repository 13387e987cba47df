/*
 * Launches the main activity through Robolectric and checks what a user sees: the title, the tab
 * count and titles, the first-start defaults and the change log dialog. It also covers the menu
 * actions, the language switch and the bug-report mail. launch builds and sets up a fresh activity
 * each time and then runs the looper, so dialogs and pager changes posted during creation are
 * visible. InternetTimerActivity.pager is static, so pager assertions read the page adapter of the
 * last activity created.
 */
package de.zalnoria.internetcom;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import de.zalnoria.AppTest;
import de.zalnoria.utils.MyLogger;

import java.util.Locale;

public class InternetTimerActivityTest extends AppTest {

	InternetTimerActivity launch() {
		InternetTimerActivity a = Robolectric.buildActivity(InternetTimerActivity.class).setup().get();
		idle();
		return a;
	}

	/**
	 * The first launch stores the defaults and the changeLog value and shows the change log
	 * dialog. The second launch finds changeLog stored and shows nothing; ShadowAlertDialog.reset
	 * clears the earlier dialog so that the null check means something.
	 */
	@Test
	public void launchShowsTitleTabsDefaultsAndChangeLogOnce() {
		InternetTimerActivity a = launch();
		assertEquals("IC FREE", a.getSupportActionBar().getTitle());
		assertEquals(5, InternetTimerActivity.pager.getAdapter().getCount());
		assertEquals("Summary", InternetTimerActivity.pager.getAdapter().getPageTitle(0));
		assertFalse(prefs.getBoolean("firstStart", true));
		assertTrue(prefs.getBoolean("stopInternet", false));
		assertEquals(30, prefs.getInt("S_Off_Interval", 0));
		assertEquals(328, prefs.getInt("changeLog", 0));
		AlertDialog changeLog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Change Log", shadowOf(changeLog).getTitle().toString());

		ShadowAlertDialog.reset();
		launch();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	/**
	 * With log on, a sixth page titled Log appears at index 5.
	 */
	@Test
	public void logOnAddsTheLogTab() {
		prefs.edit().putBoolean("firstStart", false).putBoolean("log", true).commit();
		launch();
		assertEquals(6, InternetTimerActivity.pager.getAdapter().getCount());
		assertEquals("Log", InternetTimerActivity.pager.getAdapter().getPageTitle(5));
	}

	/**
	 * Info shows a dialog with the version, homepage starts an ACTION_VIEW activity, and Up jumps
	 * from page 3 back to the first page.
	 */
	@Test
	public void menuInfoHomepageAndUp() {
		InternetTimerActivity a = launch();
		ShadowAlertDialog.reset();
		shadowOf(a).clickMenuItem(R.id.action_info);
		assertEquals("Info 3.2.8", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

		shadowOf(a).clickMenuItem(R.id.action_homepage);
		Intent view = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());

		InternetTimerActivity.pager.setCurrentItem(3);
		shadowOf(a).clickMenuItem(R.id.home);
		assertEquals(0, InternetTimerActivity.pager.getCurrentItem());
	}

	/**
	 * Item 0 of the language dialog selects German and item 1 English, as the test below shows.
	 */
	void pickLanguage(InternetTimerActivity a, int item) {
		shadowOf(a).clickMenuItem(R.id.action_lang);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		idle();
	}

	/**
	 * Reads the first tab title and the tvGeneral label, which show both which language the page
	 * titles use and which the layout uses.
	 */
	void assertShown(InternetTimerActivity a, String tab, String label) {
		assertEquals(tab, InternetTimerActivity.pager.getAdapter().getPageTitle(0));
		assertEquals(label, ((TextView) a.findViewById(R.id.tvGeneral)).getText().toString());
	}

	/**
	 * The choice is stored in "language" and sets "langChanged". A new launch picks German up
	 * again from the preferences, and picking item 1 switches back.
	 */
	@Test
	public void languageSwitchStoresItAndRebuildsThePages() {
		InternetTimerActivity a = launch();
		pickLanguage(a, 0);
		assertEquals("de", prefs.getString("language", ""));
		assertTrue(prefs.getBoolean("langChanged", false));
		assertEquals("de", a.getResources().getConfiguration().locale.getLanguage());
		assertEquals(5, InternetTimerActivity.pager.getAdapter().getCount());
		assertShown(a, "Übersicht", "Allgemein");

		a = launch();
		assertShown(a, "Übersicht", "Allgemein");
		pickLanguage(a, 1);
		assertShown(a, "Summary", "General");
		// Resets the JVM default locale so that later tests run in English.
		Locale.setDefault(Locale.ENGLISH);
	}

	@Test
	public void bugReportMailCarriesDescriptionSettingsAndLog() {
		// peakModeWifi false is expected in the mail as "pmWifi: false", and log on lets the
		// MyLogger line reach it.
		prefs.edit().putBoolean("firstStart", false).putBoolean("log", true).putBoolean("pro", true).putBoolean("peakModeWifi", false).commit();
		InternetTimerActivity a = launch();
		MyLogger.Log((short) 1, "something happened");
		shadowOf(a).clickMenuItem(R.id.action_bugreport);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		EditText description = (EditText) shadowOf(dialog).getView();
		description.setText("It broke");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		Intent chooser = shadowOf(a).getNextStartedActivity();
		// The mail intent is wrapped inside the chooser as its EXTRA_INTENT.
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		String text = mail.getStringExtra(Intent.EXTRA_TEXT);
		// The text starts with the typed description and carries the settings and the log after
		// it.
		assertTrue(text.startsWith("It broke"));
		assertTrue(text.contains("OS version number: 35"));
		assertTrue(text.contains("pmWifi: false"));
		assertTrue(text.contains("something happened"));
		assertEquals("IC 3.2.8 bug report", mail.getStringExtra(Intent.EXTRA_SUBJECT));
	}
}
