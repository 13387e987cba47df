/*
 * Estimates battery time left from a rolling window of up to 20 samples, each the milliseconds one
 * percent of battery took to drain. Samples live in a static list and are saved in the "TimeLeft"
 * preferences as ms1, ms2 and so on. The constructor seeds those keys from a global estimate when
 * the file is empty, then loads them. addPercent appends samples and saves periodically, and
 * getMSforPercent returns their average.
 */
package de.zalnoria.internetcom;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

public class TimeLeft {
	Context mContext;
	SharedPreferences.Editor editor;
	/**
	 * Static, so every instance shares one list; each constructor appends the loaded samples,
	 * which addToList caps at SIZE.
	 */
	static LinkedList<Long> ms = new LinkedList<Long>();
	private static SharedPreferences mPrefs;
	private static int SIZE = 20; // Set queue length to 20
	private int counter = 0;

	@SuppressLint("InlinedApi")
	public TimeLeft(Context c) {
		mContext = c;
		mPrefs = c.getSharedPreferences("TimeLeft", Context.MODE_MULTI_PROCESS);
		editor = mPrefs.edit();
		if (mPrefs.getAll().isEmpty()) {
			SharedPreferences mPrefsGlobal = c.getSharedPreferences(
					"InternetTimer", Context.MODE_MULTI_PROCESS);
			int percentDropGlobal = mPrefsGlobal.getInt("percentDropGlobal", 10);
			long msDropGlobal = mPrefsGlobal.getLong("hoursDropGlobal", 6 * 60 * 60 * 1000);
			// Defaults give 21600000 ms / 10 = 2160000 ms per percent; the loop writes it to ms1
			// through ms19.
			float factorGlobal = (float) msDropGlobal / (float) percentDropGlobal;

			for (int i = 1; i < SIZE; i++) {
				editor.putLong("ms" + i, (long) factorGlobal);
			}
			editor.commit();
		}
		readSharedPrefsToQueue();
	}

	void addToList(long ms4percent) {
		ms.add(ms4percent);
		while (ms.size() > SIZE) {
			ms.poll();
		}
	}

	void addPercent(long ms) {
		addToList(ms);
		// Post-increment makes the 12th call (counter already 11) save and reset, so saving
		// happens after every 12 samples.
		if (counter++ > 10) {
			addToPrefs();
			counter = 0;
		}
	}

	/**
	 * An empty list returns 0, which makes the estimate "0d 0h".
	 */
	public long getMSforPercent() { // Average
		long allMS = 0;
		for (long msec : ms) {
			allMS += msec;
		}
		if (ms.size() != 0)
			allMS = allMS / ms.size();
		return allMS;
	}

	public void addToPrefs() {
		// Written oldest first, so ms1 is the oldest sample; the copy keeps ms intact while
		// polling.
		Queue<Long> clone = (Queue<Long>) ms.clone();
		int listSize = clone.size();
		for (int i = 1; i <= listSize; i++) {
			editor.putLong("ms" + i, clone.poll());
		}
		editor.commit();
		trimSharedPrefsTo(listSize);
	}

	private void readSharedPrefsToQueue() {
		trimSharedPrefsTo(SIZE);
		Map<String, Long> map = (Map<String, Long>) mPrefs.getAll();
		int mapSize = map.size();
		// Reads keys in order ms1 up to the number of stored entries, restoring the saved order.
		for (int i = 1; i <= mapSize; i++) {
			addToList(map.get("ms" + i));
		}
	}

	private void trimSharedPrefsTo(int size) {
		Map<String, Long> map = (Map<String, Long>) mPrefs.getAll();
		int mapSize = map.size();
		if (mapSize > size) {
			// Removes the keys above "ms"+size.
			for (int i = size + 1; i <= mapSize; i++) {
				editor.remove("ms" + i);
			}
			editor.commit();
		}
	}
}
