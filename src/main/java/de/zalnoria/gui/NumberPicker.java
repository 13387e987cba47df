package de.zalnoria.gui;

import android.content.Context;
import android.os.Handler;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Compact number picker view combining an increment button, a number display
 * and a decrement button into one single view unit.
 */
public class NumberPicker extends LinearLayout {
	
	/**
	 * Each picker keeps its own display, so increment, decrement and setValue write to it alone.
	 */
	public EditText valueText;						// manipulative number view
	public TextView valueText_tv;					// visual display
	public Integer value;
	
	Button decrement;								// decrement  button handler
	Button increment;								// increment  button handler
	
	private final long REPEAT_DELAY = 50;			// delay for handler thread to repeat updating the increment/decrement action
	private final int ELEMENT_HEIGHT = 80;			// display height
	private final int ELEMENT_WIDTH = 80;			// display width
	private int MINIMUM = 0;						// minimum value to be displayed
	private int MAXIMUM = 999;						// maximum value to be displayed
	
	/**
	 * Bound to the looper of the constructing thread, so the repeat runnables run on that thread
	 * and the flags need no locking.
	 */
	private Handler repeatUpdateHandler = new Handler();
	
	private boolean autoIncrement = false;			// auto increment condition
	private boolean autoDecrement = false;			// auto decrement condition

	/**
	 * Description: inflates a linear layout combining increment and decrement views to one single view unit
	 *
	 * @param context				application context the module takes place in
	 * @param attributeSet			attributes
	 * @param minimumValue			minimum value to be displayed
	 * @param maximumValue			maximum value to be displayed
	 * @param orientationValue		specifying the direction view elements are displayed
	 */
	public NumberPicker(Context context, AttributeSet attributeSet, int minimumValue, int maximumValue, int orientationValue) {
		super(context, attributeSet);

		final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		setLayoutParams(params);
		
		// Width and height are in pixels.
		LinearLayout.LayoutParams elementParams = new LinearLayout.LayoutParams(ELEMENT_WIDTH, ELEMENT_HEIGHT);
		MINIMUM = minimumValue;
		MAXIMUM = maximumValue;
		
		initIncrementButton(context);
		initValueTextView(context);
		initDecrementButton(context);

		// Vertical puts + above -. Otherwise - is on the left and + on the right.
		if(orientationValue == VERTICAL) {
			addView(increment, elementParams);
			addView(valueText_tv, elementParams);
			addView(decrement, elementParams);
		} else {
			addView(decrement, elementParams);
			addView(valueText_tv, elementParams);
			addView(increment, elementParams);
		}
	}

	/**
	 * Description: creates the increment button with click, long click (auto repeat) and release handling
	 *
	 */
	private void initIncrementButton(Context context)
	{
		increment = new Button(context);
		increment.setTextSize(25);
		increment.setText("+");
		increment.setBackgroundDrawable(null);
		
		increment.setOnClickListener(new OnClickListener() {
			@Override public void onClick(View v) {
				increment();
			}
		});
		increment.setOnLongClickListener(new OnLongClickListener() {
			@Override public boolean onLongClick(View view) {
				autoIncrement = true;
				repeatUpdateHandler.post(new RepetetiveUpdater());
				// Returning true consumes the long press, so no click follows on release.
				return true;
			}});
		
		increment.setOnTouchListener(new View.OnTouchListener() {
			@Override public boolean onTouch(View v, MotionEvent event) {
				// under any circumstances, if user releases the button or the gesture is cancelled immediately stops incrementation
				if( (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) && autoIncrement )
					autoIncrement = false;
				
				// Returning false lets the button go on with its own click and long-click
				// detection.
				return false;
			}
		});
	}

	/**
	 * Description: creates the text view displaying the current value
	 *
	 */
	private void initValueTextView(Context context)
	{
		// Starts at 0 even when MINIMUM is higher. decrement then does nothing until the value
		// rises above MINIMUM.
		value = 0;
		valueText_tv = new TextView(context);
		valueText_tv.setTextSize(15);
		valueText_tv.setGravity(Gravity.CENTER);
		valueText_tv.setText(value.toString());
		valueText_tv.setInputType( InputType.TYPE_CLASS_NUMBER );
	}

	/**
	 * Description: creates the decrement button with click, long click (auto repeat) and release handling
	 *
	 */
	private void initDecrementButton(Context context)
	{
		decrement = new Button(context);
		decrement.setTextSize(25);
		decrement.setText("-");
		decrement.setBackgroundDrawable(null);
		
		decrement.setOnClickListener(new OnClickListener() {
			@Override public void onClick(View v) {
				decrement();
			}
		});
		decrement.setOnLongClickListener(new OnLongClickListener() {
			@Override public boolean onLongClick(View view) {
				autoDecrement = true;
				repeatUpdateHandler.post(new RepetetiveUpdater());
				// As with increment, the long press is consumed and no click follows on release.
				return true;
			}});
		decrement.setOnTouchListener(new View.OnTouchListener() {
			@Override public boolean onTouch(View v, MotionEvent event) {
				// under any circumstances, if user releases the button or the gesture is cancelled immediately stops decrementing
				if( (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) && autoDecrement )
					autoDecrement = false;
				
				return false;
			}
		});
	}

	/**
	 * Description: increments the number display on reception of a onClick() upon the specified view elements
	 *
	 */
	public void increment () {
		if(value < MAXIMUM) {
			value = value + 1;
			valueText_tv.setText(value.toString());
		}
	}

	/**
	 * Description: decrements the number display on reception of a onClick() upon the specified view elements
	 *
	 */
	public void decrement()
	{
		if(value > MINIMUM) {
			value = value - 1;
			valueText_tv.setText(value.toString());
		}
	}
	
	/**
	 * Description: simplified way of retrieving the number displayed inside the specified number picker view elements
	 *
	 * @return		the current number value
	 */
	public int getValue() {
		return value;
	}
	
	/**
	 * Description: simplified way to a specific number displayed by the specified number picker view elements
	 *
	 * @param value				specifies the number the value is to be set to
	 */
	public void setValue(int value) {
		if (value > MAXIMUM)
			value = MAXIMUM;
		// Values above MAXIMUM are clamped, so 1500 becomes 999 with the default bound. Negative
		// values are ignored and the old value stays. Values between 0 and MINIMUM are accepted.
		if (value >= 0) {
			this.value = value;
			valueText_tv.setText(this.value.toString());
		}
	}
	
	/**
	 * Description: reads the number currently shown in the display back into the value
	 *
	 */
	public void syncValue () {
    	try {
    		// No range check here, so the value can end up outside MINIMUM..MAXIMUM.
    		value = Integer.parseInt(valueText_tv.getText().toString());
	    } catch (Exception e) {
	    	// keep the previous value if the display text is not a number
	    }
	}
	
	/**
	 * Performs one step every REPEAT_DELAY (50 ms, about 20 steps per second) while its flag is
	 * set, reposting itself each time. At a bound the step does nothing, but the loop keeps
	 * running until the button is released or the gesture is cancelled.
	 */
	class RepetetiveUpdater implements Runnable
	{
		@Override
		public void run()
		{
			if( autoIncrement ) {
				increment();
				repeatUpdateHandler.postDelayed( new RepetetiveUpdater(), REPEAT_DELAY );
			}
			else if( autoDecrement ) {
				decrement();
				repeatUpdateHandler.postDelayed( new RepetetiveUpdater(), REPEAT_DELAY );
			}
		}
	}
}
