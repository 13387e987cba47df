/*
 * Runs a long-lived foreground service that keeps one status notification updated. The
 * notification shows battery level, the connection state, how long since the charger was
 * unplugged, an estimate of time left and the total time spent online. onCreate blocks until setup
 * is done: it loads preferences, builds the TimeLeft estimator and registers a screen,
 * connectivity and battery receiver. After that, onStart reads the intent's extras, updates the
 * battery baseline and the online timer, then rebuilds the notification through MakeNotification
 * and StartForeground. A preference listener also rebuilds it when a displayed option changes, and
 * onDestroy cancels alarms held in ScreenReceiver and saves the drain samples.
 */
package de.zalnoria.internetcom;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.TypedValue;

import de.zalnoria.utils.MyLogger;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ReceiverService extends Service {

	public static final String ACTION_TETHER_STATE_CHANGED = "android.net.conn.TETHER_STATE_CHANGED";
	static int icon;
	public static Context mContext;
	static TimeLeft tl;
	static PowerManager pm;
	private static SharedPreferences mPrefs;
	/**
	 * Resolved once at class load from the system "android" package; getIdentifier yields 0 when
	 * no such id exists.
	 */
	static final int smallRightIconID = getResId4Internal("right_icon");

	static final int timeID = getResId4Internal("time");
	/**
	 * Latest real battery percentage (0–100). MakeNotification uses it for the icon, the "%" text
	 * and the time-left product.
	 */
	static int battery = 0;
	/**
	 * Together with lastBatteryChange, this is the level and time of the last observed drop, the
	 * baseline from which each per-percent duration is measured.
	 */
	static int lastBatteryState;
	static long lastBatteryChange;

	static boolean isInetOn = false;
	/**
	 * Start of the unplugged period shown as "unplugged … ago"; onStart reloads it from
	 * disconnect_time each time.
	 */
	static long unpluggedTime = System.currentTimeMillis();

	protected static Handler taskHandler = new Handler();
	/**
	 * True until the first real battery reading sets the baseline; onDestroy sets it back so the
	 * next start takes a fresh one.
	 */
	static boolean firstTime = true;
	static final String deviceName = android.os.Build.MODEL;
	SharedPreferences.Editor editor;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	int iconIn;
	Bitmap largeIcon;
	PendingIntent messageIntent;
	BroadcastReceiver mReceiver;
	Notification notification;
	private int notificationStyle;
	/**
	 * Fallback for disconnect_time when that preference was never written.
	 */
	long appStartTime = 0;
	/**
	 * internetTime accumulates connected milliseconds, while onTimes holds the start of the
	 * current connected stretch, or 0 while offline.
	 */
	long internetTime = 0;
	long onTimes = 0;
	String NotificationText = "";
	/**
	 * Android version readAble.
	 */
	int readAbleAndroidVersion = android.os.Build.VERSION.SDK_INT;
	int bootCounter = 0;
	String proFree;

	@SuppressLint("InlinedApi")
	public void onCreate() {
		super.onCreate();
		mContext = this;

		mReceiver = new ScreenReceiver();
		// Setup runs on a separate thread, but the join below makes onCreate wait for it, so
		// mPrefs, editor and tl are set before onStart can use them.
		Thread startThread = new Thread(new Runnable() {
			public void run() {
				try {
					appStartTime = System.currentTimeMillis();
					mPrefs = getSharedPreferences("InternetTimer",
							MODE_MULTI_PROCESS);
					editor = mPrefs.edit();
					tl = new TimeLeft(getApplicationContext());
					IntentFilter filter = new IntentFilter(
							Intent.ACTION_SCREEN_ON);
					filter.addAction(Intent.ACTION_SCREEN_OFF);
					filter.addAction(Intent.ACTION_USER_PRESENT);
					filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
					filter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
					filter.addAction(ConnectivityManager.EXTRA_NO_CONNECTIVITY);
					filter.addAction(Intent.ACTION_BATTERY_CHANGED);
					filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
					filter.addAction("android.net.wifi.SCAN_RESULTS");
					filter.addAction("com.teslacoilsw.widgetlocker.intent.UNLOCKED");
					filter.addAction("com.teslacoilsw.widgetlocker.intent.HIDDEN");
					filter.addAction(ACTION_TETHER_STATE_CHANGED);
					filter.addAction(Intent.ACTION_AIRPLANE_MODE_CHANGED);

					notification = new Notification();
					// Tapping the notification opens InternetTimerActivity.
					final Intent notificationIntent = new Intent(mContext,
							InternetTimerActivity.class);
					messageIntent = PendingIntent.getActivity(mContext, 0,
							notificationIntent, 0);
					pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
					registerReceiver(mReceiver, filter);
					getIconBitmap();
					mPrefs.registerOnSharedPreferenceChangeListener(listened);

					// Written only once: the flag saved below stops later starts from changing the
					// system setting again.
					if (!mPrefs.getBoolean(
							"wifi_sleep_policy_checked", false)) {
						ContentResolver cr = getContentResolver();
						Settings.System.putInt(cr, Settings.System.WIFI_SLEEP_POLICY,
								Settings.System.WIFI_SLEEP_POLICY_NEVER);
						// set a boolean
						editor.putBoolean(
								"wifi_sleep_policy_checked", true);
						editor.commit();
						// Apply the edits!
						if (readAbleAndroidVersion > 9)
							editor.apply();
					}
				} catch (Exception e) {
					// Any setup failure is only logged, so onCreate still goes on to broadcast the
					// state change.
					MyLogger.Log((short) 27, "Error by initializing the Service: " + e.getMessage());
				}
			}
		});
		startThread.start();
		try {
			startThread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// Announce the service state change.
		Intent serviceStateChange = new Intent(
				"IC_SERVICE_STATE_CHANGE");
		mContext.sendBroadcast(serviceStateChange);
	}

	/**
	 * Keys whose values appear in the expanded notification lines, so a change to any of them
	 * rebuilds the notification.
	 */
	String[] notification_related_options = { "ScreenOnStart",
			"startOnScreenOn", "startOnScreenOnTime", "stopInternet",
			"S_Off_startOnScreenOn", "S_Off_startInternet", "S_Off_Interval",
			"S_Off_Duration" };

	@Override
	public void onStart(final Intent intent, int startId) {
		// Read on every start so a style change takes effect; default 3 selects the battery-level
		// icons.
		notificationStyle = mPrefs.getInt("Notification", 3);
		if (intent != null) {
			boolean on = intent.getBooleanExtra("notificationOn", false);
			boolean off = intent.getBooleanExtra("notificationOFF", false);
			boolean error = intent
					.getBooleanExtra("notificationError", false);
			// 105 marks an intent without a battery extra. Values up to 100 are real levels, and
			// 101–104 only refresh the notification.
			int level = intent.getIntExtra("battery", 105);
			boolean serviceStarted = intent.getBooleanExtra("serviceStarted",
					false);
			boolean action = intent.getBooleanExtra("action", false);
			boolean refresh = intent.getBooleanExtra("refresh", false);
			boolean unplugged = intent.getBooleanExtra("unplugged", false);
			boolean plugged = intent.getBooleanExtra("plugged", false);
			unpluggedTime = mPrefs.getLong("disconnect_time", appStartTime);
			if (level < 101) {
				if (firstTime) {
					lastBatteryState = level;
					lastBatteryChange = System.currentTimeMillis();
					firstTime = false;
				}
				// Example: baseline 80 and level 79 give dif 1. If 900000 ms passed since the last
				// drop, 900000 is added as one sample and the baseline becomes 79.
				int dif = lastBatteryState - level;
				if (dif >= 1) {
					long lastPercentTime = System.currentTimeMillis()
							- lastBatteryChange;
					// Gaps that are negative or longer than a day are not recorded, so clock
					// changes or long idle periods do not skew the average.
					if (lastPercentTime >= 0
							&& lastPercentTime < (24 * 60 * 60 * 1000))
						tl.addPercent(lastPercentTime);
					editor.commit();
					lastBatteryState = level;
					lastBatteryChange = System.currentTimeMillis();

				}
				battery = level;
				StartForeground(666, MakeNotification());
			} else if (level == 101) {
				StartForeground(666, MakeNotification());
			} else if (level == 102) {
				StartForeground(666, MakeNotification());
			} else if (level == 103) {
				StartForeground(666, MakeNotification());
			} else if (level == 104) {
				StartForeground(666, MakeNotification());
			}
			// Folds the running connected time into internetTime without ending the stretch, so
			// the displayed total is current.
			if (refresh) {
				if (onTimes != 0) {
					internetTime += System.currentTimeMillis() - onTimes;
					onTimes = System.currentTimeMillis();
				}
				StartForeground(666, MakeNotification());
			}
			// Starts a connected stretch. The branches below are exclusive, so on wins over off
			// and error.
			if (on) {
				isInetOn = true;
				onTimes = System.currentTimeMillis();
				StartForeground(666, MakeNotification());
			} else if (off) {
				if (onTimes != 0) {
					internetTime += System.currentTimeMillis() - onTimes;
					onTimes = 0;
				}
				isInetOn = false;
				StartForeground(666, MakeNotification());
			} else if (error) {

				TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
				// Both cases show the off icon; only the text differs.
				if (tm.isNetworkRoaming()) {
					icon = R.drawable.off_not;
					NotificationText = "Roaming Network";
					StartForeground(666, MakeNotification());
				} else {
					icon = R.drawable.off_not;
					NotificationText = "No internet connectivity";
					StartForeground(666, MakeNotification());
				}
			} else if (level < 101) {

				// Because this test comes before the remaining branches, serviceStarted, action
				// and unplugged/plugged are only handled when the intent carries no real battery
				// level.
				StartForeground(666, MakeNotification());
			}

			else if (serviceStarted) {
				// Forwards the start to ScreenReceiver as an explicit broadcast with action
				// "serviceStarted".
				Intent i = new Intent(getApplicationContext(),
						ScreenReceiver.class);
				i.setAction("serviceStarted");
				sendBroadcast(i);

			} else if (action) {

			} else if (unplugged || plugged) {
				// A charger change restarts drain measurement from the current level and resets
				// the unplugged timer, both in memory and in disconnect_time.
				lastBatteryState = battery;
				lastBatteryChange = System.currentTimeMillis();
				editor.putLong("disconnect_time", System.currentTimeMillis());
				editor.commit();
				unpluggedTime = System.currentTimeMillis();
				StartForeground(666, MakeNotification());
			}
		}
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	Notification MakeNotification() {

		// Also chooses the large logo, although largeIcon is only decoded in getIconBitmap.
		if (mPrefs.getBoolean("pro", false)) {
			proFree = "Pro";
			iconIn = R.drawable.logo_pro_72;
		} else {
			proFree = "Free";
			iconIn = R.drawable.logo_free;
		}
		// Style 1 sets icon to 0. Style 2 picks one of three state icons. Style 3 uses
		// battery-indexed icons.
		if (notificationStyle == 1) { // None = Large Icon
			icon = 0x0;
		} else if (notificationStyle == 2) { // Simple Icon
			if (ScreenReceiver.inNightmode || ScreenReceiver.inPeakmode) {
				icon = R.drawable.special_not;
			} else if (ScreenReceiver.isDataOn || ScreenReceiver.isWifiOn) {
				icon = R.drawable.on_not;
			} else {
				icon = R.drawable.off_not;
			}
		} else if (notificationStyle == 3) { // Battery Level
			if (ScreenReceiver.inNightmode || ScreenReceiver.inPeakmode) {
				// The resource id is a base id plus the battery percentage, so the three bases
				// select separate sets of per-level icons.
				icon = 2130837694 + battery;
			} else if (ScreenReceiver.lowBattery) {
				icon = 2130837638 + battery;
			} else {
				icon = 2130837799 + battery;
			}
		}
		// The first matching condition wins: night mode (with or without low battery), peak mode,
		// USB/charging, then low battery.
		String contentTitle = "IC " + proFree;
		boolean inNightmode = ScreenReceiver.inNightmode;
		if (!ScreenReceiver.lowBattery & inNightmode) {
			contentTitle = "IC " + proFree + " - Night Mode";
		} else if (ScreenReceiver.inNightmode & ScreenReceiver.lowBattery) {
			contentTitle = "IC " + proFree + " - Low Battery/Night Mode";
		} else if (ScreenReceiver.inPeakmode) {
			contentTitle = "IC " + proFree + " - Peak Mode";
		} else if (ScreenReceiver.isUsbCharging
				|| ScreenReceiver.usbChargingNoOption) {
			contentTitle = "IC " + proFree + " - USB/Charging";
		} else if (ScreenReceiver.lowBattery) {
			contentTitle = "IC " + proFree + " - Low Battery";
		}
		// Example: onTimes is T and now is T+60000, so internetTime grows by 60000 and onTimes
		// moves to now, so the same interval is never counted twice.
		if (onTimes != 0) {
			if (System.currentTimeMillis() - onTimes > 0) {
				internetTime += System.currentTimeMillis() - onTimes;
				onTimes = System.currentTimeMillis();
			} else {
				onTimes = System.currentTimeMillis();
			}
		}
		NotificationCompat.Builder nb = new android.support.v4.app.NotificationCompat.Builder(
				this);
		// On SDK 10 and below the small icon goes through the builder. Newer versions assign
		// notification.icon after build.
		if (readAbleAndroidVersion <= 10)
			nb.setSmallIcon(icon);
		nb.setLargeIcon(largeIcon);
		nb.setContentTitle(contentTitle);

		final String contentText;

		// While charging no estimate is shown. Otherwise the text reads the elapsed unplugged time
		// followed by TimeLeft().
		if (ScreenReceiver.isUsbCharging || ScreenReceiver.usbChargingNoOption)
			contentText = getString(R.string.is_charging);
		else
			contentText = getString(R.string.unplugged)
					+ Millis2HM(System.currentTimeMillis() - unpluggedTime)
					+ "  " + getString(R.string.time_left) + TimeLeft();

		nb.setContentText(contentText);
		nb.setContentIntent(messageIntent);

		// The expanded InboxStyle view is built only above SDK 15; any failure leaves the plain
		// notification.
		if (readAbleAndroidVersion > 15) {
			try {
				NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
				inboxStyle.setBigContentTitle(contentTitle);
				inboxStyle.setSummaryText(contentText);
				if (mPrefs.getBoolean("ScreenOnStart", false)) {
					String text = ("Start Internet ");
					// 1 means on screen on, 2 means on unlock (the default), 3 means after a
					// delay.
					int type = mPrefs.getInt("startOnScreenOn", 2);
					if (type == 1) {
						text += "on screen on";
					} else if (type == 2) {
						text += "on screen unlocked";
					} else if (type == 3) {
						int delay = mPrefs.getInt("startOnScreenOnTime", 15);
						text += "with delay, " + delay + "s";
					}
					SpannableString s = new SpannableString(text);
					// Only the leading "Start Internet" is bold, by taking the span length from
					// that literal.
					s.setSpan(new android.text.style.StyleSpan(
							android.graphics.Typeface.BOLD), 0,
							"Start Internet".length(), 0);
					inboxStyle.addLine(s);
				}

				if (mPrefs.getBoolean("stopInternet", false)) {

					String text = "Stop Internet ";

					int delay = mPrefs.getInt("S_Off_startOnScreenOn", 15);
					text += delay + "s after screen turns off";
					SpannableString s = new SpannableString(text);
					s.setSpan(new android.text.style.StyleSpan(
							android.graphics.Typeface.BOLD), 0,
							"Stop Internet".length(), 0);
					inboxStyle.addLine(s);
					// The stand-by line appears only when stopInternet is also enabled, since it
					// is nested inside that block.
					if (mPrefs.getBoolean("S_Off_startInternet", false)) {
						int interval = mPrefs.getInt("S_Off_Interval", 30);
						int duration = mPrefs.getInt("S_Off_Duration", 30);
						text = "Stand By start every " + interval + "m for "
								+ duration + "s";
						SpannableString s1 = new SpannableString(text);
						s1.setSpan(new android.text.style.StyleSpan(
								android.graphics.Typeface.BOLD), 0,
								"Stand By".length(), 0);
						inboxStyle.addLine(s1);
					}
				}
				// Always added, and it uses the total that the fold above has just updated.
				String text = "Time in Internet " + Millis2HM(internetTime);
				SpannableString s = new SpannableString(text);
				s.setSpan(new android.text.style.StyleSpan(
						android.graphics.Typeface.BOLD), 0,
						"Time in Internet".length(), 0);
				inboxStyle.addLine(s);

				// Style 1 gets minimum priority, others low priority.
				if (notificationStyle == 1)
					nb.setPriority(Notification.PRIORITY_MIN);
				else
					nb.setPriority(Notification.PRIORITY_LOW);
				nb.setStyle(inboxStyle);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// The system view id "time" is overwritten with the battery percentage in both the normal
		// and the expanded layout.
		notification = nb.build();
		notification.contentView.setTextViewText(timeID, battery + "%");
		if (readAbleAndroidVersion > 15)
			notification.bigContentView.setTextViewText(timeID, battery + "%");
		if (readAbleAndroidVersion > 10)
			notification.icon = icon;
		return notification;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			// Clears the flags and firstTime so a later start sets its alarms up again and takes
			// a new battery baseline. tl.addToPrefs saves the drain samples before the service
			// goes away.
			if (NightMode.pendingIntentNM != null)
				ScreenReceiver.alarmManager.cancel(NightMode.pendingIntentNM);
			if (PeakMode.pendingIntentPM != null)
				ScreenReceiver.alarmManager.cancel(PeakMode.pendingIntentPM);
			if (ScreenReceiver.pendingIntent != null)
				ScreenReceiver.alarmManager
						.cancel(ScreenReceiver.pendingIntent);
			if (ScreenReceiver.taskKillerIntent != null)
				ScreenReceiver.alarmManager.cancel(ScreenReceiver.taskKillerIntent);
			ScreenReceiver.nightModeAlreadyManaged = false;
			ScreenReceiver.peakModeAlreadyManaged = false;

		} catch (Exception e) {
			e.printStackTrace();
		}
		ScreenReceiver.firstTime = true;
		firstTime = true;
		// Unregistered before the receiver so preference writes during shutdown no longer rebuild
		// the notification.
		mPrefs.unregisterOnSharedPreferenceChangeListener(listened);
		tl.addToPrefs();
		// Turn off wakelock
		PowerManager pm1 = (PowerManager) getSystemService(Context.POWER_SERVICE);
		PowerManager.WakeLock wl = pm1.newWakeLock(
				PowerManager.PARTIAL_WAKE_LOCK,
				"Internet Commander");
		wl.acquire();
		wl.release();
		// mReceiver is set at the start of onCreate, so this check only skips when onCreate never
		// ran.
		if (mReceiver != null)
			this.unregisterReceiver(mReceiver);
		MyLogger.Log((short) 1, "Service stopped by user!!!");
		// Announce the service state change.
		Intent serviceStateChange = new Intent(
				"IC_SERVICE_STATE_CHANGE");
		mContext.sendBroadcast(serviceStateChange);
		this.stopSelf();
	}

	/**
	 * Each changed key is compared against notification_related_options and triggers at most one
	 * rebuild. Every key is logged.
	 */
	SharedPreferences.OnSharedPreferenceChangeListener listened = new SharedPreferences.OnSharedPreferenceChangeListener() {
		public void onSharedPreferenceChanged(SharedPreferences prefs,
				String key) {
			for (String related_option : notification_related_options)
				if (key.equals(related_option)) {
					StartForeground(666, MakeNotification());
				}
			MyLogger.Log((short) 24, key);
		};
	};

	/**
	 * Height comes before width. Scale factors are target over source, e.g. a 144px bitmap to 80px
	 * gives 0.555.
	 */
	public Bitmap getResizedBitmap(Bitmap bm, int newHeight, int newWidth) {
		int width = bm.getWidth();
		int height = bm.getHeight();
		float scaleWidth = ((float) newWidth) / width;
		float scaleHeight = ((float) newHeight) / height;
		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleHeight);

		Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, width, height,
				matrix, false);
		return resizedBitmap;
	}

	/**
	 * Looks up setMobileDataEnabled on the ConnectivityManager's class by reflection and calls it.
	 * Any exception is silently ignored, so failure leaves data unchanged.
	 */
	void MobileData(boolean on) {
		ConnectivityManager m_conManager;
		m_conManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		if (m_conManager != null) {
			try {
				Method setMobileDataEnabledMethod = m_conManager.getClass()
						.getDeclaredMethod("setMobileDataEnabled",
								boolean.class);
				if (null != setMobileDataEnabledMethod) {
					setMobileDataEnabledMethod.invoke(m_conManager, on);
				}
			} catch (Exception ex) {
			}
		}

	}

	/**
	 * Uses the absolute value. Example: 5400000 ms gives "1h 30m". 24 hours or more goes to
	 * Millis2DH, and 0 formats as 1 ms, giving "0h 0m".
	 */
	String Millis2HM(long ms) {
		ms = Math.abs(ms);
		String s = "";
		if (ms > 0) {
			int minutes = (int) ((ms / (1000 * 60)) % 60);
			int hours = (int) (ms / (1000 * 60 * 60));

			if (hours >= 24)
				s = Millis2DH(ms);
			else
				s = hours + "h " + minutes + "m";
		} else
			s = Millis2HM(1);
		return s;
	}

	/**
	 * Example: 90000000 ms is 25 hours, giving "1d 1h". Zero or negative input formats as 1 ms,
	 * giving "0d 0h".
	 */
	String Millis2DH(long ms) {
		String s = "";
		if (ms > 0) {
			int hours = (int) (ms / (1000 * 60 * 60));
			int day = (int) (ms / (1000 * 60 * 60 * 24));
			hours = hours - (day * 24);
			s = day + "d " + hours + "h";
		} else
			s = Millis2DH(1);
		return s;
	}

	/**
	 * Day-first format in the device's default time zone and locale.
	 */
	@SuppressLint("SimpleDateFormat")
	String getCurrentTime() {
		Date date = new Date();
		SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy HH:mm");
		String dateTime = df.format(date);
		return dateTime;
	}

	/**
	 * Below one hour only minutes are shown, after integer division, e.g. 150000 ms gives "2m".
	 */
	String Time2String(long internetTime) {
		String internetTimeString = "";
		if (internetTime < 1000 * 60 * 60)
			internetTimeString = Math.round(internetTime / 1000 / 60) + "m";
		else
			internetTimeString = Millis2HM(internetTime);
		return internetTimeString;
	}

	/**
	 * True only when the Wi-Fi network state is CONNECTED. Any exception, such as a missing
	 * NetworkInfo, yields false.
	 */
	boolean isWifiEnabled(Context context) {
		boolean bRes = false;
		ConnectivityManager m_conManager;
		m_conManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (m_conManager != null) {
			try {
				NetworkInfo netInfo = m_conManager
						.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				if (netInfo.getState() == NetworkInfo.State.CONNECTED) {
					bRes = true;
				} else {
					bRes = false;
				}
			} catch (Exception ex) {
			}
		}
		return bRes;
	}

	/**
	 * With the connectivity service present, mobile data is enabled only if ScreenOnStart is set.
	 * The other branch logs bootCounter and calls itself again.
	 */
	@SuppressLint("InlinedApi")
	void handleBoot() {
		ConnectivityManager m_conManager;
		m_conManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		if (m_conManager != null) {
			SharedPreferences mPrefs = getSharedPreferences(
					"InternetTimer", MODE_MULTI_PROCESS);
			if (mPrefs.getBoolean("ScreenOnStart", false)) {
				MobileData(true);
			}
		} else
			try {
				MyLogger.Log((short) 1, "reboot counter " + bootCounter);
				wait(1000);
				bootCounter++;
				handleBoot();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
	}

	/**
	 * Example: 5400000 ms gives 1.5.
	 */
	float Milli2Hour(long ms) {
		return (float) ms / 1000 / 60 / 60;
	}

	/**
	 * Average ms per percent times the current level. Example: 2160000 ms × 50 = 108000000 ms,
	 * shown as "1d 6h".
	 */
	String TimeLeft() {
		return Millis2DH((long) (tl.getMSforPercent() * (long) battery));
	}

	/**
	 * Every update uses id 666, so each call replaces the same ongoing notification.
	 */
	void StartForeground(int ID, Notification n) {
		startForeground(ID, n);
	}

	public static int getResId4Internal(String variableName) {
		return Resources.getSystem().getIdentifier(variableName, "id", "android");
	}

	/**
	 * Example: 40dp at density 2.0 is 80px, so the logo becomes 80×80 pixels.
	 */
	void getIconBitmap() {
		if (mPrefs.getBoolean("pro", false)) {
			iconIn = R.drawable.logo_pro_72;
		} else {
			iconIn = R.drawable.logo_free;
		}
		largeIcon = BitmapFactory.decodeResource(getResources(), iconIn);
		// The icon is 40dp square in pixels for this screen.
		float ht_px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources()
				.getDisplayMetrics());
		float wt_px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources()
				.getDisplayMetrics());
		largeIcon = getResizedBitmap(largeIcon, (int) ht_px, (int) wt_px);
	}

}
