/*
 * Builds and drives a settings page inside a ViewPager that holds the night mode, peak mode,
 * traffic check, whitelist and task killer controls, along with the dialogs that edit their
 * schedules. All state lives in static fields and in the multi-process SharedPreferences file
 * "InternetTimer". A click reads a preference, writes the new value through the one shared editor,
 * commits it, and then redraws the affected controls from the stored preferences. While
 * ReceiverService is running, changes are passed on in three ways: an explicit broadcast to
 * ScreenReceiver, writes to ScreenReceiver's static flags, or a restart of ReceiverService with a
 * refresh extra. Schedules are kept as zero-padded hour and minute strings plus per-day booleans,
 * under keys built from a mode prefix (nm or pm), an optional "we" part and a day index 0–6. The
 * constructor must run first and initLayout second, because every view field is filled only there.
 */
package de.zalnoria.gui;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.Settings;
import android.provider.Settings.SettingNotFoundException;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import de.zalnoria.internetcom.InternetTimerActivity;
import de.zalnoria.internetcom.NightMode;
import de.zalnoria.internetcom.PeakMode;
import de.zalnoria.internetcom.R;
import de.zalnoria.internetcom.ReceiverService;
import de.zalnoria.internetcom.ScreenReceiver;
import de.zalnoria.utils.MyLogger;
import de.zalnoria.utils.Util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.NumericWheelAdapter;

/**
 * Registers itself as the click and long-click listener of every control it binds, so onClick and
 * onLongClick tell the controls apart only by view id.
 */
public class ProView extends BounceScrollView implements OnClickListener,
		OnLongClickListener {

	static MyToggleButton bLogOn;
	static Button NMweekend, PMweekend;
	private static Button bTaskKillerWhiteList;
	public static BounceScrollView proLayout;
	static View pager;
	private static TextView tvTkMode;
	private static Button bTaskKillerLevelSafe, bTaskKillerLevelNormal, bTaskKillerLevelAgressive, bTaskKillerFrequency;
	private static MyToggleButton bTaskKillerOnOff;
	/**
	 * Shared by every instance and every static helper. Each constructor call replaces it with the
	 * newest context, so dialogs and toasts use whichever context was passed last.
	 */
	static Context context = null;
	/**
	 * Opened once, on the first construction, and reused everywhere. Every method puts values
	 * through this single editor, so any commit also stores values another method has put but not
	 * yet committed.
	 */
	static SharedPreferences mPrefs;
	static Editor editor;
	static TextView NMText;
	static MyToggleButton bVibrationOn;
	static TextView NMTitle, tvCheckTrafficTitle, tvNightModeTiming,
			tvWhiteList, tvPeakModeTiming, tvPeakMode1, tvPeakModeText,
			tvNMweekendDays, tvNMweekTime, tvNMweekendTime,
			tvPMweekendDays, tvPMweekTime, tvPMweekendTime;

	static ImageView bNMData, bNMBluetoothYes, bNMWifi, bFmYes, bPeakModeThreeG,
			bPeakModeWiFi, bPeakModeBluetooth;
	static MyToggleButton bCheck_Transfer_On, bWhiteListOnOff;
	static Button bStartPeakMode, bStartNightMode;
	static Button bWhiteListChoose, bBalanced;
	static MyToggleButton bPeakModeOn, NightModeOn;

	static TableLayout tbPM, tbNM;
	static RelativeLayout nmButtonsLL, pmButtonsLL;
	static LinearLayout llNightMode, llPeakMode1, llPeakMode2;
	private static TextView tvTK1, tvTK2, tvTK4, tvTK5;
	private static LinearLayout llTK3, llTK6;
	private static TextView tkModeText;

	static Button profileMaxInternet, profileMaxBattery, prifileCustom, notifStandard,
			notifNone;
	static TextView alertText1, alertText2;
	/**
	 * Counts views shown by the staggered show/hide runnables. The last view of each group resets
	 * it to zero, so it never grows beyond one group's size.
	 */
	int currentBUttonsCounter = 0;
	private static MyToggleButton bLowBatOn;

	/**
	 * Gives the 30 ms buzz at the end of every onClick.
	 */
	static Vibrator vibrator;
	/**
	 * Shown while the airplane mode test runs and dismissed by fmTest.
	 */
	static ProgressDialog progressDialog;
	static Button okButton;

	/**
	 * Static state is built only on the first construction, guarded by firstTime; later
	 * constructions only replace context and pager. MODE_MULTI_PROCESS makes the preferences
	 * reload from disk after the file has been changed by another process.
	 */
	@SuppressLint("InlinedApi")
	public ProView(Context context, View pager) {
		super(context);

		ProView.context = context;
		ProView.pager = pager;

		if (firstTime) {
			mPrefs = context.getSharedPreferences("InternetTimer",
					Context.MODE_MULTI_PROCESS);
			editor = mPrefs.edit();
			vibrator = (Vibrator) context
					.getSystemService(Context.VIBRATOR_SERVICE);

			firstTime = false;

			// The flag reads true when absent, so firstWeekend seeds the weekend schedules exactly
			// once; firstWeekend clears the flag itself.
			if (mPrefs.getBoolean("firstWeekend", true)) {
				firstWeekend();
			}
		}
	}


	/**
	 * Created with the no-argument Handler constructor, so it posts to the looper of the thread
	 * that first initialised ProView. The staggered visibility changes and the airplane test run
	 * on it.
	 */
	static Handler taskHandler = new Handler();

	/**
	 * Scans the running services for ReceiverService by its fully qualified class name. Returns
	 * true at the first match and false when no entry matches, including when the list is empty.
	 * Callers use it to decide whether a change must also be pushed to the service.
	 */
	private static boolean isServiceRunning() {
		ActivityManager manager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		for (RunningServiceInfo service : manager
				.getRunningServices(Integer.MAX_VALUE)) {
			if ("de.zalnoria.internetcom.ReceiverService".equals(service.service
					.getClassName())) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void onClick(View v) {

		// Every branch uses the same gate: if InternetTimerActivity.proEnabled is false, only a
		// short toast is shown and no preference changes. An id that matches no branch falls
		// straight through to the commit and the vibration at the end.
		if (v.getId() == R.id.start_night_mode) {
			if (InternetTimerActivity.proEnabled)
				LoadTimePicker("nm", false, "");
			else
				Toast.makeText(context, "Only available in Pro Version",
						Toast.LENGTH_SHORT).show();
		} else if (v.getId() == R.id.nm_weekend_button) {

			if (InternetTimerActivity.proEnabled)
				LoadTimePicker("nm", false, "we");
			else
				Toast.makeText(context, "Only available in Pro Version",
						Toast.LENGTH_SHORT).show();
		} else if (v.getId() == R.id.checkTransferOnOff) {
			// Switching off happens here directly. Switching on is left to CheckTrafficAlert,
			// which sets the flag and the toggle only when its OK button is pressed.
			if (InternetTimerActivity.proEnabled) {
				boolean check_transfer = mPrefs.getBoolean("check_transfer",
						false);
				if (check_transfer) {
					editor.putBoolean("check_transfer", false);
					bCheck_Transfer_On.setOn(v, false, true);
					tvCheckTrafficTitle.setText("" + context.getText(R.string.check_transfer_title));
				} else
					CheckTrafficAlert();
				editor.commit();
			} else
				Toast.makeText(context, "Only available in Pro Version",
						Toast.LENGTH_SHORT).show();
		}

		else if (v.getId() == R.id.bWhiteListOnOff) {
			if (InternetTimerActivity.proEnabled) {
				boolean whiteListOnOff = mPrefs.getBoolean("whiteListOnOff",
						false);
				if (whiteListOnOff) {
					editor.putBoolean("whiteListOnOff", false);
					bWhiteListOnOff.setOn(v, false, true);
					bWhiteListChoose.setEnabled(false);
					bWhiteListChoose.setVisibility(View.GONE);
					tvWhiteList.setVisibility(View.GONE);
					bWhiteListChoose.setTextColor(Color.GRAY);
				} else {
					bWhiteListOnOff.setOn(v, true, true);
					editor.putBoolean("whiteListOnOff", true);
					bWhiteListChoose.setEnabled(true);
					bWhiteListChoose.setTextColor(Color.BLACK);
					bWhiteListChoose.setVisibility(View.VISIBLE);
					tvWhiteList.setVisibility(View.VISIBLE);
					// The scroll to the bottom is posted 100 ms later, after the chooser button
					// and its title have just been made visible, so the page scrolls to where they
					// now sit.
					v.postDelayed(new Runnable() {
						@Override
						public void run() {
							proLayout.fullScroll(ScrollView.FOCUS_DOWN);
						}
					}, 100);
				}
				editor.commit();
			} else
				Toast.makeText(context, "Only available in Pro Version",
						Toast.LENGTH_SHORT).show();
		}

		else if (v.getId() == R.id.whiteListChooseButton) {
			if (InternetTimerActivity.proEnabled) {
				AppsDialog appsDialog = new AppsDialog(context, "whitelist",
						true, false);
				appsDialog.showAppsList();
			} else
				Toast.makeText(context, "Only available in Pro Version",
						Toast.LENGTH_SHORT).show();
		}

		else if (v.getId() == R.id.nmMobileData) {
			if (InternetTimerActivity.proEnabled) {
				// Flips the stored flag (false when absent), then redraws every Pro control from
				// preferences rather than just this icon.
				editor.putBoolean("NMnoInternet", !mPrefs.getBoolean(
						"NMnoInternet", false));
				editor.commit();
				setProViewButtonColors(false, false);
			} else
				Toast.makeText(context, "Only available in Pro Version",
						Toast.LENGTH_SHORT).show();
		}

		else if (v.getId() == R.id.taskkilleronoff) {
			if (InternetTimerActivity.proEnabled) {
				boolean taskKillerOnOff = mPrefs.getBoolean("taskKillerOnOff",
						false);

				// The new state is committed before setTaskKillerView reads it back. It is also
				// committed before ScreenReceiver.planTaskKillerSchedule runs, which happens only
				// while the service is up.
				editor.putBoolean("taskKillerOnOff", !taskKillerOnOff);
				editor.commit();
				setTaskKillerView(true);

				if(isServiceRunning()){
					ScreenReceiver.planTaskKillerSchedule();
				}
			} else
				Toast.makeText(context, "Only available in Pro Version",
						Toast.LENGTH_SHORT).show();
		}

		else if (v.getId() == R.id.tkLvlAgressive) {
			if (InternetTimerActivity.proEnabled) {
				// The levels are 3 for aggressive, 2 for normal and 1 for safe.
				// setTKimportanceButtons highlights the button for the stored level.
				editor.putInt("taskKillerImportance", 3);
				editor.commit();
				setTKimportanceButtons();
			} else
				Toast.makeText(context, "Only available in Pro Version",
						Toast.LENGTH_SHORT).show();
		}

		else if (v.getId() == R.id.tkLvlNormal) {
			if (InternetTimerActivity.proEnabled) {
				editor.putInt("taskKillerImportance", 2);
				editor.commit();
				setTKimportanceButtons();
			} else
				Toast.makeText(context, "Only available in Pro Version",
						Toast.LENGTH_SHORT).show();
		}

		else if (v.getId() == R.id.tkLvlSafe) {
			if (InternetTimerActivity.proEnabled) {
				editor.putInt("taskKillerImportance", 1);
				editor.commit();
				setTKimportanceButtons();
			} else
				Toast.makeText(context, "Only available in Pro Version",
						Toast.LENGTH_SHORT).show();
		}
		
		else if (v.getId() == R.id.tkFrequency) {
			if (InternetTimerActivity.proEnabled) {
				TaskKillerFrequencyAlert();
			} else
				Toast.makeText(context, "Only available in Pro Version",
						Toast.LENGTH_SHORT).show();
		}

		else if (v.getId() == R.id.taskkillerapps) {
			if (InternetTimerActivity.proEnabled) {
				AppsDialog appsDialog = new AppsDialog(context, "taskkiller",
						false, true);
				appsDialog.showAppsList();
			} else
				Toast.makeText(context, "Only available in Pro Version",
						Toast.LENGTH_SHORT).show();
		}

		else if (v.getId() == R.id.PMbutton) {
			// Off path: commit, redraw with animation, then, while ReceiverService runs, log,
			// clear ScreenReceiver's peak flags, broadcast and refresh the notification. The
			// commit comes before the broadcast, so the value is already stored when the broadcast
			// goes out.
			if (InternetTimerActivity.proEnabled) {
				boolean peakModeOnOff = mPrefs.getBoolean("peakModeOnOff",
						false);
				if (peakModeOnOff) {
					editor.putBoolean("peakModeOnOff", false);
					editor.commit();

					handlePeakModeButtons(false, true);

					if (isServiceRunning()) {
										
						MyLogger.Log((short) 21, "Peak Mode stopped by user");
						ScreenReceiver.inPeakmode = false;
						ScreenReceiver.peakModeAlreadyManaged = false;
						Intent i = new Intent(context, ScreenReceiver.class);
						i.setAction("dummy");
						context.sendBroadcast(i);
						refreshNotification();
					}
				} else {
					editor.putBoolean("peakModeOnOff", true);
					editor.commit();

					// FirstPeakMode stores the default times and module flags once. It runs before
					// handlePeakModeButtons reads them for display.
					if (mPrefs.getBoolean("peakModeFirstTime", true))
						FirstPeakMode();

					handlePeakModeButtons(true, true);
					if (isServiceRunning()) {
						// When switching on, only peakModeAlreadyManaged is cleared; inPeakmode is
						// not touched on this path.
						ScreenReceiver.peakModeAlreadyManaged = false;
						Intent i = new Intent(context, ScreenReceiver.class);
						i.setAction("dummy");
						context.sendBroadcast(i);
						refreshNotification();
					}
				}
			} else
				Toast.makeText(context, "Only available in Pro Version",
						Toast.LENGTH_SHORT).show();
		}

		else if (v.getId() == R.id.pmMobileData) {
			if (InternetTimerActivity.proEnabled) {
				// Same flip as the night icons, written out as two branches. The read default is
				// false here, while handlePeakModeButtons shows an absent key as on.
				boolean peakMode3g = mPrefs.getBoolean("peakMode3g", false);

				if (peakMode3g == false) {
					editor.putBoolean("peakMode3g", true);
					editor.commit();
					setProViewButtonColors(false, false);
				} else {
					editor.putBoolean("peakMode3g", false);
					editor.commit();
					setProViewButtonColors(false, false);
				}
			} else
				Toast.makeText(context, "Only available in Pro Version",
						Toast.LENGTH_SHORT).show();
		}

		else if (v.getId() == R.id.pmWifi) {
			if (InternetTimerActivity.proEnabled) {
				boolean peakModeWifi = mPrefs.getBoolean("peakModeWifi", false);

				if (peakModeWifi == false) {
					editor.putBoolean("peakModeWifi", true);
					editor.commit();
					setProViewButtonColors(false, false);
				} else {
					editor.putBoolean("peakModeWifi", false);
					editor.commit();
					setProViewButtonColors(false, false);
				}
			} else
				Toast.makeText(context, "Only available in Pro Version",
						Toast.LENGTH_SHORT).show();
		}

		else if (v.getId() == R.id.pmBluetooth) {
			if (InternetTimerActivity.proEnabled) {
				boolean peakModeBluetooth = mPrefs.getBoolean(
						"peakModeBluetooth", false);

				if (peakModeBluetooth == false) {
					editor.putBoolean("peakModeBluetooth", true);
					editor.commit();
					setProViewButtonColors(false, false);
				} else {
					editor.putBoolean("peakModeBluetooth", false);
					editor.commit();
					setProViewButtonColors(false, false);
				}
			} else
				Toast.makeText(context, "Only available in Pro Version",
						Toast.LENGTH_SHORT).show();
		}

		else if (v.getId() == R.id.peakModeTimingStart) {
			if (InternetTimerActivity.proEnabled)
				LoadTimePicker("pm", false, "");
			else
				Toast.makeText(context, "Only available in Pro Version",
						Toast.LENGTH_SHORT).show();
		}

		else if (v.getId() == R.id.pm_weekend_button) {

			if (InternetTimerActivity.proEnabled)
				LoadTimePicker("pm", false, "we");
			else
				Toast.makeText(context, "Only available in Pro Version",
						Toast.LENGTH_SHORT).show();
		}

		else if (v.getId() == R.id.nmBluetooth) {
			if (InternetTimerActivity.proEnabled) {
				editor.putBoolean("NMbluetooth", !mPrefs.getBoolean(
						"NMbluetooth", false));
				editor.commit();
				setProViewButtonColors(false, false);
			} else
				Toast.makeText(context, "Only available in Pro Version",
						Toast.LENGTH_SHORT).show();
		}

		else if (v.getId() == R.id.nmWifi) {
			if (InternetTimerActivity.proEnabled) {
				editor.putBoolean("NMwifi", !mPrefs.getBoolean("NMwifi", false));
				editor.commit();
				setProViewButtonColors(false, false);
			} else
				Toast.makeText(context, "Only available in Pro Version",
						Toast.LENGTH_SHORT).show();
		}

		else if (v.getId() == R.id.nmAirplain) {
			if (InternetTimerActivity.proEnabled) {
				// Turning this on goes through FlightModeAlert, which sets NMfm only from its OK
				// button and only below API 17. Turning it off writes false directly.
				boolean FmYes = mPrefs.getBoolean("NMfm", false);

				if (FmYes == false) {
					FlightModeAlert();
				} else {
					editor.putBoolean("NMfm", false);
					editor.commit();
					setProViewButtonColors(false, false);
				}
			} else
				Toast.makeText(context, "Only available in Pro Version",
						Toast.LENGTH_SHORT).show();
		}

		else if (v.getId() == R.id.NMbutton) {
			if (InternetTimerActivity.proEnabled) {
				// Mirrors the peak mode toggle. On the switch-on path neither of ScreenReceiver's
				// night flags is reset before the broadcast.
				boolean NightMode = mPrefs.getBoolean("night_mode", false);
				if (NightMode) {
					editor.putBoolean("night_mode", false);
					editor.commit();
					handleNightModeButtons(false, true);

					if (isServiceRunning()) {
					
						MyLogger.Log((short) 18, "Night Mode stopped by user");
						ScreenReceiver.inNightmode = false;
						ScreenReceiver.nightModeAlreadyManaged = false;
						Intent i = new Intent(context, ScreenReceiver.class);
						i.setAction("dummy");
						context.sendBroadcast(i);
						refreshNotification();
					}
				} else {
					editor.putBoolean("night_mode", true);
					editor.commit();

					if (mPrefs.getBoolean("nightModeFirstTime", true))
						FirstNightMode();

					handleNightModeButtons(true, true);

					if (isServiceRunning()) {
						Intent i = new Intent(context, ScreenReceiver.class);
						i.setAction("dummy");
						context.sendBroadcast(i);
						refreshNotification();
					}
				}
				editor.commit();
			} else
				Toast.makeText(context, "Only available in Pro Version",
						Toast.LENGTH_SHORT).show();
		}
		// Runs after every click, whether recognised or not and whether Pro or not, so the 30 ms
		// vibration is given even when only the toast appears.
		editor.commit();
		vibrator.vibrate(30);
	}

	/**
	 * Must run once before any handler or redraw, since the static view fields stay null until
	 * they are bound here.
	 */
	public BounceScrollView initLayout() {
		LayoutInflater mInflater = (LayoutInflater) context
				.getSystemService(Service.LAYOUT_INFLATER_SERVICE);
		BounceScrollView layout = (BounceScrollView) mInflater.inflate(R.layout.pro, null);
		((ViewPager) ProView.pager).addView(layout, 0);

		NightModeOn = (MyToggleButton) layout.findViewById(R.id.NMbutton);
		NightModeOn.setOnClickListener(this); 

		bStartNightMode = (Button) layout.findViewById(R.id.start_night_mode);
		bStartNightMode.setOnClickListener(this);

		tvNMweekTime = (TextView) layout.findViewById(R.id.nm_week_time);
		tvNMweekendDays = (TextView) layout.findViewById(R.id.nm_weekend_days);
		tvNMweekendTime = (TextView) layout.findViewById(R.id.nm_weekend_time);

		NMweekend = (Button) layout.findViewById(R.id.nm_weekend_button);
		NMweekend.setOnClickListener(this);

		tbNM = (TableLayout) layout.findViewById(R.id.nmTable);
		nmButtonsLL = (RelativeLayout) layout.findViewById(R.id.nmButtonsLL);

		bNMData = (ImageView) layout.findViewById(R.id.nmMobileData);
		bNMData.setOnClickListener(this);
		bNMData.setOnLongClickListener(this);

		bNMWifi = (ImageView) layout.findViewById(R.id.nmWifi);
		bNMWifi.setOnClickListener(this);
		bNMWifi.setOnLongClickListener(this);
		
		bNMBluetoothYes = (ImageView) layout.findViewById(R.id.nmBluetooth);
		bNMBluetoothYes.setOnClickListener(this);
		bNMBluetoothYes.setOnLongClickListener(this);

		bFmYes = (ImageView) layout.findViewById(R.id.nmAirplain);
		bFmYes.setOnClickListener(this);
		bFmYes.setOnLongClickListener(this);

		NMTitle = (TextView) layout.findViewById(R.id.spinnerTitle);
		NMText = (TextView) layout.findViewById(R.id.tvScreenOff);

		bCheck_Transfer_On = (MyToggleButton) layout
				.findViewById(R.id.checkTransferOnOff);
		bCheck_Transfer_On.setOnClickListener(this);
		tvCheckTrafficTitle = (TextView) layout
				.findViewById(R.id.tvCheckTrafficTitle);
		
		bPeakModeOn = (MyToggleButton) layout.findViewById(R.id.PMbutton);
		bPeakModeOn.setOnClickListener(this);

		bStartPeakMode = (Button) layout
				.findViewById(R.id.peakModeTimingStart);
		bStartPeakMode.setOnClickListener(this);

		tvPMweekTime = (TextView) layout.findViewById(R.id.pm_week_time);
		tvPMweekendDays = (TextView) layout.findViewById(R.id.pm_weekend_days);
		tvPMweekendTime = (TextView) layout.findViewById(R.id.pm_weekend_time);

		PMweekend = (Button) layout.findViewById(R.id.pm_weekend_button);
		PMweekend.setOnClickListener(this);

		tbPM = (TableLayout) layout.findViewById(R.id.pmTable);
		pmButtonsLL = (RelativeLayout) layout.findViewById(R.id.pmButtonsLL);

		bPeakModeThreeG = (ImageView) layout.findViewById(R.id.pmMobileData);
		bPeakModeThreeG.setOnClickListener(this);
		bPeakModeThreeG.setOnLongClickListener(this);
		
		bPeakModeWiFi = (ImageView) layout.findViewById(R.id.pmWifi);
		bPeakModeWiFi.setOnClickListener(this);
		bPeakModeWiFi.setOnLongClickListener(this);
		
		bPeakModeBluetooth = (ImageView) layout.findViewById(R.id.pmBluetooth);
		bPeakModeBluetooth.setOnClickListener(this);
		bPeakModeBluetooth.setOnLongClickListener(this);

		tvNightModeTiming = (TextView) layout.findViewById(R.id.textView7);

		tvPeakModeTiming = (TextView) layout
				.findViewById(R.id.peakModeTimingTitle);

		tvPeakMode1 = (TextView) layout.findViewById(R.id.peakModeModules);
		tvPeakModeText = (TextView) layout
				.findViewById(R.id.peakModeModulesText);

		llPeakMode1 = (LinearLayout) layout.findViewById(R.id.linearLayout2);
		llPeakMode2 = (LinearLayout) layout.findViewById(R.id.linearLayout15);

		llNightMode = (LinearLayout) layout.findViewById(R.id.linearLayout14);

		bWhiteListOnOff = (MyToggleButton) layout
				.findViewById(R.id.bWhiteListOnOff);
		bWhiteListOnOff.setOnClickListener(this);
		bWhiteListChoose = (Button) layout
				.findViewById(R.id.whiteListChooseButton);
		bWhiteListChoose.setOnClickListener(this);
		tvWhiteList = (TextView) layout
				.findViewById(R.id.whiteListChooseTitle);

		bTaskKillerOnOff = (MyToggleButton) layout.findViewById(R.id.taskkilleronoff);
		bTaskKillerOnOff.setOnClickListener(this);
		bTaskKillerLevelAgressive = (Button) layout.findViewById(R.id.tkLvlAgressive);
		bTaskKillerLevelAgressive.setOnClickListener(this);
		bTaskKillerLevelNormal = (Button) layout.findViewById(R.id.tkLvlNormal);
		bTaskKillerLevelNormal.setOnClickListener(this);
		bTaskKillerLevelSafe = (Button) layout.findViewById(R.id.tkLvlSafe);
		bTaskKillerLevelSafe.setOnClickListener(this);
		bTaskKillerFrequency = (Button) layout.findViewById(R.id.tkFrequency);
		bTaskKillerFrequency.setOnClickListener(this);
		tvTK1 = (TextView) layout.findViewById(R.id.tk1);
		tvTK2 = (TextView) layout.findViewById(R.id.tk2);
		llTK3 = (LinearLayout) layout.findViewById(R.id.tk3);
		tvTK4 = (TextView) layout.findViewById(R.id.tk4);
		tvTK5 = (TextView) layout.findViewById(R.id.tk5);
		llTK6 = (LinearLayout) layout.findViewById(R.id.tk6);
		bTaskKillerWhiteList = (Button) layout.findViewById(R.id.taskkillerapps);
		bTaskKillerWhiteList.setOnClickListener(this);
		tvTkMode = (TextView) layout.findViewById(R.id.taskkillermode);
		tkModeText = (TextView) layout.findViewById(R.id.taskkillermodetext);

		// Applies the stored state without animation. This happens before proLayout is published,
		// and proLayout is what the delayed whitelist scroll uses.
		setProViewButtonColors(false, false);

		proLayout = layout;
		return layout;
	}

	/**
	 * Redraws the whole page from preferences when Pro is enabled and does nothing otherwise. The
	 * two flags decide only whether the night and peak sections animate their show or hide.
	 */
	void setProViewButtonColors(boolean NManimation, boolean PManimation) {

		if (InternetTimerActivity.proEnabled) {

			// Collects the indices 0–6 of the days ticked for the week night schedule;
			// genGroupString turns them into a short label.
			ArrayList<Integer> days = new ArrayList<Integer>();
			for (int i = 0; i < 7; i++) {
				boolean day = mPrefs.getBoolean("nmday" + i, false);
				if (day)
					days.add(i);
			}

			tvNightModeTiming.setText(genGroupString(days));

			days = new ArrayList<Integer>();
			for (int i = 0; i < 7; i++) {
				boolean day = mPrefs.getBoolean("pmday" + i, false);
				if (day)
					days.add(i);
			}

			tvPeakModeTiming.setText(genGroupString(days));

			boolean check_transfer = mPrefs.getBoolean("check_transfer", false);
			if (check_transfer) {
				// The duration is in seconds and reads 3 when never chosen; for example, 5 makes
				// the title end in " (5 s)".
				int trafficCheckOption = mPrefs.getInt("check_Traffic_duration", 3);
				bCheck_Transfer_On.on = !bCheck_Transfer_On.on;
				bCheck_Transfer_On.setOn(bCheck_Transfer_On, true, false);
				tvCheckTrafficTitle.setText(context.getText(R.string.check_transfer_title) + " (" + trafficCheckOption + " s)");
			} else {
				bCheck_Transfer_On.setOn(bCheck_Transfer_On, false, false);
				tvCheckTrafficTitle.setText("" + context.getText(R.string.check_transfer_title));
			}

			boolean NightMode = mPrefs.getBoolean("night_mode", false);
			handleNightModeButtons(NightMode, NManimation);

			boolean PeakMode = mPrefs.getBoolean("peakModeOnOff", false);
			handlePeakModeButtons(PeakMode, PManimation);

			boolean whiteListOnOff = mPrefs.getBoolean("whiteListOnOff", false);
			if (whiteListOnOff) {
				bWhiteListOnOff.on = !bWhiteListOnOff.on;
				bWhiteListOnOff.setOn(bWhiteListOnOff, true, false);
				bWhiteListChoose.setEnabled(true);
				bWhiteListChoose.setVisibility(View.VISIBLE);
				tvWhiteList.setVisibility(View.VISIBLE);
				bWhiteListChoose.setTextColor(Color.BLACK);
				updateWhiteListApps();
			} else {
				bWhiteListOnOff.setOn(bWhiteListOnOff, false, false);
				bWhiteListChoose.setEnabled(false);
				bWhiteListChoose.setVisibility(View.GONE);
				tvWhiteList.setVisibility(View.GONE);
				bWhiteListChoose.setTextColor(Color.GRAY);
			}
			
			setTaskKillerView(false);
		}

	}

	/**
	 * Shows or hides the toggle's twelve dependent controls together, so the level buttons, app
	 * chooser and texts are visible only while the task killer is on. Only when it is on are the
	 * level buttons recoloured.
	 */
	private static void setTaskKillerView(boolean ani){
		boolean taskKillerOnOff = mPrefs.getBoolean("taskKillerOnOff", false);
		if (taskKillerOnOff) {
			bTaskKillerOnOff.on = !bTaskKillerOnOff.on;
			bTaskKillerOnOff.setOn(bTaskKillerOnOff, true, ani);
			bTaskKillerWhiteList.setVisibility(View.VISIBLE);
			tvTkMode.setVisibility(View.VISIBLE);
			tkModeText.setVisibility(View.VISIBLE);
			bTaskKillerLevelAgressive.setVisibility(View.VISIBLE);
			bTaskKillerLevelNormal.setVisibility(View.VISIBLE);
			bTaskKillerLevelSafe.setVisibility(View.VISIBLE);
			tvTK1.setVisibility(View.VISIBLE);
			tvTK2.setVisibility(View.VISIBLE);
			llTK3.setVisibility(View.VISIBLE);
			tvTK4.setVisibility(View.VISIBLE);
			tvTK5.setVisibility(View.VISIBLE);
			llTK6.setVisibility(View.VISIBLE);
			
			setTKimportanceButtons();
		}
		else{
			bTaskKillerOnOff.setOn(bTaskKillerOnOff, false, ani);
			bTaskKillerWhiteList.setVisibility(View.GONE);
			tvTkMode.setVisibility(View.GONE);
			tkModeText.setVisibility(View.GONE);
			bTaskKillerLevelAgressive.setVisibility(View.GONE);
			bTaskKillerLevelNormal.setVisibility(View.GONE);
			bTaskKillerLevelSafe.setVisibility(View.GONE);
			tvTK1.setVisibility(View.GONE);
			tvTK2.setVisibility(View.GONE);
			llTK3.setVisibility(View.GONE);
			tvTK4.setVisibility(View.GONE);
			tvTK5.setVisibility(View.GONE);
			llTK6.setVisibility(View.GONE);
		}
	}
	
	/**
	 * An absent value reads as 2 (normal). Any value other than 2 or 3 highlights the safe button.
	 */
	static void setTKimportanceButtons(){
		int importance = mPrefs.getInt("taskKillerImportance", 2);
		if (importance == 3)
			setColors(bTaskKillerLevelAgressive, bTaskKillerLevelNormal, bTaskKillerLevelSafe, null);
		else if (importance == 2)
			setColors(bTaskKillerLevelNormal, bTaskKillerLevelAgressive, bTaskKillerLevelSafe, null);
		else
			setColors(bTaskKillerLevelSafe, bTaskKillerLevelNormal, bTaskKillerLevelAgressive, null);
	}
	
	/**
	 * The first button gets the highlighted blue style and the others the plain style. A null or
	 * disabled button is left as it is, which is why callers can pass null for unused slots.
	 */
	private static void setColors(Button b1, Button b2, Button b3, Button b4){
		if (b1 != null &&  b1.isEnabled()) {
			b1.setTextColor(Color.WHITE);
			b1.setBackgroundResource(R.drawable.btn_custom_blue);
		}
		if (b2 != null && b2.isEnabled()) {
			b2.setTextColor(Color.BLACK);
			b2.setBackgroundResource(R.drawable.btn_custom);
		}
		if (b3 != null && b3.isEnabled()) {
			b3.setTextColor(Color.BLACK);
			b3.setBackgroundResource(R.drawable.btn_custom);
		}
		if (b4 != null && b4.isEnabled()) {
			b4.setTextColor(Color.BLACK);
			b4.setBackgroundResource(R.drawable.btn_custom);
		}
	}
	
	/**
	 * Counts the entries in the separate "whitelist" preferences file whose value is true. For
	 * example, three entries with two true give the title followed by " (2)"; with no true entry,
	 * only the bare title is shown.
	 */
	@SuppressLint("InlinedApi")
	public static void updateWhiteListApps() {
		SharedPreferences prefs = context.getSharedPreferences("whitelist",
				Context.MODE_MULTI_PROCESS);
		@SuppressWarnings("unchecked")
		Map<String, Boolean> all = (Map<String, Boolean>) prefs.getAll();
		int i = 0;
		for (boolean on : all.values()) {
			if (on)
				i++;
		}
		if (i > 0) {
			tvWhiteList.setText(context.getText(R.string.white_list_choose_title) + " (" + i + ")" );
		} else
			tvWhiteList.setText(context.getText(R.string.white_list_choose_title));
	}

	/**
	 * Fills both time labels and both day labels before deciding visibility, so the texts are
	 * current even while the section is hidden. The defaults here are 22:00–06:00 for the week and
	 * 23:30–09:00 for the weekend.
	 */
	void handleNightModeButtons(boolean NightMode, boolean NManimation) {
		String hs = mPrefs.getString("nmHoursStart", "22");
		String ms = mPrefs.getString("nmMinsStart", "00");
		String he = mPrefs.getString("nmHoursStop", "06");
		String me = mPrefs.getString("nmMinsStop", "00");
		String hs_we = mPrefs.getString("nmweHoursStart", "23");
		String ms_we = mPrefs.getString("nmweMinsStart", "30");
		String he_we = mPrefs.getString("nmweHoursStop", "09");
		String me_we = mPrefs.getString("nmweMinsStop", "00");

		tvNMweekTime.setText(hs + ":" + ms + " - " + he + ":" + me);
		tvNMweekendTime.setText(hs_we + ":" + ms_we + " - " + he_we + ":"
				+ me_we);

		ArrayList<Integer> days = new ArrayList<Integer>();
		for (int i = 0; i < 7; i++) {
			boolean day = mPrefs.getBoolean("nmday" + i, false);
			if (day)
				days.add(i);
		}
		tvNightModeTiming.setText(genGroupString(days));

		days = new ArrayList<Integer>();
		for (int i = 0; i < 7; i++) {
			boolean day = mPrefs.getBoolean("nmweday" + i, false);
			if (day)
				days.add(i);
		}
		tvNMweekendDays.setText(genGroupString(days));

		if (NightMode) {
			setProNightModeVisable(View.VISIBLE, NManimation);
			NightModeOn.on = !NightModeOn.on;
			NightModeOn.setOn(NightModeOn, NightMode, NManimation);

			// enableButtonsSO leaves the text colour alone, so black is set here to undo the grey
			// that disableButtons applied.
			enableButtonsSO(bStartNightMode, NMweekend);
			bStartNightMode.setTextColor(Color.BLACK);
			NMweekend.setTextColor(Color.BLACK);

			// Here an absent module flag shows as on, except airplane mode, which shows as off.
			boolean NMnoInternet = mPrefs.getBoolean("NMnoInternet", true);
			setButtonState(bNMData, NMnoInternet, R.drawable.button_on_mobiledata, R.drawable.button_off_mobiledata);
			boolean NMbluetooth = mPrefs.getBoolean("NMbluetooth", true);
			setButtonState(bNMBluetoothYes, NMbluetooth, R.drawable.button_on_bt, R.drawable.button_off_bt);
			boolean FmYes = mPrefs.getBoolean("NMfm", false);
			setButtonState(bFmYes, FmYes, R.drawable.button_on_airplain, R.drawable.button_off_airplain);

			boolean NMwifi = mPrefs.getBoolean("NMwifi", true);
			setButtonState(bNMWifi, NMwifi, R.drawable.button_on_wifi, R.drawable.button_off_wifi);
		} else {
			setProNightModeVisable(View.GONE, NManimation);
			NightModeOn.setOn(NightModeOn, NightMode, NManimation);
			
			disableButtons(bStartNightMode, NMweekend);
		}

	}

	/**
	 * Same structure as handleNightModeButtons. The defaults are 8:00–17:00 for the week and
	 * 10:00–17:00 for the weekend, shown exactly as stored strings.
	 */
	void handlePeakModeButtons(boolean PeakMode, boolean PManimation) {

		String pmhs = mPrefs.getString("pmHoursStart", "8");
		String pmms = mPrefs.getString("pmMinsStart", "00");
		String pmhe = mPrefs.getString("pmHoursStop", "17");
		String pmme = mPrefs.getString("pmMinsStop", "00");
		String hs_we = mPrefs.getString("pmweHoursStart", "10");
		String ms_we = mPrefs.getString("pmweMinsStart", "00");
		String he_we = mPrefs.getString("pmweHoursStop", "17");
		String me_we = mPrefs.getString("pmweMinsStop", "00");

		tvPMweekendTime.setText(hs_we + ":" + ms_we + " - " + he_we + ":"
				+ me_we);
		tvPMweekTime.setText(pmhs + ":" + pmms + " - " + pmhe + ":" + pmme);

		ArrayList<Integer> days = new ArrayList<Integer>();
		for (int i = 0; i < 7; i++) {
			boolean day = mPrefs.getBoolean("pmday" + i, false);
			if (day)
				days.add(i);
		}
		tvPeakModeTiming.setText(genGroupString(days));

		days = new ArrayList<Integer>();
		for (int i = 0; i < 7; i++) {
			boolean day = mPrefs.getBoolean("pmweday" + i, false);
			if (day)
				days.add(i);
		}
		tvPMweekendDays.setText(genGroupString(days));

		if (PeakMode) {

			enableButtonsSO(bStartPeakMode, PMweekend);

			bPeakModeOn.on = !bPeakModeOn.on;
			bPeakModeOn.setOn(bPeakModeOn, PeakMode, PManimation);
			setProPeakModeVisable(View.VISIBLE, PManimation);

			bStartPeakMode.setTextColor(Color.BLACK);
			PMweekend.setTextColor(Color.BLACK);

			boolean peakMode3g = mPrefs.getBoolean("peakMode3g", true);
			setButtonState(bPeakModeThreeG, peakMode3g, R.drawable.button_on_mobiledata, R.drawable.button_off_mobiledata);
			boolean peakModeWifi = mPrefs.getBoolean("peakModeWifi", true);
			setButtonState(bPeakModeWiFi, peakModeWifi, R.drawable.button_on_wifi, R.drawable.button_off_wifi);
			boolean peakModeBluetooth = mPrefs.getBoolean("peakModeBluetooth", true);
			setButtonState(bPeakModeBluetooth, peakModeBluetooth, R.drawable.button_on_bt, R.drawable.button_off_bt);

		} else {
			disableButtons(bStartPeakMode, PMweekend);
			bPeakModeOn.setOn(bPeakModeOn, PeakMode, PManimation);
			setProPeakModeVisable(View.GONE, PManimation);
		}

	}

	/**
	 * state is a View visibility constant. With animation, the five views change one by one at 25,
	 * 50, 75, 100 and 125 ms.
	 */
	void setProNightModeVisable(final int state, boolean NManimation) {
		// Each runnable captures its view and the target state. postIndex rises with each view, so
		// the n-th view changes at n times the delay. The changes are deferred, so a second call
		// within 125 ms can overlap the changes of the first.
		long delay = 25;
		final View[] views = { NMTitle, tbNM, nmButtonsLL,
				NMText, llNightMode };

		if (NManimation) {
			int postIndex = 0;

			for (final View v : views) {

				taskHandler.postDelayed(new Runnable() {

					@Override
					public void run() {
						v.setVisibility(state);
						if (v.getId() != llNightMode.getId())
							currentBUttonsCounter++;
						else
							currentBUttonsCounter = 0;

					}
				}, ++postIndex * delay);
			}
		} else {
			for (final View v : views) {
				v.setVisibility(state);
			}
		}
	}

	/**
	 * Same staggering as the night section over six views, so the last change lands at 150 ms;
	 * llPeakMode2 resets the counter.
	 */
	void setProPeakModeVisable(final int state, boolean PManimation) {
		long delay = 25;
		final View[] views = { tvPeakMode1, tvPeakModeText, tvPeakModeTiming,
				tbPM, pmButtonsLL, llPeakMode2 };

		if (PManimation) {
			int postIndex = 0;

			for (final View v : views) {

				taskHandler.postDelayed(new Runnable() {

					@Override
					public void run() {
						v.setVisibility(state);
						if (v.getId() != llPeakMode2.getId())
							currentBUttonsCounter++;
						else
							currentBUttonsCounter = 0;

					}
				}, ++postIndex * delay);
			}
		} else {
			for (final View v : views) {
				v.setVisibility(state);
			}
		}
	}

	/**
	 * Greys the text as well as disabling, so enabling later needs a separate colour reset.
	 */
	private void disableButtons(Button... b) {
		for (Button bb : b) {
			bb.setEnabled(false);
			bb.setTextColor(Color.GRAY);
		}
	}

	private void enableButtonsSO(Button... b) {
		for (Button bb : b) {
			bb.setEnabled(true);
		}
	}

	/**
	 * Snapshot of the seven day flags of the schedule being edited, taken when the picker opens.
	 * Cancel writes them back, because each tick in the day list is committed at once.
	 */
	boolean day0 = true, day1 = true, day2 = true, day3 = true, day4 = true,
			day5 = true, day6 = true;
	/**
	 * Rebuilt by loadExpendableData each time the picker opens and on every day tick.
	 */
	myExpandableAdapter mel = null;
	private ArrayList<String> groups;
	private ArrayList<ArrayList<HashMap<String, String>>> childs;

	/**
	 * Opens the time and day picker for mode "nm" or "pm" and, when we is "we", for the weekend
	 * schedule. If disable is true, Cancel also switches the mode off. The dialog keeps working
	 * state in the static out fields and the day snapshot fields, so only one picker should be
	 * open at a time.
	 */
	void LoadTimePicker(final String mode, final boolean disable, final String we) {

		Builder alert = new AlertDialog.Builder(context);
		LayoutInflater mInflater = (LayoutInflater) ProView.context
				.getSystemService(Service.LAYOUT_INFLATER_SERVICE);
		View layout = mInflater.inflate(R.layout.time_picker, null);
		String title;

		if (mode.equals("nm"))
			title = context.getString(R.string.nightMode);
		else
			title = context.getString(R.string.peakModeTitleStr);

		title += " ";
		title += we.equals("we") ? context.getString(R.string.weekend)
				: context.getString(R.string.week);
		alert.setTitle(title);

		// Keys are mode + we + field; for example, nm with we gives nmweHoursStart. An absent
		// value falls back to 8:00–17:00, and a stored string such as "06" parses to 6.
		outHourStart = Integer.parseInt(mPrefs.getString(mode + we
				+ "HoursStart", "8"));
		outMinsStart = Integer.parseInt(mPrefs.getString(mode + we
				+ "MinsStart", "0"));
		outHourStop = Integer.parseInt(mPrefs.getString(mode + we
				+ "HoursStop", "17"));
		outMinsStop = Integer.parseInt(mPrefs.getString(mode + we
				+ "MinsStop", "0"));
		alertText1 = (TextView) layout.findViewById(R.id.textAlarm1);
		alertText2 = (TextView) layout.findViewById(R.id.textAlarm2);
		alertText1.setVisibility(View.GONE);
		alertText2.setVisibility(View.GONE);

		final WheelView tpStartHour = (WheelView) layout
				.findViewById(R.id.TimerPicker1);
		final WheelView tpStartMin = (WheelView) layout
				.findViewById(R.id.TimerPicker2);
		// The items run 0–23 and 0–59, shown as two digits, so an item's index equals its hour or
		// minute and setCurrentItem can take the parsed value directly.
		tpStartHour.setViewAdapter(new NumericWheelAdapter(context, 0, 23,
				"%02d"));
		tpStartMin.setViewAdapter(new NumericWheelAdapter(context, 0, 59,
				"%02d"));
		tpStartHour.setCurrentItem(outHourStart);
		tpStartMin.setCurrentItem(outMinsStart);
		// wheelListener copies each new wheel value into the static out fields, which the OK
		// button reads.
		tpStartHour.addChangingListener(wheelListener);
		tpStartMin.addChangingListener(wheelListener);

		final WheelView tpStopHour = (WheelView) layout
				.findViewById(R.id.timePicker3);
		final WheelView tpStopMin = (WheelView) layout
				.findViewById(R.id.timePicker4);
		tpStopHour.setViewAdapter(new NumericWheelAdapter(context, 0, 23,
				"%02d"));
		tpStopMin.setViewAdapter(new NumericWheelAdapter(context, 0, 59, "%02d"));
		tpStopHour.setCurrentItem(outHourStop);
		tpStopMin.setCurrentItem(outMinsStop);
		tpStopHour.addChangingListener(wheelListener);
		tpStopMin.addChangingListener(wheelListener);

		// Absent days read as false, so Cancel restores an untouched day as false.
		day0 = mPrefs.getBoolean(mode + we + "day0", false);
		day1 = mPrefs.getBoolean(mode + we + "day1", false);
		day2 = mPrefs.getBoolean(mode + we + "day2", false);
		day3 = mPrefs.getBoolean(mode + we + "day3", false);
		day4 = mPrefs.getBoolean(mode + we + "day4", false);
		day5 = mPrefs.getBoolean(mode + we + "day5", false);
		day6 = mPrefs.getBoolean(mode + we + "day6", false);

		ExpandableListView ela = (ExpandableListView) layout
				.findViewById(R.id.expandableListView1);
		loadExpendableData(mode, we);

		mel = new myExpandableAdapter(context, groups, childs);
		ela.setAdapter(mel);
		// The weekend picker opens with its single day group expanded.
		if (we.equals("we"))
			ela.expandGroup(0);

		ela.setOnChildClickListener(new OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {

				CheckBox cb = (CheckBox) v.findViewById(R.id.check1);
				if (cb != null)
					cb.toggle();

				// Weekend lists show only days 4–6, so child 0 maps to day 4; for example, child 2
				// on the weekend picker writes mode + "weday6".
				int minStartDay = 0;
				if (we.equals("we")) {
					minStartDay = 4;
				}

				// Committed immediately rather than on OK, which is why Cancel restores the
				// snapshot.
				editor.putBoolean(mode + we + "day"
						+ (childPosition + minStartDay), cb.isChecked());
				editor.commit();

				// Rebuilds groups and childs from the stored days; loadExpendableData also writes
				// the new group title straight into myExpandableAdapter.grouptxt when that is set.
				loadExpendableData(mode, we);
				mel = new myExpandableAdapter(context, groups, childs);
				// Returning false tells the list the click was not consumed.
				return false;
			}
		});

		alert.setView(layout);
		alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				boolean valid = true;

				// The values come from the wheels or from stored preferences. Each must lie in
				// 0–23 or 0–59, or nothing time-related is saved and an "Invalid Time" toast
				// appears.
				if (outHourStart <= 23 & outHourStart >= 0
						& outMinsStart <= 59 & outMinsStart >= 0)
					valid = true;
				else
					valid = false;

				if (valid & outHourStop <= 23 & outHourStop >= 0 & outMinsStop <= 59
						& outMinsStop >= 0)
					valid = true;
				else
					valid = false;

				if (valid) {
					String hStart, mStart, hStop, mStop;
					// Zero-pads each value, so hour 6 with minute 5 is stored and shown as "06"
					// and "05".
					hStart = fitFormat(outHourStart);
					mStart = fitFormat(outMinsStart);
					hStop = fitFormat(outHourStop);
					mStop = fitFormat(outMinsStop);

					editor.putString(mode + we + "HoursStart", hStart);
					editor.putString(mode + we + "MinsStart", mStart);
					editor.putString(mode + we + "HoursStop", hStop);
					editor.putString(mode + we + "MinsStop", mStop);

					if (mode.equals("nm")) {
						if (we.equals("we"))
							tvNMweekendTime.setText(hStart + ":" + mStart
									+ " - " + hStop + ":" + mStop);
						else
							tvNMweekTime.setText(hStart + ":" + mStart + " - "
									+ hStop + ":" + mStop);
					} else {
						if (we.equals("we"))
							tvPMweekendTime.setText(hStart + ":" + mStart
									+ " - " + hStop + ":" + mStop);
						else
							tvPMweekTime.setText(hStart + ":" + mStart + " - "
									+ hStop + ":" + mStop);
					}

					// Checks both the week keys (mode + "day") and the weekend keys (mode +
					// "weday") of this mode. Day ticks were committed during the dialog, so this
					// sees the current choice.
					boolean not_empty = false;

					for (int i = 0; i < 7; i++) {
						not_empty |= mPrefs.getBoolean(mode + "day" + i, false);
						not_empty |= mPrefs
								.getBoolean(mode + "weday" + i, false);
					}

					// With no day left in either schedule, the mode is switched off and its
					// section is hidden.
					if (!not_empty) {
						if (mode.equals("nm")) {
							NightModeOn.setOn(NightModeOn, false, true);
							setProNightModeVisable(View.GONE, true);
							editor.putBoolean("night_mode", false);
						}
						if (mode.equals("pm")) {
							bPeakModeOn.setOn(bPeakModeOn, false, true);
							setProPeakModeVisable(View.GONE, false);
							editor.putBoolean("peakModeOnOff", false);
						}
					} else {
						if (mode.equals("nm")) {
							// Clearing these flags and setting showToast happens only when at
							// least one day remains scheduled.
							ScreenReceiver.nightModeAlreadyManaged = false;
							NightMode.showToast = true;
						} else {
							ScreenReceiver.peakModeAlreadyManaged = false;
							PeakMode.showToast = true;
						}
					}
					editor.commit();

				} else {
					Toast.makeText(context, "Invalid Time", Toast.LENGTH_LONG)
							.show();
				}

				// Runs even after an invalid time, because day ticks were stored either way.
				deactivateOverlappingDays(mode, we);

				// Rebuilds both day labels of this mode, because deactivateOverlappingDays may
				// have cleared a day in the other schedule.
				ArrayList<Integer> days = new ArrayList<Integer>();
				ArrayList<Integer> days_we = new ArrayList<Integer>();
				for (int i = 0; i < 7; i++) {
					boolean day = mPrefs.getBoolean(mode + "day" + i, false);
					if (day)
						days.add(i);

					day = mPrefs.getBoolean(mode + "weday" + i, false);
					if (day)
						days_we.add(i);
				}

				if (mode.equals("nm")) {
					tvNMweekendDays.setText(genGroupString(days_we));
					tvNightModeTiming.setText(genGroupString(days));
				} else {
					tvPMweekendDays.setText(genGroupString(days_we));
					tvPeakModeTiming.setText(genGroupString(days));
				}

				// The broadcast is sent only while ReceiverService runs, after all of the above
				// has been committed.
				if(isServiceRunning()){
					Intent i = new Intent(context, ScreenReceiver.class);
					i.setAction("dummy");
					context.sendBroadcast(i);
				}
				
			}

		});

		
		
		alert.setNegativeButton(context.getText(R.string.cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						

						// Puts the snapshot back over any ticks committed while the dialog was
						// open, then commits it further down together with any switch-off.
						editor.putBoolean(mode + we + "day0", day0);
						editor.putBoolean(mode + we + "day1", day1);
						editor.putBoolean(mode + we + "day2", day2);
						editor.putBoolean(mode + we + "day3", day3);
						editor.putBoolean(mode + we + "day4", day4);
						editor.putBoolean(mode + we + "day5", day5);
						editor.putBoolean(mode + we + "day6", day6);
						
						if(disable){
							if (mode.equals("nm")) {
								NightModeOn.setOn(NightModeOn, false, true);
								setProNightModeVisable(View.GONE, true);
								editor.putBoolean("night_mode", false);
							}
							if (mode.equals("pm")) {
								bPeakModeOn.setOn(bPeakModeOn, false, true);
								setProPeakModeVisable(View.GONE, false);
								editor.putBoolean("peakModeOnOff", false);
							}
						}
						
						editor.commit();
			
						// Relabels only the schedule that was edited, from the restored flags.
						ArrayList<Integer> days = new ArrayList<Integer>();
						for (int i = 0; i < 7; i++) {
							boolean day = mPrefs.getBoolean(mode + we + "day" + i, false);
							if (day)
								days.add(i);
						}
			
						if(mode.equals("nm")){
							if(we.equals("we"))
								tvNMweekendDays.setText( genGroupString(days));
							else
								tvNightModeTiming.setText( genGroupString(days));
						}
						else{if (we.equals("we"))
								tvPMweekendDays.setText( genGroupString(days));
							else
								tvPeakModeTiming.setText( genGroupString(days));
						}
					}
				});
		AlertDialog ad = alert.create();
		ad.show();

		okButton = ad.getButton(DialogInterface.BUTTON_POSITIVE);
	}

	/**
	 * Builds the data for a single group: its title is genGroupString of the ticked days, and it
	 * has one child per day from minStartDay to 6. The result is three children for the weekend
	 * and seven for the week.
	 */
	private void loadExpendableData(String mode, String we) {
		groups = new ArrayList<String>();
		childs = new ArrayList<ArrayList<HashMap<String, String>>>();

		ArrayList<Integer> days = new ArrayList<Integer>();
		int minStartDay = 0;

		if (we.equals("we")) {
			minStartDay = 4;
		}

		for (int i = minStartDay; i < 7; i++) {
			boolean day = mPrefs.getBoolean(mode + we + "day" + i, false);
			if (day)
				days.add(i);
		}

		String groupContent = genGroupString(days);
		groups.add(groupContent);

		if (myExpandableAdapter.grouptxt != null)
			myExpandableAdapter.grouptxt.setText(groupContent);

		childs.add(new ArrayList<HashMap<String, String>>());
		for (int i = minStartDay; i < 7; i++) {
			// adding a child to the first group
			childs.get(0).add(new HashMap<String, String>());
			String s = mPrefs.getBoolean(mode + we + "day" + i, false) ? "on"
					: "off";
			// The child index is i - minStartDay, and each child map holds a single entry from day
			// name to "on" or "off". Day names are found by the id R.string.day1 + i, so the seven
			// day strings must have consecutive resource ids.
			childs.get(0).get(i - minStartDay)
					.put(context.getText(R.string.day1 + i).toString(), s);
		}
	}

	/**
	 * Generates the group Title for the day serivce time picker
	 */
	String genGroupString(ArrayList<Integer> days) {
		// Builds a label from ascending day indices using the first two letters of each day
		// string. For example, [0,1,2,4] gives day0 - day2, day4: getNext returns (0,2), which is
		// printed as a range, then (4,4), which is printed alone. Any input that produces an empty
		// string gives "-".
		String out = "";
		// Fewer than three days are listed one by one; for example, [1,5] gives the short forms of
		// the second and sixth day strings, joined by a comma.
		if (days.size() < 3) {
			for (int i : days) {
				out += context.getText(R.string.day1 + i).toString()
						.substring(0, 2) + ", ";
			}
		} else if (!(days.size() == 7)) {
			int pos = 0;// first day in week to check. sunday = 0
			do {

				// A pair whose ends are equal is a single day. Ends one apart are printed as two
				// separate days, and anything longer is printed as a range joined by " - ".
				Pair<Integer, Integer> pair = getNext(pos, days);

				if (pair.first == pair.second)
					out += context.getText(pair.first + R.string.day1)
							.toString().substring(0, 2) + ", ";
				else if (pair.first + 1 == pair.second) {
					// two weekdays in a row --> show both, but not as range of
					// days
					out += context.getText(pair.first + R.string.day1)
							.toString().substring(0, 2) + ", ";
					out += context.getText(pair.second + R.string.day1)
							.toString().substring(0, 2) + ", ";
				} else {
					out += context.getText(pair.first + R.string.day1)
							.toString().substring(0, 2) + " - ";
					out += context.getText(pair.second + R.string.day1)
							.toString().substring(0, 2) + ", ";
				}

				// Moves pos past the range just printed by finding its last day. Days are
				// ascending and distinct, so the match lies at or after pos.
				for (int i = pos; i < days.size(); i++) {
					if (days.get(i) == pair.second) {
						pos = i + 1;
						break;
					}
				}
			} while (pos < days.size());

		} else {
			// All seven days collapse to a range from the first day string to the seventh.
			out += context.getText(R.string.day1).toString().substring(0, 2)
					+ " - ";
			out += context.getText(R.string.day7).toString().substring(0, 2);
		}

		if (out.endsWith(", "))
			out = out.substring(0, out.length() - 2); // cut off last comma

		if (out.equals("") || out.equals(" "))
			out = "-";

		return out;
	};

	/**
	 * Finds next range of consecutive days in week
	 * 
	 * @return first and last day of the range
	 */
	Pair<Integer, Integer> getNext(int start, ArrayList<Integer> days) {

		// Needs start < days.size() and ascending indices, and extends the run while each next
		// index is one higher. For example, start 0 on [2,3,4,6] returns (2,4).
		int i = start;
		int last = days.get(i);
		i++;

		for (; (i < days.size()) && ((last + 1) == days.get(i)); i++) {
			last = days.get(i);
		}

		return new Pair<Integer, Integer>(days.get(start), last);
	}

	/**
	 * Tells the four wheels apart by view id and stores only the value of the wheel that moved.
	 */
	OnWheelChangedListener wheelListener = new OnWheelChangedListener() {
		@Override
		public void onChanged(WheelView wheel, int oldValue, int newValue) {
			if (wheel.getId() == R.id.TimerPicker1) {
				outHourStart = newValue;
			} else if (wheel.getId() == R.id.TimerPicker2) {
				outMinsStart = newValue;
			} else if (wheel.getId() == R.id.timePicker3) {
				outHourStop = newValue;
			} else if (wheel.getId() == R.id.timePicker4) {
				outMinsStop = newValue;
			}
		}
	};

	/**
	 * Shared by all instances; LoadTimePicker overwrites them from preferences each time it opens,
	 * so these initial values only matter before the first picker.
	 */
	static int outMinsStart = 0, outHourStart = 22, outMinsStop = 0,
			outHourStop = 22;

	/**
	 * True only when the two time windows overlap and at least one week day is set for both modes.
	 */
	boolean checkIfModesOverlaps(long NMstart, long NMstop, long PMstart,
			long PMstop) {
		boolean time = checkIfModesTimeOverlaps(NMstart, NMstop, PMstart,
				PMstop);
		// Commits any edits pending on the shared editor before the day flags are read back.
		editor.commit();

		if (time) {
			for (int i = 0; i < 7; i++) {
				// Only week schedules are compared. A missing night day counts as set, while a
				// missing peak day counts as not set.
				boolean nmday = mPrefs.getBoolean("nmday" + i, true);
				boolean pmday = mPrefs.getBoolean("pmday" + i, false);

				if (nmday && pmday)
					return true;
			}
		}
		return false;
	}

	/**
	 * Checks if beginning OR end of peak mode service lies in night mode service
	 * 
	 * @param NMstart
	 *            beginning night mode
	 * @param NMstop
	 *            ending night mode
	 * @param PMstart
	 *            beginning peak mode
	 * @param PMstop
	 *            ending peak mode
	 */
	boolean checkIfModesTimeOverlaps(long NMstart, long NMstop, long PMstart,
			long PMstop) {

		// Times are milliseconds since midnight, and a window that ends at or before its start is
		// pushed to the next day. For example, night 22:00–06:00 (79.2M to 21.6M) becomes 79.2M to
		// 108M. Peak 08:00–17:00 (28.8M to 61.2M) misses it, and both ends lie in 21.6M–79.2M, so
		// the result is false. Peak 05:00–09:00 has its start 18M outside that gap, so the result
		// is true.
		boolean nmOver12 = false;

		if (NMstart >= NMstop) {
			NMstop += 3600 * 24 * 1000;
			nmOver12 = true;
		}
		if (PMstart >= PMstop)
			PMstop += 3600 * 24 * 1000;

		if (liesInBetween(PMstart, NMstart, NMstop))
			return true;
		else if (liesInBetween(PMstop, NMstart, NMstop))
			return true;
		else if (nmOver12) {
			// nightmode over 12 o'clock
			if (!liesInBetween(PMstop, NMstop - 3600 * 24 * 1000, NMstart))
				return true;
			if (!liesInBetween(PMstart, NMstop - 3600 * 24 * 1000, NMstart))
				return true;

			return false;
		} else
			return false;

	}

	/**
	 * Both bounds are inclusive, so windows that only touch at one instant still count as
	 * overlapping.
	 */
	boolean liesInBetween(long x, long start, long stop) {
		return (x >= start && x <= stop);
	}

	/**
	 * Values below 10 get a leading zero; for example, 7 becomes "07" and 12 stays "12".
	 */
	String fitFormat(int i) {
		String out = "";
		if (i < 10)
			out = "0" + i;
		else
			out = i + "";
		return out;
	}

	/**
	 * For example, "22" and "30" give 22 × 3,600,000 + 30 × 60,000 = 81,000,000. Any parse
	 * failure, null input included, leaves the result at -1.
	 */
	long toMs(String hour, String min) {
		long ms = -1;
		try {
			ms = ((Long.parseLong(hour) * 1000 * 60 * 60) + (Long
					.parseLong(min) * 1000 * 60));
		} catch (Exception e) {
		}
		return ms;
	}


	/**
	 * Explains the airplane option and, below API 17, offers a confirm button and a test. Above
	 * API 16, OK only closes the dialog and NMfm stays false.
	 */
	void FlightModeAlert() {

		Builder alert = new AlertDialog.Builder(context);
		alert.setTitle(context.getText(R.string.flightMode));

		if (Build.VERSION.SDK_INT > 16) {
			alert.setMessage(context.getText(R.string.flightModeNotAvailable));
			alert.setPositiveButton("OK",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
		} else {

			alert.setMessage(context.getText(R.string.flightModeText));

			alert.setPositiveButton("OK",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The flag is stored only on confirmation, so opening and dismissing
							// the dialog leaves airplane mode unselected.
							editor.putBoolean("NMfm", true);
							editor.commit();
							setProViewButtonColors(false, false);
						}
					});
			alert.setNegativeButton("Test",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// handleFlightMode(false) writes 1, which turns airplane mode on for
							// the test.
							handleFlightMode(false);
							progressDialog = ProgressDialog.show(context, "<20 sec",
									"Testing. Please wait...", false);
							// Held in a static field so the same runnable object is posted both
							// times.
							fmTest = new Runnable() {

								@Override
								public void run() {
									handleFlightMode(true);
									MyLogger.Log((short) 1, "Test Airplane Mode");
									progressDialog.dismiss();
								}
							};
							// The same runnable is posted at 10 s and again at 20 s. Each run
							// writes airplane mode off, logs the test and dismisses the progress
							// dialog.
							taskHandler.postDelayed(fmTest, 10000);
							taskHandler.postDelayed(fmTest, 20000);
						}
					});
		}
		alert.show();
	}

	static Runnable fmTest;

	/**
	 * Falls back to "Unknown" when the property is missing, empty or unreadable.
	 */
	public static String getReadableModVersion() {
		String modVer = null;

		modVer = getSystemProperty("ro.modversion");
		if (modVer == null || modVer.length() == 0)
			modVer = "Unknown";

		return modVer;
	}

	/**
	 * Runs the getprop shell command and returns the first line of its output. It returns null on
	 * an IOException, and also when the output is empty, because readLine then yields null.
	 */
	public static String getSystemProperty(String propName) {
		String line;
		BufferedReader input = null;
		try {
			Process p = Runtime.getRuntime().exec("getprop " + propName);
			input = new BufferedReader(new InputStreamReader(p.getInputStream()),
					1024);
			line = input.readLine();
			input.close();
		} catch (IOException ex) {			
			Log.e("timer", "Unable to read sysprop " + propName, ex);
			return null;
		} finally {
			// The second close in finally covers the path where readLine throws before the first
			// close is reached.
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
					Log.e("timer", "Exception while closing InputStream", e);
				}
			}
		}
		return line;
	}

	@SuppressWarnings("deprecation")
	public void handleFlightMode(boolean mode) {

		// true writes 0, which turns airplane mode off, and false writes 1, which turns it on.
		// From API 17 this setting lives in Settings.Global, and ordinary apps can no longer write
		// it.
		int isEnabled = mode == true ? 0 : 1;

		// Toggle airplane mode.
		Settings.System.putInt(context.getContentResolver(),
				Settings.System.AIRPLANE_MODE_ON, isEnabled);

		// AIRPLANE_MODE_RADIOS lists the radios that airplane mode switches off; here it is only
		// the cell radio.
		Settings.System.putString(context.getContentResolver(),
				Settings.System.AIRPLANE_MODE_RADIOS, "cell");
		
		// The state extra tells the value written above.
		Intent intent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
		intent.putExtra("state", isEnabled == 1);
		context.sendBroadcast(intent);
	}

	/**
	 * Low-battery dialog with the threshold bounded by min and max. It also shows a sound checkbox
	 * and screen brightness controls, which save their values as soon as they change, independent
	 * of OK or Cancel.
	 */
	void LoadNumberPickerLowBattery(final int min, final int max) {

		Builder alert = new AlertDialog.Builder(context);
		LayoutInflater mInflater = (LayoutInflater) context
				.getSystemService(Service.LAYOUT_INFLATER_SERVICE);
		View layout = mInflater.inflate(R.layout.number_picker, null);

		alert.setTitle(context.getString(R.string.batLevel) + " " + "(" + min
				+ "% - " + max + "%)");
		LinearLayout ll = (LinearLayout) layout.findViewById(R.id.selectll);
		final NumberPicker np = new NumberPicker(context, null, min, max, 0);
		// 15 is used when no threshold has been stored yet.
		np.setValue(mPrefs.getInt("lowBatPerc", 15));

		ll.addView(np);

		alert.setView(layout);
		alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				np.syncValue();
				// Both comparisons are always evaluated; a value outside min–max only shows a
				// toast and stores nothing.
				if ((np.value < min) | (np.value > max)) {
					Toast.makeText(context, "Invalide number!!!",
							Toast.LENGTH_LONG).show();
				} else {
					editor.putBoolean("lowBat", true);
					editor.putInt("lowBatPerc", np.value);
					editor.commit();
					// The toggle sits on the General page; it is found only while that page is built.
					bLowBatOn = (MyToggleButton) pager.findViewById(R.id.lowbat);
					if (bLowBatOn != null)
						bLowBatOn.setOn(bLowBatOn, true, true);
					
					if (isServiceRunning()) {
						// For example, a battery level of 12 with a threshold of 15 sets
						// lowBattery to true; a level of 20 sets it to false.
						if ((ScreenReceiver.batLevel <= np.value) & mPrefs.getBoolean("lowBat", false))
							ScreenReceiver.lowBattery = true;
						else
							ScreenReceiver.lowBattery = false;
						refreshNotification();
					}
				}
			}
		});

		alert.setNegativeButton(context.getText(R.string.cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
					}
				});

		LinearLayout ll2 = (LinearLayout) layout
				.findViewById(R.id.soundLayoutt);

		CheckBox cbSounds = new CheckBox(context);
		cbSounds.setText(R.string.soundNotification);
		cbSounds.setChecked(mPrefs.getBoolean("sound_nofitication", false));
		cbSounds.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				editor.putBoolean("sound_nofitication", isChecked);
				editor.commit();
			}
		});

		ll2.addView(cbSounds);

		ImageView trenner = new ImageView(context);
		trenner.setImageResource(R.drawable.trenner1);
		ll2.addView(trenner);

		final TextView tv = new TextView(context);

		try {
			// The system brightness runs 0–255 and is shown as a percentage; for example, 128
			// gives (int)(128 / 255 × 100) = 50.
			int currentBrightness = (int) ((float) Settings.System
					.getInt(context.getContentResolver(),
							Settings.System.SCREEN_BRIGHTNESS) / 255.f * 100);
			tv.setText(context.getText(R.string.ScreenBrightness1) + ": "
					+ mPrefs.getInt("screen_brightness", 20) + " % "
					+ context.getText(R.string.currently) + ": "
					+ currentBrightness + " %");
		} catch (SettingNotFoundException e1) {
			e1.printStackTrace();
		}

		tv.setEnabled(mPrefs.getBoolean("screen_brightness_on/off", false));

		final SeekBar sb = new SeekBar(context);

		// The stored brightness percentage is therefore limited to 0–25, with 20 used when none is
		// stored.
		sb.setMax(25);
		sb.setEnabled(mPrefs.getBoolean("screen_brightness_on/off", false));
		sb.setProgress(mPrefs.getInt("screen_brightness", 20));

		sb.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Saved only when the drag ends, while the label follows every change.
				editor.putInt("screen_brightness", seekBar.getProgress());
				editor.commit();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// If the setting is missing, 0 is used, so the label then shows 0 % as the current
				// value.
				int currentBrightness = 0;
				try {
					currentBrightness = Settings.System.getInt(
							context.getContentResolver(),
							Settings.System.SCREEN_BRIGHTNESS);
				} catch (SettingNotFoundException e) {
					e.printStackTrace();
				}
				currentBrightness = (int) ((float) currentBrightness
						/ 255.f * 100);
				tv.setText(context.getText(R.string.ScreenBrightness1) + ": "
						+ progress + " % " + context.getText(R.string.currently)
						+ ": " + currentBrightness + " %");

			}
		});

		// add the screen brightness checkbox
		CheckBox cbScreenBrightness = new CheckBox(context);
		cbScreenBrightness.setChecked(mPrefs.getBoolean(
				"screen_brightness_on/off", false));

		cbScreenBrightness.setText(context.getText(R.string.ScreenBrightness));
		cbScreenBrightness
				.setOnCheckedChangeListener(new OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// The text and the seek bar follow the checkbox, so brightness can only be
						// changed while the feature is on.
						editor.putBoolean("screen_brightness_on/off", isChecked);
						editor.commit();
						tv.setEnabled(isChecked);
						sb.setEnabled(isChecked);
					}
				});

		ll2.addView(cbScreenBrightness);
		ll2.addView(tv);
		ll2.addView(sb);

		alert.show();

	}

	/**
	 * Stores the default night times 22:00–06:00 and turns every night module flag on, the first
	 * time night mode is switched on. It also writes the general "wifi" and "bluetooth" keys.
	 */
	void FirstNightMode() {
		editor.putBoolean("nightModeFirstTime", false);
		editor.putString("nmHoursStart", "22");
		editor.putString("nmMinsStart", "00");
		editor.putString("nmHoursStop", "06");
		editor.putString("nmMinsStop", "00");

		editor.putBoolean("NMnoInternet", true);
		editor.putBoolean("NMwifi", true);
		editor.putBoolean("NMnoVibration", true);
		editor.putBoolean("NMbluetooth", true);

		editor.putBoolean("wifi", true);
		editor.putBoolean("bluetooth", false);

		editor.commit();
		editor.apply();
	}

	/**
	 * Stores the default peak window 08:00–17:00 with all three modules on, the first time peak
	 * mode is switched on.
	 */
	void FirstPeakMode() {
		editor.putBoolean("peakModeFirstTime", false);

		editor.putString("pmHoursStart", "08");
		editor.putString("pmMinsStart", "00");
		editor.putString("pmHoursStop", "17");
		editor.putString("pmMinsStop", "00");
		editor.putBoolean("peakMode3g", true);
		editor.putBoolean("peakModeWifi", true);
		editor.putBoolean("peakModeBluetooth", true);

		editor.commit();
		editor.apply();
	}

	/**
	 * Guards the one-time static setup in the constructor; it stays false for the life of the
	 * process.
	 */
	static boolean firstTime = true;

	/**
	 * Stores the weekend times (night 23:30–09:00, peak 10:00–17:00) and clears all weekend days,
	 * so no weekend schedule is active until days are ticked.
	 */
	void firstWeekend() {
		// nm weekend
		editor.putString("nmweHoursStart", "23");
		editor.putString("nmweMinsStart", "30");
		editor.putString("nmweHoursStop", "09");
		editor.putString("nmweMinsStop", "00");
		editor.putBoolean("nmweday0", false);
		editor.putBoolean("nmweday1", false);
		editor.putBoolean("nmweday2", false);
		editor.putBoolean("nmweday3", false);
		editor.putBoolean("nmweday4", false);
		editor.putBoolean("nmweday5", false);
		editor.putBoolean("nmweday6", false);

		// pm weekend
		editor.putString("pmweHoursStart", "10");
		editor.putString("pmweMinsStart", "00");
		editor.putString("pmweHoursStop", "17");
		editor.putString("pmweMinsStop", "00");
		editor.putBoolean("pmweday0", false);
		editor.putBoolean("pmweday1", false);
		editor.putBoolean("pmweday2", false);
		editor.putBoolean("pmweday3", false);
		editor.putBoolean("pmweday4", false);
		editor.putBoolean("pmweday5", false);
		editor.putBoolean("pmweday6", false);

		editor.putBoolean("firstWeekend", false);
		editor.commit();
	}

	/**
	 * True when the mobile network is connected or connecting. Any exception, or a missing
	 * ConnectivityManager, gives false.
	 */
	boolean is3gEnabled(Context context) {
		boolean bRes = false;

		ConnectivityManager conManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		if (conManager != null) {
			try {
				NetworkInfo netInfo = conManager
						.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
				if ((netInfo.getState() == NetworkInfo.State.CONNECTED)
						|| (netInfo.getState() == NetworkInfo.State.CONNECTING))
					bRes = true;
			} catch (Exception e) {
			}
		}
		return bRes;
	}

	/**
	 * getPackageInfo throws NameNotFoundException for a package that is not installed, and that
	 * case gives false.
	 */
	boolean AppExists(String AppPackage) {
		PackageManager packageManager = context.getPackageManager();
		boolean app_installed = false;
		try {
			packageManager
					.getPackageInfo(AppPackage, PackageManager.GET_ACTIVITIES);
			app_installed = true;
		} catch (PackageManager.NameNotFoundException e) {
			app_installed = false;
		}
		return app_installed;
	}

	/**
	 * Starts ReceiverService with the refresh extra; a service that is already running receives
	 * this as a new start command.
	 */
	void refreshNotification() {
		Intent service = new Intent(context, ReceiverService.class);
		service.putExtra("refresh", true);
		context.startService(service);
	}

	/**
	 * Lets the user pick the traffic check duration; the flag and the toggle change only on OK.
	 */
	private void CheckTrafficAlert() {

		CharSequence[] items = { "1 sec", "3 sec", "5 sec" };
		AlertDialog.Builder alert = new AlertDialog.Builder(context);

		alert.setTitle(context.getText(R.string.CheckTrafficAlert));

		// Maps the stored seconds to a list position: 1 to 0, 3 to 1, 5 to 2. Any other value
		// selects 3 sec.
		int option = mPrefs.getInt("check_Traffic_duration", 3);
		int item = 1;
		if (option == 1)
			item = 0;
		else if (option == 3)
			item = 1;
		else if (option == 5)
			item = 2;

		alert.setSingleChoiceItems(items, item,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int item) {
						// The choice is committed the moment it is tapped, so it survives even a
						// Cancel that leaves the check off.
						int outSec = 1;

						if (item == 0)
							outSec = 1;
						else if (item == 1)
							outSec = 3;
						else if (item == 2)
							outSec = 5;

						editor.putInt("check_Traffic_duration", outSec);
						editor.commit();
					}
				});
		alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				editor.putBoolean("check_transfer", true);
				editor.commit();

				int trafficCheckOption = mPrefs.getInt(
						"check_Traffic_duration", 3);
				bCheck_Transfer_On
						.setOn(bCheck_Transfer_On, true, true);
				tvCheckTrafficTitle.setText(context
						.getText(R.string.check_transfer_title)
						+ " ("
						+ trafficCheckOption + " s)");
			}
		});
		alert.setNegativeButton(context.getText(R.string.cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
						// Cancel only resets the title text. Neither the flag nor the toggle has
						// been changed at this point.
						tvCheckTrafficTitle.setText(""
								+ context.getText(R.string.check_transfer_title));
					}
				});
		AlertDialog alertOut = alert.create();
		alertOut.show();
	}

	
	/**
	 * Picks the icon for the module's state; the callers' on and off drawables are passed in
	 * pairs.
	 */
	void setButtonState(ImageView iv, boolean on, int onResource,
			int offResource) {
		if (on) {
			iv.setImageResource(onResource);
		} else
			iv.setImageResource(offResource);
	}

	/**
	 * Holds the pending list choice of the frequency dialog; OK reads it through ProView.this
	 * because the button callback's parameter has the same name.
	 */
	int which = 1;

	void TaskKillerFrequencyAlert() {

		Builder alert = new AlertDialog.Builder(context);

		alert.setTitle(context.getText(R.string.taskkilerfeq));

		// The stored value is the list index (0 for the schedule, 1–4 for the intervals), not a
		// number of minutes.
		CharSequence[] items = {context.getText(R.string.tkSchedule), "5 min", "15 min", "30 min", "60 mins"};
		
		int frequency = mPrefs.getInt("taskKillerFrequency", 0);
		
		which = frequency;
		
		alert.setSingleChoiceItems(items, frequency, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int item) {
				which = item;
				
			}
		});
		
		alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Stores the pending choice, not the button index passed to this callback.
				editor.putInt("taskKillerFrequency", ProView.this.which);
				editor.commit();
				setTaskKillerView(false);
				// The schedule is planned again only while ReceiverService runs.
				if(isServiceRunning())
					ScreenReceiver.planTaskKillerSchedule();
				
			}
		});
		
		alert.setNegativeButton(context.getString(R.string.cancel), null);
				
		alert.show();
	}
	
	
	/**
	 * Stores task killer mode 2 and redraws the task killer section without animation.
	 */
	static void setTaskKillerAppsEnabled() {
		editor.putInt("taskKillerMode", 2);
		editor.commit();
		setTaskKillerView(false);
	}

	@SuppressLint("InlinedApi")
	void showTrackingDialog(View v) {

		Builder infos = new AlertDialog.Builder(context);

		infos.setTitle("IC stop / activate modules");

		LinearLayout ll = new LinearLayout(context);
		ll.setOrientation(LinearLayout.VERTICAL);

		LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		lp1.setMargins(10, 3, 10, 3);

		LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		lp2.setMargins(10, 3, 10, 3);
	}

	/**
	 * Shows a toast naming the module behind a night or peak icon. Returning true consumes the
	 * long press so no click follows; other views return false. Only the night section has an
	 * airplane icon.
	 */
	@Override
	public boolean onLongClick(View v) {
		boolean b = true;
		switch (v.getId()) {
		case R.id.nmWifi:
		case R.id.pmWifi:
			Util.showToast(context, R.string.wifi);
			break;
		case R.id.nmMobileData:
		case R.id.pmMobileData:
			Util.showToast(context, R.string.mobile_data);
			break;
		case R.id.nmBluetooth:
		case R.id.pmBluetooth:
			Util.showToast(context, R.string.bluetooth);
			break;
		case R.id.nmAirplain:
			Util.showToast(context, R.string.flightMode);
			break;
		default:
			b = false;
			break;
		}
		return b;
	}
	
	void deactivateOverlappingDays(String mode, String we) {
	
		// a day set in both the week and the weekend schedule is cleared in
		// the schedule that is not being edited
		boolean day4 = mPrefs.getBoolean(mode + "day4", false);
		boolean day5 = mPrefs.getBoolean(mode + "day5", false);
		boolean day6 = mPrefs.getBoolean(mode + "day6", false);
		boolean day4_we = mPrefs.getBoolean(mode + "weday4", false);
		boolean day5_we = mPrefs.getBoolean(mode + "weday5", false);
		boolean day6_we = mPrefs.getBoolean(mode + "weday6", false);
	
		String days = new String();
		// Only days 4–6 are compared, because those are the only days the weekend picker offers.
		// For example, editing the weekend night schedule with nmday5 and nmweday5 both set clears
		// nmday5 and adds the string of the day with index 5 to the toast.
		if (day4 && day4_we) {
			days += " " + context.getText(R.string.day5).toString() + " ";
	
			if (we.equals("we"))
				editor.putBoolean(mode + "day4", false);
			else
				editor.putBoolean(mode + "weday4", false);
	
		}
	
		if (day5 && day5_we) {
			days += " " + context.getText(R.string.day6).toString() + " ";
			if (we.equals("we"))
				editor.putBoolean(mode + "day5", false);
			else
				editor.putBoolean(mode + "weday5", false);
		}
	
		if (day6 && day6_we) {
			days += " " + context.getText(R.string.day7).toString() + " ";
			if (we.equals("we"))
				editor.putBoolean(mode + "day6", false);
			else
				editor.putBoolean(mode + "weday6", false);
		}
	
		// Commits and warns only when at least one day was cleared.
		if (!days.equals("")) {
			 editor.commit();
	        
			 String s;
			 if(mode.equals("nm"))
				 s = context.getString(R.string.nightMode);
			 else
				 s = context.getString(R.string.peakModeTitleStr);
			 
			 // When the week schedule was edited, the message names the weekend schedule, since
			 // that is the one whose days were cleared.
			 String out =  "The day(s)" + days + "are disabled in '" + (we.equals("") ? s + context.getString(R.string.weekend) : s) + "' because of overlap";
			 Toast.makeText(context, out, Toast.LENGTH_LONG).show();
		}
	 }


}
