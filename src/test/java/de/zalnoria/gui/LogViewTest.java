/*
 * Checks the log page. open() stores log=true before the activity is built, so the pager has its
 * log page. It then writes two entries, moves to page 5 and waits for the text to load. The tests
 * press refresh, filter, delete, up and down, and read the static views of LogView.
 */
package de.zalnoria.gui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.view.ViewPager;
import android.widget.CheckBox;
import android.widget.ImageButton;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import de.zalnoria.AppTest;
import de.zalnoria.internetcom.InternetTimerActivity;
import de.zalnoria.internetcom.R;
import de.zalnoria.utils.MyLogger;

import java.util.concurrent.TimeUnit;

public class LogViewTest extends AppTest {

	InternetTimerActivity activity;

	void open() throws Exception {
		prefs.edit().putBoolean("firstStart", false).putBoolean("log", true).commit();
		activity = Robolectric.buildActivity(InternetTimerActivity.class).setup().get();
		idle();
		MyLogger.Log((short) 1, "Service started");
		MyLogger.Log((short) 28, "Low battery mode started at 14%");
		((ViewPager) activity.findViewById(R.id.viewpager)).setCurrentItem(5);
		// Page 5 exists only because log was stored as true above.
		waitForLog();
		ShadowAlertDialog.reset();
	}

	/** The log is formed on a background thread. */
	void waitForLog() throws Exception {
		// Polls at most 100 rounds of a 10 ms real sleep plus 10 ms of looper time, about one
		// second in all. On timeout it returns silently and the asserts report the failure.
		for (int i = 0; i < 100; i++) {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
			// The progress view's visibility is the only signal taken to mean that loading is
			// done.
			if (LogView.loadingProgress.getVisibility() != android.view.View.VISIBLE)
				return;
		}
	}

	String text() {
		return LogView.log.getText().toString();
	}

	void click(int id) throws Exception {
		activity.findViewById(id).performClick();
		// Every log button reloads the text, so each click waits for the new load.
		waitForLog();
	}

	@Test
	public void showsWhatTheAppLoggedAndRefreshes() throws Exception {
		open();
		assertTrue(text().contains("Service started"));
		assertTrue(text().contains("Low battery mode started at 14%"));
		MyLogger.Log((short) 7, "Internet stopped");
		click(R.id.bRefresh);
		assertTrue(text().contains("Internet stopped"));
	}

	@Test
	public void filterHidesCategories() throws Exception {
		open();
		click(R.id.bFilter);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((CheckBox) shadowOf(dialog).getView().findViewById(R.id.filterGeneral)).setChecked(false);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForLog();
		// Unticking General is stored, hides the entry logged with 1 and keeps the one logged with
		// 28. The filter icon also changes to the blue drawable.
		assertFalse(prefs.getBoolean("filterGeneral", true));
		assertFalse(text().contains("Service started"));
		assertTrue(text().contains("Low battery"));
		ImageButton filter = (ImageButton) activity.findViewById(R.id.bFilter);
		assertEquals(R.drawable.filter_blue, shadowOf(filter.getDrawable()).getCreatedFromResId());

		click(R.id.bFilter);
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Select-all ticks every category again, so the general entry returns.
		shadowOf(dialog).getView().findViewById(R.id.bSelectAll).performClick();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForLog();
		assertTrue(text().contains("Service started"));
	}

	@Test
	public void deleteEmptiesTheLog() throws Exception {
		open();
		click(R.id.bDelete);
		assertEquals("", text());
		Thread.sleep(5);
		MyLogger.Log((short) 5, "Internet started");
		click(R.id.bRefresh);
		assertTrue(text().contains("Internet started"));
		// After a delete, a refresh shows only the entries logged later.
		assertFalse(text().contains("Service started"));
	}

	/** The renderer's part: the smooth scroll moves when a frame is drawn. */
	void drawFrame() {
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		LogView.logLayout.computeScroll();
	}

	@Test
	public void upAndDownScrollTheLog() throws Exception {
		open();
		// Two hundred lines make the text taller than its view, so there is room to scroll.
		for (int i = 0; i < 200; i++)
			MyLogger.Log((short) 1, "line " + i);
		click(R.id.bRefresh);
		ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
		click(R.id.bDown);
		drawFrame();
		// Down moves the scroll away from the top, and up brings it back to exactly 0.
		assertTrue(LogView.logLayout.getScrollY() > 0);
		click(R.id.bUp);
		drawFrame();
		assertEquals(0, LogView.logLayout.getScrollY());
	}
}
