/*
 * Displays the application log inside a ViewPager page and lets the user scroll it, reload it,
 * clear it and pick which log categories to show. Views, context and preferences are kept in
 * static fields, so the most recent constructor call and the most recent initLayout call decide
 * what every instance works on. initLayout must run before any load, because FormLogContent writes
 * to the static log, loadingProgress and bFilter views. Filter choices are fourteen booleans in
 * the "InternetTimer" preferences, each defaulting to true. Every load first calls
 * MyLogger.loadFilter with the context and then asks MyLogger for the filtered log.
 */
package de.zalnoria.gui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import de.zalnoria.internetcom.R;
import de.zalnoria.utils.MyLogger;

import java.util.ArrayList;

public class LogView extends BounceScrollView implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

	public static LabelView log;
	public static BounceScrollView logLayout;
	static ProgressBar loadingProgress;
	static ImageButton bFilter;
	static View pager;

	/**
	 * Static, so a new LogView replaces the context that all instances use, including the filter
	 * dialog and MyLogger.loadFilter.
	 */
	static Context context = null;
	private static SharedPreferences mPrefs;
	static SharedPreferences.Editor editor;
	static boolean firstTime = true;

	@SuppressLint("InlinedApi")
	public LogView(Context c, View pager) {
		super(c);
		context = c;
		LogView.pager = pager;
		// The log filters share the "InternetTimer" preference file; MODE_MULTI_PROCESS asks
		// Android to reload values written by other processes.
		mPrefs = c.getSharedPreferences("InternetTimer", Context.MODE_MULTI_PROCESS);
		editor = mPrefs.edit();
	}

	/**
	 * Inflates the log page, inserts it as the first page of the pager, wires the five buttons to
	 * onClick and starts a load with fullRefresh false. The static view fields are assigned here,
	 * so any later load depends on this method having run.
	 */
	public LinearLayout initLayout() {
		LinearLayout layout = (LinearLayout) ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.log, null);

		logLayout = (BounceScrollView) layout.findViewById(R.id.logger);
		((ViewPager) pager).addView(layout, 0);

		log = (LabelView) layout.findViewById(R.id.logText);
		loadingProgress = (ProgressBar) layout.findViewById(R.id.loadingProgress);
		final ImageButton bUp = (ImageButton) layout.findViewById(R.id.bUp);
		final ImageButton bDown = (ImageButton) layout.findViewById(R.id.bDown);
		final ImageButton bRefresh = (ImageButton) layout.findViewById(R.id.bRefresh);
		bFilter = (ImageButton) layout.findViewById(R.id.bFilter);
		final ImageButton bDelete = (ImageButton) layout.findViewById(R.id.bDelete);

		bUp.setOnClickListener(this);
		bDown.setOnClickListener(this);
		bRefresh.setOnClickListener(this);
		bFilter.setOnClickListener(this);
		bDelete.setOnClickListener(this);

		loadContent(false);
		return layout;
	}

	/**
	 * Each call creates a new AsyncTask, because an AsyncTask instance can be executed only once.
	 * The flag reaches doInBackground as params[0].
	 */
	void loadContent(boolean fullRefresh) {
		FormLogContent content = new FormLogContent();
		content.execute(fullRefresh);
	}

	/**
	 * Builds a dialog with one checkbox per log category, preset from the saved preferences by
	 * getState. Nothing is saved until "Use Settings" is pressed, which commits all fourteen
	 * states and reloads the full log; "Cancel" discards the changes.
	 */
	void showFilterDialog() {
		AlertDialog.Builder alert = new AlertDialog.Builder(context);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.log_filter_dialog, null);
		final Button selectAll = (Button) layout.findViewById(R.id.bSelectAll);
		final Button deselectAll = (Button) layout.findViewById(R.id.bDeselectAll);
		final CheckBox filterGeneral = (CheckBox) layout.findViewById(R.id.filterGeneral);
		filterGeneral.setOnCheckedChangeListener(this);
		final CheckBox filterBL = (CheckBox) layout.findViewById(R.id.filterBL);
		filterBL.setOnCheckedChangeListener(this);
		final CheckBox filterIStart = (CheckBox) layout.findViewById(R.id.filterIStart);
		filterIStart.setOnCheckedChangeListener(this);
		final CheckBox filterIStop = (CheckBox) layout.findViewById(R.id.filterIStop);
		filterIStop.setOnCheckedChangeListener(this);
		final CheckBox filterIStateChange = (CheckBox) layout.findViewById(R.id.filterIStateChange);
		filterIStateChange.setOnCheckedChangeListener(this);
		final CheckBox filterLB = (CheckBox) layout.findViewById(R.id.filterLB);
		filterLB.setOnCheckedChangeListener(this);
		final CheckBox filterUSB = (CheckBox) layout.findViewById(R.id.filterUSB);
		filterUSB.setOnCheckedChangeListener(this);
		final CheckBox filterReboot = (CheckBox) layout.findViewById(R.id.filterReboot);
		filterReboot.setOnCheckedChangeListener(this);
		final CheckBox filterError = (CheckBox) layout.findViewById(R.id.filterError);
		filterError.setOnCheckedChangeListener(this);
		final CheckBox filterTheter = (CheckBox) layout.findViewById(R.id.filterTheter);
		filterTheter.setOnCheckedChangeListener(this);
		final CheckBox filterNM = (CheckBox) layout.findViewById(R.id.filterNM);
		filterNM.setOnCheckedChangeListener(this);
		final CheckBox filterPM = (CheckBox) layout.findViewById(R.id.filterPM);
		filterPM.setOnCheckedChangeListener(this);
		final CheckBox filterTK = (CheckBox) layout.findViewById(R.id.filterTK);
		filterTK.setOnCheckedChangeListener(this);
		final CheckBox filterWL = (CheckBox) layout.findViewById(R.id.filterWL);
		filterWL.setOnCheckedChangeListener(this);

		// Select All, Deselect All, getState and setState all work through this list, so a new
		// category checkbox must be added here as well as in both switches.
		final ArrayList<CheckBox> cbList = new ArrayList<CheckBox>();
		cbList.add(filterGeneral);
		cbList.add(filterBL);
		cbList.add(filterIStart);
		cbList.add(filterIStop);
		cbList.add(filterIStateChange);
		cbList.add(filterLB);
		cbList.add(filterUSB);
		cbList.add(filterReboot);
		cbList.add(filterError);
		cbList.add(filterTheter);
		cbList.add(filterNM);
		cbList.add(filterPM);
		cbList.add(filterTK);
		cbList.add(filterWL);
		getState(cbList);

		selectAll.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				for (CheckBox cb : cbList) {
					cb.setChecked(true);
				}
			}
		});
		deselectAll.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				for (CheckBox cb : cbList) {
					cb.setChecked(false);
				}
			}
		});

		alert.setView(layout);
		alert.setPositiveButton("Use Settings", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				setState(cbList);
				loadContent(true);
			}
		});
		alert.setNegativeButton("Cancel", null);
		alert.create().show();
	}

	/**
	 * Each checkbox's preference key is the same text as its view id name. A missing key counts as
	 * true, so on first use every category is shown.
	 */
	void getState(ArrayList<CheckBox> cbList) {
		for (CheckBox cb : cbList) {
			switch (cb.getId()) {
			case R.id.filterGeneral:
				cb.setChecked(mPrefs.getBoolean("filterGeneral", true));
				break;
			case R.id.filterBL:
				cb.setChecked(mPrefs.getBoolean("filterBL", true));
				break;
			case R.id.filterIStart:
				cb.setChecked(mPrefs.getBoolean("filterIStart", true));
				break;
			case R.id.filterIStop:
				cb.setChecked(mPrefs.getBoolean("filterIStop", true));
				break;
			case R.id.filterIStateChange:
				cb.setChecked(mPrefs.getBoolean("filterIStateChange", true));
				break;
			case R.id.filterLB:
				cb.setChecked(mPrefs.getBoolean("filterLB", true));
				break;
			case R.id.filterUSB:
				cb.setChecked(mPrefs.getBoolean("filterUSB", true));
				break;
			case R.id.filterReboot:
				cb.setChecked(mPrefs.getBoolean("filterReboot", true));
				break;
			case R.id.filterError:
				cb.setChecked(mPrefs.getBoolean("filterError", true));
				break;
			case R.id.filterTheter:
				cb.setChecked(mPrefs.getBoolean("filterTheter", true));
				break;
			case R.id.filterNM:
				cb.setChecked(mPrefs.getBoolean("filterNM", true));
				break;
			case R.id.filterPM:
				cb.setChecked(mPrefs.getBoolean("filterPM", true));
				break;
			case R.id.filterTK:
				cb.setChecked(mPrefs.getBoolean("filterTK", true));
				break;
			case R.id.filterWL:
				cb.setChecked(mPrefs.getBoolean("filterWL", true));
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Writes each box's state under the key that getState reads and commits once at the end, after
	 * the loop.
	 */
	void setState(ArrayList<CheckBox> cbList) {
		for (CheckBox cb : cbList) {
			switch (cb.getId()) {
			case R.id.filterGeneral:
				editor.putBoolean("filterGeneral", cb.isChecked());
				break;
			case R.id.filterBL:
				editor.putBoolean("filterBL", cb.isChecked());
				break;
			case R.id.filterIStart:
				editor.putBoolean("filterIStart", cb.isChecked());
				break;
			case R.id.filterIStop:
				editor.putBoolean("filterIStop", cb.isChecked());
				break;
			case R.id.filterIStateChange:
				editor.putBoolean("filterIStateChange", cb.isChecked());
				break;
			case R.id.filterLB:
				editor.putBoolean("filterLB", cb.isChecked());
				break;
			case R.id.filterUSB:
				editor.putBoolean("filterUSB", cb.isChecked());
				break;
			case R.id.filterReboot:
				editor.putBoolean("filterReboot", cb.isChecked());
				break;
			case R.id.filterError:
				editor.putBoolean("filterError", cb.isChecked());
				break;
			case R.id.filterTheter:
				editor.putBoolean("filterTheter", cb.isChecked());
				break;
			case R.id.filterNM:
				editor.putBoolean("filterNM", cb.isChecked());
				break;
			case R.id.filterPM:
				editor.putBoolean("filterPM", cb.isChecked());
				break;
			case R.id.filterTK:
				editor.putBoolean("filterTK", cb.isChecked());
				break;
			case R.id.filterWL:
				editor.putBoolean("filterWL", cb.isChecked());
				break;
			default:
				break;
			}
		}
		editor.commit();
	}

	/**
	 * Returns true when at least one filter is turned off. Every key is ANDed into out, with
	 * missing keys counting as true. For example, if only filterUSB is false, out becomes false
	 * and the method returns true, which makes onPostExecute show the blue filter icon.
	 */
	boolean changedFilterSettings() {
		boolean out = true;
		out &= mPrefs.getBoolean("filterBL", true);
		out &= mPrefs.getBoolean("filterError", true);
		out &= mPrefs.getBoolean("filterGeneral", true);
		out &= mPrefs.getBoolean("filterIStart", true);
		out &= mPrefs.getBoolean("filterIStateChange", true);
		out &= mPrefs.getBoolean("filterIStop", true);
		out &= mPrefs.getBoolean("filterLB", true);
		out &= mPrefs.getBoolean("filterNM", true);
		out &= mPrefs.getBoolean("filterPM", true);
		out &= mPrefs.getBoolean("filterReboot", true);
		out &= mPrefs.getBoolean("filterTheter", true);
		out &= mPrefs.getBoolean("filterTK", true);
		out &= mPrefs.getBoolean("filterUSB", true);
		out &= mPrefs.getBoolean("filterWL", true);
		return !out;
	}

	private class FormLogContent extends AsyncTask<Boolean, Integer, String> {

		@Override
		protected String doInBackground(Boolean... params) {
			MyLogger.loadFilter(context);
			String result = MyLogger.getFilteredLog(params[0]);
			return result;
		}

		/**
		 * Runs on the UI thread before the background work, clearing the old text and showing the
		 * spinner while the log is built.
		 */
		@Override
		protected void onPreExecute() {
			log.setText("");
			loadingProgress.setVisibility(View.VISIBLE);
		}

		@Override
		protected void onPostExecute(String result) {
			// Runs on the UI thread with the built text. It then refreshes the filter icon so it
			// shows whether any category is hidden.
			log.destroyDrawingCache();
			log.setText(result);
			loadingProgress.setVisibility(View.GONE);
			if (changedFilterSettings()) {
				bFilter.setImageResource(R.drawable.filter_blue);
			} else {
				bFilter.setImageResource(R.drawable.filter);
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.bUp) {
			if (logLayout != null)
				logLayout.fullScroll(0);
		} else if (v.getId() == R.id.bDown) {
			if (logLayout != null)
				logLayout.fullScroll(View.FOCUS_DOWN);
		} else if (v.getId() == R.id.bRefresh) {
			loadContent(true);
		} else if (v.getId() == R.id.bFilter) {
			showFilterDialog();
		} else if (v.getId() == R.id.bDelete) {
			// Passes the current time to MyLogger.setStartTime and empties the view. What the next
			// load shows depends on how MyLogger uses that time.
			MyLogger.setStartTime(System.currentTimeMillis());
			log.setText("");
		}
	}

	/**
	 * Registered on every filter checkbox but does nothing, so toggling a box has no effect until
	 * "Use Settings" saves it.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	}
}
