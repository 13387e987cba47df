/*
 * Stand-in for the wheel widget library, which no registry serves. Written for this app from its
 * callers: only the members they call. The picking is handed on to Android's own NumberPicker;
 * the current item is the index into the adapter's values. Every change of the current item,
 * by the user or by setCurrentItem, is told to the changing listeners.
 */
package kankan.wheel.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.NumberPicker;

import java.util.ArrayList;
import java.util.List;

import kankan.wheel.widget.adapters.NumericWheelAdapter;

public class WheelView extends NumberPicker {

	private final List<OnWheelChangedListener> listeners = new ArrayList<OnWheelChangedListener>();

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnValueChangedListener(new OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				for (OnWheelChangedListener listener : listeners)
					listener.onChanged(WheelView.this, oldVal, newVal);
			}
		});
	}

	public void setViewAdapter(NumericWheelAdapter adapter) {
		int count = adapter.maxValue - adapter.minValue + 1;
		String[] texts = new String[count];
		for (int i = 0; i < count; i++) {
			texts[i] = adapter.format == null ? String.valueOf(adapter.minValue + i)
					: String.format(adapter.format, adapter.minValue + i);
		}
		setDisplayedValues(null);
		setMinValue(0);
		setMaxValue(count - 1);
		setDisplayedValues(texts);
	}

	public void setCurrentItem(int index) {
		int old = getValue();
		setValue(index);
		if (old != getValue())
			for (OnWheelChangedListener listener : listeners)
				listener.onChanged(this, old, getValue());
	}

	public int getCurrentItem() {
		return getValue();
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		listeners.add(listener);
	}
}
