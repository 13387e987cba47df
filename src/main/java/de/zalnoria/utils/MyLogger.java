package de.zalnoria.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * The app's log. Entries are kept in memory while logging is enabled; each code belongs to one of
 * the fourteen categories that the Log page's filter dialog switches.
 */
public class MyLogger {

	/**
	 * Filter keys as LogView stores them, in the order of the categories below.
	 */
	static final String[] FILTER_KEYS = { "filterGeneral", "filterBL", "filterIStart",
			"filterIStop", "filterIStateChange", "filterLB", "filterUSB", "filterReboot",
			"filterError", "filterTheter", "filterNM", "filterPM", "filterTK", "filterWL" };

	static boolean enabled = false;
	static long startTime = 0;
	static final ArrayList<Entry> entries = new ArrayList<Entry>();
	static boolean[] filter = { true, true, true, true, true, true, true, true, true, true,
			true, true, true, true };
	/**
	 * Text of the last filtered log and the number of entries it was built from.
	 */
	static String filteredLog = "";
	static int filteredCount = 0;

	static class Entry {
		long time;
		short code;
		String text;

		Entry(long time, short code, String text) {
			this.time = time;
			this.code = code;
			this.text = text;
		}

		@SuppressLint("SimpleDateFormat")
		@Override
		public String toString() {
			return new SimpleDateFormat("dd.MM. HH:mm:ss").format(new Date(time)) + "  " + text + "\n";
		}
	}

	/**
	 * Category of a code: 0 General, 1 battery level, 2 internet start, 3 internet stop, 4 state
	 * change, 5 low battery, 6 USB, 7 reboot, 8 error, 9 tethering, 10 night mode, 11 peak mode,
	 * 12 task killer, 13 white list.
	 */
	static int category(short code) {
		switch (code) {
		case 2: return 1;
		case 5: case 6: return 2;
		case 7: case 8: return 3;
		case 9: case 10: return 4;
		case 28: return 5;
		case 11: return 6;
		case 12: return 7;
		case 27: return 8;
		case 13: return 9;
		case 16: case 17: case 18: return 10;
		case 19: case 20: case 21: return 11;
		case 22: return 12;
		case 23: return 13;
		default: return 0;
		}
	}

	public static synchronized void Log(short code, String text) {
		if (enabled)
			entries.add(new Entry(System.currentTimeMillis(), code, text));
	}

	public static void setEnabled(boolean on) {
		enabled = on;
	}

	public static synchronized String getFullLog() {
		StringBuilder out = new StringBuilder();
		for (Entry e : entries)
			out.append(e);
		return out.toString();
	}

	@SuppressLint("InlinedApi")
	public static synchronized void loadFilter(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("InternetTimer", Context.MODE_MULTI_PROCESS);
		for (int i = 0; i < FILTER_KEYS.length; i++)
			filter[i] = prefs.getBoolean(FILTER_KEYS[i], true);
	}

	/**
	 * Entries since the start time whose category is enabled. Without a full refresh only the
	 * entries logged since the last call are added to the last text.
	 */
	public static synchronized String getFilteredLog(boolean fullRefresh) {
		if (fullRefresh || filteredCount > entries.size()) {
			filteredLog = "";
			filteredCount = 0;
		}
		StringBuilder out = new StringBuilder(filteredLog);
		for (int i = filteredCount; i < entries.size(); i++) {
			Entry e = entries.get(i);
			if (e.time >= startTime && filter[category(e.code)])
				out.append(e);
		}
		filteredCount = entries.size();
		filteredLog = out.toString();
		return filteredLog;
	}

	public static synchronized void setStartTime(long time) {
		startTime = time;
		filteredLog = "";
		filteredCount = 0;
	}
}
