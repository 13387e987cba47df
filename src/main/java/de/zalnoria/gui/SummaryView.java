/*
 * Builds the summary page of a ViewPager, which shows the app's settings as text lines and
 * checkboxes, a toggle that starts or stops the background service, and a spinner for settings
 * profiles. The constructor loads two SharedPreferences files into static fields and registers for
 * changes. initLayout then inflates the page, wires the widgets and calls fillContent, and later
 * preference commits update parts of the page. A profile is either one of three built-in presets,
 * written directly into the preferences, or a backup made by copying the preference XML files to a
 * folder on external storage and copying them back on load. Most state is static, so every static
 * helper uses the context and preferences of the most recently constructed instance.
 */
package de.zalnoria.gui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Color;
import android.os.Environment;
import android.os.Vibrator;
import android.support.v4.view.ViewPager;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import de.zalnoria.internetcom.InternetTimerActivity;
import de.zalnoria.internetcom.R;
import de.zalnoria.internetcom.ReceiverService;
import de.zalnoria.utils.MyLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Acts as its own spinner listener and preference listener. The spinner callback ignores
 * selections for about a second after programmatic changes, tracked by lastStart.
 */
@TargetApi(9)
public class SummaryView extends BounceScrollView implements OnItemSelectedListener, OnSharedPreferenceChangeListener {

	/**
	 * Static so the static profile helpers can show toasts and resolve file paths. Every
	 * constructor call replaces it.
	 */
	static Context context = null;
	/**
	 * Points at the "InternetTimer" preferences. It is fetched again after a profile file is
	 * copied over the XML, so later reads see the restored values.
	 */
	private static SharedPreferences mPrefs;
	static SharedPreferences.Editor editor;
	/**
	 * Each entry maps an app key to a Boolean. Only entries that are true count toward the
	 * whitelist size shown on the page.
	 */
	SharedPreferences whitelist;

    static TextView tvStartInet, tvStopInet, tvStopInetStandBy, tvNightMode, tvPeakMode, tvTaskKiller, tvWhiteListApps, tvLowBattery;
    static CheckBox cbNM, cbPM, cbTK, cbWL, cbBoot, cbLB, cbUSB, cbSync;
	static MyToggleButton ibStopService;
	static ListView listView;
	static ArrayAdapter<SummaryEntry> elementAdapter = null;
	static Spinner profiles_spinner;
	/**
	 * Stored under current_profile when the settings no longer match a saved profile file.
	 * refreshAdapter treats any other value as the name of a saved profile.
	 */
	static final String empty = "<empty>";
	/**
	 * Preference keys shared with the rest of the app. Several other keys are used inline as
	 * literals below.
	 */
	static final String 
			START_INTERNET = "ScreenOnStart",
			STOP_INTERNET = "stopInternet",
			STANDBY = "S_Off_startInternet",
			NIGHTMODE = "night_mode",
			PEAKMODE = "peakModeOnOff",
			TASKKILLER = "taskKillerOnOff",
			CHECKTRAFFIC = "check_transfer",
			LOWBAT = "lowBat",
			WHITELIST = "whiteListOnOff",
			NOTIFICATION = "Notification",
			SYNC = "sync",
			REBOOT = "startAtBoot",
			LOG = "log",
			THREEG = "3g",
			WIFI = "wifi",
			BLUETOOTH = "bluetooth",
			USB = "usb";
	
	String profileName = "";
	
	/**
	 * Value holder for one row built by getElements: the preference key, a drawable id, a title, a
	 * detail text that may be null for unmatched modes, and whether the feature is on.
	 */
	public class SummaryEntry {
		
		String name, title, text;
		int icon;
		boolean state;
		
		public SummaryEntry(String name, int icon, String title, String text, boolean state) {
			this.name = name;
			this.icon = icon;
			this.title = title;
			this.text = text;
			this.state = state;
		}
		
	}
	
	static Vibrator vibrator;
	
	static View pager;
	
	/**
	 * Order of the rows produced by getElements.
	 */
	static String[] summaryElements = {START_INTERNET, STOP_INTERNET, STANDBY, NOTIFICATION, REBOOT, LOWBAT, USB, LOG, SYNC, NIGHTMODE, PEAKMODE, TASKKILLER, CHECKTRAFFIC, WHITELIST};
    /**
     * Keys whose change makes onSharedPreferenceChanged refresh widgets and re-evaluate the
     * profile spinner. current_profile is not in the list, so the commit made inside that listener
     * does not start another pass.
     */
    static String[] toRefreshByChange = {NOTIFICATION, REBOOT, LOWBAT, "lowBatPerc", USB, SYNC, LOG, START_INTERNET, "startOnScreenOn", "startOnScreenOnTime", THREEG, WIFI, BLUETOOTH, "S_Off_Interval", "S_Off_Duration"};
	
	/**
	 * Must run before initLayout, which uses the static context, pager and preferences set here.
	 * MODE_MULTI_PROCESS makes the platform reload the file from disk on getSharedPreferences,
	 * which matters when another process writes it.
	 */
	@SuppressLint("InlinedApi")
	public SummaryView(Context c, View pager) {
		super(c);
		context = c;
		SummaryView.pager = pager;
    	mPrefs = context.getSharedPreferences("InternetTimer", Context.MODE_MULTI_PROCESS);
    	editor = mPrefs.edit();
    	
    	whitelist = context.getSharedPreferences("whitelist", Context.MODE_MULTI_PROCESS);
    	
		vibrator = (Vibrator) c.getSystemService(Context.VIBRATOR_SERVICE);
		
    	// From here on, each commit to these preferences calls onSharedPreferenceChanged,
    	// including commits made by this class.
    	mPrefs.registerOnSharedPreferenceChangeListener(this);
	}
	
	/**
	 * Inflates the page, inserts it as the first child of the pager and wires its widgets. The
	 * static widget fields stay null until this has run, so fillContent and the change listener
	 * depend on it.
	 */
	public BounceScrollView initLayout() {
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        BounceScrollView layout = (BounceScrollView)inflater.inflate(R.layout.summary_view, null);
        
        ((ViewPager) pager).addView(layout, 0);
        
	    profiles_spinner = (Spinner) layout.findViewById(R.id.profile_spinner);
	    // refreshAdapter runs before the listener is attached and also pushes lastStart forward,
	    // so the initial selection neither opens a dialog nor applies a preset.
	    refreshAdapter();
	    profiles_spinner.setOnItemSelectedListener(this);
		
		ibStopService = (MyToggleButton) layout.findViewById(R.id.imageView8);
		
    	// Sets the toggle from the service's real state rather than from a stored preference.
    	boolean serviceIsRunning = isServiceRunning();
    	
    	if (serviceIsRunning) {
    		ibStopService.setOn(ibStopService, true, false);
    	} else {
    		ibStopService.setOn(ibStopService, false, false);
    	}
		
		ibStopService.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				final Intent i = new Intent(context, ReceiverService.class);
				// Checks the service again on each click instead of trusting the toggle, so the
				// action matches what is actually running.
				boolean serviceIsRunning = isServiceRunning();
				final Thread t;
				if (!serviceIsRunning) {
					((MyToggleButton) v).setOn(v, true, true);
					MyLogger.Log((short) 1, "Service started");
					// Extra read by ReceiverService. The other starts in this class send no
					// extras.
					i.putExtra("serviceStarted", true);
					// Starting and stopping run on a short-lived thread, while the toggle and the
					// vibration update at once on the UI thread.
					t = new Thread(new Runnable() {
						public void run() {
							context.startService(i);
						}
					});
				} else {
					((MyToggleButton) v).setOn(v, false, true);
					t = new Thread(new Runnable() {
						public void run() {
							context.stopService(i);
						}
					});
					
				}
				t.start();

				vibrator.vibrate(30);
			}
		});
		
		// Up to API 10 the section labels are plain TextViews, and newer versions use
		// VerticalLabelView. Both branches move the pager to the same pages: screen on 2, screen
		// off 3, pro 4, general 1.
		if (android.os.Build.VERSION.SDK_INT <= 10) {
			TextView tvScreenOn = (TextView) layout.findViewById(R.id.tvScreenOn);
			tvScreenOn.setOnClickListener(new OnClickListener() {			
				@Override
				public void onClick(View v) {
					
					((ViewPager) pager).setCurrentItem(2);
	
					vibrator.vibrate(30);
				}
			});
			
			TextView tvScreenOff = (TextView) layout.findViewById(R.id.tvScreenOff);
			tvScreenOff.setOnClickListener(new OnClickListener() {			
				@Override
				public void onClick(View v) {
					
					((ViewPager) pager).setCurrentItem(3);
	
					vibrator.vibrate(30);
				}
			});
			
			TextView tvPro = (TextView) layout.findViewById(R.id.tvPro);
			tvPro.setOnClickListener(new OnClickListener() {			
				@Override
				public void onClick(View v) {
					
					((ViewPager) pager).setCurrentItem(4);
	
					vibrator.vibrate(30);
				}
			});
			
			TextView tvGeneral = (TextView) layout.findViewById(R.id.tvGeneral);
			tvGeneral.setOnClickListener(new OnClickListener() {			
				@Override
				public void onClick(View v) {
					
					((ViewPager) pager).setCurrentItem(1);
	
					vibrator.vibrate(30);
				}
			});
		} else {
			VerticalLabelView tvScreenOn = (VerticalLabelView) layout.findViewById(R.id.tvScreenOn);
			tvScreenOn.setOnClickListener(new OnClickListener() {			
				@Override
				public void onClick(View v) {
					
					((ViewPager) pager).setCurrentItem(2);
	
					vibrator.vibrate(30);
				}
			});
			
			VerticalLabelView tvScreenOff = (VerticalLabelView) layout.findViewById(R.id.tvScreenOff);
			tvScreenOff.setOnClickListener(new OnClickListener() {			
				@Override
				public void onClick(View v) {
					
					((ViewPager) pager).setCurrentItem(3);
	
					vibrator.vibrate(30);
				}
			});
			
			VerticalLabelView tvPro = (VerticalLabelView) layout.findViewById(R.id.tvPro);
			tvPro.setOnClickListener(new OnClickListener() {			
				@Override
				public void onClick(View v) {
					
					((ViewPager) pager).setCurrentItem(4);
	
					vibrator.vibrate(30);
				}
			});
			
			VerticalLabelView tvGeneral = (VerticalLabelView) layout.findViewById(R.id.tvGeneral);
			tvGeneral.setOnClickListener(new OnClickListener() {			
				@Override
				public void onClick(View v) {
					
					((ViewPager) pager).setCurrentItem(1);
	
					vibrator.vibrate(30);
				}
			});
		}
		
		// fillContent needs the fields that initElements assigns, so the two calls keep this
		// order.
		initElements(layout);
		fillContent();
		
        return layout;
	}
	
	void initElements(View layout) {
		tvStartInet = (TextView) layout.findViewById(R.id.start_inet);
		tvStopInet = (TextView) layout.findViewById(R.id.stop_Inet);
		tvStopInet.setSelected(true);
		tvStopInetStandBy = (TextView) layout.findViewById(R.id.stop_Inet_standby);
		tvStopInetStandBy.setSelected(true);
		
		tvNightMode = (TextView) layout.findViewById(R.id.night_mode);
		tvPeakMode = (TextView) layout.findViewById(R.id.peak_mode);
		tvTaskKiller = (TextView) layout.findViewById(R.id.task_killer);
		tvWhiteListApps = (TextView) layout.findViewById(R.id.white_list);
		tvLowBattery = (TextView) layout.findViewById(R.id.low_battery);
		
		cbNM = (CheckBox) layout.findViewById(R.id.cbNM);
		cbPM = (CheckBox) layout.findViewById(R.id.cbPM);
		cbTK = (CheckBox) layout.findViewById(R.id.cbTK);
		cbWL = (CheckBox) layout.findViewById(R.id.cbWL);
		cbBoot = (CheckBox) layout.findViewById(R.id.cbBoot);
		cbLB = (CheckBox) layout.findViewById(R.id.cbLB);
		cbUSB = (CheckBox) layout.findViewById(R.id.cbUSB);
		cbSync = (CheckBox) layout.findViewById(R.id.cbSync);
	}
	
	/**
	 * Writes the current preferences into the page's texts and checkboxes. Each value is read with
	 * its own default, so missing keys still give a readable line.
	 */
	void fillContent() {
		String text = "Internet doesn't start automaticaly";
		
		if (mPrefs.getBoolean(START_INTERNET, false)) {
			text = context.getText(R.string.startOnScreenOn) + ": ";
			
			// startOnScreenOn is 1 for when the screen turns on, 2 (the default) for when it is
			// unlocked, and 3 for after a delay in seconds taken from startOnScreenOnTime. Any
			// other value leaves only the title and colon.
			int type = mPrefs.getInt("startOnScreenOn", 2);
			
			if (type == 1)
				text += context.getText(R.string.when) + " " + context.getText(R.string.screenOn);
			else if (type == 2)
				text += context.getText(R.string.when) + " " + context.getText(R.string.ScreenUnlocked);			
			else if (type == 3) {
				int delay = mPrefs.getInt("startOnScreenOnTime", 15);
				text += context.getText(R.string.startWithDelay) + ", " + delay + "s";
			}
		}

		SpannableString s = new SpannableString(text);
		// Bolds as many leading characters as the title string has, so with the feature on only
		// the title before the colon is bold.
		s.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, context.getText(R.string.startOnScreenOn).length(), 0);
		tvStartInet.setText(s);
		
		text = "Internet doesn't stop automaticaly";
		
		if (mPrefs.getBoolean(STOP_INTERNET, false)) {
			text = context.getText(R.string.stopInternet) + ": ";
			
			// The stop delay is read from S_Off_startOnScreenOn, the same key that findProfile and
			// setProfile use for the delay after screen off.
			int delay = mPrefs.getInt("S_Off_startOnScreenOn", 15);
			
			text += String.format(context.getString(R.string.summary_stop_inet), delay);
		}

		SpannableString s1 = new SpannableString(text);
		s1.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, context.getText(R.string.stopInternet).length(), 0);
		tvStopInet.setText(s1);
		
		
		// Stand-by only shows as active when stopping is also on. Otherwise the fallback line is
		// shown even if STANDBY is true.
		if (mPrefs.getBoolean(STANDBY, false) && mPrefs.getBoolean(STOP_INTERNET, false)) {
			int interval = mPrefs.getInt("S_Off_Interval", 30);
			int duration = mPrefs.getInt("S_Off_Duration", 30);
			
			text = "Stand By: ";
			
			text += String.format(context.getString(R.string.summary_stand_by), interval, duration);
			
		} else {
			text = "Internet doesn't start in Stand By";
		}
		
		SpannableString s2 = new SpannableString(text);
		// Bolds the eight characters of "Stand By" in both variants of the text.
		s2.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, "Stand By".length(), 0);
		tvStopInetStandBy.setText(s2);
		
		
		text = context.getString(R.string.nightMode);
		
		// Night mode has two schedules, a main one under nm keys and a second under nmwe keys. The
		// second is appended after "  |  " only when at least one of its days is set. Times are
		// stored as strings, so "22" and "00" give "22:00".
		boolean savedNightMode = mPrefs.getBoolean(NIGHTMODE, false);
		if (savedNightMode) {
			String start = mPrefs.getString("nmHoursStart", "22") + ":" + mPrefs.getString("nmMinsStart", "00");
			String stop = mPrefs.getString("nmHoursStop", "06") + ":" + mPrefs.getString("nmMinsStop", "00");
			
			ArrayList<Integer> days = new ArrayList<Integer>();
			
			// Days are indexes 0 to 6, each stored as its own boolean, and are collected in
			// ascending order, which genGroupString needs for its run detection.
			for (int i = 0; i < 7; i++) {
				if (mPrefs.getBoolean("nmday" + i, false))
					days.add(i);
			}
			
			String dayStr = genGroupString(days);
			
			text += ": " + dayStr + "; " + start + " - " + stop;
			
			
			start = mPrefs.getString("nmweHoursStart", "22") + ":" + mPrefs.getString("nmweMinsStart", "00");
			stop = mPrefs.getString("nmweHoursStop", "06") + ":" + mPrefs.getString("nmweMinsStop", "00");
			
			ArrayList<Integer> days1 = new ArrayList<Integer>();
			
			for (int i = 0; i < 7; i++) {
				if (mPrefs.getBoolean("nmweday" + i, false))
					days1.add(i);
			}
			
			
			if (!days1.isEmpty()) {
				dayStr = genGroupString(days1);
				
				text += "  |  " + dayStr + "; " + start + " - " + stop;
			}
		}
		
		
		cbNM.setChecked(savedNightMode);
		tvNightMode.setText(text);
		
		
		
		
		text = context.getString(R.string.peakModeTitleStr);
		
		// Same layout as night mode, using pm and pmwe keys. The second schedule's defaults are
		// 22:00 to 06:00, while the main one's are 08:00 to 17:00.
		boolean savedPeakMode = mPrefs.getBoolean(PEAKMODE, false);
		if (savedPeakMode) {
			String start = mPrefs.getString("pmHoursStart", "08") + ":" + mPrefs.getString("pmMinsStart", "00");
			String stop = mPrefs.getString("pmHoursStop", "17") + ":" + mPrefs.getString("pmMinsStop", "00");
			
			ArrayList<Integer> days = new ArrayList<Integer>();
			
			for (int i = 0; i < 7; i++) {
				if (mPrefs.getBoolean("pmday" + i, false))
					days.add(i);
			}
			
			String dayStr = genGroupString(days);
			
			text += ": " + dayStr + "; " + start + " - " + stop;
			
			
			start = mPrefs.getString("pmweHoursStart", "22") + ":" + mPrefs.getString("pmweMinsStart", "00");
			stop = mPrefs.getString("pmweHoursStop", "06") + ":" + mPrefs.getString("pmweMinsStop", "00");
			
			ArrayList<Integer> days1 = new ArrayList<Integer>();
			
			for (int i = 0; i < 7; i++) {
				if (mPrefs.getBoolean("pmweday" + i, false))
					days1.add(i);
			}
			
			
			if (!days1.isEmpty()) {
				dayStr = genGroupString(days1);
				
				text += "  |  " + dayStr + "; " + start + " - " + stop;
			}
		}
		
		cbPM.setChecked(savedPeakMode);
		tvPeakMode.setText(text);
		
		
		
		
		text = context.getString(R.string.tktitle);
		
		boolean savedTaskKiller = mPrefs.getBoolean(TASKKILLER, false);
		if (savedTaskKiller) {
			text += ": ";
			
			// taskKillerImportance is 3 for aggressive, 2 for normal and 1 (the default) for safe.
			int mode = mPrefs.getInt("taskKillerImportance", 1);
			
			if (mode == 3)
				text += context.getString(R.string.agressive);
			else if (mode == 2)
				text += context.getString(R.string.normal);
			else if (mode == 1)
				text += context.getString(R.string.safe);
			
			
			// taskKillerFrequency indexes this array: 0 is the schedule label, and 1 to 4 are 5,
			// 15, 30 and 60 minutes.
			CharSequence[] items = {context.getText(R.string.tkSchedule), "5 min", "15 min", "30 min", "60 mins"};
			
       	    int frequency = mPrefs.getInt("taskKillerFrequency", 0);
			
       	    text += "; " + items[frequency];
		}
		
		cbTK.setChecked(savedTaskKiller);
		tvTaskKiller.setText(text);
		
		
		text = context.getString(R.string.white_list_title);
		
		boolean boolWhiteList = mPrefs.getBoolean(WHITELIST, false);
		if (boolWhiteList) {
			// The cast expects every stored value to be a Boolean. Only true values are counted.
			Map<String, Boolean> map = (Map<String, Boolean>) whitelist.getAll();
			int size = 0;
			for (boolean on : map.values()) {
	            if (on)
	            	size++;
	        }
			
			text += ": " + size + " app(s)"; 
		}
		
		cbWL.setChecked(boolWhiteList);
		tvWhiteListApps.setText(text);
		
		
		// The four pro features are greyed unless the pro flag is set and the named package is
		// installed. Their checkboxes keep their saved state either way.
		if (!(mPrefs.getBoolean("pro", false) && AppExists("de.zalnoria.internetcompro"))) {
			tvWhiteListApps.setTextColor(Color.GRAY);
			tvTaskKiller.setTextColor(Color.GRAY);
			tvPeakMode.setTextColor(Color.GRAY);
			tvNightMode.setTextColor(Color.GRAY);
		}
		
		
		text = context.getString(R.string.lowBatTitle);
		
		boolean boolLowBat = mPrefs.getBoolean(LOWBAT, false);
		if (boolLowBat) {
			// Example: lowBatPerc 15 gives the title followed by ": <15%".
			text += ": <" + mPrefs.getInt("lowBatPerc", 15) + "%";
		}
		
		cbLB.setChecked(boolLowBat);
		tvLowBattery.setText(text);
		
		// Start at boot defaults to on, both here and in the change listener, unlike the other
		// checkboxes.
		cbBoot.setChecked(mPrefs.getBoolean(REBOOT, true));
		cbUSB.setChecked(mPrefs.getBoolean(USB, false));
		cbSync.setChecked(mPrefs.getBoolean(SYNC, false));
	}
	
	/**
	 * Builds one SummaryEntry per key in summaryElements, in that order. It uses the same defaults
	 * as fillContent but shorter texts and no combined conditions, so stand-by here depends only
	 * on its own flag.
	 */
	ArrayList<SummaryEntry> getElements() {
		ArrayList<SummaryEntry> list = new ArrayList<SummaryEntry>();
		
		for (String name : summaryElements) {
			
			boolean state = false;
			String title = null, text = null;
			int icon = 0;
			
			if (name.equals(LOWBAT)) {
				state = mPrefs.getBoolean(name, false);
				icon = R.drawable.lowbat;
				title = context.getString(R.string.lowBatTitle);
				text = "<" + mPrefs.getInt("lowBatPerc", 15) + "%";
			} else if (name.equals(NOTIFICATION)) {
				icon = R.drawable.notification;
				title = context.getString(R.string.notification);
				
				// Notification type 1 turns the entry off with the text for none, and types 2 and
				// 3 count as on. Any other value leaves text null and state false.
				int type = mPrefs.getInt(name, 3);
				if (type == 1) {
					text = context.getString(R.string.none);
					state = false;
				} else if (type == 2) {
					text = context.getString(R.string.standard);
					state = true;
				} else if (type == 3) {
					text = context.getString(R.string.batteryLvl);
					state = true;
				}
				
			} else if (name.equals(REBOOT)) {
				state = mPrefs.getBoolean(name, false);
				icon = R.drawable.reboot;
				title = context.getString(R.string.startAtBoot);
				// Plain on/off features carry an empty detail text.
				text = "";
			} else if (name.equals(USB)) {
				state = mPrefs.getBoolean(name, false);
				icon = R.drawable.usb;
				title = context.getString(R.string.usbTitle);
				text = "";
			} else if (name.equals(SYNC)) {
				state = mPrefs.getBoolean(name, false);
				icon = R.drawable.sync;
				title = context.getString(R.string.syncTitle);
				if (mPrefs.getBoolean("syncPing", false)) {
					text = "Ping";
				} else {
					text = "";
				}
			} else if (name.equals(LOG)) {
				state = mPrefs.getBoolean(name, false);
				icon = R.drawable.log;
				title = context.getString(R.string.logTitle);
				text = "";
			} else if (name.equals(START_INTERNET)) {
				state = mPrefs.getBoolean(name, false);
				icon = R.drawable.screen_on;
				title = context.getString(R.string.startOnScreenOn);
				
				int type = mPrefs.getInt("startOnScreenOn", 2);
				
				if (type == 1)
					text = "On " + context.getString(R.string.screenOn);
				else if (type == 2)
					text = "On Screen " + context.getString(R.string.ScreenUnlocked);
				else if (type == 3) {
					int delay = mPrefs.getInt("startOnScreenOnTime", 15);
					text = context.getString(R.string.startWithDelay) + ": " + delay + " sec";
				}
			} else if (name.equals(STOP_INTERNET)) {
				state = mPrefs.getBoolean(name, false);
				icon = R.drawable.screen_off;
				title = context.getString(R.string.stopInternet);
				
				int delay = mPrefs.getInt("S_Off_startOnScreenOn", 15);
				// Example: S_Off_startOnScreenOn 15 gives "15 sec after Screen off".
				text = delay + " sec after Screen off";
				
				
			} else if (name.equals(STANDBY)) {
				state = mPrefs.getBoolean(name, false);
				icon = R.drawable.standby;
				title = context.getString(R.string.StartInternet);
				
				int interval = mPrefs.getInt("S_Off_Interval", 30);
				int duration = mPrefs.getInt("S_Off_Duration", 30);
				
				text = context.getString(R.string.interval) + " " + interval + " sec; " + context.getString(R.string.duration) + " " + duration + " sec";
			} else if (name.equals(NIGHTMODE)) {
				state = mPrefs.getBoolean(name, false);
				icon = R.drawable.nightmode;
				title = context.getString(R.string.nightMode);

				
				// Only the main night schedule is summarised here. The second schedule is left
				// out.
				String start = mPrefs.getString("nmHoursStart", "22") + ":" + mPrefs.getString("nmMinsStart", "00");
				String stop = mPrefs.getString("nmHoursStop", "06") + ":" + mPrefs.getString("nmMinsStop", "00");
				
				ArrayList<Integer> days = new ArrayList<Integer>();
				
				for (int i = 0; i < 7; i++) {
					if (mPrefs.getBoolean("nmday" + i, false))
						days.add(i);
				}
				
				String dayStr = genGroupString(days);
				
				text = dayStr + "; " + start + " - " + stop;
			} else if (name.equals(PEAKMODE)) {
				state = mPrefs.getBoolean(name, false);
				icon = R.drawable.peakmode;
				title = context.getString(R.string.peakModeTitleStr);
				
				String start = mPrefs.getString("pmHoursStart", "08") + ":" + mPrefs.getString("pmMinsStart", "00");
				String stop = mPrefs.getString("pmHoursStop", "17") + ":" + mPrefs.getString("pmMinsStop", "00");
				
				ArrayList<Integer> days = new ArrayList<Integer>();
				
				for (int i = 0; i < 7; i++) {
					if (mPrefs.getBoolean("pmday" + i, false))
						days.add(i);
				}
				
				String dayStr = genGroupString(days);
				
				text = dayStr + "; " + start + " - " + stop;
			} else if (name.equals(TASKKILLER)) {
				state = mPrefs.getBoolean(name, false);
				icon = R.drawable.logo_free;
				title = context.getString(R.string.tktitle);
				
				int mode = mPrefs.getInt("taskKillerImportance", 1);
				
				if (mode == 3)
					text = context.getString(R.string.agressive);
				else if (mode == 2)
					text = context.getString(R.string.normal);
				else if (mode == 1)
					text = context.getString(R.string.safe);
				
				CharSequence[] items = {context.getText(R.string.tkSchedule), "5 min", "15 min", "30 min", "60 mins"};
				
	       	    int frequency = mPrefs.getInt("taskKillerFrequency", 0);
				
	       	    text += "; " + items[frequency];
			} else if (name.equals(CHECKTRAFFIC)) {
				state = mPrefs.getBoolean(name, false);
				icon = R.drawable.logo_free;
				title = context.getString(R.string.check_transfer_title);
				
				// check_Traffic_duration is in seconds, default 3.
				int mode = mPrefs.getInt("check_Traffic_duration", 3);

				text =  mode + " sec";
				
			} else if (name.equals(WHITELIST)) {
				state = mPrefs.getBoolean(name, false);
				icon = R.drawable.logo_free;
				title = context.getString(R.string.white_list_title);
				
				Map<String, Boolean> map = (Map<String, Boolean>) whitelist.getAll();
				int size = 0;
				for (boolean on : map.values()) {
		            if (on)
		            	size++;
		        }
				
				text = size + " app(s)";
			}
			
			SummaryEntry entry = new SummaryEntry(name, icon, title, text, state);
			list.add(entry);
		}
		
		
		return list;
	}
	
	/**
	 * Turns a sorted list of day indexes into a short label, using the first two letters of each
	 * day string looked up as R.string.day1 + index, so day1 to day7 must be consecutive resource
	 * ids. Fewer than three days are listed one by one, all seven become a first-to-last range,
	 * and other sets are split into runs of consecutive days. An empty list gives an empty string.
	 */
	String genGroupString(ArrayList<Integer> days) {
		String out = "";
		
		if (days.size() < 3) { //Montag, Mittwoch + Samstag
			for (int i : days) {
				out += context.getText(R.string.day1+i).toString().substring(0, 2) + ", ";
			}
		} else if (days.size() == 7) { //Täglich
			out += context.getText(R.string.day1).toString().substring(0, 2) + " - ";
			out += context.getText(R.string.day7).toString().substring(0, 2);
		} else {
			int pos = 0;
			
			// Example with days [0, 1, 2, 4]: getNext(0) returns (0, 2), written as the range day1
			// to day3. The inner loop finds value 2 at index 2 and sets pos to 3. getNext(3)
			// returns (4, 4), written alone, pos becomes 4 and the loop ends with "day1 - day3,
			// day5, ".
			do {
				Pair<Integer, Integer> pair = getNext(pos, days);
				
				if (pair.first == pair.second) { //Montag, Mittwoch, Freitag
					out += context.getText(R.string.day1+pair.first).toString().substring(0, 2) + ", ";
				} else if (pair.first+1 == pair.second) { //Montag, Dienstag, Donnerstag  = Montag, Dienstag, Donnerstag
					out += context.getText(R.string.day1+pair.first).toString().substring(0, 2) + ", ";
					out += context.getText(R.string.day1+pair.second).toString().substring(0, 2) + ", ";
				} else { //Montag, Dienstag, Mittwoch, Donnerstag = Montag - Donnerstag
					out += context.getText(R.string.day1+pair.first).toString().substring(0, 2) + " - ";
					out += context.getText(R.string.day1+pair.second).toString().substring(0, 2) + ", ";
				}
				
				// Moves pos just past the end of the run by searching for the run's last value
				// from pos onward. Values are unique because each day is added at most once.
				for (int i = pos; i < days.size(); i++) {
					if (days.get(i) == pair.second) {
						pos = i+1;
						break;
					}
				}
			} while (pos < days.size());
		}
		
		// Drops the separator left after the last item.
		if (out.endsWith(", "))
			out = out.substring(0, out.length()-2);
		
		return out;
	}
	
	/**
	 * Returns the value at start and the last value of the run of consecutive integers that begins
	 * there. For example, [1, 2, 3, 5] with start 0 gives (1, 3). start must be a valid index.
	 */
	Pair<Integer, Integer> getNext(int start, ArrayList<Integer> days) {
		int startContent = days.get(start);
		
		int lastCheckedContent = startContent;
		
		for (int i = start+1; i < days.size(); i++) {
			if (lastCheckedContent+1 == days.get(i)) {
				lastCheckedContent = days.get(i);
			} else {
				break;
			}
		}
		
		return new Pair<Integer, Integer>(startContent, lastCheckedContent);
	}
	
	@Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		for (String name : toRefreshByChange) {
			if (key.equals(name)) {
				if (key.equals(REBOOT)) {
					cbBoot.setChecked(mPrefs.getBoolean(REBOOT, true));
				}
				
				if (key.equals(USB)) {
					cbUSB.setChecked(mPrefs.getBoolean(USB, false));
				}
				
				if (key.equals(SYNC)) {
					cbSync.setChecked(mPrefs.getBoolean(SYNC, false));
				}
				
				if (key.equals(LOWBAT)) {
					String text = context.getString(R.string.lowBatTitle);
					
					boolean boolLowBat = mPrefs.getBoolean(LOWBAT, false);
					if (boolLowBat) {
						text += ": <" + mPrefs.getInt("lowBatPerc", 15) + "%";
					}
					
					cbLB.setChecked(boolLowBat);
					tvLowBattery.setText(text);
				}

        		
        		// Any of these changes means the settings may differ from the loaded file, so the
        		// saved profile name is cleared.
        		editor.putString("current_profile", empty);
		    	editor.commit();
        		
		    	// Setting lastStart just before setSelection makes onItemSelected ignore the
		    	// resulting event, because it falls inside the one-second window.
		    	lastStart = System.currentTimeMillis();
        		profiles_spinner.setSelection(findProfile());
        
        		// Stops after the first match, since the keys in the list are distinct.
        		break;
			}
		}
    }
	
	/**
	 * Maps the current settings to a spinner index: 1 Balanced, 2 Max Internet, 3 Max Battery
	 * Life, 4 Custom. A preset matches only if stop, stand-by and start are all on (missing keys
	 * count as on here). The start trigger must be the one setProfile picks: 1 if the named
	 * package is installed, 2 if not. The delay, interval and duration must also equal the
	 * preset's values; for example, 15, 30 and 60 give 1.
	 */
	int findProfile() {
		int out = 4;
		
		boolean stopInet = mPrefs.getBoolean(STOP_INTERNET, true);
		
		if (!stopInet) {
			out = 4;
		} else if (!mPrefs.getBoolean(STANDBY, true)) {
			out = 4;
		} else if (!mPrefs.getBoolean(START_INTERNET, true)) {
			out = 4;
		} else if (mPrefs.getInt("startOnScreenOn", 2) == 3) {
			out = 4;
		} else if (!((AppExists("com.jiubang.goscreenlock") & mPrefs.getInt("startOnScreenOn", 2) == 1) || (!AppExists("com.jiubang.goscreenlock") & mPrefs.getInt("startOnScreenOn", 2) == 2))) {
			out = 4;
		} else if (((mPrefs.getInt("S_Off_startOnScreenOn", 15) == 60) &
				(mPrefs.getInt("S_Off_Interval", 30) == 5)) &
				(mPrefs.getInt("S_Off_Duration", 30) == 180)) {
			out = 2;
		} else if (((mPrefs.getInt("S_Off_startOnScreenOn", 15) == 15) &
				(mPrefs.getInt("S_Off_Interval", 30) == 30)) &
				(mPrefs.getInt("S_Off_Duration", 30) == 60)) {
			out = 1;
		} else if (((mPrefs.getInt("S_Off_startOnScreenOn", 15) == 0) &
				(mPrefs.getInt("S_Off_Interval", 30) == 60)) &
				(mPrefs.getInt("S_Off_Duration", 30) == 30)) {
			out = 3;
		} else {
			out = 4;
		}
		
		return out;
	}
	
	/**
	 * Returns true when the package manager knows the package. NameNotFoundException is the
	 * not-installed case and gives false.
	 */
	boolean AppExists(String AppPackage) {
		PackageManager packman = context.getPackageManager();                    
		boolean app_installed = false;
		try {
			packman.getPackageInfo(AppPackage, PackageManager.GET_ACTIVITIES);
			
			app_installed = true;
		} catch (NameNotFoundException e) {
			
		}
		
		return app_installed;
	}
	
	/**
	 * Writes preset 1 (Balanced: interval 30, duration 60, delay 15), 2 (Max Internet: 5, 180, 60)
	 * or 3 (Max Battery Life: 60, 30, 0), so that findProfile later recognises it. Any other
	 * number only sets the shared flags. The start trigger follows the same package check as
	 * findProfile.
	 */
	void setProfile(int profile) {
		editor.putBoolean("stopInternet", true);
	    editor.putBoolean(START_INTERNET, true);
	    editor.putBoolean(STANDBY, true);
	    
	    if (!AppExists("com.jiubang.goscreenlock")) {
	    	editor.putInt("startOnScreenOn", 2);
	    } else {
	    	editor.putInt("startOnScreenOn", 1);
	    }
	    
	    if (profile == 2) { //Max internet
		    editor.putInt("S_Off_Interval", 5);
		    editor.putInt("S_Off_Duration", 180);
		    editor.putInt("S_Off_startOnScreenOn", 60);
	    } else if (profile == 1) { //Balanced
			editor.putInt("S_Off_Interval", 30);
		    editor.putInt("S_Off_Duration", 60);
		    editor.putInt("S_Off_startOnScreenOn", 15);
	    } else if (profile == 3) {
			editor.putInt("S_Off_Interval", 60);
		    editor.putInt("S_Off_Duration", 30);
		    editor.putInt("S_Off_startOnScreenOn", 0);
	    }
	    
	    //in mainPrefs eintragen, das es nun keine ausgewaehlte Config Datei mehr gibt
	    editor.putString("current_profile", empty);
	    // This commit calls onSharedPreferenceChanged for each changed key that is in
	    // toRefreshByChange, which selects the spinner item again through findProfile.
	    editor.commit();
	}
	
	/**
	 * The five fixed spinner entries. Their positions 0 to 4 are the indexes that onItemSelected,
	 * findProfile and getDropDownView rely on, and saved profiles follow from index 5.
	 */
	List<Profile> getDefaults() {
		
		List<Profile> items = new ArrayList<Profile>();
		
		items.add(new Profile("Save current settings...", true, "", 0, 0));
		items.add(new Profile("Balanced", true, "", 0, 0));
		items.add(new Profile("Max Internet", true, "", 0, 0));
		items.add(new Profile("Max Battery Life", true, "", 0, 0));
		items.add(new Profile("Custom", true, "", 0, 0));
		
		return items;
	}
	
	/**
	 * Lists every file in the InternetCommander folder on external storage except the whitelist
	 * companions, with its path, modification time and size. The folder is created when missing,
	 * which saveCurrentProfile needs because it only writes into an existing folder. The order
	 * follows File.list, which is unsorted.
	 */
	List<Profile> getSavedProfiles() {
		
		List<Profile> items = new ArrayList<Profile>();
		
		File sdcard = Environment.getExternalStorageDirectory();
		if (sdcard.exists()) {
        	File mainFolder = new File(sdcard.getAbsolutePath() + "/InternetCommander/");
        	
        	if (mainFolder.exists()) {
        		if (mainFolder.list().length != 0) {
        			for (String fileName : mainFolder.list()) {
         		        if (!fileName.endsWith("_whitelist")) {
         		        	String path = mainFolder + "/" + fileName;
         		        	File f = new File(path);
         		        	
         					items.add(new Profile(fileName, false, path, f.lastModified(), f.length()));
         		        }
         		    }
				}
			} else {
				mainFolder.mkdir();
			}
		}
		
		return items;
	}
	
	/**
	 * Reads a text file line by line and ends each line with a newline, so a file with the lines
	 * "a" and "b" gives "a\nb\n". On a read failure it shows a toast and returns null, and both
	 * callers stop when they get null.
	 */
	static String readFile(String filePath) {
        String aBuffer = "";
        try {
           File myFile = new File(filePath);
           FileInputStream fIn = new FileInputStream(myFile);
           BufferedReader myReader = new BufferedReader(
                    new InputStreamReader(fIn));
           String aDataRow = "";
           while ((aDataRow = myReader.readLine()) != null) {
              aBuffer += aDataRow + "\n";
           }
           myReader.close();
        } catch (FileNotFoundException e) {
        	Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
        	return null;
        } catch (IOException e) {
           Toast.makeText(context, "Error: " + e.getMessage(), Toast.LENGTH_LONG)
                    .show();
           e.printStackTrace();
           return null;
        }
        
        return aBuffer;
     }
	
	@SuppressLint("InlinedApi")
	static void setProfile(String profileName, boolean mainPrefs) {
		File sdcard = Environment.getExternalStorageDirectory();	
		File file;
		if (mainPrefs)
			file = new File(sdcard.getAbsolutePath() + "/InternetCommander/" + profileName);
		else 
			file = new File(sdcard.getAbsolutePath() + "/InternetCommander/" + profileName + "_whitelist");
		
		if (file.exists()) {
			String settings = readFile(file.getAbsolutePath());
			// An unreadable profile leaves the current settings as they are.
			if (settings == null)
				return;
			
			try
	         {
	            // The parent of getFilesDir is the app's data directory, which also holds
	            // shared_prefs.
	            String dir = context.getFilesDir().getParent();
	            File myFile;
	            if (mainPrefs)
	            	myFile = new File(dir + "/shared_prefs/InternetTimer.xml");
	            else
	            	myFile = new File(dir + "/shared_prefs/whitelist.xml");
	            
	            // Only the main file is deleted first. The whitelist file is truncated by
	            // FileOutputStream instead.
	            if (myFile.exists() && mainPrefs)
	            	myFile.delete();
	            	
	         	myFile.createNewFile();
	            FileOutputStream fOut = new FileOutputStream(myFile);
	            OutputStreamWriter myOutWriter = 
	                                    new OutputStreamWriter(fOut);
	            
	            myOutWriter.write(settings);
	           
	            myOutWriter.close();
	           
	            fOut.close();
	            
	            if (mainPrefs) {
	            	mPrefs = context.getSharedPreferences("InternetTimer", Context.MODE_MULTI_PROCESS);
	                editor = mPrefs.edit();
	            }
	        }
	        catch (IOException e)
	        {
	        	Toast.makeText(context, "ERROR " + e.getMessage(), Toast.LENGTH_LONG).show();
	            e.printStackTrace();
	        }
		} else if (!profileName.equals("empty") && !file.getName().endsWith("_whitelist")){
			Toast.makeText(context, "File do not exist " + file.getAbsolutePath(), Toast.LENGTH_LONG).show();
		} else if (!file.getName().endsWith("_whitelist")) {
			Toast.makeText(context, "That is no Profile!!!", Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Builds the default name offered in the save dialog from the current local time: day, month,
	 * four-digit year, an underscore, then hours, minutes and seconds, all zero-padded.
	 */
	static String getCurrentTime() {
		Date date = new Date();
		SimpleDateFormat df = new SimpleDateFormat("ddMMyyyy_HHmmss");
		return df.format(date);
	}
	
	/**
	 * Deletes a saved profile and, if present, its whitelist companion. Because of &&, the
	 * companion is only tried when the main file was deleted, and the result is true only when
	 * every attempted delete succeeded.
	 */
	static boolean deleteProfile(String name) {
		File sdcard = Environment.getExternalStorageDirectory();	
		File f = new File(sdcard.getAbsolutePath() + "/InternetCommander/" + name);
		File f2 = new File(sdcard.getAbsolutePath() + "/InternetCommander/" + name + "_whitelist");
		
		if (f2.exists())
			return f.delete() && f2.delete();
		else 
			return f.delete();
	}
	
	@SuppressLint("InlinedApi")
	void loadProfile(String profileName) {
		if (!profileName.equals("")) {
			// disconnect_time is read before the copy and written back afterwards, so loading
			// keeps the current value instead of the one in the file. It defaults to now.
			long unpluggedTime = mPrefs.getLong("disconnect_time", System.currentTimeMillis());
			
			setProfile(profileName, true);
			setProfile(profileName, false);
			
			editor.commit();
			
			mPrefs = context.getApplicationContext().getSharedPreferences("InternetTimer", Context.MODE_MULTI_PROCESS);
			editor = mPrefs.edit();
			
			editor.putString("current_profile", profileName);
			editor.putLong("disconnect_time", unpluggedTime);
		
			// When the loaded settings lack this flag or have it set, all seven days of night mode
			// are switched on and the flag is cleared. Peak mode below follows the same rule.
			if (mPrefs.getBoolean("nmDaysFirstTime", true)) {
				for (int i = 0; i < 7; i++) {
					editor.putBoolean("nmday" + i, true);
		    	}
		    	editor.putBoolean("nmDaysFirstTime", false);
		    	editor.commit();
	    	}
			if (mPrefs.getBoolean("pmDaysFirstTime", true)) {
				for (int i = 0; i < 7; i++) {
					editor.putBoolean("pmday" + i, true);
		    	}
		    	editor.putBoolean("pmDaysFirstTime", false);
		    	editor.commit();
	    	}
		
			// Stores the installed version code under changeLog, replacing whatever the loaded
			// file held.
			editor.putInt("changeLog", getVersion());
			editor.commit();
			
			InternetTimerActivity.refresh();
			if (isServiceRunning()) {
				final Intent i = new Intent(context, ReceiverService.class);
				context.stopService(i);
				context.startService(i);
			}
		}
	}
	
	/**
	 * Returns this app's versionCode, or 0 if the package manager cannot find it.
	 */
	public int getVersion() {
		int v = 0;
		try {
			v = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (NameNotFoundException e) {
		}
		return v;
	}
	
	/**
	 * Scans all running services for ReceiverService by class name. The name is a string literal,
	 * so a rename of that class must be mirrored here.
	 */
	private static boolean isServiceRunning() {
	    ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
	    for (RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	        if ("de.zalnoria.internetcom.ReceiverService".equals(service.service.getClassName())) {
	            return true;
	        }
	    }
	    return false;
	}
	
	/**
	 * Asks for a name, prefilled with the current time and selected so typing replaces it. Save
	 * writes the backup, records the name as current_profile and restarts the service if it is
	 * running. Dismissing with the back key rebuilds the spinner so it no longer shows the Save
	 * entry.
	 */
	void profileSaveAlertDialog() {
		
		AlertDialog.Builder alert = new AlertDialog.Builder(context);

		alert.setTitle("Profile Name");

		// Set an EditText view to get user input 
		final EditText et = new EditText(context);
		et.setText(getCurrentTime());
		et.requestFocus();
		et.setSelectAllOnFocus(true);

		alert.setView(et);
		
		alert.setOnCancelListener(new OnCancelListener() {			
			@Override
			public void onCancel(DialogInterface dialog) {
				refreshAdapter();
			}
		});

		alert.setPositiveButton("Save", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// The backup is only written if the folder already exists.
				saveCurrentProfile(et.getText().toString(), true);
				
		    	// This commit reaches the change listener, but current_profile is not in
		    	// toRefreshByChange, so the name is kept.
		    	editor.putString("current_profile", et.getText().toString());
		    	editor.commit();
		    	
		    	InternetTimerActivity.refresh();
		    	if (isServiceRunning()) {
		    		final Intent i = new Intent(context, ReceiverService.class);
					context.stopService(i);
					context.startService(i);
		    	}
			}
		});

		alert.setNegativeButton(context.getText(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});

		AlertDialog alertOut = alert.create();
		
		alertOut.show();
	}
	
	/**
	 * Copies the app's preference XML into the InternetCommander folder under the given name. With
	 * mainPrefs true it then calls itself once with false to copy whitelist.xml as name +
	 * "_whitelist", which is skipped if the app has no whitelist file. Nothing is written when the
	 * folder is missing, and each successful write shows its own toast.
	 */
	static void saveCurrentProfile(String name, boolean mainPrefs) {
		try {
	    	File sdcard = Environment.getExternalStorageDirectory();
	    	File mainFolder = new File(sdcard.getAbsolutePath() + "/InternetCommander/");
	    	
	    	if (mainFolder.exists()) {
	    		String settings;
	    		File myFile;
	    		String filesDir = context.getFilesDir().toString();
	    		
	    		// Removes the last five characters, the "files" segment, turning a path such as
	    		// /data/data/pkg/files into /data/data/pkg/ so that shared_prefs can be appended.
	    		filesDir = filesDir.substring(0, filesDir.length()-5);
	    		
	    		if (mainPrefs) {
	    			settings = readFile(filesDir + "shared_prefs/InternetTimer.xml");
			  		myFile = new File(mainFolder.getAbsolutePath() + "/" + name);
	    		}
	    		else {
	    			if (new File(filesDir + "shared_prefs/whitelist.xml").exists()) {
			    		settings = readFile(filesDir + "shared_prefs/whitelist.xml");
				  		myFile = new File(mainFolder.getAbsolutePath() + "/" + name + "_whitelist");
	    			} else {
	    				return;
	    			}
	    		}
	    		if (settings == null)
	    			return;
		  		
		  		myFile.createNewFile();
		  		
		  		FileOutputStream fOut = new FileOutputStream(myFile);
		  		OutputStreamWriter myOutWriter = 
		  		                        new OutputStreamWriter(fOut);
		  		myOutWriter.append(settings);
		  		
		  		myOutWriter.close();
		  		
		  		fOut.close();
		  		
		  		if (mainPrefs)
		  			saveCurrentProfile(name, false);
		  		
		  		Toast.makeText(context, "Profile " + name + " is saved.", Toast.LENGTH_LONG).show();
	    	}
	  		
	  	} catch (IOException e) {
	  		Toast.makeText(context, "ERROR" + e.getMessage(), Toast.LENGTH_LONG).show();	 
	  	} 	
	}
	
	/**
	 * One spinner entry. defaultProfile marks the five fixed entries, and path, date (modification
	 * time in milliseconds) and size are only set for saved files.
	 */
	public class Profile {
		public String profileName;
		public boolean defaultProfile;
		public String path;
		
		public long date, size;
		
		public Profile(String profileName, boolean defaultProfile, String path, long date, long size) {
			this.profileName = profileName;
			this.defaultProfile = defaultProfile;
			this.path = path;
			
			this.date = date;
			this.size = size;
		}
	}
	
	/**
	 * Selection events are ignored until one second after this time. refreshAdapter and the change
	 * listener move it forward so their own setSelection calls do not count as user choices.
	 */
	long lastStart = System.currentTimeMillis();	
	
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int item, long id) {
		// Example: refreshAdapter sets lastStart to now + 1000, so events in the next two seconds
		// are dropped.
		if (lastStart + 1000 > System.currentTimeMillis()) {
			return;
		}
		
		if (item == 0) {
			profileSaveAlertDialog();
		} else if (item >= 1 && item <= 3) { //1 - 3 fuer default Profile
			setProfile(item);
			InternetTimerActivity.refresh();
			if (isServiceRunning()) {
				final Intent i = new Intent(context, ReceiverService.class);
				context.stopService(i);
				context.startService(i);
			}
		} else if (item == 4) {
			Toast.makeText(context, "No choosable Profile", Toast.LENGTH_LONG).show();
			refreshAdapter();
		} else {
			// The profile name comes from the selected row's text, which getView sets to the
			// profile name.
			final String profile = ((TextView) view).getText().toString();
			
			final CharSequence[] items = {"Load", "Delete"};

			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			
			builder.setOnCancelListener(new OnCancelListener() {			
				@Override
				public void onCancel(DialogInterface dialog) {
					refreshAdapter();
				}
			});
			
			builder.setTitle(profile);
			
			builder.setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					if (item == 0) {
						loadProfile(profile);
					} else if (item == 1) {
						// After a delete the settings no longer belong to any saved file, so
						// current_profile is reset before the list is rebuilt.
						deleteProfile(profile);
						
						editor.putString("current_profile", empty);
						editor.commit();
						
						refreshAdapter();
					}
				}
			});
			
			AlertDialog alert = builder.create();
			alert.show();
		}
		
		// Recorded after handling, so another selection within one second is ignored.
		lastStart = System.currentTimeMillis();
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		
	}
	
	/**
	 * Rebuilds the spinner from the five fixed entries followed by the saved files, then selects
	 * the entry that matches the settings. With a stored profile name or a Custom match, the saved
	 * file with that name is selected at index i + 5. If no file matches, the loop leaves Custom
	 * (4) selected, and with no saved files the selection is not changed. Otherwise the preset
	 * index from findProfile is used.
	 */
	void refreshAdapter() {
		List<Profile> saved_profiles;
		
		lastStart = System.currentTimeMillis();
		
		final List<Profile> profile_list = getDefaults();
		saved_profiles = getSavedProfiles();
		
		profile_list.addAll(saved_profiles);
		
		// getView shows the name centred with no background. getDropDownView adds an icon for the
		// fixed entries and a modification date for saved files.
		ArrayAdapter<Profile> adapter = new ArrayAdapter<Profile>(context, android.R.layout.simple_spinner_item, profile_list) {
			@Override
            public View getView(int position, View convertView, ViewGroup parent) {
				View v = super.getView(position, convertView, parent);
				
				((TextView) v).setGravity(Gravity.CENTER);
				
				
				if (android.os.Build.VERSION.SDK_INT <= 10)
					((TextView) v).setTextColor(Color.BLACK);
				
				((TextView) v).setBackgroundColor(0);
				((TextView) v).setText(profile_list.get(position).profileName);
				
					
				return v;
			}
			
			@Override
		    public View getDropDownView(final int position, View convertView,ViewGroup parent) {
		        View row = convertView;
		        
		        // Inflates a row only when no recycled view is passed in.
		        if (row == null) {
		            LayoutInflater inflater = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
		            row = inflater.inflate(R.layout.spinner_dropdown_item, parent, false);
		        }

		        TextView profile = (TextView) row.findViewById(R.id.spinner_profile);
				TextView time = (TextView) row.findViewById(R.id.spinner_time);
				ImageView img = (ImageView) row.findViewById(R.id.spinner_img);
				
				SummaryView.Profile p = profile_list.get(position);
						
				profile.setText(p.profileName);
				
				if (!p.defaultProfile) {
					img.setVisibility(View.GONE);
					
					SimpleDateFormat ft = new SimpleDateFormat ("dd.MM.yyyy");
					Date d = new Date(p.date);
					
					time.setText(ft.format(d));
				} else {
					time.setVisibility(View.GONE);
					
					switch (position) {
					case 0:
						img.setImageResource(R.drawable.content_save);
						break;
					case 1:
						img.setImageResource(R.drawable.balanced);						
						break;
					case 2:
						img.setImageResource(R.drawable.max_inet);						
						break;
					case 3:
						img.setImageResource(R.drawable.max_battery);						
						break;
					case 4:
						img.setImageResource(R.drawable.custom);
						// The Custom row is disabled so it cannot be tapped in the drop-down list.
						row.setClickable(false);
						row.setEnabled(false);
						break;
					}
				}
				
				row.setBackgroundColor(Color.argb(128, 48, 48, 48));
		        
		        return row;
		    }
		};
		
		profiles_spinner.setAdapter(adapter);
		
		String profile_name_in_settings = mPrefs.getString("current_profile", empty); // name des gewaehlten Profils auslesen
		
		int profileItem = findProfile(); //passendes default Profile
		
		// Set one second ahead so that the setSelection calls below, and the events the spinner
		// posts for them, fall inside the ignore window of onItemSelected.
		lastStart = System.currentTimeMillis() + 1000;
		
		if (profileItem >= 4 || !profile_name_in_settings.equals(empty)) { //Benutzerdefinierte Profile
			
			//wenn gespeicherte Profile vorhanden sind
			for (int i = 0; i < saved_profiles.size(); i++) {
				if (saved_profiles.get(i).profileName.equals(profile_name_in_settings)) { //gewaehltes Profile aus liste auswaehlen
					// Saved profiles come after the five fixed entries, so list index i is spinner
					// index i + 5.
					profiles_spinner.setSelection((i + 4 + 1));
					return;
				} else {
					profiles_spinner.setSelection(4);
				}
			}
		} else {
			profiles_spinner.setSelection(profileItem); //Standard Profile, index: 1-3
		}
	}
}
