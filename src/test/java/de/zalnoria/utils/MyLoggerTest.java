/*
 * Tests MyLogger's shared static log: entries are kept only after setEnabled(true), each boolean
 * filter preference hides only its own code once loadFilter reads it, and setStartTime drops older
 * entries from the filtered log but not from the full log.
 */
package de.zalnoria.utils;

import static org.junit.Assert.*;

import org.junit.Test;

import de.zalnoria.AppTest;

/** The log's rules: recording only while enabled, one category per code, start time. */
public class MyLoggerTest extends AppTest {

	@Test
	public void recordsOnlyWhileEnabled() {
		MyLogger.Log((short) 1, "not kept");
		MyLogger.setEnabled(true);
		MyLogger.Log((short) 1, "kept");
		assertFalse(MyLogger.getFullLog().contains("not kept"));
		assertTrue(MyLogger.getFullLog().contains("kept"));
	}

	@Test
	public void eachCodeFallsUnderItsFilter() {
		MyLogger.setEnabled(true);
		String[][] codes = { { "2", "filterBL" }, { "5", "filterIStart" }, { "7", "filterIStop" }, { "9", "filterIStateChange" },
				{ "28", "filterLB" }, { "11", "filterUSB" }, { "12", "filterReboot" }, { "27", "filterError" },
				{ "13", "filterTheter" }, { "17", "filterNM" }, { "20", "filterPM" }, { "22", "filterTK" },
				{ "23", "filterWL" }, { "24", "filterGeneral" } };
		for (String[] code : codes)
			MyLogger.Log(Short.parseShort(code[0]), "code " + code[0] + ";");
		for (String[] code : codes) {
			// Clearing first leaves exactly one filter switched off per round.
			prefs.edit().clear().putBoolean(code[1], false).commit();
			MyLogger.loadFilter(app);
			String log = MyLogger.getFilteredLog(true);
			assertFalse(code[1], log.contains("code " + code[0] + ";"));
			// With 14 codes logged and one hidden, 13 lines remain, so the unset filters must let
			// their codes through.
			assertEquals(code[1], codes.length - 1, log.split("\n").length);
		}
	}

	@Test
	public void filteredLogGrowsAndStartsAfterDelete() throws Exception {
		MyLogger.setEnabled(true);
		MyLogger.loadFilter(app);
		MyLogger.Log((short) 1, "first");
		assertTrue(MyLogger.getFilteredLog(false).contains("first"));
		MyLogger.Log((short) 1, "second");
		String log = MyLogger.getFilteredLog(false);
		assertTrue(log.contains("first") && log.contains("second"));
		// Start time is 1 ms ahead and the sleep is 5 ms, so "third" falls after it and the
		// earlier entries before it.
		MyLogger.setStartTime(System.currentTimeMillis() + 1);
		Thread.sleep(5);
		MyLogger.Log((short) 1, "third");
		assertEquals("third", MyLogger.getFilteredLog(false).trim().replaceAll(".*  ", ""));
		assertTrue(MyLogger.getFullLog().contains("first"));
	}
}
