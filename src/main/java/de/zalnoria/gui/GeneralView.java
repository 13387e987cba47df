package de.zalnoria.gui;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import de.zalnoria.internetcom.InternetTimerActivity;
import de.zalnoria.internetcom.R;
import de.zalnoria.internetcom.ReceiverService;
import de.zalnoria.internetcom.ScreenReceiver;
import de.zalnoria.internetcom.ViewPagerAdapter;
import de.zalnoria.utils.MyLogger;
import de.zalnoria.utils.Util;

/**
 * Settings page for the app: initLayout inflates the page into the pager and stores each widget in
 * a static field, onClick toggles the matching key in the "InternetTimer" preferences and redraws
 * it, and some clicks also push the change to a running ReceiverService. The constructor must run
 * before initLayout, because initLayout uses the stored context and editor. initLayout must run
 * before setGeneralViewButtonColors, setGenVisable and setGeneralFonts, which read the widget
 * fields it fills.
 */
public class GeneralView extends BounceScrollView implements View.OnClickListener, View.OnLongClickListener {

	/**
	 * Static and overwritten by every constructor call, so the static helpers such as
	 * isServiceRunning always use the context of the most recently built instance.
	 */
	static Context context = null;
	/**
	 * mPrefs and editor are created only on the first construction, guarded by firstTime. Later
	 * instances reuse them, so they stay bound to the first context's preferences file.
	 */
	private static SharedPreferences mPrefs;
	static View pager;
	static SharedPreferences.Editor editor;

	static Handler taskHandler = new Handler();
	static Vibrator vibrator;

	/**
	 * Every widget field is static and stays null until initLayout assigns it, so any method that
	 * touches them before that throws a NullPointerException.
	 */
	static MyToggleButton USBOn;
	static MyToggleButton bVibrationOn;
	static MyToggleButton bLogOn;
	private static MyToggleButton bLowBatOn;
	private static Button	bSyncOn;
	private static Button	bSyncPing;
	private static Button bSyncOff;
	static Button notifNone , notifStandard;
	private static Button notifBattery;
	static MyToggleButton bTethering;
	static MyToggleButton bCheck_Transfer_On;
	private static ImageView separator3;
	private static ImageView separator2;
	private static ImageView separator1;
	
	private static TextView tvBatteryText;
	
	private static TextView tvServiceTitle;
	
	private static TextView tvSyncTitle;
	private static TextView tvSyncText;
	
	private static TextView tvLowBatText;
	private static TextView tvProfiles;
	
	static MyToggleButton bReboot;
	private static TextView tvStartAtBootTitle;
	private static TextView tvStartAtBootText;
	
	static ImageView bThreeG;
	static ImageView bWiFi;
	private static ImageView bBluetooth;

	private static TextView tvUSBTitle;
	private static TextView tvUSBText;
	private static TextView tvVibTitle;
	private static TextView tvVibText;
	private static TextView tvLogTitle;
	private static TextView tvLogText;
	
	@SuppressLint("InlinedApi")
	public GeneralView(Context context, View pager) {
		super(context);

		this.context = context;
		this.pager = pager;
		// firstTime is static and cleared here, so the preferences, editor and vibrator lookups
		// happen once per process, not once per instance.
		if(firstTime) {
			mPrefs = context.getSharedPreferences("InternetTimer", Context.MODE_MULTI_PROCESS);
			editor = mPrefs.edit();

			vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
			
			firstTime=false;
		}
	}
	
	/**
	 * Highlights b1 as the selected choice and draws b2 to b4 in the normal style. Null or
	 * disabled buttons are skipped, which lets three-button groups pass null as b4; for example,
	 * sync on without ping calls setColors(bSyncOn, bSyncPing, bSyncOff, null).
	 */
	private void setColors(Button b1, Button b2, Button b3, Button b4) {
		
		// Set color to active mode
		if(b1!=null) 
			if(b1.isEnabled()) {
				b1.setTextColor(Color.WHITE);
				b1.setBackgroundResource(R.drawable.btn_custom_blue);
			}
		// Set color to inactive mode
		if(b2!=null)
			if(b2.isEnabled()) {
				b2.setTextColor(Color.BLACK);
				b2.setBackgroundResource(R.drawable.btn_custom);
			}
			
		if(b3!=null) 
			if(b3.isEnabled()) {
					b3.setTextColor(Color.BLACK);
					b3.setBackgroundResource(R.drawable.btn_custom);
			}
				
		if(b4!=null)
			if(b4.isEnabled()) {
					b4.setTextColor(Color.BLACK);
					b4.setBackgroundResource(R.drawable.btn_custom);
			}
	}

    @SuppressLint("InlinedApi")
	@Override
    public void onClick(View v) {
    	
    	if(v.getId() == R.id.restart) {
    		// startAtBoot defaults to true, so on a fresh install the first click stores false and
    		// shows the toggle as off.
    		boolean enabled = mPrefs.getBoolean("startAtBoot", true);
    		
    		if(enabled) {
    			editor.putBoolean("startAtBoot", false);
    			((MyToggleButton)v).setOn(v, false,true);
    		}
    		else {
    			editor.putBoolean("startAtBoot", true);
    			((MyToggleButton)v).setOn(v, true,true);
    		}
    		editor.commit();
 
	    }
    	else if(v.getId() == R.id.moduleMobileData) {
    		// On API 21 and later this only shows a toast and leaves "3g" as it is; initLayout has
    		// already forced "3g" to false on those versions.
    		if(Build.VERSION.SDK_INT >= 21) {
    			Toast.makeText(getContext(), "Not working on Android >=5.0. Sorry Android doesn't allow switching the mobile data state anymore.", Toast.LENGTH_LONG ).show();
    		}
    		else {
    			boolean enabled;
    			enabled = mPrefs.getBoolean("3g", false);
    		
    			if(!enabled) 
    				editor.putBoolean("3g", true);
	    		else
	    			editor.putBoolean("3g", false);
	    		
    			 editor.commit();
    			
    			// The value is read back after commit so that the icon shows what was actually
    			// stored, not the local guess.
    			enabled = mPrefs.getBoolean("3g", false);
    			setButtonState(bThreeG, enabled, R.drawable.button_on_mobiledata, R.drawable.button_off_mobiledata);
    		}
    	}
    	else if(v.getId() ==  R.id.moduleWifi) {
    		boolean enabled = mPrefs.getBoolean("wifi", false);
    		
    		if(!enabled) 
				editor.putBoolean("wifi", true);
    		else
    			editor.putBoolean("wifi", false);
    		
    		editor.commit();
    		
			enabled = mPrefs.getBoolean("wifi", false);
			setButtonState(bWiFi, enabled, R.drawable.button_on_wifi, R.drawable.button_off_wifi);
    	}
    	else if(v.getId() ==  R.id.moduleBluetooth) {
    		boolean enabled = mPrefs.getBoolean("bluetooth", false);
    		
    		if(!enabled) {
				editor.putBoolean("bluetooth", true);
				editor.commit();
    		}
    		else {
    			editor.putBoolean("bluetooth", false);
    			editor.commit();
    		}
   		
			enabled = mPrefs.getBoolean("bluetooth", false);
			setButtonState(bBluetooth, enabled, R.drawable.button_on_bt, R.drawable.button_off_bt);
    	}
    	else if(v.getId() == R.id.vibration) {
    		if(mPrefs.getBoolean("vibration", false)) {
    			editor.putBoolean("vibration", false); 
    			((MyToggleButton)v).setOn(v, false,true);
    		}
    		else {
    			editor.putBoolean("vibration", true);
    			((MyToggleButton)v).setOn(v, true,true);
    		}
    		editor.commit();
    	}
    	else if(v.getId() == R.id.bTethering) {
    		// Tethering defaults to true here and in setGeneralViewButtonColors, so the two places
    		// agree on an unset key.
    		if(mPrefs.getBoolean("tethering", true)) { 
				editor.putBoolean("tethering", false);
    			((MyToggleButton)v).setOn(v, false,true);
    		}
    		else {
				editor.putBoolean("tethering", true);
    			((MyToggleButton)v).setOn(v, true,true);
    		}
    		editor.commit();
    	}
    	else if(v.getId() == R.id.usb) {
    		if(mPrefs.getBoolean("usb", false)) {
    			editor.putBoolean("usb", false); editor.commit();
    			((MyToggleButton)v).setOn(v, false,true);
    			// When the service runs, the static ScreenReceiver flag is updated directly and
    			// refreshNotification asks the service to redraw. Disabling always clears the
    			// flag; enabling copies the current plug state from isUSBConnected.
    			if(isServiceRunning()) {
    				ScreenReceiver.isUsbCharging = false;
    				refreshNotification();
    			}
    		}
    		else {
    			editor.putBoolean("usb", true); editor.commit();
    			((MyToggleButton)v).setOn(v, true,true);
    			
    			if(isServiceRunning()) {
    				ScreenReceiver.isUsbCharging = isUSBConnected(context);
    				refreshNotification();
    			}
    		}
    		editor.commit();
    	}
    	else if(v.getId() == R.id.logButton) {
    		if(mPrefs.getBoolean("log", false)) {
    			editor.putBoolean("log", false); editor.commit();
    			((MyToggleButton)v).setOn(v, false,true);
    			// Turning the log off swaps the tab titles to the array without the log tab before
    			// InternetTimerActivity.refresh rebuilds the pages. This branch also repaints this
    			// page's widgets, which the enable branch does not do.
    			ViewPagerAdapter.titles = context.getResources().getStringArray(R.array.TabNamesNoLog);
    			setGeneralViewButtonColors();
    			InternetTimerActivity.refresh();
    		}
    		else {
	    		editor.putBoolean("log", true); editor.commit();
    			((MyToggleButton)v).setOn(v, true,true);
    			ViewPagerAdapter.titles = context.getResources().getStringArray(R.array.TabNames);
    			InternetTimerActivity.refresh();
    		}

    	}
       	else if(v.getId() == R.id.syncOn) {
       		// The three sync buttons map onto two booleans: On is sync true and ping false, Off is
       		// both false, Ping is both true. No branch writes sync false with ping true.
       		editor.putBoolean("sync", true);
       		editor.putBoolean("syncPing", false);
    		editor.commit();
    		setGeneralViewButtonColors();
    	}
    	else if(v.getId() == R.id.syncOff) {
       		editor.putBoolean("sync", false);
       		editor.putBoolean("syncPing", false);
    		editor.commit();
    		setGeneralViewButtonColors();
       	}
    	else if(v.getId() == R.id.SyncPing) {
       		editor.putBoolean("sync", true);
       		editor.putBoolean("syncPing", true);
    		editor.commit();
    		setGeneralViewButtonColors();
       	}
    	else if(v.getId() == R.id.lowbat) {
    		// Disabling applies at once. Enabling only opens the picker dialog, and lowBat becomes
    		// true only if the user presses OK with a valid value, so Cancel leaves the toggle
    		// off.
    		if(mPrefs.getBoolean("lowBat", false)) {
				editor.putBoolean("lowBat", false);
				editor.commit();
	    		if(isServiceRunning() ) {
	    			// If low-battery mode was active, it is ended. If a brightness was saved
	    			// (screen_brightness not -1), the saved brightness level and mode are written
	    			// back to the system settings, which needs the WRITE_SETTINGS permission.
	    			if(ScreenReceiver.lowBattery) {
	    				ScreenReceiver.lowBattery = false;
	    				refreshNotification();
	    				if(ScreenReceiver.screen_brightness != -1) {
	    					
							MyLogger.Log((short) 28, "Low Mode stopped. Screen Brightness restored");
	    					Settings.System.putInt(context.getContentResolver(),
	    							Settings.System.SCREEN_BRIGHTNESS, ScreenReceiver.screen_brightness);
	    					Settings.System.putInt(context.getContentResolver(),
	    					        Settings.System.SCREEN_BRIGHTNESS_MODE, ScreenReceiver.screen_brightness_mode);
	    				}
	    			}
	    		}

	    		((MyToggleButton)v).setOn(v, false,true);
    		}
    		else {
    			LoadNumberPickerLowBattery(5,50);
    		}
       		editor.commit();

       	}
    	else if(v.getId() == R.id.notifNone) {
    		// Notification styles are stored as 1 none, 2 standard and 3 battery. A running
    		// service receives a "battery" extra code: 101 for none and 103 for battery here, and
    		// 102 or 104 for standard below.
    		editor.putInt("Notification", 1);
    		editor.commit();
    		setGeneralViewButtonColors();
    		if(isServiceRunning() ) {
    			Intent service = new Intent(context, ReceiverService.class);
    			service.putExtra("battery", 101);
    			context.startService(service);
    		}
    	}
    	else if(v.getId() == R.id.notifStandard) {
    		editor.putInt("Notification", 2);
    		editor.commit();
    		setGeneralViewButtonColors();
    		if(isServiceRunning() ) {
    			Intent service = new Intent(context, ReceiverService.class);
    			
    			// Standard style sends 102 when mobile data is connected or connecting according
    			// to is3gEnabled, and 104 otherwise.
    			if(is3gEnabled(context))
    				service.putExtra("battery", 102);
    			else
    				service.putExtra("battery", 104);
    			context.startService(service);
    		}
    	}
    	else if(v.getId() == R.id.notifBattery) {
    		editor.putInt("Notification", 3);
    		editor.commit();
    		setGeneralViewButtonColors();
    		if(isServiceRunning() ) {
    			Intent service = new Intent(context, ReceiverService.class);
    			service.putExtra("battery", 103);
    			context.startService(service);
    		}
    	}
    	
		// Short haptic feedback for every click; this needs the VIBRATE permission.
		vibrator.vibrate(30); 
    }
    
    /**
     * Inflates the general layout with no parent, inserts it at index 0 of the pager, which must
     * be a ViewPager, binds the widgets and listeners, then paints them from the stored
     * preferences.
     */
    public BounceScrollView  initLayout() {

		LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		BounceScrollView view = (BounceScrollView)li.inflate(R.layout.general, null);
		((ViewPager)pager).addView(view, 0);
				
		tvStartAtBootTitle = (TextView) 	view.findViewById(R.id.textView3);
		tvStartAtBootText= (TextView) 	view.findViewById(R.id.textView4);
		tvUSBTitle = (TextView) 	view.findViewById(R.id.textView11);
		tvUSBText= (TextView) 	view.findViewById(R.id.textView12);
		tvVibTitle = (TextView) 	view.findViewById(R.id.textView9);
		tvVibText= (TextView) 	view.findViewById(R.id.textView10);
		tvLogTitle = (TextView) 	view.findViewById(R.id.nm_week_time);
		tvLogText= (TextView) 	view.findViewById(R.id.nm_weekend_time);
		tvLowBatText= (TextView) view.findViewById(R.id.textView13);
		tvServiceTitle = (TextView) view.findViewById(R.id.spinnerTitle);
		tvProfiles = (TextView) view.findViewById(R.id.textView7);

		tvSyncTitle = (TextView) view.findViewById(R.id.syncTitleTV);			
		tvSyncText = (TextView) view.findViewById(R.id.sysnTextTV);			
		
		tvBatteryText = (TextView) view.findViewById(R.id.textView14);			
	
		separator1 = (ImageView) view.findViewById(R.id.imageView2);
		separator2 = (ImageView) view.findViewById(R.id.imageView4);
		separator3 = (ImageView) view.findViewById(R.id.imageView5);
		
		bReboot = (MyToggleButton)view.findViewById(R.id.restart);
		bReboot.setOnClickListener(this);
		USBOn = (MyToggleButton)view.findViewById(R.id.usb);
		USBOn.setOnClickListener(this);
		bVibrationOn = (MyToggleButton)view.findViewById(R.id.vibration);
		bVibrationOn.setOnClickListener(this);
		bLogOn = (MyToggleButton)view.findViewById(R.id.logButton);
		bLogOn.setOnClickListener(this);
		bSyncOn = (Button)view.findViewById(R.id.syncOn);
		bSyncOn.setOnClickListener(this);
		bSyncOff= (Button)view.findViewById(R.id.syncOff);
		bSyncOff.setOnClickListener(this);
		bLowBatOn= (MyToggleButton)view.findViewById(R.id.lowbat);
		bLowBatOn.setOnClickListener(this);
		
		bTethering = (MyToggleButton)view.findViewById(R.id.bTethering);
		bTethering.setOnClickListener(this);
		
		bSyncPing = (Button)view.findViewById(R.id.SyncPing); bSyncPing.setOnClickListener(this);
		
		notifNone = (Button)view.findViewById(R.id.notifNone); notifNone.setOnClickListener(this);
		notifStandard= (Button)view.findViewById(R.id.notifStandard); notifStandard.setOnClickListener(this);
		notifBattery = (Button)view.findViewById(R.id.notifBattery); notifBattery.setOnClickListener(this);

		// On API 21 and later the mobile-data icon gets no long-click options and "3g" is forced
		// off. The plain click listener is still attached so that onClick can show its explanation
		// toast.
		bThreeG =(ImageView)view.findViewById(R.id.moduleMobileData);
			if(Build.VERSION.SDK_INT >= 21) {
				editor.putBoolean("3g", false);
	    		editor.commit();
				
			}
			else
				bThreeG.setOnLongClickListener(this); 
		bThreeG.setOnClickListener(this);
		bWiFi =(ImageView)view.findViewById(R.id.moduleWifi);
		bWiFi.setOnClickListener(this);
		bWiFi.setOnLongClickListener(this); 
		bBluetooth = (ImageView) view.findViewById(R.id.moduleBluetooth);
		bBluetooth.setOnClickListener(this);
		bBluetooth.setOnLongClickListener(this); 

		// Called only after every field above is bound, since it dereferences them all.
		setGeneralViewButtonColors();
		
		return view;
	}
    
    /**
     * Repaints every control from the preferences, using the same defaults as onClick: startAtBoot
     * and tethering default true, the other booleans false, lowBatPerc 15 and Notification 3.
     */
    void setGeneralViewButtonColors() {
			boolean enabled = mPrefs.getBoolean("startAtBoot", true);
			if(enabled)
				bReboot.setOn(bReboot, true,false);
			else
				bReboot.setOn(bReboot, false,false);
			
			enabled = mPrefs.getBoolean("3g", false);
			setButtonState(bThreeG, enabled,  R.drawable.button_on_mobiledata, R.drawable.button_off_mobiledata);
			enabled = mPrefs.getBoolean("wifi", false);
			setButtonState(bWiFi, enabled, R.drawable.button_on_wifi, R.drawable.button_off_wifi);
			enabled = mPrefs.getBoolean("bluetooth", false);
			setButtonState(bBluetooth, enabled, R.drawable.button_on_bt, R.drawable.button_off_bt);
			
			enabled = mPrefs.getBoolean("vibration", false);
			bVibrationOn.setOn(bVibrationOn, enabled,false);

			if(mPrefs.getBoolean("lowBat", false)) {
				bLowBatOn.setOn(bLowBatOn, true,false);
				// Appends the threshold to the title; for example, lowBatPerc 15 gives the title,
				// a space, "(", the sonderZeichen string, "15%)".
				tvLowBatText.setText(context.getText(R.string.lowBatTitle)
						+ " ("+context.getText(R.string.sonderZeichen) + mPrefs.getInt("lowBatPerc", 15) + "%)");
			}
			else {
				bLowBatOn.setOn(bLowBatOn, false,false);
				tvLowBatText.setText(context.getText(R.string.lowBatTitle));
			}
			
			enabled = mPrefs.getBoolean("usb", false);
			USBOn.setOn(USBOn, enabled,false);
			if(mPrefs.getBoolean("sync", false)) {
				if(mPrefs.getBoolean("syncPing", false)) 
					setColors(bSyncPing, bSyncOn, bSyncOff, null);
				else
					setColors(bSyncOn, bSyncPing, bSyncOff, null);
			}
			else 
				setColors(bSyncOff, bSyncOn, bSyncPing, null);

			enabled = mPrefs.getBoolean("log", false);
			bLogOn.setOn(bLogOn, enabled,false);
			enabled = mPrefs.getBoolean("tethering", true);
			bTethering.setOn(bTethering, enabled,false);
			// A stored Notification value outside 1 to 3 matches no branch and leaves the three
			// buttons as they were.
			int notificationStyle = mPrefs.getInt("Notification", 3);
			
			if(notificationStyle==1)
				setColors(notifNone, notifStandard, notifBattery, null);
			else if(notificationStyle==2)		
				setColors(notifStandard, notifNone, notifBattery, null);
			else if(notificationStyle==3)		
				setColors(notifBattery, notifStandard, notifNone, null);
			
    }
    
	/**
	 * Swaps the icon to onResource or offResource depending on the stored state.
	 */
	void  setButtonState(ImageView iv, boolean on, int onResource, int offResource) {
    	
    	if(on) {
    		iv.setImageResource(onResource);
    	}
    	else {
    		iv.setImageResource(offResource);
    	}
    }
    
	/**
	 * Applies one visibility constant to the start-at-boot, USB, vibration, log and tethering rows
	 * and the three separators. The low-battery, sync, notification and module widgets keep their
	 * visibility.
	 */
	void setGenVisable(int visable) {

		
		tvStartAtBootTitle.setVisibility(visable);
		tvStartAtBootText.setVisibility(visable);
		tvUSBTitle.setVisibility(visable);
		tvUSBText.setVisibility(visable);
		tvVibText.setVisibility(visable);
		tvVibTitle.setVisibility(visable);
		
		tvLogTitle.setVisibility(visable);
		tvLogText.setVisibility(visable);
		
		USBOn.setVisibility(visable);
		bVibrationOn.setVisibility(visable);
		bLogOn.setVisibility(visable);

		bTethering.setVisibility(visable);
		
		separator1.setVisibility(visable);
		separator2.setVisibility(visable);
		separator3.setVisibility(visable);
		
		editor.commit();
	}
	
	/**
	 * Loads "font.ttf" from the assets on each call and applies it to every text label bound in
	 * initLayout.
	 */
	void setGeneralFonts() {

		Typeface myTypeface = Typeface.createFromAsset(context.getAssets(), "font.ttf");
		
		tvStartAtBootTitle.setTypeface(myTypeface);
		tvStartAtBootText.setTypeface(myTypeface);
		tvUSBTitle.setTypeface(myTypeface);
		tvUSBText.setTypeface(myTypeface);
		tvVibTitle.setTypeface(myTypeface);
		tvVibText.setTypeface(myTypeface);
		tvLogTitle.setTypeface(myTypeface);
		tvLogText.setTypeface(myTypeface);
		
		tvLowBatText.setTypeface(myTypeface);
		tvServiceTitle.setTypeface(myTypeface);
		tvProfiles.setTypeface(myTypeface);
		
		tvSyncTitle.setTypeface(myTypeface);
		tvSyncText.setTypeface(myTypeface);
		tvBatteryText.setTypeface(myTypeface);
	}
	
	/**
	 * Scans the running services for the fully qualified ReceiverService class name. It returns
	 * false when no entry matches, and every caller then skips notifying the service.
	 */
	private static boolean isServiceRunning() {
	    ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
	    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	        if ("de.zalnoria.internetcom.ReceiverService".equals(service.service.getClassName()))
	            return true;
	    }
	    return false;
	}
	
	/**
	 * registerReceiver with a null receiver returns the last sticky ACTION_BATTERY_CHANGED intent
	 * without registering anything. EXTRA_PLUGGED defaults to -1 when absent. Both AC and USB
	 * count as connected; other plug types do not.
	 */
	public static boolean isUSBConnected(Context context) {
	    IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
	    Intent batteryStatus = context.registerReceiver(null, ifilter);
	    int plugged = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
	    return plugged == BatteryManager.BATTERY_PLUGGED_AC || plugged == BatteryManager.BATTERY_PLUGGED_USB;
	}
	
	/**
	 * Static, so it is true only until the first constructor call in the process.
	 */
	static boolean firstTime=true ;
	
	/**
	 * Sends a "refresh" extra to ReceiverService. startService delivers it to the service instance
	 * that is already running, and the callers only do this after isServiceRunning returns true.
	 */
	void refreshNotification() {
			
			Intent service = new Intent(context, ReceiverService.class);
			service.putExtra("refresh", true);
			context.startService(service);
	}

	/**
	 * Builds the low-battery dialog: a NumberPicker limited to min to max and preset from
	 * lowBatPerc (default 15), plus a sound checkbox and brightness controls. Only OK writes
	 * lowBat and lowBatPerc. The checkboxes and the seek bar commit their own keys immediately,
	 * even if the dialog is later cancelled.
	 */
	void LoadNumberPickerLowBattery(final int min, final int max) {
		AlertDialog.Builder alert = new AlertDialog.Builder(context);
		LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = li.inflate(R.layout.number_picker, null);
		
		alert.setTitle(context.getString(R.string.batLevel) + " ("+min+"% - " +max+"%)");
		
		LinearLayout ll = (LinearLayout) layout.findViewById(R.id.selectll);
		final NumberPicker np = new NumberPicker(context, null, min, max, 0);
		np.setValue(  mPrefs.getInt("lowBatPerc", 15));
		ll.addView(np);
		
		alert.setView(layout);
		
		alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			   public void onClick(DialogInterface dialog, int whichButton) {
				   np.syncValue();
				   
				   // An out-of-range value only shows a toast; for example, with min 5, max 50 and
				   // value 60, nothing is saved and the toggle stays off.
				   if(np.value < min | np.value > max)
					   Toast.makeText(context, "Invalide number!!!", Toast.LENGTH_LONG).show();
				   else {
					   editor.putBoolean("lowBat", true);
					   editor.putInt("lowBatPerc", np.value);
					   editor.commit();
					   
					   bLowBatOn.setOn(bLowBatOn, true,true);
					   if(isServiceRunning()) {
						   // Low-battery mode starts at once if the current level is already at or
						   // below the new threshold; for example, batLevel 12 with threshold 15
						   // gives true. lowBat was committed as true just above, so the second
						   // operand holds.
						   if ( ((ScreenReceiver.batLevel <= np.value)) & mPrefs.getBoolean("lowBat", false))
							 ScreenReceiver.lowBattery = true;
						 else
							 ScreenReceiver.lowBattery = false;
					   
						   refreshNotification();
					   }
				   }
			   }
		});

		// Cancel writes nothing, so lowBat keeps its previous value.
		alert.setNegativeButton(context.getText(R.string.cancel), new DialogInterface.OnClickListener() {
			   public void onClick(DialogInterface dialog, int whichButton) {

			   }
		});

		
		LinearLayout ll2 = (LinearLayout) layout.findViewById(R.id.soundLayoutt);
		CheckBox cbSounds = new CheckBox(context);
		cbSounds.setText(R.string.soundNotification);
		cbSounds.setChecked(mPrefs.getBoolean("sound_nofitication", false));
		// Commits on every change, independently of the dialog's OK button.
		cbSounds.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
           	   	editor.putBoolean("sound_nofitication", isChecked); editor.commit();
             }
        });
		ll2.addView(cbSounds);
		
	
		ImageView trenner = new ImageView(context); trenner.setImageResource(R.drawable.trenner1);
		ll2.addView(trenner);
		
		final TextView tv = new TextView(context);
		// The system brightness runs from 0 to 255 and is shown as a percentage; for example, 128
		// becomes 128 / 255 * 100 = 50.19, truncated to 50.
		try {
			// Current brightness (0-255) as percentage
			int currentBrightness = (int) ((float)android.provider.Settings.System.getInt(
			context.getContentResolver(),
		            android.provider.Settings.System.SCREEN_BRIGHTNESS)
		            /255.0f*100);
			// Shows the stored target (screen_brightness, default 20) next to the current level.
			// If the setting cannot be read, the label is left empty until the seek bar moves.
			tv.setText( context.getText(R.string.ScreenBrightness1) + ": " + mPrefs.getInt("screen_brightness", 20) +" % "+ context.getText(R.string.currently) + ": " +currentBrightness +" %");
		} catch (Settings.SettingNotFoundException e) {

			e.printStackTrace();
		}
		
		tv.setEnabled(mPrefs.getBoolean("screen_brightness_on/off", false));
		final SeekBar sb = new SeekBar(context);
		// The maximum is 25, so the stored screen_brightness stays within 0 to 25 even though the
		// label prints it with a percent sign.
		sb.setMax(25);
		sb.setEnabled(mPrefs.getBoolean("screen_brightness_on/off", false));

		sb.setProgress(mPrefs.getInt("screen_brightness", 20));
		sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// The value is saved only when the user releases the bar; dragging only updates
				// the label.
				editor.putInt("screen_brightness", seekBar.getProgress());
				editor.commit();
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// If the setting cannot be read, the current level stays 0 and the label shows 0
				// %.
				int currentBrightness = 0;
				try {
					currentBrightness = android.provider.Settings.System.getInt(
					context.getContentResolver(),
				            android.provider.Settings.System.SCREEN_BRIGHTNESS);
				} catch (Settings.SettingNotFoundException e) {

					e.printStackTrace();
				}
				currentBrightness = (int) (currentBrightness / 255.0f * 100);
				tv.setText( context.getText(R.string.ScreenBrightness1) + ": " + progress +" % " +context.getText(R.string.currently )+ ": " + currentBrightness +" %");
			}
		});
		
		
		final CheckBox cbScreenBrightness = new CheckBox(context);
		cbScreenBrightness.setChecked(mPrefs.getBoolean("screen_brightness_on/off", false));
		cbScreenBrightness.setText(context.getText(R.string.ScreenBrightness));
		
		// Toggling commits the flag and enables or disables the label and seek bar together,
		// matching how they were initialised from the same key.
		cbScreenBrightness.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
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
	 * Returns true only when the mobile network state is CONNECTED or CONNECTING. A null manager,
	 * or any exception (including getNetworkInfo returning null), leaves the result false.
	 */
	boolean is3gEnabled(Context context) {
		 ConnectivityManager m_conManager = null;
		 // Get the connectivity manager
	     m_conManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	     boolean bRes = false;

	     if (m_conManager != null) {
	        try {
	           NetworkInfo netInfo = m_conManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE); 

	           // Return true if mobile data is connected or connecting
	           if ( netInfo.getState() != NetworkInfo.State.CONNECTED && netInfo.getState() != NetworkInfo.State.CONNECTING ) {
	        	   bRes = false;
	           } else {
	        	   bRes=true;
	           }
	        } catch (Exception ex) {
	        }
	     }
	     return bRes;
	}

	/**
	 * The checkbox defaults to true and is stored only when OK is pressed; dismissing the dialog
	 * keeps the old value.
	 */
	void showWifiOptions() {
		AlertDialog.Builder alert = new AlertDialog.Builder(context);
		alert.setTitle("Wifi settings");

		final CheckBox cbStopIfNotAvailable = new CheckBox(context);
		cbStopIfNotAvailable.setText("Stop Wifi if no nearby hotspots are found");
		cbStopIfNotAvailable.setChecked(mPrefs.getBoolean("stop_wifi_when_no_hotspots", true));
		alert.setView(cbStopIfNotAvailable);
		
		alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			   public void onClick(DialogInterface dialog, int whichButton) {
				   editor.putBoolean("stop_wifi_when_no_hotspots", cbStopIfNotAvailable.isChecked());
				   editor.commit();
			   }
		});
		alert.show();
	}
	
	/**
	 * The checkbox defaults to false and, like the Wi-Fi dialog, is saved only on OK.
	 */
	void show3GOptions() {
		AlertDialog.Builder alert = new AlertDialog.Builder(context);
		alert.setTitle("Mobile Data settings");

		final CheckBox cb = new CheckBox(context);
		cb.setText("Start mobile data only if NO Wifi connection can be established (=no known wifi hotspots near by). With this option enabled the 3G will not start immediatly but after a wifi scan is completed (3 - 15 sec after starting the wifi). ");
		cb.setChecked(mPrefs.getBoolean("start_3g_if_no_wifi_found", false));
		alert.setView(cb);
		
		alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			   public void onClick(DialogInterface dialog, int whichButton) {
				   editor.putBoolean("start_3g_if_no_wifi_found", cb.isChecked());
				   editor.commit();
			   }
		});
		alert.show();
	}
	/**
	 * Returns true for the three module icons, so the long press is consumed. Bluetooth only shows
	 * its toast, while mobile data and Wi-Fi also open their option dialogs. Other ids return
	 * false.
	 */
	@Override
	public boolean onLongClick(View v) {
		switch(v.getId()) {
			case R.id.moduleBluetooth : 
				Util.showToast(context, R.string.bluetooth);
				return true;
			case R.id.moduleMobileData: 
				Util.showToast(context, R.string.mobile_data);
				show3GOptions();
				return true;
			case R.id.moduleWifi: 
				showWifiOptions();
				Util.showToast(context, R.string.wifi);
				return true;
		}
		return false;
	}
}
