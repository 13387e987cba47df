/*
 * Builds and drives the settings page that controls the connection while the screen is off,
 * storing each choice in the shared preferences file "InternetTimer". initLayout inflates the
 * page, adds it to the pager and makes this object the click listener for each button it looks up.
 * onClick writes one preference per click, commits it and then redraws the whole page through
 * setScreenOffViewButtonColors. That redraw reads the stored values back and decides which buttons
 * are enabled and which button in each group is highlighted, so the preferences, not the buttons,
 * hold the state. Preferences, editor, vibrator and all widgets live in static fields, so
 * initLayout must run before any click or redraw.
 */
package de.zalnoria.gui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import de.zalnoria.internetcom.InternetTimerActivity;
import de.zalnoria.internetcom.R;
import de.zalnoria.internetcom.ViewPagerAdapter;

import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.NumericWheelAdapter;

/**
 * The instance itself only listens for clicks; the visible page is the separate BounceScrollView
 * that initLayout inflates and returns.
 */
public class ScreenOffView extends BounceScrollView implements View.OnClickListener
{	
	@SuppressLint("InlinedApi")
	public ScreenOffView(Context context, View pager) 
	{
		super(context);
		this.context = context;
		this.pager = pager;
		
		// Preferences, editor and vibrator are static and are loaded only by the first instance in
		// the process, and later instances reuse them. context is set per instance, while the
		// static pager is overwritten by each new instance.
		if (firstTime)
		{		
			mPrefs = context.getSharedPreferences("InternetTimer", Context.MODE_MULTI_PROCESS);		
			// One editor is kept and reused; each change below is followed by commit, which writes
			// synchronously before returning.
			editor = mPrefs.edit();
			vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);			
			firstTime = false;
		}		
	}
	
	/**
	 * Only enables the buttons; the grey text set by disableButtons stays until setColors repaints
	 * them, so callers enable a group before calling setColors.
	 */
	private void enableButtonsSO(Button ...buttons)
	{
		for (Button button : buttons)
		{
			button.setEnabled(true);
		}
	}
	
	/**
	 * Greys the text as well as disabling the button; setColors later skips these buttons because
	 * it checks isEnabled.
	 */
	private void disableButtons(Button ...buttons)
	{
		for (Button button : buttons)
		{
			button.setEnabled(false); 
			button.setTextColor(Color.GRAY);
		}
	}	
	
	/**
	 * Paints b1 as the selected choice (white text on the blue background) and b2 to b4 as
	 * unselected (black text on the plain background). Null and disabled buttons are skipped, so a
	 * caller can pass null for an unused slot, e.g. setColors(null, bCustom1, null, null) repaints
	 * only bCustom1 as unselected.
	 */
	private void setColors(Button b1, Button b2, Button b3, Button b4)
	{
		if (b1 != null && b1.isEnabled())
		{
			b1.setTextColor(Color.WHITE);
			b1.setBackgroundResource(R.drawable.btn_custom_blue);
		}
		if (b2 != null && b2.isEnabled())
		{
			b2.setTextColor(Color.BLACK);
			b2.setBackgroundResource(R.drawable.btn_custom);
		}
		if (b3 != null && b3.isEnabled())
		{
			b3.setTextColor(Color.BLACK);
			b3.setBackgroundResource(R.drawable.btn_custom);
		}
		if (b4 != null && b4.isEnabled())
		{
			b4.setTextColor(Color.BLACK);
			b4.setBackgroundResource(R.drawable.btn_custom);
		}
	}
	
	/**
	 * Each branch changes one preference, commits it and redraws from the stored values instead of
	 * restyling the clicked button; only the two toggles pass true, each animating its own switch.
	 * Any click, even on a view no branch matches, ends with a 30 ms vibration.
	 */
	@Override
	public void onClick(View v) 
	{
		 if (v.getId() == R.id.screenOffInetButton)
		{
			// A missing key reads as true, so the first tap on a fresh install stores false.
			if (mPrefs.getBoolean("stopInternet", true))
			{
				editor.putBoolean("stopInternet", false);
			}
			else
			{
				editor.putBoolean("stopInternet", true);
			}	
			editor.commit();
			setScreenOffViewButtonColors(true,false);
		}		
		else if (v.getId() == R.id.SOscreenoff)
		{						
			// S_Off_startOnScreenOn holds seconds: 0, 15, 30 or 60 from the presets, or 0 to 300
			// from the Pro wheel.
			editor.putInt("S_Off_startOnScreenOn", 0);
			editor.commit();		
			setScreenOffViewButtonColors(false,false);
		}
		else if (v.getId() == R.id.SOtime1)
		{					
			editor.putInt("S_Off_startOnScreenOn", 15);
			editor.commit();			
			setScreenOffViewButtonColors(false,false);
		}
		else if (v.getId() == R.id.SOtime2)
		{			
			editor.putInt("S_Off_startOnScreenOn", 30);
			editor.commit();			
			setScreenOffViewButtonColors(false,false);
		}
		else if (v.getId() == R.id.SOtime3)
		{					
			editor.putInt("S_Off_startOnScreenOn", 60);
			editor.commit();			
			setScreenOffViewButtonColors(false,false);
		}				
		else if (v.getId() == R.id.screenOffStandByButton)
		{			
			// Same toggle pattern and default of true as stopInternet, but this one animates the
			// standby switch.
			if (mPrefs.getBoolean("S_Off_startInternet", true))
			{
				editor.putBoolean("S_Off_startInternet", false);
			}
			else
			{
				editor.putBoolean("S_Off_startInternet", true);
			}	
			editor.commit();
			setScreenOffViewButtonColors(false,true);			
		}		
		else if (v.getId() == R.id.SOtime4)
		{					
			// S_Off_Interval holds minutes: presets 5, 15, 30 and 60, or 5 to 180 from the wheel.
			editor.putInt("S_Off_Interval", 5);
			editor.commit();				
			setScreenOffViewButtonColors(false,false);			
		}
		else if (v.getId() == R.id.SOtime5)
		{					
			editor.putInt("S_Off_Interval", 15);
			editor.commit();			
			setScreenOffViewButtonColors(false,false);			
		}
		else if (v.getId() == R.id.SOtime6)
		{
			editor.putInt("S_Off_Interval", 30);
			editor.commit();	
			setScreenOffViewButtonColors(false,false);			
		}
		else if (v.getId() == R.id.SOtime7)
		{
			editor.putInt("S_Off_Interval", 60);
			editor.commit();	
			setScreenOffViewButtonColors(false,false);			
		}		
		else if (v.getId() == R.id.SOtime8)
		{
			// S_Off_Duration holds seconds: presets 30, 60 and 180, or 15 to 300 from the wheel.
			editor.putInt("S_Off_Duration", 30);
			editor.commit();	
			setScreenOffViewButtonColors(false,false);			
		}
		else if (v.getId() == R.id.SOtime9)
		{					
			editor.putInt("S_Off_Duration", 60);
			editor.commit();				
			setScreenOffViewButtonColors(false,false);			
		}		
		else if (v.getId() == R.id.SOtime10)
		{
			editor.putInt("S_Off_Duration", 180);
			editor.commit();		
			setScreenOffViewButtonColors(false,false);			
		}		
		else if (v.getId() == R.id.custom1)
		{	
			// Custom values need the Pro flag; without it only a toast appears and no preference
			// changes, though the vibration below still runs.
			if (InternetTimerActivity.proEnabled)
			{
				LoadNumberPicker("sec", 0, 300, "S_Off_startOnScreenOn", true);
			}
			else
			{
				Toast.makeText(context, "Only available in Pro Version", Toast.LENGTH_SHORT).show();
			}
		}
		else if (v.getId() == R.id.custom2)
		{
			if (InternetTimerActivity.proEnabled)
			{		
				LoadNumberPicker("min", 5, 180, "S_Off_Interval", false);
			}
			else
			{
				Toast.makeText(context, "Only available in Pro Version", Toast.LENGTH_SHORT).show();	
			}
		}
		else if (v.getId() == R.id.custom3)
		{
			if (InternetTimerActivity.proEnabled)
			{			
				LoadNumberPicker("sec", 15, 300, "S_Off_Duration", false);
			}
			else
			{
				Toast.makeText(context, "Only available in Pro Version", Toast.LENGTH_SHORT).show();	
			}
		}	
		
		vibrator.vibrate(30);		
	}
	
	/**
	 * Assigns every widget field, so it must run before onClick or any redraw; a second call
	 * replaces all static widget references with those of the new page. The page goes in at index
	 * 0 of pager, which is cast to ViewPager and so must be one.
	 */
	public BounceScrollView initLayout()
	{
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		BounceScrollView layout = (BounceScrollView) inflater.inflate(R.layout.screenoff, null);		
		((ViewPager) pager).addView(layout, 0);
		
		// The two switches are cast to MyToggleButton, so their layout entries must be of that
		// type.
		bSOstopOn = (MyToggleButton) layout.findViewById(R.id.screenOffInetButton);
		bSOstopOn.setOnClickListener(this);			
		bSOscreenOff = (Button) layout.findViewById(R.id.SOscreenoff);
		bSOscreenOff.setOnClickListener(this);
		bSOtime1 = (Button) layout.findViewById(R.id.SOtime1);		
		bSOtime1.setOnClickListener(this);
		bSOtime2 = (Button) layout.findViewById(R.id.SOtime2);	
		bSOtime2.setOnClickListener(this);
		bSOtime3 = (Button) layout.findViewById(R.id.SOtime3);
		bSOtime3.setOnClickListener(this);

		bSOstartOn = (MyToggleButton) layout.findViewById(R.id.screenOffStandByButton);
		bSOstartOn.setOnClickListener(this);
		bSOtime4 = (Button) layout.findViewById(R.id.SOtime4);
		bSOtime4.setOnClickListener(this);
		bSOtime5 = (Button) layout.findViewById(R.id.SOtime5);
		bSOtime5.setOnClickListener(this);
		bSOtime6 = (Button) layout.findViewById(R.id.SOtime6);
		bSOtime6.setOnClickListener(this);
		bSOtime7 = (Button) layout.findViewById(R.id.SOtime7);
		bSOtime7.setOnClickListener(this);
		bSOtime8 = (Button) layout.findViewById(R.id.SOtime8);
		bSOtime8.setOnClickListener(this);
		bSOtime9 = (Button) layout.findViewById(R.id.SOtime9);
		bSOtime9.setOnClickListener(this);
		bSOtime10 = (Button) layout.findViewById(R.id.SOtime10);
		bSOtime10.setOnClickListener(this);
		
		bCustom1 = (Button) layout.findViewById(R.id.custom1);
		bCustom1.setOnClickListener(this);
		bCustom2 = (Button) layout.findViewById(R.id.custom2);
		bCustom2.setOnClickListener(this);
		bCustom3 = (Button) layout.findViewById(R.id.custom3);
		bCustom3.setOnClickListener(this);		
		
		// The labels and rows get no listener; only the redraw and setScreenOffVisable use them.
		tvStopIn = (TextView)layout.findViewById(R.id.stopInA);		
		tvInterval = (TextView) layout.findViewById(R.id.intervalA);
		tvDuration = (TextView) layout.findViewById(R.id.durationA);
		tvIntervalText = (TextView) layout.findViewById(R.id.textView4);
		tvDurationText = (TextView) layout.findViewById(R.id.nm_weekend_time);
		
		ll1 = (LinearLayout)layout.findViewById(R.id.linearLayout2);
		ll2 = (LinearLayout)layout.findViewById(R.id.linearLayout3);		
		
		// Paints the initial state from the stored preferences without animation.
		setScreenOffViewButtonColors(false,false);	
		
		return layout;
	}
	
	/**
	 * The stop switch gates the whole page and the standby switch gates the interval and duration
	 * groups. In each enabled group the button matching the stored value is highlighted. The two
	 * flags animate only the stop or the standby switch.
	 */
	void setScreenOffViewButtonColors(boolean inetButtonAnimation, boolean standbyButtonAnimation) 
	{
		// Defaults match onClick, so a missing stopInternet counts as on.
		boolean enabled = mPrefs.getBoolean("stopInternet", true);			
		if (enabled)
		{			
			bSOstopOn.setOn(bSOstopOn,enabled,inetButtonAnimation);  
			//Enable Buttons			
			enableButtonsSO(bSOscreenOff, bSOtime1, bSOtime2, bSOtime3, bCustom1);
			// The standby switch is enabled here, but its on or off look is set only after
			// S_Off_startInternet is read below.
			bSOstartOn.setEnabled(true);
			
			// Default 15 matches the fallback LoadNumberPicker uses for this key.
			int number = mPrefs.getInt("S_Off_startOnScreenOn", 15);			
			//PRO-VERSION
			if (!InternetTimerActivity.proEnabled)
			{				
				// Without Pro only the four preset values match a branch; for any other stored
				// value, e.g. 120 saved while Pro was on, no setColors call runs. bCustom1 stays
				// enabled so a click can show the Pro toast, but its text is dimmed to dark grey.
				if (number == 0)
				{
					setColors(bSOscreenOff,bSOtime2,bSOtime3,bSOtime1);					
				}
				else if (number == 15)
				{
					setColors(bSOtime1,bSOtime2,bSOtime3,bSOscreenOff);					
				}
				else if (number == 30)
				{
					setColors(bSOtime2,bSOtime1,bSOtime3,bSOscreenOff);
				}
				else if (number == 60)
				{
					setColors(bSOtime3,bSOtime2,bSOtime1,bSOscreenOff);	
				}					
				bCustom1.setTextColor(Color.rgb(70, 70, 70));
			}
			else
			{
				// With Pro, bCustom1 is repainted as unselected by a second call, because the four
				// slots of the first call are already taken.
				if (number == 0)
				{
					setColors(bSOscreenOff,bSOtime2,bSOtime3,bSOtime1);
					setColors(null,bCustom1,null,null);
				}
				else if (number == 15)
				{
					setColors(bSOtime1,bSOtime2,bSOtime3,bSOscreenOff);
					setColors(null,bCustom1,null,null);
				}
				else if (number == 30)
				{
					setColors(bSOtime2,bSOtime1,bSOtime3,bSOscreenOff);
					setColors(null,bCustom1,null,null);
				}
				else if (number == 60)
				{
					setColors(bSOtime3,bSOtime2,bSOtime1,bSOscreenOff);					
					setColors(null,bCustom1,null,null);
				}
				else if (number == 1000)
				{
					// Any non-preset value highlights bCustom1, and bSOtime3 is painted unselected
					// by a second call since bCustom1 took its slot.
					setColors(bCustom1,bSOtime2,bSOtime1,bSOscreenOff);										
					setColors(null,null,bSOtime3,null);
				}
				else
				{										
					setColors(bCustom1,bSOtime2,bSOtime1,bSOscreenOff);			
					setColors(null,null,bSOtime3,null);
				}	
				// The label appends the raw value, e.g. " (45 s)" for a stored 45.
				tvStopIn.setText(context.getText(R.string.stopIn) + " (" + number + " s)");
			}
			
			enabled = mPrefs.getBoolean("S_Off_startInternet", true);
			if (enabled)
			{					
				bSOstartOn.on = false;
				bSOstartOn.setOn(bSOstartOn,enabled,standbyButtonAnimation);
				
				//Enable Buttons
				enableButtonsSO(bSOtime4, bSOtime5, bSOtime6, bSOtime7,bSOtime8, bSOtime9, bSOtime10,bCustom2,bCustom3);
				
				// Enabling does not restore text colour, so the two custom buttons get black (Pro)
				// or dark grey (no Pro) text before the highlights run.
				if (InternetTimerActivity.proEnabled)
				{	
					bCustom2.setTextColor(Color.BLACK);					
					bCustom3.setTextColor(Color.BLACK);					
				}
				else
				{
					bCustom2.setTextColor(Color.rgb(70, 70, 70));	
					bCustom3.setTextColor(Color.rgb(70, 70, 70));	
				}				
				
				//Interval			
				number = mPrefs.getInt("S_Off_Interval", 30);	
				// Interval defaults to 30 min. bCustom2 is not passed to setColors here, so each
				// Pro branch paints it by hand: plain for a preset, white on blue for any other
				// value, in which case bSOtime7 is painted by hand as well.
				if (InternetTimerActivity.proEnabled)
				{
					if (number == 5)
					{					
						setColors(bSOtime4,bSOtime5,bSOtime6,bSOtime7);	
						bCustom2.setTextColor(Color.BLACK);
						bCustom2.setBackgroundResource(R.drawable.btn_custom);
					}
					else if (number == 15)
					{
						setColors(bSOtime5,bSOtime4,bSOtime6,bSOtime7);
						bCustom2.setTextColor(Color.BLACK);
						bCustom2.setBackgroundResource(R.drawable.btn_custom);
					}
					else if (number == 30)
					{
						setColors(bSOtime6,bSOtime5,bSOtime4,bSOtime7);	
						bCustom2.setTextColor(Color.BLACK);
						bCustom2.setBackgroundResource(R.drawable.btn_custom);
					}
					else if (number == 60)
					{
						setColors(bSOtime7,bSOtime5,bSOtime6,bSOtime4);
						bCustom2.setTextColor(Color.BLACK);
						bCustom2.setBackgroundResource(R.drawable.btn_custom);
					}
					else
					{						
						bCustom2.setTextColor(Color.WHITE);						
						bCustom2.setBackgroundResource(R.drawable.blue);			
						setColors(null,bSOtime5,bSOtime6,bSOtime4);					
						bSOtime7.setTextColor(Color.BLACK);
						bSOtime7.setBackgroundResource(R.drawable.btn_custom);
					}
					// The label shows minutes, e.g. " (45 m)" after a custom 45.
					tvInterval.setText(context.getText(R.string.interval) + " (" + number + " m)");
				}
				else
				{
					// Without Pro no interval label is written and only the four presets can be
					// highlighted.
					if (number == 5)
					{					
						setColors(bSOtime4,bSOtime5,bSOtime6,bSOtime7);	
					}
					else if (number == 15)
					{
						setColors(bSOtime5,bSOtime4,bSOtime6,bSOtime7);
					}
					else if (number == 30)
					{
						setColors(bSOtime6,bSOtime5,bSOtime4,bSOtime7);	
					}
					else if (number == 60)
					{
						setColors(bSOtime7,bSOtime5,bSOtime6,bSOtime4);
					}
				}
				
				//Duration
				number = mPrefs.getInt("S_Off_Duration", 30);
				// Duration defaults to 30 s. For a preset, bCustom3 fills the last slot as
				// unselected; any other value, e.g. 90, moves it to the first slot as the selected
				// button.
				if (InternetTimerActivity.proEnabled)
				{
					if (number == 30)
					{
						setColors(bSOtime8,bSOtime9,bSOtime10,bCustom3);	
					}						
					else if (number == 60)
					{
						setColors(bSOtime9,bSOtime8,bSOtime10,bCustom3);
					}
					else if (number == 180)
					{
						setColors(bSOtime10,bSOtime9,bSOtime8,bCustom3);	
					}		
					else
					{						
						setColors(bCustom3,bSOtime9,bSOtime8,bSOtime10);					
					}	
					tvDuration.setText(context.getText(R.string.duration) + " (" + number + " s)");
				}
				else
				{
					// Without Pro the last slot is null, so the dimmed bCustom3 keeps its dark
					// grey text.
					if (number == 30)
					{
						setColors(bSOtime8,bSOtime9,bSOtime10,null);	
					}						
					else if (number == 60)
					{
						setColors(bSOtime9,bSOtime8,bSOtime10,null);
					}
					else if (number == 180)
					{
						setColors(bSOtime10,bSOtime9,bSOtime8,null);	
					}	
				}
			}
			
			else
			{						
				// When the stop switch is not being animated, setOn first receives the standby
				// animation flag; the unanimated setOn to off below runs in both cases.
				if (!inetButtonAnimation)
				{
					bSOstartOn.setOn(bSOstartOn,enabled,standbyButtonAnimation);
				}
				bSOstartOn.setOn(bSOstartOn,false,false);	
				
				//Disable Buttons
				disableButtons(bSOtime4, bSOtime5, bSOtime6, bSOtime7,bSOtime8, bSOtime9, bSOtime10,bCustom3,bCustom2);
			}
		}
		else
		{
			// Stop switch off: every other control is disabled and greyed, and the standby switch
			// gets the disabled image and a slide-out animation.
			bSOstopOn.setOn(bSOstopOn,enabled,inetButtonAnimation);
			
			//Disable Buttons
			disableButtons(bSOscreenOff, bSOtime1, bSOtime2, bSOtime3);
			disableButtons(bSOtime4, bSOtime5, bSOtime6, bSOtime7,bSOtime8, bSOtime9, bSOtime10,bCustom1,bCustom2,bCustom3);
			bSOstartOn.setEnabled(false);
			bSOstartOn.setImageResource(R.drawable.disabled_onoff);		
			// setAnimation only attaches the animation; it starts when the view is next drawn.
			Animation anim = AnimationUtils.loadAnimation(context, R.anim.slide_out_right_fast);
			bSOstartOn.setAnimation(anim);
		}		
	}
	
	/**
	 * Applies one View visibility constant (VISIBLE, INVISIBLE or GONE) to both rows, the seven
	 * interval and duration presets and the four interval and duration labels.
	 */
	void setScreenOffVisable(int state)
	{
		ll1.setVisibility(state);
		ll2.setVisibility(state);
		bSOtime4.setVisibility(state);
		bSOtime5.setVisibility(state);
		bSOtime6.setVisibility(state);
		bSOtime7.setVisibility(state);
		bSOtime8.setVisibility(state);
		bSOtime9.setVisibility(state);
		bSOtime10.setVisibility(state);
				
		tvInterval.setVisibility(state);
		tvDuration.setVisibility(state);
		tvIntervalText.setVisibility(state);
		tvDurationText.setVisibility(state);
	}
	
	/**
	 * Opens a dialog whose number wheel covers min to max for one integer preference, with text as
	 * the unit in the title. Wheel item i stands for min + i, so the offset is removed when the
	 * wheel is set and added back when it is read.
	 */
	void LoadNumberPicker(String text, final int min, final int max, final String preference, boolean checkBox)
	{
		AlertDialog.Builder alert = new AlertDialog.Builder(context);

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.number_wheel, null);

		alert.setTitle(context.getText(R.string.chooseTime) + " (" + text + ")");		

		final NumericWheelAdapter numbers = new NumericWheelAdapter(context, min, max);
		final WheelView number = (WheelView)layout.findViewById(R.id.number);
		number.setViewAdapter(numbers);
		// A missing key reads as the default the page shows (15 s before stopping, else 30). A
		// stored 30 with min 5 gives index 25.
		number.setCurrentItem(Math.abs(mPrefs.getInt(preference, preference.equals("S_Off_startOnScreenOn") ? 15 : 30) - min));		
			
		alert.setView(layout);

		alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {		
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				// Maps the position back to a value, e.g. position 45 with min 15 gives 60; a
				// value outside min to max shows a toast and stores nothing.
				int value = number.getCurrentItem() + min;
				if (value < min || value > max)
				{
					Toast.makeText(context, "Invalide time", Toast.LENGTH_LONG).show();
				}
				else			
				{
					editor.putInt(preference, value);		
					editor.commit();	
					// ViewPagerAdapter.screenOnView must be non-null here, since each OK repaints
					// the screen-on page before this page.
					ViewPagerAdapter.screenOnView.setScreenOnViewButtonColors();
					setScreenOffViewButtonColors(false,false);	
				}
			}
		});
		// Cancel has an empty handler, so the dialog closes and nothing is stored.
		alert.setNegativeButton(context.getText(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {			
			}
		});
		alert.show();							
	}
		
	/**
	 * The widget references are static, so all instances share one set; each initLayout call
	 * replaces it and each redraw reads it.
	 */
	static Button bSOscreenOff,bSOtime1,bSOtime2,bSOtime3,bSOtime4,bSOtime5,bSOtime6,bSOtime7,bSOtime8,bSOtime9,bSOtime10,bCustom1, bCustom2, bCustom3;
	static MyToggleButton bSOstopOn, bSOstartOn, bCheck_Transfer_On, USBOn;
	/**
	 * Assigned only in the constructor of the first instance.
	 */
	private static SharedPreferences mPrefs;
	/**
	 * Kept per instance and used for inflation, strings, toasts, dialogs and animations.
	 */
	Context context = null;
	static SharedPreferences.Editor editor;
	/**
	 * Static, so each constructor call replaces it, and initLayout adds the page to whichever
	 * pager was set last.
	 */
	static View pager;
	private static TextView tvStopIn, tvInterval, tvDuration, tvIntervalText, tvDurationText;	
	private static LinearLayout ll1, ll2;		
	
	static Handler taskHandler = new Handler();
	
	static Vibrator vibrator;		
	/**
	 * Gates the one-time setup in the constructor and is never reset, so the objects loaded then
	 * serve the whole process.
	 */
	static boolean firstTime = true;
}
