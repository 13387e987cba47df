/*
 * Builds and drives a settings page that decides when a start is triggered after the screen turns
 * on: on screen on, on unlock, or after a delay of 15, 30, 60 or a custom number of seconds.
 * Everything is stored in the "InternetTimer" shared preferences. initLayout inflates the page,
 * adds it to the pager, wires every button to onClick and paints the state. Each click writes and
 * commits a preference, then repaints through setScreenOnViewButtonColors, which reads the
 * preferences back. The widgets, editor, preferences and vibrator are static and shared by all
 * instances, so initLayout must run before any click or repaint.
 */
package de.zalnoria.gui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import de.zalnoria.internetcom.InternetTimerActivity;
import de.zalnoria.internetcom.R;
import de.zalnoria.internetcom.ReceiverService;
import de.zalnoria.internetcom.ViewPagerAdapter;

import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.NumericWheelAdapter;

public class ScreenOnView extends BounceScrollView implements View.OnClickListener {

	Context context = null;
	
	static MyToggleButton bScreenOnStart;
	static SharedPreferences.Editor editor; 
	private static SharedPreferences mPrefs; 
	static Vibrator vibrator;	
	
	static Button bOnScreenOn,
				  bOnScreenUnlocked,
				  bOnDelay,
				  bTime1, bTime2, bTime3, bCustom;

	static Button bBalanced, bLogOff, bScreenOnStop;
	static MyToggleButton bLogOn, bVibrationOn;
	static ImageView bThreeG, bWiFi;

	static TextView delayText;
	
	static Handler taskHandler = new Handler();
	static TextView tvStartIn;
	
	static Button prifileCustom, profileMaxInternet, profileMaxBattery;
	
	/**
	 * Guards one-time setup of the static preferences, editor and vibrator, so every later
	 * instance reuses the first constructor's context for them.
	 */
	static boolean firstTime = true;

	@SuppressLint("InlinedApi")
	public ScreenOnView(Context context, View pager) {
		super(context);
		this.context = context;
		// Kept static and later cast to ViewPager in initLayout, so the caller must pass a
		// ViewPager.
		ScreenOnView.pager = pager;
		
		if (firstTime) {
			mPrefs = context.getSharedPreferences("InternetTimer", Context.MODE_MULTI_PROCESS);
	        editor = mPrefs.edit();
	        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);	
	        firstTime = false;
		}
		
	}
	
	/**
	 * Only re-enables the buttons; text stays grey from disableButtons until setColors or
	 * setScreenOnOptions repaints them.
	 */
	private void enableButtonsSO(Button ... b) {
		for (Button button : b) {
			button.setEnabled(true);
		}
	}
	
	private void disableButtons(Button ... b) {
		for (Button button : b) {
			button.setEnabled(false);
			button.setTextColor(Color.GRAY);
		}
	}
	
	/**
	 * Highlights b1 with white text on blue and resets the others to black on the plain
	 * background. Null or disabled buttons are skipped, so they keep their grey text; callers pass
	 * null for b4 in three-button groups.
	 */
	private void setColors(Button b1, Button b2, Button b3, Button b4) {
		
		if (b1 != null && b1.isEnabled()) {
			b1.setTextColor(Color.WHITE);
			b1.setBackgroundResource(R.drawable.btn_custom_blue);
		}
		if (b2 != null && b2.isEnabled()) {
			b2.setTextColor(Color.BLACK);
			b2.setBackgroundResource(R.drawable.btn_custom);
		}
		if (b3 != null && b3.isEnabled()) {
			b3.setTextColor(Color.BLACK);
			b3.setBackgroundResource(R.drawable.btn_custom );
		}
		if (b4 != null && b4.isEnabled()) {
			b4.setTextColor(Color.BLACK);
			b4.setBackgroundResource(R.drawable.btn_custom);
		}
		
	}
	
	@Override
	public void onClick(View v) {		
		if (v.getId() == R.id.screenOnButton) {
			
			// A missing key reads as on, so the first tap on a fresh install switches the feature
			// off.
			if (mPrefs.getBoolean("ScreenOnStart", true)) {				
				editor.putBoolean("ScreenOnStart", false);
				((MyToggleButton)v).setOn(v, false, true);		
				// Turning off greys all seven buttons. Turning on enables only the three mode
				// buttons and leaves the time buttons to setScreenOnOptions, which enables them
				// only in delay mode.
				disableButtons(bOnScreenOn, bOnScreenUnlocked, bOnDelay, bTime1, bTime2, bTime3, bCustom);
			} else {
				editor.putBoolean("ScreenOnStart", true);
				((MyToggleButton)v).setOn(v, true, true);
				enableButtonsSO(bOnScreenOn, bOnScreenUnlocked, bOnDelay);
				setScreenOnOptions();
			}
			editor.commit();	 
		} else if (v.getId() == R.id.ScreenOn) {						
			editor.putInt("startOnScreenOn", 1);
			editor.commit();
			setScreenOnViewButtonColors();
		} else if (v.getId() == R.id.ScreenUnlocked) {	
			// GO Locker installed: the user has to confirm this option first
			if (!AppExists("com.jiubang.goscreenlock")) {
				editor.putInt("startOnScreenOn", 2);
			} else {
				// The mode stays unchanged here; the dialog stores 2 only when the user confirms,
				// so the commit below saves nothing new in this case.
				goUnlockerAlert();		
			}		
			editor.commit();
			setScreenOnViewButtonColors();
		} else if (v.getId() == R.id.Delay) {			
			editor.putInt("startOnScreenOn", 3);	
			editor.commit();
			setScreenOnViewButtonColors();
		} else if (v.getId() == R.id.btime1) {						
			// The clicked time button becomes the highlighted first argument; the repaint below
			// redraws from the committed value anyway.
			setColors(bTime1, bTime2, bTime3, bCustom);
			editor.putInt("startOnScreenOnTime", 15);
			editor.commit();	
			setScreenOnViewButtonColors();
		} else if (v.getId() == R.id.btime2) {						
			setColors(bTime2, bTime1, bTime3, bCustom);
			editor.putInt("startOnScreenOnTime", 30);
			editor.commit();	
			setScreenOnViewButtonColors();
		} else if (v.getId() == R.id.btime3) {
			setColors(bTime3, bTime2, bTime1, bCustom);
			editor.putInt("startOnScreenOnTime", 60);
			editor.commit();
			setScreenOnViewButtonColors();
		} else if (v.getId() == R.id.screenon_custom) {			
			if (InternetTimerActivity.proEnabled) {
				// The picker offers 5 to 180 seconds and stores the choice under the same key as
				// the fixed times.
				LoadNumberPicker("sec", 5, 180, "startOnScreenOnTime", false);			
			} else {
				Toast.makeText(context, "Only available in Pro Version", Toast.LENGTH_SHORT).show();
			}
		} 
		// Runs for every click, including ids that match no branch.
		vibrator.vibrate(30);		
	}
	
	static View pager = null;
	
	public BounceScrollView initLayout() {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		BounceScrollView layout = (BounceScrollView) inflater.inflate(R.layout.screenon, null);
		((ViewPager)pager).addView(layout, 0);
		bScreenOnStart = (MyToggleButton) layout.findViewById(R.id.screenOnButton);
		bScreenOnStart.setOnClickListener(this);
		bOnScreenOn = (Button) layout.findViewById(R.id.ScreenOn);
		bOnScreenOn.setOnClickListener(this);
		bOnScreenUnlocked = (Button) layout.findViewById(R.id.ScreenUnlocked);
		bOnScreenUnlocked.setOnClickListener(this);
		bOnDelay = (Button) layout.findViewById(R.id.Delay);
		bOnDelay.setOnClickListener(this);
		bTime1 = (Button) layout.findViewById(R.id.btime1);
		bTime1.setOnClickListener(this);
		bTime2 = (Button) layout.findViewById(R.id.btime2);
		bTime2.setOnClickListener(this);
		bTime3 = (Button) layout.findViewById(R.id.btime3);
		bTime3.setOnClickListener(this);
		bCustom = (Button) layout.findViewById(R.id.screenon_custom);
		bCustom.setOnClickListener(this);		
		tvStartIn = (TextView) layout.findViewById(R.id.tvDelayA);
		delayText = (TextView) layout.findViewById(R.id.textView9);		
		// Paints the freshly inflated buttons from stored preferences, since each starts enabled
		// with its layout colours.
		setScreenOnViewButtonColors();	
		return layout;
	}
	
	public void setScreenOnViewButtonColors() {		
		// Both branches set the toggle to the stored state; options are only repainted when the
		// feature is on, since all option buttons stay greyed otherwise.
		boolean enabled = mPrefs.getBoolean("ScreenOnStart", true);
		if (enabled) {			
			bScreenOnStart.setOn(bScreenOnStart, enabled, false);
			enableButtonsSO(bOnScreenOn, bOnScreenUnlocked, bOnDelay);	
		} else {
			bScreenOnStart.setOn(bScreenOnStart, enabled, false);
			disableButtons(bOnScreenOn, bOnScreenUnlocked, bOnDelay, bTime1, bTime2, bTime3, bCustom);
		}
		if (enabled) {
			setScreenOnOptions();
		}	
	}
	
	void setScreenOnOptions() {
		// A missing key reads as 2, unlock mode. Values 1, 2 and 3 map to screen on, unlock and
		// delay; any other value highlights nothing and leaves the time buttons as they were.
		int number = mPrefs.getInt("startOnScreenOn", 2);
		if (number == 1) {
			setColors(bOnScreenOn, bOnScreenUnlocked, bOnDelay, null);
			disableButtons(bTime1, bTime2, bTime3, bCustom);
		} else if (number == 2) {
			setColors(bOnScreenUnlocked, bOnScreenOn, bOnDelay, null);
			disableButtons(bTime1, bTime2, bTime3, bCustom);
		} else if (number == 3) {
			setColors(bOnDelay, bOnScreenUnlocked, bOnScreenOn, null);
			enableButtonsSO(bTime1, bTime2, bTime3, bCustom);
			// Custom is enabled but painted dark grey; without Pro it is never highlighted, so it
			// keeps this colour.
			bCustom.setTextColor(Color.rgb(70, 70, 70));
			number = mPrefs.getInt("startOnScreenOnTime", 15);
			if (InternetTimerActivity.proEnabled) {
				if (number == 15) setColors(bTime1, bTime2, bTime3, bCustom);
				else if (number == 30) setColors(bTime2, bTime1, bTime3, bCustom);
				else if (number == 60) setColors(bTime3, bTime2, bTime1, bCustom);
				else setColors(bCustom, bTime2, bTime1, bTime3);
				tvStartIn.setText(context.getText(R.string.delay) + " (" + number + " s)");
			}
			else {
				// Without Pro a custom value matches none of these, so no time button is
				// highlighted.
				if (number == 15) setColors(bTime1, bTime2, bTime3, null);
				else if (number == 30) setColors(bTime2, bTime1, bTime3, null);
				else if (number == 60) setColors(bTime3, bTime2, bTime1, null);
			}
		}
	}
	
	boolean AppExists(String AppPackage) {
	    PackageManager pm = context.getPackageManager();
	    boolean app_installed = false;
	    try {
	        // Throws NameNotFoundException when the package is not installed, which the catch
	        // turns into false.
	        pm.getPackageInfo(AppPackage, PackageManager.GET_ACTIVITIES);
	        app_installed = true;
	    }
	    catch (PackageManager.NameNotFoundException e) {
	        app_installed = false;
	    }
	    return app_installed;
	}
	
	void goUnlockerAlert() {
		AlertDialog.Builder alert = new AlertDialog.Builder(context);
		alert.setTitle(context.getText(R.string.GOlockerInstalled));
		alert.setMessage(context.getText(R.string.goLockerText));
		alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				editor.putInt("startOnScreenOn", 2);
				editor.commit();
				setScreenOnViewButtonColors();
			}
		});
		alert.setNegativeButton(context.getText(R.string.cancel), new DialogInterface.OnClickListener() {			
			@Override
			public void onClick(DialogInterface dialog, int which) {				
			}
		});
		alert.show();
	}
	
	/**
	 * text is the unit shown in the dialog title; min and max bound both the wheel and the stored
	 * value.
	 */
	void LoadNumberPicker(String text, final int min, final int max, final String preference, boolean checkBox) {
		AlertDialog.Builder alert = new AlertDialog.Builder(context);  
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View oper = inflater.inflate(R.layout.number_wheel, null);
		alert.setTitle(context.getText(R.string.chooseTime) + " (" + text + ")");
		final WheelView number = (WheelView)oper.findViewById(R.id.number);        			 
		number.setViewAdapter(new NumericWheelAdapter(context, min, max));
		// The wheel shows min..max by index, so the stored value maps to index value minus min.
		// For example, 30 s with min 5 gives index 25. A missing key reads as the shown default of
		// 15 s.
		number.setCurrentItem(Math.abs(mPrefs.getInt(preference, 15) - min));
		
		alert.setView(oper);
		alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {  
			public void onClick(DialogInterface dialog, int whichButton) {
				// The wheel index is added to min, so index 25 with min 5 gives 30 s.
				int value = min + number.getCurrentItem();
				if (value < min | value > max) { Toast.makeText(context, "Invalide time", Toast.LENGTH_LONG).show(); }
				else {
					editor.putInt(preference, value);
					editor.commit();
					// Repaints the instance held by ViewPagerAdapter and then this one; both draw
					// onto the same static buttons.
					ViewPagerAdapter.screenOnView.setScreenOnViewButtonColors();
					setScreenOnViewButtonColors();
				}			
			} 
		});
		alert.setNegativeButton(context.getText(R.string.cancel), new DialogInterface.OnClickListener() {  
			public void onClick(DialogInterface dialog, int whichButton) {

			} 
		});
		alert.show();
	}
	
	void refreshNotification() {
		// Asks ReceiverService to refresh by starting it with the boolean extra "refresh" set to
		// true.
		Intent intent = new Intent(context, ReceiverService.class);
		intent.putExtra("refresh", true);
		context.startService(intent);
	}
}
